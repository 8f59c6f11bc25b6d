/*
 * Builds and configures the Azure blob session used for remote operations, on top of the shared
 * cloud host base. Its overrides supply an authorizer chosen by storage kind and a session
 * configured from the storage's host, port and HTTPS flag plus the proxy held since construction.
 * SAS storage gets an authorizer that reads the signature from a SAS auth provider; other storage
 * gets one built from the password. Transfers are checked by resolving each URI to a bucket and
 * key through the current session.
 */
package connection.azure;

import solrafen.clouds.winazure.blob.AzureServiceConfig;
import solrafen.clouds.winazure.blob.AzureSession;

import connection.clouds.CloudBaseHost;
import connection.storage.StorageE;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.IRemoteHost;

/**
 * The AzureHost provides support for remote operations on an Azure SDK
 * cloud.
 */
public class AzureHost extends CloudBaseHost
{

	// ======================================================================
	// Constants
	// ======================================================================
	public static final String							DEFAULT_HTTP_HOST	= "blob.core.windows.net";

	public static final int								DEFAULT_HTTP_PORT	= 80;

	public static final int								DEFAULT_HTTPS_PORT	= 443;

	private static final Logger							LOGGER				= LoggerFactory.getLogger(AzureHost.class);

	// ======================================================================
	// Internal Data
	// ======================================================================

	/**
	 * The HTTP proxy setting for the azure session.
	 */
	private final Proxy									mProxy;

	// ======================================================================
	// Construction and Finalization
	// ======================================================================

	public AzureHost(AzureStorage pStorage, IRemoteHost.AuthProvider pAuthProvider, Proxy pHttpProxy)
	{
		super(pStorage, pAuthProvider);
		mProxy = pHttpProxy;
	}

	@Override
	protected AzureAuthorizer createAuthorizer()
	{
		final AzureStorage storage = getStorage();
		// SAS storage needs the signature authorizer, which casts mAuthProvider to
		// AzureSasAuthProvider, so SAS storage must be paired with that provider.
		if (storage instanceof AzureStorageSas)
		{
			return new AzureSasAuthorizer();
		}
		else
		{
			return new AzureAuthorizer();
		}
	}

	@Override
	protected AzureSession createSession(String pHost, int pPort, boolean pUseHttps,
			String pVirtualPath)
	{
		// Any non-null virtual path is rejected, even an empty one, since the session is built
		// only from host, port and scheme.
		if (pVirtualPath != null)
		{
			throw new IllegalArgumentException("Azure does not accept virtual path.");
		}
		return createSession(pHost, pPort, pUseHttps);
	}

	@Override
	protected AzureStorage getStorage()
	{
		return (AzureStorage) super.getStorage();
	}

	@Override
	protected AzureSession createSession()
	{
		return createSession(getStorage().getHost(), getStorage().getPort(),
				getStorage().isHttpsBrowse());
	}

	private AzureSession createSession(String pHost, int pPort, boolean pUseHttps)
	{
		AzureSession session = new AzureSession(getKeyAuthorizer());
		solrafen.clouds.winazure.blob.AzureServiceConfig cfg = session.getServiceConfig();

		cfg.setAzureEndpoint(pHost);
		cfg.setHttpsOnly(pUseHttps);
		// Only set an explicit port when it is not one of the default ports.
		if ((pPort != DEFAULT_HTTP_PORT) && (pPort != DEFAULT_HTTPS_PORT))
		{
			// Only non-default ports reach here. For example, port 8443 with HTTPS sets the HTTPS
			// port, while 80 or 443 under either scheme leave the config's own ports untouched.
			if (pUseHttps)
			{
				cfg.setHttpsPort(pPort);
			}
			else
			{
				cfg.setHttpPort(pPort);
			}
		}
		// Fixed tuning: socket timeout 0, at most five connections per host, five browse threads
		// and a job retry count of zero.
		cfg.getHttpConfig().setSocketTimeoutMs(0);
		cfg.getHttpConfig().setMaxConnectionsPerHost(5);
		cfg.setBrowseMaxThreads(5);
		cfg.setJobMaxRetryCount(0);
		setProxySettings(mProxy, cfg.getHttpConfig());
		return session;
	}

	@Override
	protected String getScheme()
	{
		return StorageE.AZURE.getScheme();
	}

	@Override
	protected AzureSession getSession()
	{
		return (AzureSession) super.getSession();
	}

	@Override
	protected void validateTransfer(URI... pURI) throws Exception
	{
		// A null varargs array means nothing to check; a null element inside it is still passed
		// on.
		if (pURI == null)
		{
			return;
		}

		for (URI uri : pURI)
		{
			// The result is discarded; the call matters only for any exception it throws, which
			// stops the loop at the first rejected URI.
			getSession().getBucketAndKey(uri, false, true);
		}
	}

	// ======================================================================
	// "Friendly" Internal Classes
	// ======================================================================
	private class AzureAuthorizer extends KeyAuthorizer
	{
		@Override
		public String getSecretKey()
		{
			// A password containing sig=, sr=, se= and sp= is treated as a shared access signature
			// and sent Base64-encoded; any other password is returned unchanged.
			String result = AzureStorage.getBase64EncodedSharedAccessSignature(mAuthProvider.getPass());
			return null != result ? result : mAuthProvider.getPass();
		}
	}

	private class AzureSasAuthorizer extends AzureAuthorizer
	{
		@Override
		public String getSecretKey()
		{
			// The secret comes from the storage's signature, not the password; credentials count
			// as valid only when it is non-null.
			return ((AzureSasAuthProvider) mAuthProvider).getBase64SharedSignature();
		}

		@Override
		public boolean validateCredentials()
		{
			return ((AzureSasAuthProvider) mAuthProvider).getBase64SharedSignature() != null;
		}
	}

}
