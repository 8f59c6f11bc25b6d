/*
 * Describes an Azure transfer location whose connection data comes from the attached AzureStorage.
 * The login is the SAS account name for an AzureStorageSas and the login id otherwise. The secret
 * is the encoded shared access signature if present, else the login key. Login and secret feed the
 * proxy endpoint, which leaves the secret out unless asked. A query string carries the chosen
 * Azure API only when it is set and not BLOCK.
 */
package connection.azure;

import solrafen.frameworks.remote.QueryOptions;

import connection.clouds.CloudTransferLocation;
import connection.storage.StorageE;

import java.util.ArrayList;
import java.util.List;

public class AzureTransferLocation extends CloudTransferLocation {

    private static final long serialVersionUID = -8991641057663242215L;

    public AzureTransferLocation(String pHost, String pUser, String pPassword, boolean pIsReceiver, AzureStorage pStorage) {
        super(pHost, pUser, pPassword, pIsReceiver, pStorage);
    }

    public AzureTransferLocation(String pHost, String pUser, String pIdentity, String pPassphrase, boolean pIsReceiver, AzureStorage pStorage) {
        super(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, pStorage);
    }

    @Override
    public AzureStorage getStorage() {
        // Both constructors hand an AzureStorage to the superclass, which this cast relies on.
        return (AzureStorage) super.getStorage();
    }

    @Override
    protected String getRawProxyEndpoint(boolean pWithSecret) {
        // Uses the Azure scheme and the storage host. With pWithSecret false, null goes in place
        // of the key, so the endpoint can be shown without the secret.
        return buildRawEndPoint(StorageE.AZURE.getScheme(), getStorage().getHost(), null, getLogin(), pWithSecret ? getSecretKey() : null, null);
    }

    String getLogin() {
        if (getStorage() instanceof AzureStorageSas) {
            return ((AzureStorageSas) getStorage()).getSharedAccess().getAccountName();
        }
        return getStorage().getLoginId();
    }

    @Override
    public String getSecretKey() {
        // A non-null signature wins and the login key is the fallback. If both are null, the
        // result is null.
        String result = getStorage().getBase64EncodedSharedAccessSignature();
        if (result == null) {
            result = getStorage().getLoginKey();
        }
        return result;
    }

    @Override
    public String createQueryOptions() {
        // A null API or BLOCK yields null, so no query string is added. Any other API is sent as
        // the single option solrafen.azure.api.
        if (getStorage().getAzureApi() != null && getStorage().getAzureApi() != AzureStorage.AzureApi.BLOCK) {
            List<QueryOptions.KeyValue> options = new ArrayList<>();
            options.add(new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("solrafen.azure.api"), getStorage().getAzureApi()));
            return QueryOptions.toQueryString(options.toArray(new QueryOptions.KeyValue[options.size()]));
        }
        return null;
    }

}
