/*
 * Describes one end of a transfer to SoftLayer Swift storage, building its proxy endpoint and
 * query options from the storage's settings. The proxy endpoint uses the private or public host
 * chosen by the storage's internal-endpoint flag, the login id as user and, only when asked, the
 * login key as secret. The query string carries the storage's auth path under a Swift auth-path
 * option.
 */
package connection.openstack;

import solrafen.frameworks.remote.QueryOptions;

import connection.clouds.CloudTransferLocation;
import connection.storage.StorageE;

import java.util.ArrayList;
import java.util.List;

public class SoftlayerTransferLocation extends CloudTransferLocation {

	private static final long serialVersionUID = 9032415792076048983L;

	public SoftlayerTransferLocation(String pHost, String pUser,
			String pPassword, boolean pIsReceiver,
			SoftlayerStorage pStorage) {
		
		// Password form: user and password are handed to the base location unchanged.
		super(pHost, pUser, pPassword, pIsReceiver, pStorage);
	}

	public SoftlayerTransferLocation(String pHost, String pUser,
			String pIdentity, String pPassphrase, boolean pIsReceiver,
			SoftlayerStorage pStorage) {
		
		// Identity form: an identity and passphrase replace the password.
		super(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, pStorage);
	}

	@Override
	public SoftlayerStorage getStorage() {
		return (SoftlayerStorage) super.getStorage();
	}
	
	@Override
	protected String getRawProxyEndpoint(boolean pWithSecret) {
        // The host is picked the same way as in SoftlayerStorage.getTransferAuthEndpointUri, and
        // no port is given.
        String host = getStorage().isUseInternalAuthEndpoint() ? getStorage().getPrivateHost() : getStorage().getPublicHost();
		// swift://hostname:port/bucket_name/key/sub/folder
		return buildRawEndPoint(StorageE.SWIFT.getScheme(), host, null /*port*/, getStorage().getLoginId(), pWithSecret ? getSecretKey() : null, null);
	}

	@Override
	public String getSecretKey() {
		// The secret is the storage's login key, not a password passed to the constructor.
		return getStorage().getLoginKey();
	}

    @Override
    public String createQueryOptions() {
        List<QueryOptions.KeyValue> options = new ArrayList<>();
        // The value is getAuthPath, which is null when the storage's endpoint is missing or
        // unparsable.
        options.add(new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("solrafen.swift.endpoint.auth-path"), getStorage().getAuthPath()));
        return QueryOptions.toQueryString(options.toArray(new QueryOptions.KeyValue[0]));
    }

}
