/*
 * Builds a panel with a fixed toolbar on top and a vertical split below it, with the policy table
 * in the upper pane and a single-policy editor in the lower pane. A selection listener on the
 * table passes each settled selection into the single-policy view, which keeps the two panes in
 * step. The public methods let outside code drive that same path: selecting the first row,
 * refreshing the editor after a delete, or opening the selected policy for editing. The caller's
 * action map feeds the toolbar buttons, and the table also uses it for its keyboard and
 * double-click bindings.
 */
package node.accessControl.view;

import solrafen.frameworks.ui.table.SearchFilter;
import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import node.accessControl.PoliciesAction;
import node.accessControl.model.PolicyFace;
import node.accessControl.model.PolicyTableModel;
import node.view.NodeView;

import view.AsToolbar;

/**
 * A view to display and edit policies.
 *
 */
public class PoliciesView extends NodeView {

  /**
   * The backend policy table.
   */
  private PolicyTable mPolicyTable;

  /**
   * The editor for a single Policy.
   */
  private SinglePolicyView mSinglePolicyView;

  /**
   * Hands all layout to initGui. The frame is passed on to the single-policy view, and the action
   * map goes to the table, the toolbar and the editor pane.
   */
  public PoliciesView(Frame pFrame, PolicyTableModel pTableModel,
                      Map<PoliciesAction, Action> pActionMap) {
    initGui(pFrame, pTableModel, pActionMap);
  }

  private void initGui(Frame pFrame, PolicyTableModel pTableModel,
                       Map<PoliciesAction, Action> pActionMap) {
    setBorder(BorderFactory.createEmptyBorder());

    // toolbar
    JToolBar toolBar = new JToolBar();
    toolBar.setName("policies.toolbar");
    // Draws a shadow line along the bottom edge and adds an inner margin of the related-component
    // spacing.
    toolBar.setBorder(new CompoundBorder(
              Borders.LINE_SHADOW_BORDER_SOUTH,
              Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN)
    ));
    toolBar.setFloatable(false);
    add(toolBar, BorderLayout.NORTH);

    // table scroller
    mPolicyTable = new PolicyTable(pTableModel, pActionMap);
    // This call must come after mPolicyTable is assigned, because the search field built inside
    // configureToolbar reads the table's sorter and model.
    configureToolbar(toolBar, pActionMap);
    JScrollPane scrollPane = new JScrollPane(mPolicyTable);
    scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    // single policy view
    mSinglePolicyView = new SinglePolicyView(pFrame, pActionMap);

    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                          scrollPane, mSinglePolicyView);
    splitPane.setBorder(BorderFactory.createEmptyBorder());
    splitPane.setName("policies.splitPane");
    // A resize weight of 0.33 gives the table a third of any extra height when the panel grows,
    // and the proportional divider location starts the table at a third of the split.
    splitPane.setResizeWeight(0.33);
    splitPane.setDividerLocation(0.33);
    add(splitPane, BorderLayout.CENTER);

    //Ask to be notified of selection changes.
    ListSelectionModel lsm = mPolicyTable.getSelectionModel();
    lsm.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent pE) {
        //Ignore extra messages.
        if (pE.getValueIsAdjusting()) {
          return;
        }
        // When the selection is cleared, getSelectedPolicy returns null and that null is passed on
        // to the editor.
        mSinglePolicyView.setSelectedPolicy(getSelectedPolicy());
      }
    });

  }

  /**
   * Builds buttons from the entries of the action map and adds them in this order: add, delete, a
   * gap, search, a wider gap, refresh.
   */
  private void configureToolbar(JToolBar pToolBar, Map<PoliciesAction, Action> pActionMap) {

    AsToolbarButton delButton =
            AsToolbar.createToolbarButton(pActionMap.get(PoliciesAction.DELETE_POLICY),
                                          "remove", "policies.delButton");

    AsToolbarButton addButton =
            AsToolbar.createToolbarButton(pActionMap.get(PoliciesAction.CREATE_POLICY),
                                          "add", "policies.addButton");

    AsToolbar.createToolbarButton(pActionMap.get(PoliciesAction.EDIT_POLICY),
                             "edit", "policies.editButton");

    AsToolbarButton refreshButton =
            AsToolbar.createToolbarButton(pActionMap.get(PoliciesAction.GET_ALL_POLICIES),
                             "get-all", "policies.refreshButton");

    // The search field filters through the table's row sorter, and each new filter is built over
    // the table's current model and the field's current text.
    SearchTextField<PolicyTableModel> searchTextField =
            new SearchTextField<PolicyTableModel>(mPolicyTable.getTableSorter()) {
      @Override
      protected SearchFilter<PolicyTableModel> createSearchFilter() {
        return new PolicyTableModel.PolicySearchFilter(mPolicyTable.getPolicyTableModel(),
                                                       getText());
      }
    };
    searchTextField.inToolbar(pToolBar);

    pToolBar.add(addButton);
    pToolBar.add(delButton);
    pToolBar.add(Box.createHorizontalStrut(10));
    pToolBar.add(searchTextField);
    pToolBar.add(Box.createHorizontalStrut(20));
    pToolBar.add(refreshButton);

  }

  /**
   * Does nothing when the model is empty. Otherwise it selects view row 0, which is the first row
   * in sorted order, and the selection listener then updates the editor.
   */
  public void selectFirst() {
    if (mPolicyTable.getModel().getRowCount() > 0) {
      mPolicyTable.getSelectionModel().setSelectionInterval(0, 0);
    }
  }

  public PolicyFace getSelectedPolicy() {
    return mPolicyTable.getSelectedPolicy();
  }

  /**
   * The argument is not read. The editor is refreshed with whatever the table now reports as
   * selected, which may be null once the deleted row is gone.
   */
  public void setPolicyDeleted(PolicyFace pPolicy) {
    mSinglePolicyView.setSelectedPolicy(getSelectedPolicy());
  }

  /**
   * Delegates to the single-policy view, which works on the policy most recently passed to it.
   */
  public void editSelectedPolicy() {
    mSinglePolicyView.editSelectedPolicy();
  }
}
