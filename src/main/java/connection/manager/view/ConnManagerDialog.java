/*
 * Lets the user view, add, clone, remove and rename peers, with a list on the left and the
 * selected peer's details in a ConnectionTabsPane on the right. onSetVisible snapshots every
 * managed peer into mBackup by UUID, fills the list and picks a selection. Each settled selection
 * change goes through handleConnectionListSelectionChanged into loadSelectedPeer, which moves the
 * displayName listener, toggles the buttons and pushes the peer into the tabs. MyConnList refuses
 * selection changes while the tabs fail validation. OK hands the list to PeerManager.updatePeers,
 * and Cancel reverts managed peers from their backups; the adding and removing flags tie the
 * toolbar handlers to the selection handler.
 */
package connection.manager.view;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.swing.TextButton;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.BorderlessDividerSplitPane;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.MiscUtils;

import connection.ConnectionProvider;
import connection.Peer;
import connection.PeerFactory;
import connection.PeerManager;
import connection.PeerValidator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.swing.MigLayout;
import net.miginfocom.swing.SwingComponentWrapper;
import net.miginfocom.swing.SwingContainerWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.UserPref;

import resources.Environment;
import resources.Icons;
import resources.LF;

import calsalor.Context;
import calsalor.Helpers;

/**
 * Allows the user to view and edit the list of {@link Peer}s and to edit their
 * attributes.
 */
public class ConnManagerDialog extends OKCancelDialog {

    /**
     * Updates the connection list and the header when a connection's name
     * changes.
     */
    private class CxnListener implements ConnectionView.ConnectionStateListener {

        /**
         * Called by the tabs when the shown peer's name is edited, so the list entry and the
         * header label are refreshed together.
         */
        @Override
        public void nameChanged(final Peer pPeer) {
            handleConnectionNameChanged(pPeer);
        }

        /**
         * Shared-state changes need no list or header update here, so this callback is left empty.
         */
        @Override
        public void sharedStateChanged(final Peer pPeer, final boolean pShared) {
            // do nothing
        }
        
    }

    /**
     * Opens the rename dialog either on a double click or on a single click that comes well after
     * the selection settled. This makes a slow second click on an already selected row a rename
     * gesture.
     */
    private class ListMouseListener extends MouseAdapter implements ListSelectionListener {

        /**
         * -1 means no settled selection has been recorded yet; mouseClicked ignores every click
         * until valueChanged has run at least once.
         */
        private long mSelectionTime = -1L;
        private Peer mSelectedPeer = null;

        @Override
        public void mouseClicked(final MouseEvent pE) {
            // Without a selected peer or a recorded selection time there is nothing to rename, so
            // the click is ignored.
            if ((mSelectedPeer == null) || (mSelectionTime == -1L)) {
                return;
            }

            final Point pt = pE.getPoint();
            // A point that the list maps to no row (-1) is ignored, so clicks outside any entry
            // never open the rename dialog.
            if (mConnList.locationToIndex(pt) == -1) {
                return;
            }

            // Any click count of two or more opens the rename dialog at once, without checking the
            // timing below.
            if (pE.getClickCount() >= 2)  {
                mRenameAction.showDialog();
            } else {
                // The platform's multi-click interval decides how long after selecting a single
                // click must come to count as a rename request. If the property is not an Integer,
                // a single click never renames.
                final Object interval = Toolkit.getDefaultToolkit()
                    .getDesktopProperty("awt.multiClickInterval");

                if (interval instanceof Integer) {
                    // Example with a 500 ms interval: the click that made the selection arrives a
                    // few ms after mSelectionTime, so nothing happens; a later click 800 ms after
                    // it exceeds 500 and opens the dialog.
                    if ((System.currentTimeMillis() - mSelectionTime) > ((Integer) interval)
                    .intValue()) {
                        mRenameAction.showDialog();
                    }
                }
            }
        }

        @Override
        public void valueChanged(final ListSelectionEvent pE) {
            // Intermediate events during a drag are skipped so the stored peer and time reflect
            // only the final selection.
            if (pE.getValueIsAdjusting()) {
                return;
            }

            mSelectedPeer = mConnList.getSelectedPeer();
            mSelectionTime = System.currentTimeMillis();
        }
    }

    /**
     * An add-on override of ConnList that validates the input of the currently
     * selected connection before allowing the selection to change.
     */
    private class MyConnList extends ConnList {

        /**
         * Extending the selection is silently refused (errors are not shown) while the currently
         * loaded peer's tabs do not validate.
         */
        @Override
        public void addSelectionInterval(final int pAnchor, final int pLead) {
            if (!canChangeSelectedCxn(false)) {
                return;
            }

            super.addSelectionInterval(pAnchor, pLead);
        }
        

        @Override
        public void setSelectedIndex(final int pIndex) {
            // Validation runs only when the index really changes, so re-selecting the current
            // index always passes through.
            final boolean change = getSelectedIndex() != pIndex;
            if (change && !canChangeSelectedCxn(false)) {
                return;
            }

            final Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .getFocusOwner();

            // Without clearing the global focus owner, the component that had focus in the selected
            // transfer will continue to have focus and receive keystrokes (such as when ENTER is
            // pressed). Clearing it allows us to focus on the components in the newly selected
            // transfer instead.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();

            // The component captured before the clear asks for focus again within its own window;
            // requestFocusInWindow does not bring that window to the front.
            if (c != null) {
                c.requestFocusInWindow();
            }

            // The selection is changed only after the focus handling above, so the newly selected
            // peer is loaded with no stale focus owner.
            super.setSelectedIndex(pIndex);

        }

        @Override
        public void setSelectionInterval(final int pAnchor, final int pLead) {
            // A change is any difference in either end from the current min and max. For example,
            // with row 2 selected, (2,2) skips validation while (3,3) validates. Unlike the other
            // two overrides, errors here are shown to the user.
            final boolean change = (pAnchor != getMinSelectionIndex())
                || (pLead != getMaxSelectionIndex());
            if (change && !canChangeSelectedCxn(true)) {
                return;
            }

            super.setSelectionInterval(pAnchor, pLead);
        }
    }

    /**
     * Registered for "displayName" only on the currently loaded peer, so the header follows that
     * peer's display-name changes from any source.
     */
    private class PeerListener implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent pEvt) {
            // This will handle any other changes in the name.
            mRenameAction.setName(((Peer) pEvt.getSource()).getDisplayName());
        }
    }

    /**
     * Drives the header TextButton: its NAME value is the header text, and performing it opens the
     * rename dialog for the selected peer.
     */
    private static class RenameAction extends AbstractAction {

        private final ConnList mConnList;

        RenameAction(final ConnList pConnList) {
            mConnList = pConnList;
            // Until a peer is loaded the header shows the blank-header label.
            setName(TXT_BLANK_HEADER);
        }

        @Override
        public void actionPerformed(final ActionEvent pE) {
            showDialog();
        }

        void setName(final String pName) {
            putValue(Action.NAME, pName);
        }

        void showDialog() {
            // Reads the selection at call time, so the rename always targets whatever peer is
            // selected when the header or list is clicked.
            final Peer peer = mConnList.getSelectedPeer();
            // With no selection there is nothing to rename. A shared peer can be renamed only when
            // connections are writable.
            if ((peer == null) || (peer.isShared() && !Environment.isConnWritable())) {
                return;
            }

            // construct throws IllegalArgumentException when the active window is neither a Dialog
            // nor a Frame, including when it is null.
            final RenameDialog dialog = RenameDialog.construct(ViewUtils.getActiveWindow());
            dialog.setText(peer.getName());
            // A peer with an empty name starts with its default name, fully selected so typing
            // replaces it.
            if (peer.getName().isEmpty()) {
                dialog.setText(peer.getDefaultName());
                dialog.selectAll();
            }

            // The overlay shows the default name whenever the field is cleared, which hints at
            // what an empty name will display.
            dialog.setEmptyOverlay(peer.getDefaultName());

            dialog.setVisible(true);
            // The dialog is modal, so setVisible returns only after it closes. Only on OK is the
            // text, which may be empty, stored, and the list entry refreshed.
            if (dialog.isOK()) {
                peer.setName(dialog.getText());
                mConnList.updatePeer(peer);
            }
        }
    }

    /**
     * A modal OK/Cancel dialog with a single overlay text field; RenameAction reads getText after
     * the dialog closes instead of acting in the OK handler.
     */
    private static class RenameDialog extends OKCancelDialog {

        /**
         * Picks the constructor matching the owner's type, because OKCancelDialog is built from
         * either a Dialog or a Frame owner.
         */
        public static RenameDialog construct(final Window pOwner) {
            if (pOwner instanceof Dialog) {
                return new RenameDialog((Dialog) pOwner);
            } else if (pOwner instanceof Frame) {
                return new RenameDialog((Frame) pOwner);
            }
            throw new IllegalArgumentException("Dialog or Frame owner expected");
        }

        private final OverlayTextField mField;

        RenameDialog(final Dialog pOwner) {
            // Modal, so the caller's setVisible(true) blocks until the user closes the dialog.
            super(pOwner, true);
            mField = new OverlayTextField();
            init();
        }

        RenameDialog(final Frame pOwner) {
            super(pOwner, true);
            mField = new OverlayTextField();
            init();
        }

        String getText() {
            return mField.getText();
        }

        /**
         * Nothing to do on cancel; the caller checks isOK and ignores the text.
         */
        @Override
        protected void handleCancelActionPerformed(final ActionEvent pE) {
            // do nothing
        }

        /**
         * Nothing to do on OK either; the caller applies the text after the dialog closes.
         */
        @Override
        protected void handleOkActionPerformed(final ActionEvent pE) {
            // do nothing
        }

        private void init() {
            setTitle(Messages.getString("ConnManagerDialog.rename.title"));
            mField.setEmptyOverlayPrefix(
                    Messages.getString("ConnManagerDialog.rename.field-overlay-prefix"));
            final Container content = getContentPane();
            // A single column 300 logical pixels wide, with the field stretched across it.
            content.setLayout(new MigLayout("", "[300lp]", "[]"));
            content.add(mField, "cell 0 0,growx");
        }

        void setEmptyOverlay(final String pOverlay) {
            mField.setEmptyOverlay(pOverlay);
        }

        void setText(final String pText) {
            mField.setText(pText);
        }
        
        void selectAll() {
            mField.selectAll();
        }
        

        @Override
        public boolean validateInput() {
            // Names longer than 256 characters are rejected with an error message. For example,
            // 257 characters returns false, while exactly 256 passes.
            if (mField.getText().length() > 256) {
                JOptionPane.showMessageDialog(this, PeerValidator.NAME_MAX_MSG,
                        Messages.getString("ConnManagerDialog.rename.name-length.title"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        }
    }

    /**
     * Used by handleOkActionPerformed to log save failures.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnManagerDialog.class);

    /**
     * Header text shown when no peer is loaded; RenameAction uses it as its initial name.
     */
    private static final String TXT_BLANK_HEADER = Messages.getString("ConnManagerDialog.blank-header.label");

    /**
     * Launches the connection manager.
     * 
     * @param pArgs unused
     * @throws Exception in case of any trouble
     */
    public static void main(final String[] pArgs) throws Exception {

        // The environment and the context are initialised before the context's peer manager and
        // connection provider are read below.
        Environment.init();
        Context.init();

        // The system look and feel is installed before any component is created, so every widget
        // picks it up.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        ComponentTester2.launchOnUiThread(ConnManagerDialog.class, new Class<?>[] { Frame.class,
            Boolean.TYPE, PeerManager.class, ConnectionProvider.class }, new Object[] { null, true,
            Context.getPeerManager(), Context.getConnectionProvider() });
    }

    private AbstractButton mAddButton;

    /**
     * True from an add or clone until the deferred selection load has run; it makes
     * loadSelectedPeer jump to the connection tab.
     */
    private boolean mAddingConnection;
    /**
     * Snapshot of each managed peer at dialog open, keyed by UUID; Cancel reverts the live peers
     * from it.
     */
    private final HashMap<String, Peer> mBackup = new HashMap<String, Peer>();
    private JButton mCloneButton;
    /**
     * Peers reported as connected; the removal button is disabled while any selected peer is in
     * this set.
     */
    private final Set<Peer> mConnectedPeers;
    /**
     * Initialised with the field, so it already exists when the constructor builds mRenameAction
     * from it.
     */
    private final ConnList mConnList = new MyConnList();
    private JToolBar mConnListToolBar;
    /**
     * Number of peers selected at the last load; paired with mLoadedPeer to detect repeated
     * selection events.
     */
    private int mLoadedCount = 0;
    /**
     * The peer currently shown in the tabs; while it is null, validation is skipped.
     */
    private Peer mLoadedPeer;
    /**
     * Peer to select on the next opening; when it is null, the first list entry is selected
     * instead.
     */
    private Peer mPeer2Select;
    private final PeerListener mPeerListener = new PeerListener();
    private final PeerManager mPeerManager;
    private JButton mRemoveButton;
    /**
     * True while a removal is in progress; it stops the selection guard from validating the peer
     * being deleted.
     */
    private boolean mRemovingConnection;
    private final RenameAction mRenameAction;
    private JPanel mRightPanel;
    private JSplitPane mSplitPane;
    private ConnectionTabsPane mTabbedPane;
    private TextButton mTitleBtn;

    /**
     * Creates a new instance of ConnManager.
     * 
     * @param pOwner the parent frame
     * @param pModal whether this dialog is modal
     * @param pPeerManager  the {@link PeerManager}
     */
    public ConnManagerDialog(final Frame pOwner, final boolean pModal, 
            final PeerManager pPeerManager) {
        super(pOwner, pModal);
        mPeerManager = pPeerManager;
        mConnectedPeers = new HashSet<Peer>();
        // Must be created before init, because buildRightPanel hands mRenameAction to the header
        // button.
        mRenameAction = new RenameAction(mConnList);
        init(pPeerManager.getConnectionProvider());
    }

    /**
     * Adds a peer to the connection list and selects the main connection tab.
     * 
     * @param pPeer the peer to add
     */
    private void addToListAndSelectMainConnectionTab(final Peer pPeer) {
        // The flag is set before the peer is added, so a selection event caused by the insertion
        // is handled with a deferred load that then opens the connection tab.
        mAddingConnection = true;
        mConnList.addPeer(pPeer);
    }

    /**
     * Composes the left hand side of the {@link ConnManagerDialog}.
     * 
     * @param pConnProvider the related {@link ConnectionProvider}
     * @return the newly composed {@link JPanel left panel}
     */
    private JPanel buildLeftPanel(final ConnectionProvider pConnProvider) {
        final JPanel panel = new JPanel();
        panel.setBorder(Borders.LINE_SHADOW_BORDER_EAST);
        // No outer gaps; row 0 holds the toolbar and row 1, the list, takes all remaining height.
        panel.setLayout(new MigLayout("", "0[grow]0", "0[]0[grow]0"));

        mConnListToolBar = new JToolBar();
        panel.add(mConnListToolBar, "cell 0 0,growx");
        mConnListToolBar.setBorder(Borders.TOOL_BAR_BORDER);
        mConnListToolBar.setFloatable(false);
        // Read once while the panel is built and captured by the add button's listener, defaulting
        // to true. Changing the system property later does not switch the add path.
        boolean useAts = ConfigProps.getBoolProperty(System.getProperties(), "ats.connection.enabled", true);

        mAddButton = new AsToolbarButton();
        mAddButton.setActionCommand("add");
        mAddButton.setName("mAddButton");
        mAddButton.setIcon(Icons.getIcon("toolbarAdd.png"));
        mAddButton.setRolloverIcon(Icons.getIcon("toolbarAddRollover.png"));
        ((AbstractButton) mAddButton).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent pE) {
            	// When the property is disabled the peer is added directly; otherwise it first
            	// goes through CreateConnectionDialog.
            	if(!useAts){
            		handleAddButtonActionPerformed(PeerFactory.DefaultPeerFactory.getInstance());
            	}else{
            		handleAtsButtonActionPerformed(PeerFactory.DefaultPeerFactory.getInstance());
            	}
            }
        });
        JComponent c = mAddButton;
        c.setFocusable(false);
        c.setToolTipText(Messages.getString("ConnManagerDialog.connection-list.add.tooltip"));
        mConnListToolBar.add(c);

        mCloneButton = new AsToolbarButton();
        mCloneButton.setActionCommand("clone");
        mCloneButton.setName("mCloneButton");
        mCloneButton.setIcon(Icons.getIcon("toolbarClone.png"));
        mCloneButton.setRolloverIcon(Icons.getIcon("toolbarCloneRollover.png"));
        mCloneButton
                .setToolTipText(Messages.getString("ConnManagerDialog.connection-list.clone.tooltip"));
        mCloneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                handleCloneActionPerformed();
            }
        });
        mCloneButton.setFocusable(false);
        mConnListToolBar.add(mCloneButton);

        mRemoveButton = new AsToolbarButton();
        mRemoveButton.setActionCommand("remove");
        mRemoveButton.setName("mRemoveButton");
        mRemoveButton.setIcon(Icons.getIcon("toolbarRemove.png"));
        mRemoveButton.setRolloverIcon(Icons.getIcon("toolbarRemoveRollover.png"));
        mRemoveButton.setToolTipText(
                Messages.getString("ConnManagerDialog.connection-list.remove.tooltip"));
        mRemoveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                handleRemoveButtonActionPerformed();
            }
        });
        mRemoveButton.setFocusable(false);
        mConnListToolBar.add(mRemoveButton);

        // The glue pushes the three buttons to the left edge of the toolbar.
        mConnListToolBar.add(Box.createHorizontalGlue());

        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(Borders.LINE_SHADOW_BORDER_NORTH);
        panel.add(scrollPane, "cell 0 1,grow");

        // Clicking the list does not run the focused field's InputVerifier; validation is done by
        // the MyConnList selection overrides instead.
        mConnList.setVerifyInputWhenFocusTarget(false);
        // Two selection listeners are attached: this one loads the peer, and the ListMouseListener
        // records the selection time for rename clicks.
        mConnList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent pE) {
                handleConnectionListSelectionChanged();
            }
        });
        final ListMouseListener listener = new ListMouseListener();
        mConnList.addMouseListener(listener);
        mConnList.addListSelectionListener(listener);
        // A zero preferred size keeps the scroll pane from driving the panel's size; the panel
        // width is fixed at 200 below.
        scrollPane.setPreferredSize(new Dimension(0, 0));
        scrollPane.setViewportView(mConnList);

        // Only the width is fixed, at 200 pixels; init uses it as the split pane divider location.
        panel.setPreferredSize(new Dimension(200, panel.getPreferredSize().height));
        return panel;
    }

    /**
     * Composes the right hand side of the {@link ConnManagerDialog}.
     * 
     * @param pConnProvider the related {@link ConnectionProvider}
     * @return the newly composed {@link JPanel right panel}
     */
    private JPanel buildRightPanel(final ConnectionProvider pConnProvider) {
        final JPanel panel = new JPanel(new BorderLayout());

        // The panel insets are computed against mSplitPane, so init must create the split pane
        // before calling this method. The empty border leaves the side next to the divider without
        // a gap.
        final int i = PlatformDefaults.getPanelInsets(0).getPixels(mSplitPane.getHeight(),
                new SwingContainerWrapper(mSplitPane), new SwingComponentWrapper(panel));
        panel.setBorder(BorderFactory.createEmptyBorder(i, 0, i, i));

        // The header is a button bound to mRenameAction, so its text follows the action's NAME and
        // clicking it opens the rename dialog.
        mTitleBtn = new TextButton(mRenameAction);
        panel.add(mTitleBtn, BorderLayout.NORTH);
        LF.applyHeaderStyle(mTitleBtn);
        mTitleBtn.setHorizontalAlignment(SwingConstants.LEFT);
        mTitleBtn.setMinimumSize(new Dimension(0, mTitleBtn.getPreferredSize().height));

        // An 80-column text field is used only to measure a starting header width; onSetVisible
        // later replaces it with the tabs' preferred width.
        final JTextField tf = new JTextField();
        tf.setColumns(80);
        mTitleBtn.setPreferredSize(
                new Dimension(tf.getPreferredSize().width, mTitleBtn.getPreferredSize().height));

        // CxnListener routes name edits made in the tabs back to the list and the header.
        mTabbedPane = new ConnectionTabsPane(pConnProvider, new CxnListener());
        panel.add(mTabbedPane.getComponent(), BorderLayout.CENTER);

        return panel;
    }

    /**
     * Indicates whether it is ok to change the selected connection at this time.
     * 
     * @param pShowToUser <tt>true</tt> to show validation errors to the user
     * @return <tt>true</tt> to indicate ok to change the selected connection
     */
    private boolean canChangeSelectedCxn(final boolean pShowToUser) {
        // Validation is skipped while a removal is in progress or while the dialog is hidden, so
        // the selection can change freely then.
        if (!mRemovingConnection && isVisible()) {
            if (!validateInput(pShowToUser)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles the user's request to add a new connection via the
     * "Add connection" button.
     * 
     * @param pFactory  the {@link PeerFactory} to use to create a new
     *                  connection
     */
    private void handleAddButtonActionPerformed(final PeerFactory pFactory) {
        // The current peer's tabs must validate, with messages shown, before a new peer is
        // created.
        if (!validateInput()) {
            return;
        }

        // The new peer gets the user's default target rates and the default mail template before
        // it is listed.
        final Peer peer = pFactory.createPeer();

        final UserPref prefs = Context.getUserPrefs();
        peer.setTgtDownKbps(prefs.getDefaultTargetDownKbps());
        peer.setTgtUpKbps(prefs.getDefaultTargetUpKbps());
        peer.setMailTemplate(Context.getTemplateList().getDefaultTemplate());

        // add a peer at the end of the connection list and the focus to the
        // main connection tab
        addToListAndSelectMainConnectionTab(peer);
        // The tabs are shown only while the list has at least one peer.
        mTabbedPane.setVisible(mConnList.getModel().getSize() != 0);
    }
    
    /**
     * Handle the ATS Button
     *  
     * @param pFactory the {@link PeerFactory} to use to create a new
     *                 connection
     */
    private void handleAtsButtonActionPerformed(final PeerFactory pFactory){
        // Same validation and peer defaults as the direct add path, followed by a confirmation
        // dialog.
        if (!validateInput()) {
            return;
        }

        final Peer peer = pFactory.createPeer();

        final UserPref prefs = Context.getUserPrefs();
        peer.setTgtDownKbps(prefs.getDefaultTargetDownKbps());
        peer.setTgtUpKbps(prefs.getDefaultTargetUpKbps());
        peer.setMailTemplate(Context.getTemplateList().getDefaultTemplate());

        // The owner is left null on macOS. Otherwise it is this dialog's owner window, used only
        // when that window is a Frame.
        Window w = MiscUtils.isMac() ? null : SwingUtilities.getWindowAncestor(this);
        CreateConnectionDialog dlg = new CreateConnectionDialog(w instanceof Frame ? (Frame) w : null, peer);
        dlg.setVisible(true);
        
        // The peer is listed only if the creation dialog ends with OK; otherwise it is discarded.
        if (dlg.isOK()) {
	        // add a peer at the end of the connection list and the focus to the
	        // main connection tab
	        addToListAndSelectMainConnectionTab(peer);
	        // pack is overridden below to grow only, so the dialog enlarges if the now visible
	        // tabs need more room and never shrinks.
	        mTabbedPane.setVisible(mConnList.getModel().getSize() != 0);
	        // grows the dialog to the tabs shown now
	        pack();
        }
    }

    /**
     * Cancels any non-applied changes in the connections dialog and restores
     * contents of all fields to what they were before the dialog was opened.
     * 
     * @param pE the {@link ActionEvent}: User clicked Cancel-button
     */
    @Override
    protected void handleCancelActionPerformed(final ActionEvent pE) {
        // Each peer still held by the manager is reverted to its snapshot by UUID. Peers added
        // during this session are not in the manager, so they are simply dropped with the list.
        for (final Peer peer : mPeerManager.getPeers()) {
            peer.revertTo(mBackup.get(peer.getUuid()));
        }
        // Clearing both list and tabs detaches the UI from the reverted peers.
        mConnList.setPeers(null);
        mTabbedPane.setSelectedPeer(null);
    }

    /**
     * Handles the user's request to clone a connection via the
     * "Clone connection" button.
     */
    private void handleCloneActionPerformed() {
        if (!validateInput()) {
            return;
        }

        // The writable flag is passed to the manager's clone call along with the selected peer.
        final Peer p = mPeerManager.clonePeer(mConnList.getSelectedPeer(), 
                Environment.isConnWritable());

        // Picks the first free name. For example, cloning "Alpha" tries "Alpha", then "Alpha-2",
        // then "Alpha-3", and stops at the first name getPeerByName does not find.
        int count = 1;
        StringBuilder sb;
        final String name = p.getName();
        do {
            sb = new StringBuilder(name);
            if (count > 1) {
                sb.append("-" + count);
            }
            ++count;
        } while (mConnList.getPeerByName(sb.toString()) != null);
        p.setName(sb.toString());

        addToListAndSelectMainConnectionTab(p);
    }

    /**
     * Responds to the user selecting a item in the connection list pane.
     */
    private void handleConnectionListSelectionChanged() {
        // During an add or removal the list is still updating, so loading is queued on the event
        // thread. The flags are cleared only after that load, so it still sees mAddingConnection.
        if (mAddingConnection || mRemovingConnection) {
            // While a connection is being added or removed, load the selection later.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    loadSelectedPeer();
                    mAddingConnection = false;
                    mRemovingConnection = false;
                }
            });
        } else {
            // A plain selection change resets any stale flags before loading the peer.
            mAddingConnection = false;
            mRemovingConnection = false;

            loadSelectedPeer();
        }
    }

    private void handleConnectionNameChanged(final Peer pPeer) {
        // The list is updated even for a null peer; the header label changes only for a real one.
        mConnList.updatePeer(pPeer);
        if (null != pPeer) {
            mRenameAction.setName(pPeer.getDisplayName());
        }
    }

    /**
     * Called when the user clicks the Ok button.
     * 
     * @param pE the {@link ActionEvent}: User clicked Ok-button
     */
    @Override
    protected void handleOkActionPerformed(final ActionEvent pE) {
        try {
            // The hot-folder, shared and user configuration are saved only when updatePeers
            // reports a change. An exception from any of these steps is logged and shown, not
            // rethrown.
            if (mPeerManager.updatePeers(mConnList.getPeers())) {
                Helpers.saveHotFolderConf();
                Context.saveConf(Context.ConfE.SHARED, this);
                Context.saveConf(Context.ConfE.USER, this);
            }
        } catch (final Exception e) {
            String msg = null;

            // The error message includes the exception's localized text as a parameter when there
            // is one, and uses the parameterless form otherwise.
            if (e.getLocalizedMessage() != null) {
                msg = Messages.getMessage(
                        "ConnManagerDialog.configuration-file.save.error",
                        1, e.getLocalizedMessage());
            } else {
                msg = Messages.getMessage(
                        "ConnManagerDialog.configuration-file.save.error",
                        0);
            }

            ViewUtils.logAndShowError(LOGGER, this, msg, e);
        }
    }

    /**
     * Removes the selected connection(s).
     */
    private void handleRemoveButtonActionPerformed() {
        // The flag is set before the confirmation, so selection changes during deletion skip
        // validation. It is reset if the user declines, and otherwise cleared by the deferred
        // selection load.
        mRemovingConnection = true;
        if (Helpers.deletePeers(this, null, mConnList.getSelectedPeers())) {
            mConnList.removePeers(mConnList.getSelectedPeers());
        } else {
            mRemovingConnection = false;
        }
        // Hides the tabs once the last peer has been removed.
        mTabbedPane.setVisible(mConnList.getModel().getSize() != 0);
    }

    /**
     * Composes the {@link ConnManagerDialog}.
     * 
     * @param pConnProvider the related {@link ConnectionProvider}
     */
    private void init(final ConnectionProvider pConnProvider) {
        setTitle(Messages.getString("ConnManagerDialog.title"));

        // Shows a border above the dialog's button panel.
        setShowButtonPanelBorder(true);
        getContentPane().setLayout(new BorderLayout());

        mSplitPane = new BorderlessDividerSplitPane();
        // A weight of 0 gives all extra width to the right panel, so the list keeps its 200-pixel
        // width.
        mSplitPane.setResizeWeight(0f);
        mSplitPane.setBorder(Borders.createEmptyBorder(0));
        mSplitPane.setDividerSize(LookAndFeel.MARGIN);
        getContentPane().add(mSplitPane, BorderLayout.CENTER);

        // The left panel is built and placed first; the divider is then set to its preferred
        // width, and the right panel is built afterwards because it reads the split pane.
        mSplitPane.setLeftComponent(buildLeftPanel(pConnProvider));
        mSplitPane.setDividerLocation(
                (int) mSplitPane.getLeftComponent().getPreferredSize().getWidth());
        mRightPanel = buildRightPanel(pConnProvider);
        mSplitPane.setRightComponent(mRightPanel);

        // Add the handles for component naming
        // used for QA integration and unit tests.
        QaInstrumentation.ensureNamedFields(this, true);
    }

    /**
     * Loads the selected peer into the UI.
     */
    private void loadSelectedPeer() {
        // Both the lead selected peer and the whole selection are read, since editing and cloning
        // depend on the former and removal on the latter.
        final Peer peer = mConnList.getSelectedPeer();
        final Peer[] peers = mConnList.getSelectedPeers();
        // Repeated events are ignored only when the lead peer and the selection size are
        // unchanged. For example, going from 2 to 3 selected peers with the same lead peer still
        // reloads.
        if (peer == mLoadedPeer && peer != null && mLoadedCount == peers.length) {
            // Spurious selection event.
            return;
        }

        // The lead peer is editable if it exists and is either not shared or connections are
        // writable.
        boolean peerEditable = (peer != null) && (Environment.isConnWritable() || !peer.isShared());
        // Removal needs at least one selected peer. When connections are not writable, any shared
        // peer among the selection blocks it.
        boolean peersEditable = peers.length > 0;
        
        if (!Environment.isConnWritable()) {
            for (Peer p : peers) {
                if (p.isShared()) {
                    peersEditable = false;
                    break;
                }
            }
        }
        
        // Removal is also blocked if any selected peer is in the connected set.
        boolean connected = false;
        for (Peer p : peers) {
            if (mConnectedPeers.contains(p)) {
                connected = true;
                break;
            }
        }

        // The displayName listener moves from the previously loaded peer to the new one, so only
        // the shown peer updates the header.
        if (mLoadedPeer != null) {
            mLoadedPeer.removePropertyChangeListener("displayName", mPeerListener);
        }

        if (peer != null) {
            peer.addPropertyChangeListener("displayName", mPeerListener);
        }

        mRenameAction.setName(peer == null ? TXT_BLANK_HEADER : peer.getDisplayName());
        mRenameAction.setEnabled(peerEditable);
        // Cloning works on a single peer, so it is enabled only when exactly one peer is selected.
        mCloneButton.setEnabled(peer != null && peers.length == 1);
        mRemoveButton.setEnabled(peersEditable && !connected);
        
        
        // The tabs are reloaded only for a different peer, but editability is applied on every
        // load because the selection size or the connected set may have changed.
        if (mLoadedPeer != peer) {
            mTabbedPane.setSelectedPeer(peer);
        }
        mTabbedPane.setEditable(peerEditable, peerEditable && !connected);
        mLoadedPeer = peer;
        mLoadedCount = peers.length;
        
        
        
        // After an add or clone the connection tab is brought forward and focused.
        if (mAddingConnection) {
            mTabbedPane.selectConnectionTab();
        }
    }

    @Override
    public void onSetVisible() {
        // Clearing the loaded peer makes the next load run in full and lets validation pass while
        // the list is refilled.
        mLoadedPeer = null;
        final List<Peer> peers = mPeerManager.getPeers();
        for (final Peer peer : peers) {
            // A detached copy of each managed peer is stored by UUID, replacing any entry from an
            // earlier opening.
            mBackup.put(peer.getUuid(), peer.clone(false));
        }
        mConnList.setPeers(peers.toArray(new Peer[peers.size()]));

        // The peer requested through setSelectedPeer wins; otherwise the first entry is selected
        // if the list is not empty.
        if (mPeer2Select == null) {
            if (mConnList.getModel().size() > 0) {
                mConnList.setSelectedIndex(0);
            }
        } else {
            // Selecting by value also scrolls the list so the peer is visible.
            mConnList.setSelectedValue(mPeer2Select, true);
        }
        // Loaded explicitly because selecting an index that was already selected fires no event.
        loadSelectedPeer();
        // The header width is matched to the tabs' preferred width so the two line up.
        mTitleBtn.setPreferredSize(new Dimension(mTabbedPane.getComponent()
                .getPreferredSize().width, mTitleBtn.getPreferredSize().height));
        super.onSetVisible();
        // The tabs are shown only when at least one peer is listed.
        mTabbedPane.setVisible(mConnList.getModel().getSize() != 0);
    }

    @Override
    public void pack() {

        // Packs only when the preferred size exceeds the current size in either dimension, so the
        // dialog grows but never shrinks. For example, 600x400 with preferred 650x380 packs
        // because of the width.
        final Dimension size = getSize();
        final Dimension pref = getPreferredSize();

        if ((pref.getHeight() > size.getHeight())
                || (pref.getWidth() > size.getWidth())) {
            super.pack();
        }

    }

    /**
     * This method sets the peers that are currently connected.
     * 
     * @param pPeers the connected peers
     */
    public void setConnectedPeer(final Peer... pPeers) {
        // The whole set is replaced on each call; passing null or nothing clears it.
        mConnectedPeers.clear();
        if (pPeers != null) {
            mConnectedPeers.addAll(Arrays.asList(pPeers));
        }
    }

    /**
     * This method sets the peer to be selected in the list of connections.
     * 
     * @param pPeer a peer to be selected
     */
    public void setSelectedPeer(final Peer pPeer) {
        // Takes effect at the next onSetVisible and stays set for later openings.
        mPeer2Select = pPeer;
    }

    /**
     * This method unselects the peer so that no component in the dialog can make
     * update to the peer.
     */
    public void unlinkSelectedPeer() {
        // With no selection, loadSelectedPeer clears the tabs, so they stop writing to the peer.
        mConnList.clearSelection();
    }

    @Override
    public boolean validateInput() {
        // The OKCancelDialog validation hook always shows errors to the user.
        return validateInput(true);
    }

    protected boolean validateInput(final boolean pShowToUser) {
        // Before any peer has been loaded there is nothing to check, so validation passes.
        if (mLoadedPeer == null) {
            // There was no peer loaded yet, so there is nothing to validate.
            return true;
        }
        return mTabbedPane.validateInput(pShowToUser);
    }
}
