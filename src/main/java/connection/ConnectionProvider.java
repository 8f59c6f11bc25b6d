package connection;

import connection.manager.view.ConnectionViewFactory;

/** Interface used for a registry of peers */
public interface ConnectionProvider {
    /** Use the default peer (delegates to {@linkplain Peer}). */
    public static class Default implements ConnectionProvider {
        /**
         * Single-peer fallback provider. Every lookup returns the shared default factories
         * whatever argument is passed.
         */
        @Override
        @SuppressWarnings("unchecked")
        public Class<? extends Peer>[] getPeerClasses() {
            // Generic arrays cannot be created directly, hence the raw array and the unchecked
            // suppression. The array always holds exactly Peer.class.
            return new Class[] { Peer.class };
        }

        @Override
        public PeerFactory getPeerFactory(final Class<? extends Peer> pClass) {
            // The peer class is ignored; any class gets the default peer factory.
            return PeerFactory.DefaultPeerFactory.getInstance();
        }

        @Override
        public PeerFactory getPeerFactory(final String pType) {
            // The connection type is ignored, including null or unknown types.
            return PeerFactory.DefaultPeerFactory.getInstance();
        }

        @Override
        public ConnectionViewFactory getViewFactory(final Class<? extends Peer> pClass) {
            return ConnectionViewFactory.Default.getInstance();
        }
    }

    /** Return all peers */
    public Class<? extends Peer>[] getPeerClasses();

    /**
     * Convenience to get a peer factory given a peer class
     *
     * @param pType
     *            Peer class
     * @return PeerFactory
     */
    public PeerFactory getPeerFactory(Class<? extends Peer> pType);

    /**
     * Convenience to get a peer factory given a connection type.
     *
     * @param pType
     *            type
     * @return PeerFactory
     */
    public PeerFactory getPeerFactory(String pType);

    /**
     * Convenience to get view factory given a peer class
     *
     * @param pClzz
     *            Peer class
     * @return ConnectionViewFactory
     */
    public ConnectionViewFactory getViewFactory(Class<? extends Peer> pClzz);
}
