/*
 * Describes a transfer endpoint backed by a LimelightStorage. The proxy endpoint is built from the
 * storage's API host and login id, the secret key is the storage's login key, and the query
 * options carry the account plus only those settings that differ from the defaults.
 */
package connection.limelight;

import solrafen.clouds.limelight.LimelightConstants;
import solrafen.frameworks.remote.QueryOptions;

import connection.clouds.CloudTransferLocation;
import connection.storage.StorageE;

import java.util.ArrayList;
import java.util.List;

public class LimelightTransferLocation extends CloudTransferLocation
{
    /**
     * Fixed serialization id for this serializable location.
     */
    private static final long serialVersionUID = 4202602896790339044L;

    public LimelightTransferLocation(final String pHost, final String pUser, final String pPassword, boolean pIsReceiver,
            final LimelightStorage pStorage)
    {
        super(pHost, pUser, pPassword, pIsReceiver, pStorage);
    }

    public LimelightTransferLocation(final String pHost, final String pUser, final String pIdentity,
            final String pPassphrase, boolean pIsReceiver, final LimelightStorage pStorage)
    {
        super(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, pStorage);
    }

    @Override
    public LimelightStorage getStorage()
    {
        return (LimelightStorage) super.getStorage();
    }

    @Override
    protected String getRawProxyEndpoint(boolean pWithSecret)
    {
        // Host and login id are read from the storage, not from the constructor arguments; the
        // secret is included only when pWithSecret is true.
        return buildRawEndPoint(StorageE.LIMELIGHT.getScheme(), getStorage().getHost(), null, getStorage().getLoginId(),
                pWithSecret ? getSecretKey() : null, null);
    }

    @Override
    public String getSecretKey()
    {
        // Same value the proxy endpoint embeds when asked for the secret.
        return getStorage().getLoginKey();
    }

    @Override
    public String createQueryOptions()
    {
        final List<QueryOptions.KeyValue> options = new ArrayList<>();
        // The account option is always added, even when the account id is empty.
        options.add(new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("account"),
                getStorage().getAccountId()));
        // Added only for a non-default API host, converted by LimelightConstants.Util.toApiUri.
        // With the default host and the flag false, the query holds just the account option.
        if (!LimelightHost.DEFAULT_HTTPS_HOST.equals(getStorage().getApiHost()))
        {
            options.add(new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("api.uri"),
                    LimelightConstants.Util.toApiUri(getStorage().getApiHost())));
        }
        // A false flag is left out, so the option appears only with the value true.
        if (getStorage().isSslNoauth())
        {
            options.add(new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("httpclient.ssl.noauth"),
                    getStorage().isSslNoauth()));
        }
        return QueryOptions.toQueryString(options.toArray(new QueryOptions.KeyValue[options.size()]));
    }
}
