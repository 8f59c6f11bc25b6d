/*
 * Builds the two-pane transfer view: a local file chooser on the left, and on the right a card
 * panel that switches between the saved connections list and a remote chooser once a connector
 * reports it is established. Connector lifecycle events arrive through the shared event bus and
 * drive the right pane's glass overlay and its cards. Every mouse press and release in the
 * application is replayed later to track which chooser is selected and to show context menus.
 * Buttons, menus and drag-and-drop all end in sendLeft or sendRight, which build job orders and
 * submit them to the transfer manager, directly or on a SwingWorker when a peer has a URL. Job
 * listeners rescan the visible directories when transfers finish, and newHotFolder needs
 * setPeerManager to have been called first.
 */
package calsalor;

import solrafen.faspmanager.DeleteSource;
import solrafen.faspmanager.FaspManagerException;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.BorderlessDividerSplitPane;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.GlassWrapperPanel;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.ProcessCommandLengthException;
import solrafen.frameworks.util.ProcessUtils;
import solrafen.frameworks.util.ValidationUtils;

import com.valrinex.sdk.nodecommand.services.files.model.Transfer;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;

import connection.CxnUtils;
import connection.Peer;
import connection.PeerManager;
import connection.PeerValidator;
import connection.clouds.CloudBaseHost;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.concurrent.FutureTask;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

import org.jdesktop.application.Application;
import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.UserPref;

import remote.AsNodeHost;
import remote.Connector;
import remote.IConnector;
import remote.NodeTransferSpec;
import remote.RemoteFile;
import remote.RemoteHost;

import resources.Environment;

import calsalor.dnd.ScpFileTransferHandler;

import view.PassDialog;
import view.PassphraseDialog;

import xfer.Job;
import xfer.MyHotFolderJob;
import xfer.MyXferJob;
import xfer.Xfer;
import xfer.XferJob;
import xfer.XferJobOrder;
import xfer.XferManager;
import xfer.view.HotFolderDialog;
import xfer.view.XferDialog;

class ChoosersViewPanel extends JPanel
{
    /**
     * Resolved once in the static block and used as the glass overlay text on either pane while a
     * listing or the remote setup runs.
     */
    static final String BUSY_MESSAGE;
    /**
     * Installed on the right pane only after a remote chooser has finished its setup, as the text
     * for cancelling while that chooser is busy.
     */
    static final String CANCEL_DURING_BUSY_MESSAGE;
    private static final Logger LOGGER
            = LoggerFactory.getLogger(ChoosersViewPanel.class);
    /**
     * Shown when the command line built for an order would be too long to launch, which usually
     * means too many files were selected.
     */
    private static final String TOO_MANY_FILES_ERROR_MESSAGE;

    /**
     * Action map from the application framework for this panel; transfer, decrypt and hot folder
     * actions are looked up here by key to enable, disable or attach them to buttons and menu
     * items.
     */
    private ActionMap actionMap;
    /**
     * Card on the right pane listing saved peers; its selection picks the targets of disconnected
     * transfers, and it also supplies the peer of the active connection.
     */
    private ConnPanel connPanel;
    /**
     * Registered on the shared event bus in init and unregistered in dispose; it filters connector
     * events and forwards each type to its handle method.
     */
    private final ConnectorEventHandler mConnectorEventHandler
            = new ConnectorEventHandler();
    /**
     * One shared listener attached to the status property of every job the transfer manager holds;
     * it is added and removed as jobs come and go.
     */
    private final JobListener jobListener = new JobListener();
    /**
     * Local chooser, created once in initGUI and kept for the panel's whole life.
     */
    private ScpFileChooser leftChooser;
    private GlassWrapperPanel leftPanel;
    private FCPopupMenu leftPopup;
    private PassDialog passDialog;
    private PassphraseDialog passphraseDialog;
    private PeerManager peerManager;
    /**
     * Remote chooser, replaced by a new instance each time a connection is established, so code
     * must read this field afresh instead of keeping a reference.
     */
    private ScpFileChooser rightChooser;
    private GlassWrapperPanel rightPanel;
    private FCPopupMenu rightPopup;
    /**
     * The chooser the user last clicked into, starting as the left one; transfers, decrypt and the
     * context menu all act on it.
     */
    private ScpFileChooser selectedChooser;
    /**
     * Snapshot of the selected chooser's selection as of the last handleFileSelectionChanged call;
     * updateSelection compares against it to tell whether anything changed.
     */
    private File[] selectedFiles;
    private JSplitPane splitPane;
    /**
     * Taken from the split pane's UI in MySplitPane; the mouse handlers switch its cursor between
     * resize and default so the arrow shows over the transfer buttons.
     */
    private BasicSplitPaneDivider splitPaneDivider;
    private JButton xferLeftButton;
    private XferManager xferManager;
    private JButton xferRightButton;
    /**
     * Bridge from drag-and-drop to the send methods: a drop onto the remote side becomes an upload
     * and a drop onto the local side a download, both without the advanced dialog and with the
     * handler's delete flag passed as the forced delete.
     */
    private final ScpFileTransferHandler.TransferActor mActor = new ScpFileTransferHandler.TransferActor() {
        @Override
        public void sendToRemote(File pSourceFiles[], File pDestination,
                boolean pDeleteAfterTransfer) {
            sendRight(pSourceFiles, pDestination, false, pDeleteAfterTransfer);
        }

        @Override
        public void sendToLocal(File pSourceFiles[], File pDestination,
                boolean pDeleteAfterTransfer) {
            sendLeft(pSourceFiles, pDestination, false, pDeleteAfterTransfer);
        }
    };
    /**
     * Drag-and-drop handler for the local chooser; both handlers forward their drops to mActor.
     */
    private final ScpFileTransferHandler mLeftTransferHandler
            = new ScpFileTransferHandler(false, mActor);
    /**
     * Kept as a field so the same handler can be attached again to each new remote chooser created
     * on connect.
     */
    private final ScpFileTransferHandler mRightTransferHandler
            = new ScpFileTransferHandler(true, mActor);
    /**
     * Empty listener; adding any mouse listener to a window's glass pane makes that pane take the
     * mouse events, so clicks are blocked while the busy cursor shows.
     */
    private static final MouseAdapter busyMouseAdaptor;

    /**
     * Resolves the shared message strings once, when the class loads.
     */
    static
    {
        busyMouseAdaptor = new MouseAdapter() { };
        BUSY_MESSAGE = Messages.getString(
                "ChoosersViewPanel.busy.retrieve-files.message");
        CANCEL_DURING_BUSY_MESSAGE = Messages.getString(
                "ChoosersViewPanel.retrieve-files.disconnect");
        TOO_MANY_FILES_ERROR_MESSAGE = Messages.getString(
                "ChoosersViewPanel.too-many-files.error");
    }

    /**
     * All setup happens in init, which builds the GUI before it wires the listeners and state that
     * need the choosers.
     */
    ChoosersViewPanel()
    {
        init();
    }

    /**
     * Listeners live in JPanel's inherited listener list under the ChoosersListener key, where
     * both fire methods look for them.
     */
    public void addChooserSelectionListener(ChoosersListener l)
    {
        listenerList.add(ChoosersListener.class, l);
    }

    /**
     * Builds a context menu whose items reuse the chooser's own actions, so their enabling rules
     * stay in the chooser. The decrypt item is hidden for remote choosers, and the transfer item
     * points the other way: upload on the local menu, download on the remote one.
     */
    private FCPopupMenu buildPopupMenu(final ScpFileChooser chooser)
    {
        FCPopupMenu popupMenu = new FCPopupMenu();
        popupMenu.cutMenuItem.setAction(chooser.getCutAction());
        popupMenu.copyMenuItem.setAction(chooser.getCopyAction());
        popupMenu.decryptMenuItem.setVisible(!chooser.isRemote());
        popupMenu.deleteMenuItem.setAction(chooser.getDeleteAction());
        popupMenu.detailsViewMenuItem.setModel(
                chooser.getDetailsViewButtonModel());
        popupMenu.listViewMenuItem.setModel(chooser.getListViewButtonModel());
        popupMenu.newFolderMenuItem.setAction(chooser.getNewFolderAction());
        // Set after setAction, which copies the action's name into the item text and would
        // otherwise replace this label.
        popupMenu.newFolderMenuItem.setText(
                Messages.getString("ChoosersViewPanel.new.folder.menu")); //$NON-NLS-1$
        popupMenu.newHotFolderMenuItem.setAction(
                actionMap.get("newHotFolder")); //$NON-NLS-1$
        popupMenu.pasteMenuItem.setAction(chooser.getPasteAction());
        popupMenu.propertiesMenuItem.setAction(chooser.getPropertiesAction());
        popupMenu.renameMenuItem.setAction(chooser.getRenameAction());
        popupMenu.rescanMenuItem.setAction(chooser.getRescanAction());
        // Compared by identity, so any chooser other than the left one, including a newly created
        // remote chooser, gets the download action.
        popupMenu.xferMenuItem.setAction(chooser == leftChooser ?
                actionMap.get("advXferRight") : actionMap.get("advXferLeft")); //$NON-NLS-1$ //$NON-NLS-2$
        return popupMenu;
    }

    /**
     * Must be called when the panel is discarded, so that connector events stop reaching it.
     */
    public void dispose()
    {
        Context.getEventBus().unregister(mConnectorEventHandler);
    }

    /**
     * The listener list stores class and listener in pairs, so stepping back from the end by two
     * visits every listener, the most recently added first; the event also records whether the
     * chooser is the left one.
     */
    protected void fireChooserChanged(ScpFileChooser chooser)
    {
        ChoosersEvent e = new ChoosersEvent(this, chooser,
                chooser == leftChooser);
        Object obj[] = listenerList.getListenerList();
        for (int i = obj.length - 2; i >= 0; i -= 2)
        {
            if (obj[i] == ChoosersListener.class)
            {
                ((ChoosersListener) obj[i + 1]).chooserChanged(e);
            }
        }
    }

    /**
     * Same pair-wise walk as fireChooserChanged, but it reports a change of selection within the
     * chooser.
     */
    protected void fireFileSelectionChanged(ScpFileChooser chooser)
    {
        ChoosersEvent e = new ChoosersEvent(this, chooser,
                chooser == leftChooser);
        Object obj[] = listenerList.getListenerList();
        for (int i = obj.length - 2; i >= 0; i -= 2)
        {
            if (obj[i] == ChoosersListener.class)
            {
                ((ChoosersListener) obj[i + 1]).fileSelectionChanged(e);
            }
        }
    }

    ConnPanel getConnPanel()
    {
        return connPanel;
    }

    ScpFileChooser getLeftChooser()
    {
        return leftChooser;
    }

    /**
     * Created lazily on first use, when the panel already sits in its window; the cast expects the
     * top-level ancestor to be a Window.
     */
    private PassDialog getPassDialog()
    {
        if (passDialog == null)
        {
            passDialog = PassDialog
                    .createInstance((Window) getTopLevelAncestor(), null);
        }
        return passDialog;
    }

    /**
     * Created lazily on first use, like the login dialog, and then reused for every later prompt.
     */
    private PassphraseDialog getPassphraseDialog()
    {
        if (passphraseDialog == null)
        {
            passphraseDialog = PassphraseDialog
                    .getInstance((Window) getTopLevelAncestor(), null);
        }
        return passphraseDialog;
    }

    /**
     * Returns the current instance, which changes on every established connection.
     */
    ScpFileChooser getRightChooser()
    {
        return rightChooser;
    }

    ScpFileChooser getSelectedChooser()
    {
        return selectedChooser;
    }

    /**
     * Receives every mouse event in the application through the toolkit listener added in init;
     * only presses and releases are acted on, and both are deferred.
     */
    private void handleAllMouseEvents(final AWTEvent e)
    {
        // The event mask given in init limits this listener to mouse events, so the cast holds.
        final MouseEvent ev = (MouseEvent) e;
        // Handle presses and releases after the current event has been
        // dispatched.
        if (ev.getID() == MouseEvent.MOUSE_PRESSED)
        {
            // Running later lets the clicked component process the press, including its own
            // selection change, before this panel reads the choosers' selection.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    handleMousePressedDelayed(ev);
                }
            });
        }
        else if (ev.getID() == MouseEvent.MOUSE_RELEASED)
        {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    handleMouseReleasedDelayed(ev);
                }
            });
        }
    }

    /**
     * A cancelled attempt just returns the right pane to the connection list.
     */
    private void handleConnectionCanceled(IConnector.ConnectorEvent e)
    {
        showConnectionsPanel();
    }

    /**
     * Reports the host and the error, returns to the connection list, then passes the peer back to
     * the peer manager so state saved on it during the session, such as the last visited
     * directory, is kept.
     */
    private void handleConnectionDisconnected(IConnector.ConnectorEvent e)
    {
        JOptionPane.showMessageDialog(getTopLevelAncestor(),
                Messages.getMessage("ChoosersViewPanel.disconnected.error", //$NON-NLS-1$
                        e.getSource().getRemoteHost().getHost(), e.getError()),
                Messages.getString("ChoosersViewPanel.disconnected.error.title"), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
        showConnectionsPanel();
        Context.getPeerManager().updatePeer(connPanel.getConnectorPeer(true));
    }

    /**
     * Replaces the remote chooser with one bound to the new connector and runs the slow remote
     * path setup on a background thread, while a cancelable busy overlay covers the right pane.
     * When setup finishes, fails or is skipped, after runs on the event thread: it falls back to
     * the connection list if the connector was cancelled, and otherwise installs the chooser as
     * the visible card with its listeners.
     */
    private void handleConnectionEstablished(IConnector.ConnectorEvent e)
    {
        final IConnector connector = e.getSource();
        // The old chooser's card is removed before the field is overwritten, since afterwards
        // nothing would refer to it.
        if (rightChooser != null)
        {
            rightPanel.removeCard(rightChooser);
        }
        // The listener given here shows and hides the overlay while this chooser is busy, and
        // stops doing so once the connector is cancelled.
        rightChooser = new ScpFileChooser(2, connector,
                false, new BusyListener(connector, rightPanel));
        // Drop support has to be attached again because this is a new chooser instance.
        mRightTransferHandler.setTransferHandlerFor(rightChooser);
        final Runnable after = new Runnable() {
            @Override
            public void run()
            {
                // Checked again here because a cancel can arrive while setup was still running.
                if (connector.isCanceled())
                {
                    showConnectionsPanel();
                }
                else
                {
                    rightChooser.setName("rightChooser");
                    // Zero sizes let the split pane divider move freely instead of being held back
                    // by the chooser's preferred width.
                    rightChooser.setPreferredSize(new java.awt.Dimension(0, 0));
                    rightChooser.setMinimumSize(new java.awt.Dimension(0, 0));
                    rightPopup = buildPopupMenu(rightChooser);
                    rightPanel.addCard(rightChooser, rightChooser.getName());
                    rightPanel.showCard(rightChooser.getName());
                    // Keeps the transfer buttons in step with the remote selection.
                    rightChooser.addPropertyChangeListener(
                            "SelectedFileChangedProperty",
                            new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent e)
                        {
                            updateXferButtonsView();
                        }
                    });
                    // Each directory change is recorded on the connected peer's storage as its
                    // last visited directory.
                    rightChooser.addPropertyChangeListener(
                            "directoryChanged",
                            new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent e)
                        {
                            saveLastDir(
                                    connPanel.getConnectorPeer(false));
                        }
                    });
                    // Records the starting directory as well, not only later changes.
                    saveLastDir(connPanel.getConnectorPeer(false));
                    updateXferButtonsView();
                    rightPanel.setCancelMessage(CANCEL_DURING_BUSY_MESSAGE);
                }
            }
        };
        // Runnable that does the remote path lookup off the event thread; its own flag lets a
        // cancel stop it before the lookup even when the connector has not yet marked itself
        // cancelled.
        class Setup implements Runnable
        {
            /**
             * Volatile because cancel runs on the event thread while run reads the flag on the
             * setup thread.
             */
            private volatile boolean mCanceled;

            void cancel()
            {
                mCanceled = true;
            }

            @Override
            public void run()
            {
                try
                {
                    if (mCanceled || connector.isCanceled())
                    {
                        return;
                    }
                    rightChooser.setupRemotePath(
                            connPanel.getConnectorPeer(false).getStorage()
                                    .getEffectiveTgtDir());
                }
                finally
                {
                    // In the finally block, so the UI is settled whether setup succeeded, threw or
                    // returned early.
                    try
                    {
                        // Thread.interrupted also clears the flag; an interrupt comes from
                        // fu.cancel(true) in the overlay's cancel handler, and then after is
                        // skipped. invokeAndWait blocks this thread until after has run, and its
                        // exceptions are logged below.
                        if (!Thread.interrupted())
                        {
                            SwingUtilities.invokeAndWait(after);
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.error(e.getLocalizedMessage(), e);
                    }
                }
            }
        };
        final Setup setup = new Setup();
        // Wraps Setup so that cancelling the future also sets Setup's own flag; this covers a task
        // that has already started, where interruption alone would not stop setupRemotePath.
        class FutureSetup extends FutureTask<Void>
        {
            private final Setup mSetup;

            FutureSetup(Setup pSetup)
            {
                super(pSetup, null);
                mSetup = pSetup;
            }

            @Override
            public boolean cancel(boolean pMayInterrupt)
            {
                mSetup.cancel();
                return super.cancel(pMayInterrupt);
            }
        };
        final FutureSetup fu = new FutureSetup(setup);
        rightPanel.removeCard(rightChooser);
        // The overlay's cancel button stops everything at once: the chooser's pending work, the
        // connector, and the setup future with interruption.
        rightPanel.setGlassPane(BUSY_MESSAGE, 0.1f, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                if (evt.getActionCommand().equals("Cancel GlassPane"))
                {
                    rightChooser.requestCancel();
                    e.getSource().cancel();
                    fu.cancel(true);
                }
            }
        });
        rightPanel.setGlassVisible(true);
        rightPanel.repaint();
        // A dedicated named thread whose only task is the future.
        Thread t = new Thread(fu, "scp-remote-init");
        t.start();
    }

    /**
     * Same flow as a disconnect, but the peer is not stored back, since no session ran.
     */
    private void handleConnectionFailed(IConnector.ConnectorEvent e)
    {
        JOptionPane.showMessageDialog(getTopLevelAncestor(),
                Messages.getMessage("ChoosersViewPanel.failed-to-connect.error", //$NON-NLS-1$
                        e.getSource().getRemoteHost().getHost(), e.getError()),
                Messages.getString(
                        "ChoosersViewPanel.failed-to-connect.error.title"), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
        showConnectionsPanel();
    }

    /**
     * A STARTING event that arrives while the overlay is already showing only changes its message,
     * using the alternate wording with host and port as separate values. Otherwise a new overlay
     * is raised, and its cancel button cancels the connector.
     */
    private void handleConnectionStarting(IConnector.ConnectorEvent e)
    {
        IConnector connector = e.getSource();
        RemoteHost remoteHost = connector.getRemoteHost();
        if (rightPanel.isGlassVisible())
        {
            rightPanel.setMessage(Messages.getMessage(
                    "ChoosersViewPanel.connecting-to.alternate.label", //$NON-NLS-1$
                    remoteHost.getHost(), "" + remoteHost.getPort()));
        }
        else
        {
            String host = remoteHost.getHost();
            // The port is appended only when valid, so with port 22 the label reads host plus
            // ':22', and with an invalid port it shows the host alone.
            if (ValidationUtils.isPortValid(remoteHost.getPort()))
            {
                host += ":" + remoteHost.getPort();
            }
            rightPanel.setGlassPane(Messages.getMessage(
                    "ChoosersViewPanel.connecting-to.label", host), //$NON-NLS-1$
                    0.1f, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    if (evt.getActionCommand().equals("Cancel GlassPane"))
                    {
                        e.getSource().cancel();
                    }
                }
            });
            rightPanel.setGlassVisible(true);
        }
    }

    /**
     * Refreshes the cached selection from the selected chooser and enables decrypt only when at
     * least one selected local file has the env suffix. It then updates the transfer buttons and
     * notifies listeners.
     */
    private void handleFileSelectionChanged()
    {
        selectedFiles = selectedChooser.getSelectedFiles();
        boolean enable = false;
        if (selectedFiles.length > 0 && !selectedChooser.isRemote())
        {
            // A name must be longer than the suffix and end with it: 'a.solrafen-env' has length
            // 14 against 13, and lastIndexOf returns 1, which equals 14 - 13, so it counts; the
            // bare name '.solrafen-env' fails the length test.
            final int exLen = ".solrafen-env".length();
            for (File f : selectedFiles)
            {
                if (f.getName().length() > exLen
                        && f.getName().lastIndexOf(".solrafen-env")
                            == f.getName().length() - exLen)
                {
                    enable = true;
                    break;
                }
            }
        }
        // A remote selection always disables decrypt, which matches the decrypt menu item being
        // hidden for remote choosers.
        actionMap.get("decryptSelectedFiles").setEnabled(enable); //$NON-NLS-1$
        updateXferButtonsView();
        fireFileSelectionChanged(selectedChooser);
    }

    /**
     * Runs on every status change of every job, but acts only on COMPLETE and ERROR. The
     * destination of the job's current transfer is tested as a substring of the directory shown on
     * the receiving side, and that chooser is rescanned on a match. For example, with
     * '/data/in/sub' shown and destination '/data/in' it rescans, but with '/data' shown it does
     * not.
     */
    private void handleJobStatusChange(PropertyChangeEvent evt)
    {
        Job.Status status = (Job.Status) evt.getNewValue();
        if (status == Job.Status.COMPLETE
                || status == Job.Status.ERROR)
        {
            XferJob job = (XferJob) evt.getSource();
            Xfer xfer = job.getCurrentXfer();
            // A job without a current transfer has no destination to compare.
            if (xfer == null)
            {
                return;
            }
            String destParent = FileUtils.toUnixPath(
                    XferJob.getDestPathString(xfer));
            String destinationPath = job.isUpload()
                    ? rightChooser.getCurrentDirectory().getPath()
                    : leftChooser.getCurrentDirectory().getPath();
            // Both paths are in Unix form so the substring test compares like with like.
            destinationPath = FileUtils.toUnixPath(destinationPath);
            // An upload rescan also needs a live connection, since only then does the right
            // chooser list remote files.
            if (job.isUpload() && isConnected()
                    && destinationPath.contains(destParent))
            {
                rightChooser.rescanCurrentDirectory();
            }
            else if (!job.isUpload() && destinationPath.contains(destParent))
            {
                leftChooser.rescanCurrentDirectory();
            }
        }
    }

    /**
     * Which mouse event counts as the popup trigger depends on the platform, some on press and
     * others on release, so both the press and release handlers check it.
     */
    private void handleMousePressedDelayed(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopup(e);
        }
        else
        {
            updateSelection(e);
        }
    }

    /**
     * Mirrors the press handler for platforms that trigger popups on release.
     */
    private void handleMouseReleasedDelayed(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopup(e);
        }
        else
        {
            updateSelection(e);
        }
    }

    /**
     * Restores the arrow over a button, since otherwise the divider's resize cursor would still
     * show.
     */
    private void handleSendLeftButtonMouseEntered(MouseEvent e)
    {
        splitPaneDivider.setCursor(Cursor.getDefaultCursor());
    }

    private void handleSendRightButtonMouseEntered(MouseEvent e)
    {
        splitPaneDivider.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * The divider shows the resize cursor until the pointer enters one of the transfer buttons it
     * holds.
     */
    private void handleSplitPaneDividerMouseEntered(MouseEvent e)
    {
        splitPaneDivider.setCursor(
                Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
    }

    /**
     * Order matters here: the action map must exist before initGUI, whose split pane looks up the
     * transfer actions, and the components must exist before resources are injected and before the
     * divider width is taken from a button.
     */
    private void init()
    {
        actionMap = Application.getInstance().getContext()
                .getActionMap(this);
        xferManager = Context.getXferManager();
        // Existing jobs are hooked now; the manager listener below covers jobs added or removed
        // later.
        Collection<Job> jobs = xferManager.getJobs();
        for (Job job : jobs)
        {
            job.addPropertyChangeListener("status", jobListener);
        }
        xferManager.addXferManagerListener(new XferManager.XferManagerListener()
        {
            @Override
            public void xferManagerJobAdded(XferManager.XferManagerEvent e)
            {
                e.getJob().addPropertyChangeListener("status",
                        jobListener);
            }

            @Override
            public void xferManagerJobRemoved(XferManager.XferManagerEvent e)
            {
                e.getJob().removePropertyChangeListener("status",
                        jobListener);
            }
        });
        // Session listener that rescans the source side when a transfer completes; see
        // XferCompletedListener.
        xferManager.addXferSessionEventListener(new XferCompletedListener());
        // Hot folder creation is offered only when the hot folder configuration can be written.
        actionMap.get("newHotFolder") //$NON-NLS-1$
            .setEnabled(Environment.isHotFolderConfWritable());
        initGUI();
        // The placeholder remote chooser from initGUI is released at once; isConnected and the
        // button logic still read the field until a connection replaces it.
        rightChooser.destroy();
        // The left overlay is prepared without a cancel handler; a BusyListener shows and hides it
        // as the chooser's Rescanning property changes.
        leftPanel.setGlassPane(BUSY_MESSAGE, 0.1f, null);
        Context.getEventBus().register(mConnectorEventHandler);
        // Injection comes after initGUI so that named components such as the transfer buttons
        // exist to receive their resources.
        Application.getInstance().getContext().getResourceMap(
                ChoosersViewPanel.class).injectComponents(this);
        // The divider is as wide as a button plus the margin on each side; for example, a 24 pixel
        // button with a 4 pixel margin gives a 32 pixel divider.
        splitPane.setDividerSize(
                xferLeftButton.getPreferredSize().width
                + LookAndFeel.RELATED_MARGIN * 2);
        // This toolkit-wide listener sees mouse events from every window, not just this panel; the
        // handlers then filter them by which chooser the component belongs to.
        getToolkit().addAWTEventListener(new AWTEventListener() {
            @Override
            public void eventDispatched(final AWTEvent e)
            {
                handleAllMouseEvents(e);
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
        // Opens the local chooser at the directory remembered in the UI configuration.
        leftChooser.setCurrentDirectory(
                new File(Context.getUiConf().getLastLocalDirectory()));
        leftPopup = buildPopupMenu(leftChooser);
        // Starts with the left chooser selected and computes the initial action state from its
        // selection.
        selectedChooser = leftChooser;
        leftChooser.setSelected(true);
        handleFileSelectionChanged();
    }

    /**
     * Builds the split pane with the local chooser on the left, and on the right a card panel
     * holding the connection list and a placeholder remote chooser.
     */
    private void initGUI()
    {
        this.setLayout(new BorderLayout());
        {
            splitPane = new MySplitPane();
            this.add(splitPane);
            splitPane.setName("splitPane");
            // Extra space on resize is split equally between the two panes.
            splitPane.setResizeWeight(.5);
            splitPane.setBorder(BorderFactory.createEmptyBorder());
            {
                leftPanel = new GlassWrapperPanel();
                // Zero preferred and minimum sizes let the divider be dragged all the way to
                // either edge.
                leftPanel.setPreferredSize(new java.awt.Dimension(0, 0));
                leftPanel.setMinimumSize(new java.awt.Dimension(0, 0));
                splitPane.setLeftComponent(leftPanel);
                leftChooser = new ScpFileChooser(true);
                mLeftTransferHandler.setTransferHandlerFor(leftChooser);
                leftChooser.setName("leftChooser");
                leftChooser.addPropertyChangeListener(
                        "SelectedFileChangedProperty",
                        new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent e)
                    {
                        updateXferButtonsView();
                    }
                });
                // No connector is given, so the local chooser's busy overlay is never suppressed
                // by a cancellation.
                leftChooser.addPropertyChangeListener(
                        "Rescanning",
                        new BusyListener(null, leftPanel));
                leftPanel.addCard(leftChooser, leftChooser.getName());
            }
            {
                rightPanel = new GlassWrapperPanel();
                rightPanel.setPreferredSize(new java.awt.Dimension(0, 0));
                rightPanel.setMinimumSize(new java.awt.Dimension(0, 0));
                splitPane.setRightComponent(rightPanel);
                {
                    connPanel = new ConnPanel();
                    connPanel.setName("savedConnectionsPanel");
                    // Selecting peers can enable disconnected transfers, so the buttons are
                    // refreshed on every selection change.
                    connPanel.addListSelectionListener(new ListSelectionListener() {
                        @Override
                        public void valueChanged(ListSelectionEvent e)
                        {
                            updateXferButtonsView();
                        }
                    });
                    rightPanel.addCard(connPanel, connPanel.getName());
                }
                {
                    rightChooser = new ScpFileChooser(false);
                    mRightTransferHandler.setTransferHandlerFor(rightChooser);
                    rightChooser.setName("rightChooser");
                    rightPanel.addCard(rightChooser, rightChooser.getName());
                }
            }
        }
    }

    /**
     * True only when the current remote chooser has a connector and that connector reports it is
     * connected.
     */
    public boolean isConnected()
    {
        IConnector c = rightChooser.getConnector();
        return c != null && c.isConnected();
    }

    /**
     * Fills in credentials for a server location, prompting when needed, and returns false when
     * the user cancels or the key cannot be used. A user and password already on the location win.
     * Otherwise public key peers are asked for their key passphrase if the key needs one, and
     * password peers with a blank user or password get a login dialog. Peers with stored
     * credentials pass through every branch and return true with the location unchanged.
     */
    private boolean maybePromptForAuthentication(Peer pPeer,
            RemoteFileTransferLocation pRemote)
    {
        if (pRemote.getUser().length() > 0
                && pRemote.getPassword().length() > 0)
        {
            // all good
        }
        else if (pPeer.isPublicKeyAuth())
        {
            // Key authentication without a key pair cannot proceed, so the error is shown and the
            // transfer is dropped.
            if (pPeer.getKeyPair() == null)
            {
                String message = Messages.getString(
                        "ChoosersViewPanel.key-required.error"); //$NON-NLS-1$
                ViewUtils.logAndShowError(LOGGER, this, message);
                return false;
            }
            PassphraseDialog passphraseDialog = getPassphraseDialog();
            try
            {
                // Loading the key can fail, for example on an unreadable key file; the error is
                // shown and false returned.
                passphraseDialog.setKeyPair(pPeer.getKeyPair());
            }
            catch (Exception e)
            {
                ViewUtils.logAndShowError(LOGGER,
                        getTopLevelAncestor(),
                        Messages.getMessage(
                                "ChoosersViewPanel.key-access.error", //$NON-NLS-1$
                                e.getLocalizedMessage()),
                        e);
                return false;
            }
            if (passphraseDialog.needPassphrase())
            {
                passphraseDialog.setTitle(Messages.getMessage(
                        "ChoosersViewPanel.passphrase-dialog.title", //$NON-NLS-1$
                        pPeer.getDisplayName(),
                        PassphraseDialog.DEFAULT_TITLE));
                if (!passphraseDialog.showDialog())
                {
                    return false;
                }
                if (pRemote != null)
                {
                    // The entered passphrase is stored as the location's password.
                    pRemote.setPassword(passphraseDialog.getPassphrase());
                }
            }
        }
        else if (pPeer.getUser().length() == 0
                || pPeer.getPass().length() == 0)
        {
            final PassDialog passDialog = getPassDialog();
            passDialog.setTitle(Messages.getMessage(
                    "ChoosersViewPanel.pass-dialog.title", //$NON-NLS-1$
                    pPeer.getDisplayName(), PassDialog.DEFAULT_TITLE));
            // The third argument is true when the peer already has a stored password.
            passDialog.showDialog(pPeer.getUser(), pPeer.getPass(),
                    pPeer.getPass().length() != 0);
            if (!passDialog.isOK())
            {
                return false;
            }
            // Choosing to remember writes the credentials to the peer, the peer manager and the
            // hot folder configuration; otherwise they apply to this transfer only.
            if (passDialog.isRememberLogin())
            {
                pPeer.setUser(passDialog.getUser());
                pPeer.setPass(passDialog.getPassword());
                peerManager.updatePeer(pPeer);
                Helpers.saveHotFolderConf();
            }
            if (pRemote != null)
            {
                pRemote.setUser(passDialog.getUser());
                pRemote.setPassword(passDialog.getPassword());
            }
        }
        return true;
    }

    /**
     * Creates a hot folder job between the local side and a peer after checking that peers exist
     * and one is selected. Whether the left chooser is the selected one is passed to the job, and
     * the job's isUpload then picks the default rate. The job is saved only when the dialog is
     * accepted and the manager accepts it.
     */
    public void newHotFolder()
    {
        if (peerManager.getSize() == 0)
        {
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
                    Messages.getString(
                        "ChoosersViewPanel.new-hot-folder.no-connection.error"), //$NON-NLS-1$
                    Messages.getString("ChoosersViewPanel.error.dialog.title"), //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        Peer peer = connPanel.getConnectorPeer(true);
        if (peer == null)
        {
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
                    Messages.getString(
                        "ChoosersViewPanel.new-hot-folder.no-connection-selected.error"), //$NON-NLS-1$
                    Messages.getString("ChoosersViewPanel.error.dialog.title"), //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        MyHotFolderJob job = new MyHotFolderJob(Context.getHotFolderManager(),
                xferManager.getFaspManager(), peer,
                selectedChooser == leftChooser, Context.getMailer());
        // Peers without their own speed setting get the user's default rate for the job's
        // direction and a zero minimum.
        if (!peer.isOverrideGlobalSpeed())
        {
            UserPref prefs = Context.getUserPrefs();
            job.setTargetKbps(job.isUpload()
                    ? prefs.getDefaultTargetUpKbps()
                    : prefs.getDefaultTargetDownKbps());
            job.setMinimumKbps(0L);
        }
        // The remote endpoint comes from the live chooser only when it is connected, and otherwise
        // from the selected peer's target directory.
        setHotFolderEndpoints(job, leftChooser, rightChooser.isConnected()
                ? rightChooser : null);
        HotFolderDialog hfdlg = Context.getHotFolderDialog();
        hfdlg.showNewDialog(job);
        if (hfdlg.isOK() && xferManager.addHotFolderJob(job))
        {
            Helpers.hotFolderCreated(job);
            Helpers.saveHotFolderConf();
            Context.doRefreshHotFolderStatsAction(this, 2000L);
        }
    }

    public void removeChooserSelectionListener(ChoosersListener l)
    {
        listenerList.remove(ChoosersListener.class, l);
    }

    /**
     * Stores the remote chooser's current path on the given peer's storage; nothing is stored
     * while the chooser has no directory.
     */
    private void saveLastDir(Peer peer)
    {
        File dir = rightChooser.getCurrentDirectory();
        if (dir != null)
        {
            peer.getStorage().setLastVisitedDir(
                    rightChooser.getCurrentDirectory().getPath());
        }
    }

    /**
     * Download started from a button or the menu: when connected it takes the remote selection;
     * when not, it passes null files, and sendDisconnected builds sources from each selected
     * peer's target directory instead.
     */
    void sendLeft(boolean pAdvanced)
    {
        sendLeft(isConnected() ? rightChooser.getSelectedFiles() : null, null,
                pAdvanced, false);
    }

    /**
     * Covers the whole window with its glass pane and the wait cursor; the empty listener swallows
     * clicks until stopBusyCursor undoes each step.
     */
    private void startBusyCursor()
    {
        RootPaneContainer root
                = (RootPaneContainer) getTopLevelAncestor();
        Component glassPane = root.getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        glassPane.addMouseListener(busyMouseAdaptor);
        glassPane.setVisible(true);
    }

    /**
     * Checks and completes each order in turn: fills in credentials, shows the advanced dialog if
     * asked, checks the command length, then submits the order. The first failure stops the loop
     * and returns false, and orders already submitted stay submitted. If any submitted order was
     * scheduled, the saved order list is written once at the end.
     */
    private boolean submitOrders(Peer pPeer,
            XferJobOrder[] pOrders,
            Connector pConnector,
            boolean pAdvanced)
    {
        final String errorTitleKey = "ChoosersViewPanel.error.dialog.title"; //$NON-NLS-1$
        boolean scheduled = false;
        for (XferJobOrder order : pOrders)
        {
            String noFilesErrorKey = order.isUpload()
                    ? "ChoosersViewPanel.send-right.no-files.error" //$NON-NLS-1$
                    : "ChoosersViewPanel.send-left.no-files.error"; //$NON-NLS-1$
            // An order with no source paths is rejected with the message for its direction.
            if (order.getSource().getPaths().isEmpty())
            {
                String message = Messages.getString(noFilesErrorKey);
                String title = Messages.getString(errorTitleKey);
                JOptionPane.showMessageDialog(getTopLevelAncestor(), message,
                        title, JOptionPane.ERROR_MESSAGE);
                return false;
            }
            RemoteFileTransferLocation server = order.getServerLocation();
            // Credentials are chosen in this order: cloud hosts always go through the prompt, a
            // token in the transfer parameters switches to key authentication, a missing connector
            // prompts from the peer, and a live connector lends its own user and password.
            if (pConnector != null
                    && pConnector.getRemoteHost() instanceof CloudBaseHost)
            {
                if (!maybePromptForAuthentication(pPeer, server))
                {
                    return false;
                }
            }
            else if (order.getXferParams().token != null
                    && order.getXferParams().token.length() >= 1)
            {
                // Transfer with token authorization
                server.setSshKeyAuth(true);
                // A token transfer authenticates by SSH key, using the identities supplied by the
                // environment instead of the peer's password.
                server.setPassword("<TOKEN_AUTH_PASSWORD>");
                server.setIdentity(Environment.getSshKeyTokenAuth());
                server.setIdentities(new String[] {
                        Environment.getSshRsaKeyTokenAuth()});
            }
            else if (pConnector == null)
            {
                if (!maybePromptForAuthentication(pPeer,
                        order.getServerLocation()))
                {
                    return false;
                }
            }
            else
            {
                server.setUser(pConnector.getUser());
                server.setPassword(pConnector.getPassword());
            }
            // The advanced dialog lets the user edit or cancel this order; a cancel also stops
            // every remaining order.
            if (pAdvanced)
            {
                if (!showTransferDialog(order))
                {
                    return false;
                }
            }
            try
            {
                // Make sure the command line is small enough to be exec()ed
                // before adding the job order, as otherwise we will end up
                // adding a job which immediately errors.
                ProcessUtils.commandStringFromArray(order.buildCommand(65535,
                        order.getJobId()));
            }
            catch (ProcessCommandLengthException e)
            {
                LOGGER.error(e.getLocalizedMessage(), e);
                ViewUtils.logAndShowError(LOGGER, getTopLevelAncestor(),
                        TOO_MANY_FILES_ERROR_MESSAGE);
                return false;
            }
            catch (FaspManagerException e)
            {
                // A FaspManagerException while building the command is shown with its own message
                // instead of the too-many-files message.
                JOptionPane.showMessageDialog(getTopLevelAncestor(),
                        e.getLocalizedMessage(),
                        Messages.getString(errorTitleKey),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
            xferManager.submitJobOrder(order);
            // Remembers whether any order was scheduled, so the save happens once rather than for
            // each order.
            scheduled = scheduled || order.isScheduled();
        }
        if (scheduled)
        {
            Helpers.saveXferJobOrders(getTopLevelAncestor());
        }
        return true;
    }

    private void stopBusyCursor()
    {
        RootPaneContainer root
                = (RootPaneContainer) getTopLevelAncestor();
        Component glassPane = root.getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        glassPane.removeMouseListener(busyMouseAdaptor);
        glassPane.setVisible(false);
    }

    /**
     * Peers with a URL need network calls to fetch transfer specs, so those sends run on a worker
     * behind a busy cursor; all others run directly on the calling thread.
     */
    private void sendLeft(File pSelectedFiles[], File pDest, boolean pAdvanced,
            boolean pForceDeleteAfterTransfer)
    {
        if (sendWillBlock())
        {
            startBusyCursor();
            XferWorker worker = new XferWorker(pSelectedFiles,
                pDest, pAdvanced, pForceDeleteAfterTransfer, false);
            worker.execute();
        }
        else
        {
            sendLeftImpl(pSelectedFiles, pDest, pAdvanced,
                pForceDeleteAfterTransfer);
        }
    }

    /**
     * Same split as the download path, with the worker told this is an upload.
     */
    private void sendRight(File pSelectedFiles[], File pDest, boolean pAdvanced,
            boolean pForceDeleteAfterTransfer)
    {
        if (sendWillBlock())
        {
            startBusyCursor();
            XferWorker worker = new XferWorker(pSelectedFiles,
                pDest, pAdvanced, pForceDeleteAfterTransfer, true);
            worker.execute();
        }
        else
        {
            sendRightImpl(pSelectedFiles, pDest, pAdvanced,
                pForceDeleteAfterTransfer);
        }
    }

    /**
     * Turns a selection into job orders for one peer, or returns null after showing an error if
     * the peer is invalid or the node setup fails. A peer with a URL asks the node for transfer
     * specs and gets one order per returned spec. Other downloads from a live host use the host's
     * transfer paths, and everything else gets a single order from the files as given.
     */
    private XferJobOrder[] createOrders(RemoteHost remoteHost,
            final boolean isUpload,
            Peer peer,
            String pDestPath,
            boolean pAdvanced,
            boolean pForceDeleteAfterTransfer,
            File pSelectedFiles[])
    {
        final ArrayList<XferJobOrder> orders = new ArrayList<XferJobOrder>();
        final ValidationResult validationResult =
                new PeerValidator().validate(peer);
        // Only ERROR severity blocks the send; warnings alone pass.
        if (!validationResult.isEmpty()
                && validationResult.getSeverity() == Severity.ERROR)
        {
            ViewUtils.logAndShowError(LOGGER, getTopLevelAncestor(),
                    peer.getDisplayName(), validationResult.getMessagesText());
            return null;
        }
        if (peer.getUrl() != null)
        {
            try
            {
                // The cast expects any host passed in for a URL peer to be a node host; with null,
                // a new node host is created and connected just for this call.
                AsNodeHost nodeHost = (AsNodeHost) remoteHost;
                if (nodeHost == null)
                {
                    nodeHost = CxnUtils.createNodeHost(peer);
                    nodeHost.connect(null);
                }
                // Each file's destination is the target directory joined with its name; for
                // example, '/in' and 'a.txt' give '/in/a.txt'.
                String[] sourcePaths = new String[pSelectedFiles.length];
                String[] destPaths = new String[pSelectedFiles.length];
                boolean sourceHasSubdir = false;
                for (int i = 0; i < pSelectedFiles.length; i++)
                {
                    final File file = pSelectedFiles[i];
                    sourcePaths[i] = FileUtils.toUnixPath(file.getPath());
                    // Any directory in the selection sets sourceHasSubdir, which is passed along
                    // with the spec request.
                    if (file.isDirectory())
                    {
                        sourceHasSubdir = true;
                    }
                    destPaths[i] = FileUtils.unixPathFromParts(
                            new String[] { pDestPath, file.getName() });
                }
                // Delete-source is set here only for downloads: an unset or OFF setting on the
                // peer becomes FILES when deletion is forced.
                DeleteSource delSrc = null;
                if (!isUpload)
                {
                    delSrc = peer.getDeleteSource();
                    if ((delSrc == null || delSrc == DeleteSource.OFF)
                        && pForceDeleteAfterTransfer)
                    {
                        delSrc = DeleteSource.FILES;
                    }
                }
                final NodeTransferSpec spec = nodeHost.fetchXferSpecs(
                        isUpload,
                        pDestPath,
                        destPaths,
                        sourcePaths,
                        delSrc,
                        sourceHasSubdir);
                for (Transfer.TransferSpec transferSpec
                        : spec.getTransferSpecs())
                {
                    orders.add(Helpers.createNodeJobOrder(
                            isUpload,
                            Peer.UNSAVED_LOCAL_PEER,
                            peer,
                            transferSpec.getTransferSpecInfo(),
                            sourcePaths,
                            pDestPath,
                            spec.getPermissions()));
                }
            }
            catch (Exception e)
            {
                ViewUtils.logAndShowError(LOGGER, getTopLevelAncestor(), e);
                return null;
            }
        }
        else if (remoteHost != null && !isUpload)
        {
            String sourcePaths[] = remoteHost.getTransferPaths(
                            pSelectedFiles);
            orders.add(Helpers.createJobOrder(
                    isUpload, Peer.UNSAVED_LOCAL_PEER, peer, pDestPath,
                    sourcePaths));
        }
        else
        {
            orders.add(Helpers.createJobOrder(
                    isUpload, Peer.UNSAVED_LOCAL_PEER, peer, pDestPath,
                    pSelectedFiles));
        }
        // Forced deletion overrides every order's parameters after creation, uploads and node
        // orders included.
        if (pForceDeleteAfterTransfer)
        {
            for (XferJobOrder order : orders)
            {
                order.getXferParams().deleteSource = DeleteSource.FILES;
            }
        }
        // Copies the live host's multichunk support onto the peer; disconnected sends pass no host
        // and leave the peer unchanged.
        if (remoteHost != null && peer != null)
        {
            peer.setMultichunkSupported(
                    remoteHost.isMultichunkSupported());
        }
        return orders.toArray(new XferJobOrder[orders.size()]);
    }

    /**
     * Downloads go into the drop target or, without one, the left chooser's current directory, as
     * a Unix-style path.
     */
    private void sendLeftImpl(File pSelectedFiles[], File pDest,
            boolean pAdvanced, boolean pForceDeleteAfterTransfer)
    {
        final String destPath = FileUtils.toUnixPath(
                pDest == null ? leftChooser.getCurrentDirectory().getPath()
                        : pDest.getPath());
        if (isConnected())
        {
            sendConnected(false, pSelectedFiles, destPath, pAdvanced,
                pForceDeleteAfterTransfer);
        }
        else
        {
            sendDisconnected(false, pSelectedFiles, destPath, pAdvanced,
                pForceDeleteAfterTransfer);
        }
    }

    /**
     * When connected, the destination is the host's transfer path for the drop target or for the
     * remote current directory; when not, destPath stays null because sendDisconnected uses each
     * peer's own target directory.
     */
    private void sendRightImpl(File pSelectedFiles[], File pDest,
            boolean pAdvanced, boolean pForceDeleteAfterTransfer)
    {
        String destPath = null;
        if (isConnected())
        {
            Connector connector = (Connector) rightChooser.getConnector();
            RemoteHost remoteHost = connector.getRemoteHost();
            // Remote choosers hold RemoteFile entries, which the cast relies on.
            destPath = remoteHost.getTransferPath(
                    (RemoteFile) (pDest == null ? rightChooser
                            .getCurrentDirectory() : pDest));
            sendConnected(true, pSelectedFiles, destPath, pAdvanced,
                pForceDeleteAfterTransfer);
        }
        else
        {
            sendDisconnected(true, pSelectedFiles, destPath, pAdvanced,
                pForceDeleteAfterTransfer);
        }
    }

    /**
     * True when any peer the send would use has a URL, since those sends contact the node before
     * submitting. For example, two selected peers with one URL gives true, and an empty selection
     * gives false.
     */
    boolean sendWillBlock()
    {
        final Peer peers[];
        if (isConnected())
        {
            peers = new Peer[] { connPanel.getConnectorPeer(false) };
        }
        else
        {
            peers = connPanel.getSelectedPeers();
        }
        for (Peer peer : peers)
        {
            if (peer.getUrl() != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends through the live connection: it rejects an empty selection, lets the remote host
     * validate the destination for uploads or the sources for downloads, then builds and submits
     * orders for the connected peer.
     */
    private void sendConnected(boolean pUpload,
            File pSelectedFiles[],
            String pDestPath,
            boolean pAdvanced,
            boolean pForceDeleteAfterTransfer)
    {
        final String errorTitleKey = "ChoosersViewPanel.error.dialog.title"; //$NON-NLS-1$
        final String noFilesErrorKey = pUpload
                ? "ChoosersViewPanel.send-right.no-files.error" //$NON-NLS-1$
                : "ChoosersViewPanel.send-left.no-files.error"; //$NON-NLS-1$
        // Both callers pass a path when connected, so null here would mean a caller bypassed the
        // connected check.
        assert pDestPath != null;
        if (pSelectedFiles == null || pSelectedFiles.length == 0)
        {
            String message = Messages.getString(noFilesErrorKey);
            String title = Messages.getString(errorTitleKey);
            JOptionPane.showMessageDialog(getTopLevelAncestor(), message, title,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        Connector connector = (Connector) rightChooser.getConnector();
        RemoteHost remoteHost = connector.getRemoteHost();
        try
        {
            if (pUpload)
            {
                remoteHost.validateTransfer(pDestPath);
            }
            else
            {
                remoteHost.validateTransfer(pSelectedFiles);
            }
        }
        catch (Exception e)
        {
            ViewUtils.logAndShowError(LOGGER,
                    getTopLevelAncestor(),
                    e.getLocalizedMessage(), e);
            return;
        }
        final Peer peer = connPanel.getConnectorPeer(false);
        XferJobOrder orders[] = createOrders(
                remoteHost, pUpload, peer, pDestPath,
                pAdvanced,
                pForceDeleteAfterTransfer, pSelectedFiles);
        if (orders == null)
        {
            return;
        }
        submitOrders(peer, orders, connector, pAdvanced);
    }

    /**
     * Sends to every selected peer without an open connection. All peers are checked for a host
     * and all orders are built before any is submitted, so one bad peer stops the whole send;
     * submission then stops at the first peer whose orders fail.
     */
    private void sendDisconnected(boolean pUpload,
            File pSelectedFiles[],
            String pDestPath,
            boolean pAdvanced,
            boolean pForceDeleteAfterTransfer)
    {
        final String errorTitleKey = "ChoosersViewPanel.error.dialog.title"; //$NON-NLS-1$
        final String noConnectorErrorKey = pUpload
                ? "ChoosersViewPanel.send-right.no-connection.error" //$NON-NLS-1$
                : "ChoosersViewPanel.send-left.no-connection.error"; //$NON-NLS-1$
        final String noHostErrorKey = pUpload
                ? "ChoosersViewPanel.send-right.no-host.error" //$NON-NLS-1$
                : "ChoosersViewPanel.send-left.no-host.error"; //$NON-NLS-1$
        Peer[] peers = connPanel.getSelectedPeers();
        if (peers.length == 0)
        {
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
                    Messages.getString(noConnectorErrorKey),
                    Messages.getString(errorTitleKey),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        for (Peer peer : peers)
        {
            if (peer.getHost().length() == 0)
            {
                JOptionPane.showMessageDialog(getTopLevelAncestor(),
                        Messages.getMessage(noHostErrorKey,
                                peer.getDisplayName()),
                        Messages.getString(errorTitleKey),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        XferJobOrder[][] orders = new XferJobOrder[peers.length][];
        for (int i = 0; i < peers.length; i++)
        {
            Peer peer = peers[i];
            // Uploads send the selection to each peer's target directory, while downloads fetch
            // each peer's target directory into pDestPath; with two peers, a download brings two
            // remote directories into the same local folder.
            File sourceFiles[] = pUpload
                    ? pSelectedFiles
                    : new File[]
                        {
                            new File(peer.getStorage().getEffectiveTgtDir())
                        };
            String destPath = pUpload
                    ? peer.getStorage().getEffectiveTgtDir()
                    : pDestPath;
            orders[i] = createOrders(null, pUpload, peer, destPath,
                    pAdvanced,
                    pForceDeleteAfterTransfer, sourceFiles);
            if (orders[i] == null)
            {
                return;
            }
        }
        for (int i = 0; i < peers.length; i++)
        {
            if (!submitOrders(peers[i], orders[i], null, pAdvanced))
            {
                return;
            }
        }
    }

    /**
     * Upload started from a button or the menu, using the local selection and the current remote
     * or peer target.
     */
    void sendRight(boolean pAdvanced)
    {
        sendRight(leftChooser.getSelectedFiles(), null, pAdvanced, false);
    }

    /**
     * On each side a selected directory wins over the current directory, so a selected plain file
     * falls back to the directory being viewed.
     */
    private void setHotFolderEndpoints(MyHotFolderJob job,
            ScpFileChooser local, ScpFileChooser remote)
    {
        // Set local path endpoint.
        File file = local.getSelectedFile();
        if (file == null || !file.isDirectory())
        {
            // If no directory is selected, then use the current local
            // directory.
            file = local.getCurrentDirectory();
        }
        job.setLocalPath(FileUtils.toUnixPath(file.getPath()));
        // Set remote path endpoint.
        if (remote == null)
        {
            // Without a connected chooser, the remote path is the selected peer's target
            // directory, and with no peer selected it is left unset.
            Peer peer = connPanel.getSelectedPeer();
            if (peer != null)
            {
                job.setRemotePath(peer.getStorage().getEffectiveTgtDir());
            }
        }
        else
        {
            file = remote.getSelectedFile();
            if (file == null || !file.isDirectory())
            {
                // If no directory is selected, then use the current remote
                // directory.
                file = remote.getCurrentDirectory();
            }
            job.setRemotePath(FileUtils.toUnixPath(file.getPath()));
        }
    }

    /**
     * Called once after construction; the assert expects the peer manager not to have been set
     * before.
     */
    public void setPeerManager(PeerManager peerManager)
    {
        assert this.peerManager == null;
        this.peerManager = peerManager;
        connPanel.setPeerManager(peerManager);
        updateXferButtonsView();
    }

    /**
     * Returns the right pane to the connection list. Selection moves back to the left chooser
     * first, so no action keeps targeting the remote chooser; then that chooser is released and
     * the overlay hidden.
     */
    private void showConnectionsPanel()
    {
        if (leftChooser != selectedChooser)
        {
            selectedChooser = leftChooser;
            rightChooser.setSelected(false);
            leftChooser.setSelected(true);
            handleFileSelectionChanged();
            fireChooserChanged(selectedChooser);
        }
        rightPanel.showCard(connPanel.getName());
        if (rightChooser != null)
        {
            rightChooser.destroy();
        }
        updateXferButtonsView();
        rightPanel.setGlassVisible(false);
    }

    /**
     * @return true if the user clicked OK, false if CANCEL
     */
    private boolean showTransferDialog(XferJobOrder pOrder)
    {
        return XferDialog.getInstance(((Window) getTopLevelAncestor()), true)
                .showNewDialog(pOrder);
    }

    /**
     * The selection is updated first so the menu acts on the chooser under the pointer; clicks
     * outside both choosers, or in a chooser that forbids context actions, show nothing.
     */
    private void showPopup(MouseEvent e)
    {
        updateSelection(e);
        if (e.getComponent() == null)
        {
            return;
        }
        if (!SwingUtilities.isDescendingFrom(e.getComponent(), rightChooser)
                && !SwingUtilities.isDescendingFrom(e.getComponent(),
                        leftChooser))
        {
            return;
        }
        if (!selectedChooser.allowContextActions())
        {
            return;
        }
        FCPopupMenu popup = selectedChooser == rightChooser ? rightPopup
                : leftPopup;
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Switches selectedChooser when the click lands inside the other chooser, then refreshes state
     * if the chooser changed or its selection differs from the cached selectedFiles. Arrays.equals
     * compares element by element, so a click that leaves the same files selected in the same
     * order does nothing further, though the chooser's actions are always updated.
     */
    private void updateSelection(MouseEvent e)
    {
        boolean chooserChanged = false;
        if (e.getComponent() == null)
        {
            return;
        }
        if (rightChooser != selectedChooser
                && SwingUtilities.isDescendingFrom(e.getComponent(),
                        rightChooser))
        {
            selectedChooser = rightChooser;
            rightChooser.setSelected(true);
            leftChooser.setSelected(false);
            chooserChanged = true;
        }
        else if (leftChooser != selectedChooser
                && SwingUtilities.isDescendingFrom(e.getComponent(),
                        leftChooser))
        {
            selectedChooser = leftChooser;
            rightChooser.setSelected(false);
            leftChooser.setSelected(true);
            chooserChanged = true;
        }
        boolean selectionChanged = !Arrays.equals(selectedFiles,
                selectedChooser.getSelectedFiles());
        selectedChooser.updateActions();
        if (selectionChanged || chooserChanged)
        {
            handleFileSelectionChanged();
        }
        if (chooserChanged)
        {
            fireChooserChanged(selectedChooser);
        }
    }

    /**
     * Upload needs a local selection and either a live connection or selected peers that can all
     * connect. Download needs a remote selection when connected, or only connectable peers when
     * not, since disconnected downloads take each peer's target directory. For example, not
     * connected with one connectable peer and no local file gives download on and upload off.
     */
    private void updateXferButtonsView()
    {
        Peer[] peers = connPanel.getSelectedPeers();
        // A single peer that cannot connect disables peer-based sends for the whole selection.
        boolean canConnect = peers != null && peers.length > 0;
        for (Peer p : peers)
        {
            if (!p.canConnectForTransfer())
            {
                canConnect = false;
                break;
            }
        }
        boolean isConnected = isConnected();
        boolean xferRight = getLeftChooser().getSelectedFile() != null
                && (isConnected || canConnect);
        actionMap.get("xferRight").setEnabled(xferRight); //$NON-NLS-1$
        actionMap.get("advXferRight").setEnabled(xferRight); //$NON-NLS-1$
        boolean xferLeft = (isConnected && getRightChooser().getSelectedFile() != null)
                || (!isConnected && canConnect);
        actionMap.get("xferLeft").setEnabled(xferLeft); //$NON-NLS-1$
        actionMap.get("advXferLeft").setEnabled(xferLeft); //$NON-NLS-1$
        // The connection panel re-evaluates its own hot folder action alongside the transfer
        // buttons.
        connPanel.updateNewHotFolderAction();
    }

    /**
     * Runs a send off the event thread for node peers; done runs after the send finishes, even if
     * it threw, and clears the busy cursor.
     */
    private class XferWorker extends SwingWorker<Void, Void>
    {
        private File mSelectedFiles[];
        private File mDest;
        private boolean mAdvanced;
        private boolean mForceDeleteAfterTransfer;
        private boolean mIsUpload;

        XferWorker(File pSelectedFiles[], File pDest, boolean pAdvanced,
                boolean pForceDeleteAfterTransfer, boolean pIsUpload)
        {
            mSelectedFiles = pSelectedFiles;
            mDest = pDest;
            mAdvanced = pAdvanced;
            mForceDeleteAfterTransfer = pForceDeleteAfterTransfer;
            mIsUpload = pIsUpload;
        }

        @Override
        public Void doInBackground()
        {
            if (mIsUpload)
            {
                sendRightImpl(mSelectedFiles, mDest, mAdvanced,
                        mForceDeleteAfterTransfer);
            }
            else
            {
                sendLeftImpl(mSelectedFiles, mDest, mAdvanced,
                        mForceDeleteAfterTransfer);
            }
            return null;
        }

        @Override
        protected void done()
        {
            stopBusyCursor();
        }
    }

    /**
     * Rescans the side the files came from once a transfer completes, refreshing the source
     * listing.
     */
    private class XferCompletedListener
            implements XferManager.XferSessionEventListener
    {

        /**
         * Time of the last rescan in milliseconds, or -1 before the first one.
         */
        private long m_LastRescan = -1;

        /**
         * True when the viewed directory, in Unix form, equals the parent of any transferred path
         * as FileUtils computes it; false for a missing directory or an empty path list.
         */
        private boolean isDirectParent(File p_CurrDir, String[] p_Paths)
        {
            if (p_CurrDir == null
                    || p_Paths == null
                    || p_Paths.length == 0)
            {
                return false;
            }
            // Is the directory that is being viewed the immediate parent of the
            // files?
            String dir = FileUtils.toUnixPath(p_CurrDir.getAbsolutePath());
            for (String path : p_Paths)
            {
                if (dir.equals(FileUtils.getParentPath(path)))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void xferStatusChanged(XferManager.XferManagerEvent e)
        {
            // Only MyXferJob completions count; uploads are checked against the left chooser and
            // downloads against the right one.
            if (e.getJob() != null
                    && e.getJob().getStatus() == Job.Status.COMPLETE
                    && e.getJob() instanceof MyXferJob)
            {
                MyXferJob mjob = (MyXferJob) e.getJob();
                String[] srcPaths = XferJob.getUserSourcePaths(
                        mjob.getCurrentXfer());
                final ScpFileChooser fc = e.getJob().isUpload()
                        ? leftChooser : rightChooser;
                if (isDirectParent(fc.getCurrentDirectory(), srcPaths))
                {
                    // Only rescan when
                    // - we have not rescanned yet, or
                    // - it has been more than one second since we did.
                    if (m_LastRescan < 0
                            || System.currentTimeMillis() - m_LastRescan > 1000)
                    {
                        fc.rescanCurrentDirectory();
                        m_LastRescan = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Split pane whose divider holds the two transfer buttons in a vertical toolbar, centered by
     * glue above and below. It is built during the outer initGUI, so the outer actionMap must
     * already be set.
     */
    private class MySplitPane extends BorderlessDividerSplitPane
    {
        public MySplitPane()
        {
            initGUI();
        }

        private void initGUI()
        {
            splitPaneDivider = ui.getDivider();
            splitPaneDivider.setLayout(
                    new BoxLayout(splitPaneDivider, BoxLayout.PAGE_AXIS));
            splitPaneDivider.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    handleSplitPaneDividerMouseEntered(e);
                }
            });
            splitPaneDivider.add(Box.createVerticalGlue());
            JToolBar dividerToolBar = new JToolBar();
            dividerToolBar.setFloatable(false);
            dividerToolBar.setOrientation(JToolBar.VERTICAL);
            dividerToolBar.setBorder(
                    Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN));
            splitPaneDivider.add(dividerToolBar);
            xferRightButton = new AsToolbarButton();
            xferRightButton.setName("xferRightButton");
            xferRightButton.setAction(ChoosersViewPanel.this.actionMap.get("xferRight"));
            // Text is cleared after setAction so that the action's name does not appear on the
            // divider button.
            xferRightButton.setText("");
            xferRightButton.setAlignmentX(0.5f);
            // Not focusable, so clicking the button leaves keyboard focus in the choosers.
            xferRightButton.setFocusable(false);
            xferRightButton.putClientProperty("JButton.buttonType", "toolbar");
            xferRightButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    handleSendRightButtonMouseEntered(e);
                }
            });
            dividerToolBar.add(xferRightButton);
            xferLeftButton = new AsToolbarButton();
            xferLeftButton.setName("xferLeftButton");
            xferLeftButton.setAction(ChoosersViewPanel.this.actionMap.get("xferLeft"));
            xferLeftButton.setText("");
            xferLeftButton.setAlignmentX(0.5f);
            xferLeftButton.setFocusable(false);
            xferLeftButton.putClientProperty("JButton.buttonType", "toolbar");
            xferLeftButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    handleSendLeftButtonMouseEntered(e);
                }
            });
            dividerToolBar.add(xferLeftButton);
            splitPaneDivider.add(Box.createVerticalGlue());
        }
    }

    /**
     * Forwards job status changes to handleJobStatusChange; a single instance is shared by all
     * jobs.
     */
    private class JobListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            handleJobStatusChange(evt);
        }
    }

    /**
     * Subscriber on the shared event bus. Only events from connectors whose owner is the ConnPanel
     * class name are handled; an unknown event type fails checkState with an
     * IllegalStateException.
     */
    public class ConnectorEventHandler
    {
        @Subscribe
        public void handleConnectorEvent(final IConnector.ConnectorEvent pEvent)
        {
            if (!pEvent.getSource().getOwner().equals(ConnPanel.class.toString()))
            {
                return;
            }
            switch (pEvent.getType())
            {
            case CANCELED:
                handleConnectionCanceled(pEvent);
                break;
            case DISCONNECTED:
                handleConnectionDisconnected(pEvent);
                break;
            case ESTABLISHED:
                handleConnectionEstablished(pEvent);
                break;
            case FAILED:
                handleConnectionFailed(pEvent);
                break;
            case STARTING:
                handleConnectionStarting(pEvent);
                break;
            default:
                Preconditions.checkState(false,
                        "Unhandled ConnectorEvent type: " + pEvent.getType());
                break;
            }
        }
    }

    /**
     * Receives a change of selected chooser and changes of file selection within it, both fired
     * after the panel's own state is updated.
     */
    interface ChoosersListener extends EventListener
    {
        void chooserChanged(ChoosersEvent e);

        void fileSelectionChanged(ChoosersEvent e);
    }

    /**
     * Carries the chooser involved and whether it was the left one, as computed when the event
     * fired.
     */
    class ChoosersEvent extends EventObject
    {
        private final boolean isLeftChooser;
        private final ScpFileChooser selected;

        ChoosersEvent(Object source, ScpFileChooser selected,
                boolean isLeftChooser)
        {
            super(source);
            this.selected = selected;
            this.isLeftChooser = isLeftChooser;
        }

        ScpFileChooser getSelected()
        {
            return selected;
        }

        boolean isLeftChooser()
        {
            return isLeftChooser;
        }
    }

    /**
     * Shows the panel's overlay when the new property value is true and hides it when false; the
     * value is expected to be a Boolean.
     */
    static class BusyListener implements PropertyChangeListener
    {
        private final IConnector mConnector;
        private final GlassWrapperPanel mPanel;

        BusyListener(IConnector pPeerConnector, GlassWrapperPanel pPanel)
        {
            mConnector = pPeerConnector;
            mPanel = pPanel;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt)
        {
            final Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    // Ignored once the connector is cancelled; a null connector, as for the local
                    // chooser, never suppresses updates.
                    if (mConnector != null && mConnector.isCanceled())
                    {
                        return;
                    }
                    mPanel.setGlassVisible((Boolean) evt.getNewValue());
                    mPanel.validate();
                    mPanel.repaint();
                }
            };
            if (SwingUtilities.isEventDispatchThread())
            {
                r.run();
            }
        }
    }
}
