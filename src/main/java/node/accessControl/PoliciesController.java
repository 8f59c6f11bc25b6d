/*
 * Builds one Swing action per policy operation, keyed by PoliciesAction, and shares that map with
 * the policies view and the create dialog. Each action gets the node AccessControl API, calls it,
 * then updates the shared PolicyTableModel, refreshes the view and re-enables buttons by
 * selection. Save, save-users and detach actions receive typed PolicyEvents and write their
 * outcome back into the event with setSuccess. The view is created lazily by getView, so that call
 * must come before any action that reads mPoliciesView. ensureFirstDisplay schedules the first
 * refresh only once. setUserTableModel must be called before the detach action runs.
 */
package node.accessControl;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;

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
import node.accessControl.model.PolicyFace;
import node.accessControl.model.PolicyTableModel;
import node.accessControl.view.CreatePolicyDialog;
import node.accessControl.view.PoliciesView;
import node.accessControl.view.PolicyEvents;
import node.users.model.UserFace;
import node.users.model.UserTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Icons;

/**
 * (Main) Controller for the access control policies manager.
 */
public class PoliciesController extends NodeServiceController {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(PoliciesController.class);

    /**
     * Single table model for the life of the controller; it is passed to the view and changed in
     * place by the refresh, create, update and delete actions.
     */
    private final PolicyTableModel mTableModel;

    /**
     * Filled once by configureActions; VALIDATE_POLICY gets no entry, so looking it up returns
     * null.
     */
    private final Map<PoliciesAction, Action> mActionMap;

    /** First call to display will run getAllPolicies. */
    private boolean mHasShown;

    /**
     * Stays null until getView runs; updateActions, handleError, confirmDelete and most actions
     * read this field directly.
     */
    private PoliciesView mPoliciesView;

    /** The users tab's rows, from which users detached from all policies are removed. */
    private UserTableModel mUserTableModel;

    /**
     * Creates a new policies manage controller.
     * @param pMainFrame Main frame.
     * @param pNodeService Connector to node API.
     */
    public PoliciesController(final Frame pMainFrame, final NodeConnector pNodeService) {
        super(pMainFrame, pNodeService);
        mTableModel = new PolicyTableModel();
        mActionMap = new HashMap<PoliciesAction, Action>();
        // Runs in the constructor so the map is complete before getView hands it to the view.
        configureActions();
    }

    private void configureActions() {
        mActionMap.put(PoliciesAction.GET_ALL_POLICIES, new GetAllPoliciesAction());
        mActionMap.put(PoliciesAction.CREATE_POLICY, new CreatePolicyAction());
        // The same class serves both keys: true here makes it create, and false on UPDATE_POLICY
        // makes it update.
        mActionMap.put(PoliciesAction.SAVE_POLICY, new SavePolicyAction(true));
        mActionMap.put(PoliciesAction.EDIT_POLICY, new EditPolicyAction());
        mActionMap.put(PoliciesAction.UPDATE_POLICY, new SavePolicyAction(false));
        mActionMap.put(PoliciesAction.DELETE_POLICY, new DeletePolicyAction());
        mActionMap.put(PoliciesAction.SAVE_USERS_POLICY, new SaveUsersPolicyAction());
        mActionMap.put(PoliciesAction.DETACH_USER_FROM_ALL, new DetachUserFromAllPoliciesAction());
    }

    /**
     * DetachUserFromAllPoliciesAction removes rows from this model, so it has to be set before
     * that action fires.
     */
    public void setUserTableModel(final UserTableModel pUserTableModel) {
        mUserTableModel = pUserTableModel;
    }

    /**
     * @return Connector to the Node API (null if not connected).
     */
    AccessControl getAccessControl() {
        // Returns null both when disconnected and when obtaining the API throws; the latter is
        // reported first. Every caller checks for null and then skips the API work.
        if (getNodeConnector().isConnected()) {
            try {
                return getNodeConnector().getAccessControl();
            } catch (NodeApiException e) {
                handleError("node.api.error.title", e);
            }
        }
        return null;
    }

    private void handleError(String pTitleKey, Throwable pT) {
        handleError(LOGGER, mPoliciesView, Messages.getString(pTitleKey), pT);
    }

    private void updateActions() {
        // Edit, delete and detach need a selected row; this runs after every table change because
        // the selection may have gone.
        boolean on = this.mPoliciesView.getSelectedPolicy() != null;
        mActionMap.get(PoliciesAction.EDIT_POLICY).setEnabled(on);
        mActionMap.get(PoliciesAction.DELETE_POLICY).setEnabled(on);
        mActionMap.get(PoliciesAction.DETACH_USER_FROM_ALL).setEnabled(on);
    }

    /** {@inheritDoc} */
    @Override
    protected JComponent getMainView() {
        return mPoliciesView;
    }

    /**
     * @return Creates (if needed) and returns policies view.
     */
    public PoliciesView getView() {
        // Created on first request with the shared model and action map, then reused.
        if (mPoliciesView == null) {
            mPoliciesView = new PoliciesView(getMainFrame(), mTableModel,
                    mActionMap);
        }
        return mPoliciesView;
    }

    /** {@inheritDoc} */
    @Override
    public void ensureFirstDisplay() {
        // Only the first call schedules work; later calls do nothing.
        if (!mHasShown) {
            mHasShown = true;
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // Passing null is fine because the refresh action ignores its event; getView
                    // in the next line makes sure the view exists before selecting.
                    mActionMap.get(PoliciesAction.GET_ALL_POLICIES).actionPerformed(null);
                    getView().selectFirst();
                }
            };
            // calls getAllPolicies, then select first.
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * @param pPol Policies to confirm delete.
     * @return {@code true} to proceed, {@code false} if declined.
     */
    boolean confirmDelete(PolicyFace... pPol) {
        // A null array returns false without asking. Two or more policies use the counted message,
        // e.g. 3 gives the multiple question with 3; one or zero policies use the single question.
        if (pPol == null) {
            return false;
        }
        // should ask for confirmation
        String msg = pPol.length > 1 ? Messages.getMessage(
                "api.delete.question.multiple", pPol.length) : Messages
                .getString("api.delete.question.single");
        // Only an explicit Yes proceeds; No or closing the dialog returns false.
        if (JOptionPane.showConfirmDialog(mPoliciesView, msg,
                Messages.getString("api.confirm.deletion.dialog.title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
        }
        return true;
    }

    /** Abstract policy action */
    private abstract class AbstractPolicyAction extends AbstractAction {

        /**
         * With an icon the action gets no NAME, so buttons show the icon alone; the tooltip is
         * always set, and the rollover icon is stored under the plain "RolloverIcon" key.
         */
        AbstractPolicyAction(final String pTextKey, final String pTooltipKey,
                final Icon pIcon, final Icon pRolloverIcon) {
            super();
            if (pIcon != null) {
                putValue(Action.SMALL_ICON, pIcon);
            } else {
                putValue(Action.NAME, Messages.getString(pTextKey));
            }
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(pTooltipKey));
            if (pRolloverIcon != null) {
                putValue("RolloverIcon", pRolloverIcon);
            }
        }

        protected boolean isPolicyEvent(final Class<?> pClass, final String pAction,
                final ActionEvent pE) {
            // A null event also fails here, since isInstance(null) is false; the action is then
            // logged and skipped.
            if (!pClass.isInstance(pE)) {
                LOGGER.warn("Action [" + pAction + "] called without policy [" + pE + "]");
                return false;
            }
            return true;
        }

        /**
         * Checks against the base PolicyEvent type, which save actions require.
         */
        protected boolean isPolicyEvent(final String pAction, final ActionEvent pE) {
            return isPolicyEvent(PolicyEvents.PolicyEvent.class, pAction, pE);
        }

    }

    /** All policies. */
    private class GetAllPoliciesAction extends AbstractPolicyAction {

        GetAllPoliciesAction() {
            super(
                    "access-control.policies.action.get-all",
                    "access-control.policies.action.get-all.tooltip",
                    Icons.getIcon("toolbarRefresh.png"), Icons.getIcon("toolbarRefreshRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            AccessControl api = getAccessControl();
            if (api != null) {
                try {
                    // One call for the list, then one getAttachedUsers call per policy, so n
                    // policies cost n+1 calls. Any failure jumps to the catch before the table
                    // update, leaving the old rows in place.
                    Policy[] pols = api.getAllPolicies();
                    PolicyFace[] alls = new PolicyFace[pols.length];
                    for (int i = 0; i < pols.length; ++i) {
                        PolicyFace pf = new PolicyFace(pols[i]);
                        pf.setUsers(api.getAttachedUsers(pols[i].getId()));
                        alls[i] = pf;
                    }
                    // Replaces all rows at once; updateActions follows because the previous
                    // selection may no longer exist.
                    mTableModel.update(alls);
                    updateActions();
                    mPoliciesView.repaint();
                } catch (Exception e) {
                    handleError("access-control.policies.get-all.error.title",
                            e);
                }
            }
        }

    }

    /** Delete policy. */
    private class DeletePolicyAction extends AbstractPolicyAction {

        DeletePolicyAction() {
            super("access-control.policies.action.delete",
                    "access-control.policies.action.delete.tooltip",
                    Icons.getIcon("toolbarRemove.png"), Icons.getIcon("toolbarRemoveRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Works from the view's selection and ignores the event; without a selection nothing
            // happens.
            PolicyFace wfc = mPoliciesView.getSelectedPolicy();
            if (wfc == null) {
                return;
            }
            if (!confirmDelete(wfc)) {
                return;
            }
            AccessControl api = getAccessControl();
            if (api != null) {
                try {
                    // The row is removed locally whether or not the API deleted it; false means
                    // the id was not found, which is shown as an error after the removal.
                    boolean deleted = api.deletePolicy(wfc.getPolicy().getId());
                    mTableModel.remove(wfc);
                    mPoliciesView.setPolicyDeleted(wfc);
                    if (!deleted) {
                        ViewUtils.logAndShowError(LOGGER, mPoliciesView, Messages
                                .getMessage("node.api.delete.not-found",
                                        wfc.getPolicy().getId()));
                    }
                    updateActions();
                } catch (Exception e) {
                    handleError("node.api.error.title", e);
                }
            }
        }

    }

    /** Create policy. */
    private class CreatePolicyAction extends AbstractPolicyAction {

        CreatePolicyAction() {
            super("access-control.policies.action.create",
                    "access-control.policies.action.create.tooltip",
                    Icons.getIcon("toolbarAdd.png"), Icons.getIcon("toolbarAddRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // The dialog gets the action map so that its save goes through the SAVE_POLICY action.
            CreatePolicyDialog dlg = new CreatePolicyDialog(ViewUtils
                    .getActiveWindow(), mActionMap);
            dlg.setVisible(true);
        }

    }

    /** Edit the selected policy */
    private class EditPolicyAction extends AbstractPolicyAction {

        EditPolicyAction() {
            super("access-control.policies.action.edit",
                    "access-control.policies.action.edit.tooltip",
                    Icons.getIcon("toolbarEdit.png"), Icons.getIcon("toolbarEditRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            PolicyFace policy = mPoliciesView.getSelectedPolicy();
            if (policy == null) {
                return;
            }
            // Editing is left to the view, which sends the result back through UPDATE_POLICY.
            mPoliciesView.editSelectedPolicy();
        }

    }

    private class SavePolicyAction extends AbstractPolicyAction {

        private final boolean mCreate;

        SavePolicyAction(boolean pCreate) {
            super("access-control.policies.action.save",
                    "access-control.policies.action.save.tooltip", null, null);
            this.mCreate = pCreate;
        }

        boolean create(AccessControl api, PolicyEvents.PolicyEvent pEv) {
            try {
                // The created policy is read back by its returned id so the new row holds the
                // stored version; no attached users are loaded for it.
                String id = api.createPolicy(pEv.getPolicy());
                PolicyFace pf = new PolicyFace(api.getPolicy(id));
                mTableModel.add(pf);
                return true;
            } catch (Exception e) {
                handleError("node.api.error.title", e);
            }
            return false;
        }

        boolean update(AccessControl api, PolicyEvents.PolicyEvent pEv) {

            Policy policy = pEv.getPolicy();

            try {
                api.updatePolicy(policy);
                Policy pol = api.getPolicy(policy.getId());
                // When the event carries the row's face it is updated in place; otherwise the
                // table finds the row by policy id.
                if (pEv.getPolicyFace() != null) {
                    pEv.getPolicyFace().setPolicy(pol);
                } else {
                    mTableModel.update(policy.getId(), pol);
                }
                mPoliciesView.repaint();
                return true;
            } catch (Exception e) {
                handleError("node.api.error.title", e);
            }
            return false;
        }

        public void actionPerformed(ActionEvent pE) {

            // A wrong event type or a null policy returns before setSuccess, so the event's
            // success flag is left as the sender set it.
            if (!isPolicyEvent("save", pE)) {
                return;
            }
            PolicyEvents.PolicyEvent ev = (PolicyEvents.PolicyEvent) pE;
            if (ev.getPolicy() == null) {
                return;
            }
            AccessControl api = getAccessControl();
            boolean success = false;
            if (api != null) {
                if (mCreate) {
                    success = create(api, ev);
                } else {
                    success = update(api, ev);
                }
                // Runs only when the API was obtained, whatever the outcome of the save.
                updateActions();
            }
            // Reports the result back to the event's sender, false when disconnected or on error.
            ev.setSuccess(success);

        }
    } // SavePolicyAction

    /** Save modified users policy */
    private class SaveUsersPolicyAction extends AbstractPolicyAction {

        SaveUsersPolicyAction() {
            super("access-control.policies.action.save-users",
                    "access-control.policies.action.save-users.tooltip", null, null);
        }

        public void actionPerformed(ActionEvent pE) {
            // Needs the AttachedUsersEvent subtype, which carries the user list.
            if (!isPolicyEvent(PolicyEvents.AttachedUsersEvent.class,
                    "save-users", pE)) {
                return;
            }
            PolicyEvents.AttachedUsersEvent ev = (PolicyEvents.AttachedUsersEvent) pE;
            if (ev.getPolicy() == null) {
                return;
            }
            AccessControl api = getAccessControl();
            boolean success = false;
            if (api != null) {
                try {
                    // Success is recorded as soon as the users are stored, so a failure while
                    // reloading the policy below still reports success while showing the error.
                    api.setAttachedUsers(ev.getPolicy().getId(), ev.getUsers());
                    success = true;
                    PolicyFace pf = ev.getPolicyFace();
                    Policy pol = api.getPolicy(ev.getPolicy().getId());
                    // The face from the event is used directly, so the event must carry it; it is
                    // refreshed with the stored policy and its attached users.
                    pf.setPolicy(pol);
                    pf.setUsers(api.getAttachedUsers(ev.getPolicy().getId()));
                    mPoliciesView.revalidate();
                    mPoliciesView.repaint();
                } catch (Exception e) {
                    handleError("node.api.error.title", e);
                }
            }
            ev.setSuccess(success);

        }
    } // SaveUsersPolicyAction


    /** Detach a user from all policies */
    private class DetachUserFromAllPoliciesAction extends AbstractPolicyAction {

        DetachUserFromAllPoliciesAction() {
            super("access-control.policies.action.detach-user-from-all",
                    "access-control.policies.action.detach-user-from-all.tooltip", null, null);
        }

        public void actionPerformed(ActionEvent pE) {
            // Unlike save-users, no null-policy check is done; the event must carry both a policy
            // and its face for the refresh after the loop.
            if (!isPolicyEvent(PolicyEvents.AttachedUsersEvent.class,
                    "detach-user", pE)) {
                return;
            }
            PolicyEvents.AttachedUsersEvent ev = (PolicyEvents.AttachedUsersEvent) pE;
            AccessControl api = getAccessControl();
            boolean success = false;
            if (api != null) {
                try {
                    // Each user in the event is detached and its users tab row removed, as the
                    // users tab's own detach does. Success is true when the API detached at least
                    // one of them, even if the refresh below fails.
                    for (String user : ev.getUsers()) {
                        // For users a and b returning false then true, success ends true; an
                        // exception stops the loop with the users already handled left detached.
                        success |= api.detachUserPolicies(user);
                        mUserTableModel.remove(new UserFace(user));
                    }
                    PolicyFace pf = ev.getPolicyFace();
                    Policy pol = api.getPolicy(ev.getPolicy().getId());
                    pf.setPolicy(pol);
                    pf.setUsers(api.getAttachedUsers(ev.getPolicy().getId()));
                } catch (Exception e) {
                    handleError("node.api.error.title", e);
                }
            }
            // False when disconnected, when no user was detached, or when the first detach call
            // throws.
            ev.setSuccess(success);

        }
    } // DetachUserFromAllPoliciesAction

}
