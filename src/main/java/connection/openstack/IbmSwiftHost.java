/*
 * Connects to IBM Swift object storage by authenticating with Keystone v3 user id and password
 * credentials held on an IbmSwiftStorage. createSession() reads those credentials from the storage
 * and builds a SwiftStorageSession aimed at their identity endpoint, region and project, with the
 * constructor's proxy applied to its HTTP settings. The inner KeystoneV3Authorizer, returned by
 * createAuthorizer, hands out the user and password from the auth provider and requires the
 * storage's credentials to be present and non-empty. validateTransfer checks URIs by having the
 * current session split each one into bucket and key.
 */
package connection.openstack;

import solrafen.clouds.openstack.swift.SwiftServiceConfig;
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.clouds.openstack.swift.SwiftStorageSession;
import solrafen.clouds.openstack.swift.cloudfiles.identity.IdentityMethod;

import com.valrinex.ats.api.model.v1.ak.IbmSwiftStorageSpec;

import connection.clouds.CloudBaseHost;
import connection.storage.Storage;
import connection.storage.StorageE;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.IRemoteHost;

public class IbmSwiftHost extends CloudBaseHost {

	public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;
    private static final Logger LOGGER = LoggerFactory.getLogger(IbmSwiftHost.class);

    /**
     * Proxy applied to every session this host creates; it is fixed at construction.
     */
    private final Proxy mProxy;
    
	public IbmSwiftHost(IbmSwiftStorage pStorage, IRemoteHost.AuthProvider pAuthProvider, Proxy pProxy) {
		super(pStorage, pAuthProvider);
		mProxy = pProxy;
	}

	@Override
	protected Authorizer createAuthorizer() {
		return new KeystoneV3Authorizer();
	}

	@Override
    protected KeystoneV3Authorizer getKeyAuthorizer() {
        // The cast holds only while mAuthorizer is the KeystoneV3Authorizer that createAuthorizer
        // returns; another Authorizer type there would throw ClassCastException.
        return (KeystoneV3Authorizer) mAuthorizer;
    }
	
	@Override
	protected IbmSwiftStorage getStorage() {
		return (IbmSwiftStorage) super.getStorage();
	}

	@Override
	protected SwiftSession createSession() {
		// Reads the credentials at call time, so changes made through
		// IbmSwiftStorage.setCredentials apply to the next session built.
		return createSession(getStorage().getCredentials());
	}

	@Override
    protected SwiftSession createSession(String pHost, int pPort, boolean pUseHttps, String pAuthPath) {
        // Sessions here come only from Keystone credentials, so this host, port and path form
        // throws on every call.
        throw new IllegalArgumentException("Deprecated - MUST NOT be called.");
    }	

	/**
	 * The session receives the user id and password directly from pCredentials rather than from
	 * the authorizer, so pCredentials must not be null.
	 */
	protected SwiftSession createSession(IbmSwiftStorageSpec.KeystoneV3 pCredentials) {
		SwiftSession session = new SwiftStorageSession(pCredentials.getUserId(), pCredentials.getPassword());
        SwiftServiceConfig cfg = session.getServiceConfig();
        // The token path is appended as is: an endpoint ending in a slash yields a double slash
        // before v3.
        cfg.setSwiftIdentityUrl(pCredentials.getAuthenticationEndpoint() + "/v3/auth/tokens");
        // HTTPS-only is fixed here; the credentials carry no scheme choice.
        cfg.setSwiftHttpsOnly(true);
        cfg.setSwiftEndpointRegion(pCredentials.getRegion());
        cfg.setSwiftProjectId(pCredentials.getProjectId());
        cfg.setSwiftIdentityMethod(IdentityMethod.identityPassword);
		cfg.getHttpConfig().setSocketTimeoutMs(0);
		cfg.getHttpConfig().setMaxConnectionsPerHost(5);
		cfg.setBrowseMaxThreads(5);
		// The numeric settings below are passed to the Swift service config unchanged, and the
		// proxy is applied last, after the other HTTP settings.
		cfg.setJobMaxRetryCount(0);
		setProxySettings(mProxy, cfg.getHttpConfig());
		return session;
	}

	@Override
	protected String getScheme() {
		// Reuses the scheme of SOFTLAYER_SWIFT_V1 for URIs on this host.
		return StorageE.SOFTLAYER_SWIFT_V1.getScheme();
	}

	@Override
	protected SwiftSession getSession() {
		return (SwiftSession)super.getSession();
	}

	@Override
	protected void validateTransfer(URI... pURI) throws Exception {
		// A null varargs array is treated as nothing to validate.
		if(pURI == null) return;
		
        for(URI uri : pURI) {
        	// The returned bucket and key are discarded; only an exception thrown here counts, and
        	// it stops the loop and propagates to the caller.
        	getSession().getBucketAndKey(uri, false, true);
        }
	}

	protected class KeystoneV3Authorizer extends KeyAuthorizer {
		
		protected KeystoneV3Authorizer() {
			super();
		}

		@Override
		public String getAccessId() {
			// User and password come from the auth provider given to the host, while
			// validateCredentials below checks the storage's own credentials object.
			return mAuthProvider.getUser();
		}

		@Override
		public String getSecretKey() {
			return mAuthProvider.getPass();
		}

		@Override
		protected boolean validateCredentials() {
			final IbmSwiftStorageSpec.KeystoneV3 creds = getStorage().getCredentials();
			// Both the user id and the password must be non-empty; a missing credentials object
			// fails the check before either field is read.
			return creds != null &&
					!Storage.nullOrEmpty(creds.getUserId()) && !Storage.nullOrEmpty(creds.getPassword());
		}
		
	}


}
