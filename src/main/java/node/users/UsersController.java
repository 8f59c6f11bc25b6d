/*
 * Drives the Swing users screen by wiring a refresh action and a detach action to the node's
 * access control API and to a shared table model. The view is created lazily by getView, which
 * hands it the table model and the action map, so toolbar buttons run the same action instances.
 * Refresh turns each user name from the API into a UserFace and merges it into the model. Detach
 * asks for confirmation, detaches the selected user's policies, then removes that row and tells
 * the view. Both actions get the API through getAccessControl and do nothing when it yields null.
 */
package node.users;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import node.NodeConnector;
import node.NodeServiceController;
import node.users.model.UserFace;
import node.users.model.UserTableModel;
import node.users.view.UserEvents;
import node.users.view.UsersView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Icons;

public class UsersController extends NodeServiceController {
    private static final Logger LOGGER = LoggerFactory.getLogger(UsersController.class);
    private final UserTableModel mTableModel = new UserTableModel();
    private final Map<UsersAction, Action> mActionMap = new HashMap<>();
    private UsersView mUsersView;

    /**
     * Set by the first ensureFirstDisplay call, so the initial refresh is scheduled only once per
     * controller.
     */
    private boolean mHasShown;

    public UsersController(Frame pOwner, NodeConnector pNodeConnector) {
        super(pOwner, pNodeConnector);
        configureActions();
    }

    private void configureActions() {
        mActionMap.put(UsersAction.GET_ALL_USERS, new GetAllUsersAction());
        mActionMap.put(UsersAction.DETACH_USER, new DeleteUserAction());
    }

    /**
     * Returns null both when the connector is disconnected and when fetching the API throws; in
     * the second case the error is already reported, so callers only need a null check.
     */
    AccessControl getAccessControl() {
        if (getNodeConnector().isConnected()) {
            try {
                return getNodeConnector().getAccessControl();
            } catch (NodeApiException e) {
                handleError("node.api.error.title", e);
                return null;
            }
        }
        return null;
    }

    private void handleError(String pTitleKey, Throwable pT) {
        handleError(LOGGER, mUsersView, Messages.getString(pTitleKey), pT);
    }

    @Override
    protected JComponent getMainView() {
        // Returns the field directly, so this is null until getView has created the view.
        return mUsersView;
    }

    public UserTableModel getTableModel() {
        return mTableModel;
    }

    public UsersView getView() {
        if (mUsersView == null) {
            mUsersView = new UsersView(mTableModel, mActionMap);
        }
        return mUsersView;
    }

    @Override
    public void ensureFirstDisplay() {
        if (!mHasShown) {
            mHasShown = true;
            // run the first refresh later on the EDT
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // GetAllUsersAction never reads its event, so passing null works here;
                    // selectFirst runs after the refresh returns, within the same task.
                    mActionMap.get(UsersAction.GET_ALL_USERS).actionPerformed(null);
                    getView().selectFirst();
                }
            };
            // Deferred with invokeLater so the refresh and selection run on the event dispatch
            // thread after the current event has finished.
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Ask the user to confirm the deletion.
     * @param pUser the user(s) to delete.
     */
    boolean confirmDelete(UserFace... pUser) {
        if (pUser == null) {
            return false;
        }
        // Example: three users give the multiple-question message formatted with 3, while one user
        // gets the single-question text; an empty array also takes the single branch.
        String msg = pUser.length > 1 ? Messages.getMessage("api.delete.question.multiple",
                Integer.valueOf(pUser.length)) : Messages.getString("api.delete.question.single");
        // Only an explicit Yes returns true; choosing No or closing the dialog returns false.
        if (JOptionPane.showConfirmDialog(mUsersView, msg, Messages.getString("api.confirm.deletion.dialog.title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
        }
        return true;
    }

    private abstract class AbstractUserAction extends AbstractAction {
        AbstractUserAction(String pTextKey, String pTooltipKey, Icon pIcon, Icon pRolloverIcon) {
            // With an icon the button shows only the icon; without one, the localized text becomes
            // its name. The tooltip is set in both cases.
            if (pIcon != null) {
                putValue(SMALL_ICON, pIcon);
            } else {
                putValue(NAME, Messages.getString(pTextKey));
            }
            putValue(SHORT_DESCRIPTION, Messages.getString(pTooltipKey));
            if (pRolloverIcon != null) {
                putValue("RolloverIcon", pRolloverIcon);
            }
        }

        /**
         * Reusable check and log in case of user event type mis-match. Use
         * {@link #isUserEvent(String, ActionEvent)} otherwise.
         */
        protected boolean isUserEvent(Class<?> pClass, String pAction, ActionEvent pE) {
            // A null event also fails isInstance, so it is logged and rejected.
            if (!pClass.isInstance(pE)) {
                LOGGER.warn("Action [" + pAction + "] called without user [" + pE + "]");
                return false;
            }
            return true;
        }

        /**
         * Make sure the ActionEvent is a UserEvent, otherwise log a warning.
         * @param pAction the ID of the calling action.
         */
        protected boolean isUserEvent(String pAction, ActionEvent pE) {
            return isUserEvent(UserEvents.UserEvent.class, pAction, pE);
        }
    }

    /**
     * Reload all users from the access control API.
     */
    private class GetAllUsersAction extends AbstractUserAction {
        GetAllUsersAction() {
            super("access-control.users.action.get-all", "access-control.users.action.get-all.tooltip",
                    Icons.getIcon("toolbarRefresh.png"), Icons.getIcon("toolbarRefreshRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // A null API means the node is disconnected or the lookup failed and was already
            // reported, so the refresh does nothing.
            AccessControl api = getAccessControl();
            if (api != null) {
                try {
                	String[] usrs = api.getAllUsers();
                	// Example: names alice and bob become two UserFace entries. The model's update
                	// merges them by name, so existing rows are rewritten in place and new names
                	// are appended, but rows whose names the API no longer returns stay.
                	UserFace[] alls = new UserFace[usrs.length];
                	for(int i=0;i<usrs.length;i++) {
                		UserFace pf = new UserFace(usrs[i]);
                		alls[i] = pf;
                	}
                	mTableModel.update(alls);
                } catch (Exception e) {
                    // Any exception is shown under the refresh error title, including the one
                    // raised when the API returns a null array.
                    handleError("access-control.users.get-all.error.title", e);
                }
            }
        }
    }

    /**
     * Detach the policies of the selected user (with a confirmation popup).
     */
    private class DeleteUserAction extends AbstractUserAction {
        DeleteUserAction() {
            super("access-control.users.action.delete", "access-control.users.action.delete.tooltip",
                    Icons.getIcon("toolbarRemove.png"), Icons.getIcon("toolbarRemoveRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
        	// TODO process multiple selection
        	UserFace uf = mUsersView.getSelectedUser();
           if (uf != null && confirmDelete(uf)) {
                AccessControl api = getAccessControl();
                if (api != null) {
                    try {
                        // The row is removed and the view notified whatever the API returns; a
                        // false result only adds an error dialog naming the user.
                        boolean deleted = api.detachUserPolicies(uf.getUser());
                        mTableModel.remove(uf);
                        mUsersView.setUserDeleted(uf);
                        if (!deleted) {
                            ViewUtils.logAndShowError(LOGGER, mUsersView, Messages.getMessage(
                                    "node.api.delete.not-found", uf.getUser()));
                        }
                    } catch (Exception e) {
                        // An exception skips whichever removal steps were not yet reached, so the
                        // row can remain in the table.
                        handleError("node.api.error.title", e);
                    }
                }
            }
        }
    }
}
