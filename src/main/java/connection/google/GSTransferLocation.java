/*
 * Describes a Google Cloud Storage transfer endpoint on top of CloudTransferLocation, backed by a
 * GSStorage. Its secret key and, on request, its proxy endpoint carry the packed OAuth2 string
 * from GSStorage.getPackedOAuth2. createQueryOptions emits the option that marks the secret as
 * being in that packed form.
 */
package connection.google;

import solrafen.frameworks.remote.QueryOptions;

import connection.clouds.CloudTransferLocation;
import connection.storage.StorageE;

public class GSTransferLocation extends CloudTransferLocation {

    private static final long serialVersionUID = -5029396286014851057L;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public GSTransferLocation(String pHost, String pUser, String pIdentity, String pPassphrase, boolean pIsReceiver, GSStorage pStorage) {
        super(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, pStorage);
    }

    public GSTransferLocation(String pHost, String pUser, String pPassword, boolean pIsReceiver, GSStorage pStorage) {
        super(pHost, pUser, pPassword, pIsReceiver, pStorage);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PROPERTY ACCESS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public GSStorage getStorage() {
        // Both constructors accept only a GSStorage, so the cast holds for a storage supplied
        // there.
        return (GSStorage)super.getStorage();
    }

    @Override
    public String getSecretKey() {
        final String oauth2 = getPackedOAuth2();
        // The storage's login key is used only when packing returns null.
        return oauth2 != null ? oauth2 : getStorage().getLoginKey();
    }

    @Override
    protected String getRawProxyEndpoint(boolean pWithSecret) {
        // The host is taken from the storage rather than from a constructor argument, and the
        // packed OAuth2 string is passed only when pWithSecret is true.
        return buildRawEndPoint(StorageE.GOOGLE.getScheme(), getStorage().getHost(), null, getUser(),
            pWithSecret ? getPackedOAuth2() : null, null);
    }

    private String getPackedOAuth2() {
        return getStorage().getPackedOAuth2();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SHARING SUPPORT
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String createQueryOptions() {
        // Emits the single option solrafen.gssession.packedOAuth2 set to true, matching the packed
        // OAuth2 secret that getSecretKey returns.
        return QueryOptions.toQueryString(new QueryOptions.KeyValue[] { new QueryOptions.KeyValue(
            new QueryOptions.StringQueryOption("solrafen.gssession.packedOAuth2"), "true") });
    }
}
