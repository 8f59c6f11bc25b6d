/*
 * Shows one access-control policy in a horizontal split: the left pane holds a policy text editor
 * with edit, validate, save and cancel buttons, and the right pane lists the policy's users with
 * add and remove buttons and a popup detach entry. The selected policy face is kept in one field,
 * and both panes read it when setSelectedPolicy asks them to refresh. Changes to data are not made
 * here: the panes build PolicyEvents objects and pass them to the Action found in the supplied map
 * under the matching PoliciesAction key. They then read isSuccess on the same event to decide
 * whether to reload one pane or refresh the whole policy list.
 */
package node.accessControl.view;

import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.ui.view.OKCancelDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import node.accessControl.PoliciesAction;
import node.accessControl.model.PolicyFace;

import resources.Icons;

import view.AsToolbar;

/**
 * This is the top level gui pane that represents one single policy informations:
 * <ul>
 * <li>policy display/edition</li>
 * <li>users insertion/removal</li>
 * </ul>
 */
public class SinglePolicyView extends JPanel {

    /**
     * Owner frame passed to AddUserDialog when asking for a user name.
     */
    private final Frame mFrame;
    /**
     * Handlers keyed by PoliciesAction. The code calls get without a null check for DELETE_POLICY,
     * EDIT_POLICY, UPDATE_POLICY, SAVE_USERS_POLICY, GET_ALL_POLICIES and DETACH_USER_FROM_ALL, so
     * each of these keys must be mapped; EDIT_POLICY is already read while the view is being
     * built.
     */
    private final Map<PoliciesAction, Action> mActionMap;
    /**
     * Currently shown policy face, null when nothing is selected; both inner panes read it
     * directly rather than keeping their own copy.
     */
    private PolicyFace mPolicy;
    private PolicyPane mPolicyPane;
    private UsersPane mUsersPane;

    /**
     * Constructor, defines the panel content.
     */
    public SinglePolicyView(final Frame pFrame, final Map<PoliciesAction, Action> pActionMap) {
        super(new BorderLayout());
        this.mFrame = pFrame;
        // Assigned before initGui because the PolicyPane constructor already looks up EDIT_POLICY
        // in this map.
        this.mActionMap = pActionMap;
        initGui();
    }

    /**
     * Defines the panel content
     */
    private void initGui() {
        setBorder(BorderFactory.createEmptyBorder());
        // PolicyPane is created first and UsersPane second; mPolicy is still null here, so both
        // start with their actions disabled.
        this.mPolicyPane = new PolicyPane();
        this.mUsersPane = new UsersPane();
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                this.mPolicyPane,
                this.mUsersPane);
        splitPane.setName("policy.splitPane");
        // A resize weight of 0.5 shares any extra width equally between the two panes when the
        // split pane grows.
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerLocation(0.5);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * @param pPolicy the policy to set
     */
    void setSelectedPolicy(final PolicyFace pPolicy) {
        this.mPolicy = pPolicy;
        // Delete is only offered while a policy is selected.
        this.mActionMap.get(PoliciesAction.DELETE_POLICY).setEnabled(this.mPolicy != null);
        // Refreshing the policy pane also leaves edit mode, so switching the selection drops any
        // unsaved text in the editor.
        this.mPolicyPane.updatePolicy();
        this.mUsersPane.updatePolicy();
    }

    /**
     * switch the policy pane in edit mode if a policy is selected
     */
    void editSelectedPolicy() {
        // Without a selected policy there is nothing to edit; the edit action is also disabled in
        // that state by PolicyPane.editSelectedPolicy.
        if (this.mPolicy == null) {
            return;
        }
        this.mPolicyPane.editSelectedPolicy(true);
    }

    /**
     * Factorize the AbstractAction creation with name/icon/tooltip
     */
    abstract static class PolicyAction extends AbstractAction {

        /**
         * With an icon, the action shows only the icon and gets no NAME, so the text key is read
         * only when pIcon is null; the tooltip key is always looked up. Example: AddUserAction
         * passes an icon and appears as an icon button, while the three editor actions pass null
         * and show their translated text.
         */
        PolicyAction(final String pTextKey, final String pTooltipKey, final Icon pIcon, final Icon pRolloverIcon) {
            super();
            if (pIcon != null) {
                putValue(Action.SMALL_ICON, pIcon);
            } else {
                putValue(Action.NAME, Messages.getString(pTextKey));
            }
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(pTooltipKey));
            if (pRolloverIcon != null) {
                // The rollover icon is stored under the plain key "RolloverIcon", and only when
                // one is given.
                putValue("RolloverIcon", pRolloverIcon);
            }
        }
    }

    /**
     * This pane contains the policy editor and its toolBar.
     */
    private class PolicyPane extends JPanel {

        private PolicyEditor mPolicyEditor;
        private JToolBar mToolBar;
        private ValidatePolicyAction mValidatePolicyAction;
        private SavePolicyAction mSavePolicyAction;
        private CancelEditPolicyAction mCancelEditPolicyAction;

        PolicyPane() {
            super(new BorderLayout());
            this.setBorder(BorderFactory.createEmptyBorder());
            // Policy Editor
            this.mPolicyEditor = new PolicyEditor();
            // The editor starts read-only; editSelectedPolicy(true) is the only path here that
            // makes it writable.
            this.mPolicyEditor.setEditable(false);
            add(this.mPolicyEditor, BorderLayout.CENTER);
            // toolbar
            this.mToolBar = new JToolBar();
            this.mToolBar.setName("editor-policy.toolbar");
            this.mToolBar.setBorder(new CompoundBorder(Borders.LINE_SHADOW_BORDER_SOUTH,
                    Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN)));
            this.mToolBar.setFloatable(false);
            add(this.mToolBar, BorderLayout.NORTH);
            // toolbar actions
            final AsToolbarButton editButton = AsToolbar.createToolbarButton(
                    SinglePolicyView.this.mActionMap.get(PoliciesAction.EDIT_POLICY),
                    "edit-policy",
                    "policy.editButton");
            // The validate, save and cancel actions are created inline and kept in fields because
            // editSelectedPolicy toggles them later.
            final AsToolbarButton validButton = AsToolbar.createToolbarButton(
                    this.mValidatePolicyAction = new ValidatePolicyAction(),
                    "validate-policy",
                    "policy.validateButton");
            final AsToolbarButton saveButton = AsToolbar.createToolbarButton(
                    this.mSavePolicyAction = new SavePolicyAction(),
                    "save-policy",
                    "policy.saveButton");
            final AsToolbarButton cancelButton = AsToolbar.createToolbarButton(
                    this.mCancelEditPolicyAction = new CancelEditPolicyAction(),
                    "cancel-edit-policy",
                    "policy.cancelEditButton");
            // install buttons to toolbar
            this.mToolBar.add(editButton);
            // The glue pushes cancel, validate and save to the right end, away from the edit
            // button on the left.
            this.mToolBar.add(Box.createHorizontalGlue());
            this.mToolBar.add(cancelButton);
            this.mToolBar.add(Box.createHorizontalStrut(10));
            this.mToolBar.add(validButton);
            this.mToolBar.add(saveButton);
            // Must run after the three action fields are assigned above, since it calls setEnabled
            // on each of them; it leaves the pane in view mode.
            editSelectedPolicy(false);
        }

        /**
         * Loads the selected policy's text into the editor, or passes null when nothing is
         * selected, then returns to view mode, which discards any unsaved edits.
         */
        void updatePolicy() {
            this.mPolicyEditor.setPolicy(SinglePolicyView.this.mPolicy != null
                ? SinglePolicyView.this.mPolicy.getPolicy()
                : null);
            editSelectedPolicy(false);
        }

        /**
         * Keeps the two button groups exclusive. With pEdit true, the editor is writable, edit is
         * disabled and validate, save and cancel are enabled. With pEdit false it is the reverse,
         * except that edit also needs a selected policy. Example: pEdit false with mPolicy null
         * leaves all four disabled.
         */
        void editSelectedPolicy(final boolean pEdit) {
            this.mPolicyEditor.setEditable(pEdit);
            SinglePolicyView.this.mActionMap.get(PoliciesAction.EDIT_POLICY).setEnabled(
                    !pEdit && SinglePolicyView.this.mPolicy != null);
            this.mValidatePolicyAction.setEnabled(pEdit);
            this.mSavePolicyAction.setEnabled(pEdit);
            this.mCancelEditPolicyAction.setEnabled(pEdit);
        }

        class CancelEditPolicyAction extends PolicyAction {

            CancelEditPolicyAction() {
                super("access-control.policy.action.cancel", "access-control.policy.action.cancel.tooltip", null, null);
            }

            @Override
            public void actionPerformed(final ActionEvent pE) {
                // Reloading from the policy face throws away the edited text.
                updatePolicy();
                editSelectedPolicy(false);
            }
        }

        class ValidatePolicyAction extends PolicyAction {

            ValidatePolicyAction() {
                super("access-control.policy.action.validate", "access-control.policy.action.validate.tooltip", null, null);
            }

            @Override
            public void actionPerformed(final ActionEvent pE) {
                // Only checks the text; the pane stays in edit mode whatever the result.
                PolicyPane.this.mPolicyEditor.validatePolicy();
            }
        }

        class SavePolicyAction extends PolicyAction {

            SavePolicyAction() {
                super("access-control.policy.action.save", "access-control.policy.action.save.tooltip", null, null);
            }

            @Override
            public void actionPerformed(final ActionEvent pE) {
                // Invalid text is not sent, and the pane stays in edit mode so the user can
                // correct it.
                if (!PolicyPane.this.mPolicyEditor.validatePolicy()) {
                    return;
                }
                // The event carries both the current policy face and the edited text from the
                // editor. The UPDATE_POLICY handler is called directly, and its outcome is read
                // back from this same object.
                final PolicyEvents.PolicyEvent ev = new PolicyEvents.PolicyEvent(
                        this,
                        PoliciesAction.UPDATE_POLICY,
                        SinglePolicyView.this.mPolicy,
                        PolicyPane.this.mPolicyEditor.getPolicy());
                SinglePolicyView.this.mActionMap.get(PoliciesAction.UPDATE_POLICY).actionPerformed(ev);
                // Only on success is the editor reloaded and edit mode left; on failure the edited
                // text stays in place for another try.
                if (ev.isSuccess()) {
                    updatePolicy();
                }
            }
        }
    }

    /**
     * This pane contains the users list & its toolBar.
     */
    private class UsersPane extends JPanel {

        /**
         * Working copy of the user names shown in the list; the add and remove actions change it
         * first, and saveUsers then sends its whole content.
         */
        private final DefaultListModel<String> mUsers;
        private JToolBar mToolBar;
        private JList<String> mUsersList;
        private AddUserAction mAddUserAction;
        private DelUserAction mDelUserAction;

        UsersPane() {
            super(new BorderLayout());
            this.setBorder(BorderFactory.createEmptyBorder());
            // users list
            this.mUsers = new DefaultListModel<>();
            // toolbar
            this.mToolBar = new JToolBar();
            this.mToolBar.setName("users-policy.toolbar");
            this.mToolBar.setBorder(new CompoundBorder(Borders.LINE_SHADOW_BORDER_SOUTH,
                    Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN)));
            this.mToolBar.setFloatable(false);
            add(this.mToolBar, BorderLayout.NORTH);
            // toolbar actions
            final AsToolbarButton delButton = AsToolbar.createToolbarButton(
                    this.mDelUserAction = new DelUserAction(),
                    "remove-user",
                    "users.delButton");
            final AsToolbarButton addButton = AsToolbar.createToolbarButton(
                    this.mAddUserAction = new AddUserAction(),
                    "add-user",
                    "users.addButton");
            this.mToolBar.add(addButton);
            this.mToolBar.add(delButton);
            // the list
            this.mUsersList = new JList<>(this.mUsers);
            this.mUsersList.setBorder(BorderFactory.createEmptyBorder());
            final JScrollPane scrollpane = new JScrollPane(this.mUsersList);
            scrollpane.setBorder(BorderFactory.createEmptyBorder());
            add(scrollpane, BorderLayout.CENTER);
            // Each selection change re-checks whether remove can be enabled.
            this.mUsersList.addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(final ListSelectionEvent pE) {
                    checkSelectedUsers();
                }

            });
            // popup menu
            final JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.add(new DetachUserAction());
            // The popup is checked on both press and release because Swing platforms report the
            // popup trigger on either one.
            this.mUsersList.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(final MouseEvent event) {
                }

                @Override
                public void mousePressed(final MouseEvent e) {
                    maybeShowPopup(e);
                }

                @Override
                public void mouseReleased(final MouseEvent e) {
                    maybeShowPopup(e);
                }

                private void maybeShowPopup(final MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        final String user = UsersPane.this.mUsersList.getSelectedValue();
                        // The detach entry is shown only when a user is selected, so it acts on
                        // the current selection.
                        if (user != null) {
                            popupMenu.show(e.getComponent(), e.getX(), e.getY());
                       }
                    }
                }
            });
            // Runs last, after both actions and the list exist, because it enables the actions and
            // may read the list selection.
            updatePolicy();
        }

        /**
         * Remove is enabled only when the list has entries and at least one is selected; for
         * example, three users with none selected gives false.
         */
        private void checkSelectedUsers() {
            this.mDelUserAction.setEnabled(
                    this.mUsers.size() != 0 && this.mUsersList.getSelectedValuesList().size() > 0);
        }

        /**
         * Rebuilds the list from the policy's users. Add and remove are first set from whether a
         * policy exists. With a policy, checkSelectedUsers then narrows remove to a non-empty list
         * with a selection; with no policy, both stay disabled and the list stays empty.
         */
        void updatePolicy() {
            this.mUsers.clear();
            this.mAddUserAction.setEnabled(SinglePolicyView.this.mPolicy != null);
            this.mDelUserAction.setEnabled(SinglePolicyView.this.mPolicy != null);
            if (SinglePolicyView.this.mPolicy == null) {
                return;
            }
            for (final String u : SinglePolicyView.this.mPolicy.getUsers()) {
                this.mUsers.addElement(u);
            }
            checkSelectedUsers();
        }

        /**
         * Return true if user confirmed the operation on the given users.
         * @param pUsers user list
         * @return true if user confirmed the operation.
         */
        boolean confirmUsersOperation(
                final String pSingleKey,
                final String pMultipleKey,
                final String pTitleKey,
                final String... pUsers) {
            // With no users, no dialog is shown and the operation counts as declined.
            if (pUsers == null || pUsers.length == 0) {
                return false;
            }
            // More than one user uses the plural key formatted with the count, so three selected
            // users give getMessage(pMultipleKey, 3); exactly one user uses the single key, with
            // no name in it.
            final String msg = pUsers.length > 1 ? Messages.getMessage(pMultipleKey, pUsers.length)
                    : Messages.getString(pSingleKey);
            // Any answer other than YES, including closing the dialog, returns false.
            if (JOptionPane.showConfirmDialog(
                    SinglePolicyView.this,
                    msg,
                    Messages.getString(pTitleKey),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return false;
            }
            return true;
        }

        /**
         * Asks before removing users from this policy's list.
         */
        boolean confirmDeleteUsers(final String... pUsers) {
            return confirmUsersOperation("api.delete.users.question.single",
                    "api.delete.users.question.multiple",
                    "api.confirm.deletion.dialog.title",
                    pUsers);
        }

        /**
         * Same prompt flow, using the keys for removing users from every policy.
         */
        boolean confirmDetachUsers(final String... pUsers) {
            return confirmUsersOperation("api.delete.users.from-all.question.single",
                    "api.delete.users.from-all.question.multiple",
                    "api.confirm.deletion.dialog.title",
                    pUsers);
        }

        /**
         * @return true if users saved
         */
        private boolean saveUsers() {
            // Without a selected policy, nothing is sent and the save counts as failed.
            if (SinglePolicyView.this.mPolicy == null) {
                return false;
            }
            // The whole current list is sent, not only the change, so the handler receives the
            // complete user set for the policy.
            final String[] users = new String[this.mUsers.size()];
            this.mUsers.copyInto(users);
            final PolicyEvents.AttachedUsersEvent ev = new PolicyEvents.AttachedUsersEvent(
                    this,
                    PoliciesAction.SAVE_USERS_POLICY,
                    SinglePolicyView.this.mPolicy,
                    SinglePolicyView.this.mPolicy.getPolicy(),
                    users);
            SinglePolicyView.this.mActionMap.get(PoliciesAction.SAVE_USERS_POLICY).actionPerformed(ev);
            // The handler reports its result on the same event object.
            return ev.isSuccess();
        }

        class AddUserAction extends PolicyAction {

            /**
             * Icon actions show no text, so the name key is not read for this action.
             */
            AddUserAction() {
                super("access-control.users.action.add",
                      "access-control.users.action.add.tooltip",
                      Icons.getIcon("toolbarAdd.png"),
                      Icons.getIcon("toolbarAddRollover.png"));
            }

            @Override
            public void actionPerformed(final ActionEvent pE) {
                final String user = SinglePolicyView.this.showAddUserDialog();
                // An empty or cancelled name leaves both the list and the policy untouched.
                if (user == null || user.length() <= 0) {
                    return;
                }
                // Added to the model before saving because saveUsers reads the user set from the
                // model.
                UsersPane.this.mUsers.addElement(user);
                // this different call triggers saving
                if (!saveUsers()) {
                    // On failure, the list is rebuilt from the policy face, which drops the name
                    // just added unless the face already lists it. On success, the full policy
                    // list is asked to reload through GET_ALL_POLICIES with a null event.
                    updatePolicy();
                } else {
                    SinglePolicyView.this.mActionMap.get(PoliciesAction.GET_ALL_POLICIES).actionPerformed(null);
                }
            }
        }

        class DelUserAction extends PolicyAction {

            DelUserAction() {
                super("access-control.users.action.del",
                      "access-control.users.action.del.tooltip",
                      Icons.getIcon("toolbarRemove.png"),
                      Icons.getIcon("toolbarRemoveRollover.png"));
            }

            @Override
            public void actionPerformed(final ActionEvent pE) {
                // The selection is copied into an array before any element is removed, so the loop
                // works on a fixed list of names.
                final String[] users = UsersPane.this.mUsersList.getSelectedValuesList().toArray(new String[0]);
                // query the deleted users
                if (confirmDeleteUsers(users)) {
                    for (final String s : users) {
                        // removeElement drops only the first matching entry.
                        UsersPane.this.mUsers.removeElement(s);
                    }
                }
                // this different call triggers saving
                if (!saveUsers()) {
                    // A failed save restores the list from the policy; a successful one reloads
                    // all policies.
                    updatePolicy();
                } else {
                    SinglePolicyView.this.mActionMap.get(PoliciesAction.GET_ALL_POLICIES).actionPerformed(null);
                }
            }
        }

        class DetachUserAction extends PolicyAction {

            DetachUserAction() {
                super("access-control.users.action.detach",
                    "access-control.users.action.detach.tooltip",
                    null,
                    null);
            }

            @Override
            public void actionPerformed(final ActionEvent pE) {
                // Detach acts on every selected user, not only the one under the mouse.
                final String[] users = UsersPane.this.mUsersList.getSelectedValuesList().toArray(new String[0]);
                // query the detached users
                if (confirmDetachUsers(users)) {
                    // DETACH_USER_FROM_ALL gets the same kind of event as a save, but with the
                    // selected names instead of the full list.
                    final PolicyEvents.AttachedUsersEvent ev = new PolicyEvents.AttachedUsersEvent(
                            this,
                            PoliciesAction.DETACH_USER_FROM_ALL,
                            SinglePolicyView.this.mPolicy,
                            SinglePolicyView.this.mPolicy.getPolicy(),
                            users);
                    SinglePolicyView.this.mActionMap.get(PoliciesAction.DETACH_USER_FROM_ALL).actionPerformed(ev);
                    if (ev.isSuccess()) {
                        // On success, all policies are reloaded before this list is rebuilt from
                        // the selected policy face.
                        SinglePolicyView.this.mActionMap.get(PoliciesAction.GET_ALL_POLICIES).actionPerformed(null);
                        updatePolicy();
                    }
                }
            }
        }
    }

    /**
     * @return a new user or null
     */
    String showAddUserDialog() {
        // Returns the name only when the dialog reports OK; cancelling gives null, which
        // AddUserAction treats as no input.
        final AddUserDialog dlg = new AddUserDialog();
        dlg.setVisible(true);
        if (dlg.isOK()) {
            return dlg.getUserName();
        }
        return null;
    }

    /**
     * Dialog asking for the name of the user to add.
     */
    class AddUserDialog extends OKCancelDialog {

        /**
         * Set only by the OK handler, so it stays null after a cancel.
         */
        private String mUserName;
        private final JTextField mTextField;

        /**
         * The OK action starts disabled, and the document listener enables it only while the field
         * holds at least one character. A name made only of spaces still enables it.
         */
        AddUserDialog() {
            super(SinglePolicyView.this.mFrame, Messages.getString("policy.add.user.title"), true);
            setShowButtonPanelBorder(true);
            final Container cnt = getContentPane();
            cnt.setLayout(new BorderLayout());
            final JPanel pane = new JPanel(new MigLayout("", "[]", "[][]para"));
            this.mTextField = new JTextField();
            final JLabel label = new JLabel(Messages.getString("policy.add.user.name"));
            this.mTextField.setColumns(20);
            // Fixing the minimum size to the 20-column preferred size keeps the layout from
            // shrinking the field.
            this.mTextField.setMinimumSize(this.mTextField.getPreferredSize());
            pane.add(label, "cell 0 0,alignx left");
            pane.add(this.mTextField, "cell 0 1");
            // The strut, as tall as the text field, adds empty space of that height to the panel.
            pane.add(Box.createVerticalStrut(this.mTextField.getPreferredSize().height));
            cnt.add(pane, BorderLayout.CENTER);
            this.mTextField.getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void removeUpdate(final DocumentEvent pE) {
                    updateTf();
                }

                @Override
                public void insertUpdate(final DocumentEvent pE) {
                    updateTf();
                }

                @Override
                public void changedUpdate(final DocumentEvent pE) {
                    updateTf();
                }

                // All three document events lead here, so inserts, removals and attribute changes
                // each re-check the text.
                void updateTf() {
                    getOkAction().setEnabled(AddUserDialog.this.mTextField.getText() != null
                            && AddUserDialog.this.mTextField.getText().length() > 0);
                }
            });
            getOkAction().setEnabled(false);
            setResizable(false);
            pack();
        }

        protected void handleCancelActionPerformed(final ActionEvent pE) {
            // nothing to do
        }

        protected void handleOkActionPerformed(final ActionEvent pE) {
            // Copies the text when OK is handled; getUserName returns this value once the dialog
            // is done.
            this.mUserName = this.mTextField.getText();
        }

        String getUserName() {
            return this.mUserName;
        }
    }
}
