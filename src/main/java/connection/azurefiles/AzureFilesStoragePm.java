/*
 * Presentation model wrapping an AzureFilesStorage bean for the view; the no-argument constructor
 * starts from a new, empty storage.
 */
package connection.azurefiles;

import connection.storage.StorageE;
import connection.storage.StoragePm;

/**
 * PresentationModel for AzureFilesStorage
 */
public class AzureFilesStoragePm extends StoragePm<AzureFilesStorage> {
  public AzureFilesStoragePm() {
    this(new AzureFilesStorage());
  }

  public AzureFilesStoragePm(AzureFilesStorage pBean) {
    super(pBean);
  }

  @Override
  public StorageE getType() {
    return StorageE.AZURE_FILES;
  }
}
