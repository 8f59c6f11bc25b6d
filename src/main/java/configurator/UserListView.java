/*
 * Panel that shows a toolbar above a scrollable user table, all driven by a UserListPM. The
 * toolbar holds add, remove, a glue and an options button. The table uses the PM's table model and
 * selection model, so selecting rows in the view updates the PM's action enablement directly.
 * Column 0 is drawn from each User's name and domain, with a warning icon and tooltip while its
 * warningMsg is set. The options button is visible only on Windows.
 */
package configurator;

import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.table.AsTable;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Icons;

public class UserListView extends JPanel {

  /**
   * Swing reuses one renderer for every cell, so the icon and tooltip are cleared in the
   * no-warning branch. Otherwise a previous row's warning would carry over.
   */
  private class NameCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -5698739714772687690L;

    @Override
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus,
        int pRow, int pColumn) {
      User user = (User) pValue;
      // DefaultTableCellRenderer returns itself, so setIcon and setToolTipText below change the
      // returned component.
      DefaultTableCellRenderer component = (DefaultTableCellRenderer) super.getTableCellRendererComponent(pTable,
          user.getNameAndDomain(), pIsSelected, pHasFocus, pRow, pColumn);
      if (user.getWarningMsg() != null) {
        setIcon(Icons.getIcon("warningIcon.png"));
        setToolTipText(user.getWarningMsg());
      } else {
        setIcon(null);
        setToolTipText(null);
      }
      return component;
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(UserListView.class);

  private static final long serialVersionUID = 3903796389101339461L;

  /**
   * Main method for visual tests.
   * @param args
   */
  public static void main(String[] args) {
    ComponentTester.start(new UserListView());
  }

  private JButton mAddButton;

  private JButton mOptionsButton;
  private Component mhorizontalGlue;
  private UserListPM mPM;
  private JButton mRemoveButton;
  private JScrollPane mScroll;
  private JToolBar mToolBar;
  private JTable mUserTable;

  /**
   * Constructor.
   */
  public UserListView() {
    this(new UserListPM());
  }

  /**
   * Constructor.
   * @param pPM
   */
  public UserListView(UserListPM pPM) {
    mPM = pPM;
    initGUI();
  }

  private void initComponents() {
    mAddButton = new AsToolbarButton(mPM.getAddAction());
    mAddButton.setActionCommand("add"); //$NON-NLS-1$
    mAddButton.setName("mAddButton"); //$NON-NLS-1$
    // The rollover icon is copied over from the action, and setText(null) leaves the button
    // showing only its icon.
    mAddButton.setRolloverIcon(mPM.getAddAction().getRolloverIcon());
    mAddButton.setText(null);
    mRemoveButton = new AsToolbarButton(mPM.getRemoveAction());
    mRemoveButton.setActionCommand("remove"); //$NON-NLS-1$
    mRemoveButton.setName("mRemoveButton"); //$NON-NLS-1$
    mRemoveButton.setRolloverIcon(mPM.getRemoveAction().getRolloverIcon());
    mRemoveButton.setText(null);
    mToolBar = new JToolBar();
    mToolBar.setFloatable(false);
    mToolBar.setBorder(Borders.TOOL_BAR_BORDER);
    mScroll = new JScrollPane();
    mScroll.setBorder(Borders.LINE_SHADOW_BORDER_NORTH);
    mUserTable = new AsTable();
    mUserTable.setModel(mPM.getTableModel());
    // The table takes the PM's selection model, so the PM's selection queries and enablement
    // follow clicks in the table.
    mUserTable.setSelectionModel(mPM.getListSelectionModel());
    // Column 0 exists with both column sets, so this renderer is always installed.
    mUserTable.getColumnModel().getColumn(0).setCellRenderer(new NameCellRenderer());
    mOptionsButton = new JButton(mPM.getOptionsDialogAction());
    mOptionsButton.setFocusable(false);
    mOptionsButton.setVisible(SystemUtils.IS_OS_WINDOWS);
  }

  private void initGUI() {
    initComponents();
    // Zero insets and one growing column. The toolbar row takes its natural height, with no gap
    // before the table row, which grows to fill.
    setLayout(new MigLayout("ins 0", "[grow,fill]", "[]0[grow,fill]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    add(mToolBar, "cell 0 0"); //$NON-NLS-1$
    mToolBar.add(mAddButton);
    mToolBar.add(mRemoveButton);
    // The glue pushes the options button to the right end of the toolbar.
    mhorizontalGlue = Box.createHorizontalGlue();
    mToolBar.add(mhorizontalGlue);
    mToolBar.add(mOptionsButton);
    add(mScroll, "cell 0 1"); //$NON-NLS-1$
    mScroll.setViewportView(mUserTable);
  }
}
