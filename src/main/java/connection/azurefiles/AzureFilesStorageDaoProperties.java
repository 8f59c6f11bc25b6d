/*
 * Persists the file service endpoint of an Azure Files storage next to the common storage
 * properties, under the same key prefix.
 */
package connection.azurefiles;

import solrafen.frameworks.util.Constants;

import connection.storage.Storage;
import connection.storage.StorageDaoProperties;
import connection.storage.StorageE;

import java.util.Properties;

public class AzureFilesStorageDaoProperties extends StorageDaoProperties {
  public AzureFilesStorageDaoProperties() {
    this(new Properties());
  }

  public AzureFilesStorageDaoProperties(Properties pProperties) {
    super(pProperties);
  }

  @Override
  public void delete(String pKeyPrefix, Storage pStorage) {
    super.delete(pKeyPrefix, pStorage);
    // The endpoint key is removed along with the base keys, so a deleted storage leaves no
    // endpoint entry.
    String k = key(pKeyPrefix, AzureFilesStorage.PROPERTY_FILES_SERVICE_ENDPOINT);
    removeProperty(k);
  }

  @Override
  public StorageE getType() {
    return StorageE.AZURE_FILES;
  }

  @Override
  protected void loadProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
    super.loadProperties(pKeyPrefix, pStorage, pIsShared);

    AzureFilesStorage swt = (AzureFilesStorage) pStorage;
    String k = key(pKeyPrefix, AzureFilesStorage.PROPERTY_FILES_SERVICE_ENDPOINT);
    // Runs after the base load, so the account name derived by setFilesServiceEndpoint replaces
    // any login id loaded before; a missing key yields an empty endpoint, which derives nothing.
    swt.setFilesServiceEndpoint(getProperty(k, Constants.EMPTY_STR));
  }

  @Override
  protected boolean saveProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
    boolean result = super.saveProperties(pKeyPrefix, pStorage, pIsShared);

    AzureFilesStorage swft = (AzureFilesStorage) pStorage;
    String k = key(pKeyPrefix, AzureFilesStorage.PROPERTY_FILES_SERVICE_ENDPOINT);
    // OR-ing keeps a true result from either the base save or the endpoint write.
    result |= setProperty2(k, swft.getFilesServiceEndpoint());
    return result;
  }
}
