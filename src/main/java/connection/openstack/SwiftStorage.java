package connection.openstack;

import connection.clouds.CloudStorage;
import connection.storage.StorageE;

/**
 * Implementation class for peer connections of type SWIFT storage.
 */
public class SwiftStorage
		extends CloudStorage
{
	public static final String	PROPERTY_AUTH_PATH			= "authPath";
	public static final String	PROPERTY_TRANSFER_USE_SNET	= "transferUseSNet";
	/** Virtual path to use when authenticating with swift-session */
	private String				mAuthPath					= "v1.0";
	private boolean				mTransferUseSNet			= false;

	@Override
	public String getDefaultHost()
	{
		// Same host and port as the SwiftPeer field defaults.
		return "auth.api.rackspacecloud.com";
	}

	@Override
	public int getDefaultPort()
	{
		return 443;
	}

	@Override
	public StorageE getType()
	{
		return StorageE.SWIFT;
	}

	/** @return the authPath */
	public String getAuthPath()
	{
		// Null or empty maps to "v1.0", so callers never get an empty auth path even though the
		// setter stores any value.
		return mAuthPath != null && mAuthPath.length() != 0 ? mAuthPath : "v1.0";
	}

	/** @param pPath
	 *            the authPath to set */
	public void setAuthPath(String pPath)
	{
		String oldValue = mAuthPath;
		mAuthPath = pPath;
		// The event carries the raw values, so listeners may see null or "" while getAuthPath
		// returns "v1.0".
		firePropertyChange(PROPERTY_AUTH_PATH, oldValue, pPath);
	}

	/** @return the transferUseSNet */
	public boolean isTransferUseSNet()
	{
		return mTransferUseSNet;
	}

	/** @param pTransferUseSNet
	 *            the transferUseSNet to set */
	public void setTransferUseSNet(boolean pTransferUseSNet)
	{
		boolean oldValue = mTransferUseSNet;
		mTransferUseSNet = pTransferUseSNet;
		firePropertyChange(PROPERTY_TRANSFER_USE_SNET, oldValue, pTransferUseSNet);
	}
}
