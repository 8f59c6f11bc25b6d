/*
 * Contract for a tab that edits one connection peer, exposes its component, and reports name and
 * shared-state changes to one registered listener.
 */
package connection.manager.view;

import connection.Peer;

import java.util.EventListener;

import javax.swing.JComponent;

import xfer.view.CMTab;

public interface ConnectionView<P extends Peer> extends CMTab {

    public interface ConnectionStateListener extends EventListener {
        void nameChanged(Peer pPeer);
        void sharedStateChanged(Peer pPeer, boolean pIsShared);
    }

    Peer getConnectionPeer();
    JComponent getComponent();

    void setConnectionStateListener(ConnectionStateListener pListener);
}
