package connection.openstack;

import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.persistence.PersistentField;

import connection.Peer;
import connection.clouds.S3LikePeer;
import connection.storage.StorageE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deprecated peer that keeps Swift settings in its own persistent fields and copies them onto a
 * SwiftStorage in convertToStorage.
 */
@Deprecated
public class SwiftPeer
		extends S3LikePeer
{
	private static final Logger	LOGGER							= LoggerFactory.getLogger(SwiftPeer.class);
	public static final String	SWIFT_CONNECTION_TYPE			= "SWIFT";
	/**
	 * Holds a single entry, equal to SWIFT_CONNECTION_TYPE.
	 */
	static final String[]		SWIFT_CONNECTION_TYPES			= new String[]{"SWIFT"};

	/** Swift access ID */
	@PersistentField
	private String				swiftAccessId					= "";
	/** Swift: flag whether to use https when browsing */
	@PersistentField
	private boolean				swiftBrowseUseHttps				= true;
	/** Swift: host to use with endpoint (optional) */
	@PersistentField
	private String				swiftHost						= "auth.api.rackspacecloud.com";
	/** Swift: port to use with endpoint (optional) */
	@PersistentField
	private int					swiftPort						= 443;
	/** Swift secret key (plain text) */
	private String				swiftSecretKey					= "";
	/** Swift secret key scrambled (for persistence) */
	@PersistentField
	private String				swiftSecretKeyScrambled			= "";

	/** Swift: auth path to use for connection (optional) */
	@PersistentField
	private String				swiftAuthPath					= "v1.0";

	/**
	 * Both constructors must call init so that every instance reports the SWIFT connection type.
	 */
	public SwiftPeer()
	{
		super();
		init();
	}

	public SwiftPeer(String pUuid)
	{
		super(pUuid);
		init();
	}

	@Override
	public void convertToStorage(Peer pPeer)
	{
		// copy
		pPeer.setStorageType(StorageE.SWIFT);
		// The cast relies on the preceding setStorageType call; without it, getStorage may return
		// another Storage type and the cast throws ClassCastException.
		SwiftStorage storage = (SwiftStorage) pPeer.getStorage();
		storage.setLoginKey(getStorageSecretKey());
		storage.setLoginId(getStorageAccessId());
		storage.setHost(getSwiftHost());
		storage.setPort(getSwiftPort());
		storage.setHttpsBrowse(isSwiftBrowseUseHttps());
		storage.setAuthPath(getSwiftAuthPath());
	}

	@Override
	protected void afterLoad() throws Exception
	{
		super.afterLoad();
		// The key is unscrambled using the access ID, so the access ID must already be loaded by
		// super.afterLoad. Otherwise the plain key comes out wrong.
		setStorageSecretKey(MiscUtils.unscramble(getSwiftSecretKeyScrambled(), getStorageAccessId()));
	}

	/**
	 * Only the scrambled key is a persistent field, so the plain key survives a save only through
	 * this step.
	 */
	@Override
	protected void beforeSave()
	{
		// save a scrambled version of the secret key
		setSwiftSecretKeyScrambled(MiscUtils.scramble(getStorageSecretKey(), getStorageAccessId()));
		// The scrambled field is refreshed before the superclass save so the persisted value
		// matches the current key and access ID.
		super.beforeSave();
	}

	@Override
	public SwiftPeer clone(boolean pExcludeCreds)
	{
		// With pExcludeCreds the clone's plain secret key is blanked. isValidSecretKey, and so
		// hasValidCredentials, then return false for it.
		SwiftPeer result = (SwiftPeer) super.clone(pExcludeCreds);

		if (pExcludeCreds)
			result.swiftSecretKey = "";

		return result;
	}

	@Override
	public RemoteFileTransferLocation createTransferLocation(boolean pIsUpload)
	{
		SwiftStorage storage = new SwiftStorage();
		storage.setLoginKey(getStorageSecretKey());
		storage.setLoginId(getStorageAccessId());
		storage.setHost(getSwiftHost());
		storage.setPort(getSwiftPort());
		storage.setHttpsBrowse(isSwiftBrowseUseHttps());
		if (isPublicKeyAuth())
		{
			// Stays empty when there is no key pair.
			String identityPath = "";
			if (getKeyPair() != null)
				identityPath = getKeyPair().getPrivateKeyFile().getAbsolutePath();
			// An empty identity path is only logged. The location is still built, with that empty
			// path and an empty passphrase.
			if (identityPath.length() == 0)
				LOGGER.error("SSH key required for public key authentication");
			return new SwiftTransferLocation(getHost(), getUser(), identityPath, "", pIsUpload,
					storage);
		}
		else
			return new SwiftTransferLocation(getHost(), getUser(), getPass(), pIsUpload, storage);
	}

	/**
	 * Returns the access Id used for this connection.
	 * 
	 * @return The access Id.
	 */
	@Override
	public String getStorageAccessId()
	{
		return swiftAccessId;
	}

	/**
	 * Returns the secret (authentication) key used for this connection type.
	 * 
	 * @return The secret key.
	 */
	@Override
	public String getStorageSecretKey()
	{
		return swiftSecretKey;
	}

	/**
	 * Gets the swiftHost.
	 * 
	 * @return The swiftHost.
	 */
	public String getSwiftHost()
	{
		return swiftHost;
	}

	/**
	 * Get the TCP port to use.
	 * 
	 * @return The port number
	 */
	public int getSwiftPort()
	{
		return swiftPort;
	}

	/**
	 * This is ONLY used for persistence.
	 * 
	 * @return the swiftSecretKeyScrambled
	 */
	String getSwiftSecretKeyScrambled()
	{
		return swiftSecretKeyScrambled;
	}

	/**
	 * Gets the swiftAuthPath.
	 * 
	 * @return The swiftAuthPath.
	 */
	public String getSwiftAuthPath()
	{
		return swiftAuthPath;
	}

	@Override
	public boolean hasValidCredentials()
	{
		// Both values count as valid only when non-empty, for example "abc" and "x". An empty
		// string for either makes this false.
		return isValidAccessId() && isValidSecretKey();
	}

	private void init()
	{
		setConnectionType(SWIFT_CONNECTION_TYPE);
	}

	/**
	 * Returns if this connection will use http(s) for server-side URL generation.
	 * 
	 * @return Returns the browseUseHttps.
	 */
	public boolean isSwiftBrowseUseHttps()
	{
		return swiftBrowseUseHttps;
	}

	/**
	 * Returns if the access Id is valid.
	 * 
	 * @return True if valid
	 */
	public boolean isValidAccessId()
	{
		// The setters accept null, but a null access ID throws NullPointerException here.
		return getStorageAccessId().length() > 0;
	}

	/**
	 * Returns if the secret key is valid.
	 * 
	 * @return True if valid
	 */
	public boolean isValidSecretKey()
	{
		return getStorageSecretKey().length() > 0;
	}

	/**
	 * Sets the the access (authentication) ID used for this connection type.
	 * 
	 * @param pAccessId
	 *            The access ID to set to.
	 */
	@Override
	public void setStorageAccessId(String pAccessId)
	{
		swiftAccessId = pAccessId;
	}

	/**
	 * Sets the secret (authentication) key used for this connection type.
	 * 
	 * @param pSecretKey
	 *            The secret key to set to.
	 */
	@Override
	public void setStorageSecretKey(String pSecretKey)
	{
		swiftSecretKey = pSecretKey;
	}

	/**
	 * Sets if this connection will use https for server-side URL generation.
	 * 
	 * @param pBrowseUseHttps
	 *            The browseUseHttps to set.
	 */
	public void setSwiftBrowseUseHttps(boolean pBrowseUseHttps)
	{
		swiftBrowseUseHttps = pBrowseUseHttps;
	}

	/**
	 * Sets the swiftHost.
	 * 
	 * @param pSwiftHost
	 *            The swiftHost to set.
	 */
	public void setSwiftHost(String pSwiftHost)
	{
		swiftHost = pSwiftHost;
	}

	/**
	 * Sets the TCP port to use
	 * 
	 * @param pSwiftPort
	 *            The port number to use
	 */
	public void setSwiftPort(int pSwiftPort)
	{
		swiftPort = pSwiftPort;
	}

	/**
	 * @param pSwiftSecretKeyScrambled
	 *            the swiftSecretKeyScrambled to set
	 */
	private void setSwiftSecretKeyScrambled(String pSwiftSecretKeyScrambled)
	{
		swiftSecretKeyScrambled = pSwiftSecretKeyScrambled;
	}

	/**
	 * @param pVirtualPath
	 *            The swiftAuthPath to set.
	 */
	public void setSwiftAuthPath(String pVirtualPath)
	{
		swiftAuthPath = pVirtualPath;
	}
}
