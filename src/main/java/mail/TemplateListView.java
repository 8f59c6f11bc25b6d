/*
 * Builds a panel with a fixed toolbar of new, delete and edit buttons above a scrolling template
 * table, all driven by one TemplateListPM. The buttons wrap the model's own actions, so enablement
 * the model sets shows on them directly. The table shares the model's selection model and
 * double-click handler, so picking and opening rows reach the model.
 */
package mail;

import solrafen.frameworks.ui.table.AsTable;
import solrafen.frameworks.ui.view.AsAction;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumnModel;

/**
 * View for template collection presented in a table.
 *
 */
public class TemplateListView extends JPanel {

  private static final long serialVersionUID = -5009643613538816614L;
  /** Presentation model */
  private TemplateListPM pm = null;

  /** Table scroll pane */
  private JScrollPane scrollPane;

  /**
   * Constructs a new <code>TemplateListView</code>.
   */
  public TemplateListView() throws IOException {
    // Creates a fresh presentation model, which builds its own new TemplateList.
    this(new TemplateListPM());
  }

  /**
   * Constructs a new <code>TemplateListView</code>.
   *
   * @param newPM presentation model.
   */
  public TemplateListView(TemplateListPM newPM) {
    this.pm = newPM;
    // The model must be assigned first because initGUI reads actions and models from it; a null
    // model fails there.
    initGUI();
  }

  private void initGUI() {
    setLayout(new BorderLayout(0, 0));

    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setBorder(Borders.TOOL_BAR_BORDER);

    add(toolBar, BorderLayout.NORTH);

    // add button
    AsAction addAction = pm.getNewAction();
    AsToolbarButton addButton = new AsToolbarButton(addAction);
    // Clearing the text leaves an icon-only button; the rollover icon comes from the action
    // itself.
    addButton.setText(""); //$NON-NLS-1$
    addButton.setRolloverIcon(addAction.getRolloverIcon());
    toolBar.add(addButton);

    // remove button
    AsAction removeAction = pm.getDeleteAction();
    AsToolbarButton removeButton = new AsToolbarButton(removeAction);
    removeButton.setText(""); //$NON-NLS-1$
    removeButton.setRolloverIcon(removeAction.getRolloverIcon());
    toolBar.add(removeButton);

    // edit button
    AsAction editAction = pm.getEditAction();
    AsToolbarButton editButton = new AsToolbarButton(editAction);
    editButton.setText(""); //$NON-NLS-1$
    editButton.setRolloverIcon(editAction.getRolloverIcon());
    toolBar.add(editButton);

    // create and configure the table
    scrollPane = new JScrollPane();
    add(scrollPane, BorderLayout.CENTER);

    JTable keyTable = new AsTable(Helpers.createTemplateTableModel(pm.getListModel()));
    // Sharing this selection model lets TemplateListPM read selected rows by index and update
    // action enablement as the user selects.
    keyTable.setSelectionModel(pm.getSelectionModel());
    keyTable.addMouseListener(pm.getDoubleClickHandler());

    TableColumnModel columnModel = keyTable.getColumnModel();
    // Column 1 is capped at 100 pixels and drawn with a boolean renderer, so the table model needs
    // at least two columns.
    columnModel.getColumn(1).setMaxWidth(100);
    columnModel.getColumn(1).setCellRenderer(utils.Helpers.createBooleanTableCellRenderer());

    scrollPane.setViewportView(keyTable);
  }

  /**
   * Removes borders in order to merge the table and search view.
   */
  public void removeBorders() {
    scrollPane.setBorder(Borders.LINE_SHADOW_BORDER_NORTH);
  }
}
