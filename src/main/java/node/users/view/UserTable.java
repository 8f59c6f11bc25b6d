/*
 * Shows users from a UserTableModel in a sortable, single-selection table. The model is wrapped in
 * a TableRowSorter that is told about every model change, and column widths come from the model's
 * column metadata. A mouse press selects the row under the pointer, and Delete, F5 and Ctrl+R are
 * bound to actions taken from the map passed in. getSelectedUser converts the selected view row
 * back to a model row before looking up the user, because sorting and filtering reorder the view.
 */
package node.users.view;

import solrafen.frameworks.ui.table.AsBaseTable;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableRowSorter;

import node.users.UsersAction;
import node.users.model.UserFace;
import node.users.model.UserTableModel;

/** Implements UserTable for for the Node UI */
@SuppressWarnings("serial")
public class UserTable extends AsBaseTable {

    /** Constructor passing the application model class and an action map of UsersAction. 
     * @param pTableModelClass the class which implements A (non) editable table model.
     * @param pActionMap a Map of Actions. */
    public UserTable(UserTableModel pTableModelClass, Map<UsersAction, Action> pActionMap) {
        super();

        // With single selection, getSelectedRow in getSelectedUser always names the one selected
        // row.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setUserTableModel(pTableModelClass);
        init(pActionMap);
    }

    /** Intialize the user table model */
    void setUserTableModel(UserTableModel pTableModel) {
        mTableModel = pTableModel;
        // On each model change the sorter is told that all rows changed, so sorting and filtering
        // are redone in full. The work runs on the Swing event thread: directly if the change
        // already came from there, otherwise queued with invokeLater.
        mTableModel.addTableModelListener(new TableModelListener() {
            /* (non-Javadoc)
             * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
             */
            public void tableChanged(TableModelEvent pEvent) {
                Runnable r = new Runnable() {
                    public void run() {
                        mTableSorter.allRowsChanged();
                    }
                };
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    SwingUtilities.invokeLater(r);
                }
            }

        });
        // The sorter wraps the same model that setModel installs, so the sorter's model indices
        // match the rows of mTableModel.
        mTableSorter = new TableRowSorter<UserTableModel>(mTableModel);

        setModel(mTableModel);
        setRowSorter(mTableSorter);

        // Precondition: getColumns() must have at least getColumnCount() entries. For example,
        // with three columns, the widths come from getColumns()[0], [1] and [2].
        for (int i = 0; i < getColumnCount(); i++) {
            getColumnModel().getColumn(i).setPreferredWidth(mTableModel.getColumns()[i].getWidth());
        }
    }

    /** Get UserTableModel*/
    public UserTableModel getUserTableModel() {
        return (UserTableModel) getModel();
    }

    /** Getter for property tableSorter. */
    public TableRowSorter<UserTableModel> getTableSorter() {
        return this.mTableSorter;
    }

    private void init(Map<UsersAction, Action> pActionMap) {

        addMouseListener(new MouseAdapter() {

            private void handleThisMousePressed(MouseEvent pE) {

                // select the pressed row unless it is already selected
                int row = rowAtPoint(pE.getPoint());
                // rowAtPoint gives -1 below the last row, and the selection is then left
                // unchanged. A press on a row that is already selected keeps the current
                // selection. Otherwise the selection is replaced by that one row, so pressing row
                // 4 while row 2 is selected leaves only row 4 selected.
                if (row != -1) {
                    boolean selected = false;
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

            /* (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
             */
            public void mouseClicked(MouseEvent pE) {
                if (pE.getClickCount() == 2 && pE.getButton() == MouseEvent.BUTTON1 && mSelectAction != null
                        && mSelectAction.isEnabled()) {
                    mSelectAction.actionPerformed(null);
                }
            }

            /* (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
             */
            public void mousePressed(MouseEvent pE) {
                handleThisMousePressed(pE);
            }

        });

        // set-up key bindings for delete/refresh actions
        if (pActionMap != null) {
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys fire while the table or a
            // component inside it has focus. F5 and Ctrl+R both map to the same refresh action
            // name.
            InputMap inputs = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-user");
            inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh-all-users");
            inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "refresh-all-users");
            // The Action objects are the same ones the toolbar buttons in UsersView use, so a key
            // and its button trigger one shared action and share its enabled state.
            getActionMap().put("delete-user", pActionMap.get(UsersAction.DETACH_USER));
            getActionMap().put("refresh-all-users", pActionMap.get(UsersAction.GET_ALL_USERS));
        }

    }

    /**
     * Return the selected user, or null if no user is selected
     * @return the user selected in our table.
     */
    public UserFace getSelectedUser() {
        // getSelectedRow returns a view index, or -1 when nothing is selected. It is converted
        // through the sorter because, for example, view row 0 may show model row 5 after sorting.
        int row = getSelectedRow();
        if (0 <= row) {
            row = convertRowIndexToModel(row);
            return mTableModel.getUserAt(row);
        }

        return null;
    }

    private UserTableModel mTableModel;
    private TableRowSorter<UserTableModel> mTableSorter;
    private Action mSelectAction;

}
