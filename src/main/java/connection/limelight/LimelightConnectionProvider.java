/*
 * Registers a connection provider for its protocol that offers no connection types, no peer class
 * and no factories. Callers must not ask it for a peer or view factory, since both methods throw.
 */
package connection.limelight;

import connection.ConnectionProviderSpiImpl;
import connection.Peer;
import connection.PeerFactory;
import connection.manager.view.ConnectionViewFactory;

public class LimelightConnectionProvider extends ConnectionProviderSpiImpl
{
    public LimelightConnectionProvider(final String pProtocol, final String pProperties, final String pName)
    {
        super(pProtocol, pProperties, pName);
    }

    @Override
    public String[] getConnectionTypes()
    {
        // The empty array gives callers nothing to pick from.
        return new String[0]; //No options for this connection
    }

    @Override
    public PeerFactory getPeerFactory()
    {
        // Throws IllegalStateException on every call.
        throw new IllegalStateException("No PeerFactory available for: " + getClass());
    }

    @Override
    public ConnectionViewFactory getViewFactory()
    {
        throw new IllegalStateException("No ConnectionViewFactory available for: " + getClass());
    }

    @Override
    public Class<? extends Peer> getPeerClass()
    {
        // Returns null, so callers must handle having no peer class.
        return null;
    }
}
