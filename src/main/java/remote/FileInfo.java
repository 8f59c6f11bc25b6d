package remote;

/** Provides information about remote item */
public interface FileInfo
{
    String getName();

    /** @return full path to item, or null if not specified. */
    String getPath();

    /**
     * @return mode string.
     */
    String getMode();

    /**
     * @return timestamp of the item's modification time.
     */
    long getLastModifiedTime();

    /**
     * @return file size in bytes.
     */
    long getSize();

    /** @return permissions info for this instance, or <code>null</code> if not available. */
    Permissions getPermissions();

    /** @return <code>true</code> if this is directory. */
    boolean isDirectory();

    /** @return <code>true</code> if this is regular file. */
    boolean isRegularFile();

    /** @return <code>true</code> if this file is symbolic link. */
    boolean isSymbolicLink();

    /** @return symlink target, if {@link #isSymbolicLink()} is true. */
    String getSymlink();

    /**
     * @return <code>true</code> if this item is a container.
     */
    boolean isContainer();

    /**
     * @return <code>true</code> if this is special file (socket, block device, etc).
     */
    boolean isSpecialFile();

    /**
     * @return true if it is allowed to read this file/directory/link.
     */
    boolean isCanRead();

    /**
     * @return true if it is allowed to delete this file/directory/link.
     */
    boolean isCanDelete();

    /**
     * @return true if it is allowed to write to this file/directory/link.
     */
    boolean isCanWrite();

    /**
     * Provides permissions info.
     */
    interface Permissions
    {
        /** @return <code>true</code> if delete is permitted. */
        boolean isCanDelete();
    }

    /** Implements {@link FileInfo} as record. */
    class FileInfoRec implements FileInfo
    {
        /**
         * Builds an entry that is never a directory. The symlink and special-file flags are given
         * by the caller.
         */
        public static FileInfoRec asFile(
            String pName, String pPath, String pMode, long pLastModifiedTime, long pSize,
            boolean pIsSymlink, boolean pSpecial, String pSymLink)
        {
            return new FileInfoRec(
                pName, pPath, pMode, pLastModifiedTime, pSize, false, pIsSymlink, pSpecial, pSymLink);
        }

        /**
         * Directories always have size 0, are never symlinks or special files, and have a null
         * link target.
         */
        public static FileInfoRec asDirectory(
            String pName, String pPath, String pMode, long pLastModifiedTime)
        {
            return new FileInfoRec(
                pName, pPath, pMode, pLastModifiedTime, 0, true, false, false, null);
        }

        private final String mName;
        private final String mPath;
        private final String mMode;
        private final long mLastModifiedTime;
        private final long mSize;
        private final boolean mDirectory;
        /**
         * These fields are not final because setters change them after construction.
         */
        private boolean mSymbolicLink;
        private boolean mSpecialFile;
        private String mSymLink;

        /**
         * Read and write are allowed until a setter says otherwise. Delete follows write.
         */
        private boolean mCanRead = true;
        private boolean mCanWrite = true;

        public FileInfoRec(
            String pName, String pPath, String pMode, long pLastModifiedTime, long pSize, boolean pDirectory,
            boolean pSymbolicLink, boolean pSpecialFile, String pSymLink)
        {
            mName = pName;
            // The name is checked first because the path check below uses it.
            if (mName == null)
            {
                throw new IllegalArgumentException("Null name not allowed");
            }

            mPath = pPath;
            // When a path is given it must end with the name, optionally followed by one slash.
            // For name "b", "/a/b" and "/a/b/" pass, and "/a/c" throws.
            if (mPath != null && !mPath.endsWith(mName) && !mPath.endsWith(mName + '/')) {
                throw new IllegalArgumentException("Path and name mismatch" + " - path: " + mPath + ", name: " + mName);
            }

            mMode = pMode;
            mLastModifiedTime = pLastModifiedTime;
            mSize = pSize;
            mDirectory = pDirectory;
            mSymbolicLink = pSymbolicLink;
            mSpecialFile = pSpecialFile;
            mSymLink = pSymLink;
        }

        @Override
        public String getName()
        {
            return mName;
        }

        @Override
        public String getPath()
        {
            return mPath;
        }

        @Override
        public String getMode()
        {
            return mMode;
        }

        @Override
        public long getLastModifiedTime()
        {
            return mLastModifiedTime;
        }

        @Override
        public long getSize()
        {
            return mSize;
        }

        @Override
        public boolean isDirectory()
        {
            return mDirectory;
        }

        @Override
        public boolean isRegularFile()
        {
            // This is simply "not a directory", so symlinks and special files also count as
            // regular files.
            return !isDirectory();
        }

        @Override
        public boolean isSymbolicLink()
        {
            return mSymbolicLink;
        }

        public void setSymLink(String pSymlink)
        {
            // A non-null target also sets the symlink flag; null clears both.
            mSymbolicLink = pSymlink != null;
            mSymLink = pSymlink;
        }

        @Override
        public String getSymlink()
        {
            return mSymLink;
        }

        @Override
        public boolean isContainer()
        {
            // A record is never a container.
            return false;
        }

        @Override
        public boolean isSpecialFile()
        {
            return mSpecialFile;
        }

        public void setSpecialFile(boolean pValue)
        {
            mSpecialFile = pValue;
        }

        @Override
        public boolean isCanRead()
        {
            return mCanRead;
        }

        public void setCanRead(boolean pValue)
        {
            mCanRead = pValue;
        }

        @Override
        public boolean isCanDelete()
        {
            return mCanWrite;  // Same as Write.
        }

        @Override
        public boolean isCanWrite()
        {
            return mCanWrite;
        }

        public void setCanWrite(boolean pValue)
        {
            mCanWrite = pValue;
        }

        @Override
        public Permissions getPermissions()
        {
            // Always null here, so callers must handle the absence of permissions.
            return null;
        }
    }
}
