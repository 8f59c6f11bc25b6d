package connection;

import connection.manager.view.ConnectionViewFactory;

/**
 * Interface used register connections provider. So instances of this interface should tell the
 * following:
 * <ul>
 * <li>Can it handle some of our connections? Uses a protocol scheme, like 'http' or 'ssh' that can
 * be found in the URL used to connect to the peer
 * <li>What's the name of this protocol?
 * <li>Give me a factory instance (for the protocol connection)
 * </ul>
 */
public interface ConnectionProviderSpi {
    /**
     * The list of connections handled by this provider. Each connection is a protocol scheme, like
     * 'http' or 'ssh' that can be found in the URL used to connect to the peer
     *
     * @return String[]
     */
    public String[] getConnectionTypes();

    /** The peer class this supports */
    public Class<? extends Peer> getPeerClass();

    /**
     * Factory creation hook. Returns a factory to build {@code Peer} instances.
     *
     * @return PeerFactory
     */
    public PeerFactory getPeerFactory();

    /** The name of this provider */
    public String getName();

    /**
     * The view factory.
     *
     * @return ConnectionViewFactory
     */
    public ConnectionViewFactory getViewFactory();
}
