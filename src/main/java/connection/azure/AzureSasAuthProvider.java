/*
 * Supplies login details for storage reached through a shared access signature. Identity, key path
 * and password are all null. The user is the shared-access account name. Credentials are valid
 * once the storage yields a Base64 signature, which is read from the storage on every call, so
 * later storage changes show up without a new provider.
 */
package connection.azure;

import remote.IRemoteHost;

public class AzureSasAuthProvider extends IRemoteHost.BaseAuthProvider
{

	// ======================================================================
	// Internal Data
	// ======================================================================
	private final AzureStorageSas				mStorage;

	public AzureSasAuthProvider(AzureStorageSas pStorage)
	{
		if (null == pStorage)
		{
			throw new IllegalArgumentException("Null storage not allowed");
		}
		mStorage = pStorage;
	}

	@Override
	public String getIdentity()
	{
		return null;
	}

	@Override
	public String getKeyFilePath()
	{
		return null;
	}

	@Override
	public String getPass()
	{
		return null;
	}

	@Override
	public String getUser()
	{
		// Returns null instead of throwing when the storage has no shared-access details yet.
		return null == mStorage.getSharedAccess() ? null : mStorage.getSharedAccess().getAccountName();
	}

	@Override
	public boolean isPublicKeyAuth()
	{
		return false;
	}

	@Override
	public boolean isRememberLogin()
	{
		return true;
	}

	@Override
	public boolean maybePromptForPassphrase()
	{
		return true;
	}

	@Override
	public boolean promptPassword()
	{
		return true;
	}

	// ======================================================================
	// Public API
	// ======================================================================
	String getBase64SharedSignature()
	{
		return mStorage.getBase64EncodedSharedAccessSignature();
	}

	@Override
	public boolean validateCredentials(IRemoteHost.LoginObserver pObs) throws Exception
	{
		return getBase64SharedSignature() != null;
	}

}
