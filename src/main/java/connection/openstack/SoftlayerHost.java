/*
 * Opens Swift sessions to SoftLayer object storage using the host and auth path taken from a
 * SoftlayerStorage. createSession() always uses the storage's public host, and the session is
 * built around the key authorizer from the base host, with the constructor's proxy applied to its
 * HTTP settings. validateTransfer has the current session split each URI into bucket and key and
 * lets any exception propagate.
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

public class SoftlayerHost extends CloudBaseHost {

    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;
    public static final String DEFAULT_AUTH_PATH = "/auth/v1.0";
    private static final Logger LOGGER = LoggerFactory.getLogger(SoftlayerHost.class);

    /**
     * Proxy applied to every session this host creates.
     */
    private final Proxy mProxy;

    public SoftlayerHost(SoftlayerStorage pStorage, IRemoteHost.AuthProvider pAuthProvider, Proxy pProxy) {
        super(pStorage, pAuthProvider);
        mProxy = pProxy;
    }

    @Override
    protected SoftlayerStorage getStorage() {
        return (SoftlayerStorage) super.getStorage();
    }

    @Override
    protected SwiftSession createSession() {
        // Always uses the public host; for an auth endpoint host "abc.<private suffix>",
        // getPublicHost gives "abc.<public suffix>".
        return createSession(getStorage().getPublicHost(), getStorage().getPort(), getStorage().isHttpsBrowse(), getStorage().getAuthPath());
    }

    @Override
    protected SwiftSession createSession(String pHost, int pPort, boolean pUseHttps, String pAuthPath) {
        // pPort and pUseHttps are not read here: the session is always HTTPS-only on the
        // endpoint's default port.
        SwiftSession session = new SwiftSession(getKeyAuthorizer());
        SwiftServiceConfig cfg = session.getServiceConfig();
        // A null or empty auth path leaves the config's own auth path untouched and only logs a
        // warning.
        if (pAuthPath != null && pAuthPath.length() != 0) {
            cfg.setSwiftAuthPath(pAuthPath);
        } else {
            LOGGER.warn("No auth. path provided.");
        }
        cfg.setSwiftEndpoint(pHost);
        cfg.setSwiftHttpsOnly(true);
        cfg.getHttpConfig().setSocketTimeoutMs(0);
        cfg.getHttpConfig().setMaxConnectionsPerHost(5);
        cfg.setBrowseMaxThreads(5);
        cfg.setJobMaxRetryCount(0);
        setProxySettings(mProxy, cfg.getHttpConfig());
        return session;
    }

    @Override
    protected String getScheme() {
        return StorageE.SOFTLAYER_SWIFT_V1.getScheme();
    }

    @Override
    protected SwiftSession getSession() {
        return (SwiftSession) super.getSession();
    }

    @Override
    protected void validateTransfer(URI... pURI) throws Exception {
        // A null varargs array means nothing to check.
        if (pURI == null) return;

        for (URI uri : pURI) {
            // Only an exception matters here; it aborts the loop and propagates to the caller.
            getSession().getBucketAndKey(uri, false, true);
        }
    }
}
