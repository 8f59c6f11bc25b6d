package connection.azure;

import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.persistence.PersistentField;

import connection.Peer;
import connection.clouds.S3LikePeer;
import connection.storage.StorageE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Peer for "AZU" connections. convertToStorage copies its settings onto an AzureStorage.
 */
@Deprecated
public class AzurePeer extends S3LikePeer
{

	// ======================================================================
	// Constants
	// ======================================================================
	public static final String				AZURE_CONNECTION_TYPE	= "AZU";

	static final String[]					AZURE_CONNECTION_TYPES	= new String[] { AZURE_CONNECTION_TYPE };

	private static final Logger				LOGGER					= LoggerFactory.getLogger(AzurePeer.class);

	@PersistentField
	private String							azureAccessId			= "";

	@PersistentField
	private boolean							azureBrowseUseHttps		= true;									// use HTTPS for
	// browsing mode or HTTP
	// mode

	@PersistentField
	private String							azureHost				= "blob.core.windows.net";

	@PersistentField
	private int								azurePort				= 443;

	/**
	 * Not persisted. Only azureSecretKeyScrambled is saved; beforeSave fills it from this field
	 * and afterLoad restores this field from it.
	 */
	private String							azureSecretKey			= "";

	/**
	 * Azure SecretKey in scrambled format to be saved to index file
	 */
	@PersistentField
	private String							azureSecretKeyScrambled	= "";

	// ======================================================================
	// Construction and Finalization
	// ======================================================================

	public AzurePeer()
	{
		super();
		init();
	}

	public AzurePeer(String pUuid)
	{
		super(pUuid);
		init();
	}

	// ======================================================================
	// Peer Implementation
	// ======================================================================
	@Override
	public void convertToStorage(Peer pPeer)
	{
		pPeer.setStorageType(StorageE.AZURE);
		// The cast relies on the AZURE storage type producing an AzureStorage.
		AzureStorage storage = (AzureStorage) pPeer.getStorage();
		storage.setLoginKey(getStorageSecretKey());
		storage.setLoginId(getStorageAccessId());
		storage.setHost(getAzureHost());
		storage.setPort(getAzurePort());
		storage.setHttpsBrowse(isAzureBrowseUseHttps());
	}

	/**
	 * Azure-specific after-load process: restores the secret key from its
	 * scrambled form.
	 */
	@Override
	protected void afterLoad() throws Exception
	{
		super.afterLoad();
		// Unscrambling takes the access id, so the access id must already be loaded by
		// super.afterLoad.
		setStorageSecretKey(MiscUtils.unscramble(getAzureSecretKeyScrambled(), getStorageAccessId()));
	}

	@Override
	protected void beforeSave()
	{
		// The scrambled field is filled before the base save runs, so the key written out is the
		// current one.
		setAzureSecretKeyScrambled(MiscUtils.scramble(getStorageSecretKey(), getStorageAccessId()));
		super.beforeSave();
	}

	/*
	 * Copies the peer. excludeCreds - if true then the secret key is cleared
	 * on the copy.
	 */
	@Override
	public AzurePeer clone(boolean pExcludeCreds)
	{
		AzurePeer result = (AzurePeer) super.clone(pExcludeCreds);
		if (pExcludeCreds)
		{
			// Only the plain key is cleared; azureSecretKeyScrambled stays as copied.
			result.azureSecretKey = "";
		}
		return result;
	}

	@Override
	public RemoteFileTransferLocation createTransferLocation(boolean pIsUpload)
	{
		// A fresh storage carries the Azure credentials and endpoint, apart from the SSH login
		// passed alongside it.
		AzureStorage storage = new AzureStorage();
		storage.setLoginKey(getStorageSecretKey());
		storage.setLoginId(getStorageAccessId());
		storage.setHost(getAzureHost());
		storage.setPort(getAzurePort());

		if (isPublicKeyAuth())
		{
			String identityPath = "";
			if (null != getKeyPair())
			{
				identityPath = getKeyPair().getPrivateKeyFile().getAbsolutePath();
			}
			// A missing key pair is only logged. The location is still built, with an empty
			// identity path.
			if (identityPath.length() == 0)
			{
				LOGGER.error("SSH key required for public key authentication");
			}
			return new AzureTransferLocation(getHost(), getUser(), identityPath, "", pIsUpload,
					storage);
		}
		else
		{
			return new AzureTransferLocation(getHost(), getUser(), getPass(), pIsUpload,
					storage);
		}
	}

	/**
	 * Get Azure host.
	 *
	 * @return The Azure host
	 */
	public String getAzureHost()
	{
		return this.azureHost;
	}

	/**
	 * Get Azure port.
	 *
	 * @return The Azure port
	 */
	public int getAzurePort()
	{
		return this.azurePort;
	}

	String getAzureSecretKeyScrambled()
	{
		return this.azureSecretKeyScrambled;
	}

	@Override
	public String getStorageAccessId()
	{
		return this.azureAccessId;
	}

	@Override
	public String getStorageSecretKey()
	{
		return this.azureSecretKey;
	}

	@Override
	public boolean hasValidCredentials()
	{
		// Both the access id and the secret key must be non-empty.
		return isValidAccessId() && isValidSecretKey();
	}

	private void init()
	{
		setConnectionType(AZURE_CONNECTION_TYPE);
	}

	/**
	 * Get whether to use HTTPS for browsing mode.
	 *
	 * @return The flag
	 */
	public boolean isAzureBrowseUseHttps()
	{
		return this.azureBrowseUseHttps;
	}

	/*
	 * Azure Peer specific methods
	 */
	/**
	 *
	 * @return True if the Azure peer contains a valid access Id.
	 */
	public boolean isValidAccessId()
	{
		// Only the length is checked, not the format.
		return (getStorageAccessId().length() > 0);
	}

	/**
	 *
	 * @return True if the Azure peer contains a valid security key.
	 */
	public boolean isValidSecretKey()
	{
		return (getStorageSecretKey().length() > 0);
	}

	public void setAzureBrowseUseHttps(boolean pBrowseUseHttps)
	{
		this.azureBrowseUseHttps = pBrowseUseHttps;
	}

	/*
	 * Azure specific attribute methods
	 */
	public void setAzureHost(String pAzureHost)
	{
		this.azureHost = pAzureHost;
	}

	public void setAzurePort(int pAzurePort)
	{
		this.azurePort = pAzurePort;
	}

	private void setAzureSecretKeyScrambled(String pAzureSecretKeyScrambled)
	{
		this.azureSecretKeyScrambled = pAzureSecretKeyScrambled;
	}

	/*
	 * Bean methods - SETTER
	 */
	@Override
	public void setStorageAccessId(String pAccessId)
	{
		this.azureAccessId = pAccessId;
	}

	@Override
	public void setStorageSecretKey(String pSecretKey)
	{
		this.azureSecretKey = pSecretKey;
	}

}
