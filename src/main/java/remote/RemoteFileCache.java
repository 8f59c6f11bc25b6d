package remote;

import solrafen.frameworks.util.EnvUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.PrintUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-host cache of RemoteFile instances and directory listings, so that while a path is cached
 * one shared RemoteFile represents it.
 */
class RemoteFileCache {

    // ---------------------------------------------------------------------
    // helper classes
    // ---------------------------------------------------------------------
    /**
     * Make a case-sensitive key for caching.
     */
    private static class FileKey {
        private final String mPath;
        private final boolean mDirectory;

        private FileKey(RemoteFile pFile) {
            // The key captures the directory flag at construction, so a RemoteFile whose flag
            // changes later is found under the other key.
            this(pFile.getPath(), pFile.is_Directory());
        }

        private FileKey(String pPath, boolean pDirectory) {
            mPath = pPath;
            mDirectory = pDirectory;
        }

        boolean isDirectory() {
            return mDirectory;
        }

        /**
         * Creates a new FileKey with the path converted to lower case.
         * @return new file key with lower case path
         */
        FileKey toLowerCase() {
            // String.toLowerCase() uses the default locale.
            return new FileKey(mPath.toLowerCase(), mDirectory);
        }

        /**
         * Two keys are equal when both the directory flag and the path match.
         * 
         * @param pO
         * @return <code>true</code> if equal, <code>false</code> otherwise
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object pO) {
            // The directory flag is part of identity, so one path can be cached once as a file and
            // once as a directory. A null path equals only another null path.
            if (pO instanceof FileKey) {
                FileKey fk = (FileKey) pO;
                return ((fk.mDirectory == mDirectory) && ((mPath == fk.mPath) || ((mPath != null) && mPath
                                .equals(fk.mPath))));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Example: path "a" hashes to 97, so the directory key gives 97 * 37 + 1 = 3590 and
            // the file key 3589.
            int result = 0;
            if (mPath != null) {
                result = mPath.hashCode();
            }
            return (result * 37) + (mDirectory ? 1 : 0);
        }

        @Override
        public String toString() {
            return "FileKey: " + mPath + ", isDir: " + mDirectory;
        }
    }// end of inner class FileKey

    // ---------------------------------------------------------------------
    /**
     * Put, get and remove objects with consideration for case sensitivity.
     * @param <V>
     */
    private static class CaseCache<V> {

        /**
         * ConcurrentHashMap rejects null values, so put must never be given null.
         */
        private final Map<FileKey, V> mMap;
        // Volatile to allow typical broadcast of this variable
        private volatile boolean mCaseSensitive;

        CaseCache() {
            this(true);
        }

        CaseCache(boolean pCaseSensitive) {
            mMap = new ConcurrentHashMap<>();
            mCaseSensitive = pCaseSensitive;
        }

        V get(FileKey pKey) {
            return mMap.get(toCase(pKey));
        }

        /**
         * When case-insensitive, every put, get and remove lowercases the key, so "A/B" and "a/b"
         * share one entry. The flag is read on each call, and keys stored before a switch keep the
         * case they were stored with.
         */
        private FileKey toCase(FileKey pKey) {
            return (mCaseSensitive ? pKey : pKey.toLowerCase());
        }

        V put(FileKey pKey, V pValue) {
            return mMap.put(toCase(pKey), pValue);
        }

        V remove(FileKey pKey) {
            return mMap.remove(toCase(pKey));
        }

        Iterator<V> iterator() {
            return mMap.values().iterator();
        }

        void setCaseSensitive(boolean pCaseSensitive) {
            mCaseSensitive = pCaseSensitive;
        }

        // ---------------------------------------------------------------------
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Iterator<FileKey> it = mMap.keySet().iterator();
            while (it.hasNext()) {
                FileKey k = it.next();
                sb.append("  " + k + " = " + mMap.get(k) + "\n");
            }
            return "CaseCache - case-sensitive: " + mCaseSensitive + ", map: (" + mMap.size() + ") \n  "
                        + sb.toString();
        }
    }// end of inner class CaseCache

    // ---------------------------------------------------------------------
    /**
     * Conceptually this object is equivalent to a Pair, i.e. where a value is associated to another value"key"
     */
    private static class CacheChildren {
        /**
         * mFiles may be the shared ACCESS_DENIED_CHILDREN marker. mUpdated alone decides expiry.
         */
        final RemoteFile[] mFiles;
        // Creation time in ms
        final long mUpdated;

        CacheChildren(RemoteFile[] files, long updated) {
            mFiles = files;
            mUpdated = updated;
        }

        @Override
        public String toString() {
            int len = (mFiles == null ? 0 : mFiles.length);
            return "CacheChildren - updated: " + mUpdated + ", files (" + len + ") : " + Arrays.toString(mFiles);
        }
    }// end of inner class CacheChildren

    // ---------------------------------------------------------------------

    private static class CacheFile {

        /**
         * mFile is volatile because updateFile replaces it in place while other threads read it;
         * mUpdated never changes.
         */
        volatile RemoteFile mFile;
        // Creation time in ms
        final long mUpdated;

        CacheFile(RemoteFile file, long updated) {
            mFile = file;
            mUpdated = updated;
        }

        @Override
        public String toString() {
            return "CacheFile - updated: " + mUpdated + ", file : " + mFile + ", exists: " + mFile.exists();
        }
    }// end of inner class CacheFile

    // ---------------------------------------------------------------------
    // variables
    // ---------------------------------------------------------------------
    // Cache time default 60 min
    private static long sCacheTimeMs = 60l * 60 * 1000;
    private final static Logger LOGGER = LoggerFactory.getLogger(RemoteFileCache.class);

    /**
     * mCache holds files keyed by path and type, and mChildrenCache holds listings keyed by their
     * directory. Both expire after sCacheTimeMs, 60 * 60 * 1000 = 3,600,000 ms.
     */
    private final CaseCache<CacheFile> mCache;
    private final CaseCache<CacheChildren> mChildrenCache;

    // Roots are in a separate cache
    private volatile RemoteFile[] mRoots;

    // Refresh the roots only every minute to avoid to long latency
    private final static long sRootsRefreshPeriodMs = 60 * 1000;
    private volatile long mRootsLastRefreshMs = 0;

    private final RemoteHost mRemoteHost;

    // ---------------------------------------------------------------------
    // main code
    // ---------------------------------------------------------------------
    /**
     * Create a new cache.
     * @param pRemoteHost 
     */
    RemoteFileCache(RemoteHost pRemoteHost) {
        mRemoteHost = pRemoteHost;
        // Both caches start case-sensitive; setOs() adjusts them once the remote OS is known.
        mCache = new CaseCache<>();
        mChildrenCache = new CaseCache<>();
    }

    // -----------------------------------------------------------------
    /**
     * Retrieve the roots of the remote host.
     * @return the root files
     */
    public RemoteFile[] getRoots() {
        // We don't want to refresh the roots everytime we call the method. If the roots are cached and the
        // timestamp is less than 'sRootsRefreshPeriodMs', the cached roots are returned, otherwise the server
        // is queried and the cached roots updated.
        long lastRefreshMs = System.currentTimeMillis() - mRootsLastRefreshMs;
        // Cached roots are reused for under 60,000 ms after the last refresh. rootsRefreshed()
        // sets the stamp to 0, which makes the elapsed time exceed the period on the next call.
        if (null != mRoots && lastRefreshMs < sRootsRefreshPeriodMs) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("using cached roots (last refreshed " + lastRefreshMs + " ms ago): "
                            + PrintUtils.stringFromArray(mRoots, ", "));
            }
            return mRoots;
        }

        List<String> rootPaths = mRemoteHost.getDrives();
        LOGGER.debug("roots=" + rootPaths.toString());

        // Keep stamp of last refresh
        mRootsLastRefreshMs = System.currentTimeMillis();

        // Make RemoteFile's for each root
        RemoteFile[] roots = new RemoteFile[rootPaths.size()];
        // The array is new on each refresh, but createRoot returns cached instances where they
        // exist.
        for (int i = 0; i < roots.length; ++i) {
            roots[i] = createRoot(rootPaths.get(i));
        }
        mRoots = roots;

        return roots;
    }

    /**
     * Force the roots to be refreshed on the next call to getRoots().
     */
    void rootsRefreshed() {
        mRootsLastRefreshMs = 0;
    }

    // -----------------------------------------------------------------
    /**
     * Clean cache: remove files and children outside caching period.
     */
    private void cleanCache() {
        LOGGER.trace("");

        long currentTimeMs = System.currentTimeMillis();

        // Removal goes through the ConcurrentHashMap values iterator, which supports remove and
        // does not fail on concurrent puts. An entry expires only once it is strictly older than
        // sCacheTimeMs.
        Iterator<CacheFile> cfit = mCache.iterator();
        while (cfit.hasNext()) {
            CacheFile file = cfit.next();
            // Remove cached files outside of caching time
            if ((currentTimeMs - file.mUpdated) > sCacheTimeMs) {
                cfit.remove();
            }
        }

        Iterator<CacheChildren> ccit = mChildrenCache.iterator();
        while (ccit.hasNext()) {
            CacheChildren cc = ccit.next();
            // Remove children outside of caching time
            if ((currentTimeMs - cc.mUpdated) > sCacheTimeMs) {
                ccit.remove();
            }
        }
    }

    // -----------------------------------------------------------------
    /**
     * Parent is given as 2 parameters pParent and pParentFile. They actually refer to the same object, they are given in
     * this somehow strange way to avoid some futile cache hits. NOTE: At windows root level (drive selection), pParent
     * does not make sence. At this level, the pParentFile is the drive on which we actually querry for the file.
     * @param pParent       the parent string representation (ie: C:\dir1 or /tmp)
     * @param pParentFile   the parent remote file
     * @param pFileInfo     file info object representing the file or directory
     * @param pTime         the querry time
     */
    private CacheFile createOrUpdateFile(String pParent, RemoteFile pParentFile, FileInfo pFileInfo, long pTime) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("parent = " + pParent + ", file = " + pFileInfo.getName() + ", type = "
                        + pFileInfo.getMode() + ", perm = " + pFileInfo.getPermissions());
        }

        // Parent should already be a directory, so we just append our name
        String path = FileUtils.unixPathFromParts(new String[] { pParent, pFileInfo.getName() });

        // cache hit?
        FileKey fileKey = new FileKey(path, pFileInfo.isDirectory());
        CacheFile cf = mCache.get(fileKey);

        if (cf == null) {
            // no, make new one
            RemoteFile rf;
            if (pParentFile != null) {
                rf = new RemoteFile(pParentFile, pFileInfo, mRemoteHost);
            } else {
                rf = new RemoteFile(pParent, pFileInfo, mRemoteHost);
            }
            cf = new CacheFile(rf, pTime);
            mCache.put(fileKey, cf);
        } else {
            // yes, update it
            boolean permChanged = (cf.mFile.getAttributes() != null
                        && !cf.mFile.getAttributes().equals(pFileInfo.getMode()))
                        || (cf.mFile.getAttributes() == null && pFileInfo.getMode() != null)
                        || (cf.mFile.getPermissions() != null
                                    && !cf.mFile.getPermissions().equals(pFileInfo.getPermissions()));

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("permission changed [" + permChanged + "]");
            }

            // permChanged must be computed before update(), because update() replaces the
            // attributes and permissions being compared.
            cf.mFile.update(pFileInfo);
            if (permChanged) {
                // Permissions changed: drop the cached children and list them again if they were cached
                CacheChildren cc = mChildrenCache.remove(new FileKey(cf.mFile));
                // The directory is listed again only if its children were cached. This can
                // recurse, since relisting creates or updates each child through this method.
                if (cc != null) {
                    refreshCacheAtPath(cf.mFile.getPath(), cf.mFile);
                }
            }
        }

        return cf;
    }// end of createOrUpdateFile


    // -----------------------------------------------------------------
    CacheFile updateFile(RemoteFile pFile) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("file=" + pFile.getPath());
        }

        // cache hit?
        FileKey fileKey = new FileKey(pFile);
        CacheFile cf = mCache.get(fileKey);

        // A hit swaps in the given instance but keeps the entry's original timestamp, so replacing
        // does not extend its lifetime.
        if (cf == null) {
            // no, make new one
            cf = new CacheFile(pFile, System.currentTimeMillis());
            mCache.put(fileKey, cf);
        } else {
            // yes, replace it
            cf.mFile = pFile;
        }

        return cf;
    }

    // -----------------------------------------------------------------
    public RemoteFile createRoot(String pPath) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("path=" + pPath);
        }

        // cache hit? Then just use the existing one.
        FileKey fileKey = new FileKey(pPath, true);
        // Roots are keyed as directories. An existing entry wins, so each roots refresh reuses the
        // same RemoteFile instances.
        CacheFile cf = mCache.get(fileKey);
        if (cf != null) {
            return cf.mFile;
        }

        // no, make new one
        cf = new CacheFile(new RemoteFile(pPath, mRemoteHost, true), System.currentTimeMillis());
        mCache.put(fileKey, cf);

        return cf.mFile;
    }

    // -----------------------------------------------------------------
    /**
     * The parameter "pPath" represent the parent path of the file objects that should be removed from the cache
     * @param pPath
     */
    public void deleteChildrenEntry(String pPath) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("path=" + pPath);
        }

        // Remove the children cache object and the associated file objects
        CacheChildren cc = mChildrenCache.remove(new FileKey(pPath, true));
        // Only the listed children are removed; the directory's own entry stays cached. The key is
        // always the directory variant of pPath.
        if ((cc != null) && (cc.mFiles != null)) {
            for (RemoteFile f : cc.mFiles) {
                // let's remove the corresponding child RemoteFile object from cache
                mCache.remove(new FileKey(f));
            }
        }
    }// end of deleteChildrenEntry

    // -----------------------------------------------------------------
    public synchronized void removeFile(RemoteFile pPath) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("path=" + pPath);
        }

        // Remove the file from cache
        CacheFile cf = mCache.remove(new FileKey(pPath));

        if (cf != null) {
            // Dropping the parent's listing forces its next getChildren to list again instead of
            // returning the removed file.
            if (cf.mFile.getParent() != null) {
                // Then remove also the parent children cache entry from cache
                mChildrenCache.remove(new FileKey(cf.mFile.getParent(), true));
            }

            // If directory, mark the cached children as deleted and remove them from cache
            CacheChildren cc = mChildrenCache.get(new FileKey(cf.mFile));
            // Children are marked as not existing and detached from this parent before their own
            // recursive removal, so holders of those instances see exists() as false. The
            // recursion walks the cached subtree depth-first; the lock is reentrant, so the nested
            // calls do not block.
            if (cc != null) {
                // retrieve the sub-tree stored for that current instance
                RemoteFile[] children = cc.mFiles;
                if (children != null) {
                    for (RemoteFile child : children) {
                        // update leaves file instances
                        child.setExists(false);
                        child.clearParentFile();
                        // remove child object from cache
                        this.removeFile(child);
                    }
                }
            }
        }

        // Then remove the children entry of this path and its cached files
        this.deleteChildrenEntry(pPath.getPath());
    }// end of removeFile

    // -----------------------------------------------------------------
    public RemoteFile[] getChildren(RemoteFile pParent) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("parent=" + pParent.getPath());
        }

        // Only entries younger than sCacheTimeMs count as hits. Expired ones fall through to a new
        // listing even before cleanCache removes them. Off the event dispatch thread a denied
        // marker is returned as is until it expires.
        CacheChildren cc = mChildrenCache.get(new FileKey(pParent));

        // if a cache hit occured
        if ((cc != null) && ((System.currentTimeMillis() - cc.mUpdated) < sCacheTimeMs)) {
            // Normally we only ever want to return the cached objects on cache hit.
            // But if we had an access denied last time, a call on the event dispatch thread attempts an update,
            // while calls from other threads return the cached value.
            if ((cc.mFiles == ACCESS_DENIED_CHILDREN) && SwingUtilities.isEventDispatchThread()) {
                // try to refresh (note: we might have access to a file but not its children, so
                // we still want to refresh even if the pParent.getError()!=null
                return refreshCacheAtPath(pParent.getPath(), pParent);
            } else {
                // return the cache hit files array
                return cc.mFiles;
            }
        }

        // no, cache miss, refresh cache
        return refreshCacheAtPath(pParent.getPath(), pParent);
    }// end of getChildren

    // -----------------------------------------------------------------
    public RemoteFile getFile(String pPath) {
        return getFile(pPath, null);
    }

    // -----------------------------------------------------------------
    public RemoteFile getFile(String pPath, boolean pDirectory) {
        return getFile(pPath, pDirectory ? Boolean.TRUE : Boolean.FALSE);
    }// end of getFile

    // -----------------------------------------------------------------
    /**
     * Test if a RemoteFile Object has already been initialized and is pending in cache, if so, return a reference to
     * that object. If pIsDirectory is not null, there can only ever be one occurrence in cache and thus that can be
     * simply returned. If pIsDirectory is null (unknown state), then BOTH possible occurences
     * should be checked in cache. If there is exactly one occurence, then return that occurrence. If there is both
     * occurences, then throw an IllegalStateException as we cannot accurately determine what the user requires. If
     * there is no occurence, null is returned
     * @param pPath
     * @param pIsDirectory
     * @return reference to the associated cache entry
     */
    private CacheFile getFromCache(String pPath, Boolean pIsDirectory) {
        if (pIsDirectory != null) {
            // Then lookup in cache with the specified 'directory' state
            CacheFile cf = mCache.get(new FileKey(pPath, pIsDirectory));
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace((cf == null ? "cache miss" : "cache hit") + " path=" + pPath + " isDirectory="
                            + pIsDirectory);
            }
            return cf;
        } // else both types possible

        // With the type unknown, both variants are looked up. Having both cached for one path
        // raises IllegalStateException instead of picking one.
        CacheFile cf1 = mCache.get(new FileKey(pPath, true));
        CacheFile cf2 = mCache.get(new FileKey(pPath, false));
        if (cf1 != null && cf2 != null) {
            throw new IllegalStateException("Found two objects with the same name: " + pPath);
        }
        if (cf1 != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("cache hit for directory " + pPath);
            }
            return cf1;
        }
        if (cf2 != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("cache hit for file " + pPath);
            }
            return cf2;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("cache miss for " + pPath);
        }
        return null;
    }// end of getFromCache

    // -----------------------------------------------------------------
    /**
     * Return the cached RemoteFile for the path, or list its parent to find it.
     * @param pPath
     * @param pIsDirectory
     * @return the file, or null if pPath is null
     */
    private RemoteFile getFile(String pPath, Boolean pIsDirectory) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("path=" + pPath + " isDirectory=" + pIsDirectory);
        }
        if (pPath == null) {
            return null;
        }

        // cache hit?
        CacheFile cf = getFromCache(pPath, pIsDirectory);

        if (cf != null) {
            return cf.mFile;
        }

        // no, determine parent name and construct RemoteFile
        String parent = mRemoteHost.getParentPath(pPath);
        if (parent == null) {
            boolean isRoot = isRoot(pPath);
            RemoteFile rf = new RemoteFile(pPath, mRemoteHost, isRoot);
            cf = new CacheFile(rf, System.currentTimeMillis());
            mCache.put(new FileKey(rf), cf);

            // All files under a UNC root are browsable: cache the children.
            if (isRoot && FileUtils.isUncRoot(rf.getPath())) {
                getChildren(rf);
            }

        } else {
            // see if we know parent cache or not
            CacheFile cfp = mCache.get(new FileKey(parent, true));

            // If the parent is not cached and not absolute on a non-Windows host, add a forward slash
            // in front of both our target path and its parent path.
            if (cfp == null && !RemoteFile.isAbsolute(parent, mRemoteHost) && !mRemoteHost.isWindows()) {
                // A relative, uncached parent on a non-Windows host is made absolute by prefixing
                // both paths, e.g. path "a/b" with parent "a" becomes "/a/b" with parent "/a".
                pPath = "/" + pPath;
                parent = "/" + parent;
            }

            RemoteFile parentFile = (cfp != null ? cfp.mFile : new RemoteFile(parent, mRemoteHost, false));

            // List the parent; if access is denied, try to list the path itself.
            RemoteFile[] files = refreshCacheAtPath(parent, parentFile);
            // The marker is matched by identity, not by length. A successful listing of an empty
            // directory yields a fresh zero-length array, so it is never mistaken for a denial.
            if (files == ACCESS_DENIED_CHILDREN) {
                RemoteFile result = new RemoteFile(pPath, mRemoteHost, false);
                parentFile.setDirectory(true);
                // Assumed a directory with one child, the file path in question
                long currTime = System.currentTimeMillis();
                // The parent's listing is built here with a single entry, pPath, and the same
                // timestamp as pPath's own entry. It is stored only if listing pPath itself
                // succeeds, and then it overwrites the denied marker cached for the parent.
                CacheChildren parentChildren = new CacheChildren(new RemoteFile[] { result }, currTime);
                // Cache children
                files = refreshCacheAtPath(pPath, result);
                
                if (files != ACCESS_DENIED_CHILDREN) {
                    // Access was ok.
                    mChildrenCache.put(new FileKey(parentFile), parentChildren);
                    parentFile.setAccessDeniedWithChildren(result);

                    // check if the file was already cached by an operation in a separate thread
                    cf = getFromCache(pPath, pIsDirectory);
                    // The entry is put only when absent, so a RemoteFile that another thread has
                    // already cached stays the single instance for the path.
                    if (cf == null) {
                        result.setDirectory(true);
                        cf = new CacheFile(result, currTime);
                        mCache.put(new FileKey(result), cf);
                    }
                }
            }

            // cache hit again?
            cf = getFromCache(pPath, pIsDirectory);
            // When the parent's listing did not contain pPath, an uncached RemoteFile carrying the
            // parent's error is returned. Every later lookup of that path therefore lists the
            // parent again.
            if (cf == null) {
                // no, make new one
                RemoteFile result = new RemoteFile(pPath, mRemoteHost, false);
                // Get the error if any from the parent
                result.setError(parentFile.getError());
                return result;
            }
        }

        return cf.mFile;
    }// end of getFile

    // -----------------------------------------------------------------
    public boolean isRoot(String pPath) {
        if (FileUtils.isUncRoot(pPath)) {
            return true;
        }
        // This may query the host when the cached roots are a minute old or more.
        RemoteFile[] roots = getRoots();
        for (RemoteFile root : roots) {
            if (pPath.equals(root.getPath())) {
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------
    public synchronized boolean isFileCached(String pPath, Boolean pIsDirectory) {
        // pIsDirectory is unboxed by the FileKey constructor, so null throws NullPointerException;
        // only the private getFile overload accepts an unknown type.
        return (mCache.get(new FileKey(pPath, pIsDirectory)) != null);
    }

    // -----------------------------------------------------------------
    public synchronized boolean isFileCached(RemoteFile pFile) {
        return (mCache.get(new FileKey(pFile)) != null);
    }

    // -----------------------------------------------------------------
    /**
     * Marker returned as the children of a directory whose listing was denied.
     */
    static final RemoteFile[] ACCESS_DENIED_CHILDREN = new RemoteFile[0];

    /**
     * Do a fresh ls to clear the cache and read a fresh list of files from remote host.
     * @param pPath
     * @param pFile 
     * @return the list of files and directories contained in 'pPath'
     */
    // -----------------------------------------------------------------
    private RemoteFile[] refreshCacheAtPath(String pPath, RemoteFile pFile) {
        long start = System.currentTimeMillis();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Refreshing contents of " + pPath + ", with file: " + pFile);
        }

        // A container has the roots as its children
        if (pFile != null && pFile.isContainer()) {
            // A container is never listed remotely and its children are not put in the children
            // cache; getRoots applies its own one-minute period.
            return getRoots();
        }

        // Without a file, the path is keyed as a directory, the same key deleteChildrenEntry uses.
        FileKey fileKey = (pFile == null ? new FileKey(pPath, true) : new FileKey(pFile));

        // Each listing first purges expired entries from both caches; nothing else removes them by
        // age.
        try {
            // clean up our cache
            cleanCache();

            // Retrieve the list of files and directories from the remote server via an 'ls' command 
            FileInfo[] reply = null;
            try {
                reply = mRemoteHost.execLs(pPath, pFile);
            } catch (Exception e) {
                if (LOGGER.isTraceEnabled()) {
                    String errMsg = "RemoteFileCache.refreshCacheAtPath - path: " + pPath + ", error: " + e;
                    LOGGER.trace (errMsg, e);
                }

                boolean isAccessDenied = false;
                if (mRemoteHost.isAccessDenied(e)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Got access denied for path " + pPath);
                    }
                    // Reset last exception for host if access denied
                    isAccessDenied = true;
                    // The access-denied exception is not kept as the host's last exception; any
                    // other failure leaves it as it is.
                    mRemoteHost.setLastException(null);
                }
                if (pFile != null) {
                    pFile.setError(e.getLocalizedMessage());
                }
                if (isAccessDenied) {
                    // If the key is a directory, cache the access denied marker as its children
                    if (fileKey.isDirectory()) {
                        // Only directory keys get the marker cached. For a file key the marker is
                        // still returned but nothing is cached, so the next call lists again.
                        mChildrenCache.put(fileKey,
                                    new CacheChildren(ACCESS_DENIED_CHILDREN, System.currentTimeMillis()));
                    }
                    // Callers test for this exact array with ==, so return the shared instance,
                    // never a copy.
                    return ACCESS_DENIED_CHILDREN;
                }
                // A failure other than a denial on a file that no longer exists purges it and its
                // cached subtree. reply stays null, so the method returns null.
                if (pFile != null && !pFile.exists()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("File does not exist for path " + pPath);
                    }
                    // Clear any cached values for file if it has been deleted
                    removeFile(pFile);
                }
            }

            // null means the listing failed, which is distinct from both an empty array and the
            // denied marker.
            if (reply == null) {
                return null;
            }

            // Last listing succeeded, clear error and mark as existing directory
            if (pFile != null) {
                // A successful listing proves the path is an existing directory, so any earlier
                // error and state are reset.
                pFile.setError(null);
                pFile.setExists(true);
                pFile.setDirectory(true);
            }

            // Cache the ls results
            long currentTimeMs = System.currentTimeMillis();
            RemoteFile[] files = new RemoteFile[reply.length];
            for (int i = 0; i < files.length; ++i) {
                // Children are created or updated in place, so RemoteFile instances already handed
                // out for these paths are reused.
                files[i] = createOrUpdateFile(pPath, pFile, reply[i], currentTimeMs).mFile;
            }

            // This replaces any earlier entry for the key, including a denied marker.
            mChildrenCache.put(fileKey, new CacheChildren(files, currentTimeMs));

            return files;
        } finally {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Done refreshing " + pPath + " after " + (System.currentTimeMillis() - start) + " ms");
            }
        }
    }// end of refreshCacheAtPath

    // -----------------------------------------------------------------
    /**
     * Set the OS type of this cache
     * @param pOs
     */
    public void setOs(MiscUtils.Os pOs) {
        // Only the flag changes; entries already stored are not rekeyed.
        mCache.setCaseSensitive(EnvUtils.isCaseSensitiveFileSystem(pOs));
        mChildrenCache.setCaseSensitive(EnvUtils.isCaseSensitiveFileSystem(pOs));
    }

    // -----------------------------------------------------------------
    @Override
    public String toString() {
        return new StringBuilder().append("RemoteFileCache ").append(mRemoteHost).append("\n").append("- roots: ")
                    .append(java.util.Arrays.toString(mRoots)).append("\n").append(",    children: ")
                    .append(mChildrenCache).append("\n").append(",    cache: ").append(mCache).toString();
    }
}// End of class RemoteFileCache
