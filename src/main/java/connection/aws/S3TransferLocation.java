/*
 * Transfer location for S3 that reads host, credentials and options from its S3Storage. It builds
 * the proxy endpoint from the storage fields. For a receiving location only, it also builds a
 * query string carrying storage class and server-side encryption.
 */
package connection.aws;

import solrafen.clouds.aws.s3.S3Options;
import solrafen.frameworks.remote.QueryOptions;

import connection.clouds.CloudTransferLocation;
import connection.storage.StorageE;

public class S3TransferLocation extends CloudTransferLocation {
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 4905150134602726385L;

    public S3TransferLocation(String pHost, String pUser, String pIdentity,
            String pPassphrase, boolean pIsReceiver, S3Storage pStorage) {
        super(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, pStorage);
    }

    public S3TransferLocation(String pHost, String pUser, String pPassword,
            boolean pIsReceiver, S3Storage pStorage) {
        super(pHost, pUser, pPassword, pIsReceiver, pStorage);
    }

    @Override
    public S3Storage getStorage() {
        // The cast holds because both constructors here accept only an S3Storage.
        return (S3Storage) super.getStorage();
    }

    @Override
    public String getSecretKey() {
        return getStorage().getLoginKey();
    }

    @Override
    protected String getRawProxyEndpoint(boolean pWithSecret) {
        // No port is passed. The secret key is included only when asked for, and the virtual path
        // only when it is enabled.
        return buildRawEndPoint(StorageE.S3.getScheme(), getStorage().getHost(), null,
                getStorage().getLoginId(),
                pWithSecret ? getSecretKey() : null,
                getStorage().isVirtualPathEnabled() ? getStorage().getVirtualPath() : null);
    }

    @Override
    public String createQueryOptions() {
        // A sending location carries no query options.
        if (!isReceiver()) {
            return null;
        }
        return QueryOptions.toQueryString(new QueryOptions.KeyValue[] {
                new QueryOptions.KeyValue(new S3Options.StorageClassOption(), 
                        getStorage().getStorageClass()),
                new QueryOptions.KeyValue(new S3Options.ServerSideEncryptionOption(), 
                        getStorage().getServerSideEncryption()) });
    }

}
