/*
 * Describes one end of a transfer against Swift storage, set up with either a password or an
 * identity file and passphrase, and reads its credentials and options back from the SwiftStorage
 * it was given. The proxy endpoint is built from the Swift scheme, the storage host and the login
 * ID. Query options carry any auth path other than v1.0 and the service-net flag.
 */
package connection.openstack;

import solrafen.frameworks.remote.QueryOptions;

import connection.clouds.CloudTransferLocation;
import connection.storage.StorageE;

import java.util.ArrayList;
import java.util.List;

public class SwiftTransferLocation
		extends CloudTransferLocation
{
	private static final long serialVersionUID = 9032415792076048983L;

	public SwiftTransferLocation(
		String pHost,
		String pUser,
		String pPassword,
		boolean pIsReceiver,
		SwiftStorage pStorage)
	{
		super(pHost, pUser, pPassword, pIsReceiver, pStorage);
	}

	public SwiftTransferLocation(
		String pHost,
		String pUser,
		String pIdentity,
		String pPassphrase,
		boolean pIsReceiver,
		SwiftStorage pStorage)
	{
		super(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, pStorage);
	}

	@Override
	public SwiftStorage getStorage()
	{
		return (SwiftStorage) super.getStorage();
	}

	@Override
	protected String getRawProxyEndpoint(boolean pWithSecret)
	{
		// When pWithSecret is false, null is passed in place of the login key.
		return buildRawEndPoint(StorageE.SWIFT.getScheme(), getStorage().getHost(), null,
				getStorage().getLoginId(), pWithSecret ? getSecretKey() : null, null);
	}

	@Override
	public String getSecretKey()
	{
		return getStorage().getLoginKey();
	}

	/** Builds query options for a non-default auth path and service-net usage; null if none apply. */
	@Override
	public String createQueryOptions()
	{
		List<QueryOptions.KeyValue> options = new ArrayList<QueryOptions.KeyValue>();
		// SwiftStorage.getAuthPath turns a null or empty path into v1.0, so those values add no
		// option either.
		if (!"v1.0".equals(getStorage().getAuthPath()))
			options.add(new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("solrafen.swift.endpoint.auth-path"), getStorage().getAuthPath()));
		// Only a true flag adds an option; false, the storage default, is left out.
		if (false != getStorage().isTransferUseSNet())
			options.add(new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("solrafen.swiftsession.use.service-net"), getStorage().isTransferUseSNet()));

		if (0 == options.size())
			return null;

		return QueryOptions.toQueryString(options.toArray(new QueryOptions.KeyValue[options.size()]));
	}
}
