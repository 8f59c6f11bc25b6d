/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls. No cloud is reached: every session works in a folder on this
 * machine.
 */
package solrafen.clouds.storage;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.job.RetryHandler;
import solrafen.frameworks.remote.RemoteSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one session behind every cloud stand-in. A storage is the folder
 * <code>&lt;base&gt;/&lt;scheme&gt;/&lt;endpoint host&gt;</code> under the base folder named by the
 * system property {@value #BASE_FOLDER_PROPERTY} (default
 * <code>${user.home}/.solrafen-standins/clouds</code>); its sub-folders are the buckets (or
 * containers), and a URI path <code>/bucket/key</code> maps to the file
 * <code>&lt;storage&gt;/bucket/key</code>. Storages without buckets work in a sub-folder of their own
 * (e.g. an account). Connecting fails when the credentials are missing; anything inside a bucket
 * fails when the bucket does not exist. Regions given to new buckets are kept in a hidden file of
 * the storage folder.
 */
public abstract class LocalFolderSession extends RemoteSession implements Connector, Browsable {

    /**
     * System property naming the base folder of all stand-in storages.
     */
    public static final String BASE_FOLDER_PROPERTY = "solrafen.clouds.standin.root";

    /**
     * Names starting with this are the stand-in's own files and are never listed.
     */
    static final String HIDDEN_PREFIX = ".standin-";

    private static final String LOCATIONS_FILE = HIDDEN_PREFIX + "bucket-locations.properties";

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalFolderSession.class);

    private final String mScheme;

    /**
     * @param pScheme the URI scheme of the storage type; also the first folder level.
     */
    protected LocalFolderSession(String pScheme) {
        mScheme = pScheme;
    }

    /**
     * @return the base folder of all stand-in storages.
     */
    public static Path getBaseFolder() {
        String prop = System.getProperty(BASE_FOLDER_PROPERTY);
        if (prop != null && !prop.trim().isEmpty()) {
            return Paths.get(prop.trim());
        }
        return Paths.get(System.getProperty("user.home"), ".solrafen-standins", "clouds");
    }

    /**
     * @return the configuration that gives the endpoint, thread and retry counts.
     */
    protected abstract StorageServiceConfig getConfig();

    /**
     * Checks the credentials the session was given.
     * 
     * @throws Exception when they are missing.
     */
    protected abstract void checkCredentials() throws Exception;

    /**
     * @return the sub-folder of the endpoint folder a storage without buckets works in, or
     *         <code>null</code> when the first path segment is a bucket.
     */
    protected String getContainerFolder() {
        return null;
    }

    /**
     * @throws BrowseException (SESSION_AUTHENTICATION_FAILURE) when the id or the secret is empty.
     */
    protected static void requireCredentials(String pId, String pSecret) throws BrowseException {
        if (pId == null || pId.trim().isEmpty() || pSecret == null || pSecret.isEmpty()) {
            throw new BrowseException(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, "Missing credentials");
        }
    }

    @Override
    protected void doConnect() throws Exception {
        checkCredentials();
        Path root = getStorageFolder();
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new BrowseException(BrowseErrCode.IO_ERROR, "Cannot create storage folder [" + root + "]", e);
        }
        LOGGER.info("Stand-in " + mScheme + " session connected on folder [" + root + "]");
    }

    /**
     * @return the folder the storage's paths map into.
     * @throws BrowseException (SESSION_OPERATION_ERROR) when no endpoint is set.
     */
    public Path getStorageFolder() throws BrowseException {
        Path result = getBaseFolder().resolve(safeName(mScheme)).resolve(safeName(endpointHost(getFolderEndpoint())));
        String container = getContainerFolder();
        return container == null ? result : result.resolve(safeName(container));
    }

    /**
     * @return the endpoint whose host names the storage folder; the configuration's by default.
     */
    protected String getFolderEndpoint() {
        return getConfig().getEndpoint();
    }

    /**
     * "https://acct.file.example:8443/share" gives "acct.file.example"; "s3.example" stays.
     */
    private static String endpointHost(String pEndpoint) throws BrowseException {
        String host = pEndpoint == null ? "" : pEndpoint.trim();
        if (host.contains("://")) {
            try {
                host = URI.create(host).getHost();
            } catch (IllegalArgumentException e) {
                host = null;
            }
        } else if (host.indexOf('/') >= 0) {
            host = host.substring(0, host.indexOf('/'));
        }
        if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        if (host == null || host.isEmpty()) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "No endpoint set in [" + pEndpoint + "]");
        }
        return host.toLowerCase(Locale.US);
    }

    /**
     * @return the name with every character other than letters, digits, '.', '-' and '_' replaced
     *         by '_', and never "." or "..".
     */
    private static String safeName(String pName) {
        String result = pName.replaceAll("[^A-Za-z0-9._-]", "_");
        return result.isEmpty() || result.equals(".") || result.equals("..") ? "_" + result : result;
    }

    protected boolean hasBuckets() {
        return getContainerFolder() == null;
    }

    @Override
    public BrowseSession createBrowseSession() throws BrowseException {
        checkConnected();
        return new LocalFolderBrowseSession(this);
    }

    /**
     * @throws BrowseException (SESSION_OPERATION_ERROR) unless connected.
     */
    protected void checkConnected() throws BrowseException {
        if (!isConnected()) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Session not connected");
        }
    }

    @Override
    public BucketAndKey getBucketAndKey(URI pUri, boolean pAllowEmptyBucket, boolean pAllowEmptyKey) throws BrowseException {
        return Browsable.Helper.getBucketAndKey(pUri, pAllowEmptyBucket, pAllowEmptyKey);
    }

    @Override
    public RetryHandler getJobRetryHandler() {
        return RetryHandler.maxRetries(getConfig().getJobMaxRetryCount());
    }

    @Override
    protected int getBrowseThreadCount() {
        return getConfig().getBrowseMaxThreads();
    }

    /**
     * @return the folder of an existing bucket.
     * @throws BrowseException (NO_SUCH_FILE_OR_DIRECTORY) when the bucket does not exist.
     */
    protected Path getBucketFolder(String pBucket) throws BrowseException {
        checkConnected();
        Path folder = getStorageFolder().resolve(pBucket);
        if (pBucket.isEmpty() || pBucket.startsWith(HIDDEN_PREFIX) || !Files.isDirectory(folder)) {
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "The bucket [" + pBucket + "] does not exist");
        }
        return folder;
    }

    /**
     * @return the location constraint given when the bucket was made, "" when none was.
     * @throws BrowseException (NO_SUCH_FILE_OR_DIRECTORY) when the bucket does not exist.
     */
    protected synchronized String readBucketLocation(String pBucket) throws BrowseException {
        getBucketFolder(pBucket);
        return loadLocations().getProperty(pBucket, "");
    }

    /**
     * Records (or, for <code>null</code>, forgets) the location constraint of a bucket.
     */
    synchronized void writeBucketLocation(String pBucket, String pLocation) throws BrowseException {
        Properties locations = loadLocations();
        if (pLocation == null || pLocation.isEmpty()) {
            if (locations.remove(pBucket) == null) {
                return;
            }
        } else {
            locations.setProperty(pBucket, pLocation);
        }
        Path file = getStorageFolder().resolve(LOCATIONS_FILE);
        try (OutputStream out = Files.newOutputStream(file)) {
            locations.store(out, "Regions of the stand-in buckets");
        } catch (IOException e) {
            throw new BrowseException(BrowseErrCode.IO_ERROR, "Cannot write [" + file + "]", e);
        }
    }

    private Properties loadLocations() throws BrowseException {
        Properties result = new Properties();
        Path file = getStorageFolder().resolve(LOCATIONS_FILE);
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                result.load(in);
            } catch (IOException e) {
                throw new BrowseException(BrowseErrCode.IO_ERROR, "Cannot read [" + file + "]", e);
            }
        }
        return result;
    }
}
