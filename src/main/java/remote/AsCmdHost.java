/*
 * Adapts a CmdClient connection to the RemoteHost operations: connecting with credentials from an
 * AuthProvider, listing, creating, copying, moving, removing and sizing remote paths, and reading
 * host info. connect must run first, because its info reply sets the OS, browse capabilities,
 * drives and mIsNewerServer, and mIsNewerServer later decides whether paths get a trailing slash.
 * cp, mv, rm and du go through getCmdClient, which may open a separate client for the call and
 * disconnect it afterwards, while ls and mkdir use the shared client. Client errors are rethrown
 * after connection failures are reported, and AsCmdConnectError maps connection exception messages
 * to error types.
 */
package remote;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.cmdclient.CmdClient;
import com.valrinex.cmdclient.CmdClientException;
import com.valrinex.cmdclient.CmdException;
import com.valrinex.cmdclient.CmdReplyFile;
import com.valrinex.cmdclient.CmdReplyInfo;
import com.valrinex.cmdclient.CmdReplySize;
import com.valrinex.cmdclient.CmdUserInfo;
import com.valrinex.cmdclient.ConnectionException;
import com.valrinex.cmdclient.proxy.TProxyException;
import com.valrinex.cmdclient.proxy.TProxySettings;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

/**
 * CmdClient-based remote host.
 */
public class AsCmdHost extends RemoteHost
{

    private static final Logger LOGGER = LoggerFactory.getLogger(AsCmdHost.class);

    /**
     * Shared client used by connect, ls, mkdir and info, and the fallback for cp, mv, rm and du
     * when no extra client can be connected.
     */
    private final CmdClient mCmdClient;
    
    /**
     * Built once in the constructor, or null when no enabled proxy was given; reused for every
     * additional client that getCmdClient creates.
     */
    private final TProxySettings mProxy;
    /**
     * Set from the info reply, true when the server reports a version; it is passed as the
     * trailing-slash flag for ls, mkdir, du and rm paths and for cp and mv sources. Volatile so a
     * value set on one thread is seen by operations on others.
     */
    private volatile boolean mIsNewerServer;
    
    public AsCmdHost(String pHost, int pPort, AuthProvider pAuthProvider, Proxy pProxy)
    {
        // The public entry point creates its own client, constructed with 5.
        this(pHost, pPort, pAuthProvider, new CmdClient(5), pProxy);
    }
    
    AsCmdHost(String pHost, int pPort, AuthProvider pAuthProvider, CmdClient pClient)
    {
        // Variant that takes a ready client and no proxy.
        this(pHost, pPort, pAuthProvider, pClient, null);
    }
    
    AsCmdHost(String pHost, int pPort, AuthProvider pAuthProvider, CmdClient pClient, Proxy pProxy)
    {
        super(pHost, pPort, pAuthProvider);
        
        mCmdClient = pClient;
        
        // A disabled proxy is treated the same as no proxy.
        if (pProxy != null && pProxy.isEnabled()) {
            mProxy = new TProxySettings(pProxy.getHost(), pProxy.getPort(), pProxy.isSecure(), pProxy.getUsername(), pProxy.getPass());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(pProxy.toDebugString());
            }
            // Applies the proxy to the shared client before any connect.
            mCmdClient.setProxySettings (mProxy);
        } else {
            mProxy = null;
        }
    }
    
    @Override
    boolean mayUseFallbackPort()
    {
        // Tells the base class that this host type may fall back to another port.
        return true;
    }

    @Override
    public void connect(LoginObserver pConnector) throws Exception
    {
        // The connect reply feeds updateInfo directly, so no separate info request is needed; if
        // connect throws, the host info stays as it was.
        updateInfo (doConnect(mCmdClient, pConnector));
    }

    private CmdReplyInfo doConnect(CmdClient pClient, LoginObserver pConnector) throws Exception
    {
        // Timeout is kept in seconds, the client expects milliseconds.
        pClient.setConnectionTimeout(mConnTimeoutS * 1000);
        // With public key auth the key file path is passed, otherwise an empty string. pConnector
        // is null for additional clients, and then ConnectorUserInfo cannot prompt beyond the
        // stored password.
        return pClient.connect (mHost,
                    mAuthProvider.getUser (),
                    new ConnectorUserInfo (pConnector, mAuthProvider),
                    mAuthProvider.isPublicKeyAuth () ? mAuthProvider.getKeyFilePath () : "",
                    mPort
                    );
    }
    
    /**
     * Returns the client an operation should use. A new client is created with the same proxy and
     * connected without a login observer only when the shared client is connected and
     * getMaxChannel reports 1. Otherwise, or if that connect throws, the shared client is
     * returned. Callers must hand the result to maybeDisconnect when done.
     */
    CmdClient getCmdClient(String pOp)
    {
        CmdClient cc = mCmdClient;
        if (mCmdClient.isConnected() && mCmdClient.getMaxChannel() == 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Creating additional cmd-client for " + pOp+".");
            }
            try {
                cc = new CmdClient(1);
                if (mProxy!=null) {
                    cc.setProxySettings(mProxy);
                }
                doConnect(cc, null);
            } catch (Exception e) {
                LOGGER.info("Failed to create additional cmd-client for" + pOp +", " +
                		"regular one will be used. Error: "+e);
                // The operation still runs on the shared client, and maybeDisconnect will then
                // leave it open.
                cc = mCmdClient;
            }
        }
        return cc;
    }
    
    
    /**
     * Disconnects only clients made by getCmdClient; the shared client is recognised by reference
     * and kept open.
     */
    private void maybeDisconnect(CmdClient pClient) {
        if (pClient == mCmdClient) {
            return;
        }
        pClient.disconnect();
    }
    
    @Override
    protected ConnectError createConnectError(Exception pEx)
    {
        // Passes the timeout in seconds so that a timeout message can show it.
        return new AsCmdConnectError (pEx, mHost, getConnTimeoutS());
    }

    @Override
    protected void disconnect()
    {
        mCmdClient.disconnect();
    }

    @Override
    public String getParentPath(String pPath)
    {
        // Remote paths are treated as Unix-style whatever the detected OS is.
        return FileUtils.parentFromUnixPath (pPath);
    }

    @Override
    public boolean isAccessDenied(Exception e)
    {
        if (e instanceof CmdException) {
            CmdException ce = (CmdException) e;
            int code = ce.getErrno();
            // Which errno values count as access denied depends on the OS from the last info
            // reply: 13 on Linux or unknown, 5 or 64 on Windows. On MAC no code matches, so the
            // result is false.
            if (((getOs () == MiscUtils.Os.LINUX || getOs () == MiscUtils.Os.UNKNOWN) && code == 13) || (getOs () == MiscUtils.Os.WINDOWS && (code == 5 || code == 64))) { return true; }
        }
        return false;
    }

    @Override
    public boolean isMultichunkSupported()
    {
        // Decided by the shared client's isV2, not by the info reply.
        return mCmdClient.isV2 ();
    }

    @Override
    protected boolean handleClientExceptionImpl (String pMethod, Exception e, String... parameters) throws Exception
    {
        if (e instanceof CmdClientException) {
            if (e instanceof ConnectionException) {
                ConnectionException ce = (ConnectionException) e;
                fireConnectionError(ce);
                throw ce;
            } else {
                LOGGER.error("Error in "+pMethod+": "+e);
                throw (CmdClientException)e;
            }
        } else if (e instanceof IOException) {
            throw (IOException)e;
        } else {
            assert false;
        }
        return false;
    }

    @Override
    protected void execCpImpl (File pDest, File... pSources) throws CmdClientException, IOException
    {
        CmdClient client = getCmdClient("cp");
        try {

            // The destination is always allowed a trailing slash, while the sources get one only
            // for newer servers.
            client.execCp (asPath (pDest, true), asPaths (pSources, mIsNewerServer));

        } finally {
            maybeDisconnect(client);
        }
    }

    /**
     * A null or empty path becomes root "/". Example: ("a/b", true) gives "a/b/", while ("a/b/",
     * true) and ("a/b", false) come back unchanged.
     */
    public static String ensureDirectory(String pPath, boolean pAddTrailSlash) {
        if (pPath == null || pPath.length () == 0) {
            return "/";
        }
        if (pAddTrailSlash && pPath.charAt(pPath.length ()-1) != '/') {
            return pPath + '/'; 
        }
        return pPath;
    }

    /**
     * java.io.File.isDirectory checks the local file system, so a slash is added only when the
     * same path exists locally as a directory; any other path is returned as given. A null File
     * yields null and an empty path yields "/".
     */
    static String asPath(File pPath, boolean pAddTrailSlash) {
        if (pPath == null) {
            return null;
        }
        String path = pPath.getPath ();
        if (path == null || path.length () == 0) {
            return "/";
        } else {
            if (pPath.isDirectory ()) {
                return ensureDirectory (path, pAddTrailSlash);
            }
            return path;
        }
    }

    static String[] asPaths(File[] pPaths, boolean pAddTrailSlash) {
        if (pPaths == null) {
            return null;
        }
        
        // Keeps order and length, and null entries map to null.
        String[] result = new String[pPaths.length];
        for (int i = 0; i < pPaths.length; i++) {
            result[i] = asPath(pPaths[i], pAddTrailSlash);
        }
        return result;
    }

    @Override
    protected DiskUsage execDuImpl (File pPath) throws CmdClientException, IOException
    {
        CmdClient client = getCmdClient("du");
        
        CmdReplySize reply = null;
        try {
            
            reply = client.execDu (asPath (pPath, mIsNewerServer));
        
        } finally {
            maybeDisconnect(client);
        }

        // Reached only if execDu returned, so reply is set; the extra client has already been
        // released by then.
        return new DiskUsage (reply.getSize(), reply.getDirCount(), reply.getFileCount());
    }

    @Override
    protected FileInfo[] execLsImpl (String pPath, RemoteFile pFile) throws CmdClientException, IOException
    {
        try {

            // The result length comes from getFileCount, and entries are taken from getFileList by
            // index and wrapped in AsCmdFile.
            CmdReplyFile reply = mCmdClient.execLs (ensureDirectory (pPath, mIsNewerServer));
            FileInfo[] files = new FileInfo[reply.getFileCount ()];
            CmdReplyFile.File[] replyFiles = reply.getFileList ();
            
            for (int i = 0; i < files.length; i++) {
                files[i] = new AsCmdFile (replyFiles[i]);
            }
            
            return files;
            
        } catch (CmdClientException e) {
            // Errno 2 is taken to mean the path is absent: the given RemoteFile is marked
            // non-existent, and the exception is still rethrown.
            if (pFile != null && e instanceof CmdException && ((CmdException) e).getErrno () == 2) {
                pFile.setExists (false);
            }
            throw e;
        }
    }

    @Override
    protected void execMkdirImpl (String pPath, MkdirParams pParams) throws CmdClientException, IOException
    {
        // pParams is ignored here.
        mCmdClient.execMkdir (ensureDirectory (pPath, mIsNewerServer));
    }

    @Override
    protected void execMvImpl (File pDest, File... pSources) throws CmdClientException, IOException
    {
        CmdClient client = getCmdClient ("mv");
        try {

            // Same path handling as cp: the destination uses flag true and the sources use
            // mIsNewerServer.
            client.execMv (asPath (pDest, true), asPaths (pSources, mIsNewerServer));

        } finally {
            maybeDisconnect(client);
        }
    }

    @Override
    protected void execRmImpl (File pPath) throws CmdClientException, IOException
    {
        // The catch wraps the inner try/finally, so the extra client is disconnected before errno
        // 2 is swallowed or any other CmdException is rethrown.
        try {
        
            CmdClient client = getCmdClient ("rm");
            try {
                client.execRm (asPath(pPath,mIsNewerServer));
            } finally {
                maybeDisconnect(client);
            }
            
        } catch (CmdException e) {
            if (e.getErrno() == 2) {
                // rm of non-existing file(s) should not fail.
                return;
            }
            throw e;
        }
    }

    @Override
    protected boolean retrieveHostInfo()
    {
        // Passing null makes updateInfo query the shared client with execInfo.
        return updateInfo (null);
    }

    private boolean updateInfo (CmdReplyInfo info)
    {
        // Errors from execInfo are logged and reported as false, leaving the previous host info
        // unchanged.
        if (info == null) {
            try {
                info = mCmdClient.execInfo ();
            } catch (Exception e) {
                LOGGER.error("Caught error in updateInfo: "+e,e);
                return false;
                
            }
        }

        return doUpdateInfo (info);
    }

    /**
     * Picks the OS from the first of the Windows, Mac or Linux names found in the platform string,
     * checked in that order, and defaults to Linux. Example: a platform string containing both the
     * Windows and Linux names yields WINDOWS.
     */
    protected boolean doUpdateInfo (CmdReplyInfo info)
    {
        MiscUtils.Os os = MiscUtils.Os.LINUX;

        // Derive the OS from the reported platform string.
        String platform = info.getPlatform ();
        if (platform.indexOf (MiscUtils.Os.WINDOWS.name) != -1) {
            os = MiscUtils.Os.WINDOWS;
        } else if (platform.indexOf (MiscUtils.Os.MAC.name) != -1) {
            os = MiscUtils.Os.MAC;
        } else if (platform.indexOf (MiscUtils.Os.LINUX.name) != -1) {
            os = MiscUtils.Os.LINUX;
        }

        LOGGER.debug ("Remote OS     : " + os + " (" + info.getPlatform () + ")");
        LOGGER.debug ("  code-set    : " + info.getCodeset ());
        LOGGER.debug ("  lang        : " + info.getLang ());
        LOGGER.debug ("  territory   : " + info.getTerritory ());
        LOGGER.debug ("  version     : " + info.getVersion ());
        LOGGER.debug ("  browse-caps : " + info.getBrowseCapabilities ());
        LOGGER.debug ("  drives      : " + info.getDrives ());

        LOGGER.debug ("  protocol    : " + info.getProtocolVersion ());

        // A non-null version marks a newer server, which switches the trailing-slash handling for
        // later path operations.
        setIsNewerServer (info.getVersion() != null);
        setBrowseCapabilities (info.getBrowseCapabilities ());
        // Any non-null browse capabilities replace the detected OS with UNKNOWN, which
        // isAccessDenied treats like Linux.
        if (getBrowseCapabilities () != null) {
            os = MiscUtils.Os.UNKNOWN;
        }
        setOs (os);

        setDrives (info.getDrives ());

        return true;
    }

    protected void setIsNewerServer (boolean pIsNewerServer)
    {
        mIsNewerServer = pIsNewerServer;
    }

    /**
     * Read-only FileInfo view of one ls entry. Path and permissions come back null and isContainer
     * is always false.
     */
    private static class AsCmdFile implements FileInfo
    {

        private final CmdReplyFile.File mFile;
        
        AsCmdFile(CmdReplyFile.File pFile)
        {
            mFile = pFile;
        }

        @Override
        public String getName ()
        {
            return mFile.getName ();
        }

        @Override
        public String getPath ()
        {
            return null;
        }

        @Override
        public String getMode ()
        {
            return mFile.getMode ();
        }

        @Override
        public boolean isCanRead ()
        {
            return mFile.isCanRead();
        }

        @Override
        public boolean isCanWrite ()
        {
            return mFile.isCanWrite();
        }

        @Override
        public boolean isCanDelete ()
        {
            // Delete permission is reported from the entry's write flag.
            return mFile.isCanWrite ();
        }

        @Override
        public boolean isDirectory ()
        {
            if (mFile.isDirectory ()) { return true; }
            // A symbolic link also counts as a directory when its target text ends in "/"; for
            // example a target of "data/" makes the link a directory and "data" does not.
            if (mFile.isSymbolicLink () && mFile.getSymlink ().endsWith ("/")) { return true; }

            return false;
        }

        @Override
        public boolean isRegularFile ()
        {
            // Anything not counted as a directory is reported as regular, including special files
            // and links to files.
            return !isDirectory ();
        }

        @Override
        public boolean isSpecialFile ()
        {
            return mFile.isSpecialFile();
        }

        @Override
        public boolean isSymbolicLink ()
        {
            return mFile.isSymbolicLink();
        }

        @Override
        public String getSymlink ()
        {
            return mFile.getSymlink ();
        }

        @Override
        public long getLastModifiedTime ()
        {
            // A missing or unreadable modification time becomes 0 instead of raising an error.
            try {
                Date modified = mFile.getMTime();
                if(modified == null)
                {
                    return 0L;
                }
                
                return mFile.getMTime ().getTime ();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public long getSize ()
        {
            return mFile.getSize ();
        }

        @Override
        public boolean isContainer ()
        {
            return false;
        }

        @Override
        public Permissions getPermissions ()
        {
            return null;
        }
    }

    /**
     * Login callback passed to CmdClient.connect. It is non-static so that a declined prompt can
     * mark the enclosing host canceled, and mAttempts counts the answers given during one connect.
     */
    class ConnectorUserInfo extends CmdUserInfo
    {

        private int mAttempts          = 0;
        private final AuthProvider mAuthProvider;

        private final LoginObserver mConnector;

        public ConnectorUserInfo (LoginObserver pConnect, AuthProvider pAuthProvider)
        {
            // The stored password is passed for both superclass arguments.
            super (pAuthProvider.getPass(),
                    pAuthProvider.getPass());
            mConnector = pConnect;
            mAuthProvider = pAuthProvider;

        }
        
        public boolean promptPassphrase (String message)
        {
            // Only the first passphrase request under public key auth is accepted; every later one
            // is refused.
            if (!mAuthProvider.isPublicKeyAuth ()) return false;
            if (mAttempts == 0) {
                ++mAttempts;
                return true;
            } else {
                LOGGER.error ("Unimplemented method");
                return false;
            }
        }
        
        public boolean promptPassword (String msg)
        {
            if (mAuthProvider.isPublicKeyAuth ()) return false;
    
            LOGGER.debug ("msg=" + msg + ", attempts=" + mAttempts);

            // The first attempt uses the stored password, if any.
            if (mAttempts == 0 && !mAuthProvider.getPass ().isEmpty()) {
                ++mAttempts;
                return true;
            } else if (mConnector == null || mConnector.isCanceled ()) { return false; }

            boolean result = mAuthProvider.promptPassword ();

            if (result) {
                // The newly entered password replaces the one held for the client, and a
                // LoginEvent is sent to the observer.
                setPasswd (mAuthProvider.getPass());
                ++mAttempts;

                mConnector.handleLoginEvent (new LoginEvent (mAuthProvider, true));

                return true;
            }
            else {
                // Prompt was declined: mark the host as canceled.
                AsCmdHost.this.setCanceled (true);

                return false;
            }
        }
        
        @Override
        public boolean promptYesNo (String msg)
        {
            LOGGER.debug ("msg=" + msg);
            return super.promptYesNo (msg);
        }
        
        public void reset ()
        {
            // Lets the same object count attempts from zero again.
            mAttempts = 0;
        }
        
        @Override
        public void showMessage (String msg)
        {
            LOGGER.debug ("msg=" + msg);
            super.showMessage (msg);
        }
    }

    /**
     * ConnectError to deal with AsCmd connection errors.
     */
    public static class AsCmdConnectError extends ConnectError {
        
        /**
         * The type comes from the first check that matches, in order. The message carries the host
         * for proxy errors and the timeout in seconds for timeouts. A null exception message
         * leaves whatever the ConnectError constructor set.
         */
        public AsCmdConnectError (Exception e, String pHost, int pConnecTimeoutS)
        {
            super(e);
            String exMsg = e.getMessage();
            if (exMsg == null) return;
            // Proxy connect failures are checked before any message text, so they take precedence
            // even when the text would also match.
            if (e instanceof TProxyException.TProxyConnectException) {
                mType = ConnectErrorE.PROXY_CONFIG;
                mMsg = mType.getMessage(pHost);
            }  else if (exMsg.contains ("Auth fail")) {
                mType = ConnectErrorE.AUTH_FAIL;
                mMsg = mType.getMessage();
            } else if (exMsg.contains ("Connection refused")) { 
                mType = ConnectErrorE.REFUSED;
                mMsg = mType.getMessage();
            }  else if (exMsg.contains ("No route to host") || mMsg.contains("Software caused connection abort")) {
                mType = ConnectErrorE.NO_ROUTE;
                mMsg = mType.getMessage();
            }  else if (exMsg.contains ("Auth cancel")) {
                // A canceled authentication is reported with the same type as a failed one.
                mType = ConnectErrorE.AUTH_FAIL;
                mMsg = mType.getMessage();
            }  else if (exMsg.contains ("timed out") || exMsg.contains ("timeout")) {
                mType = ConnectErrorE.TIMEOUT;
                mMsg = mType.getMessage(String.valueOf(pConnecTimeoutS));
            } else if (exMsg.contains ("Could not connect to Solrafen cmd server") || mMsg.contains ("Client disconnected")) { 
                mType = ConnectErrorE.SERVER_CONFIG;
                mMsg = mType.getMessage();
            } else if (exMsg.contains ("Command not accepted")) {
                mType = ConnectErrorE.USER_CONFIG;
                mMsg = mType.getMessage();
            } else if (e.getCause() != null && (e.getCause().getClass () == UnknownHostException.class || (e.getCause().getMessage () != null && e.getCause().getMessage().contains ("UnknownHostException")))) {
                mType = ConnectErrorE.UNKNOWN_HOST;
                mMsg = mType.getMessage();
            } else if (exMsg.contains ("End of IO Stream Read")) {
                mType = ConnectErrorE.NETWORK;
                mMsg = mType.getMessage();
            } else {
                // Messages that match nothing are shown as they are, minus everything up to the
                // first "Exception: ". Example: "java.io.IOException: reset" becomes "reset".
                mMsg = exMsg;
                // Remove the exception class name from the displayed message.
                String exClassStr = "Exception: ";
                int index = mMsg.indexOf (exClassStr);
                if (index != -1) {
                    mMsg = mMsg.substring (index + exClassStr.length ());
                }
            }
        }
    }
}
