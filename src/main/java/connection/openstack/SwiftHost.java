/*
 * Opens Swift sessions for a generic Swift storage, taking host, port, HTTPS choice and auth path
 * from a SwiftStorage. Both createSession overloads delegate to one private builder with service
 * net turned off, which sets the endpoint, applies a custom port only when it is neither 80 nor
 * 443, and applies the constructor's proxy. validateTransfer has the current session split each
 * URI into bucket and key and lets any exception propagate.
 */
package connection.openstack;

import solrafen.clouds.openstack.swift.SwiftServiceConfig;
import solrafen.clouds.openstack.swift.SwiftSession;

import connection.clouds.CloudBaseHost;
import connection.storage.StorageE;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.IRemoteHost;

public class SwiftHost extends CloudBaseHost {

	/**
	 * Public constant; createSession() below uses the storage's host rather than this value.
	 */
	public static final String DEFAULT_HTTP_HOST = "auth.api.rackspacecloud.com";
	public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;
    public static final String DEFAULT_AUTH_PATH = "v1.0";
    /**
     * Both public createSession paths pass this value, so service net is never enabled through
     * them.
     */
    public static final boolean DEFAULT_USE_SNET = false;

    private static final Logger LOGGER = LoggerFactory.getLogger(SwiftHost.class);

    /**
     * Proxy applied to every session this host creates.
     */
    private final Proxy mProxy;
    
	public SwiftHost(SwiftStorage pStorage, IRemoteHost.AuthProvider pAuthProvider, Proxy pProxy) {
		super(pStorage, pAuthProvider);
		mProxy = pProxy;
	}

	@Override
	protected SwiftStorage getStorage() {
		return (SwiftStorage) super.getStorage();
	}

	@Override
	protected SwiftSession createSession() {
		// Host, port, HTTPS flag and auth path are all read from the storage at call time.
		return createSession(getStorage().getHost(), getStorage().getPort(), getStorage().isHttpsBrowse(),
				getStorage().getAuthPath(), DEFAULT_USE_SNET);
	}

	@Override
	protected SwiftSession createSession(String pHost, int pPort, boolean pUseHttps, String pAuthPath) {
		return createSession(pHost, pPort, pUseHttps, pAuthPath, DEFAULT_USE_SNET);
	}

	private SwiftSession createSession(String pHost, int pPort, boolean pUseHttps, String pAuthPath, boolean pUseSnet) {
	    // The session is built around the key authorizer from the base host.
	    SwiftSession session = new SwiftSession(getKeyAuthorizer());
        SwiftServiceConfig cfg = session.getServiceConfig();
        cfg.setUseServiceNet(pUseSnet);
        // A null or empty auth path leaves the config's own auth path untouched and only logs a
        // warning.
        if(pAuthPath != null && pAuthPath.length() != 0) {
            cfg.setSwiftAuthPath(pAuthPath);
        } else {
            LOGGER.warn("No auth. path provided.");
        }
        cfg.setSwiftEndpoint(pHost);
        // Unlike the SoftLayer and IBM hosts, HTTPS-only follows the caller's flag here.
        cfg.setSwiftHttpsOnly(pUseHttps);

        // Ports 80 and 443 are left to the config defaults; port 8443 with HTTPS sets the HTTPS
        // port to 8443, and port 8080 without HTTPS sets the HTTP port to 8080.
        if (pPort != 80 && pPort != 443) {
            if (pUseHttps) {
                cfg.setSwiftEndPointHttpsPort(pPort);
            } else {
                cfg.setSwiftEndPointHttpPort(pPort);
            }
        }

		cfg.getHttpConfig().setSocketTimeoutMs(0);
		cfg.getHttpConfig().setMaxConnectionsPerHost(5);
		cfg.setBrowseMaxThreads(5);
		cfg.setJobMaxRetryCount(0);
		setProxySettings(mProxy, cfg.getHttpConfig());
		return session;
	}

	@Override
	protected String getScheme() {
		return StorageE.SWIFT.getScheme();
	}

	@Override
	protected SwiftSession getSession() {
		return (SwiftSession)super.getSession();
	}

	@Override
	protected void validateTransfer(URI... pURI) throws Exception {
		// A null varargs array means nothing to check.
		if(pURI == null) return;
		
        for(URI uri : pURI) {
        	// Only an exception matters; it stops the loop and reaches the caller.
        	getSession().getBucketAndKey(uri, false, true);
        }
	}

}
