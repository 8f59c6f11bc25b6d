/*
 * Keeps a Peer in step with its Connector by reacting to connector events. The established,
 * disconnected and login callbacks post their work onto the Swing event thread with invokeLater.
 * There the handlers copy the remote host's OS, port and a connectable flag into the peer, or
 * store remembered credentials, and then pass the peer to the PeerManager if one was given.
 * Cancelled, failed and starting events are ignored.
 */
package connection;

import javax.swing.SwingUtilities;

import remote.Connector;
import remote.IConnector;
import remote.IRemoteHost;
import remote.RemoteHost;

import calsalor.Helpers;

public class PeerConnectorListener implements IConnector.ConnectorListener
{

    private final Connector mConnector;
    private final Peer mPeer;
    
    /**
     * May be null; every handler checks it before calling updatePeer.
     */
    private final PeerManager mPeerManager;

    public PeerConnectorListener(Connector pConnector, Peer pPeer, PeerManager pPeerManager)
    {
        mConnector = pConnector;
        mPeer = pPeer;
        
        mPeerManager = pPeerManager;
    }

    @Override
    public void connectionCanceled(IConnector.ConnectorEvent pE)
    {
        // nothing to do
    }

    @Override
    public void connectionDisconnected(final IConnector.ConnectorEvent pE)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                handleCxnDisconnected();
            }
        });
    }

    @Override
    public void connectionEstablished(final IConnector.ConnectorEvent pE)
    {
        // Runs on the calling thread before the event-thread hop, so the multichunk flag is
        // already on the peer when handleCxnEstablished runs.
        mPeer.setMultichunkSupported(mConnector.getRemoteHost().isMultichunkSupported());
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                handleCxnEstablished(pE);
            }
        });
    }

    @Override
    public void connectionFailed(IConnector.ConnectorEvent pE)
    {
        // nothing to do
    }

    @Override
    public void connectionLogin(final IRemoteHost.LoginEvent pE)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                handleCxnLogin(pE);
            }
        });
    }

    @Override
    public void connectionStarting(IConnector.ConnectorEvent pE)
    {
        // nothing to do
    }

    private void handleCxnDisconnected()
    {

        RemoteHost host = mConnector.getRemoteHost();
        mPeer.setOs(host.getOs());
        // A disconnect sets connectable to true, the reverse of handleCxnEstablished, which sets
        // it to false.
        mPeer.setConnectable(true);
        mPeer.setConnectedPort( host.getPort() );
        
        if ( mPeerManager != null )
        {
            mPeerManager.updatePeer(mPeer);
        }
    }

    private void handleCxnEstablished(IConnector.ConnectorEvent pE)
    {
        mPeer.setOs(pE.getSource().getRemoteHost().getOs());
        mPeer.setConnectable(false);
        mPeer.setConnectedPort( pE.getSource().getRemoteHost().getPort() );
        
        if ( mPeerManager != null )
        {
            mPeerManager.updatePeer(mPeer);
        }
    }

    /**
     * When the user has logged in and chose to remember the login, the peer is
     * updated with the user's latest auth info.
     */
    public void handleCxnLogin(IRemoteHost.LoginEvent pE)
    {
        RemoteHost host = mConnector.getRemoteHost();
        IRemoteHost.AuthProvider auth = host.getAuthProvider();

        // Nothing is stored unless the login succeeded and the user asked for it to be remembered.
        if (!pE.hasLoggedIn() || !auth.isRememberLogin())
        {
            return;
        }

        // With SSH browsing the credentials go on the peer itself; otherwise the storage object
        // takes them from the auth provider.
        if (mPeer.getStorageType().isBrowsingViaSsh())
        {
            mPeer.setUser(auth.getUser());
            mPeer.setPass(auth.getPass());
        }
        else
        {
            mPeer.getStorage().setAuthFromLogin(auth);
        }

        if ( mPeerManager != null )
        {
            mPeerManager.updatePeer(mPeer);
        }
        // Runs even when no PeerManager was supplied.
        Helpers.saveXferJobOrders(null);

    }

}
