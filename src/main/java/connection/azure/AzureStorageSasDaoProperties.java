/*
 * Persists the Azure SAS storage fields in a Properties store under a key prefix, on top of what
 * the parent DAO handles. Loading reads the key id and encrypted URL into the storage, saving
 * removes the id property and writes the encrypted URL, and deleting removes both keys. Migration
 * moves a scrambled URL from older preferences into the storage.
 */
package connection.azure;

import solrafen.frameworks.util.Constants;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ProductInfo;

import connection.storage.Storage;
import connection.storage.StorageE;

import java.util.Properties;

public class AzureStorageSasDaoProperties extends AzureStorageDaoProperties {

    public AzureStorageSasDaoProperties() {
        super();
    }

    public AzureStorageSasDaoProperties(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public StorageE getType() {
        return StorageE.AZURE_SAS;
    }


    @Override
    public void delete(String pKeyPrefix, Storage pStorage) {
        super.delete(pKeyPrefix, pStorage);
        String k = key(pKeyPrefix, AzureStorageSas.PROPERTY_AZURE_SHARED_URL_ID);
        removeProperty(k);
        k = key(pKeyPrefix, AzureStorageSas.PROPERTY_AZURE_SHARED_URL_ENCRYPTED);
        removeProperty(k);
    }

    @Override
    protected void loadProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        super.loadProperties(pKeyPrefix, pStorage, pIsShared);
        AzureStorageSas az = (AzureStorageSas) pStorage;
        //id
        String azureSharedUrlId = getProperty(key(pKeyPrefix, AzureStorageSas.PROPERTY_AZURE_SHARED_URL_ID),
                Constants.EMPTY_STR);
        az.setAzureSharedUrlId(azureSharedUrlId);
        // backup encrypted password
        String azureSharedUrlEnc = getProperty(key(pKeyPrefix,
                AzureStorageSas.PROPERTY_AZURE_SHARED_URL_ENCRYPTED), Constants.EMPTY_STR);
        az.setAzureSharedUrlEncrypted(azureSharedUrlEnc);
    }

    @Override
    protected boolean migrate(String pKeyPrefix, Storage pStorage, String pPrefsVersion) {
        boolean migrated = false;
        migrated = super.migrate(pKeyPrefix, pStorage, pPrefsVersion);
        // Runs only for preferences older than 3.6.1. The old scrambled URL is always removed from
        // its key, and it is unscrambled with the stored loginId value.
        if (ProductInfo.compareVersion(pPrefsVersion, "3.6.1") == -1) {
            String keyStorageKey = key(pKeyPrefix, AzureStorageSas.PROPERTY_AZURE_SHARED_URL);
            String idStorageKey = key(pKeyPrefix, "loginId");

            String scrambledKey = removeProperty(keyStorageKey, Constants.EMPTY_STR);
            String scrambler = getProperty(idStorageKey, Constants.EMPTY_STR);

            String unscrambledPassword = MiscUtils.unscramble(scrambledKey, scrambler);
            // Only a non-empty result is applied and reported as a migration; setAzureSharedUrl
            // also rebuilds the parsed SharedAccess.
            if (unscrambledPassword != null && !unscrambledPassword.isEmpty()) {
                AzureStorageSas az = (AzureStorageSas) pStorage;
                az.setAzureSharedUrl(unscrambledPassword);
                migrated = true;
            }
        }
        return migrated;
    }

    @Override
    protected boolean saveProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        boolean result = super.saveProperties(pKeyPrefix, pStorage, pIsShared);
        AzureStorageSas az = (AzureStorageSas) pStorage;
        //id
        String k = key(pKeyPrefix, AzureStorageSas.PROPERTY_AZURE_SHARED_URL_ID);
        // Results are OR-ed, so the method returns true when the parent reports true, when an id
        // property existed and was removed, or when setProperty2 reports true for the encrypted
        // URL.
        result |= removeProperty(k) != null;
        // backup encrypted password
        k = key(pKeyPrefix, AzureStorageSas.PROPERTY_AZURE_SHARED_URL_ENCRYPTED);
        result |= setProperty2(k, az.getAzureSharedUrlEncrypted());
        return result;
    }

}
