/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;

/**
 * The result of a listing: the entries of a folder, or the one entry of a listed file.
 */
public class RemoteLs {

    private final boolean mDirectory;
    private final RemoteFile[] mRemoteFiles;

    /**
     * @param pDirectory <code>true</code> when the listed path is a folder.
     * @param pRemoteFiles the folder's entries, or the file itself.
     */
    public RemoteLs(boolean pDirectory, RemoteFile[] pRemoteFiles) {
        mDirectory = pDirectory;
        mRemoteFiles = pRemoteFiles;
    }

    public boolean isDirectory() {
        return mDirectory;
    }

    public RemoteFile[] getRemoteFiles() {
        return mRemoteFiles;
    }
}
