package connection.aws;

import solrafen.clouds.aws.s3.S3Options;

import connection.clouds.CloudStorage;
import connection.storage.StorageE;

/**
 * S3 storage functionality.
 */
public class S3Storage extends CloudStorage {

	/**
	 * Fallback used by S3StorageDaoProperties when a stored value is missing or can't be parsed.
	 */
	public static final S3Options.ServerSideEncryption DEFAULT_SERVER_SIDE_ENCRYPTION = S3Options.ServerSideEncryption.DEFAULT;

	/**
	 * Fallback used by S3StorageDaoProperties when a stored value is missing or can't be parsed.
	 */
	public static final S3Options.StorageClass DEFAULT_STORAGE_CLASS = S3Options.StorageClass.DEFAULT;

	public static final boolean DEFAULT_VIRTUAL_PATH_ENABLED = false;

	/**
	 * Server side encryption property.
	 */
	public static final String PROPERTY_SERVER_SIDE_ENCRYPTION = "serverSideEncryption";

	/**
	 * Storage class property.
	 */
	public static final String PROPERTY_STORAGE_CLASS = "storageClass";

	/**
	 * Virtual path property.
	 */
	public static final String PROPERTY_VIRTUAL_PATH = "virtualPath";

	/**
	 * Virtual path enabled property.
	 */
	public static final String PROPERTY_VIRTUAL_PATH_ENABLED = "virtualPathEnabled";

	/**
	 * Server side encryption: {@link S3Options.ServerSideEncryption}
	 */
	private S3Options.ServerSideEncryption mServerSideEncryption = DEFAULT_SERVER_SIDE_ENCRYPTION;

	/**
	 * Storage class: {@link S3Options.StorageClass}
	 */
	private S3Options.StorageClass mStorageClass = DEFAULT_STORAGE_CLASS;

	/**
	 * Virtual path.
	 */
	private String mVirtualPath = S3Host.DEFAULT_EUCALYPTUS_VIRTUAL_PATH;

	/**
	 * Virtual path enabled.
	 */
	private boolean mVirtualPathEnabled = DEFAULT_VIRTUAL_PATH_ENABLED;

	/**
	 * IBM flag.
	 */
	private final boolean mIbm;

	/**
	 * Constructor.
	 * 
	 * @param pIbm
	 *            IBM flag.
	 */
	public S3Storage(boolean pIbm) {
		super();
		mIbm = pIbm;
	}

	/**
	 * Constructor.
	 */
	public S3Storage() {
		this(false);
	}

	/**
	 * @return IBM flag.
	 */
	public boolean isIbm() {
		return mIbm;
	}

	@Override
	public String getDefaultHost() {
		return S3Host.DEFAULT_HTTP_HOST;
	}

	@Override
	public int getDefaultPort() {
		// The default port is the HTTPS one, matching the HTTPS browse default in S3Peer.
		return S3Host.DEFAULT_HTTPS_PORT;
	}

	/**
	 * @return Server side encryption. {@link S3Options.ServerSideEncryption}
	 */
	public S3Options.ServerSideEncryption getServerSideEncryption() {
		return mServerSideEncryption;
	}

	/**
	 * @return Storage class. {@link S3Options.StorageClass}
	 */
	public S3Options.StorageClass getStorageClass() {
		return mStorageClass;
	}

	@Override
	public StorageE getType() {
		return StorageE.S3;
	}

	/**
	 * @return Virtual path.
	 */
	public String getVirtualPath() {
		return mVirtualPath;
	}

	/**
	 * @return true if virtual path is enabled.
	 */
	public boolean isVirtualPathEnabled() {
		return mVirtualPathEnabled;
	}

	/**
	 * @param pServerSideEncryption
	 *            New server side encryption. {@link S3Options.ServerSideEncryption}
	 */
	public void setServerSideEncryption(S3Options.ServerSideEncryption pServerSideEncryption) {
		// The old value is captured before assignment so listeners receive both values.
		S3Options.ServerSideEncryption oldValue = mServerSideEncryption;
		mServerSideEncryption = pServerSideEncryption;
		firePropertyChange(PROPERTY_SERVER_SIDE_ENCRYPTION, oldValue, pServerSideEncryption);
	}

	/**
	 * @param pStorageClass
	 *            Storage class. {@link S3Options.StorageClass}
	 */
	public void setStorageClass(S3Options.StorageClass pStorageClass) {
		S3Options.StorageClass oldValue = mStorageClass;
		mStorageClass = pStorageClass;
		firePropertyChange(PROPERTY_STORAGE_CLASS, oldValue, pStorageClass);
	}

	/**
	 * @param pVirtualPath
	 *            New virtual path.
	 */
	public void setVirtualPath(String pVirtualPath) {
		String oldValue = mVirtualPath;
		mVirtualPath = pVirtualPath;
		firePropertyChange(PROPERTY_VIRTUAL_PATH, oldValue, pVirtualPath);
	}

	/**
	 * @param pVirtualPathEnabled
	 *            Virtual path enabled.
	 */
	public void setVirtualPathEnabled(boolean pVirtualPathEnabled) {
		boolean oldValue = mVirtualPathEnabled;
		mVirtualPathEnabled = pVirtualPathEnabled;
		firePropertyChange(PROPERTY_VIRTUAL_PATH_ENABLED, oldValue, pVirtualPathEnabled);
	}
}
