/*
 * Builds the users panel. A non-floating toolbar at the top holds a delete button, a search field
 * and a refresh button, and the user table sits in a borderless scroll pane in the centre. The
 * button actions come from the same UsersAction map the table uses for its key bindings. The
 * search field works on the table's row sorter, so typing filters the visible rows without
 * changing the model.
 */
package node.users.view;

import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import node.users.UsersAction;
import node.users.model.UserFace;
import node.users.model.UserTableModel;
import node.view.NodeView;

import view.AsToolbar;

/** The View part of Users User Interface. */
@SuppressWarnings("serial")
public class UsersView extends NodeView {

    /** Constructor passing the application model class and an action map of UsersAction. 
     * @param pTableModel the class which implements A (non) editable table model.
     * @param pActionMap a Map of Actions.
     */
    public UsersView(UserTableModel pTableModel, Map<UsersAction, Action> pActionMap) {
        super();
        initGui(pTableModel, pActionMap);
    }

    private void initGui(UserTableModel pTableModel, Map<UsersAction, Action> pActionMap) {
        setBorder(BorderFactory.createEmptyBorder());

        // use JToolBar to imitate CommandBar for ButtonPanel

        JToolBar toolBar = new JToolBar();
        toolBar.setName("services.toolbar");
        toolBar.setBorder(new CompoundBorder(Borders.LINE_SHADOW_BORDER_SOUTH, Borders
                .createEmptyBorder(LookAndFeel.RELATED_MARGIN)));
        toolBar.setFloatable(false);
        add(toolBar, BorderLayout.NORTH);

        // The table must exist before configureToolbar runs, because the search field is built
        // from the table's sorter.
        mUserTable = new UserTable(pTableModel, pActionMap);

        configureToolbar(toolBar, pActionMap);

        JScrollPane scrollPane = new JScrollPane(mUserTable);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(scrollPane, BorderLayout.CENTER);

    }

    /**
     * Unlike UserTable, this method reads pActionMap directly, so the map must not be null here.
     */
    private void configureToolbar(JToolBar pToolBar, Map<UsersAction, Action> pActionMap) {

        // del,refresh buttons
        AsToolbarButton delButton = AsToolbar.createToolbarButton(pActionMap.get(UsersAction.DETACH_USER), "remove",
                "services.delButton");
        AsToolbarButton refreshButton = AsToolbar.createToolbarButton(pActionMap.get(UsersAction.GET_ALL_USERS),
                "get-all", "services.refreshButton");
        // search textfield
        SearchTextField<UserTableModel> searchTextField = new SearchTextField<UserTableModel>(mUserTable
                .getTableSorter());

        searchTextField.inToolbar(pToolBar);

        // Left to right, the toolbar holds delete, a 10-pixel gap, search, a 20-pixel gap and
        // refresh.
        pToolBar.add(delButton);
        pToolBar.add(Box.createHorizontalStrut(10));
        pToolBar.add(searchTextField);
        pToolBar.add(Box.createHorizontalStrut(20));
        pToolBar.add(refreshButton);
    }

    /** Select the first element, if any */
    public void selectFirst() {
        if (mUserTable.getModel().getRowCount() > 0) {
            // Index 0 is a view index, so the first row as currently sorted is selected. An empty
            // model leaves the selection untouched.
            mUserTable.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    /** Get selected user in Node*/
    public UserFace getSelectedUser() {
        // Returns null when no row is selected.
        return mUserTable.getSelectedUser();
    }

    public void setUserDeleted(UserFace pUser) {
    }

    private UserTable mUserTable;

}
