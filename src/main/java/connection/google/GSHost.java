/*
 * Browses Google Storage through a GsSession, with either service-account private-key
 * authorization or OAuth2 credentials depending on the auth provider type. createAuthorizer picks
 * the authorizer, and createSession reads credentials and project ID from it to build the session
 * before setting endpoint, ports, HTTP limits and proxy. A session authentication failure revokes
 * the storage's OAuth2 credentials, and creating a folder at the top level uses the bucket dialog
 * and can add a bucket-location query option.
 */
package connection.google;

import solrafen.clouds.aws.s3.LocalInstance;
import solrafen.clouds.google.gs.GSRegion;
import solrafen.clouds.google.gs.GsServiceConfig;
import solrafen.clouds.google.gs.GsSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.BrowseOptions;
import solrafen.frameworks.util.FileUtils;

import connection.aws.view.S3MkdirDialog;
import connection.clouds.CloudBaseHost;
import connection.storage.Storage;
import connection.storage.StorageE;

import java.awt.Component;
import java.net.URI;
import java.security.PrivateKey;
import java.util.HashSet;

import org.jets3t.service.ServiceException;
import org.jets3t.service.security.OAuth2Credentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.IRemoteHost;
import remote.MkdirParams;
import remote.RemoteFile;

/**
 * Host implementation for GS.
 * 
 */
public class GSHost extends CloudBaseHost {

    private static final Logger LOGGER = LoggerFactory.getLogger(GSHost.class);

    // Constants
    /**
     * The default HTTP host
     */
    public static final String DEFAULT_HTTP_HOST = "storage.googleapis.com";
    /**
     * The default HTTP port
     */
    public static final int DEFAULT_HTTP_PORT = 80;
    /**
     * The default HTTP port - SSL
     */
    public static final int DEFAULT_HTTPS_PORT = 443;

    // Fields
    private final Proxy mProxy;
    private final String mBucketCreationRegion = null;

    /**
     * @param pStorage The storage
     * @param pAuthProvider Provides either OAuth2 credentials or a private key
     * @param pProxy The proxy
     */
    public GSHost(GSStorage pStorage, IRemoteHost.AuthProvider pAuthProvider, Proxy pProxy) {
        super(pStorage, pAuthProvider);
        mProxy = pProxy;
    }

    @Override
    protected GSStorage getStorage() {
        return (GSStorage) super.getStorage();
    }

    @Override
    protected Authorizer createAuthorizer() {
        // A GSPrivateKeyProvider selects service-account authorization; any other provider gets
        // the OAuth2 authorizer, which casts it to GSAuthProvider when reading credentials, so it
        // must be one.
        if (mAuthProvider instanceof GSPrivateKeyProvider) {
            return new WithPrivateKeyAuthorizer();
        } else {
            return new WithOAuth2Authorizer();
        }
    }

    @Override
    protected GsSession createSession() {
        // Uses the storage's host, port and HTTPS flag and no virtual path, which the overload
        // would reject.
        return createSession(getStorage().getHost(), getStorage().getPort(), getStorage().isHttpsBrowse(), null);
    }

    @Override
    protected GsSession createSession(String pHost, int pPort, boolean pUseHttps, String pVirtualPath) {
        if (pVirtualPath != null) {
            throw new IllegalArgumentException("Google Storage does not support virtual path.");
        }

        // The system property is JVM-wide, so setting it here affects every other reader in the
        // process, not just this session.
        LocalInstance.setLocalInstanceEnabled(false);
        System.setProperty("solrafen.nslookup.period", "0");
        GsSession session;
        // Reads mAuthorizer, so it must be assigned before a session is created; the else branch
        // casts it to the OAuth2 authorizer.
        if (mAuthorizer instanceof WithPrivateKeyAuthorizer) {
            session = new GsSession(((WithPrivateKeyAuthorizer) mAuthorizer).getClientEmail(),
                    ((WithPrivateKeyAuthorizer) mAuthorizer).getPrivateKey());
        } else {
            session = new GsSession(((WithOAuth2Authorizer) mAuthorizer).getCredentials());
        }
        
        GsServiceConfig cfg = session.getServiceConfig();
        // With a service account the project ID comes from its key; with OAuth2 it comes from the
        // storage.
        if (mAuthorizer instanceof WithPrivateKeyAuthorizer) {
            cfg.setProjectId(((WithPrivateKeyAuthorizer) mAuthorizer).getProjectId());
        } else {
            cfg.setProjectId(getStorage().getProjectId());
        }
            
        cfg.getJets3tConfig().setGSEndPoint(pHost);
        cfg.getJets3tConfig().setGSHttpsOnly(pUseHttps);
        // Ports 80 and 443 leave the library's endpoint ports as they are; any other port is set
        // only for the scheme in use, e.g. 8443 with HTTPS sets the HTTPS port, while 80 with
        // HTTPS also leaves the HTTPS default untouched.
        if (pPort != DEFAULT_HTTP_PORT && pPort != DEFAULT_HTTPS_PORT) {
            if (pUseHttps) {
                cfg.getJets3tConfig().setGSEndPointHttpsPort(pPort);
            } else {
                cfg.getJets3tConfig().setGSEndPointHttpPort(pPort);
            }
        }

        // Fixed browse tuning: zero for expected rate, socket timeout and retry count, at most
        // five connections per host and five browse threads, and no transfer recording.
        cfg.setIoMonitoringExpectedRateKbps(0);
        cfg.getHttpConfig().setSocketTimeoutMs(0);
        cfg.getHttpConfig().setMaxConnectionsPerHost(5);
        cfg.setBrowseMaxThreads(5);
        cfg.setJobMaxRetryCount(0);
        cfg.setTxRecorderEnabled(false);

        setProxySettings(mProxy, cfg.getHttpConfig());

        return session;
    }
    
    @Override
    protected boolean handleClientExceptionImpl(String pMethod, Exception e, String... pParameters) throws Exception {
        // The base handling runs first and its result is returned unchanged; revoking credentials
        // is only a side effect.
        boolean r = super.handleClientExceptionImpl(pMethod, e, pParameters);
        
        if (e instanceof BrowseException){
            BrowseException be = (BrowseException)e;
            
            // Only a session authentication failure revokes the stored credentials; other browse
            // errors leave them in place.
            if (be.getBrowseErrCode() == BrowseErrCode.SESSION_AUTHENTICATION_FAILURE){
                LOGGER.error("Access denied in " + pMethod + ". Revoking OAuth2 credentials!");
                getStorage().revokeCredentials();
            }
        }
        return r;
    }

    @Override
    protected String getErrorMessage(BrowseException pE) {
        // When the browse exception's message equals the service error message of its cause, that
        // message is shown as is; otherwise the base formatting applies.
        if (pE.getCause() instanceof ServiceException
                && (pE.getMessage() != null && pE.getMessage().equals(((ServiceException) pE.getCause()).getErrorMessage()))) {
            return pE.getMessage();
        } else {
            return super.getErrorMessage(pE);
        }
    }

    private String getBucketRegion() {
        return mBucketCreationRegion;
    }

    /**
     * The host-level region wins when set; otherwise the region ID of a GSMkdirParams is used, and
     * any other MkdirParams or a null region gives null.
     */
    private String getBucketRegion(MkdirParams pParams) {
        String result = getBucketRegion();
        if (result == null && pParams instanceof GSMkdirParams) {
            GSRegion s3reg = ((GSMkdirParams) pParams).getGSRegion();
            if (s3reg != null) {
                result = s3reg.getRegionId();
            }
        }

        return result;
    }

    @Override
    protected MkdirParams getMkdirParams(Component pComponent, RemoteFile pNewFolder) {
        String parent = FileUtils.getParentPath(pNewFolder.getPath());

        // A new folder whose parent is null or the root is a bucket, so when no host-level region
        // is set the S3 mkdir dialog supplies the parameters instead of the base prompt.
        if (getBucketRegion() == null && (parent == null || "/".equals(parent))) {
            return S3MkdirDialog.getS3MkdirParams(pComponent, pNewFolder.getName());
        }

        return super.getMkdirParams(pComponent, pNewFolder);
    }

    @Override
    protected String getMkdirQuery(String pPath, MkdirParams pParams) {
        return getMkdirQuery(pPath, getBucketRegion(pParams));
    }

    protected String getMkdirQuery(String pPath, String pBucketRegion) {
        // A query is built only when the parent of pPath has no parent of its own, i.e. pPath is
        // one level below the root, and a region is known; every other case returns null.
        String parent = FileUtils.getParentPath(pPath);
        if (FileUtils.getParentPath(parent) == null) {
            if (pBucketRegion != null) {
                return new BrowseOptions.BucketLocation().createQueryOption(pBucketRegion);
            }
        }
        return null;
    }

    @Override
    protected String getScheme() {
        return StorageE.GOOGLE.getScheme();
    }

    @Override
    protected GsSession getSession() {
        return (GsSession) super.getSession();
    }

    @Override
    protected void validateTransfer(URI... pURI) throws Exception {
        // A null array is accepted without any check.
        if (pURI == null) {
            return;
        }
        HashSet<String> buckets = new HashSet<String>(pURI.length);
        for (URI uri : pURI) {
            Browsable.BucketAndKey bn = getSession().getBucketAndKey(uri, false, true);
            buckets.add(bn.getBucket());
        }
    }

    // Inner types
    private class WithOAuth2Authorizer extends Authorizer {

        OAuth2Credentials getCredentials() {
            // Returns what GSAuthProvider built in its last successful validateCredentials, or
            // null before that.
            return ((GSAuthProvider) mAuthProvider).getCredentials();
        }
        
        @Override
        protected boolean validateCredentials() {
            // Valid only when the storage holds both a non-empty refresh token and a non-empty
            // project ID.
            return !Storage.nullOrEmpty(getStorage().getRefreshToken()) && !Storage.nullOrEmpty(getStorage().getProjectId());
        }
    }

    private class WithPrivateKeyAuthorizer extends Authorizer {

        String getClientEmail() {
            // Client email and project ID are read from the storage's service-account key on every
            // call.
            return getStorage().getServiceAccountKey().getClientEmail();
        }
        
        String getProjectId() {
            return getStorage().getServiceAccountKey().getProjectId();
        }
        
        PrivateKey getPrivateKey() {
            return ((GSPrivateKeyProvider) mAuthProvider).getPrivateKey();
        }

        @Override
        protected boolean validateCredentials() {
            // Service-account authorization performs no stored-token check here and always reports
            // valid.
            return true;
        }
    }
}
