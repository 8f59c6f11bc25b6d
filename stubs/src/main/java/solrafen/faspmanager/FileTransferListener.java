/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Receives the events of file transfer sessions, on the session's worker thread.
 */
public interface FileTransferListener {

    void fileSessionEvent(FileTransferSession.Event pEvent, FileTransferSession pSession);
}
