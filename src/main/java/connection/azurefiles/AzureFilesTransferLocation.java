/*
 * Describes one side of a transfer on Azure Files; the secret key and the proxy endpoint are read
 * from the attached storage at call time.
 */
package connection.azurefiles;

import connection.clouds.CloudTransferLocation;
import connection.storage.StorageE;

public class AzureFilesTransferLocation extends CloudTransferLocation {
  private static final long serialVersionUID = 9032415792076048983L;

  public AzureFilesTransferLocation(String pHost, String pUser, String pPassword, boolean pIsReceiver,
                                    AzureFilesStorage pStorage) {
    super(pHost, pUser, pPassword, pIsReceiver, pStorage);
  }

  public AzureFilesTransferLocation(String pHost, String pUser, String pIdentity, String pPassphrase,
                                    boolean pIsReceiver, AzureFilesStorage pStorage) {
    super(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, pStorage);
  }

  @Override
  public AzureFilesStorage getStorage() {
    return (AzureFilesStorage) super.getStorage();
  }

  @Override
  protected String getRawProxyEndpoint(boolean pWithSecret) {
    // Builds the endpoint from the scheme, storage host and login id, with the third and last
    // arguments null; the key is included only when pWithSecret is true, so a non-secret form
    // omits it.
    return buildRawEndPoint(StorageE.AZURE_FILES.getScheme(),
                            getStorage().getHost(),
                            null,
                            getStorage().getLoginId(),
                            pWithSecret ? getSecretKey() : null,
                            null);
  }

  @Override
  public String getSecretKey() {
    return getStorage().getLoginKey();
  }

  @Override
  public String createQueryOptions() {
    // No query options are added for this storage type.
    return null;
  }
}
