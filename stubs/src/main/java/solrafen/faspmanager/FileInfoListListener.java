/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Receives changes of a session's file list, on the session's worker thread.
 */
public interface FileInfoListListener {

    void fileAdded(FileTransferSession pSession, FileInfo pFileInfo);

    void fileRemoved(FileTransferSession pSession, FileInfo pFileInfo);

    void fileUpdated(FileTransferSession pSession, FileInfo pFileInfo);
}
