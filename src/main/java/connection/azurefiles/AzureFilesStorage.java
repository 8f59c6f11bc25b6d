/*
 * Holds the settings of an Azure Files connection and exposes its credentials through an auth
 * provider. Setting the file service endpoint also derives the account name, stored as login id,
 * and the host from the endpoint's host name, then fires a property change.
 */
package connection.azurefiles;

import solrafen.frameworks.util.Constants;

import connection.clouds.CloudStorage;
import connection.storage.StorageE;

import java.net.URI;

import remote.IRemoteHost;

public class AzureFilesStorage extends CloudStorage {
  public static final String PROPERTY_FILES_SERVICE_ENDPOINT = "filesServiceEndpoint";
  private String mFilesServiceEndpoint;

  @Override
  public String getDefaultHost() {
    return Constants.EMPTY_STR;
  }

  @Override
  public int getDefaultPort() {
    return 0;
  }

  @Override
  public StorageE getType() {
    return StorageE.AZURE_FILES;
  }

  public String getFilesServiceEndpoint() {
    return mFilesServiceEndpoint;
  }

  public void setFilesServiceEndpoint(String pFilesServiceEndpoint) {
    String oldValue = mFilesServiceEndpoint;
    mFilesServiceEndpoint = pFilesServiceEndpoint;
    URI uri = null;
    try {
      uri = URI.create(mFilesServiceEndpoint);
      int ndx = uri.getHost().indexOf('.');
      // A host with no dot, or one starting with a dot, leaves login id and host unchanged.
      if (ndx > 0) {
        setLoginId(uri.getHost().substring(0, ndx));// set azure storage account name from endpoint
        setHost(uri.getHost());
      }
    } catch (Exception e) {
      // ignore
    }

    firePropertyChange(PROPERTY_FILES_SERVICE_ENDPOINT, oldValue, mFilesServiceEndpoint);
  }

  public AuthProvider getAuthProvider() {
    // Each call returns a new provider that reads login id and key from this storage at call time,
    // with no key file and no prompting.
    return new AuthProvider();
  }

  private class AuthProvider extends IRemoteHost.BaseAuthProvider {
    @Override
    public String getIdentity() {
      return null;
    }

    @Override
    public String getKeyFilePath() {
      return null;
    }

    @Override
    public String getPass() {
      return AzureFilesStorage.this.getLoginKey();
    }

    @Override
    public String getUser() {
      return AzureFilesStorage.this.getLoginId();
    }

    @Override
    public boolean isPublicKeyAuth() {
      return false;
    }

    @Override
    public boolean isRememberLogin() {
      return true;
    }

    @Override
    public boolean maybePromptForPassphrase() {
      return false;
    }

    @Override
    public boolean promptPassword() {
      return false;
    }
  }
}
