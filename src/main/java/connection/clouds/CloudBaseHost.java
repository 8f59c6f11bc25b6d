package connection.clouds;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.browse.job.BrowseActionListener;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.cmdclient.proxy.TProxyException;

import connection.storage.Storage;

import java.io.File;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.DiskUsage;
import remote.FileInfo;
import remote.MkdirParams;
import remote.RemoteFile;
import remote.RemoteHost;

/**
 * Extends {@link RemoteHost} for a specific Storage API.
 * 
 */
public abstract class CloudBaseHost extends RemoteHost {
    /**
     * Default port for plain HTTP endpoints.
     */
    public static final int DEFAULT_HTTP_PORT = 80;

    /**
     * Default port for HTTPS endpoints.
     */
    public static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * Turns a connect failure into a typed error with a user-facing message. Only an
     * authentication failure is mapped for a BrowseException; other browse codes keep what the
     * base error set.
     */
    class CloudConnectError extends ConnectError {

        public CloudConnectError(Exception pE) {
            super(pE);

            /*
             * Unroll the names of the common exceptions.
             */
            if (pE instanceof BrowseException) {
                BrowseException se = (BrowseException) pE;
                if (se.getBrowseErrCode() == BrowseErrCode.SESSION_AUTHENTICATION_FAILURE) {
                    mType = ConnectErrorE.AUTH_FAIL;
                    mMsg = mType.getMessage();
                }
            } else {
                // A null type means no known cause matched, so the exception's own message is used
                // instead.
                mType = guessConnectIssue(pE);
                if (mType != null) {
                    mMsg = mType.getMessage();
                } else {
                    mMsg = pE.getLocalizedMessage();
                    // strip out the exception class name from the message
                    String exClassStr = "Exception: ";
                    // Drops everything up to and including "Exception: ", e.g.
                    // "java.io.IOException: disk full" becomes "disk full". A null message is left
                    // as null.
                    int index = mMsg != null ? mMsg.indexOf(exClassStr) : -1;
                    if (index != -1)
                        mMsg = mMsg.substring(index + exClassStr.length());
                }
            }

        }

        /**
         * Classifies by the innermost cause, since the useful exception is usually wrapped several
         * times. Returns null when nothing matches.
         */
        ConnectErrorE guessConnectIssue(Exception pEx) {
            // long stack trace, try to find the root cause for the error.
            Throwable cause;
            for (cause = pEx; cause.getCause() != null; cause = cause.getCause())
                ;
            String exMsg = cause.getMessage();
            ConnectErrorE type = null;
            // The order of checks matters. A refused connection usually surfaces as a
            // ConnectException, so the message test must come before the ConnectException test, or
            // it would be reported as a timeout.
            if (cause instanceof TProxyException.TProxyConnectException) {
                type = ConnectErrorE.PROXY_CONFIG;
            } else if (exMsg != null && exMsg.contains("Connection refused")) {
                type = ConnectErrorE.REFUSED;
            } else if (pEx instanceof NoRouteToHostException) {
                type = ConnectErrorE.NO_ROUTE;
            } else if (cause instanceof ConnectException || cause instanceof ConnectTimeoutException) {
                type = ConnectErrorE.TIMEDOUT;
            } else if (cause instanceof UnknownHostException) {
                type = ConnectErrorE.UNKNOWN_HOST;
            } else { // more esoteric checks
                if (exMsg != null && exMsg.contains("End of IO Stream Read")) {
                    type = ConnectErrorE.NETWORK;
                }
            }
            return type;
        }
    }

    /**
     * Thrown by validateCredentials when no password is available and no observer is set to report
     * the failed login to.
     */
    public static class LoginCancelledException extends RuntimeException {
        LoginCancelledException() {
        }
    }

    /**
     * Checks credentials before a session is created. The observer may be null until connect sets
     * it.
     */
    protected abstract class Authorizer {
        protected LoginObserver mLoginObserver;

        void setLoginObserver(LoginObserver pObserver) {
            mLoginObserver = pObserver;
        }

        protected abstract boolean validateCredentials();
    }

    /**
     * Supplies the access id and secret key from the user and password of the auth provider.
     */
    protected class KeyAuthorizer extends Authorizer implements IdAndKeyAuthProvider {

        /**
         * Number of password prompts already made.
         */
        private int mAttempts;

        protected KeyAuthorizer() {
        }

        /**
         * @see solrafen.frameworks.remote.IdAndKeyAuthProvider#getAccessId()
         */
        @Override
        public String getAccessId() {
            return mAuthProvider.getUser();
        }

        /**
         * @see solrafen.frameworks.remote.IdAndKeyAuthProvider#getSecretKey()
         */
        @Override
        public String getSecretKey() {
            return mAuthProvider.getPass();
        }

        /**
         * Returns <code>true</code> if the authorization provider holds a non-empty password.
         * 
         * @return <code>true</code> if the authorization provider can be queried for a valid password.
         */
        private boolean isValidPass() {
            return mAuthProvider.getPass() != null && mAuthProvider.getPass().length() > 0;
        }

        /**
         * @see connection.clouds.CloudBaseHost.Authorizer#validateCredentials()
         */
        @Override
        protected boolean validateCredentials() {
            if (mAuthProvider.isPublicKeyAuth()) {
                return false;
            }
            if (mLoginObserver != null && mLoginObserver.isCanceled()) {
                return false;
            }
            // Prompts at most once for the life of this authorizer, because mAttempts is never
            // reset, and only when no password is held yet.
            if (!isValidPass() && mAttempts == 0) {
                mAttempts++;
                // try earlier prompt
                if (mAuthProvider.promptPassword()) {
                    mLoginObserver.handleLoginEvent(new LoginEvent(mAuthProvider, true));
                }
            }
            // With no password, a failed login is reported to the observer; without an observer,
            // the login is aborted by throwing.
            if (!isValidPass()) {
                if (mLoginObserver != null) {
                    mLoginObserver.handleLoginEvent(new LoginEvent(mAuthProvider, false));
                } else {
                    throw new LoginCancelledException();
                }
            }
            return isValidPass();
        }
    }

    /**
     * Blocks a caller on one asynchronous browse action. Whichever way the action ends, the async
     * session is destroyed and the waiter is released.
     */
    static class BrowseRemoteListener implements BrowseActionListener<Void> {

        final AsyncBrowseSession mAsyncBrowseSession;

        final AtomicBoolean mDone = new AtomicBoolean(false);

        private Throwable mError;

        BrowseRemoteListener(AsyncBrowseSession br) {
            mAsyncBrowseSession = br;
        }

        /**
         * @see solrafen.frameworks.browse.job.BrowseActionListener#actionCompleted(solrafen.frameworks.browse.job.BrowseAction)
         */
        @Override
        public void actionCompleted(BrowseAction<Void> pAction) {
            mAsyncBrowseSession.destroy();
            synchronized (mDone) {
                mDone.set(true);
                mDone.notifyAll();
            }
        }

        /**
         * @see solrafen.frameworks.browse.job.BrowseActionListener#actionFailed(solrafen.frameworks.browse.job.BrowseAction,
         *      java.lang.String, java.lang.Throwable)
         */
        @Override
        public void actionFailed(BrowseAction<Void> pAction, String pMsg, Throwable pT) {
            // The error must be stored before the synchronized block so the waiting thread, which
            // reads it after taking the same lock, sees it.
            mError = pT;
            mAsyncBrowseSession.destroy();
            synchronized (mDone) {
                mDone.set(true);
                mDone.notifyAll();
            }
        }

        /**
         * @see solrafen.frameworks.browse.job.BrowseActionListener#actionStarts(solrafen.frameworks.browse.job.BrowseAction)
         */
        @Override
        public void actionStarts(BrowseAction<Void> pAction) {
        }

        /**
         * Waits in 500 ms slices and rechecks the flag each time, so a missed notify delays the
         * caller by at most one slice. An interrupt ends the wait and destroys the session. A
         * stored Exception is rethrown as is; any other Throwable is wrapped.
         */
        void waitFor() throws Exception {
            synchronized (mDone) {
                while (!mDone.get()) {
                    try {
                        mDone.wait(500L);
                    } catch (Exception e) {
                        mDone.set(true);
                        mAsyncBrowseSession.destroy();
                    }
                }
            }
            if (mError != null) {
                LOGGER.warn("Browse action failed with error: " + mError);
                if (mError instanceof Exception) {
                    throw (Exception) mError;
                } else {
                    throw new IllegalStateException(mError);
                }
            }
        }
    }

    /**
     * Logger class instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudBaseHost.class);

    /**
     * The single root as a list.
     */
    private static final List<String> ROOT_AS_LIST = Arrays.asList(new String[] { "/" });

    private static final char SEPARATOR_CHAR = '/';

    protected BrowseSession mBrowseSession;

    /**
     * Process the authorization (such as password prompts).
     */
    protected final Authorizer mAuthorizer;

    /**
     * Remoting session class.
     */
    private RemoteSession mSession;

    /**
     * The storage location.
     */
    private final Storage mStorage;

    /**
     * Host and port are taken from the storage.
     */
    protected CloudBaseHost(Storage pStorage, AuthProvider pAuthProvider) {
        super(pStorage.getHost(), pStorage.getPort(), pAuthProvider);
        mStorage = pStorage;
        // The authorizer is created once mStorage is set.
        mAuthorizer = createAuthorizer();
    }

    protected Storage getStorage() {
        return mStorage;
    }

    /**
     * @return the Key authorizer
     */
    protected KeyAuthorizer getKeyAuthorizer() {
        // Throws ClassCastException if createAuthorizer is overridden to return something other
        // than a KeyAuthorizer.
        return (KeyAuthorizer) mAuthorizer;
    }

    /**
     * Sub-classes can use {@link #setProxySettings(Proxy, HttpClientConfig)} to configure the proxy data.
     */
    @Deprecated
    protected abstract RemoteSession createSession(String host, int port, boolean pSSL, String pKey);

    protected Authorizer createAuthorizer() {
        return new KeyAuthorizer();
    }

    /**
     * Returns null when the credentials do not validate; connect then reports a failed login.
     */
    private RemoteSession createTheSession() {
        if (mAuthorizer.validateCredentials()) {
            return createSession();
        }
        return null;
    }

    /**
     * @return the remote session based on the configuration passed.
     * 
     */
    protected abstract RemoteSession createSession();

    /**
     * @see remote.RemoteHost#connect(remote.IRemoteHost.LoginObserver)
     */
    @Override
    protected void connect(LoginObserver pConnector) throws Exception {
        // The observer must be set before createTheSession, because the authorizer reports prompt
        // and login events through it.
        mAuthorizer.setLoginObserver(pConnector);
        // The session is created only once and reused on later connects.
        if (mSession == null) {
            mSession = createTheSession();
        }
        setLastException(null);
        setLastErrorMessage((String) null);
        if (mSession != null) {
            mSession.connect();

            // A browse session can only be created once the session is connected.
            mBrowseSession = mSession.createBrowseSession();
        } else {
            pConnector.handleLoginEvent(new LoginEvent(mAuthProvider, false));
        }
    }

    @Override
    protected ConnectError createConnectError(Exception pEx) {
        LOGGER.error("CloudBaseHost.createConnectionError: " + pEx);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("stack trace for: " + pEx, pEx);
        }
        return new CloudConnectError(pEx);
    }

    /**
     * @return <code>true</code> if the last error was a connection failure or timeout.
     */
    @Override
    public boolean hadConnectIssue() {
        Exception ex = getLastException();
        if (ex == null) {
            return false;
        }
        // Only the connect-timeout browse code counts directly; otherwise the innermost cause
        // decides.
        if (ex instanceof BrowseException && ((BrowseException) ex).getBrowseErrCode() == BrowseErrCode.CONNECT_TIMED_OUT) {
            return true;
        }

        // long stack trace, try to find the root cause for the error.
        Throwable cause;
        for (cause = ex; cause.getCause() != null; cause = cause.getCause())
            ;
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("For error: " + ex + ", root cause of failure: " + cause + "(" + cause.getClass() + ").");
        }
        return cause instanceof ConnectException || cause instanceof ConnectTimeoutException;
    }

    /**
     * @see remote.RemoteHost#disconnect()
     */
    @Override
    protected void disconnect() {
        // The finally block disconnects the session even when destroying the browse session
        // throws.
        try {
            if (mBrowseSession != null) {
                mBrowseSession.destroy();
            }
        } finally {
            if (mSession != null) {
                mSession.disconnect();
            }
        }
    }

    /**
     * @see remote.RemoteHost#canRename(remote.RemoteFile)
     */
    @Override
    protected boolean canRename(RemoteFile pFile) {
        // only files below 10 MB
        return pFile != null && pFile.length() < 10485760L;
    }

    /**
     * Copies to (or within) remote location.
     * 
     * @param pSources
     *            the source paths.
     * @param pDest
     *            where the paths are copied into.
     * @throws Exception
     */
    @Override
    protected void execCpImpl(File pDest, File... pSources) throws Exception {
        // Each copy uses its own browse session, wrapped for asynchronous execution. The listener
        // destroys it when the action ends. The session must be a Connector to supply the retry
        // handler.
        AsyncBrowseSession br = new AsyncBrowseSession(mSession.createBrowseSession(), mSession.getOrCreateBrowseExecutor(),
                ((Connector) mSession).getJobRetryHandler());
        BrowseRemoteListener brl = new BrowseRemoteListener(br);
        // remoteCp returns before the copy ends; waitFor blocks until it completes or fails.
        br.remoteCp(toURIs(pSources), toURI(pDest), brl);
        brl.waitFor();
    }

    /**
     * @see remote.RemoteHost#execDuImpl(java.io.File)
     */
    @Override
    protected DiskUsage execDuImpl(File pPath) throws Exception {
        RemoteLs ls = (RemoteLs) mBrowseSession.remoteDu(toURI(pPath), null);
        // A plain file counts as one file of its listed length, or 0 if the listing is empty.
        if (!ls.isDirectory()) {
            long length = ls.getRemoteFiles().length > 0 ? ls.getRemoteFiles()[0].getFileInfo().getLength() : 0;
            return new DiskUsage(length, 0, 1);
        }
        int files = 0;
        int dirs = 0;
        long length = 0;
        // Only file lengths are summed; directories are counted but add no size.
        for (solrafen.frameworks.io.RemoteFile f : ls.getRemoteFiles()) {
            if (f.getFileInfo().isDirectory()) {
                dirs++;
            } else {
                files++;
                length += f.getFileInfo().getLength();
            }
        }
        return new DiskUsage(length, dirs, files);
    }

    /**
     * Lists the files within the given folder, i.e. the directory refers to a {@link RemoteLs} instance.
     * 
     * @param pPath
     *            the path relative to the bucket.
     * @return a list of remoteFiles from path
     * @throws Exception
     *             in case of problems accessing the resource.
     */
    @Override
    protected FileInfo[] execLsImpl(String pPath, RemoteFile pFile) throws Exception {
        // Null, empty and "/" all list the root.
        if (pPath == null || pPath.length() == 0 || pPath.equals("/")) {
            pPath = "/";
        }
        try {
            RemoteLs ls = mBrowseSession.remoteLs(toURI(pPath, true), null);
            return toFileInfo(ls);
        } catch (BrowseException e) {
            // On a not-found error the file is marked missing before the error is rethrown, so
            // callers still see the failure.
            if (pFile != null && (e.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY
                    || e.getBrowseErrCode() == BrowseErrCode.NO_PARENT_DIRECTORY)) {
                pFile.setExists(false);
            }
            throw e;
        }
    }

    @Override
    protected void execMkdirImpl(String pPath, MkdirParams pParams) throws Exception {
        // getMkdirQuery returns null here, so the URI has no query unless a subclass supplies one.
        mBrowseSession.remoteMkdir(toURI(pPath, getMkdirQuery(pPath, pParams), true), true, null);
    }

    /**
     * Moves and/or renames a list of files to a destination.
     * 
     * @param pSources
     *            the files to move.
     * @param pDest
     *            the destination location.
     * @throws Exception
     *             if any error occurs.
     */
    @Override
    protected void execMvImpl(File pDest, File... pSources) throws Exception {
        AsyncBrowseSession br = new AsyncBrowseSession(mSession.createBrowseSession(), mSession.getOrCreateBrowseExecutor(),
                ((Connector) mSession).getJobRetryHandler());
        BrowseRemoteListener brl = new BrowseRemoteListener(br);
        br.remoteMv(toURIs(pSources), toURI(pDest), brl);
        brl.waitFor();
    }

    @Override
    protected void execRmImpl(File pPath) throws Exception {
        mBrowseSession.remoteRm(toURI(pPath), true);
    }

    protected String getErrorMessage(BrowseException pBe) {
        String result = pBe.getMessage();
        // Codes not listed keep the exception's own message.
        switch (pBe.getBrowseErrCode()) {
        case SESSION_AUTHENTICATION_FAILURE:
            result = Messages.getString("CloudBaseHost.error.access-denied");
            break;
        case OUT_OF_MEMORY:
        case SESSION_OPERATION_ERROR:
            result = Messages.getString("CloudBaseHost.error.operation-failed");
            break;
        case IO_ERROR:
            result = Messages.getString("CloudBaseHost.error.io-error");
            break;
        case NO_SUCH_FILE_OR_DIRECTORY:
        case NO_PARENT_DIRECTORY:
            result = Messages.getString("CloudBaseHost.error.no-such-file-or-directory");
            break;
        case CONNECT_TIMED_OUT:
            result = Messages.getString("CloudBaseHost.error.connection-timedout");
            break;
        }
        return result;
    }

    protected String getMkdirQuery(String pPath, MkdirParams pParams) {
        return null;
    }

    /**
     * Returns the parent path for a given path.
     * 
     * @param pPath
     *            the path to get the parent from.
     * @return the parent path or <code>null</code> if pPath is root.
     */
    @Override
    public String getParentPath(String pPath) {
        // The null check must come first, because isRoot dereferences the path.
        if (pPath == null || isRoot(pPath)) {
            return null;
        }
        return FileUtils.parentFromUnixPath(pPath);

    }

    /**
     * @return the protocol used (http or https).
     */
    protected abstract String getScheme();

    /**
     * @return the current session.
     */
    protected RemoteSession getSession() {
        return mSession;
    }

    @Override
    protected boolean handleClientExceptionImpl(String pMethod, Exception e, String... pParameters) throws Exception {
        LOGGER.error("Error in " + pMethod + ": " + e);
        return false;
    }

    /**
     * @see remote.IRemoteHost#isAccessDenied(java.lang.Exception)
     */
    @Override
    protected boolean isAccessDenied(Exception pE) {
        if (pE instanceof BrowseException) {
            BrowseException se = (BrowseException) pE;
            return se.getBrowseErrCode() == BrowseErrCode.SESSION_AUTHENTICATION_FAILURE;
        }
        return false;
    }

    /**
     * Multi-chunk transfer is supported by all cloud storages.
     * 
     * @see remote.RemoteHost#isMultichunkSupported()
     */
    @Override
    public boolean isMultichunkSupported() {
        return true;
    }

    @Override
    public boolean isActionAvailable(RemoteAction pAction, RemoteFile pSelected) {
        // Directories cannot be copied, cut or renamed. A file rename is allowed here without
        // asking the base class. Everything else is decided by the base class.
        switch (pAction) {
        case COPY:
        case CUT:// fall
            if (pSelected != null && pSelected.isDirectory()) {
                return false;
            }
            break;
        case RENAME:
            if (pSelected != null) {
                if (pSelected.isDirectory()) {
                    return false;
                } else if (pSelected.isFile()) {
                    return true;
                }
            }
            break;
        default:
            break;
        }
        return super.isActionAvailable(pAction, pSelected);
    }

    /**
     * Returns <code>true</code> if the path is the root for the bucket.
     * 
     * @param pPath
     *            the path to validate.
     * @return <code>true</code> if and only if <code>pPath</code> is the bucket root.
     */
    @Override
    public boolean isRoot(String pPath) {
        // Matches a drive as given or with a leading separator. With the drives set to "/" by
        // retrieveHostInfo, both "/" and "//" count as root.
        for (String root : getDrives()) {
            if (pPath.equals(root) || pPath.equals(SEPARATOR_CHAR + root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Currently not a windows host.
     * 
     * @return <code>false</code> for all.
     * @see remote.RemoteHost#isWindows()
     */
    @Override
    public boolean isWindows() {
        return false;
    }

    @Override
    protected void setLastErrorMessage(Exception pException) {
        // An empty BrowseException message is replaced by the error code's message. The base
        // handling still runs afterwards.
        if (pException instanceof BrowseException) {
            String msg = pException.getMessage();
            if (msg == null || msg.length() == 0) {
                msg = ((BrowseException) pException).getBrowseErrCode().getMessage();
            }
            setLastErrorMessage(msg);
        }
        super.setLastErrorMessage(pException);
    }

    /**
     * Sets the proxy data for this instance config.
     * 
     * @param pProxy
     *            the proxy data.
     * @param pHttpConfig
     *            the configuration data.
     */
    protected void setProxySettings(Proxy pProxy, HttpClientConfig pHttpConfig) {
        // A null or disabled proxy leaves the config untouched. User and password are set only for
        // a secure proxy.
        if (pProxy == null) {
            return;
        }
        if (pProxy.isEnabled()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(pProxy.toDebugString());
            }
            pHttpConfig.setProxyHost(pProxy.getHost());
            pHttpConfig.setProxyPort(pProxy.getPort());
            if (pProxy.isSecure()) {
                pHttpConfig.setProxyUser(pProxy.getUsername());
                pHttpConfig.setProxyPassword(pProxy.getPass());
            }
        }
    }

    /**
     * Converts a {@link RemoteLs} instance into a {@link FileInfo} array.
     * 
     * @param pLs
     *            the listing instance.
     * @return the file infos representing the {@link RemoteLs} instance.
     */
    protected FileInfo[] toFileInfo(RemoteLs pLs) {
        final solrafen.frameworks.io.RemoteFile[] files = pLs.getRemoteFiles();
        
        final boolean linkSupported = true;
        // A non-directory listing must hold at least one entry, and only the first is used. An
        // empty one throws.
        if (!pLs.isDirectory()) {
            if (files != null && files.length != 0) {
            	return new FileInfo[] { FileInfo.FileInfoRec.asFile(files[0].getBaseName(linkSupported), files[0].getPath(linkSupported),
            			files[0].getFileInfo().getMode(), files[0].getFileInfo().getLastModified(),
            			files[0].getFileInfo().getLength(), files[0].getFileInfo().isSymLink(), files[0].getFileInfo().isSpecial(),
            			files[0].getFileInfo().getSymLink()) };
            }
            throw new IllegalStateException("No file found");
        } else {
            FileInfo[] result = new FileInfo[files.length];
            for (int i = 0; i < files.length; i++) {
            	// Directory entries carry no length or symlink data; file entries carry both.
            	result[i] = files[i].getFileInfo().isDirectory() ?
            			FileInfo.FileInfoRec.asDirectory(files[i].getBaseName(linkSupported), 
                        files[i].getPath(linkSupported), files[i].getFileInfo().getMode(), files[i].getFileInfo().getLastModified())
                        : FileInfo.FileInfoRec.asFile(files[i].getBaseName(linkSupported), files[i].getPath(linkSupported),
                                files[i].getFileInfo().getMode(), files[i].getFileInfo().getLastModified(),
                                files[i].getFileInfo().getLength(), files[i].getFileInfo().isSymLink(),
                                files[i].getFileInfo().isSpecial(), files[i].getFileInfo().getSymLink());
            }
            return result;
        }

    }

    /**
     * Generates an associate {@link URI} from the {@link File}.
     * 
     * @param pFile
     *            the file to analyze.
     * @return the associate {@link URI} object.
     * @throws Exception
     *             in case the URI could not be generated.
     */
    protected URI toURI(File pFile) throws Exception {
        // The directory flag comes from File.isDirectory, which checks the local file system.
        return toURI(FileUtils.toUnixPath(pFile.getAbsolutePath()), pFile.isDirectory());
    }

    /**
     * Generates an associate {@link URI} from the path.
     * 
     * @param pPath
     *            the path to analyze.
     * @param pIsDirectory
     *            <code>true</code> if the path should be considered a directory.
     * @return the associate {@link URI} object.
     * @throws Exception
     *             in case the URI could not be generated.
     */
    protected URI toURI(String pPath, boolean pIsDirectory) throws Exception {
        return toURI(pPath, null, pIsDirectory);
    }

    /**
     * Generates an associate {@link URI} from the path and query.
     * 
     * @param pPath
     *            the path segment of the URI.
     * @param pQuery
     *            the query segment of the URI.
     * @param pIsDirectory
     *            <code>true</code> if the path should be considered a directory.
     * @return the associate {@link URI} object.
     * @throws Exception
     *             in case the URI could not be generated.
     */
    protected URI toURI(String pPath, String pQuery, boolean pIsDirectory) throws Exception {
        // Directories get a trailing separator, e.g. "/bucket/dir" becomes "/bucket/dir/". An
        // empty path is left unchanged.
        if (pIsDirectory && pPath.length() > 0 && pPath.charAt(pPath.length() - 1) != SEPARATOR_CHAR) {
            pPath += SEPARATOR_CHAR;
        }
        try {
            // The multi-argument URI constructor quotes illegal characters itself. It fails on,
            // for example, a relative path when a host is given.
            return new URI(getScheme(), null, getHost(), getPort(), pPath, pQuery, null);
        } catch (URISyntaxException e) {
            LOGGER.info("Couldn't construct URI for: " + pPath + " (" + e + ")");
            // A bad path is reported as not found, so callers handle it like any other missing
            // path.
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "Invalid path: " + pPath, e);
        }
    }

    /**
     * Generates an array of associate {@link URI}s from the {@link File}s passed.
     * 
     * @param pFiles
     *            the files to analyze.
     * @return the associate {@link URI} objects, or <code>null</code> if <code>pFiles</code> is <code>null</code>.
     * @throws Exception
     *             in case the URI could not be generated.
     */
    protected URI[] toURIs(File[] pFiles) throws Exception {
        // An empty array gives an empty result.
        if (pFiles == null) {
            return null;
        }
        final URI[] result = new URI[pFiles.length];
        for (int i = 0; i < pFiles.length; i++) {
            result[i] = toURI(pFiles[i]);
        }
        return result;
    }

    @Override
    protected Exception toUserException(Exception pException) {
        if (pException instanceof BrowseException) {
            BrowseException se = (BrowseException) pException;
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("toUserException - browse error code: " + se.getBrowseErrCode());
            }
            // The error code is kept and the original is attached as cause; only the message is
            // replaced with a localized one.
            pException = new BrowseException(se.getBrowseErrCode(), getErrorMessage(se), se);
        }
        return pException;
    }

    /**
     * Always sets the OS as unknown and returns drives as root.
     * 
     * @return <code>true</code>
     * @see remote.RemoteHost#retrieveHostInfo()
     */
    @Override
    protected boolean retrieveHostInfo() {
        // Cloud hosts expose a single root, so the drive list is just "/".
        setOs(MiscUtils.Os.UNKNOWN);
        setDrives(ROOT_AS_LIST);
        return true;
    }

    /**
     * 
     * @param pPaths
     *            paths to validate.
     * @throws Exception
     *             if any path fails validation.
     */
    @Override
    public void validateTransfer(File[] pPaths) throws Exception {
        validateTransfer(toURIs(pPaths));
    }

    /**
     * Validates the paths for transfer eligibility.
     * 
     * @param pDirectoryPath
     *            the path to validate.
     */
    @Override
    public void validateTransfer(String pDirectoryPath) throws Exception {
        // The path is always treated as a directory, so it gets a trailing separator.
        validateTransfer(toURI(pDirectoryPath, true));
    }

    protected abstract void validateTransfer(URI... pUris) throws Exception;

    /**
     * Returns the transfer path for an item.
     * 
     * @param pFile
     *            the file to get a path for a transfer.
     * @return the unix path, with a trailing separator for directories.
     */
    @Override
    public String getTransferPath(RemoteFile pFile) {
        String result = FileUtils.toUnixPath(pFile.getPath());
        // Directories get a trailing separator, matching the URI form used by toURI.
        return pFile.isDirectory() ? result + SEPARATOR_CHAR : result;
    }
}
