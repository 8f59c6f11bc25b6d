/*
 * Declares how Peer objects are created, either with or without a given UUID. DefaultPeerFactory
 * builds them with the matching Peer constructors and is reached through one lazily created shared
 * instance.
 */
package connection;

/**
 * A factory for producing peers.
 * 
 */
public interface PeerFactory
{
    public static final String [] DEFAULT_CONNECTION_TYPES = new String[] { "SSH", "STD_SSH" };
    
    
    /**
     * Creates a new peer.
     */
    Peer createPeer();
    
    /**
     * Creates a new Peer with the given UUID.
     * @param pPeerUUID
     */
    Peer createPeer(String pPeerUUID);
    
    public class DefaultPeerFactory implements PeerFactory
    {

        private static PeerFactory sDefault;

        /**
         * Synchronized so that concurrent first calls still create only one instance.
         */
        public synchronized static PeerFactory getInstance()
        {
            if ( sDefault == null )
            {
                sDefault = new DefaultPeerFactory();
            }

            return sDefault;
        }

        @Override
        public Peer createPeer()
        {
            return new Peer();
        }

        @Override
        public Peer createPeer(String pPeerUUID)
        {
            return new Peer(pPeerUUID);
        }
    }
}
