/*
 * Builds and drives a Swing screen that lists the watch folders of a node, shows the selected one
 * with its drops, and runs create, edit, save, delete, retry and file-search requests against the
 * node API. A single map of Swing actions is shared by the toolbar, the list view, the detail view
 * and the dialogs, and its enabled flags track connection and permission state. Connecting probes
 * access control, loads every folder and starts a background timer. Each timer run fetches
 * folders, states and drops off the event thread, then posts the table, drop and activity updates
 * back to it. getView must build the view before connecting, because connecting and disconnecting
 * update the connect button found in the toolbar.
 */
package valdelin;

import solrafen.faspmanager.FaspManager;
import solrafen.frameworks.ui.table.SearchFilter;
import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.clock.Chrono;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.exception.NodeClientException;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Actions;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.valdelin.WatchFolderException;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drop;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drops;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Files;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.HealthState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Authentication;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Regular;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Watchd;
import com.valrinex.sdk.nodecommand.services.valdelin.request.Cursor;
import com.valrinex.sdk.nodecommand.services.valdelin.request.Direction;
import com.valrinex.sdk.nodecommand.services.valdelin.request.DropsQuery;
import com.valrinex.sdk.nodecommand.services.valdelin.request.FilesQuery;
import com.castify.common.datatype.DurationSpec;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import node.NodeConnector;
import node.NodeServiceController;
import node.rund.ServiceHelper;
import node.rund.model.ServiceFace;
import node.view.ServicesAndPoliciesDialog;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.IRemoteHost;

import resources.Icons;

import calsalor.Context;

import view.AsToolbar;
import view.ViewComponentsFactory;
import view.WaitOrCancelDialog;

import valdelin.model.DropFace;
import valdelin.model.EditMode;
import valdelin.model.WatchFolderFace;
import valdelin.model.WfTableModel;
import valdelin.view.AllValdeLinView;
import valdelin.view.EditWatchFolderDialog;
import valdelin.view.SearchFilesDialog;
import valdelin.view.SingleWatchFolderView;
import valdelin.view.WfEvents;

/**
 * Controller for the watch folder manager view.
 */
public class WfController extends NodeServiceController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WfController.class);

    /**
     * Default polling period on node api
     */
    private static final long UPDATER_PERIOD = Long.getLong("wfcontroller.update-period", 3_000);

    /**
     * Maximum retrieved drops
     */
    private static final long MAX_RETRIEVED_DROPS = Long.getLong("wfcontroller.max-drops", 1000);

    /**
     * Supported actions as swing actions to put in the toolbar.
     */
    private final Map<WfAction, Action> mActionMap;

    /**
     * Table model shared by the list view, its search filter and every action. The poller replaces
     * its rows, and create, delete and refresh change single rows.
     */
    private final WfTableModel mWfTableModel;

    /**
     * Transfer listener used to update drop activity.
     */
    private final WfTransferListener mTransferListener;

    /**
     * Poll timer to update wf stats
     */
    private final Updater mUpdater;

    /**
     * Cached instance of default watch folder, retrieved from node api.
     */
    private WatchFolder mDefaultWatchFolder;

    /** Main view of the controller. */
    private JPanel mMainView;

    /**
     * True once the view has been displayed for the first time.
     */
    private boolean mHasShown;

    /**
     * Holds the toolbar buttons. getConnectButton scans it to find the button bound to the connect
     * toggle action.
     */
    private JToolBar mToolBar;
    /**
     * The selected DurationSpec is the polling delay in milliseconds. The last choice, 0, makes
     * the poller run once and stop rescheduling.
     */
    private JComboBox<DurationSpec> mRefreshCombo;

    /**
     * Vertical split with the folder list on top and the detail view below.
     */
    private JSplitPane mSplitPane;
    private AllValdeLinView mAllWatchFolderView;
    /**
     * Declared as JTextField but created as a SearchTextField, whose text filters the table
     * through the view's sorter.
     */
    private JTextField mSearchTextField;
    private SingleWatchFolderView mSingleWatchFolderView;
    /**
     * Kept so a visible dialog is brought to front and reused instead of being opened twice.
     */
    private SearchFilesDialog mSearchFilesDialog;

    /** Creates the controller with the given parent frame.
     *
     * @param pFrame parent frame
     */
    public WfController(Frame pFrame, FaspManager pFaspManager) {
        // The connector is only created here. Connecting happens in connect(), and no view exists
        // until getView calls init.
        super(pFrame, new NodeConnector("" , ""));
        mTransferListener = new WfTransferListener(pFaspManager); // this is used to update status
        mWfTableModel = new WfTableModel();
        // Actions exist before any view because the views receive this map, and several of them
        // start disabled until a connection exists.
        mActionMap = createActionMap();
        mUpdater = new Updater();
    }

    /** Creates the map of actions. */
    Map<WfAction, Action> createActionMap() {
        // Gives each WfAction one Swing action. SAVE_CREATE and SAVE_EDIT are the same class with
        // a flag that picks create or update.
        HashMap<WfAction, Action> result = new HashMap<WfAction, Action>();
        result.put(WfAction.DISCONNECT, new ToggleConnectAction());
        result.put(WfAction.CREATE, new CreateWfAction());
        result.put(WfAction.EDIT, new EditWfAction());
        result.put(WfAction.CANCEL_EDIT, new CancelEditWfAction());
        result.put(WfAction.SAVE_CREATE, new SaveWfAction(true));
        result.put(WfAction.SAVE_EDIT, new SaveWfAction(false));
        result.put(WfAction.DELETE, new DeleteWfAction());
        result.put(WfAction.GET_ALL, new GetAllWfAction());
        result.put(WfAction.REFRESH, new RefreshWfAction());
        result.put(WfAction.RETRY_DROP, new RetryDropWfAction());
        result.put(WfAction.OPEN_SEARCH_FILES, new SearchFilesDropWfAction());
        result.put(WfAction.SEARCH_FILES, new SearchWfFilesAction());
        result.put(WfAction.START_ADMIN_SERVICES, new StartAdminServices());
        // Create, edit, delete, get-all and admin start disabled. connect, GetAllWfAction and the
        // save and delete actions enable them once the node answers.
        result.get(WfAction.CREATE).setEnabled(false);
        result.get(WfAction.EDIT).setEnabled(false);
        result.get(WfAction.DELETE).setEnabled(false);
        result.get(WfAction.GET_ALL).setEnabled(false);
        result.get(WfAction.START_ADMIN_SERVICES).setEnabled(false);
        return result;
    }

    /**
     * Creates a toolbar button.
       * @param pWfAction action to create button for
       * @param pActionCommand action command to set
       * @param pButtonName button name to set
     * @return a non null button
     */
    AsToolbarButton createToolbarButton(WfAction pWfAction, String pActionCommand, String pButtonName) {
        // Binds the button to the shared action, so enabling or disabling the action in the map
        // also updates the button.
        return AsToolbar.createToolbarButton(mActionMap.get(pWfAction), pActionCommand, pButtonName);
    }

    /**
     * Fills mToolBar, so init must create the toolbar first. The search field is passed in and
     * placed between the edit and admin groups.
     */
    private void configureButtons(JTextField pSearch) {
        AsToolbarButton delButton = createToolbarButton(WfAction.DELETE, "remove", "wf.delButton");
        AsToolbarButton addButton = createToolbarButton(WfAction.CREATE, "add", "wf.addButton");
        AsToolbarButton editButton = createToolbarButton(WfAction.EDIT, "edit", "wf.editButton");
        AsToolbarButton refreshButton = createToolbarButton(WfAction.GET_ALL, "get-all", "wf.refreshButton");
        AsToolbarButton diconnectButton = createToolbarButton(WfAction.DISCONNECT, "disconnect", "wf.disconnectButton");
        AsToolbarButton searchButton = createToolbarButton(WfAction.OPEN_SEARCH_FILES, "search-files", "wf.search-filesButton");
        AsToolbarButton adminButton = createToolbarButton(WfAction.START_ADMIN_SERVICES, "admin-services", "wf.admin-servicesButton");

        // The default period is its own entry so the combo can preselect it. With the 3000 ms
        // default it sits between the 10 s and 1 s choices.
        DurationSpec ds = new DurationSpec(UPDATER_PERIOD);
        // A label showing the 30 s value gives the widest preferred size, which caps the combo
        // width in the toolbar.
        JLabel proto = new JLabel(DurationSpec.formatAlternate(30000L));
        mRefreshCombo = new JComboBox<DurationSpec>(new DurationSpec[]
                {new DurationSpec(30000L), new DurationSpec(10000L), ds, new DurationSpec(1000L), new DurationSpec(0L)});
        mRefreshCombo.setToolTipText(Messages.getString("wf.refresh.choice"));
        mRefreshCombo.setRenderer(new ViewComponentsFactory.DurationRenderer());
        mRefreshCombo.setSelectedItem(ds);
        mRefreshCombo.setMaximumSize(proto.getPreferredSize());
        mRefreshCombo.setBorder(BorderFactory.createEmptyBorder());
        // Any change of selection reschedules the poller with the new delay.
        mRefreshCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent pE) {
                adjustApiPollingPeriod();
            }
        });
        mToolBar.add(addButton);
        mToolBar.add(delButton);
        mToolBar.add(editButton);
        mToolBar.add(Box.createHorizontalStrut(20));
        mToolBar.add(pSearch);
        mToolBar.add(Box.createHorizontalStrut(20));
        mToolBar.add(adminButton);
        mToolBar.add(Box.createHorizontalStrut(10));
        mToolBar.add(searchButton);
        mToolBar.add(diconnectButton);
        mToolBar.add(refreshButton);
        mToolBar.add(Box.createHorizontalStrut(3));
        mToolBar.add(mRefreshCombo);
    }

    /**
     * Builds the view in a fixed order: toolbar, list view and search field, then buttons, then
     * detail view and split pane, then the selection listener. configureButtons needs both the
     * toolbar and the search field already in place.
     */
    private void init() {
        mMainView = new JPanel(new BorderLayout());
        mToolBar = new JToolBar();
        mToolBar.setName("wf.toolbar");
        mToolBar.setBorder(new CompoundBorder(Borders.LINE_SHADOW_BORDER_SOUTH, Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN)));
        mToolBar.setFloatable(false);
        mMainView.add(mToolBar, BorderLayout.NORTH);
        // File search needs a selected folder. The selection listener below turns it on and off.
        mActionMap.get(WfAction.OPEN_SEARCH_FILES).setEnabled(false);
        mAllWatchFolderView = new AllValdeLinView(mActionMap, mWfTableModel);
        mSearchTextField = new SearchTextField<WfTableModel>(mAllWatchFolderView.getTableSorter()) {
            @Override
            protected SearchFilter<WfTableModel> createSearchFilter() {
                // A new filter is made from the current text each time, so filtering always uses
                // what is typed at that moment.
                return new WfTableModel.WfSearchFilter(mWfTableModel, getText());
            }
        };
        configureButtons(mSearchTextField);
        ((SearchTextField)mSearchTextField).inToolbar(mToolBar);
        mSingleWatchFolderView = new SingleWatchFolderView(mActionMap);
        mSplitPane= new JSplitPane(JSplitPane.VERTICAL_SPLIT, mAllWatchFolderView, mSingleWatchFolderView);
        mSplitPane.setName("wf.splitPane");
        // The list gets a third of any extra height when the split pane is resized.
        mSplitPane.setResizeWeight(0.33);
        mSplitPane.setDividerLocation(0.33);

        mMainView.add(mSplitPane, BorderLayout.CENTER);
        // Each final selection change drives the detail view and the file-search action. A null
        // selection clears the detail view and disables search.
        ListSelectionModel lsm = mAllWatchFolderView.getSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent pE) {
                // The poller's re-sort of a searched list clears and restores the selection while
                // adjusting; only the final selection counts.
                if (pE.getValueIsAdjusting()) {
                    return;
                }
                WatchFolderFace wf = mAllWatchFolderView.getSelectedWatchFolder();
                mSingleWatchFolderView.setWatchFolderSelected(wf);
                mActionMap.get(WfAction.OPEN_SEARCH_FILES).setEnabled(wf != null);
            }
        });
    }

    /** Get the main view {@link JPanel} for the controller.
     *
     * @return a non <code>null</code> view.
     */
    public JPanel getView() {
        // Lazy: the first call builds the whole view, and later calls return the same panel.
        if (mMainView == null) {
            init();
        }
        return mMainView;
    }

    @Override
    protected JComponent getMainView() {
        // Returns the panel without building it, so this is null until getView has run.
        return mMainView;
    }

    @Override
    public void ensureFirstDisplay() {
        // Runs once. The get-all is posted to the EDT and passes a null event, so it connects
        // through getValdeLin when needed.
        if (!mHasShown) {
            // Set before posting, so repeated calls never queue a second initial load.
            mHasShown = true;
            // when first displayed, load all watch folders (connecting if needed)
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // GetAllWfAction ignores its event argument, so a null event is accepted.
                    // selectFirst runs after the load in the same runnable, so the list is already
                    // filled.
                    mActionMap.get(WfAction.GET_ALL).actionPerformed(null);
                    mAllWatchFolderView.selectFirst();
                }
            });

        }
    }

    /**
     * Both overloads turn a message key into a title and report through the shared base handler,
     * with the main panel as the dialog parent.
     */
    private void handleError(String pTitleKey, Throwable pT) {
        handleError(LOGGER, mMainView, Messages.getString(pTitleKey), pT);
    }

    private void handleError(String pTitleKey, String pT) {
        handleError(LOGGER, mMainView, Messages.getString(pTitleKey), pT);
    }

    /**
     * Finds the toolbar button whose action is the connect toggle by comparing references. Returns
     * null when no such button is in the toolbar.
     */
    private AsToolbarButton getConnectButton() {
        int c = mToolBar.getComponentCount();
        Action del = mActionMap.get(WfAction.DISCONNECT);
        for (int i = 0; i < c; i++) {
            if (mToolBar.getComponent(i) instanceof AsToolbarButton
                    && ((AsToolbarButton)mToolBar.getComponent(i)).getAction() == del) {
                return (AsToolbarButton)mToolBar.getComponent(i);
            }
        }
        return null;
    }

    /**
     * Reads the delay from the combo, e.g. 10000 for the 10 s choice or 0 for the last one.
     */
    long getApiPollingPeriod() {
        DurationSpec ds = (DurationSpec)mRefreshCombo.getSelectedItem();
        return ds.getMillis();
    }

    /**
     * The new period is always stored. It is applied at once only while connected, by cancelling
     * the pending task and scheduling a fresh one. With 0, start schedules one immediate run,
     * after which UpdateTask does not reschedule.
     */
    void adjustApiPollingPeriod() {
        mUpdater.setPollingPeriod(getApiPollingPeriod());
        if (getNodeConnector().isConnected()) {
            mUpdater.stop();
            mUpdater.start();
        }
    }

    /** Creates a connection
     *
     * @return true if already connected or the connection was created successfully.
     */
    boolean connect() {
        // Already connected returns true at once. A refused connect returns false without a
        // dialog, and an exception shows an error and returns false.
        if (!getNodeConnector().isConnected()) {
            try {
                if (!getNodeConnector().connect(LOG_OBSERVER)) {
                    return false;
                }
                // The rest runs later on the event thread, so true is returned before the button,
                // actions, load and poller have been updated.
                SwingUtilities.invokeLater(() -> {
                    // get a default watch folder from connection
                    getDefaultWatchFolder();
                    getConnectButton().setIcon(Icons.getIcon("connect.png"));
                    getConnectButton().setToolTipText(Messages.getString("wf.action.disconnect.tooltip"));
                    mActionMap.get(WfAction.GET_ALL).setEnabled(true);
                    // test access control API availability
                    try {
                        // Probes the access control API with the transfer user. Success enables
                        // the admin action and clears the table message, and any exception
                        // disables the admin action.
                        AccessControl ac = getNodeConnector().getAccessControl();
                        ac.getUserPolicies(getSystemUser(getNodeConnector()));
                        mActionMap.get(WfAction.START_ADMIN_SERVICES).setEnabled(true);
                        mWfTableModel.updateMessage(null);
                    } catch (Exception pEx) {
                        if (LOGGER.isDebugEnabled() || !(pEx instanceof HttpResponseException && ((HttpResponseException)pEx).getStatusCode() == 403)) {
                            LOGGER.debug("Cannot use access control API, error: " + pEx , pEx);
                        }
                        mActionMap.get(WfAction.START_ADMIN_SERVICES).setEnabled(false);
                    }
                    // Runs after the admin flag is settled because GetAllWfAction checks that flag
                    // to decide whether it must query create permission itself.
                    mActionMap.get(WfAction.GET_ALL).actionPerformed(null);
                    // start the timer once connection is created
                    mUpdater.start();
                    mTransferListener.connect();
                });
                return true;
            } catch (Exception e) {
                handleError("node.connect.error.title", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Toggle connection.
     */
    void toggleConnect() {
        // Disconnect clears the cached default folder so the next connection fetches it again. It
        // also stops polling and transfer tracking, shows the disconnected icon and disables every
        // action that needs the node.
        if (getNodeConnector().isConnected()) {
            // disconnect
            getNodeConnector().disconnect();
            mDefaultWatchFolder = null;
            // stop timer on disconnection
            mUpdater.stop();
            mTransferListener.disconnect();
            getConnectButton().setIcon(Icons.getIcon("disconnect.png"));
            getConnectButton().setToolTipText(Messages.getString("wf.action.connect.tooltip"));
            mActionMap.get(WfAction.START_ADMIN_SERVICES).setEnabled(false);
            mWfTableModel.update();
            mSingleWatchFolderView.setWatchFolderSelected(null);
            mActionMap.get(WfAction.CREATE).setEnabled(false);
            mActionMap.get(WfAction.EDIT).setEnabled(false);
            mActionMap.get(WfAction.DELETE).setEnabled(false);
            mActionMap.get(WfAction.GET_ALL).setEnabled(false);
        } else {
            // connect
            if (!connect()) {
                return;
            }
            // Queued after the runnable that connect posted, so this load runs once the connection
            // setup on the event thread is done.
            SwingUtilities.invokeLater(() -> {
                // make an initial get-all on connection
                mActionMap.get(WfAction.GET_ALL).actionPerformed(null);
            });
        }
    }

    /**
     * Uses the node's transfer user, the same account the access control probe in connect checks.
     */
    String getSystemUser(NodeConnector pNodeConnector) {
        // same user as for transfers
        return pNodeConnector.getNodeInfo().getTransfer_user();
    }

    /**
     * Checks the given value is an empty, non null string.
     * @param pValue value to check
     * @return true if <code>pValue</code> is an empty string
     */
    private static boolean isEmpty(String pValue) {
        // Only "" counts: null returns false, so a null password is left as it is by
        // nullifyEmptyPasswords.
        return pValue != null && pValue.isEmpty();
    }

    /**
     * Nullifies an empty server password; clears the content protection password when it is not used,
     * or replaces an empty one with a placeholder.
     * @param pWf watch folder to update, may be null
     */
    static void nullifyEmptyPasswords(WatchFolder pWf) {
        // Prepares a folder before update. An empty server password becomes null. When content
        // protection is off its password is dropped, and when it is on but empty it is replaced by
        // a fixed placeholder string.
        if (pWf == null) {
            return;
        }
        Authentication auth = WatchFolder.getRemoteLocationDir(pWf).getLocation().getAuthentication();
        if (isEmpty(auth.getPass())) {
            auth.setPass(null);
        }
        Regular r = pWf.getTransport().getRegular();
        if (!r.isUseContentProtectPassword()) {
            r.setContentProtectPassword(null);
        } else if (isEmpty(r.getContentProtectPassword())) {
            r.setContentProtectPassword("*****");
        }
    }

    /**
     * Retrieve pending or finished drops.
     * @param api watch folders api
     * @param pWfId watch folder id to get drops
     * @return all pending drops, followed by finished drops while under the maximum retrieved drops
     */
    private List<Drop> retrieveDrops(ValdeLin api, String pWfId) throws WatchFolderException, NodeClientException, IOException {
        // Fetches every page of pending drops with no limit. It then fetches finished drops with
        // BACKWARD direction, page by page, while the total is under MAX_RETRIEVED_DROPS. The
        // limit is checked before each request, so the total can pass it by up to one page, e.g.
        // 990 pending plus a 100-drop page gives 1090.
        List<Drop> result = new ArrayList<Drop>();
        Drops drops = api.getDrops(pWfId, null);
        result.addAll(drops.getDrops());
        // Paging continues while the server reports more and the last page was not empty. An empty
        // page ends the loop even if more is reported.
        while (drops.getRemaining() && drops.getCount() > 0) {
            drops = api.getDrops(pWfId, DropsQuery.builder().withCursor(Cursor.builder().withValue(drops.getNextCursor()).build()).build());
            result.addAll(drops.getDrops());
        }
        if (result.size() < MAX_RETRIEVED_DROPS) {
            Drops finishedDrops = api.getFinishedDrops(pWfId, DropsQuery.builder().withDirection(Direction.BACKWARD).build());
            result.addAll(finishedDrops.getDrops());
            while (finishedDrops.getRemaining() && result.size() < MAX_RETRIEVED_DROPS) {
                finishedDrops = api.getFinishedDrops(pWfId, DropsQuery.builder()
                                                                      .withDirection(Direction.BACKWARD)
                                                                      .withCursor(Cursor.builder().withValue(finishedDrops.getNextCursor()).build())
                                                                      .build());
                result.addAll(finishedDrops.getDrops());
            }
        }
        return result;
    }


    /**
     * Called by the timer thread.
     * Gets all watch folders, their states and drops from node api, then updates the GUI on the EDT.
     * @return false if the api is not available, true otherwise
     */
    boolean updateStats() {
        // Runs on the timer thread. Not connected returns true so the task keeps rescheduling. A
        // null API returns false, and UpdateTask then stops polling.
        if (!getNodeConnector().isConnected()) {
            return true;
        }
        ValdeLin api = getValdeLin();
        if (api == null) {
            return false;
        }
        // Stays null if listing fails, which lets the catch block tell a failed listing from a
        // later failure.
        String[] ids = null;
        try {
            Chrono ch = new Chrono();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wf controller updater calling api..");
            }
            // Uses two calls per folder (definition and state), then one or more drop calls per
            // folder in retrieveDrops.
            ids = api.getAll();
            final WatchFolderFace[] alls = new WatchFolderFace[ids.length];
            for (int i = 0; i < ids.length; i++) {
                WatchFolderFace wff = new WatchFolderFace(api.get(ids[i]));
                wff.setWatchFolderState(api.getWatchFolderState(ids[i]));
                alls[i] = wff;
            }
            // get the list of drops
            HashMap<String, List<Drop>> allDrops = new HashMap<String, List<Drop>>(alls.length);
            for (WatchFolderFace wf: alls) {
                allDrops.put(wf.getWatchFolder().getId(), retrieveDrops(api, wf.getWatchFolder().getId()));
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wf controller updater api calls ended in [" +ch.elapsedMillis()+ "]");
            }
            // All model and view changes happen in this runnable on the event thread. It captures
            // the fetched arrays and map.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Wf controller updater updating GUI..");
                    }
                    mWfTableModel.update(alls);
                    if (alls.length == 0) {
                        return;
                    }
                    // update drops, we are on EDT
                    WatchFolderFace[] walls = mWfTableModel.getAllValdeLin();
                    HashMap<String, WatchFolderFace> mapalls = new HashMap<String, WatchFolderFace>(walls.length);
                    for (WatchFolderFace wf: walls) {
                        mapalls.put(wf.getWatchFolder().getId(), wf);
                        wf.getDropList().updateDrops(allDrops.get(wf.getWatchFolder().getId()), true);
                    }
                    // update drops activity, on EDT
                    WfTransferListener.ActiveDrops[] allActiv = mTransferListener.getActiveDrops();
                    // Works on a copy of the key set so removing ids does not change mapalls.
                    Set<String> wfids = new HashSet<String>(mapalls.keySet());
                    for (WfTransferListener.ActiveDrops ac: allActiv) {
                        wfids.remove(ac.getWfId());
                        WatchFolderFace wf = mapalls.get(ac.getWfId());
                        if (wf == null) {
                            LOGGER.warn("Watch folder not found for [" + ac + "]");
                        } else {
                            wf.updateActivity(ac);
                        }
                    }
                    // all other watch folders go inactive (drop activity could be null => set activity to null)
                    for (String id: wfids) {
                        WatchFolderFace wf = mapalls.get(id);
                        wf.updateActivity(null);
                    }
                    mSingleWatchFolderView.updateRefreshed();
                    // needs refresh to update sorted row order
                    mAllWatchFolderView.getTableSorter().sort();
                    mMainView.revalidate();
                    mMainView.repaint();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Wf controller updater GUI updated");
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.error("Error updating watch folder stats: " + e);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error("Stack trace for error updating stats: " + e, e);
            }
            // Only a failed listing marks every row UNKNOWN, on all three components and the
            // overall state. A failure after listing leaves the table as it was.
            if (ids == null) {
                // listing failed: mark all watch folders with unknown status
                WatchFolderFace[] walls = mWfTableModel.getAllValdeLin();
                for (WatchFolderFace wf: walls) {
                    // mark all not available
                    wf.getWatchFolderState().getComponents().getWatchfolderd().setState(HealthState.UNKNOWN);
                    wf.getWatchFolderState().getComponents().getWatch().setState(HealthState.UNKNOWN);
                    wf.getWatchFolderState().getComponents().getTransport().setState(HealthState.UNKNOWN);
                    wf.getWatchFolderState().setState(HealthState.UNKNOWN);
                }
                mSingleWatchFolderView.updateNotRefreshed();
                mMainView.revalidate();
                mMainView.repaint();
            }
        }
        // True after an exception too, so a transient error does not stop the poller.
        return true;
    }

    /**
     * Connects when needed, which may show a connect error. Returns null when not connected or
     * when the API cannot be obtained.
     */
    ValdeLin getValdeLin() {
        connect();
        if (getNodeConnector().isConnected()) {
            try {
                return getNodeConnector().getValdeLin();
            } catch (NodeApiException e) {
                handleError("node.api.error.title", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Retrieve a preset default watch folder.
     * @return a copy of the default watchfolder or null if it could not be retrieved.
     */
    WatchFolder getDefaultWatchFolder() {
        // Fetched once per connection and cached. A failed fetch leaves the cache null, so the
        // next call retries.
        if (mDefaultWatchFolder == null) {
            ValdeLin api = getValdeLin();
            if (api != null) {
                try {
                    mDefaultWatchFolder = api.getDefaultWatchFolder();
                } catch (Exception e) {
                    LOGGER.warn("Could not retrieve default watch folder: " + e);
                    handleError("wf.api.error.title", e);
                }
            }
        }
        if (mDefaultWatchFolder != null) {
            // Returns a clone rather than the cached instance, so the dialog edits its own copy of
            // the template.
            return mDefaultWatchFolder.clone();
        }
        return null;
    }

    @SuppressWarnings("unused")
    private void dumpTableModel() {
        int count = mWfTableModel.getRowCount();
        for (int i = 0; i < count; i++) {
            WatchFolderFace wfc = mWfTableModel.getWatchFolderAt(i);
            WatchFolder wf = wfc.getWatchFolder();
            System.out.println(System.identityHashCode(wf) + ": " + wf.getMeta().getName() + ", filters: " + wf.getFilters().size());
        }
    }

    /**
     * Passed to every connect. It only logs login events at debug level and never cancels the
     * login.
     */
    private static LoginObs LOG_OBSERVER = new LoginObs();
    static class LoginObs implements IRemoteHost.LoginObserver {
        @Override
        public void handleLoginEvent(IRemoteHost.LoginEvent pLoginEvent) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.valueOf(pLoginEvent));
            }
        }
        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * Null returns false. Several folders get a message with their count, e.g. 3, and only an
     * explicit YES returns true.
     */
    boolean confirmDelete(WatchFolderFace... pWfs) {
        if (pWfs == null) {
            return false;
        }
        String msg = pWfs.length > 1 ? Messages.getMessage("wf.delete.question.multiple", pWfs.length) : Messages.getString("wf.delete.question.single");
        if (JOptionPane.showConfirmDialog(mMainView, msg, Messages.getString("wf.confirm.deletion.dialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
        }
        return true;
    }

    /**
     * Brings a visible dialog to front. Otherwise a new dialog replaces the old reference and is
     * shown.
     */
    private SearchFilesDialog getSearchFilesDialog() {
        if (mSearchFilesDialog != null && mSearchFilesDialog.isVisible()) {
            mSearchFilesDialog.toFront();
        } else {
            mSearchFilesDialog = new SearchFilesDialog(getMainFrame(), mActionMap);
            mSearchFilesDialog.setVisible(true);
        }
        return mSearchFilesDialog;
    }

    /**
     * Activate search files view and initiate search.
     *
     * @param pWatchFolder watch folder to search drops on
     * @param pDrop A drop from a watch folder, can be null to search by last drop on watch folder
     */
    void initiateFilesSearch(WatchFolderFace pWatchFolder, DropFace pDrop) {
        // A null drop makes the dialog search by the folder's last drop.
        getSearchFilesDialog().searchOnDrop(pWatchFolder, pDrop);
    }

    /**
     * Called from search event.
     * @param pEv search event
     * @param pFiles files found
     */
    void showWfSearchResult(WfEvents.SearchEvent pEv, Files pFiles) {
        getSearchFilesDialog().searchOnWatchFolder(pEv, pFiles);
    }

    /**
     * Common base for watch folder actions.
     */
    private abstract class AbstractWfAction extends AbstractAction {

        /**
         * An icon replaces the text: the name is set only when no icon is given. The tooltip is
         * always set, and the rollover icon is stored under the "RolloverIcon" key.
         */
        AbstractWfAction(String pTextKey, String pTooltipKey, Icon pIcon, Icon pRolloverIcon) {
            if(pIcon != null) {
                  putValue(Action.SMALL_ICON, pIcon);
            } else {
                  putValue(Action.NAME, Messages.getString(pTextKey));
            }
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(pTooltipKey));
            if(pRolloverIcon != null) {
                  putValue("RolloverIcon", pRolloverIcon);
            }
        }

        /**
         * Logs and rejects any event that is not a WfEvent, including null, since save needs the
         * folder carried by the event.
         */
        protected boolean isWfEvent(String pAction, ActionEvent pE) {
            if (!(pE instanceof WfEvents.WfEvent)) {
                LOGGER.warn("Action [" + pAction + "] called without wf [" + pE + "]");
                return false;
            }
            return true;
        }

    }

    /**
     * Toggle connection  (disconnect | connect)
     */
    private class ToggleConnectAction extends AbstractWfAction {
        /**
         * Starts with the disconnected icon and the connect tooltip. connect and toggleConnect
         * swap them as the state changes.
         */
        ToggleConnectAction() {
            super("wf.action.disconnect", "wf.action.connect.tooltip", Icons.getIcon("disconnect.png"), null);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            toggleConnect();
        }
    }

    private class CreateWfAction extends AbstractWfAction {

        CreateWfAction() {
            super("wf.action.create", "wf.action.create.tooltip", Icons.getIcon("toolbarAdd.png"), Icons.getIcon("toolbarAddRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // The default folder from the node is the template for the create dialog. A null
            // result (no API or a fetch error) ends the action without a dialog.
            WatchFolder wf = getDefaultWatchFolder();
            if (wf == null) {
                return;
            }
            EditWatchFolderDialog dlg = new EditWatchFolderDialog(getMainFrame(), mActionMap,  null, wf, EditMode.CREATE, new ServiceFace(),
                                                                  getNodeConnector(), Context.getUserPrefs(), Context.getPeerManager(), Context.getKeyPairList());
            dlg.setVisible(true);
        }

    }

    private class EditWfAction extends AbstractWfAction {

        EditWfAction() {
            super("wf.action.edit", "wf.action.edit.tooltip", Icons.getIcon("toolbarEdit.png"), Icons.getIcon("toolbarEditRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Switches the detail view to edit, then opens the dialog with the selected face and a
            // clone of its folder. SaveWfAction.update later puts the saved folder on that face.
            mSingleWatchFolderView.editWatchFolder();
            final WatchFolderFace wfc = mAllWatchFolderView.getSelectedWatchFolder();
            if (wfc == null) {
                return;
            }
            EditWatchFolderDialog dlg = new EditWatchFolderDialog(getMainFrame(), mActionMap, wfc, wfc.getWatchFolder().clone(), EditMode.EDIT, new ServiceFace(),
                                            getNodeConnector(), Context.getUserPrefs(),  Context.getPeerManager(), Context.getKeyPairList());
            dlg.setVisible(true);
        }
    }

    private class CancelEditWfAction extends AbstractWfAction {

        CancelEditWfAction() {
            super("wf.action.cancel-edit", "wf.action.cancel-edit.tooltip", null, null);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Returns the detail view from edit to display.
            mSingleWatchFolderView.showWatchFolder();
        }
    }

    /**
     * Common node api actions (action with result flag)
     */
    private static abstract class WfApiAction extends NodeServiceController.ApiAction {

        /**
         * Stays false unless doWfApiAction ran and returned true. SaveWfAction reads it after
         * runNodeApiAction returns.
         */
        private boolean mSuccess = false;

        protected abstract boolean doWfApiAction() throws Exception;

        @Override
        protected void doApiAction() throws Exception {
            mSuccess = doWfApiAction();
        }

        boolean isSuccess() {
            return mSuccess;
        }
    }

    /** Save / update watched folder. */
    private class SaveWfAction extends AbstractWfAction {

        /**
         * True for SAVE_CREATE and false for SAVE_EDIT. It picks create or update inside the API
         * action.
         */
        private final boolean mCreate;

        SaveWfAction(boolean pCreate) {
            super("wf.action.save", "wf.action.save.tooltip", null, null);
            mCreate = pCreate;
        }

        /** Creates a new watch folder, creating its service first if needed. */
       private boolean create(ValdeLin api, WfEvents.WfEvent ev) {
           // A missing service or one that is not WATCHFOLDERD throws IllegalArgumentException,
           // which leaves doWfApiAction without setting success.
           Service service = ev.getService().getService();
           if (service == null) {
               throw new IllegalArgumentException("No service selected !");
           }
           if (service.getConfiguration().getType() != ServiceType.WATCHFOLDERD) {
               throw new IllegalArgumentException("Expected a [" + ServiceType.WATCHFOLDERD + "] service to create");
           }
           if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("selected service [" + service + "]");
           }
           boolean serviceCreated = false;
           // A service without an id is new: it is enabled and created first, and the created
           // service and its id are written back into the event and folder. An existing service
           // only links its id.
           if (service != null && service.getId() == null) {
               service.getConfiguration().setEnabled(true);
               try {
                   ServiceFace svcf = ServiceHelper.create(getNodeConnector(), service);
                   ev.getService().setService(svcf.getService());
                   ev.getWatchFolder().setWfdId(svcf.getService().getId());
                   serviceCreated = true;
               } catch (Exception e) {
                   handleError("wf.api.error.title", e);
                   return false;
               }
           } else if (service != null && service.getId() != null) {
               ev.getWatchFolder().setWfdId(service.getId());
           }
           // create watchfolder
           try {
               String id = api.create(ev.getWatchFolder());
               WatchFolderFace wf = new WatchFolderFace(api.get(id));
               wf.setWatchFolderState(api.getWatchFolderState(id));
               mWfTableModel.add(wf);
               // The table now has at least one row, so edit and delete become usable.
               mActionMap.get(WfAction.EDIT).setEnabled(true);
               mActionMap.get(WfAction.DELETE).setEnabled(true);
               return true;
           } catch (Exception e) {
               // When the service was created but the folder failed, a separate message says so,
               // since the new service is kept.
               if (serviceCreated) {
                   handleError("wf.api.error.title", Messages.getMessage("wf.api.create.error.service-created", e.getMessage()));
                   return false;
               } else {
                   handleError("wf.api.error.title", e);
                   return false;
               }
           }
        }

        /**
         * Saves, then reads the folder back from the node. The stored result goes onto the event's
         * face, or into the table row with the same id when the event has no face.
         */
        private boolean update(ValdeLin api, WfEvents.WfEvent ev) {
            WatchFolder watchFolder = ev.getWatchFolder();
            try {
                nullifyEmptyPasswords(watchFolder);
                api.update(watchFolder);
                WatchFolder wf = api.get(watchFolder.getId());
                if (ev.getWatchFolderFace() != null) {
                    ev.getWatchFolderFace().setWatchFolder(wf);
                } else {
                    mWfTableModel.update(watchFolder.getId(), wf);
                }
                return true;
            } catch (Exception e) {
                handleError("wf.api.error.title", e);
                return false;
            }
        }

        /**
         * Filter out watched folder before saving.
         * @param ev save event holding the watch folder
         */
        private void cleanupWf(WfEvents.WfEvent ev) {
            // Before saving, a watch connection of type NONE is removed. Otherwise an
            // authentication of type NONE is removed from that connection.
            WatchFolder wf = ev.getWatchFolder();
            if (wf.getWatchd().getConnection() != null) {
                if (wf.getWatchd().getConnection().getType() == Watchd.ConnectionType.NONE) {
                    wf.getWatchd().setConnection(null);
                } else if (wf.getWatchd().getConnection().getAuthentication() != null && wf.getWatchd().getConnection().getAuthentication().getType() == Authentication.Type.NONE) {
                    wf.getWatchd().getConnection().setAuthentication(null);
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            if (isWfEvent("save", pE) == false) {
                return;
            }
            final WfEvents.WfEvent ev = (WfEvents.WfEvent)pE;
            // With no API the event reports failure, and cleanup and the API action are skipped.
            final ValdeLin api = getValdeLin();
            boolean success = false;
            if (api != null) {
                cleanupWf(ev);
                WfApiAction action = new WfApiAction() {
                    @Override
                    protected boolean doWfApiAction() throws Exception {
                        if (mCreate) {
                            return create(api, ev);
                        } else {
                            return update(api, ev);
                        }
                    }
                };
                runNodeApiAction(action);
                success = action.isSuccess();
            }
            // Tells the caller, through the event, whether the save succeeded.
            ev.setSuccess(success);
        }

    }

    private class DeleteWfAction extends AbstractWfAction {

        DeleteWfAction() {
            super("wf.action.delete", "wf.action.delete.tooltip", Icons.getIcon("toolbarRemove.png"), Icons.getIcon("toolbarRemoveRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Handles a multi-selection after one confirmation. Each folder is deleted in its own
            // call, so one failure does not stop the rest.
            WatchFolderFace[] wfcs = mAllWatchFolderView.getSelectedValdeLin();
            if (wfcs == null || wfcs.length == 0 || !confirmDelete(wfcs) ) {
                return;
            }
            ValdeLin api = getValdeLin();
            if (api != null) {
                for (int i = 0; i < wfcs.length; i++) {
                    try {
                        boolean deleted = api.delete(wfcs[i].getWatchFolder().getId());
                        // The row is removed even when the node reports the folder as not found,
                        // and the error is shown after removal.
                        mWfTableModel.remove(wfcs[i]);
                        mSingleWatchFolderView.setWatchFolderDeleted(wfcs[i]);
                        if (!deleted) {
                            ViewUtils.logAndShowError(LOGGER, mMainView, Messages.getMessage("wf.api.delete.not-found", wfcs[i].getWatchFolder().getMeta().getName()));
                        } else {
                            // Edit and delete are disabled once a successful delete leaves the
                            // table empty.
                            if (mWfTableModel.getRowCount() == 0) {
                                mActionMap.get(WfAction.EDIT).setEnabled(false);
                                mActionMap.get(WfAction.DELETE).setEnabled(false);
                            }
                        }
                    } catch (Exception e) {
                        handleError("wf.api.error.title", e);
                    }
                }
            }
        }
    }

    private class GetAllWfAction extends AbstractWfAction {

        GetAllWfAction() {
            super("wf.action.get-all", "wf.action.get-all.tooltip", Icons.getIcon("toolbarRefresh.png"), Icons.getIcon("toolbarRefreshRollover.png"));
        }

        /**
         * Check exception indicates a forbidden permission.
         * @param pE exception to check
         * @return true if the exception holds a 403 status code
         */
        boolean isForbidden(Exception pE) {
            // Either of the two exception types with status 403 counts as forbidden.
            return pE instanceof NodeApiException && ((NodeApiException)pE).getStatusCode() == 403
                    || pE instanceof HttpResponseException && ((HttpResponseException)pE).getStatusCode() == 403;
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Reloads all folders and their states (no drops) on the calling thread, replaces the
            // table rows, and enables edit and delete only when at least one folder exists.
            ValdeLin api = getValdeLin();
            if (api != null) {
                try {
                    String[] ids = api.getAll();
                    final WatchFolderFace[] alls = new WatchFolderFace[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        WatchFolderFace wff = new WatchFolderFace(api.get(ids[i]));
                        wff.setWatchFolderState(api.getWatchFolderState(ids[i]));
                        alls[i] = wff;
                    }
                    mWfTableModel.update(alls);
                    mActionMap.get(WfAction.EDIT).setEnabled(alls.length > 0);
                    mActionMap.get(WfAction.DELETE).setEnabled(alls.length > 0);
                    // without admin services, check create permission
                    if (!mActionMap.get(WfAction.START_ADMIN_SERVICES).isEnabled()) {
                        AccessControl ac = getNodeConnector().getAccessControl();
                        String[] wfdIds = new String[0];
                        try {
                            wfdIds = ac.getResources(ValdeLin.Arn.ALL_WATCH_FOLDER_DAEMONS,
                                    Actions.WF_CREATE_WATCHFOLDER.name());
                        } catch (Exception e) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Error listing watch folder daemons with permission WFD_CREATE_WATCHFOLDER: " + e, e);
                            }
                            // A forbidden listing counts as no daemons. Any other error shows a
                            // dialog and returns, leaving create and the message unchanged.
                            if (!isForbidden(e)) {
                                handleError("wf.api.get-all.error.title", e);
                                return;
                            }
                        }
                        mActionMap.get(WfAction.CREATE).setEnabled(wfdIds.length > 0);
                        // With no folders and no daemon to create on, the table shows a forbidden
                        // message instead of staying empty.
                        if (alls.length == 0 && wfdIds.length == 0) {
                            mWfTableModel.updateMessage(Messages.getString("node.api.create-wf.error.forbidden"));
                        } else {
                            mWfTableModel.updateMessage(null);
                        }
                    } else {
                        mActionMap.get(WfAction.CREATE).setEnabled(true);
                    }
                } catch (Exception e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Error listing watch folders: " + e, e);
                    }
                    // A forbidden listing is shown as a message in the table rather than an error
                    // dialog.
                    if (isForbidden(e)) {
                        mWfTableModel.updateMessage(Messages.getString("node.api.list-wf.error.forbidden"));
                    } else {
                        handleError("wf.api.get-all.error.title", e);
                    }
                }
            }
        }
    }

    private class RefreshWfAction extends AbstractWfAction {

        RefreshWfAction() {
            super("wf.action.refresh", "wf.action.refresh.tooltip", Icons.getIcon("toolbarRefresh.png"), Icons.getIcon("toolbarRefreshRollover.png"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
             // Reloads only the selected folder: definition, state and drops, on the calling
             // thread. No selection means nothing to do.
             final WatchFolderFace wfc = mAllWatchFolderView.getSelectedWatchFolder();
             if (wfc == null) {
                 return;
             }
             ValdeLin api = getValdeLin();
             if (api != null) {
                 String id = wfc.getWatchFolder().getId();
                 try {
                     wfc.setWatchFolder(api.get(id));
                     wfc.setWatchFolderState(api.getWatchFolderState(id));
                     mWfTableModel.update(wfc);
                     mAllWatchFolderView.repaint();
                     wfc.getDropList().updateDrops(retrieveDrops(api, id), true);
                     mSingleWatchFolderView.revalidate();
                     mSingleWatchFolderView.repaint();
                 } catch (Exception e) {
                     handleError("wf.api.error.title", e);
                 }
             }
        }
     }

    private class RetryDropWfAction extends AbstractWfAction {

        RetryDropWfAction() {
            super("wf.action.drop-retry", "wf.action.drop-retry.tooltip", null, null);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Acts only on drop events, which carry the folder and drop ids. Other events are
            // ignored.
            if (pE instanceof WfEvents.Drop) {
                WfEvents.Drop dropEv = (WfEvents.Drop)pE;
                ValdeLin api = getValdeLin();
                if (api != null) {
                    try {
                        api.retryDrop(dropEv.getWatchFolderId(), dropEv.getDropId());
                    } catch (Exception e) {
                        handleError("wf.api.error.title", e);
                    }
                }
            }
        }
    }

    /**
     * Action to open search files results view. Enabled when a watch folder is selected.
     * Opened view will search drops on selected wf, or on the drop given by the event.
     */
    private class SearchFilesDropWfAction extends AbstractWfAction {

        SearchFilesDropWfAction() {
            super("wf.action.search-files.open", "wf.action.search-files.open.tooltip", Icons.getIcon("3lines_sm.png"), null);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // By default searches the table selection with no drop. An OpenDropSearchEvent
            // replaces both with its own folder and drop.
            WatchFolderFace wfc = mAllWatchFolderView.getSelectedWatchFolder();
            DropFace drop = null;
            if (pE instanceof WfEvents.OpenDropSearchEvent) {
                WfEvents.OpenDropSearchEvent ev = (WfEvents.OpenDropSearchEvent)pE;
                wfc = ev.getWatchFolder();
                drop = ev.getDrop();
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("SearchFilesDropWfAction with OpenDropSearchEvent [" +(pE instanceof WfEvents.OpenDropSearchEvent) + "], with drop ["+(drop != null) +"]");
            }
            initiateFilesSearch(wfc, drop);
        }
    }

    /**
     * Action to search on selected drop in search drop files dialog.<br/>
     * Action is called when search is clicked. All state and cursors are taken into account here.
     */
    private class SearchWfFilesAction extends AbstractWfAction {

        SearchWfFilesAction() {
            super("wf.action.search-files", "wf.action.search-files.tooltip", null, null);
        }

        /**
         * Copies direction, start and end cursors, file states and page size from the dialog's
         * event into one query.
         */
        private FilesQuery convertEvent(WfEvents.SearchEvent ev) {
            return FilesQuery.builder()
                             .withDirection(ev.isForward() ? Direction.FORWARD : Direction.BACKWARD)
                             .withCursor(Cursor.builder().withValue(ev.getCursor()).build())
                             .withEndCursor(Cursor.builder().withValue(ev.getEndCursor()).build())
                             .withFileStates(ev.getFileStates())
                             .withLimit(ev.getPageSize())
                             .build();
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // The API call runs through callApi and the result is handed to the dialog on the
            // event thread via invokeLater.
            if (pE instanceof WfEvents.SearchEvent) {
                final WfEvents.SearchEvent ev = (WfEvents.SearchEvent)pE;
                final ValdeLin api = getValdeLin();
                if (api != null) {
                    FilesQuery query = convertEvent(ev);
                    try {
                        ApiAction action = new ApiAction() {
                            @Override
                            protected void doApiAction() throws Exception {
                                final Files files = api.getDropFiles(ev.getWatchFolderId(), ev.getDrop().getId(), query);
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        showWfSearchResult(ev, files);
                                    }
                                };
                                SwingUtilities.invokeLater(r);
                            }
                        };
                        action.callApi();
                    } catch (Exception e) {
                        handleError("wf.api.error.title", e);
                    }
                }
            }
        }
    }

    /** Poll timer to periodically request node api. Note that period is read when task is created. */
    private class Updater {

        /**
         * Daemon timer, so the polling thread does not keep the JVM alive.
         */
        private final Timer mTimer;
        /**
         * The last scheduled task. A task reschedules only while it is still this one, so a task
         * replaced by stop and start stops its chain.
         */
        private volatile UpdateTask mUpdateTask;
        /** This monitors the whole controller is running: it has been started, even if timer has not been scheduled yet. */
        private volatile boolean mRunning;
        /**
         * Read when each task is scheduled, so a change takes effect on the next schedule.
         */
        private volatile long mPollingPeriod = UPDATER_PERIOD;

        /**
         * Each task runs once and schedules the next when it ends, so the delay counts from the
         * end of a poll and runs never overlap.
         */
        class UpdateTask extends TimerTask {

            @Override
            public void run() {
                if (mRunning) {
                    // The connector's wait dialog is set to DONT_WAIT for the duration of the
                    // background poll and cleared in finally.
                    NodeConnector.setWaitDialog(WaitOrCancelDialog.DONT_WAIT);
                    try {
                        // False from updateStats means no API, so polling stops and this task does
                        // not reschedule.
                        if (!updateStats()) {
                            mRunning = false;
                            return;
                        }
                    } catch (Throwable t) { // log and keep polling
                        LOGGER.warn("Error during updateStats: " + t);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Stack trace for updateStats error: " + t, t);
                        }
                    } finally {
                        NodeConnector.setWaitDialog(null);
                    }
                }
                // reschedule unless polling is disabled or a newer task has replaced this one
                synchronized (Updater.this) {
                    if (mPollingPeriod > 0 && mUpdateTask == this) {
                        schedule();
                    }
                }
            }
        }

        /**
         * Sets the polling period.
         */
        void setPollingPeriod(long pPeriod) {
            // Only stores the value. The caller must stop and start for an already pending task to
            // use it.
            mPollingPeriod = pPeriod;
        }

        Updater() {
            mTimer = new Timer("wf-updater", true);
        }

        /**
         * Does nothing when not running. A period of 0 schedules an immediate single run.
         */
        void schedule() {
            if (mRunning) {
                mUpdateTask = new UpdateTask();
                mTimer.schedule(mUpdateTask, mPollingPeriod);
            }
        }
        /**
         * Marks running and schedules the first run after one period.
         */
        synchronized void start() {
            mRunning = true;
            schedule();
        }

        /**
         * Cancels the pending task. A run already in progress finishes, but cannot reschedule
         * because running is false.
         */
        synchronized void stop() {
            mRunning = false;
            mUpdateTask.cancel();
        }
    }

    /**
     * Start admin role services window.
     */
    private class StartAdminServices extends AbstractWfAction {

        StartAdminServices() {
            super("wf.action.admin-services", "wf.action.admin-services.tooltip", Icons.getIcon("filter-others.png"), null);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Connects first when needed and opens the dialog only if the node is connected
            // afterwards.
            connect();
            if (!getNodeConnector().isConnected()) {
                return;
            }
            ServicesAndPoliciesDialog dialog = new ServicesAndPoliciesDialog(getMainFrame(), getNodeConnector());
            dialog.showDialog();
        }
    }

}
