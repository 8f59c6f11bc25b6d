/*
 * Provides S3 peers to the connection framework: it hands out one shared factory that builds
 * S3Peer instances, and it reports S3Peer's class and its connection types. It has no view
 * factory, and asking for one throws IllegalStateException.
 */
package connection.aws;

import connection.ConnectionProviderSpiImpl;
import connection.Peer;
import connection.PeerFactory;
import connection.manager.view.ConnectionViewFactory;

/**
 * AWS s3 connection provider.
 */
public class S3ConnectionProvider extends ConnectionProviderSpiImpl {

    /**
     * Each call returns a new peer; the second form passes the UUID to the peer's constructor.
     */
    static class S3PeerFactory implements PeerFactory {
        @Override
        public Peer createPeer() {
            return new S3Peer();
        }

        @Override
        public Peer createPeer(String pPeerUUID) {
            return new S3Peer(pPeerUUID);
        }
    }

    private final S3PeerFactory mS3PeerFactory = new S3PeerFactory();

    /**
     * After the base constructor has parsed the properties, a trimmed non-blank
     * "s3.default-ec2.user" overwrites the static S3Peer default, which all peers share, so the
     * last provider built wins. For example, " admin " becomes "admin", while "   " leaves the
     * default in place.
     */
    public S3ConnectionProvider(String pProtocol, String pProperties,
            String pName) {
        super(pProtocol, pProperties, pName);
        String usr = getProperties().getProperty("s3.default-ec2.user");
        if(usr != null) {
            usr = usr.trim();
            if(usr.length() > 0) S3Peer.DEFAULT_EC2_USER_NAME = usr;
        }
    }

    @Override
    public String[] getConnectionTypes() {
        return S3Peer.S3_CONNECTION_TYPES;
    }

    @Override
    public PeerFactory getPeerFactory() {
        return mS3PeerFactory;
    }

    @Override
    public ConnectionViewFactory getViewFactory() {
        throw new IllegalStateException("No ConnectionViewFactory available for: " + getClass());
    }

    @Override
    public Class<? extends Peer> getPeerClass() {
        return S3Peer.class;
    }
}
