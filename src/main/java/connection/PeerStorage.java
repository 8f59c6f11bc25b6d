/*
 * Contract for storing and looking up peers by id; every operation except hasPeer may fail with
 * the nested StorageException.
 */
package connection;

public interface PeerStorage
{
    Peer getPeer(String pId) throws StorageException;

    Peer[] getAllPeers() throws StorageException;

    String[] getAllPeerIds() throws StorageException;

    void addPeer(Peer pPeer) throws StorageException;

    boolean updatePeer(Peer pPeer) throws StorageException;

    void deletePeer(Peer pPeer) throws StorageException;

    boolean hasPeer(String pId);

    public static class StorageException extends Exception
    {
        /**
         * Package-private constructors, so only code in the connection package can create this
         * exception.
         */
        StorageException(String pMsg)
        {
            this(pMsg, null);
        }

        StorageException(String pMsg, Throwable pCause)
        {
            super(pMsg, pCause);
        }
    }
}
