/*
 * Plugs Azure peers into the connection provider framework. It reports the single connection type
 * "AZU" and names AzurePeer as the peer class. It hands out one factory that builds AzurePeer
 * objects, whose constructors set that connection type. No view factory exists for this provider,
 * so requesting one always throws.
 */
package connection.azure;

import connection.ConnectionProviderSpiImpl;
import connection.Peer;
import connection.PeerFactory;
import connection.manager.view.ConnectionViewFactory;

public class AzureConnectionProvider extends ConnectionProviderSpiImpl
{

	// ======================================================================
	// Internal Data
	// ======================================================================
	private final AzurePeerFactory	mAzuPeerFactory	= new AzurePeerFactory();

	// ======================================================================
	// Construction and Finalization
	// ======================================================================
	public AzureConnectionProvider(String pProtocol, String pProperties, String pName)
	{
		super(pProtocol, pProperties, pName);
	}

	// ======================================================================
	// ConnectionProvider Implementation
	// ======================================================================

	@Override
	public String[] getConnectionTypes()
	{
		return AzurePeer.AZURE_CONNECTION_TYPES;
	}

	@Override
	public PeerFactory getPeerFactory()
	{
		// The same factory instance is returned on every call; it has no fields, so all callers
		// can share it.
		return mAzuPeerFactory;
	}

	@Override
	public ConnectionViewFactory getViewFactory()
	{
		// Every call throws; the message names the runtime class, so a subclass shows its own
		// name.
		throw new IllegalStateException("No ConnectionViewFactory available for: " + getClass());
	}

	@Override
	public Class<? extends Peer> getPeerClass()
	{
		return AzurePeer.class;
	}

	// ======================================================================
	// Friendly Internal Class
	// ======================================================================
	static class AzurePeerFactory implements PeerFactory
	{
		@Override
		public Peer createPeer()
		{
			return new AzurePeer();
		}

		@Override
		public Peer createPeer(String pPeerUUID)
		{
			// The UUID goes straight to the AzurePeer constructor unchecked; like the no-arg form,
			// that constructor runs init, which sets the type to "AZU".
			return new AzurePeer(pPeerUUID);
		}
	}
}
