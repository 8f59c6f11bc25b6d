/*
 * Builds connector sessions for an Azure Files storage account from the endpoint and key held in
 * its AzureFilesStorage. The no-argument createSession reads both values from the storage and
 * hands them to the private overload. That overload wraps them in password credentials, configures
 * a new connector from the access object and tunes its service config. When an enabled proxy was
 * supplied, its settings are written to JVM-wide system properties, so they reach every HTTP
 * connection in the process, not only this session.
 */
package connection.azurefiles;

import solrafen.clouds.azurefiles.AzureFilesAccess;
import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.clouds.azurefiles.AzureFilesServiceConfig;
import solrafen.frameworks.browse.clouds.Browsable;

import connection.clouds.CloudBaseHost;
import connection.storage.StorageE;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.IRemoteHost;

public class AzureFilesHost extends CloudBaseHost {
  private static final Logger LOGGER = LoggerFactory.getLogger(AzureFilesHost.class);
  /**
   * May be null; a null or disabled proxy leaves the system proxy properties untouched.
   */
  private final Proxy mProxy;

  public AzureFilesHost(AzureFilesStorage pStorage, IRemoteHost.AuthProvider pAuthProvider, Proxy pProxy) {
    super(pStorage, pAuthProvider);
    mProxy = pProxy;
  }

  @Override
  protected AzureFilesStorage getStorage() {
    return (AzureFilesStorage) super.getStorage();
  }

  @Override
  protected AzureFilesConnector createSession() {
    return createSession(getStorage().getFilesServiceEndpoint(), getStorage().getLoginKey());
  }

  @Override
  protected AzureFilesConnector createSession(String pHost, int pPort, boolean pUseHttps, String pAuthPath) {
    // Always throws, so sessions for this host come only from the endpoint-and-key path.
    throw new IllegalStateException("deprecated method - don't use");
  }

  @SuppressWarnings("deprecation")
  private AzureFilesConnector createSession(String pFileServiceEndpoint, String pPassword) {
    AzureFilesConnector session = new AzureFilesConnector();
    AzureFilesAccess afa = new AzureFilesAccess();
    AzureFilesAccess.PasswordCredentials pc = new AzureFilesAccess.PasswordCredentials();
    pc.setPassword(pPassword);
    pc.setFileServiceEndpoint(pFileServiceEndpoint);
    afa.setCredentials(pc);
    session.configureFromAccess(afa);
    AzureFilesServiceConfig cfg = session.getServiceConfig();
    // Caps browsing at five threads and sets job retries to zero, so a failed job is not attempted
    // again.
    cfg.setMaxBrowseThreadCount(5);
    cfg.setJobsMaxRetryCount(0);
    if (mProxy != null && mProxy.isEnabled()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(mProxy.toDebugString());
      }
      System.setProperty("http.proxyHost", mProxy.getHost());
      System.setProperty("http.proxyPort", String.valueOf(mProxy.getPort()));
      // Only a secure proxy also gets the HTTPS host, port and credentials; a plain one sets just
      // the HTTP pair.
      if (mProxy.isSecure()) {
        System.setProperty("https.proxyHost", mProxy.getHost());
        System.setProperty("https.proxyPort", String.valueOf(mProxy.getPort()));
        System.setProperty("https.proxyUser", mProxy.getUsername());
        System.setProperty("https.proxyPassword", mProxy.getPass());
      }
    }
    return session;
  }

  @Override
  protected String getScheme() {
    return StorageE.AZURE_FILES.getScheme();
  }

  @Override
  protected AzureFilesConnector getSession() {
    return (AzureFilesConnector) super.getSession();
  }

  @Override
  protected void validateTransfer(URI... pURI) throws Exception {
    // A null array means there is nothing to check; null elements inside a non-null array are
    // still passed to the helper.
    if (pURI == null) {
      return;
    }
    for (URI uri : pURI) {
      // The parsed result is discarded, so the call acts only as a check through any exception it
      // throws for a URI.
      Browsable.Helper.getBucketAndKey(uri, false, true);
    }
  }
}
