/*
 * Shows policies in a single-selection table sorted by a TableRowSorter, with comparators for the
 * id, actions and resources columns. Model change events are forwarded to the sorter on the event
 * dispatch thread. Presses, left double clicks, Delete, F5 and Ctrl+R are bound to entries of the
 * caller's action map. Cell renderers turn Policy values into an id or into a summary of the
 * actions or resources in its statements, built by the summaryOf helpers, and the comparators
 * reuse those helpers with no limit.
 */
package node.accessControl.view;

import solrafen.frameworks.ui.table.AsBaseTable;

import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Statement;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import node.accessControl.PoliciesAction;
import node.accessControl.model.PolicyFace;
import node.accessControl.model.PolicyTableModel;

/**
 * Policy Table.
 */
public class PolicyTable extends AsBaseTable {

  /**
   * Max actions/resources to display when table cell in summary mode.
   */
  private static final int MAX_VALUES_PER_POLICY = 4;

  private PolicyTableModel mTableModel;

  private TableRowSorter<PolicyTableModel> mTableSorter;

  /**
   * Run on a left double click. It comes from the EDIT_POLICY entry and is null when the map has
   * no such entry.
   */
  private Action mSelectAction;

  public PolicyTable(PolicyTableModel pTableModel, Map<PoliciesAction, Action> pActionMap) {
    // Single selection lets getSelectedRow identify exactly one policy.
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setPolicyTableModel(pTableModel);
    init(pActionMap);
  }

  void setPolicyTableModel(PolicyTableModel pTableModel) {
    mTableModel = pTableModel;

    // Every model change marks all sorter rows as changed, so sorting and filtering are redone
    // against the new data.
    mTableModel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent pE) {
        // table model may notify events on non EDT
        Runnable r = new Runnable() {
          public void run() {
            mTableSorter.allRowsChanged();
          }
        };

        // Runs at once when already on the event dispatch thread, and is otherwise queued there
        // with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
          r.run();
        } else {
          SwingUtilities.invokeLater(r);
        }
      }
    });
    // Comparators are registered by the model's column index for each column they serve.
    mTableSorter = new TableRowSorter<PolicyTableModel>(mTableModel);
    mTableSorter.setComparator(mTableModel.getColumnIndex(PolicyTableModel.PolicyColumn.ID),
                               new PolicyComparator());
    mTableSorter.setComparator(mTableModel.getColumnIndex(PolicyTableModel.PolicyColumn.ACTIONS),
                              new StatementComparator(PolicyTableModel.PolicyColumn.ACTIONS));
    mTableSorter.setComparator(mTableModel.getColumnIndex(PolicyTableModel.PolicyColumn.RESOURCES),
                               new StatementComparator(PolicyTableModel.PolicyColumn.RESOURCES));

    setModel(mTableModel);
    setRowSorter(mTableSorter);

    // Preferred widths are matched by index i, so getColumns must list columns in the same order
    // as the column model.
    for (int i = 0; i < getColumnCount(); i++) {
      getColumnModel().getColumn(i).setPreferredWidth(mTableModel.getColumns()[i].getWidth());
    }
  }

  public PolicyTableModel getPolicyTableModel() {
    return (PolicyTableModel) getModel();
  }

  public TableRowSorter<PolicyTableModel> getTableSorter() {
    return mTableSorter;
  }

  private void init(Map<PoliciesAction, Action> pActionMap) {
    /*
     * Mouse listener: select the row under a press, run the select action on double click.
     */
      addMouseListener(new MouseAdapter() {

        // A press on an unselected row selects that row, and a press on an already selected row
        // leaves the selection as it is. A press below the last row gives -1 and is ignored.
        private void handleThisMousePressed(MouseEvent e) {
          int row = rowAtPoint(e.getPoint());
          if (row != -1) {
            boolean selected = false;
            // click happened on a selected row
            int[] rows = getSelectedRows();
            for (int r : rows) {
              if (r == row) {
                selected = true;
              }
            }
            if (!selected) {
              setRowSelectionInterval(row, row);
            }
          }
        }

        public void mouseClicked(MouseEvent e) {
          // double click is select action
          if (e.getClickCount() == 2
              && e.getButton() == MouseEvent.BUTTON1
              && mSelectAction != null) {
            if (mSelectAction.isEnabled()) {
              mSelectAction.actionPerformed(null);
            }
          }
        }

        public void mousePressed(MouseEvent e) {
          handleThisMousePressed(e);
        }
      });

    setSelectAction(pActionMap.get(PoliciesAction.EDIT_POLICY));

    // These keys work while the table or any component inside it has the focus. Delete runs the
    // delete action, and F5 or Ctrl+R runs the refresh action.
    InputMap inputs = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputs.put(KeyStroke.getKeyStroke("DELETE"), "delete-policy");
    inputs.put(KeyStroke.getKeyStroke("F5"), "refresh-all-policies");
    inputs.put(KeyStroke.getKeyStroke("control R"), "refresh-all-policies");
    getActionMap().put("delete-policy", pActionMap.get(PoliciesAction.DELETE_POLICY));
    getActionMap().put("refresh-all-policies", pActionMap.get(PoliciesAction.GET_ALL_POLICIES));

    // JTable picks a renderer by the class the model reports for each column.
    setDefaultRenderer(Policy.class, new PolicyRenderer());
    setDefaultRenderer(PolicyTableModel.Actions.class, new ActionsRenderer());
    setDefaultRenderer(PolicyTableModel.Resources.class, new ResourcesRenderer());
    setDefaultRenderer(PolicyTableModel.Users.class, new UsersRenderer());
  }

  private void setSelectAction(Action pAction) {
    mSelectAction = pAction;
  }

  /**
   * Get selected policy.
   *
   * @return policy instance or null.
   */
  public PolicyFace getSelectedPolicy() {
    // Converts the view row to a model row, because sorting and filtering can reorder or hide
    // rows.
    int row = getSelectedRow();
    if (row >= 0) {
      row = convertRowIndexToModel(row);
      return mTableModel.getPolicyAt(row);
    }
    return null;
  }


  /**
   * Returns "" for an empty set. With fewer than pMax values it returns all of them in brackets:
   * with pMax 4, {a, b, c} gives "[a, b, c]". With pMax or more values, only the first pMax are
   * passed into the localized "policies.table.<column>.summary" message.
   */
  static String summaryOf(String pColumn, Set<String> pValues, int pMax) {
    if (pValues.size() == 0) {
      return "";
    }
    String[] values = pValues.toArray(new String[pValues.size()]);
    if (pValues.size() < pMax) {
      return Arrays.toString(values);
    } else {
      values = Arrays.copyOfRange(values, 0, pMax);
      return Messages.getMessage("policies.table."  + pColumn +".summary", Arrays.toString(values));
    }
  }

  /**
   * Get a single string that represent all the actions contained in provided statements array.
   * at most pMax actions.
   */
  static String summaryOfActions(Statement[] pSts, int pMax) {
    if (pSts == null || pSts.length == 0) {
      return "";
    }
    // LinkedHashSet keeps the first-seen order and drops duplicates across statements, and empty
    // strings are skipped.
    Set<String> all = new LinkedHashSet<String>();
    for (Statement s : pSts) {
      for (String action : s.getActions()) {
        if (!action.isEmpty()) {
          all.add(action);
        }
      }
    }
    return summaryOf("actions", all, pMax);
  }

  /**
   * Get a single string that represent all the resource contained in provided statements array.
   * at most pMax resources.
   */
  static String summaryOfResources(Statement[] pSts, int pMax) {
    if (pSts == null || pSts.length == 0) {
      return "";
    }
    Set<String> all = new LinkedHashSet<String>();
    for (Statement s : pSts) {
      for (String res : s.getResources()) {
        if (!res.isEmpty()) {
          all.add(res);
        }
      }
    }
    return summaryOf("resources", all, pMax);
  }

  /**
   * Policy Comparator.
   */
  static class PolicyComparator implements Comparator<Policy> {
    public int compare(Policy pPolicy1, Policy pPolicy2) {
      // Orders policies by the natural string order of their ids.
      return pPolicy1.getId().compareTo(pPolicy2.getId());
    }
  }


  static class StatementComparator implements Comparator<Policy> {
    private final PolicyTableModel.PolicyColumn mColumn;

    StatementComparator(PolicyTableModel.PolicyColumn pColumn) {
      mColumn = pColumn;
    }

    /**
     * Compares the full summaries, and with Integer.MAX_VALUE as the limit the plain bracketed
     * form is always used. Any column other than ACTIONS is treated as resources. For example,
     * "[read]" sorts before "[write]".
     */
    public int compare(Policy pSt1, Policy pSt2) {
      String s1 = "";
      String s2 = "";
      if (mColumn == PolicyTableModel.PolicyColumn.ACTIONS) {
        s1 = summaryOfActions(pSt1.getStatements(), Integer.MAX_VALUE);
        s2 = summaryOfActions(pSt2.getStatements(), Integer.MAX_VALUE);
      } else {
        s1 = summaryOfResources(pSt1.getStatements(), Integer.MAX_VALUE);
        s2 = summaryOfResources(pSt2.getStatements(), Integer.MAX_VALUE);
      }
      return s1.compareTo(s2);
    }
  }

  static class PolicyRenderer extends DefaultTableCellRenderer {
    @Override
    protected void setValue(Object pValue) {
      // Values that are not a Policy fall back to the default text rendering.
      if (pValue instanceof Policy) {
        Policy plc = (Policy) pValue;
        setText(plc.getId());
        setToolTipText(plc.getId());
      } else {
        super.setValue(pValue);
      }
    }
  }

  abstract static class StatementsRenderer extends DefaultTableCellRenderer {

    abstract String getTextFromStatements(Statement[] pSts);

    @Override
    protected void setValue(Object pValue) {
      if (pValue instanceof Policy) {
        Policy plc = (Policy) pValue;
        Statement[] sts = plc.getStatements();
        setText(getTextFromStatements(sts));
        // The tooltip shows the policy id, not the summary text.
        setToolTipText(plc.getId());
      } else {
        super.setValue(pValue);
      }
    }
  }

  static class ActionsRenderer extends StatementsRenderer {

    String getTextFromStatements(Statement[] pSts) {
        if (pSts == null || pSts.length == 0) {
          return "";
        } else if (pSts.length == 1 && pSts[0].getActions().length == 1) {
          return pSts[0].getActions()[0];
        }
        return summaryOfActions(pSts, MAX_VALUES_PER_POLICY);
    }
  }

  static class ResourcesRenderer extends StatementsRenderer {

    String getTextFromStatements(Statement[] pSts) {
        if (pSts == null || pSts.length == 0) {
          return "";
        } else if (pSts.length == 1 && pSts[0].getResources().length == 1) {
          // Same shortcut as for actions: one statement with one resource shows just that
          // resource.
          return pSts[0].getResources()[0];
        }
        return summaryOfResources(pSts, MAX_VALUES_PER_POLICY);
    }
  }

  static class UsersRenderer extends DefaultTableCellRenderer {
    @Override
    protected void setValue(Object pValue) {
      if (pValue instanceof String[]) {
        String[] users = (String[]) pValue;
        // Shows the number of attached users rather than their names.
        setText(String.valueOf(users == null ? 0 : users.length));
      } else {
        super.setValue(pValue);
      }
    }
  }
}
