/*
 * Represents a file or directory on a remote host as a java.io.File whose answers come from fields
 * filled from a FileInfo listing or from a bare path, not from the local disk. Listing, parent
 * lookup and mkdirs go through the RemoteHost cache. Delete, mkdir and renameTo run remote
 * commands through RemoteHost and record any exception message in the error field instead of
 * throwing. When one of these succeeds, it adjusts the existence and directory flags locally and
 * drops or refreshes the cached parent. Names are compared with a collator picked by whether the
 * host OS has a case-sensitive file system.
 */
package remote;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.EnvUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.Collator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file on remote host
 */
public class RemoteFile extends File {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteFile.class);

    /**
     * Both flags start true and change only through update from a FileInfo or through setReadOnly.
     */
    private boolean canRead = true;
    private boolean canWrite = true;
    private final Collator mCollator; // for comparing remote file names
    private boolean mContainer;
    private boolean mCanDelete;
    private boolean mDirectory;
    private boolean mExists;
    private String error;
    private String mFileName; // not absolute, typically just the "vanilla" filename
    private long lastModifiedMs;
    private long length;
    private boolean specialFile;
    private boolean symbolicLink;
    private String mAttributes = "";  // eg, "drwxrwxrwx" - need to "substring(1)" to get remote like permissions
    private String mParent;
    /**
     * Loaded lazily by getParentFile and set to null again after a delete or rename, so the next
     * call fetches it again.
     */
    private RemoteFile mParentFile;
    private String mPath;
	private boolean mCanView;
    private final RemoteHost mRemoteHost;
    private FileInfo.Permissions mPermissions;// may return null
    private final boolean mRoot; // a UNC root

    private boolean mAccessDeniedWithChildren; // some, but not all children access denied
    /**
     * Holds the last listFiles result, or the shared RemoteFileCache.ACCESS_DENIED_CHILDREN array,
     * which isAccessDenied tests by identity rather than by content.
     */
    private File[] mLastChildren; // children of this file

    // construct a remote file from actual info, to be used in listFiles, etc.
    protected RemoteFile(RemoteFile pParentFile, final FileInfo pFileInfo, final RemoteHost pRemoteHost) {
        this(pParentFile.getPath(), pFileInfo, pRemoteHost);
        // Keeping the given parent object lets getParentFile skip the host cache lookup on its
        // first call.
        mParentFile = pParentFile;
    }

    // construct a remote file from actual info, to be used in listFiles, etc.
    protected RemoteFile(final String pParent, final FileInfo pFileInfo, final RemoteHost pRemoteHost) {
        super(pParent, pFileInfo.getName());
        lastModifiedMs = 0;
        length = 0;
        specialFile = false;
        symbolicLink = false;
        mContainer = false;
        mCanView = true;
        mCanDelete = pFileInfo.isCanDelete();  
        mParentFile = null;
        mFileName = pFileInfo.getName();
        // Trailing slashes are stripped from the parent before it is joined with the name to form
        // mPath.
        mParent = FileUtils.stripTrailingSlashes(pParent);
        mPath = FileUtils.unixPathFromParts(new String[] { mParent, mFileName });
        mRemoteHost = pRemoteHost;
        // update sets existence, type, size, time and permissions from the FileInfo; it reads
        // neither mCollator nor mRoot, so running it before they are assigned is harmless.
        update(pFileInfo);
        mCollator = EnvUtils.isCaseSensitiveFileSystem(pRemoteHost.getOs())
                ? StringUtils.getCaseSensitiveCollator()
                : StringUtils.getCaseInsensitiveCollator();
        // Files built from listing info are never UNC roots.
        mRoot = false;
    }

    // constructs a remote file from passed in path
    protected RemoteFile(final String pPath, final RemoteHost pRemoteHost, boolean pRoot) {
        super(pPath);
        lastModifiedMs = 0;
        length = 0;
        specialFile = false;
        symbolicLink = false;
        mContainer = false;
        mCanView = true;
        mCanDelete = true; 
        mParentFile = null;
        mPath = FileUtils.stripTrailingSlashes(pPath);
        mRemoteHost = pRemoteHost;
        if (!pRoot)
            pRoot = FileUtils.isUncRoot(pPath);  // a "directory"
        mDirectory = pRoot;
        mExists = pRoot;  // assume any root UNC (as from a lookup) exists until otherwise determined
        mRoot = pRoot;
        mFileName = FileUtils.fileNameFromUnixPath(mPath);
        // The host derives the parent, so separator handling follows the remote OS rather than the
        // local one.
        mParent = mRemoteHost.getParentPath(mPath);
        mCollator = EnvUtils.isCaseSensitiveFileSystem(pRemoteHost.getOs())
                ? StringUtils.getCaseSensitiveCollator()
                : StringUtils.getCaseInsensitiveCollator();
    }

    @Override
    public boolean canRead() {
        return canRead;
    }

    public boolean isCanView() {
        return mCanView;
    }

    public FileInfo.Permissions getPermissions() {
        return mPermissions;
    }

    void setCanView(boolean pCanView) {
        mCanView = pCanView;
    }

    @Override
    public boolean canWrite() {
        return canWrite;
    }

    /**
     * @return true if this is deletable
     */
    public boolean canDelete() {
        return mCanDelete;
    }

    /**
     * When both are RemoteFile, directories sort before other entries. Ties are then broken by
     * collator order of the paths, with the other path converted to Unix form, then by length,
     * last-modified time and attribute string. An IOException from a plain File's getCanonicalPath
     * falls back to comparing absolute paths.
     */
    public int compareTo(File pFile) {
    	// Compare paths, then size, last modified and attributes
    	try {
            if (pFile instanceof RemoteFile) {
                // show directories first
                if (mDirectory && !((RemoteFile)pFile).mDirectory)
                    return -1;
                else if (!mDirectory && ((RemoteFile)pFile).mDirectory)
                    return 1;
            }
            // For a RemoteFile, getCanonicalPath is just mPath, so with a case-insensitive
            // collator "/A/b" and "/a/b" compare as 0 here.
            int result = mCollator.compare(getCanonicalPath(), FileUtils
                    .toUnixPath(pFile.getCanonicalPath()));
            if (result == 0)
                result = new Long(length()).compareTo(new Long(pFile.length()));
            if (result == 0)
                result = new Long(lastModified()).compareTo(new Long(pFile.lastModified()));
            if (result == 0 && mAttributes != null && pFile instanceof RemoteFile) 
                result = mAttributes.compareTo(((RemoteFile)pFile).mAttributes);
            return result;
        }
        catch (IOException e) {
            LOGGER.error("Error comparing files: " + e.getLocalizedMessage(), e);
            return mCollator.compare(getAbsolutePath(), FileUtils.toUnixPath(pFile.getAbsolutePath()));
        }
    }

    @Override
    public boolean createNewFile() {
        LOGGER.error("createNewFile: Unimplemented method");
        return false;
    }

    @Override
    public boolean delete() {
        // Runs the remote rm through the host. On any exception the message is kept for getError
        // and false is returned with the flags untouched. On success the file is marked absent and
        // the parent reference is dropped so it is fetched again.
        if (LOGGER.isDebugEnabled())
    		LOGGER.debug("delete: path=" + getPath());
    	error = null;
    	try {
    		getRemoteHost().execRm(this);
    	} catch (Exception e) {
    		error = e.getLocalizedMessage();
    		return false;
    	}
    	mExists = false;
    	clearParentFile();
    	return true;
    }

    @Override
    public void deleteOnExit() {
        LOGGER.error("deleteOnExit: Unimplemented method");
    }

    @Override
    public boolean equals(Object pObj) {
        if (this == pObj)
            return true;

        if (!(pObj instanceof RemoteFile))
            return false;
        RemoteFile f = (RemoteFile) pObj;

        // Equality needs the same host and a compareTo result of 0, so two entries with the same
        // path but different size, timestamp or mode are not equal.
        return (f.getRemoteHost()).equals(getRemoteHost()) && (compareTo(f) == 0);

    }

    @Override
    public boolean exists() {
        return mExists;
    }

    public void setExists(boolean pExists) {
        mExists = pExists;
    }

    @Override
    public File getAbsoluteFile() {
        // Remote paths are never resolved against the local working directory, so the absolute and
        // canonical forms are this object and its own path.
        return this;
    }

    @Override
    public String getAbsolutePath() {
        return getPath();
    }

    @Override
    public File getCanonicalFile() {
        return this;
    }

    @Override
    public String getCanonicalPath() {
        return getPath();
    }
    
    /**
     * Return the error string (if any) from a remote operation. Cleared by listFiles.
     * @return null iff no error otherwise describes command result
     */
    public String getError() {
        return error;
    }
    
    void setError(final String pError) {
        error = pError;
    }

    @Override
    public String getName() {
        return mFileName;
    }

    @Override
    public String getParent() {
        return mParent;
    }

    @Override
    public RemoteFile getParentFile() {
        // A file with no parent path returns null. The first call loads the parent from the host
        // cache; later calls push the kept object back into the cache when the host no longer
        // holds it.
        if (mParent == null)
            return null;
        if (mParentFile == null)
            mParentFile = getRemoteHost().getCachedFile(mParent, true);
        else if (!getRemoteHost().isFileCached(mParentFile))
            getRemoteHost().updateCachedFile(mParentFile);
        return mParentFile;
    }
    
    void clearParentFile() {
        mParentFile = null;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    RemoteHost getRemoteHost() {
        return mRemoteHost;
    }

    /**
     * Return the OS of the remote host on which this file resides
     */
    public MiscUtils.Os getOs() {
    	return getRemoteHost().getOs();
    }
    
    @Override
    public int hashCode() {
        // Lowercasing gives paths that differ only in case the same hash, which keeps hashing in
        // line with equals when the collator ignores case; the XOR constant shifts the value
        // without changing which paths collide.
        return getPath().toLowerCase().hashCode() ^ 1234321;
    }

    @Override
    public boolean isAbsolute() {
        return isAbsolute(getPath(), getRemoteHost());
    }

    static boolean isAbsolute(final String pPath, final RemoteHost pRemoteHost) {
        boolean result = false;
        // A path is absolute when it starts with "/", or, on a Windows host, when its second
        // character is ':', as in "C:\temp" or "C:"; "temp/x" is relative.
        if (pPath.startsWith("/"))  // yep
            result = true;
        else if (pRemoteHost.isWindows() && pPath.length() >= 2 && pPath.charAt(1) == ':')
            result = true;
        return result;
    }

    boolean is_Directory() {
    	// Raw type flag, unlike isDirectory, which also requires the file to exist or be a root.
    	return mDirectory;
	}

	@Override
    public boolean isDirectory() {
    	// A root still counts as a directory after mExists is cleared; any other path must also
    	// exist.
    	return (mExists || mRoot) && mDirectory;
	}

    void setDirectory(boolean pValue) {
    	mDirectory = pValue;
	}

	@Override
    public boolean isFile() {
    	return mExists && !mDirectory;
	}

	@Override
    public boolean isHidden() {
        LOGGER.error("isHidden: Unimplemented method");
        return false;
    }

    public boolean isSpecial() {
        return specialFile;
    }
    
    public boolean isSymbolicLink() {
        return symbolicLink;
    }
    
    /**
     * @return true iff this file is a container of some sort (not a plain file or folder)
     */
    public boolean isContainer() {
        return mContainer;
    }
    
    void setContainer(final boolean pIsContainer) {
        mContainer = pIsContainer;
    }

    @Override
    public long lastModified() {
        return lastModifiedMs;
    }

    @Override
    public long length() {
        return length;
    }
    
    /**
     * List just the file names in this directory
     * @return array of names
     */
    @Override
    public String[] list() {
        // Each name is taken from the child files returned by listFiles, so the cache rules of
        // listFiles apply here too.
        String[] names = ConversionUtils.nameStringsFromFiles(listFiles());
        return names;
    }
    
    /**
     * List all filtered file names in this directory
     * @return array of names
     */
    @Override
    public String[] list(FilenameFilter filter) {
        // Works in two passes: rejected names are set to null in the array returned by list()
        // while survivors are counted, and survivors are then copied in order into an array of
        // exactly that size.
        String[] names = list();
        int newLength  = 0;
        for ( int i = 0; i < names.length; i++) {
            if (!filter.accept( this, names[i])) {
                names[i] = null;
            }
            else newLength++;
        }
        String[] filtered = new String[newLength];
        int j = 0;
        for (String name : names) {
            if ( name != null) { 
                filtered[j] = name;
                j++;
            }
        }
        return filtered;
    }

    public boolean isAccessDenied() {
        return mLastChildren == RemoteFileCache.ACCESS_DENIED_CHILDREN;
    }
    
    public boolean isAccessDeniedWithChildren() {
        return mAccessDeniedWithChildren;
    }
    
    void setAccessDenied() {
        mLastChildren = RemoteFileCache.ACCESS_DENIED_CHILDREN;
    }
    
    void setAccessDeniedWithChildren(final RemoteFile... pFiles) {
        // The readable subset becomes the child list, and the flag stops listFiles from refreshing
        // it from the cache, so this array is returned from then on.
        mLastChildren = pFiles;
        mAccessDeniedWithChildren = true;
    }
    
    void bypassAccessDenied() {
        // Acts only when the whole directory was denied: it forgets the sentinel and removes the
        // host's cached children entry so the next listFiles asks the host again. A partial denial
        // is left in place.
        if (!mAccessDeniedWithChildren) {
            mLastChildren = null;
            getRemoteHost().deleteCachedChildrenEntry(getPath());
        }
    }
    
	@Override
	public synchronized File[] listFiles() {
	    // Clears the last error, then asks the host cache for children unless a partial denial has
	    // pinned mLastChildren. The result can be null, which the filtered variants check for.
	    error = null;
	    if (!mAccessDeniedWithChildren)
	        mLastChildren = getRemoteHost().getCachedChildren(this);
		return mLastChildren;
	}

    @Override
	public File[] listFiles(FileFilter filter) {
        File[] files = listFiles();
        if (files == null)
            return null;
        // Filtering sets entries to null in place, so it works on a copy to keep the array held in
        // mLastChildren and returned by the cache intact.
        files = files.clone();
        int newLength  = 0;
        for ( int i = 0; i < files.length; i++) {
            if (!filter.accept( files[i])) {
                files[i] = null;
            }
            else newLength++;
        }
        File[] filtered = new File[newLength];
        int j = 0;
        for (File file : files) {
            if ( file != null) { 
                filtered[j] = file;
                j++;
            }
        }
        return filtered;
	}

	@Override
	public File[] listFiles(FilenameFilter filter) {
        File[] files = listFiles();
        if (files == null)
            return null;
        files = files.clone();
        int newLength  = 0;
        for ( int i = 0; i < files.length; i++) {
            // Each child is tested by its bare name, with this directory passed as the parent
            // argument.
            if (!filter.accept( this, files[i].getName())) {
                files[i] = null;
            }
            else newLength++;
        }
        File[] filtered = new File[newLength];
        int j = 0;
        for (File file : files) {
            if ( file != null) { 
                filtered[j] = file;
                j++;
            }
        }
        return filtered;
	}

	@Override
	public boolean mkdir() {
	    return mkdir(null);
	}
	
    public boolean mkdir(MkdirParams pParams) {
    	if (LOGGER.isDebugEnabled())
    		LOGGER.debug("mkdir: path=" + getPath());
    	// A file already known to exist returns false without a remote call. Otherwise the remote
    	// mkdir runs with the given params, which are null when called from mkdir(). On success
    	// the file becomes an existing directory; on failure the message is kept in error.
    	if (exists())
    		return false;
    	error = null;
    	try {
    		getRemoteHost().execMkdir(getPath(), pParams);
    	} catch (Exception e) {
    		error = e.getLocalizedMessage();
    		return false;
    	}
    	mExists = true;
    	mDirectory = true;
    	return true;
    }

	@Override
	public boolean mkdirs() {
    	if (LOGGER.isDebugEnabled())
    		LOGGER.debug("mkdirs: path=" + getPath());
		// Splits on "/" and builds each ancestor prefix in turn. For "a/b/c", it makes "a" and
		// then "a/b" when their cached entries do not exist, and the final mkdir makes "c". The
		// result is that of the final mkdir, so it is false when the target already exists.
		String[] parts = getPath().split("/");
		String path  = null;
		// create dirs up to but not including last component
		for (int i = 0; i < parts.length - 1; i++) {
			if (path == null)
				path = parts[i];
			else
				path = FileUtils.unixPathFromParts(new String[] { path, parts[i] });
			RemoteFile file = getRemoteHost().getCachedFile(path, true);
			if (!file.exists())
				file.mkdir();
		}
		return mkdir();
	}

    public boolean canRename() {
    	return getRemoteHost().canRename(this);   	
    }
    
    /**
	 * Renames this file, return true if rename successful.
     * NOTE: does NOT check access privs for rename
     */
	public boolean renameTo(File dest) {
    	if (LOGGER.isDebugEnabled())
    		LOGGER.debug("renameTo: path=" + getPath() + ", new path=" + dest.getPath());
    	error = null;
    	try {
    		// The host is given the destination first, then the source.
    		getRemoteHost().execMv(dest, this);
    	} catch (Exception e) {
    		error = e.getLocalizedMessage();
    		return false;
    	}
    	// A RemoteFile destination takes on the source's existence, type and length without a
    	// fresh listing.
    	if (dest instanceof RemoteFile) {
    	    RemoteFile rdest = (RemoteFile)dest;
    	    rdest.mExists = true;
    	    rdest.mDirectory = mDirectory;
    	    rdest.length = length;
    	}
    	// After a successful move, this object is pointed at the destination's path, name and
    	// parent, drops its old parent and is stored again in the host cache under the new path.
    	mPath = dest.getPath();
    	mFileName = dest.getName();
    	mParent = dest.getParent();
    	mExists = true;
    	// update cache files
    	clearParentFile();
        getRemoteHost().updateCachedFile(this);
    	return true;
	}

	@Override
	public boolean setLastModified(long time) {
        // Only the cached timestamp changes; nothing is sent to the host.
        lastModifiedMs = time;
        return true;
	}

    @Override
	public boolean setReadOnly() {
    	// Only local flags change, and delete permission is withdrawn along with write.
    	canRead = true;
    	canWrite = false;
    	mCanDelete = false;    	
        return true;
	}

	@Override
	public String toString() {
		// The path is rendered in the display form of the host OS.
		return FileUtils.toDisplayPath(getPath(), getRemoteHost().getOs());
	}

	@Override
	public URI toURI() {
        LOGGER.error("toURI: Unimplemented method");
        return null;
	}

	@Override
	public URL toURL() {
        LOGGER.error("toURL: Unimplemented method");
        return null;
	}
	
    /**
     * Updates this RemoteFile for the remote file described by pFileInfo
     * @param pFileInfo info about remote file to update this RemoteFile
     */
    void update(final FileInfo pFileInfo) {
    	// A null FileInfo leaves every field as it was.
    	if (pFileInfo == null)
    		return;
    	mAttributes = pFileInfo.getMode();
    	canRead = pFileInfo.isCanRead();
        canWrite = pFileInfo.isCanWrite();
        mCanDelete = pFileInfo.isCanDelete();
        mContainer = pFileInfo.isContainer();
        specialFile = pFileInfo.isSpecialFile();
        symbolicLink = pFileInfo.isSymbolicLink();
        // TODO special case for links: move to FileInfo
        if (pFileInfo.isSymbolicLink()) { 
            // For a symlink, the directory flag comes from the link text: true only when it ends
            // with "/", so "target/" is a directory and "target" is not.
            mDirectory = pFileInfo.getSymlink() != null && pFileInfo.getSymlink().endsWith("/");
        } else 
            mDirectory = pFileInfo.isDirectory();
        // Having any FileInfo means the file was seen on the host, so it is marked as existing.
        mExists = true;
        lastModifiedMs = pFileInfo.getLastModifiedTime();
        length = pFileInfo.getSize();
        mPermissions = pFileInfo.getPermissions();
    }

    /**
     * Return attributes of this file.
     * @return might be empty
     */
    public String getAttributes() {
        return mAttributes;
    }
    
}
