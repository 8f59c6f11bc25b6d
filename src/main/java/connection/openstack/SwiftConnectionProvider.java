/*
 * Registers the Swift connection type with the connection framework: it supplies the type names
 * from SwiftPeer, a factory that creates SwiftPeer objects, and SwiftPeer as the peer class. No
 * view factory exists for this provider, so asking for one throws.
 */
package connection.openstack;

import connection.ConnectionProviderSpiImpl;
import connection.Peer;
import connection.PeerFactory;
import connection.manager.view.ConnectionViewFactory;

public class SwiftConnectionProvider extends ConnectionProviderSpiImpl {

    /**
     * One factory per provider instance, returned on every getPeerFactory call.
     */
    private final SwiftPeerFactory mSwiftPeerFactory = new SwiftPeerFactory();

    public SwiftConnectionProvider(String pProtocol, String pProperties, String pName) {
        super(pProtocol, pProperties, pName);
    }

    @Override
    public String[] getConnectionTypes() {
        return SwiftPeer.SWIFT_CONNECTION_TYPES;
    }

    @Override
    public PeerFactory getPeerFactory() {
        return mSwiftPeerFactory;
    }

    @Override
    public ConnectionViewFactory getViewFactory() {
        // Callers must not ask this provider for a view factory; it always throws
        // IllegalStateException.
        throw new IllegalStateException("No ConnectionViewFactory available for: " + getClass());
    }

    @Override
    public Class<? extends Peer> getPeerClass() {
        return SwiftPeer.class;
    }

    static class SwiftPeerFactory implements PeerFactory {
        @Override
        public Peer createPeer() {
            return new SwiftPeer();
        }

        @Override
        public Peer createPeer(String pPeerUUID) {
            // Builds a peer bound to the given UUID, unlike the no-argument form.
            return new SwiftPeer(pPeerUUID);
        }
    }
}
