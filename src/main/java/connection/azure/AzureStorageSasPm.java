/*
 * Subclass of AzureStoragePm whose only change is reporting StorageE.AZURE_SAS as its type.
 */
package connection.azure;

import connection.storage.StorageE;

public class AzureStorageSasPm extends AzureStoragePm {

    public AzureStorageSasPm() {
        super();
    }

    public AzureStorageSasPm(AzureStorage pBean) {
        super(pBean);
    }

    @Override
    public StorageE getType() {
        return StorageE.AZURE_SAS;
    }

}
