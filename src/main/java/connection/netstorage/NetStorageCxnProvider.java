/*
 * Registers the NET_STORAGE connection type and forwards its constructor arguments to
 * ConnectionProviderSpiImpl. It reports no peer class. Asking it for a peer factory or a view
 * factory throws IllegalStateException.
 */
package connection.netstorage;

import connection.ConnectionProviderSpiImpl;
import connection.Peer;
import connection.PeerFactory;
import connection.manager.view.ConnectionViewFactory;

public class NetStorageCxnProvider extends ConnectionProviderSpiImpl
{
    /*** CONSTANTS ***/
    private static final String NET_STORAGE_CONNECTION_TYPE = "NET_STORAGE";
    /**
     * getConnectionTypes hands out this same single-element array on every call.
     */
    private static final String[] NET_STORAGE_CONNECTION_TYPES = { NET_STORAGE_CONNECTION_TYPE };


    /*** CONSTRUCTOR ***/
    public NetStorageCxnProvider(final String pProtocol, final String pProperties, final String pName)
    {
        super(pProtocol, pProperties, pName);
    }

    @Override
    public String[] getConnectionTypes()
    {
        return NET_STORAGE_CONNECTION_TYPES;
    }

    @Override
    public Class<? extends Peer> getPeerClass()
    {
        // Null here means the provider names no Peer subclass.
        return null;
    }


    /*** PEER MODEL ***/
    @Override
    public PeerFactory getPeerFactory()
    {
        // Thrown on every call, with the message naming the runtime class.
        throw new IllegalStateException("No PeerFactory available for: " + getClass());
    }


    /*** VIEW ***/
    @Override
    public ConnectionViewFactory getViewFactory()
    {
        throw new IllegalStateException("No ConnectionViewFactory available for: " + getClass());
    }
}
