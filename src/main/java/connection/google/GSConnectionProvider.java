/*
 * Connection provider registered for Google Storage that supplies nothing usable for building
 * connections: getConnectionTypes returns an empty array, getPeerClass returns null, and both
 * factory getters throw IllegalStateException naming the provider class. Callers must not ask it
 * for peer or view factories.
 */
package connection.google;

import connection.ConnectionProviderSpiImpl;
import connection.Peer;
import connection.PeerFactory;
import connection.manager.view.ConnectionViewFactory;

/**
 * Connection provider for Google Storage
 * 
 */
public class GSConnectionProvider extends ConnectionProviderSpiImpl {

    /**
     * Protocol, properties and name are passed unchanged to the base provider.
     */
    public GSConnectionProvider(String pProtocol, String pProperties, String pName) {
        super(pProtocol, pProperties, pName);
    }

    /*
     * (non-Javadoc)
     * @see
     * connection.ConnectionProviderSpiImpl#getConnectionTypes()
     */
    @Override
    public String[] getConnectionTypes() {
        return new String[0];
    }

    /*
     * (non-Javadoc)
     * @see
     * connection.ConnectionProviderSpiImpl#getPeerFactory
     * ()
     */
    @Override
    public PeerFactory getPeerFactory() {
        throw new IllegalStateException("No PeerFactory available for: " + this.getClass());
    }

    /*
     * (non-Javadoc)
     * @see
     * connection.ConnectionProviderSpiImpl#getViewFactory
     * ()
     */
    @Override
    public ConnectionViewFactory getViewFactory() {
        throw new IllegalStateException("No ConnectionViewFactory available for: " + this.getClass());
    }
    
    /*
     * (non-Javadoc)
     * @see connection.ConnectionProviderSpiImpl#getPeerClass()
     */
    @Override
    public Class<? extends Peer> getPeerClass() {
        return null;
    }
}
