package remote;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic remote host implementation.
 * Implementations only have to implement the abstract methods.
 */
public abstract class RemoteHost implements IRemoteHost {
    /**
     * Describes the different types of possible actions on remote files.
     *
     */
    public static enum RemoteAction {
        LS,
        MK_DIR,
        CUT,
        COPY,
        PASTE,
        DELETE,
        RENAME,
        PROPERTIES,
    }



    protected final AuthProvider                        mAuthProvider;
    protected int                                       mConnTimeoutS               = 20;
    private final AtomicBoolean                         isCanceled                  = new AtomicBoolean(false);
    private final AtomicBoolean                         isConnected                 = new AtomicBoolean(false);
    private static final Logger                         LOGGER                      = LoggerFactory
            .getLogger(RemoteHost.class);
    protected final String                              mHost;
    protected final AtomicBoolean                       mBusy                       = new AtomicBoolean(false);

    /** The cache. */
    private final RemoteFileCache                       mCache;

    /** The drives/roots. */
    private final List<String>                          mDrives                     = new ArrayList<String>();

    private boolean                                     mHostInfoRetrieved          = false;
    /** The last error message. */
    private volatile String                             mLastErrorMessage           = null;

    /** The last exception. */
    private volatile Exception                          mLastException              = null;

    /** The listener list. */
    private final List<RemoteHostListener> mListenerList            = new ArrayList<>();

    /**
     * The port to connect.
     */
    protected int                                       mPort;

    private MiscUtils.Os                                mOs                         = MiscUtils.Os.UNKNOWN;
    private Capabilities                                mBrowseCapabilities;

    public RemoteHost(String pHost, int pPort, AuthProvider pAuthProvider) {
        mHost = pHost;
        mPort = pPort;
        mAuthProvider = pAuthProvider;
        mCache = new RemoteFileCache(this);
    }

    /**
     * Allows to disable fallback port usage.
     */
    boolean mayUseFallbackPort() {
        return false;
    }

	public void setConnTimeoutS(int connTimeoutS) {
        this.mConnTimeoutS = connTimeoutS;
    }

	public int getConnTimeoutS() {
        return mConnTimeoutS;
    }

	public AuthProvider getAuthProvider() {
        return mAuthProvider;
    }

    protected abstract void connect(LoginObserver observer) throws Exception;

    abstract protected ConnectError createConnectError(Exception pCause);

    abstract protected void disconnect();

    void setCanceled(boolean pValue) {
        isCanceled.set(pValue);
    }

    void setConnected(boolean pValue) {
        this.isConnected.set(pValue);
    }

    boolean isCanceled() {
        return isCanceled.get();
    }

    boolean isConnected() {
        return isConnected.get();
    }

    public abstract String getParentPath(String pPath);

    @Override
	public void addRemoteHostListener(RemoteHostListener l) {
        mListenerList.add(l);
    }

	public String getHost() {
        return mHost;
    }

	public int getPort() {
        return mPort;
    }

    public void setPort(int pPort) {
        mPort = pPort;
    }

    /**
     * Each exec method calls this first, so the last error only ever reflects the most recent
     * command.
     */
    protected void clearErrors() {
        mLastErrorMessage = null;
        mLastException = null;
    }

	/**
	 * Checks run in order: null action, PASTE, no advertised capabilities, missing capability,
	 * then the capability's own test on the selection.
	 */
	public boolean isActionAvailable(RemoteAction pAction, RemoteFile pSelected) {
        if (pAction == null) {
            return false;
        }
        // paste is always possible
        if (RemoteAction.PASTE == pAction) {
            return true;
        }

        // no capabilities advertised, allow every action
        if (null == mBrowseCapabilities) {
            // This also holds when setBrowseCapabilities has only ever been called with null.
            return true;
        }

        BrowseCapability cap = mBrowseCapabilities.getCapability(pAction, pSelected);
        if (null == cap) {
            // capability not advertised
            return false;
        }

        return cap.accept(pSelected);
    }

    /**
     * template method.
     *
     * @param dest the destination
     * @param sources the sources
     */
    protected abstract void execCpImpl(File dest, File... sources) throws Exception;

    /**
     * The Method execCp.
     *
     * @param dest the dest
     * @param sources the sources
     *
     * @throws Exception the exception
     */
    void execCp(File dest, File... sources) throws Exception {
        if(LOGGER.isTraceEnabled()){
            LOGGER.trace("execCp - dest: " + dest + ", sources: " + Arrays.toString(sources));
        }

        clearErrors();

        try {
            // Unlike execMv, no cache entries are updated after a copy.
            execCpImpl(dest, sources);
        } catch (Exception e) {
            handleClientException("execCp", e, dest.getPath(), Arrays.toString(sources));
        }
    }

    /**
     * Return the disk usage information of the given file.
     *
     * @param pPath a remote file
     *
     * @return {@link DiskUsage} information of the given file.
     *
     * @throws Exception when command has problem with remote running the command.
     *
     */
    protected abstract DiskUsage execDuImpl(File pPath) throws Exception;

    /**
     * This method trigger @see {@link RemoteHost#execDuImpl(File)}.
     *
     * @throws Exception
     */
	public DiskUsage execDu(File pPath) throws Exception {
        if(LOGGER.isTraceEnabled()){
            LOGGER.trace("execDu - path: " + pPath);
        }

        clearErrors();
        try {
            return execDuImpl(pPath);
        } catch (Exception e) {
            handleClientException("execDu", e, pPath.getPath());
            // Null means the failure was swallowed by a cancel or by handleClientExceptionImpl.
            return null;
        }
    }

    /**
     * Checks if the given exception denotes denied access.
     * @param pException
     * @return <code>true</code> if access was denied.
     */
    abstract protected boolean isAccessDenied(Exception pException);

    /**
     * Lists the given path on the remote host.
     *
     * @param path a current path
     */
    protected abstract FileInfo[] execLsImpl(String path, RemoteFile pFile) throws Exception;

    /**
     * This method call execLsImpl.
     *
     * @param path a path
     *
     * @return an array of remote files
     */
    FileInfo[] execLs(String path, RemoteFile pFile) throws Exception {
        if(LOGGER.isTraceEnabled()){
            LOGGER.trace("execLs - path: " + path);
        }

        // mBusy is cleared in finally, so isBusy drops back even on failure. It is a flag, not a
        // counter, so overlapping listings clear it when the first one ends.
        mBusy.set(true);
        clearErrors();

        try {
            return execLsImpl(path, pFile);
        } catch (Exception e) {
            handleClientException("execLs", e, path);
        } finally {
            mBusy.set(false);
        }
        // Reached only when the error was swallowed by a cancel or by handleClientExceptionImpl.
        return null;
    }

    /**
     * Execute mkdir on the remote host.
     *
     * @throws Exception when running command failed.
     */
    abstract protected void execMkdirImpl(String pPath, MkdirParams pParams) throws Exception;

    /**
     * Trigger {@link #execMkdirImpl(String, MkdirParams)}.
     *
     * @param pPath the path
     * @param pParams the parameters
     *
     * @throws Exception the exception
     */
    void execMkdir(String pPath, MkdirParams pParams) throws Exception {
        if(LOGGER.isTraceEnabled()){
            LOGGER.trace("execMkdir - path: " + pPath);
        }
        clearErrors();
        try {
            execMkdirImpl(pPath, pParams);
        } catch (Exception e) {
            handleClientException("execMkdir", e, pPath);
        }
    }

    /**
     * Checks if the implementation prefers to prepare new folders itself instead of using getMkdirParams().
     *
     * @return <code>false</code> by default.
     */
    protected boolean isPrepareNewFolderPreferred() {
        return false;
    }

    /**
     * Allows implementors to show GUI for creating the directory.
     *
     * @param pParent parent component
     * @param pNewFolder template for the folder which shall be created.
     */
    protected MkdirParams getMkdirParams(Component pParent, RemoteFile pNewFolder) {
        String newName = (String) JOptionPane.showInputDialog(pParent, Messages.getString("RemoteHost.newfolder.name"),
                Messages.getString("RemoteHost.newfolder.title"), JOptionPane.QUESTION_MESSAGE, null,
                null, pNewFolder.getName());
        if (null != newName) {
            return new MkdirParams(newName);
        } else {
            return null;
        }
    }

    /**
     * Test if rename via movement is allowed for a selected file.
     *
     * @param pFile file to be renamed.
     *
     * @return <code>true</code> if allowed, else <code>false</code>
     */
    protected boolean canRename(RemoteFile pFile) {
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. A file of exactly that length or more,
        // or a null file, is refused.
        return (pFile != null && pFile.length() < (10 * 1024 * 1024));
    }

    /**
     * Execute mv on the remote host.
     *
     * @param dest the destination
     * @param sources the sources
     *
     * @throws Exception the exception
     */
    protected abstract void execMvImpl(File dest, File... sources) throws Exception;

    /**
     * Move remote files.
     *
     * @param dest move to
     * @param sources the source files
     *
     * @throws Exception if command has exception
     */
    void execMv(File dest, File... sources) throws Exception {
        if(LOGGER.isTraceEnabled()){
            LOGGER.trace("execMv - dest: " + dest + ", sources: " + Arrays.toString(sources));
        }
        clearErrors();
        try {
            execMvImpl(dest, sources);
            // The cache is touched only after the move succeeded; a failure leaves the cached
            // entries as they were.
            for (File src : sources) {
                removeCachedFile(src);
            }
            // A destination that is not a directory is taken as a target file name, so its
            // parent's listing is invalidated. For example, moving /a/x to /a/y drops the cached
            // children of /a.
            File dir = dest;
            if (!dest.isDirectory()) {
                dir = dest.getParentFile();
            }

            getCache().deleteChildrenEntry(dir.getPath());
        } catch (Exception e) {
            handleClientException("execMv", e, dest.getPath(), Arrays.toString(sources));
        }
    }

    /** Removes the given path on the remote host. */
    protected abstract void execRmImpl(File pPath) throws Exception;

    /**
     * Remove file on the remote host.
     *
     * @throws Exception the exception
     */
    void execRm(File pPath) throws Exception {
        if(LOGGER.isTraceEnabled()){
            LOGGER.trace("execRm - path: " + pPath);
        }
        clearErrors();

        try {
            execRmImpl(pPath);
        } catch (Exception e) {
            handleClientException("execRm", e, pPath.getPath());
        } finally {
            // The cache entry is dropped in finally, so it goes even when the removal failed.
            removeCachedFile(pPath);
        }
    }

    /**
     * Allows impementors to create specific processing on given exceptions. If returning <code>true</code>, <code>pException</code> must be handled by
     * the implementor.
     *
     * @param pMethod
     * @param pException
     * @param pParameters
     * @throws Exception
     */
    protected boolean handleClientExceptionImpl(String pMethod, Exception pException, String... pParameters) throws Exception {
        return false;
    }

    /**
     * Converts the given <code>pException</code> into user understandable format.
     */
    protected Exception toUserException(Exception pException) throws Exception {
        return pException;
    }

    /**
     * Check if a specific exception needs special handling.
     *
     * @param pMethod method invoked
     * @param e the exception
     * @param parameters the parameters
     *
     * @throws Exception the exception
     */
    private void handleClientException(String pMethod, Exception e, String... parameters) throws Exception {
        // Builds e.g. "msg  with parameters: [a, b]"; a null message leaves only the parameter
        // part.
        String err = ((e.getMessage() == null) ? "" : e.getMessage() + " ");
        if (parameters != null) {
            err += " with parameters: " + Arrays.toString(parameters);
        }

        // An interrupted cause is only logged at debug level; whether it is rethrown still depends
        // on the cancel flag below.
        if (e.getCause() instanceof InterruptedException) {
            // nothing to do here, was simply cancelled
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("handleClientException: <" + pMethod + "> was interrupted.");
            }
        } else {
            // With debug on and no cancel, the full stack trace goes to debug. Otherwise only the
            // message and cause are logged at error level, which covers every failure seen while
            // canceled.
            if (LOGGER.isDebugEnabled() && !isCanceled()) {
                LOGGER.debug("handleClientException for host: '"+hashCode()+"' <" + pMethod + ">: " + err, e);
            } else {
                LOGGER.error("handleClientException for <" + pMethod + ">: " + err);
                if (e.getCause() != null) {
                    LOGGER.error("handleClientException - cause: " + e.getCause());
                }
            }
        }

        // while canceling, do not throw any exception
        if (isCanceled()) {
            // Nothing is recorded or fired either, so callers fall back to their default result,
            // such as null from execLs and execDu.
            return;
        }

        // convert exception to user representation
        e = toUserException(e);

        // The converted exception, not the original, is what gets stored, reported to listeners
        // and thrown.
        setLastException(e);
        setLastErrorMessage(e);
        fireCmdClientError(e);
        // Listeners are notified before the subclass hook runs, so they also see errors the hook
        // then swallows.
        if (handleClientExceptionImpl(pMethod, e, parameters)) {
            return;
        }
        // The exec methods leave their catch blocks through this throw unless canceled or handled
        // by the subclass.
        throw e;
    }

    /**
     * Notify listeners.
     *
     * @param pException the exception
     */
    protected void fireCmdClientError(Exception pException) {
        final RemoteHostEvent event = new RemoteHostEvent(this, pException);
        // Iterating a snapshot lets a listener add or remove listeners during notification without
        // a ConcurrentModificationException.
        for (final RemoteHostListener listener : mListenerList.toArray(new RemoteHostListener[0])) {
            listener.remoteHostCmdClientError(event);
        }
    }

    protected void fireConnectionError(Exception pException) {
        final RemoteHostEvent event = new RemoteHostEvent(this, pException);
        for (final RemoteHostListener listener : mListenerList.toArray(new RemoteHostListener[0])) {
            listener.remoteHostConnectionError(event);
        }
    }

    protected void fireHostDrivesChanged(RemoteHostEvent pEvent) {
        if (pEvent == null) {
            return;
        }
        for (final RemoteHostListener listener : mListenerList.toArray(new RemoteHostListener[0])) {
            listener.remoteHostDrivesChanged(pEvent);
        }
    }

    /**
     * Return the drive/roots.
     *
     * @return the drive/roots, retrieving the host info first if necessary
     */
    protected List<String> getDrives() {
        // Returns the internal list itself, so later setDrives calls change what callers hold.
        _retrieveHostInfo();
        return mDrives;
    }

    /**
     * If an error occured, the message are here.
     *
     * @return the last error message
     */
    protected String getLastErrorMessage() {
        return mLastErrorMessage;
    }

    @Override
	public Exception getLastException() {
        return mLastException;
    }

	public boolean hadConnectIssue() {
        return false;
    }

    @Override
	public MiscUtils.Os getOs() {
        _retrieveHostInfo();
        return mOs;
    }

    @Override
	public boolean isBusy() {
        return mBusy.get();
    }

    /**
     * @return <code>true</code> if the host is capable of multichunk, else <code>false</code>
     */
	public abstract boolean isMultichunkSupported();

    /**
     * If remote host is windows, return true.
     *
     * @return <code>true</code> if windows os, else <code>false</code>
     */
    @Override
	public boolean isWindows() {
        if (getOs() == MiscUtils.Os.WINDOWS) {
            return true;
        }
        return false;
    }

	public File getDefaultDirectory() {
        final File[] roots = getRoots();
        if (roots == null || roots.length == 0) {
            LOGGER.error("No roots found");
            return null;
        }

        if (isWindows()) {
            File root = null;
            // Picks the first root not starting with A: or B:. If every root does, the loop ends
            // on the last root and that one is returned.
            for (final File temp : roots) {
                root = temp;
                if (!root.getPath().startsWith("A:") && !root.getPath().startsWith("B:")) {
                    break;
                }
            }
            LOGGER.debug("root=" + root.getPath());
            return root;
        } else {
            LOGGER.debug("root=" + roots[0].getPath());
            return roots[0];
        }
    }

    @Override
	public void removeRemoteHostListener(RemoteHostListener l) {
        mListenerList.remove(l);
    }

    /**
     * Initializes the browse capabilities from the given server capability string.
     */
    protected void setBrowseCapabilities(String pBrowseCapabilities) {
        // Null keeps the current capabilities; while none were ever set, every action is allowed.
        if(pBrowseCapabilities==null) {
            return;
        }
        // A malformed string throws from the constructor and leaves the previous capabilities in
        // place.
        this.mBrowseCapabilities = new Capabilities(pBrowseCapabilities);
    }

    protected Capabilities getBrowseCapabilities() {
        return mBrowseCapabilities;
    }

    /**
     * Set drive/root array.
     *
     * @param pDrives the drive/roots
     */
    protected void setDrives(List<String> pDrives) {
        // pDrives must not be null; the old drives are cleared before the new ones are added.
        this.mDrives.clear();
        for (String drive : pDrives) {
            // convert to / path format
            this.mDrives.add(FileUtils.toUnixPath(drive));
        }
        // The cache is told only after the list has been fully replaced.
        this.mCache.rootsRefreshed();
    }

    /**
     * Set the error message.
     *
     * @param pErrorMessage a error message
     */
    protected void setLastErrorMessage(String pErrorMessage) {
        mLastErrorMessage = pErrorMessage;
    }

    /**
     * Sets the last error message.
     *
     * @param pException The exception containing the error message
     */
    protected void setLastErrorMessage(Exception pException) {
        // Stores the localized message, which can be null.
        setLastErrorMessage(pException.getLocalizedMessage());
    }

    /**
     * Set the current exception.
     *
     * @param lastException the current exception
     */
    protected void setLastException(Exception lastException) {
        mLastException = lastException;
    }

    /**
     * Initialize the operation system.
     * @param pOs the operating system of the remote host.
     */
    protected void setOs(MiscUtils.Os pOs) {
        mOs = pOs;
        // The cache receives the OS as well, so both stay in step only when the OS is set through
        // here.
        mCache.setOs(pOs);
    }

    private void _retrieveHostInfo() {
        if(!mHostInfoRetrieved) {
            // This retries on every call until retrieveHostInfo returns true; after that it is
            // never called again.
            mHostInfoRetrieved = retrieveHostInfo();
        }
    }

    /**
     * Try retrieve host information such as roots and os.
     */
    abstract protected boolean retrieveHostInfo();

    RemoteFileCache getCache() {
        return mCache;
    }

	public RemoteFile[] getRoots() {
        return getCache().getRoots();
    }

	public boolean isRoot(String pPath) {
        // Uses exact string comparison, so pPath must already be in the same format as the root
        // paths.
        for (RemoteFile root : getRoots()) {
            if (root.getPath().equals(pPath)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFileCached(String pPath, Boolean pIsDirectory) {
        return getCache().isFileCached(pPath, pIsDirectory);
    }

    public boolean isFileCached(RemoteFile pFile) {
        return getCache().isFileCached(pFile);
    }

    /**
     * @return name of existing file or <code>null</code> if file does not exist.
     */
    public String isFileExist(String pPath) {
        try {
            // Any exception yields null here, including the one raised when execLs returns a null
            // listing. An empty listing also gives null.
            FileInfo[] fi = execLs(pPath, null);
            if (fi.length == 1) {
                // in all other cases, we rely on client / unix treatment of the reference
                return fi[0].getName();
            }
            // With more than one entry, pPath itself is returned unchanged.
            if (fi.length > 1) {
                // unable to distinquish, return path
                return pPath;
            }
            return null;
        } catch (Exception e) {
            // io exception OK
            return null;
        }
    }

    public void deleteCachedChildrenEntry(String pPath) {
        getCache().deleteChildrenEntry(pPath);
    }

    /**
     * pPath must be a RemoteFile; any other File fails the cast with ClassCastException.
     */
    public void removeCachedFile(File pPath) {
        getCache().removeFile((RemoteFile) pPath);
    }

    public RemoteFile getCachedFile(String pPath) {
        return getCache().getFile(pPath);
    }

    public RemoteFile getCachedFile(String pPath, boolean pDirectory) {
        return getCache().getFile(pPath, pDirectory);
    }

    public RemoteFile[] getCachedChildren(RemoteFile pFile) {
        return getCache().getChildren(pFile);
    }

    public RemoteFile createRoot(String pPath) {
        return getCache().createRoot(pPath);
    }

    public void updateCachedFile(RemoteFile pFile) {
        getCache().updateFile(pFile);
    }

    /**
     * Invoked before <code>pFile</code> is transfered. Returns a path in the correct format (/) for transfer. Allows implementor to communicate special path handling.
     *
     * @param pFile
     * @return
     */
	public String getTransferPath(RemoteFile pFile) {
        return FileUtils.toUnixPath(pFile.getPath());
    }

    /**
     * @return correct formatted path array for transfer.
     *
     * @see {@link #getTransferPath(RemoteFile)}
     */
	public String[] getTransferPaths(File[] pFiles) {
        if (pFiles == null) {
            return null;
        }
        String[] result = new String[pFiles.length];
        for (int i = 0; i < pFiles.length; i++) {
            // Every element must be a RemoteFile; a null array gives null and an empty array an
            // empty result.
            result[i] = getTransferPath((RemoteFile) pFiles[i]);
        }

        return result;
    }

    /**
     * Invoked before sending a transfer.
     *
     * @param pDirectoryPath destination directory path in transfer format (see {@link #getTransferPath(RemoteFile)}).
     * @throws Exception if remote connection/path requirement check were incomplete.
     */
	public void validateTransfer(String pDirectoryPath) throws Exception {
        /*
         * do nothing, concrete classes may implement some additional checks.
         */
    }

    /**
     * Invoked before sending a transfer.
     *
     * @param pPaths files to be transferred.
     * @throws Exception if remote connection/path requirement check were incomplete.
     */
	public void validateTransfer(File[] pPaths) throws Exception {
        /*
         * do nothing, concrete classes may implement some additional checks.
         */
    }

    /**
     * Invoked before sending a browse request.
     *
     * @param pPath destination directory path in transfer format (see {@link #getTransferPath(RemoteFile)}).
     * @throws Exception if remote connection path requirement check were incomplete.
     */
	public void validateBrowsePath(String pPath) throws Exception {
        /*
         * do nothing, concrete classes may implement some additional checks.
         */
    }

    /**
     * Server commands, i.e. commands we send to asperacmd.
     *
     */
    enum AsCmd {
        /** Copy file. */
        AS_CP,
        /** Get disk usage information. */
        AS_DF,
        /** Get directory size. */
        AS_DU,
        /**
         * Invoke browse.
         **/
        AS_LS,
        AS_MD5SUM,
        AS_MKDIR,
        AS_MV,
        AS_RM

    }

    /**
     * Represents the type of the executable server command and the parameters this command shall process.
     *
     */
    static class ServerCapability {
        private final AsCmd    mCmd;
        private final String[] mParameters;

        ServerCapability(AsCmd pCmd, String... pParameters) {
            this.mCmd = pCmd;
            this.mParameters = pParameters;
        }

        /**
         * Equality and hash go by command and parameter contents, so two parses of the same entry
         * compare equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mCmd == null) ? 0 : mCmd.hashCode());
            result = prime * result + Arrays.hashCode(mParameters);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ServerCapability other = (ServerCapability) obj;
            if (mCmd != other.mCmd) {
                return false;
            }
            if (!Arrays.equals(mParameters, other.mParameters)) {
                return false;
            }
            return true;
        }

        AsCmd getAsCmd() {
            return mCmd;
        }

        String[] getParameters() {
            return mParameters;
        }

        @Override
        public String toString() {
            // Prints e.g. "AS_RM[file, dir]", or just "AS_LS" when there are no parameters.
            return this.mCmd + ((mParameters == null) ? "" : Arrays.toString(mParameters));
        }
    }

    /**
     * Parses the given capability string into server capabilities.
     *
     * @param pBrowseCaps
     * @return
     */
    static Map<AsCmd, RemoteHost.ServerCapability> parseServerCapabilities(String pBrowseCaps) {
        if (pBrowseCaps == null) {
            throw new NullPointerException("Null capabilities not allowed");
        }

        Map<AsCmd, RemoteHost.ServerCapability> result = new Hashtable<>();
        // Entries are separated by colons; each is a lower-case command name with an optional
        // parenthesised comma list. For example, "as_rm(file, dir) : as_ls" gives AS_RM with
        // [file, dir] and AS_LS with null parameters.
        String[] caps = pBrowseCaps.split(":");
        for (String cap : caps) {
            cap = cap.trim();
            for (AsCmd cmd : AsCmd.values()) {
                // Matching is by prefix on the lower-cased enum name. Upper-case entries and
                // unknown commands are skipped without error.
                if (!cap.startsWith(cmd.name().toLowerCase(Locale.US))) {
                    continue;
                }

                // A second entry for the same command rejects the whole string rather than
                // overriding the first one.
                if (result.get(cmd) != null) {
                    throw new IllegalArgumentException("Duplicate command capability for " + cmd + ", found: " + result.get(cmd) + ", adding: " + cap);
                }

                // The enum name and its lower-case form have equal length, so this cuts exactly
                // the command name off the entry.
                String prms = cap.substring(cmd.name().length()).trim();
                // Each brace is removed only if present, so "as_cp file" and "as_cp(file)" both
                // yield [file].
                if (prms.length() > 0) {
                    // cut the start brace
                    if (prms.charAt(0) == '(') {
                        prms = prms.substring(1);
                    }

                    // cut the end brace
                    if (prms.charAt(prms.length() - 1) == ')') {
                        prms = prms.substring(0, prms.length() - 1);
                    }
                }

                String[] params = null;
                // Blank items are dropped, so "(file,,dir)" gives [file, dir]. "( , )" leaves an
                // empty array rather than null, and FileTypeCapability then accepts neither files
                // nor directories. "()" or no list gives null, which accepts both.
                if (prms.length() > 0) {
                    params = prms.split(",");
                    String[] tmp = new String[params.length];

                    int count = 0;
                    for (int i = 0; i < params.length; i++) {
                        if (params[i].trim().length() > 0) {
                            tmp[count++] = params[i].trim();
                        }
                    }
                    if (count < params.length) {
                        String[] tmp2 = new String[count];
                        System.arraycopy(tmp, 0, tmp2, 0, count);
                        tmp = tmp2;
                    }
                    params = tmp;

                    if (params.length == 1 && params[0].length() == 0) {
                        params = null;
                    }
                }

                ServerCapability sc = new ServerCapability(cmd, params);
                result.put(cmd, sc);
            }
        }
        return result;
    }

    /**
     * Maps the server capabilities to browse capabilities.
     *
     * @param pServerCaps
     * @return
     */
    static Map<RemoteAction, BrowseCapability> toBrowseCapabilities(Map<AsCmd, ServerCapability> pServerCaps) {
        Map<RemoteAction, BrowseCapability> result = new Hashtable<>();

        // A command missing from the map yields no entry for its actions, which isActionAvailable
        // then reports as unavailable.
        for (AsCmd cmd : AsCmd.values()) {
            ServerCapability scap = pServerCaps.get(cmd);
            if (scap == null) {
                continue;
            }
            switch (cmd) {

            case AS_CP: {
                // One instance serves CUT, COPY and PASTE, so the cp parameters restrict all three
                // alike; PASTE is allowed anyway by isActionAvailable.
                BrowseCapability capa = new FileTypeCapability(scap.getParameters());
                result.put(RemoteAction.CUT, capa);
                result.put(RemoteAction.COPY, capa);
                result.put(RemoteAction.PASTE, capa);
                break;
            }

            case AS_DF: {
                // DF command does not affect browse/userinterface
                break;
            }

            case AS_DU: {
                result.put(RemoteAction.PROPERTIES, new FileTypeCapability(scap.getParameters()));
                break;
            }

            case AS_LS: {
                // Listing needs a selected file; any non-null selection is accepted.
                result.put(RemoteAction.LS, new BrowseCapability());
                break;
            }

            case AS_MD5SUM: {
                break;
            }

            case AS_MKDIR: {
                // Folder creation is accepted even with no selection.
                result.put(RemoteAction.MK_DIR, new BrowseCapability(true));
                break;
            }

            case AS_MV: {
                result.put(RemoteAction.RENAME, new FileTypeCapability(scap.getParameters()));
                break;
            }

            case AS_RM: {
                result.put(RemoteAction.DELETE, new FileTypeCapability(scap.getParameters()));
                break;
            }

            // Reached only if an AsCmd constant has no case here.
            default: {
                throw new IllegalArgumentException("Unhandled ascmd: " + cmd);
            }
            }
        }

        return result;
    }

    /**
     * This class defines the set of command capabilities, advertised by server via browse command.
     *
     */
    static class Capabilities {
        private final Map<RemoteAction, BrowseCapability> mCapabilities;

        Capabilities(String pServerCaps) {
            this.mCapabilities = toBrowseCapabilities(parseServerCapabilities(pServerCaps));
        }

        BrowseCapability getCapability(RemoteAction pAction, RemoteFile pSelected) {
            // The selection is not used; the lookup goes by action alone.
            return this.mCapabilities.get(pAction);
        }
    }

    /**
     * Represents the capability to execute a specific command on the remote server.
     *
     */
    static class BrowseCapability {
        private final boolean mAcceptNull;

        BrowseCapability() {
            this(false);
        }

        BrowseCapability(boolean pAcceptNull) {
            this.mAcceptNull = pAcceptNull;
        }

        boolean accept(RemoteFile pSelected) {
            // Only a null selection can be refused, and only when mAcceptNull is false.
            if (pSelected == null && !mAcceptNull) {
                return false;
            }

            return true;
        }
    }

    /**
     * Browse capability restricted to files and/or directories.
     *
     */
    static class FileTypeCapability extends BrowseCapability {
        private final boolean mAcceptFile;
        private final boolean mAcceptDir;

        /**
         * "file" and "dir" match case-insensitively and any other word is ignored, so ["link"]
         * accepts neither.
         */
        FileTypeCapability(String[] pParameters) {
            // Note, no parameters same as admitting files and directories
            boolean acceptFile = false;
            boolean acceptDir = false;
            if (pParameters == null) {
                acceptFile = true;
                acceptDir = true;
            } else {
                for (int i = 0; i < pParameters.length; i++) {
                    if (pParameters[i].equalsIgnoreCase("file")) {
                        acceptFile = true;
                    }
                    if (pParameters[i].equalsIgnoreCase("dir")) {
                        acceptDir = true;
                    }
                }
            }
            this.mAcceptFile = acceptFile;
            this.mAcceptDir = acceptDir;
        }

        @Override
        boolean accept(RemoteFile pSelected) {
            if (pSelected == null) {
                // empty selection is not accepted
                return false;
            }

            // Files are checked before directories. An entry that is neither falls through to the
            // base check, which accepts it because it is non-null here.
            if (pSelected.isFile()) {
                return mAcceptFile;
            }

            if (pSelected.isDirectory()) {
                return mAcceptDir;
            }

            /*
             * Neither nor, this should not happen
             */
            return super.accept(pSelected);
        }
    }
}
