/*
 * Browses S3 through an S3Session built from the peer's S3Storage. createSession sets up the
 * endpoint, the ports, HTTPS, the virtual path, encryption, storage class, proxy and concurrency
 * limits before handing the session out. Creating a top-level folder goes through an S3 dialog,
 * and the region chosen there becomes a bucket-location query option. The other methods cast the
 * inherited storage and session to their S3 types, adjust error text and probe buckets through the
 * session.
 */
package connection.aws;

import solrafen.clouds.aws.s3.LocalInstance;
import solrafen.clouds.aws.s3.S3Options;
import solrafen.clouds.aws.s3.S3Region;
import solrafen.clouds.aws.s3.S3ServiceConfig;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.BrowseOptions;
import solrafen.frameworks.util.FileUtils;

import connection.aws.view.S3MkdirDialog;
import connection.clouds.CloudBaseHost;
import connection.storage.StorageE;

import java.awt.Component;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;

import org.jets3t.service.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.IRemoteHost;
import remote.MkdirParams;
import remote.RemoteFile;

/**
 * AWS S3 Host implementation.
 */
public class S3Host extends CloudBaseHost {

	/**
	 * Default virtual path.
	 */
	public static final String DEFAULT_EUCALYPTUS_VIRTUAL_PATH = "/services/Walrus";

	/**
	 * S3 HTTP address.
	 */
	public static final String DEFAULT_HTTP_HOST = "s3.amazonaws.com";

	/**
	 * S3 HTTP port.
	 */
	public static final int DEFAULT_HTTP_PORT = 80;

	/**
	 * S3 HTTPS port.
	 */
	public static final int DEFAULT_HTTPS_PORT = 443;

	private static final Logger LOGGER = LoggerFactory.getLogger(S3Host.class);

	private final Proxy mProxy;

	/**
	 * Constructor.
	 * 
	 * @param pStorage
	 *            S3 storage.
	 * @param pAuthProvider
	 *            Authentication provider.
	 * @param pHttpProxy
	 *            Proxy settings.
	 */
	public S3Host(S3Storage pStorage, IRemoteHost.AuthProvider pAuthProvider, Proxy pHttpProxy) {
		super(pStorage, pAuthProvider);
		mProxy = pHttpProxy;
	}

	@Override
	protected S3Storage getStorage() {
		return (S3Storage) super.getStorage();
	}

	/**
	 * The virtual path is passed only when the storage enables it; null leaves the endpoint path
	 * untouched.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected S3Session createSession() {
		return createSession(getStorage().getHost(), getStorage().getPort(), getStorage().isHttpsBrowse(),
				getStorage().isVirtualPathEnabled() ? getStorage().getVirtualPath() : null);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected S3Session createSession(String pHost, int pPort, boolean pUseHttps, String pVirtualPath) {
		// Local-instance handling is switched off and the system property is set to "0" before the
		// session is built, so the session sees both settings.
		LocalInstance.setLocalInstanceEnabled(false);
		System.setProperty("solrafen.nslookup.period", "0");
		S3Session session = new S3Session(getKeyAuthorizer());
		S3ServiceConfig cfg = session.getServiceConfig();

		// Disable DNS bucket addressing when bucket subdomains can't be resolved.
		try {
			// Resolves a subdomain of the endpoint host. If it fails to resolve, bucket names
			// can't be used as hostnames, so requests fall back to path addressing.
			InetAddress.getAllByName("xx." + pHost);
		} catch (UnknownHostException e) {
			LOGGER.info("Got unknown host exception for xx." + pHost + ": disabling dns bucket");
			cfg.getJets3tConfig().setDnsBucketDisabled(true);
		}
		cfg.setCheckBucketTransfer(false);
		cfg.setJobMaxRetryCount(0);
		cfg.setTxRecorderEnabled(false);

		cfg.getJets3tConfig().setS3EndPoint(pHost);
		cfg.getJets3tConfig().setS3HttpsOnly(pUseHttps);
		// Encryption is set only for AES256, and the storage class only when it isn't STANDARD;
		// any other value leaves the library default in place.
		if (getStorage().getServerSideEncryption() == S3Options.ServerSideEncryption.AES256) {
			cfg.getJets3tConfig().setServerSideEncryption(getStorage().getServerSideEncryption());
		}
		if (getStorage().getStorageClass() != S3Options.StorageClass.STANDARD) {
			cfg.getJets3tConfig().setStorageClass(getStorage().getStorageClass());
		}
		// Ports 80 and 443 keep the library's own endpoint ports. Any other port is applied to the
		// scheme chosen by pUseHttps; for example, 8773 with HTTPS off sets only the HTTP port.
		if ((pPort != DEFAULT_HTTP_PORT) && (pPort != DEFAULT_HTTPS_PORT)) {
			if (pUseHttps) {
				cfg.getJets3tConfig().setS3EndPointHttpsPort(pPort);
			} else {
				cfg.getJets3tConfig().setS3EndPointHttpPort(pPort);
			}
		}

		// A virtual path always forces path addressing, whatever the DNS probe found, because
		// buckets then live under that path on the host.
		if (pVirtualPath != null) {
			cfg.getJets3tConfig().setDnsBucketDisabled(true);
			cfg.getJets3tConfig().setS3EndpointVirtualPath(pVirtualPath);
		}
		cfg.setIoMonitoringExpectedRateKbps(0); // Rate unlimited
		cfg.getHttpConfig().setSocketTimeoutMs(0);

		// Connections per host and browse threads are both capped at 5, so browsing concurrency is
		// bounded in the same way on both levels.
		cfg.getHttpConfig().setMaxConnectionsPerHost(5);
		setProxySettings(mProxy, cfg.getHttpConfig());
		cfg.setBrowseMaxThreads(5);

		return session;
	}

	@Override
	protected String getErrorMessage(BrowseException pE) {
		// If the browse message is exactly the service's own error message, it is shown as is;
		// otherwise the base class builds the text.
		if (pE.getCause() instanceof ServiceException && pE.getMessage() != null
				&& pE.getMessage().equals(((ServiceException) pE.getCause()).getErrorMessage())) {
			return pE.getMessage();
		} else {
			return super.getErrorMessage(pE);
		}
	}

	/**
	 * Returns null unless the params are S3MkdirParams that carry a region; in that case it
	 * returns the region's location constraint.
	 */
	private String getBucketRegion(MkdirParams pParams) {
		String result = null;
		if (pParams instanceof S3MkdirParams) {
			S3Region s3reg = ((S3MkdirParams) pParams).getS3Region();
			if (s3reg != null) {
				result = s3reg.getLocationConstraint();
			}
		}
		return result;
	}

	@Override
	protected MkdirParams getMkdirParams(Component pComponent, RemoteFile pNewFolder) {
		// A new folder whose parent is null or "/" gets the S3 dialog, which can carry a region;
		// deeper folders use the base dialog.
		String parent = FileUtils.getParentPath(pNewFolder.getPath());
		if (parent == null || "/".equals(parent)) {
			return S3MkdirDialog.getS3MkdirParams(pComponent, pNewFolder.getName());
		} else {
			return super.getMkdirParams(pComponent, pNewFolder);
		}
	}

	@Override
	protected String getMkdirQuery(String pPath, MkdirParams pParams) {
		return getMkdirQuery(pPath, getBucketRegion(pParams));
	}

	protected String getMkdirQuery(String pPath, String pBucketRegion) {
		String parent = FileUtils.getParentPath(pPath);
		// A query option is produced only when a region was given and the parent of pPath has no
		// parent itself; otherwise null means no extra query.
		if (FileUtils.getParentPath(parent) == null && pBucketRegion != null) {
			return new BrowseOptions.BucketLocation().createQueryOption(pBucketRegion);
		} else {
			return null;
		}
	}

	@Override
	protected String getScheme() {
		return StorageE.S3.getScheme();
	}

	@Override
	protected S3Session getSession() {
		return (S3Session) super.getSession();
	}

	@Override
	protected void validateTransfer(URI... pURI) throws Exception {
		// A null varargs array is accepted and skipped. Otherwise each URI is split into bucket
		// and key by the session, and any exception from that call reaches the caller.
		if (pURI == null) {
			return;
		}
		HashSet<String> buckets = new HashSet<String>(pURI.length);
		for (URI uri : pURI) {
			Browsable.BucketAndKey bn = getSession().getBucketAndKey(uri, false, true);
			buckets.add(bn.getBucket());
		}
	}

	/**
	 * Make sure the provided bucket is browsable. Throws exception if it isn't
	 * 
	 * @param pBucket
	 *            Bucket.
	 * @param pKey
	 *            Key (relative path within bucket).
	 * @throws Exception
	 *             Exception if bucket doesn't exist or currently authenticated in
	 *             user can't get bucket info.
	 */
	public void ensureBucketIsBrowsable(String pBucket, String pKey) throws Exception {
		// A blank bucket is rejected before any request is made. The single listBucket call's
		// result is discarded; only its exception matters.
		if (pBucket == null || pBucket.trim().length() == 0) {
			throw new IllegalArgumentException("Null or empty bucket not allowed");
		}
		getSession().listBucket(pBucket, pKey, false, false, null, 1, false);
	}

	/**
	 * Get S3 bucket region.
	 * 
	 * @param pBucket
	 *            Bucket.
	 * @return S3 region.
	 * @throws Exception
	 */
	public String getBucketLocation(String pBucket) throws Exception {
		// A blank bucket returns null without a server call. A location constraint that S3Region
		// doesn't recognise also gives null, not the raw string.
		if (pBucket == null || pBucket.trim().length() == 0) {
			return null;
		}
		String loc = getSession().getBucketLocation(pBucket);
		S3Region actual = S3Region.fromLocationConstraint(loc);
		return actual == null ? null : actual.getRegion();
	}

}
