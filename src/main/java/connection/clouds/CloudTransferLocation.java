package connection.clouds;

import solrafen.faspmanager.ProxyTransferLocation;

import connection.storage.StorageE;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.NetworkUtils;

/**
 * Transfer location base for cloud storage types like S3/GS
 * 
 */
public abstract class CloudTransferLocation extends ProxyTransferLocation {

    private static final long serialVersionUID = -7037656035272995424L;
    private static final Logger LOG = LoggerFactory.getLogger(CloudTransferLocation.class);

    protected static final String SOLRAFEN_DEST_PASS = "SOLRAFEN_DEST_PASS";
    protected static final String SOLRAFEN_SCP_PASS = "SOLRAFEN_SCP_PASS";
    protected static final String SOLRAFEN_SOURCE_PASS = "SOLRAFEN_SOURCE_PASS";
    private static final String AT = "@";
    private static final String COLON = ":";
    private static final String COLON_SLASH_SLASH = "://";
    public static final String S3_ENDPOINT_FULL_URI = "s3.endpoint.full-uri";
    private static final String SLASH = "/";

    /**
     * Build a raw URI
     * 
     * @param pScheme The scheme
     * @param pHost The host
     * @param pPort The port number (optional)
     * @param pAccessId The access ID (optional)
     * @param pSecretKey The secret key (optional)
     * @param pVirtualPath The virtual path/bucket name (optional)
     * @return The raw URI
     */
    public static String buildRawEndPoint(String pScheme, String pHost, Integer pPort, String pAccessId,
            String pSecretKey, String pVirtualPath) {

        // The path goes through the same encoding as transfer paths; a null endpoint here means
        // only the path itself is encoded.
        ArrayList<String> paths = new ArrayList<String>();

        if (pVirtualPath != null) {
            paths.add(pVirtualPath);
            ProxyTransferLocation.encodePaths(null, paths);
            // The host and port part ends without a separator, so the path must start with a slash
            // to be joined right after it.
            if (!paths.get(0).startsWith("/")) {
                paths.set(0, "/" + paths.get(0));
            }
        }

        // The access ID is always written, followed by "@". The secret and the port are dropped
        // together with their colon when null. Without a path, the URI ends at the host or port.
        String result = pScheme + COLON_SLASH_SLASH //
                + NetworkUtils.encodeForURI(pAccessId) //
                + (pSecretKey == null ? "" : (COLON + NetworkUtils.encodeForURI(pSecretKey))) //
                + AT + pHost //
                + (pPort == null ? "" : (COLON + pPort)) //
                + (paths.isEmpty() ? "" : paths.get(0)); //

        return result;
    }

    private final boolean mIsReceiver;
    /**
     * Not serialized. After deserialization the storage is null until setStorage is called, while
     * mStorageType is restored from the stream.
     */
    private transient CloudStorage mStorage;
    private StorageE mStorageType;

    /**
     * @param pHost The host name of the cloud service. This may be a virtual host name or 'rawEndPoint' (inc.
     * bucket)
     * @param pUser The access ID
     * @param pPassword The secret key
     * @param pIsReceiver True if the location is a destination
     * @param pStorage The storage
     */
    protected CloudTransferLocation(String pHost, String pUser, String pPassword, boolean pIsReceiver, CloudStorage pStorage) {
        // The super call must come first, so the null check can only run after the base object is
        // built.
        super(pHost, pUser, pPassword);
        if (pStorage == null) {
            throw new IllegalArgumentException("Null storage not allowed");
        }

        // Resets the members before they are assigned, keeping construction in step with
        // readObject.
        initMembers();
        mIsReceiver = pIsReceiver;
        mStorage = pStorage;
        mStorageType = pStorage.getType();
    }

    /**
     * @param pHost The host name of the cloud service. This may be a virtual host name or 'rawEndPoint' (inc.
     * bucket)
     * @param pUser The access ID
     * @param pIdentity The identity
     * @param pPassphrase The passphrase
     * @param pIsReceiver True if the location is a destination
     * @param pStorage The storage
     */
    protected CloudTransferLocation(String pHost, String pUser, String pIdentity, String pPassphrase, boolean pIsReceiver,
            CloudStorage pStorage) {
        super(pHost, pUser, pIdentity, pPassphrase);
        if (pStorage == null) {
            throw new IllegalArgumentException("Null storage not allowed");
        }

        initMembers();
        mIsReceiver = pIsReceiver;
        mStorage = pStorage;
        mStorageType = pStorage.getType();
    }

    /**
     * @return The storage
     */
    public CloudStorage getStorage() {
        return mStorage;
    }

    /**
     * @return The storage-specific query options
     */
    public abstract String createQueryOptions();

    /**
     * @return a valid 'scp' URI
     */
    public String createUri() {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case. An absent property means no secret in the URI.
        return createUri(Boolean.getBoolean(S3_ENDPOINT_FULL_URI));
    }

    /**
     * @param pWithSecret true for S3 if we use secret in URL
     * @return a valid 'scp' URI
     */
    public String createUri(boolean pWithSecret) {
        // The single "/" entry is encoded against the endpoint, giving the endpoint root as a URI.
        // Only that first entry is returned.
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(SLASH);

        encodePaths(getRawProxyEndpoint(pWithSecret), paths);

        return paths.get(0);
    }

    /**
     * Edits the list in place. Does nothing for a null or empty list, or when the query is null or
     * empty. The query is appended verbatim, so createQueryOptions must include its own leading
     * separator.
     */
    protected void addQueryOptions(List<String> pUris) {
        if ((pUris == null) || (pUris.size() == 0)) {
            return;
        }

        String query = createQueryOptions();
        if (query == null || query.isEmpty()) {
            return;
        }
        for (int i = 0; i < pUris.size(); ++i) {
            pUris.set(i, pUris.get(i) + query);
        }
    }

    /* (non-Javadoc)
     * @see solrafen.faspmanager.TransferLocation#buildPaths()
     */
    @Override
    public List<String> buildPaths() {
        // Copied so that the in-place edits below work on a list this method owns, not on the list
        // from super.
        List<String> paths = new ArrayList<String>(super.buildPaths());
        encodePaths(getRawProxyEndpoint(), paths);
        addQueryOptions(paths);

        return paths;
    }

    /* (non-Javadoc)
     * @see solrafen.faspmanager.TransferLocation#buildRootPath()
     */
    @Override
    public String buildRootPath() {
        // The root path is wrapped in a one-entry list so it can share the list-based encoding and
        // query helpers.
        List<String> paths = new ArrayList<String>();
        paths.add(super.buildRootPath());
        encodePaths(getRawProxyEndpoint(), paths);
        addQueryOptions(paths);

        return paths.get(0);
    }

    /**
     * @param pIsUpload True if the secret belongs to the destination
     * @return The environment variables carrying the password and secret
     */
    public Map<String, String> getEnvironment(boolean pIsUpload) {
        // An empty password is not passed on. An empty secret is, because only null skips it.
        // pIsUpload decides whether the secret belongs to the destination or the source.
        HashMap<String, String> result = new HashMap<String, String>();

        if (getPassword() != null && getPassword().length() > 0) {
            result.put(SOLRAFEN_SCP_PASS, getPassword());
        }

        String secret = getSecretKey();
        if (secret != null) {
            result.put(pIsUpload ? SOLRAFEN_DEST_PASS : SOLRAFEN_SOURCE_PASS, secret);
        }

        return result;
    }

    /**
     * @return The raw 'scp' end point including secret (if not default)
     */
    protected String getRawProxyEndpoint(){
        return getRawProxyEndpoint(Boolean.getBoolean(S3_ENDPOINT_FULL_URI));
    }
    
    /**
     * Provide 'scp' end point
     * 
     * @param pWithSecret true if secret needs to be included in case of S3
     * 
     * @return The raw 'scp' end point including secret (if not default)
     */
    protected abstract String getRawProxyEndpoint(boolean pWithSecret);

    /**
     * @return The secret
     */
    public abstract String getSecretKey();

    /**
     * @return The <b>encoded</b> secret
     */
    public String getUrlEncodedSecretKey() {
        // A null secret stays null instead of being encoded.
        String result = getSecretKey();
        if (result == null) {
            return null;
        }

        return NetworkUtils.encodeForURI(result);
    }

    /**
     * mIsReceiver is final, so it cannot be reset here and is set only by the constructors and the
     * stream.
     */
    private void initMembers() {
        mStorage = null;
        mStorageType = StorageE.DEFAULT;
    }

    /**
     * @return The receiver flag
     */
    protected boolean isReceiver() {
        return mIsReceiver;
    }

    /**
     * Resets the members before the serialized fields are read.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Runs before defaultReadObject, so fields missing from an older stream keep these values:
        // storage type DEFAULT and a null storage.
        initMembers();
        in.defaultReadObject();
    }

    /**
     * @param pStorage The new storage, must not be null
     */
    public void setStorage(CloudStorage pStorage) {
        // Storage and storage type are always set together so they stay in step.
        if (pStorage == null) {
            throw new IllegalArgumentException("Storage must not be null");
        }
        mStorage = pStorage;
        mStorageType = pStorage.getType();
    }
}
