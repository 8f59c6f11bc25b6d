/*
 * Stand-in for the maker's I/O framework (solrafen.frameworks.io), which no registry serves: only
 * the members this program calls.
 */
package solrafen.frameworks.io;

/**
 * One entry of a remote listing: its name and path on the remote side and what is known about it.
 */
public class RemoteFile {

    /**
     * Facts about a remote entry.
     */
    public static class FileInfo {
        private final boolean mDirectory;
        private final long mLength;
        private final String mMode;
        private final long mLastModified;
        private final String mSymLink;
        private final boolean mSpecial;

        /**
         * @param pDirectory <code>true</code> for a folder.
         * @param pLength size in bytes (0 for folders).
         * @param pMode "drwxr-xr-x" style mode.
         * @param pLastModified last change, milliseconds since the epoch.
         * @param pSymLink target of a symbolic link, or <code>null</code> when the entry is none.
         * @param pSpecial <code>true</code> for an entry that is neither file, folder nor link.
         */
        public FileInfo(boolean pDirectory, long pLength, String pMode, long pLastModified, String pSymLink,
                boolean pSpecial) {
            mDirectory = pDirectory;
            mLength = pLength;
            mMode = pMode;
            mLastModified = pLastModified;
            mSymLink = pSymLink;
            mSpecial = pSpecial;
        }

        public boolean isDirectory() {
            return mDirectory;
        }

        public long getLength() {
            return mLength;
        }

        public String getMode() {
            return mMode;
        }

        public long getLastModified() {
            return mLastModified;
        }

        public boolean isSymLink() {
            return mSymLink != null;
        }

        public String getSymLink() {
            return mSymLink;
        }

        public boolean isSpecial() {
            return mSpecial;
        }
    }

    private final String mPath;
    private final FileInfo mFileInfo;

    /**
     * @param pPath unix path of the entry on the remote side, e.g. "/bucket/dir/file.txt".
     * @param pFileInfo facts about the entry.
     */
    public RemoteFile(String pPath, FileInfo pFileInfo) {
        mPath = pPath;
        mFileInfo = pFileInfo;
    }

    /**
     * @param pLinkSupported <code>true</code> to name a symbolic link itself, <code>false</code> to
     *            name what it points to.
     * @return the last segment of the path.
     */
    public String getBaseName(boolean pLinkSupported) {
        String path = getPath(pLinkSupported);
        String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash >= 0 && trimmed.length() > 1 ? trimmed.substring(slash + 1) : trimmed;
    }

    /**
     * @param pLinkSupported <code>true</code> for the path of a symbolic link itself,
     *            <code>false</code> for the path it points to when that is an absolute unix path.
     * @return the unix path of the entry.
     */
    public String getPath(boolean pLinkSupported) {
        if (!pLinkSupported && mFileInfo.isSymLink() && mFileInfo.getSymLink().startsWith("/")) {
            return mFileInfo.getSymLink();
        }
        return mPath;
    }

    public FileInfo getFileInfo() {
        return mFileInfo;
    }

    @Override
    public String toString() {
        return mPath;
    }
}
