/*
 * Answers peer-registry lookups by delegating to one ConnectionRegistry, which reads the registry
 * and builds its providers inside this constructor. Each lookup resolves a ConnectionProviderSpi
 * by class or by scheme and returns that provider's factory.
 */
package connection;

import connection.manager.view.ConnectionViewFactory;

/** Default implementation of the peer registry. This implementation delegates to the {@linkplain ConnectionRegistry} */
public class ConnectionProviderImpl implements ConnectionProvider {
    private final ConnectionRegistry mRegistry;

    public ConnectionProviderImpl() {
        mRegistry = new ConnectionRegistry();
    }

    @Override
    public PeerFactory getPeerFactory(final Class<? extends Peer> pClass) {
        final ConnectionProviderSpi prov;

        // The registry returns its built-in default provider when the class is unknown, so prov is
        // never null here.
        prov = mRegistry.getConnectionProvider(pClass);
        return prov.getPeerFactory();
    }

    @Override
    public PeerFactory getPeerFactory(final String pType) {
        final ConnectionProviderSpi prov;

        // The scheme is matched case-insensitively; an unknown or null scheme yields the default
        // provider's factory.
        prov = mRegistry.getConnectionProvider(pType);
        return prov.getPeerFactory();
    }

    @Override
    public ConnectionViewFactory getViewFactory(final Class<? extends Peer> pClzz) {
        final ConnectionProviderSpi prov;

        prov = mRegistry.getConnectionProvider(pClzz);
        return prov.getViewFactory();
    }

    @Override
    public Class<? extends Peer>[] getPeerClasses() {
        return mRegistry.getPeerClasses();
    }
}
