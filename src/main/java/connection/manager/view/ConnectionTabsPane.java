/*
 * Builds the connection manager's tab pane: the peer's connection view first, at index 0, then
 * five settings tabs, all kept in one list so that peer changes, editability and validation reach
 * every tab in order. Selecting a tab is routed through an override that first asks the current
 * tab's InputVerifier and may veto the switch. It also records the focus owner under the old tab
 * index and then, after the current event, gives focus back to the component last focused on the
 * new tab. selectConnectionTab raises a flag that skips this refocus step.
 */
package connection.manager.view;

import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.util.MiscUtils;

import connection.ConnectionProvider;
import connection.Peer;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import xfer.view.CMFileHandlingTab;
import xfer.view.CMFiltersTab;
import xfer.view.CMSecurityTab;
import xfer.view.CMTab;
import xfer.view.CMTrackingTab;
import xfer.view.CMXferTab;

public class ConnectionTabsPane extends JTabbedPane implements ConnectionTabs {

    private CMFileHandlingTab mFileHandlingTab;
    private CMFiltersTab mFiltersTab;
    /**
     * Last focus owner per tab index, filled when leaving a tab; the key may be -1 if nothing was
     * selected yet.
     */
    private final Map<Integer, Component> mLastFocused;
    /**
     * Fallback focus target keyed by the class of the current peer, read when per-tab refocus
     * fails.
     */
    private final Map<Class<? extends Peer>, Component> mLastFocusedByPeer;
    private CMSecurityTab mSecurityTab;
    /**
     * True only while selectConnectionTab is switching, so the override skips its deferred
     * refocus.
     */
    private volatile boolean mSelectingMainTab = false;
    /**
     * Every tab in display order, including the connection view; the loops below rely on this
     * list, not on the pane's children.
     */
    private final List<CMTab> mTabs = new ArrayList<CMTab>();
    private CMTrackingTab mTrackingTab;
    private CMXferTab mXferTab;
    /**
     * The connection view at index 0; it is the only tab given the state listener and its own
     * editable flag.
     */
    private ConnectionView<? extends Peer> mCurrentCxnTab;
    
    public ConnectionTabsPane(ConnectionProvider pConnectionProvider, ConnectionView.ConnectionStateListener pListener) {
        mLastFocusedByPeer = new HashMap<Class<? extends Peer>, Component>();
        mLastFocused = new HashMap<Integer, Component>();

        init(pConnectionProvider, pListener);
    }

    public JComponent getComponent() {
        return this;
    }

    private void init(ConnectionProvider pConnectionProvider, ConnectionView.ConnectionStateListener pListener) {
        // The connection view is added first, so selectConnectionTab can address it as index 0.
        mCurrentCxnTab = new CMConnTab2();
        mTabs.add(mCurrentCxnTab);
        addTab(CMDefaultConnTab.TITLE, null, mCurrentCxnTab.getComponent(), null);
        mCurrentCxnTab.setConnectionStateListener(pListener);
        
        mXferTab = new CMXferTab();
        addTab(CMXferTab.TITLE, null, mXferTab, null);
        mTabs.add(mXferTab);

        mTrackingTab = new CMTrackingTab();
        addTab(CMTrackingTab.TITLE, null, mTrackingTab, null);
        mTabs.add(mTrackingTab);

        mFiltersTab = new CMFiltersTab();
        addTab(CMFiltersTab.TITLE, null, mFiltersTab, null);
        mTabs.add(mFiltersTab);

        mSecurityTab = new CMSecurityTab();
        addTab(CMSecurityTab.TITLE, null, mSecurityTab, null);
        mTabs.add(mSecurityTab);

        mFileHandlingTab = new CMFileHandlingTab();
        addTab(CMFileHandlingTab.TITLE, null, mFileHandlingTab, null);
        mTabs.add(mFileHandlingTab);

        // On the Mac, every child added above gets a top shadow border; each child is assumed to
        // be a JComponent.
        if (MiscUtils.isMac()) {
            for (Component c : getComponents()) {
                ((JComponent) c).setBorder(Borders.LINE_SHADOW_BORDER_NORTH);
            }
        }
    }

    /**
     * The flag is reset in finally, so a failing switch cannot leave refocus disabled for later
     * selections.
     */
    public void selectConnectionTab() {
        mSelectingMainTab = true;
        try {
            setSelectedIndex(0);
        } finally {
            mSelectingMainTab = false;
        }
    }

    /**
     * The connection view takes pCxnTabEditable and every other tab takes pEditable; each is
     * repainted to show the new state.
     */
    public void setEditable(boolean pEditable, boolean pCxnTabEditable) {
        for (CMTab c : mTabs) {
            c.setEditable(c == mCurrentCxnTab ? pCxnTabEditable : pEditable);
            c.getComponent().repaint();
        }
    }

    @Override
    public void setSelectedIndex(final int pIndex) {
        // If the tab being left has an InputVerifier that refuses to yield focus, the method
        // returns with the selection unchanged and no focus recorded.
        int idx = getSelectedIndex();
        Component current = idx >= 0 ? getComponentAt(idx) : null;
        if (current instanceof JComponent) {
            InputVerifier ver = ((JComponent) current).getInputVerifier();
            if (ver != null && !ver.shouldYieldFocus((JComponent) current))
                return;
        }
        // Example: moving from tab 2 to tab 0 stores the current focus owner under key 2, then
        // looks up the component saved under key 0.
        Component foc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (foc != null)
            mLastFocused.put(new Integer(idx), foc);
        final Component lastFoc = mLastFocused.get(new Integer(pIndex));
        super.setSelectedIndex(pIndex);

        if (mSelectingMainTab)
            return;

        // Refocus is queued to run after the current event, and it only targets components that
        // are showing by then; the peer-class map is tried only when the per-tab target fails or
        // is absent.
        SwingUtilities.invokeLater(new Runnable() {
            @SuppressWarnings("unused")
            public void run() {
                boolean refocused = false;
                if (lastFoc != null && lastFoc.isShowing())
                    refocused = lastFoc.requestFocusInWindow();
                if (!refocused && mCurrentCxnTab.getConnectionPeer() != null) {
                    Component c = mLastFocusedByPeer.get(mCurrentCxnTab.getConnectionPeer().getClass());
                    if (c != null && c.isShowing())
                        refocused = c.requestFocusInWindow();
                }
            }
        });
    }

    public void setSelectedPeer(Peer pPeer) {
        for (CMTab c : mTabs) {
            c.setPeer(pPeer);
        }
    }

    /**
     * The connection view is checked first without switching tabs; after that, the first tab in
     * list order that fails is selected, through the verifier-aware override, and false is
     * returned.
     */
    public boolean validateInput(boolean pShowToUser) {
        if (!mCurrentCxnTab.validateInput(pShowToUser))
            return false;
        
        for (CMTab c : mTabs) {
            if (!c.validateInput(pShowToUser)) {
                setSelectedComponent(c.getComponent());
                return false;
            }
        }
        return true;
    }
}
