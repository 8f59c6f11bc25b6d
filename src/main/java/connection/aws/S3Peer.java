/*
 * Persists one S3 connection: credentials, endpoint, HTTPS flag, virtual path, bucket region, EC2
 * availability zone, encryption and storage class. convertToStorage copies these settings into an
 * existing peer's S3Storage, and createTransferLocation copies them into a new one. The plain
 * secret key isn't a persistent field: beforeSave scrambles it with the access id into
 * s3SecretKeyScrambled, and afterLoad reverses that, so the access id must already be set at both
 * points. Setting the availability zone recomputes the bucket creation region.
 */
package connection.aws;

import solrafen.clouds.aws.s3.S3Options;
import solrafen.clouds.aws.s3.S3Region;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.persistence.PersistentField;

import connection.Peer;
import connection.clouds.S3LikePeer;
import connection.storage.StorageE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S3 peer implementation extends default peer implementation to enable access
 * to AWS S3 storage.
 * 
 */
@Deprecated
public class S3Peer extends S3LikePeer {

    public static final String S3_CONNECTION_TYPE = "S3";

    /**
     * Mutable and shared by every peer; S3ConnectionProvider may overwrite it from its properties.
     */
    public static String DEFAULT_EC2_USER_NAME = "solrafen3";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(S3Peer.class);

	/**
	 * The first entry is the type that init assigns to every new peer.
	 */
	static final String[] S3_CONNECTION_TYPES = {S3_CONNECTION_TYPE, "S3_PROXY"};

	@PersistentField
	private String s3AccessId = "";
	/**
	 * Held only in memory; afterLoad rebuilds it from the scrambled field.
	 */
	private String s3SecretKey = "";
	@PersistentField
	private String s3SecretKeyScrambled = "";
	@PersistentField
	private boolean s3BrowseUseHttps = true;
	@PersistentField
	private String s3Host = S3Host.DEFAULT_HTTP_HOST;
	@PersistentField
	private int s3Port = S3Host.DEFAULT_HTTPS_PORT;
	@PersistentField
	private String s3VirtualPath = "/services/Walrus";
	@PersistentField
	private boolean s3VirtualPathEnabled = false;
	/**
	 * Null or non-empty: the setter turns blank input into null, and the getter turns "" into
	 * null.
	 */
	@PersistentField
	private String s3BucketCreationRegion = null;
	@PersistentField
	private boolean s3AutoEndpoint = false;
	@PersistentField
	private String ec2AvailabilityZone = "";
	/**
	 * Stored as text; getServerSideEncryptionOption converts it to the enum.
	 */
	@PersistentField
	private String s3ServerSideEncryption; // server side encryption during upload
	// to S3
	@PersistentField
	private String s3StorageClass; // once uploaded to S3, how the file is stored

	/**
	 * Constructor.
	 */
	public S3Peer() {
		init();
	}

	/**
	 * Constructor given UUID.
	 * 
	 * @param pUuid
	 *            UUID.
	 */
	public S3Peer(String pUuid) {
		super(pUuid);
		init();
	}

	@Override
	public void convertToStorage(Peer pPeer) {
		// Switches the target peer to S3 storage first, so the cast below gets an S3Storage to
		// fill.
		pPeer.setStorageType(StorageE.S3);
		S3Storage storage = (S3Storage) pPeer.getStorage();
		storage.setLoginKey(getStorageSecretKey());
		storage.setLoginId(getStorageAccessId());
		storage.setHost(getS3Host());
		storage.setPort(getS3Port());
		storage.setServerSideEncryption(getServerSideEncryptionOption());
		storage.setStorageClass(getStorageClassOption());
		storage.setVirtualPath(getS3VirtualPath());
		storage.setVirtualPathEnabled(isS3VirtualPathEnabled());
		storage.setHttpsBrowse(isS3BrowseUseHttps());
	}

	@Override
	public S3Peer clone(boolean pExcludeCreds) {
		// Only the plain key is cleared here; every other field comes from the base clone.
		S3Peer result = (S3Peer) super.clone(pExcludeCreds);
		if (pExcludeCreds) {
			result.s3SecretKey = "";
		}
		return result;
	}

	private void init() {
		setConnectionType(S3_CONNECTION_TYPE);
	}

	@Override
	public String getStorageAccessId() {
		return s3AccessId;
	}

	@Override
	public String getStorageSecretKey() {
		return s3SecretKey;
	}

	/**
	 * validCredentials
	 * 
	 * @param pAccessId
	 *            S3 Access ID
	 * @param pSecretKey
	 *            S3 Secret KEY
	 * @return true if both have a valid length.
	 */
	public static boolean validCredentials(String pAccessId, String pSecretKey) {

		// Accepts only access ids of 20 or 22 characters and secret keys of 38 or 40. For example,
		// a 20-character id with a 39-character key gives false.
		if ((pAccessId == null) || (pSecretKey == null)) {
			return false;
		}

		if ((pAccessId.length() != 20) && (pAccessId.length() != 22)) {// Wrong
			// access
			// id
			// length
			return false;
		} else if ((pSecretKey.length() != 38) && (pSecretKey.length() != 40)) { // Wrong
			// secret
			// key
			// length
			return false;
		}

		return true;
	}

	@Override
	public void setStorageAccessId(String pS3AccessId) {
		s3AccessId = pS3AccessId;
	}

	@Override
	public void setStorageSecretKey(String pS3SecretKey) {
		s3SecretKey = pS3SecretKey;
	}

	/**
	 * S3BrowseUseHttps
	 * 
	 * @return
	 */
	public boolean isS3BrowseUseHttps() {
		return s3BrowseUseHttps;
	}

	/**
	 * setS3BrowseUseHttps
	 * 
	 * @param pS3BrowseUseHttps
	 */
	public void setS3BrowseUseHttps(boolean pS3BrowseUseHttps) {
		s3BrowseUseHttps = pS3BrowseUseHttps;
	}

	/**
	 * getS3Host
	 * 
	 * @return
	 */
	public String getS3Host() {
		return s3Host;
	}

	/**
	 * setS3Host
	 * 
	 * @param pS3Host
	 */
	public void setS3Host(String pS3Host) {
		s3Host = pS3Host;
	}

	/**
	 * getS3Port
	 * 
	 * @return
	 */
	public int getS3Port() {
		return s3Port;
	}

	/**
	 * setS3Port
	 * 
	 * @param pS3Port
	 */
	public void setS3Port(int pS3Port) {
		s3Port = pS3Port;
	}

	/**
	 * getS3VirtualPath
	 * 
	 * @return
	 */
	public String getS3VirtualPath() {
		return s3VirtualPath;
	}

	/**
	 * setS3VirtualPath
	 * 
	 * @param pS3VirtualPath
	 */
	public void setS3VirtualPath(String pS3VirtualPath) {
		s3VirtualPath = pS3VirtualPath;
	}

	/**
	 * isS3VirtualPathEnabled
	 * 
	 * @return
	 */
	public boolean isS3VirtualPathEnabled() {
		return s3VirtualPathEnabled;
	}

	/**
	 * setS3VirtualPathEnabled
	 * 
	 * @param pS3VirtualPathEnabled
	 */
	public void setS3VirtualPathEnabled(boolean pS3VirtualPathEnabled) {
		s3VirtualPathEnabled = pS3VirtualPathEnabled;
	}

	/**
	 * getS3BucketCreationRegion
	 * 
	 * @return
	 */
	public String getS3BucketCreationRegion() {
		if ((s3BucketCreationRegion != null) && (s3BucketCreationRegion.length() == 0)) {
			return null;
		} else {
			return s3BucketCreationRegion;
		}
	}

	/**
	 * setS3BucketCreationRegion
	 * 
	 * @param pS3BucketRegion
	 */
	public void setS3BucketCreationRegion(String pS3BucketRegion) {
		// Whitespace-only input is stored as null, so "  " clears the region.
		if (pS3BucketRegion != null && pS3BucketRegion.trim().length() == 0) {
			pS3BucketRegion = null;
		}
		this.s3BucketCreationRegion = pS3BucketRegion;
	}

	public void updateS3BucketRegion() {
		// An availability zone that S3Region can't map leaves the current region unchanged instead
		// of clearing it.
		S3Region region = S3Region.fromAvailabilityZone(getEc2AvailabilityZone());
		if (region != null) {
			setS3BucketCreationRegion(region.getLocationConstraint());
		}
	}

	/**
	 * isS3AutoEndpoint
	 * 
	 * @return
	 */
	public boolean isS3AutoEndpoint() {
		return s3AutoEndpoint;
	}

	/**
	 * setS3AutoEndpoint
	 * 
	 * @param pValue
	 */
	public void setS3AutoEndpoint(boolean pValue) {
		s3AutoEndpoint = pValue;
	}

	/**
	 * @return Value of ec2-availability-zone.
	 */
	public String getEc2AvailabilityZone() {
		return ec2AvailabilityZone;
	}

	/**
	 * @param pValue
	 *            New value of ec2-availability-zone.
	 */
	public void setEc2AvailabilityZone(String pValue) {
		// Null becomes "", so the field is never null; the region is then recomputed from the new
		// zone.
		if (pValue == null) {
			pValue = "";
		}
		this.ec2AvailabilityZone = pValue;
		updateS3BucketRegion();
	}

	/**
	 * @return Value of s3 secret key scrambled.
	 */
	String getS3SecretKeyScrambled() {
		return s3SecretKeyScrambled;
	}

	/**
	 * @param pS3SecretKeyScrambled
	 *            New value of secret key scrambled.
	 */
	private void setS3SecretKeyScrambled(String pS3SecretKeyScrambled) {
		s3SecretKeyScrambled = pS3SecretKeyScrambled;
	}

	/**
	 * @return Value of s3 server-side encryption.
	 */
	public String getS3ServerSideEncryption() {
		return s3ServerSideEncryption;
	}

	/**
	 * @param pS3ServerSideEncryption
	 *            New value of s3 server-side encryption.
	 */
	public void setS3ServerSideEncryption(String pS3ServerSideEncryption) {
		s3ServerSideEncryption = pS3ServerSideEncryption;
	}

	/**
	 * @return Value of s3 server-side encryption.
	 */
	public S3Options.ServerSideEncryption getServerSideEncryptionOption() {
		// Missing or unknown text falls back to ServerSideEncryption.DEFAULT.
		return (S3Options.ServerSideEncryption) ConversionUtils.toEnumL(S3Options.ServerSideEncryption.class,
				getS3ServerSideEncryption(), S3Options.ServerSideEncryption.DEFAULT);
	}

	/**
	 * @return Value of s3-storage-class.
	 */
	public String getS3StorageClass() {
		return s3StorageClass;
	}

	/**
	 * @param pS3StorageClass
	 *            New value of s3-storage-class.
	 */
	public void setS3StorageClass(String pS3StorageClass) {
		s3StorageClass = pS3StorageClass;
	}

	/**
	 * Get S3 storage class.
	 * 
	 * @return S3 storage class object.
	 */
	public S3Options.StorageClass getStorageClassOption() {
		return S3Options.StorageClass.fromString(getS3StorageClass());
	}

	public boolean isValidAccessId() {
		// A null id counts as length 0 and is invalid. This applies the same length rules as
		// validCredentials to the stored values.
		int len = getStorageAccessId() == null ? 0 : getStorageAccessId().length();
		return (len == 20 || len == 22);
	}

	public boolean isValidSecretKey() {
		int len = getStorageSecretKey() == null ? 0 : getStorageSecretKey().length();
		return (len == 38 || len == 40);
	}

	@Override
	public boolean hasValidCredentials() {
		return isValidAccessId() && isValidSecretKey();
	}

	@Override
	protected void afterLoad() throws Exception {
		// The base load runs first, so the access id that unscrambling depends on is already
		// loaded.
		super.afterLoad();
		setStorageSecretKey(MiscUtils.unscramble(getS3SecretKeyScrambled(), getStorageAccessId()));
	}

	@Override
	protected void beforeSave() {
		// Scrambling happens before the base save, so the fresh scrambled value is the one
		// persisted.
		setS3SecretKeyScrambled(MiscUtils.scramble(getStorageSecretKey(), getStorageAccessId()));
		super.beforeSave();
	}

	@Override
	public RemoteFileTransferLocation createTransferLocation(boolean pIsUpload) {
		// Builds a new storage with the same settings that convertToStorage applies.
		S3Storage storage = new S3Storage();
		storage.setLoginKey(getStorageSecretKey());
		storage.setLoginId(getStorageAccessId());
		storage.setHost(getS3Host());
		storage.setPort(getS3Port());
		storage.setServerSideEncryption(getServerSideEncryptionOption());
		storage.setStorageClass(getStorageClassOption());
		storage.setVirtualPath(getS3VirtualPath());
		storage.setVirtualPathEnabled(isS3VirtualPathEnabled());
		storage.setHttpsBrowse(isS3BrowseUseHttps());
		// With public-key authentication, the private key file path is passed instead of a
		// password. If no key pair exists, an error is logged, but the location is still built
		// with an empty path.
		if (isPublicKeyAuth()) {
			String identityPath = "";
			if (getKeyPair() != null) {
				identityPath = getKeyPair().getPrivateKeyFile().getAbsolutePath();
			}
			if (identityPath.length() == 0) {
				LOGGER.error("SSH key required for public key authentication");
			}
			return new S3TransferLocation(getHost(), getUser(), identityPath, "", pIsUpload, storage);
		} else {
			return new S3TransferLocation(getHost(), getUser(), getPass(), pIsUpload, storage);
		}
	}
}
