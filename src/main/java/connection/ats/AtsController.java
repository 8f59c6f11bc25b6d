/*
 * Builds and runs the Swing actions that manage access keys and subscriptions of a transfer
 * service, which it reaches through a lazily created AtsApiClient. Each action is created once in
 * createActionMap and shared with the dialogs through the action map. The dialogs fire these
 * actions with typed events and read a success flag back from those events. Most service calls run
 * as ApiAction instances on a new background thread, while runAtsApiAction shows a wait dialog,
 * collects any error and reports it; table and list updates are handed back to the event dispatch
 * thread. All actions share the transfer-server cache, the access key table model and the open
 * AccessKeyDialog, and createDialog sets the dialog and parent frame that several actions read.
 */
package connection.ats;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.valrinex.ats.client.AtsApiClient;
import com.valrinex.ats.client.model.ApiAuth;
import com.valrinex.ats.client.model.AtsSubscription;
import com.valrinex.common.utils.JsonProcessor;

import connection.Peer;
import connection.PeerManager;
import connection.ats.model.AccessKeyFace;
import connection.ats.model.AccessKeyTableModel;
import connection.ats.model.ApiKeyFace;
import connection.ats.model.ApiKeyTableModel;
import connection.ats.model.EditMode;
import connection.ats.model.SubscriptionFace;
import connection.ats.model.TransferServers;
import connection.ats.view.AccessKeyDialog;
import connection.ats.view.ApiKeyTable;
import connection.ats.view.ApiKeysDialog;
import connection.ats.view.AtsViewsHelper;
import connection.ats.view.EditAccessKeyDialog;
import connection.ats.view.SubscriptionDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Icons;

import calsalor.Context;

import view.WaitOrCancelDialog;

/**
 * One controller serves one AccessKeyDialog; showDialog makes a new controller on each call, so
 * the transfer-server cache and the key table start empty for each dialog.
 */
public class AtsController {
    private static final Logger LOGGER = LoggerFactory.getLogger(AtsController.class);
    /**
     * Numbers the worker threads started by runAtsApiAction and is shared by all controllers, so
     * thread names run AtsController-1, AtsController-2 and so on.
     */
    private static final AtomicInteger THREAD_NUM = new AtomicInteger(1);
    
    private final AtsSubscriptionManager mAtsManager;
    private final Map<AtsAction, Action> mActionMap;
    /**
     * Single table model shared with the dialog; actions fill it with faces built from service
     * results.
     */
    private final AccessKeyTableModel mAkTableModel;
    /**
     * Cache of transfer servers per storage type, refilled by retrieveAllServers and read when
     * keys are listed, created or imported.
     */
    private final TransferServers mTransferServers;
    
    /**
     * Created on first use by getClient and then reused by every action, including those running
     * on worker threads.
     */
    private AtsApiClient mAtsApiClient;
    /**
     * The open access key dialog, or null once it has been closed; DeleteAkAction checks it for
     * null, while EditAkAction reads it directly.
     */
    private AccessKeyDialog mDialog;
    /**
     * Parent for the edit and API key dialogs; only createDialog sets it.
     */
    private Frame mParentFrame;

    public AtsController(AtsSubscriptionManager pAtsManager) {
        super();
        this.mAtsManager = pAtsManager;
        this.mAkTableModel = new AccessKeyTableModel();
        this.mActionMap = createActionMap();
        // Creating a key needs a subscription, so the create action starts disabled when the list
        // is empty; the subscription create and delete actions recompute the same rule.
        this.mActionMap.get(AtsAction.AK_CREATE).setEnabled(mAtsManager.getListModel().size() > 0);
        this.mTransferServers = new TransferServers();
    }

    /**
     * Each AtsAction maps to a single action instance; the two save entries share one class, and a
     * flag chooses create or update.
     */
    Map<AtsAction, Action> createActionMap() {
        HashMap<AtsAction, Action> result = new HashMap<AtsAction, Action>();
        result.put(AtsAction.AK_CREATE, new CreateAkAction());
        result.put(AtsAction.AK_EDIT, new EditAkAction());
        result.put(AtsAction.AK_SAVE_CREATE, new SaveAkAction(true));
        result.put(AtsAction.AK_SAVE_EDIT, new SaveAkAction(false));
        result.put(AtsAction.AK_DELETE, new DeleteAkAction());
        result.put(AtsAction.AK_GET_ALL, new GetAllAkAction());
        result.put(AtsAction.AK_RETRIEVE_SERVERS, new GetAllServersAkAction());
        result.put(AtsAction.AK_IMP_EXP, new ImportOrExportAkAction());
        result.put(AtsAction.AK_IMPORT, new ImportAkAction());
        result.put(AtsAction.AK_EXPORT, new ExportAkAction());
        result.put(AtsAction.SUBSCRIPTION_MANAGE, new ManageSubAction());
        result.put(AtsAction.SUBSCRIPTION_GET_ALL, new GetAllSubAction());
        result.put(AtsAction.SUBSCRIPTION_CREATE, new CreateSubAction());
        result.put(AtsAction.SUBSCRIPTION_DELETE, new DeleteSubAction());
        result.put(AtsAction.SUBSCRIPTION_EDIT, new EditSubAction());
        result.put(AtsAction.SUBSCRIPTION_LIST_API_KEYS, new ListApiKeysAction());
        result.put(AtsAction.SUBSCRIPTION_DELETE_API_KEY, new DeleteApiKeyAction());
        return result;
    }
    
    /**
     * Read-only view over the map; the actions inside are the live instances, so enabling one
     * through the view changes it everywhere.
     */
    public Map<AtsAction, Action> getActionMap() {
        return Collections.unmodifiableMap(mActionMap);
    }

    
    public TransferServers getTransferServers() {
        return mTransferServers;
    }

    /**
     * Must run before the dialog is shown, because the dialog receives the shared table model and
     * action map, and the actions then use mDialog and mParentFrame.
     */
    AccessKeyDialog createDialog(Frame pFrame) {
        mParentFrame = pFrame;
        mDialog = new AccessKeyDialog(pFrame, mAtsManager, mAkTableModel, mActionMap);
        return mDialog;
    }

    void dialogClosed() {
        mDialog = null;
    }
    
    /**
     * Builds a fresh controller for each call and clears its dialog reference in finally, whether
     * setVisible returns or throws.
     */
    public static void showDialog(AtsSubscriptionManager pAtsManager, Frame pFrame) {
        AtsController ctrl = new AtsController(pAtsManager);
        AccessKeyDialog dlg = ctrl.createDialog(pFrame);
        try {
            dlg.setVisible(true);
        } finally {
            ctrl.dialogClosed();
        }
    }
    
    /**
     * Expects at least one connection name; DeleteAkAction calls it only after checking that the
     * list is not empty. With three connections it names the first one and passes 2 as the count
     * of others.
     */
    static void preventDeletion(AccessKeyFace pAkf) {
        String[] conns = pAkf.getUsedByConnection();
        String message = conns.length == 1 ? 
                Messages.getMessage("ak.in-use.single.error", conns[0]):
                    Messages.getMessage("ak.in-use.multiple.error", conns[0], Integer.valueOf(conns.length - 1));
        JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), 
                message,
                Messages.getString("ak.in-use.error.title"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns false without asking when given null or no keys. Otherwise it returns true only when
     * the dialog returns 0, the first button, so closing the dialog counts as a refusal.
     */
    static boolean confirmDelete(AccessKeyFace... pAks) {
        if ((pAks == null) || (pAks.length == 0)) {
            return false;
        }
        String msg;
        // Two or more keys use the plural message with the count; for example, 4 keys give the
        // count 4.
        if (pAks.length > 1) {
            msg = Messages.getMessage("ats.delete-ak.question.multiple",
                    Integer.valueOf(pAks.length));
        } else {
            msg = Messages.getString("ats.delete-ak.question.single");
        }
        return JOptionPane.showConfirmDialog(ViewUtils.getActiveWindow(), msg,
                Messages.getString("ats.confirm.deletion.dialog.title"), JOptionPane.OK_OPTION,
                JOptionPane.QUESTION_MESSAGE) == 0;
    }
    
    /**
     * Same rules as the access key variant, using the API key message keys.
     */
    static boolean confirmDelete(ApiKeyFace... pApks) {
        if ((pApks == null) || (pApks.length == 0)) {
            return false;
        }
        String msg;
        if (pApks.length > 1) {
            msg = Messages.getMessage("ats.delete-apk.question.multiple",
                    Integer.valueOf(pApks.length));
        } else {
            msg = Messages.getString("ats.delete-apk.question.single");
        }
        return JOptionPane.showConfirmDialog(ViewUtils.getActiveWindow(), msg,
                Messages.getString("ats.confirm.deletion.dialog.title"), JOptionPane.OK_OPTION,
                JOptionPane.QUESTION_MESSAGE) == 0;
    }
    
    /**
     * Created once on the first call and kept in mAtsApiClient for every later call.
     */
    AtsApiClient getClient() {
        if (mAtsApiClient == null) {
            mAtsApiClient = new AtsApiClient(null);
        }
        return mAtsApiClient;
    }


    /**
     * Shows the error on the event dispatch thread, running directly when already there and
     * queuing otherwise, so worker threads can report errors too. The title comes from the message
     * key and the body from the throwable's message.
     */
    private void handleError(final String pTitleKey, final Throwable pT) {
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                ViewUtils.logAndShowError(LOGGER, null, Messages.getString(pTitleKey), pT.getMessage(), pT);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
    
    private void handleAtsApiError(final Throwable pT) {
        handleError("ats-api.error.title", pT);
    }

    /**
     * Runs the action on a new thread while a wait dialog is shown, then returns true only if the
     * action recorded no error. Any error, whether thrown here or stored by the action, is shown
     * and gives false. An action that returns early without throwing, such as on an invalid API
     * auth, still counts as success.
     */
    public boolean runAtsApiAction(ApiAction pApiAction) {
        // Meant for the event dispatch thread because it shows a dialog; callers on other threads
        // only get a warning.
        if (!SwingUtilities.isEventDispatchThread()) {
            LOGGER.warn("runAtsApiAction called from non EDT");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Running api action [" + pApiAction.getClass().getName() + "]");
        }
        WaitOrCancelDialog dlg = null;
        try {
            // The wait dialog takes the access key dialog's parent as its parent while that dialog
            // is open, and has no parent window otherwise.
            dlg = new WaitOrCancelDialog(mDialog == null ? null : mDialog.getParent(),
                    Messages.getString("ats-api.action.info.title"),
                    Messages.getString("ats-api.action.info.message"), null, false);

            // setWaitDialog returns the action itself, so the action becomes the thread's
            // Runnable; the worker hides this dialog when it finishes.
            Thread t = new Thread(pApiAction.setWaitDialog(dlg), "AtsController-" + THREAD_NUM.getAndIncrement());
            // This hook runs on the calling thread before the worker starts.
            pApiAction.setInitialMessages();
            t.start();
            // The error is read once this call returns; getError takes the lock that run holds
            // around doApiAction, so a read made during the action waits for it to end.
            dlg.setVisible(true);
            if (pApiAction.getError() != null) {
                // Rethrowing the stored exception sends it to the same catch as failures in
                // setting up the dialog or the thread.
                throw pApiAction.getError();
            }
            return true;
        } catch (Exception e) {
            handleAtsApiError(e);
        }
        return false;
    }

    /**
     * Base for work sent to runAtsApiAction: subclasses put the service calls in doApiAction and
     * may change the wait dialog's message through getWaitDialog. run stores any exception instead
     * of letting it end the thread, and hides the wait dialog whenever one is set.
     */
    abstract static class ApiAction implements Runnable {
        /**
         * Guards mError between the worker that writes it and the caller that reads it.
         */
        private final Lock mLock = new ReentrantLock();
        private Exception mError;
        WaitOrCancelDialog mWaitDialog;

        protected abstract void doApiAction() throws Exception;

        /**
         * Null until setWaitDialog is called; the doApiAction bodies call setMessage on it without
         * a check, so they rely on runAtsApiAction having set it.
         */
        WaitOrCancelDialog getWaitDialog() {
            return mWaitDialog;
        }

        ApiAction setWaitDialog(WaitOrCancelDialog pWaitDialog) {
            this.mWaitDialog = pWaitDialog;
            return this;
        }

        /**
         * Empty hook that runAtsApiAction calls before the thread starts; subclasses may override
         * it.
         */
        void setInitialMessages() {

        }

        Exception getError() {
            mLock.lock();
            try {
                return mError;
            } finally {
                mLock.unlock();
            }
        }

        /**
         * The dialog is hidden in finally, so the caller's wait ends on success and on failure
         * alike.
         */
        @Override
        public void run() {
            mLock.lock();
            try {
                doApiAction();
            } catch (Exception e) {
                mError = e;
            } finally {
                if (mWaitDialog != null) {
                    mWaitDialog.setVisible(false);
                }
                mLock.unlock();
            }
        }
    }
    
    /**
     * True for null and for the empty string.
     */
    private static boolean isEmpty(String pValue) {
        return (pValue == null) || pValue.isEmpty();
    }
    
    /**
     * Checks every peer without stopping at the first match, so all connection names that use the
     * key are added to the face. A peer matches when it has ATS server info and its user equals
     * the key id. A match that lacks a subscription id gets the key's subscription id and is saved
     * with updatePeer. Returns true if any peer matched.
     */
    private static boolean isUsedByConnection(AccessKeyFace pAccessKey) {
        PeerManager peerMgr = Context.getPeerManager();
        AccessKey ak = pAccessKey.getAccessKey();
        boolean result = false;
        
        for (Peer p : peerMgr.getPeers()) {
            if (!isEmpty(p.getAtsServerInfo()) && ak.getId().equals(p.getUser())) {
                pAccessKey.addUsingConnection(p.getDisplayName());
                if (isEmpty(p.getAtsSubscriptionId())) {
                    p.setAtsSubscriptionId(ak.getSubscriptionId());
                    peerMgr.updatePeer(p);
                }
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Returns true at the first peer with ATS server info whose subscription id equals this
     * subscription's. Before it returns, a matching peer without an ATS user id gets the
     * subscription's id, and all peers are saved.
     */
    public static boolean isUsedByConnection(SubscriptionFace pSubscription) {
        PeerManager peerMgr = Context.getPeerManager();
        String id = pSubscription.getAtsSubscription().getSubscriptionId();
        
        for (Peer p : peerMgr.getPeers()) {
            if (!isEmpty(p.getAtsServerInfo()) && !isEmpty(p.getAtsSubscriptionId()) && id.equals(p.getAtsSubscriptionId())) {
                if (isEmpty(p.getAtsUserId())) {
                    p.setAtsUserId(pSubscription.getAtsSubscription().getId());
                    peerMgr.updatePeers();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An icon replaces the text label, because NAME is set only when no icon is given. The tooltip
     * is always set, and a rollover icon is stored under the key rolloverIcon for components that
     * read it.
     */
    abstract private class AbstractAtsAction extends AbstractAction {
        AbstractAtsAction(String pTextKey, String pTooltipKey, Icon pIcon, Icon pRolloverIcon) {
            if (pIcon != null) {
                putValue(Action.SMALL_ICON, pIcon);
            } else {
                putValue(Action.NAME, Messages.getString(pTextKey));
            }
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(pTooltipKey));
            if (pRolloverIcon != null) {
                putValue("rolloverIcon", pRolloverIcon);
            }
        }
    }
    
    abstract private class AkAction extends AbstractAtsAction {
        AkAction(String pTextKey, String pTooltipKey, Icon pIcon, Icon pRolloverIcon) {
            super(pTextKey, pTooltipKey, pIcon, pRolloverIcon);
        }

        /**
         * The manager's active subscription, or null when none is active.
         */
        SubscriptionFace getAtsSubscription() {
            return mAtsManager.getActiveSubscription();
        }

        /**
         * API auth built from the active subscription's key; null when no subscription is active.
         */
        ApiAuth getApiKeyAuth() {
            if (getAtsSubscription() == null) {
                return null;
            }
            return ApiAuth.from(getAtsSubscription().getApiKey());
        }

        /**
         * Rejects null and any auth that reports itself invalid; callers then return without an
         * error.
         */
        boolean isValid(ApiAuth pApiAuth) {
            return pApiAuth != null && pApiAuth.isValid();
        }

        /**
         * Returns null after a warning for any event that is not an access key event, so callers
         * can drop it.
         */
        AtsEvents.AkEvent toAkEvent(ActionEvent pEvent) {
            if (!(pEvent instanceof AtsEvents.AkEvent)) {
                LOGGER.warn("Not an Access Key event [" + pEvent + "]");
                return null;
            }
            return (AtsEvents.AkEvent) pEvent;
        }
    }
    
    private class CreateAkAction extends AkAction {

        CreateAkAction() {
            super("ats.ak.action.create", "ats.ak.action.create.tooltip",
                    Icons.getIcon("toolbarAdd.png"), Icons.getIcon("toolbarAddRollover.png"));
        }
        
        @Override
        public void actionPerformed(ActionEvent pE) {
            // A new, empty key is edited in create mode; the edit dialog fires the save action
            // through the shared action map.
            AccessKeyFace akf = new AccessKeyFace(AccessKey.builder().build());
            EditAccessKeyDialog dlg = new EditAccessKeyDialog(mParentFrame, akf, EditMode.CREATE, 
                    mActionMap, mTransferServers);
            dlg.setVisible(true);
            if (dlg.isOK()) {

            }
        }
        
    }
    
    private class EditAkAction extends AkAction {

        EditAkAction() {
            super("ats.ak.action.edit", "ats.ak.action.edit.tooltip",
                    Icons.getIcon("toolbarEdit.png"), Icons.getIcon("toolbarEditRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            AccessKeyFace akf = mDialog.getSelectedAccessKey();
            if (akf == null) {
                return;
            }
            // The dialog edits a copy, so cancelling leaves the listed key unchanged.
            AccessKeyFace copy = akf.copy();
            EditAccessKeyDialog dlg = new EditAccessKeyDialog(mParentFrame, copy, EditMode.EDIT,
                    mActionMap, mTransferServers);
            dlg.setVisible(true);
            if (dlg.isOK()) {

            }
        }

    }

    private class SaveAkAction extends AkAction {
        /**
         * True for the AK_SAVE_CREATE instance and false for AK_SAVE_EDIT.
         */
        private final boolean mCreate;
        
        SaveAkAction(boolean pCreate) {
            super("ats.ak.action.save", "ats.ak.action.save.tooltip", null, null);
            this.mCreate = pCreate;
        }
        
        /**
         * Prefers the auth carried by the create event and falls back to the active subscription's
         * auth.
         */
        ApiAuth getApiKeyAuth(AtsEvents.AkCreateEvent pEv) {
            if (pEv.getApiAuth() != null) {
                return pEv.getApiAuth();
            }
            return getApiKeyAuth();
        }
        
        /**
         * The event must be a create event, since the cast fails otherwise. The work resolves the
         * region, finds a transfer server, creates the key, and puts the key returned by the
         * service into the face and the table.
         */
        ApiAction createAccessKey(AtsEvents.AkEvent pAkEv) {
            final AtsEvents.AkCreateEvent crEv = (AtsEvents.AkCreateEvent)pAkEv;
            ApiAction api = new ApiAction() {
                
                @Override
                protected void doApiAction() throws Exception {
                    // First find region
                    String region = null;
                    
                    // The region comes from the face's transfer server info when that has a
                    // region, and otherwise from the event's findRegion callable, which must be
                    // present. In both cases a null region stops the action with an error.
                    if ((crEv.getAccessKeyFace().getTransferServerInfo() != null)
                            && (crEv.getAccessKeyFace().getTransferServerInfo().getRegion() != null)) {
                        region = crEv.getAccessKeyFace().getTransferServerInfo().getRegion();
                    } else {
                        getWaitDialog().setMessage(Messages.getString("cloud-api.ak.action.info.retrieve-region"));
                        Callable<String> findRegion = crEv.getFindRegion();
                        if (findRegion == null) {
                            throw new IllegalArgumentException("Callable to find region cannot be null !");
                        }
                        region = findRegion.call();
                    }
                    
                    if (region == null) {
                        throw new IllegalArgumentException(Messages.getString("cloud-api.ak.action.no-region.error.message"));
                    }
                    
                    ApiAuth apiAuth = getApiKeyAuth(crEv);
                    // Without a valid auth the action ends with no error, which runAtsApiAction
                    // counts as success.
                    if (!isValid(apiAuth)) {
                        return;
                    }
                    
                    TransferServerInfo tsi = crEv.getAccessKeyFace().getTransferServerInfo();
                    // When the face has no transfer server yet, one is requested by storage type
                    // and region and stored on the face, so the table can show it.
                    if (tsi == null) {
                        getWaitDialog().setMessage(Messages.getString("ats-api.action.info.server-for-key"));
                        tsi = getClient().pub().getTransferServerInfo(crEv.getAccessKey().getStorage().getType(), region);
                        crEv.getAccessKeyFace().setTransferServerInfo(tsi);
                    }
                    
                    // The key sent to the service names its server by the id taken from that info.
                    crEv.getAccessKey().setTransferServerId(tsi.getId());

                    getWaitDialog().setMessage(Messages.getString("ats-api.action.info.creating-key"));
                    AccessKey akey = getClient().pub().createAccessKey(apiAuth, crEv.getAccessKey());
                    // The face takes the key the service returned in place of the one that was
                    // sent.
                    crEv.getAccessKeyFace().setAccessKey(akey);
                    Runnable upd = new Runnable() {
                        @Override
                        public void run() {
                            mAkTableModel.update(crEv.getAccessKeyFace());
                        }
                    };

                    // doApiAction runs on the worker thread, so the table update is normally
                    // queued to the event dispatch thread.
                    if (SwingUtilities.isEventDispatchThread()) {
                        upd.run();
                    } else {
                        SwingUtilities.invokeLater(upd);
                    }
                }
            };
            return api;
        }
        
        ApiAction updateAccessKey(AtsEvents.AkEvent pAkEv) {
            // Needs an update event. The verifyRegion callable must be present, and any exception
            // it throws stops the update before the service is called.
            final AtsEvents.AkUpdateEvent upEv = (AtsEvents.AkUpdateEvent)pAkEv;
            ApiAction api = new ApiAction() {
                
                @Override
                protected void doApiAction() throws Exception {
                    // First check region is not changed
                    getWaitDialog().setMessage(Messages.getString("cloud-api.ak.action.info.verifying-region"));
                    Callable<Void> verifyRegion = upEv.getVerifyRegion();
                    if (verifyRegion == null) {
                        throw new IllegalArgumentException("Callable to verify region cannot be null !");
                    }
                    verifyRegion.call();
                    
                    // Unlike create, no auth is taken from the event; the active subscription's
                    // auth is always used.
                    ApiAuth apiAuth = getApiKeyAuth();
                    if (!isValid(apiAuth)) {
                        return;
                    }
                    
                    getWaitDialog().setMessage(Messages.getString("ats-api.action.info.updating-key"));
                    AccessKey akey = getClient().pub().updateAccessKey(apiAuth, upEv.getAccessKey());
                    upEv.getAccessKeyFace().setAccessKey(akey);
                    Runnable upd = new Runnable() {
                        @Override
                        public void run() {
                            mAkTableModel.update(upEv.getAccessKeyFace());
                        }
                    };

                    if (SwingUtilities.isEventDispatchThread()) {
                        upd.run();
                    } else {
                        SwingUtilities.invokeLater(upd);
                    }
                }
            };
            return api;
        }
        
        @Override
        public void actionPerformed(ActionEvent pE) {
            AtsEvents.AkEvent akEv = toAkEvent(pE);
            if (akEv == null) {
                return;
            }
            // Cleared first, so the dialog that fired the event sees failure unless the service
            // call succeeds.
            akEv.setSuccess(false);
            
            // The flag picks create or update for the event received.
            ApiAction apiAction = mCreate ? createAccessKey(akEv) : 
                updateAccessKey(akEv);
            
            if (runAtsApiAction(apiAction)) {
                akEv.setSuccess(true);
            }
        }
    }
    
    private class DeleteAkAction extends AkAction {

        DeleteAkAction() {
            super("ats.ak.action.delete", "ats.ak.action.delete.tooltip",
                    Icons.getIcon("toolbarRemove.png"), Icons.getIcon("toolbarRemoveRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Guards in order: an open dialog, a selected key, no connection using the key, the
            // user's confirmation and a valid auth. Each failing guard ends the action silently,
            // except the in-use case, which shows an error.
            if (mDialog == null) {
                return;
            }
            AccessKeyFace akf = mDialog.getSelectedAccessKey();
            if (akf == null) {
                return;
            }
            if (akf.getUsedByConnection().length > 0) {
                preventDeletion(akf);
                return;
            }
            if (!confirmDelete(akf)) {
                return;
            }
            ApiAuth apiAuth = getApiKeyAuth();
            if (!isValid(apiAuth)) {
                return;
            }
            
            // This call runs on the event dispatch thread without a wait dialog, and its errors
            // are shown directly.
            try {
                getClient().pub().deleteAccessKey(apiAuth, akf.getAccessKey());
                mAkTableModel.remove(akf);
                // Once the last row is gone, edit and delete are disabled; GetAllAkAction enables
                // them again when rows exist.
                if (mAkTableModel.getRowCount() == 0) {
                    mActionMap.get(AtsAction.AK_EDIT).setEnabled(false);
                    mActionMap.get(AtsAction.AK_DELETE).setEnabled(false);
                }
            } catch (Exception e) {
                handleAtsApiError(e);
            }
        }
    }
    
    private class GetAllAkAction extends AkAction {
        
        GetAllAkAction() {
            super("ats.ak.action.get-all", "ats.ak.action.get-all.tooltip",
                    Icons.getIcon("toolbarRefresh.png"), Icons.getIcon("toolbarRefreshRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            try {
                // Servers are refreshed first because each key's server info is looked up in that
                // cache; if no server could be retrieved, the keys are not fetched.
                ApiAction api = new ApiAction() {
                    
                    @Override
                    protected void doApiAction() throws Exception {
                        getWaitDialog().setMessage(Messages.getString("ats-api.action.info.retrieve-servers"));
                        if (!((GetAllServersAkAction)mActionMap.get(AtsAction.AK_RETRIEVE_SERVERS)).retrieveAllServers()) {
                            return;
                        }
                        
                        getWaitDialog().setMessage(Messages.getString("ats-api.action.info.retrieve-keys"));
                        ApiAuth apiAuth = getApiKeyAuth();
                        if (!isValid(apiAuth)) {
                            return;
                        }
                        
                        AccessKey[] akeys = getClient().pub().getAccessKeys(apiAuth);
                        final AccessKeyFace[] keys = AccessKeyFace.toAccessKeyFace(akeys);
                        // Each key gets its server info when the cache holds its server id, and
                        // only a warning otherwise; every key is also checked against the
                        // connections.
                        for (AccessKeyFace key : keys) {
                            TransferServerInfo tsi = null;
                            tsi = mTransferServers.getTransferServer(key.getAccessKey().getTransferServerId());
                            
                            if (tsi == null) {
                                LOGGER.warn("Transfer server info not found for key [" + key.getAccessKey() + "].");
                            }
                            
                            if (tsi != null) {
                                key.setTransferServerInfo(tsi);
                            }
                            isUsedByConnection(key);
                        }
                        // Replaces the table contents and enables edit and delete when there is at
                        // least one row; with zero rows both are left as they were.
                        Runnable upd = new Runnable() {
                            @Override
                            public void run() {
                                mAkTableModel.update(keys);
                                if (mAkTableModel.getRowCount() > 0) {
                                    mActionMap.get(AtsAction.AK_EDIT).setEnabled(true);
                                    mActionMap.get(AtsAction.AK_DELETE).setEnabled(true);
                                }
                            }
                        };

                        if (SwingUtilities.isEventDispatchThread()) {
                            upd.run();
                        } else {
                            SwingUtilities.invokeLater(upd);
                        }
                    }
                };
                runAtsApiAction(api);
            } catch (Exception e) {
                handleAtsApiError(e);
            }
        }
    }
    
    private class GetAllServersAkAction extends AkAction {

        GetAllServersAkAction() {
            super("ats.ak.action.servers", "ats.ak.action.servers.tooltip", null, null);
        }
        
        boolean retrieveAllServers() {
            // The cache is cleared first, so it stays empty after a failure.
            mTransferServers.clear();
            // Collecting the clouds in a set means each cloud is asked once, even when several
            // supported storages share it.
            HashSet<StorageType.Cloud> clouds = new HashSet<StorageType.Cloud>();
            for (StorageType s : AtsModelHelper.SUPPORTED_STORAGES) {
                clouds.add(s.getCloud());
            }
            
            HashMap<StorageType.Cloud, List<TransferServerInfo>> serversByCloud = new HashMap<StorageType.Cloud, List<TransferServerInfo>>();
            Exception apiError = null;
            // A failing cloud is logged and skipped; only the last error is kept, for the message
            // shown if every cloud fails.
            for (StorageType.Cloud c : clouds) {
                try {
                    List<TransferServerInfo> servers = getClient().pub().getTransferServerInfo(c);
                    if ((servers != null) && (servers.size() > 0)) {
                        serversByCloud.put(c, servers);
                    }
                } catch (Exception e) {
                    // skip
                    LOGGER.warn("Could not retrieve servers for [" + c + "], error : " + e);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Stack trace ", e);
                    }
                    apiError = e;
                }
            }
            
            // Fails only when no cloud returned servers and at least one call threw. If the calls
            // returned nothing without an error, the method goes on and returns true with empty
            // results. Unless all storages are forced visible, a failure leaves no storage offered
            // and disables key creation.
            if ((serversByCloud.size() == 0) && (apiError != null)) {
                // All servers failed !
                ViewUtils.logAndShowError(LOGGER, mDialog,
                        Messages.getMessage("ats-api.action.retrieve-servers.error", apiError.getLocalizedMessage()), apiError);
                if (!AtsModelHelper.FORCE_SHOW_ALL_STORAGES) {
                    AtsViewsHelper.VIEW_SUPPORTED_STORAGES = new StorageType[0];
                    mActionMap.get(AtsAction.AK_CREATE).setEnabled(false);
                }
                return false;
            }
            
            // Each storage gets the servers of its cloud; storages whose cloud returned nothing
            // are left out of the cache.
            for (final StorageType s : AtsModelHelper.SUPPORTED_STORAGES) {
                List<TransferServerInfo> servers = serversByCloud.get(s.getCloud());
                if (servers != null) {
                    // Servers of this cloud are kept for a storage only if they have the endpoint
                    // that storage authenticates against; for SOFTLAYER_SWIFT, a server without a
                    // Swift endpoint is dropped. A storage not named in the switch keeps no
                    // server.
                    if (s.getCloud() == StorageType.Cloud.SOFTLAYER) {
                        // Filter servers which do not have the right endpoint for that storage
                        List<TransferServerInfo> sss = servers.stream()
                                .filter(new Predicate<TransferServerInfo>() {

                                    @Override
                                    public boolean test(TransferServerInfo tsi) {
                                        switch (s) {
                                        case SOFTLAYER_SWIFT:
                                            return tsi.getSwiftAuthenticationEndpoint() != null;
                                        case AWS_S3:
                                        case IBM_S3:
                                            return tsi.getS3AuthenticationEndpoint() != null;
                                        case IBM_SWIFT:
                                            return tsi.getSwiftV3AuthenticationEndpoint() != null;
                                        default:
                                            break;
                                        }
                                        
                                        return false;
                                    }
                                }).collect(Collectors.toList());
                        servers = sss;
                    }
                    
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Servers for [" + s + "]: " + servers);
                    }
                    mTransferServers.setTransferServers(s, servers);
                }
            }
            
            // Unless all storages are forced visible, the offered storages become those with at
            // least one cached server, in the order of SUPPORTED_STORAGES.
            if (!AtsModelHelper.FORCE_SHOW_ALL_STORAGES) {
                List<StorageType> storages = new ArrayList<StorageType>();
                for (StorageType s : AtsModelHelper.SUPPORTED_STORAGES) {
                    if ((mTransferServers.getTransferServers(s) != null) && (mTransferServers.getTransferServers(s).size() > 0)) {
                        storages.add(s);
                    }
                }
                AtsViewsHelper.VIEW_SUPPORTED_STORAGES = storages.toArray(new StorageType[storages.size()]);
            }
            return true;
        }

        /**
         * Runs only the server refresh in the background; its boolean result is not used here,
         * because a total failure already shows its own error.
         */
        @Override
        public void actionPerformed(ActionEvent pE) {
            try {
                ApiAction api = new ApiAction() {
                    
                    @Override
                    protected void doApiAction() throws Exception {
                        getWaitDialog().setMessage(Messages.getString("ats-api.action.info.retrieve-servers"));
                        retrieveAllServers();
                    }
                };
                runAtsApiAction(api);
            } catch (Exception e) {
                handleAtsApiError(e);
            }
        }
    }
    
    private class ImportOrExportAkAction extends AkAction {

        ImportOrExportAkAction() {
            super("ats.ak.action.import-export", "ats.ak.action.import-export.tooltip", null, null);
        }

        /**
         * Offers import and export in a menu under the button pressed.
         */
        @Override
        public void actionPerformed(ActionEvent pE) {
            // Builds a fresh menu on each press and opens it at the left edge just below the
            // pressed component; the event source must be a Component.
            JPopupMenu menu = new JPopupMenu();
            menu.add(mActionMap.get(AtsAction.AK_IMPORT));
            menu.add(mActionMap.get(AtsAction.AK_EXPORT));
            Component source = (Component) pE.getSource();
            menu.show(source, 0, source.getHeight());
        }
        
    }
    
    private class ImportAkAction extends AkAction {

        ImportAkAction() {
            super("ats.ak.action.import", "ats.ak.action.import.tooltip", null, null);
        }

        /**
         * Creates, with the active subscription, an access key for each key of a file written by
         * the export. The service gives each its own id and secret.
         */
        @Override
        public void actionPerformed(ActionEvent pE) {
            // The auth is read on the event dispatch thread before the file is chosen, so a later
            // change of active subscription does not affect this import.
            final ApiAuth apiAuth = getApiKeyAuth();
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(mDialog) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            final File file = chooser.getSelectedFile();
            ApiAction api = new ApiAction() {

                @Override
                protected void doApiAction() throws Exception {
                    // The file must hold a JSON array of access keys; a parse error ends the
                    // action and is reported.
                    AccessKey[] keys = JsonProcessor.DEFAULT.deserialize(file, AccessKey[].class);
                    // Servers are loaded only when the cache is empty, so that each new key can
                    // get its server info.
                    if (mTransferServers.isEmpty()) {
                        getWaitDialog().setMessage(Messages.getString("ats-api.action.info.retrieve-servers"));
                        ((GetAllServersAkAction) mActionMap.get(AtsAction.AK_RETRIEVE_SERVERS)).retrieveAllServers();
                    }
                    getWaitDialog().setMessage(Messages.getString("ats-api.action.info.creating-key"));
                    // Keys are created one at a time; if one fails, the keys created before it
                    // stay created and the rest are skipped.
                    for (AccessKey key : keys) {
                        final AccessKeyFace akf = new AccessKeyFace(getClient().pub().createAccessKey(apiAuth, key));
                        // Server info comes from the cache by the returned key's server id, and
                        // may be null if that id is not cached.
                        akf.setTransferServerInfo(mTransferServers.getTransferServer(akf.getAccessKey().getTransferServerId()));
                        // Each row is queued to the event dispatch thread as soon as its key
                        // exists.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                mAkTableModel.update(akf);
                            }
                        });
                    }
                }
            };
            runAtsApiAction(api);
        }
        
    }
    
    private class ExportAkAction extends AkAction {

        ExportAkAction() {
            super("ats.ak.action.export", "ats.ak.action.export.tooltip", null, null);
        }

        /**
         * Writes the listed access keys to a file as JSON, as they are copied to the clipboard.
         */
        @Override
        public void actionPerformed(ActionEvent pE) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(mDialog) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // Takes the keys as currently listed in the table, without asking the service.
            AccessKeyFace[] faces = mAkTableModel.getAllAccessKeys();
            AccessKey[] keys = new AccessKey[faces.length];
            for (int i = 0; i < faces.length; i++) {
                keys[i] = faces[i].getAccessKey();
            }
            try {
                // Files.write with default options creates the file or replaces its contents;
                // errors are shown under the export title.
                Files.write(chooser.getSelectedFile().toPath(), JsonProcessor.INDENTED.serialize(keys));
            } catch (Exception e) {
                handleError("ats.ak.action.export.error.title", e);
            }
        }
        
    }
    
    abstract private class SubscriptionAction extends AbstractAtsAction {
        SubscriptionAction(String pTextKey, String pTooltipKey, Icon pIcon, Icon pRolloverIcon) {
            super(pTextKey, pTooltipKey, pIcon, pRolloverIcon);
        }
        <T> T toSubscriptionEvent(ActionEvent pEvent, Class<T> pClass) {
            if (!(pClass.isInstance(pEvent))) {
                LOGGER.warn("Not a [" + pClass.getSimpleName() + "] event [" + pEvent + "]");
                return null;
            }
            return (T) pEvent;
        }
        
        AtsEvents.SubscriptionEvent toSubscriptionEvent(ActionEvent pEvent) {
            return toSubscriptionEvent(pEvent, AtsEvents.SubscriptionEvent.class);
        }
        
        AtsEvents.NewSubscriptionEvent toNewSubscriptionEvent(ActionEvent pEvent) {
            return toSubscriptionEvent(pEvent, AtsEvents.NewSubscriptionEvent.class);
        }
    }
    
    private class ManageSubAction extends SubscriptionAction {

        ManageSubAction() {
            super("ats.sub.action.manage", "ats.sub.action.manage.tooltip", null, null);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Opened over the active window with the shared manager and action map, so the
            // dialog's buttons fire these same actions.
            SubscriptionDialog dlg = new SubscriptionDialog(ViewUtils.getActiveWindow(), mAtsManager, mActionMap);
            dlg.setVisible(true);
        }
    }
    
    private class GetAllSubAction extends SubscriptionAction {

        GetAllSubAction() {
            super("ats.sub.action.get-all", "ats.sub.action.get-all.tooltip", null, null);
        }

        /**
         * Reads every subscription again from the service, each with its own API key, and saves
         * the names and emails received.
         */
        @Override
        public void actionPerformed(ActionEvent pE) {
            // The list is copied so the worker iterates a fixed list, and the received
            // subscriptions line up with it by index.
            final List<SubscriptionFace> subs = new ArrayList<SubscriptionFace>(mAtsManager.getListModel());
            final List<AtsSubscription> received = new ArrayList<AtsSubscription>();
            ApiAction api = new ApiAction() {

                @Override
                protected void doApiAction() throws Exception {
                    getWaitDialog().setMessage(Messages.getString("ats-api.action.info.retrieve-subscriptions"));
                    for (SubscriptionFace sub : subs) {
                        received.add(getClient().pub().getSubscription(ApiAuth.from(sub.getApiKey())));
                    }
                }
            };
            // Names and emails are copied only when every fetch succeeded, so a single failure
            // updates nothing. Each changed row is notified, and rows no longer in the list model
            // are skipped.
            if (runAtsApiAction(api)) {
                for (int i = 0; i < subs.size(); i++) {
                    subs.get(i).getAtsSubscription().setName(received.get(i).getName());
                    subs.get(i).getAtsSubscription().setEmail(received.get(i).getEmail());
                    int row = mAtsManager.getListModel().indexOf(subs.get(i));
                    if (row >= 0) {
                        mAtsManager.getListModel().fireContentsChanged(row);
                    }
                }
                // Saves once all rows are updated.
                mAtsManager.saveAll();
            }
        }

    }

    private class ListApiKeysAction extends SubscriptionAction {

        ListApiKeysAction() {
            super("ats.sub.action.list-api-keys", "ats.sub.action.list-api-keys.tooltip", null, null);
        }

        /**
         * Lists again, into the API key table the event comes from, the API keys of the
         * subscription whose key the table marks as its own.
         */
        @Override
        public void actionPerformed(ActionEvent pE) {
            // Ignored unless the event was fired by an API key table.
            if (!(pE.getSource() instanceof ApiKeyTable)) {
                return;
            }
            final ApiKeyTable table = (ApiKeyTable) pE.getSource();
            ApiAction api = new ApiAction() {

                @Override
                protected void doApiAction() throws Exception {
                    getWaitDialog().setMessage(Messages.getString("ats-api.action.info.retrieve-api-keys"));
                    // The table's active key authenticates the listing, and the result replaces
                    // the table's rows on the event dispatch thread.
                    final ApiKey[] keys = getClient().pub().getApiKeys(ApiAuth.from(table.getActive()));
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            table.getTableModel().update(ApiKeyFace.toApiKeyFace(keys));
                        }
                    });
                }
            };
            runAtsApiAction(api);
        }
    }

    private class CreateSubAction extends SubscriptionAction {

        CreateSubAction() {
            super("ats.sub.action.create", "ats.sub.action.create.tooltip",
                    Icons.getIcon("toolbarAdd.png"), Icons.getIcon("toolbarAddRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            AtsEvents.NewSubscriptionEvent ev = toNewSubscriptionEvent(pE);
            if (ev == null) {
                return;
            }
            // Creates the subscription from the event's API key synchronously on this thread.
            FromSubscriptionAction rasa = new FromSubscriptionAction(mAtsManager, ev.getApiKey());
            rasa.run();
            // Recomputes the create rule: access keys can be created only while at least one
            // subscription exists.
            mActionMap.get(AtsAction.AK_CREATE).setEnabled(mAtsManager.getListModel().size() > 0);
        }

    }
    
    private class DeleteSubAction extends SubscriptionAction {

        DeleteSubAction() {
            super("ats.sub.action.delete", "ats.sub.action.delete.tooltip",
                    Icons.getIcon("toolbarRemove.png"), Icons.getIcon("toolbarRemoveRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            AtsEvents.SubscriptionEvent ev = toSubscriptionEvent(pE);
            if (ev == null) {
                return;
            }
            // A subscription used by a connection is kept, and the event reports failure; no
            // message is shown here.
            if (isUsedByConnection(ev.getAtsSubscriptionFace())) {
                ev.setSuccess(false);
                return;
            }
            // Saved only when the manager reports that the removal succeeded.
            boolean ok = mAtsManager.removeSubscription(ev.getAtsSubscriptionFace());
            ev.setSuccess(ok);
            if (ok) {
                mAtsManager.saveAll();
            }
            mActionMap.get(AtsAction.AK_CREATE).setEnabled(mAtsManager.getListModel().size() > 0);
        }
    }
    
    private class EditSubAction extends SubscriptionAction {

        EditSubAction() {
            super("ats.sub.action.edit", "ats.sub.action.edit.tooltip",
                    Icons.getIcon("toolbarEdit.png"), Icons.getIcon("toolbarEditRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            final AtsEvents.SubscriptionEvent ev = toSubscriptionEvent(pE);
            if (ev == null) {
                return;
            }
            // The worker fills this new model, which is then handed to the dialog; the dialog
            // opens only after a successful listing.
            final ApiKeyTableModel tableModel = new ApiKeyTableModel();
            ApiAction api = new ApiAction() {

                @Override
                protected void doApiAction() throws Exception {
                    getWaitDialog().setMessage(Messages.getString("ats-api.action.info.retrieve-api-keys"));
                    // The keys are listed with the edited subscription's own API key, not the
                    // active one.
                    final ApiKey[] keys = getClient().pub().getApiKeys(ApiAuth.from(ev.getAtsSubscriptionFace().getApiKey()));
                    Runnable upd = new Runnable() {
                        @Override
                        public void run() {
                            tableModel.update(ApiKeyFace.toApiKeyFace(keys));
                        }
                    };

                    if (SwingUtilities.isEventDispatchThread()) {
                        upd.run();
                    } else {
                        SwingUtilities.invokeLater(upd);
                    }
                }
            };
            if (runAtsApiAction(api)) {
                ApiKeysDialog dlg = new ApiKeysDialog(mParentFrame,
                        ev.getAtsSubscriptionFace(), tableModel, mActionMap);
                dlg.setVisible(true);
            }
        }
    }
    
    private class DeleteApiKeyAction extends SubscriptionAction {
        DeleteApiKeyAction() {
            super("ats.sub.action.del-api-key", "ats.sub.action.del-api-key.tooltip",
                    Icons.getIcon("toolbarRemove.png"), Icons.getIcon("toolbarRemoveRollover.png"));
        }
        @Override
        public void actionPerformed(ActionEvent pE) {
            // Ignores any event that is not an API key event.
            if (!(pE instanceof AtsEvents.ApiKeyEvent)) {
                return;
            }
            final AtsEvents.ApiKeyEvent kev = (AtsEvents.ApiKeyEvent)pE;
            // Nothing is deleted unless the user confirms.
            if (!confirmDelete(kev.getApiKeyFace())) {
                return;
            }
            ApiAction api = new ApiAction() {
                @Override
                protected void doApiAction() throws Exception {
                    getWaitDialog().setMessage(Messages.getString("ats-api.action.info.delete-api-key"));
                    // The subscription's own API key authorises deleting the selected key.
                    getClient().pub().deleteApiKey(ApiAuth.from(kev.getAtsSubscriptionFace().getApiKey()),
                            kev.getApiKeyFace().getApiKey());
                    // Success is set only after the delete call returns; a failure leaves the flag
                    // as the event had it.
                    kev.setSuccess(true);
                }
            };
            runAtsApiAction(api);
        }
    }

}
