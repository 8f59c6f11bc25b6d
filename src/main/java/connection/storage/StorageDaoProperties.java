package connection.storage;

import solrafen.frameworks.util.Constants;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ProductInfo;

import java.util.Properties;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import resources.Environment;

/**
 *
 * Base class for Properties based storage DAOs.
 */
public abstract class StorageDaoProperties implements StorageDao {

    /** Java properties. Default: empty. */
    private final Properties mProperties;

    /**
     * Uses an empty Properties instance.
     */
    public StorageDaoProperties() {
        this(new Properties());
    }

    /**
     * @param pProperties
     *            the Properties to use
     */
    public StorageDaoProperties(Properties pProperties) {
        // Not copied; this DAO reads and writes the caller's Properties directly.
        mProperties = pProperties;
    }

    @Override
    public void delete(String pKeyPrefix, Storage pStorage) {
        // Removes these keys for this prefix and type; absent keys are ignored.
        String k;

        k = key(pKeyPrefix, Storage.PROPERTY_HTTPS_BROWSE);
        removeProperty(k);

        k = key(pKeyPrefix, Storage.PROPERTY_HOST);
        removeProperty(k);

        k = key(pKeyPrefix, Storage.PROPERTY_LAST_VISITED_DIR);
        removeProperty(k);

        k = key(pKeyPrefix, Storage.PROPERTY_LOGIN_ID);
        removeProperty(k);

        k = key(pKeyPrefix, Storage.PROPERTY_LOGIN_KEY_ENCRYPTED);
        removeProperty(k);

        k = key(pKeyPrefix, Storage.PROPERTY_PORT);
        removeProperty(k);

        k = key(pKeyPrefix, Storage.PROPERTY_TGT_DIR);
        removeProperty(k);
    }

    /**
     * @param pKey
     *            the property key.
     * @return the String property, or {@code null} if not found.
     */
    protected String getProperty(String pKey) {
        return mProperties.getProperty(pKey);
    }

    /**
     * @param pKey
     *            the property key.
     * @param pDefault
     *            if not found for the pKey
     * @return the String property, or default.
     */
    protected String getProperty(String pKey, String pDefault) {
        return mProperties.getProperty(pKey, pDefault);
    }

    /**
     * @param pKeyPrefix
     *            prefix used to differentiate each server setting
     * @param pProperty
     *            used to build the key
     * @return key String
     */
    protected String key(String pKeyPrefix, String pProperty) {
        // E.g. for HOST, key("srv1", "port") gives "srv1.storage.HOST.port"; a null prefix becomes
        // the text "null".
        return new StringBuilder().append(pKeyPrefix).append(".") //$NON-NLS-1$
                .append(STORAGE_KEY_PREFIX).append(".") //$NON-NLS-1$
                .append(getType().name()).append(".") //$NON-NLS-1$
                .append(pProperty).toString();
    }

    @Override
    public final void load(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        if (pStorage == null) {
            return;
        }

        // Values are loaded first, so migration works on the stored values and the storage is
        // already filled.
        loadProperties(pKeyPrefix, pStorage, pIsShared);
        String currentVersion = Environment.getProductInfo().getVersion();
        // A single global "version" key, not one per prefix.
        String preferencesVersion = mProperties.getProperty("version"); //$NON-NLS-1$
        if (ProductInfo.compareVersion(currentVersion, preferencesVersion) != 0) {
            if (migrate(pKeyPrefix, pStorage, preferencesVersion)) {
                // Written back only when migration changed the storage.
                save(pKeyPrefix, pStorage, pIsShared);
            }
        }
    }

    /**
     * Explicitly loads the given storage with the actual values from the properties table.
     *
     * @param pKeyPrefix
     *            prefix used to differentiate each server setting
     * @param pStorage
     *            the storage to load server properties for.
     * @param pIsShared
     *            {@code true} if shared storage is to be read
     */
    protected void loadProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        String k;

        k = key(pKeyPrefix, Storage.PROPERTY_HTTPS_BROWSE);
        // A missing or unparseable value falls back to true and is logged.
        pStorage.setHttpsBrowse(ConversionUtils.toBooleanLogErrors(getProperty(k),
                Storage.DEFAULT_HTTPS_BROWSE));

        k = key(pKeyPrefix, Storage.PROPERTY_HOST);
        // A missing host takes the storage type's default.
        pStorage.setHost(getProperty(k, pStorage.getDefaultHost()));

        k = key(pKeyPrefix, Storage.PROPERTY_LAST_VISITED_DIR);
        pStorage.setLastVisitedDir(getProperty(k, Storage.DEFAULT_LAST_VISITED_DIR));

        k = key(pKeyPrefix, Storage.PROPERTY_LOGIN_ID);
        pStorage.setLoginId(getProperty(k, Constants.EMPTY_STR));

        // Only the ciphertext and key id are read; the plain key comes later from
        // Storage.afterLoad.
        k = key(pKeyPrefix, Storage.PROPERTY_LOGIN_KEY_ENCRYPTED);
        pStorage.setLoginKeyEncrypted(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, Storage.PROPERTY_LOGIN_KEY_ID);
        pStorage.setLoginKeyId(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, Storage.PROPERTY_PORT);
        // A missing or non-numeric port falls back to the type's default port.
        pStorage.setPort(ConversionUtils.toIntLogErrors(getProperty(k), pStorage.getDefaultPort()));

        k = key(pKeyPrefix, Storage.PROPERTY_TGT_DIR);
        pStorage.setTgtDir(getProperty(k, Constants.EMPTY_STR));
    }

    /**
     * @param pKeyPrefix
     *            prefix used to differentiate each server setting
     * @param pStorage
     *            the storage to load server properties for.
     * @param pPrefsVersion
     *            the stored preference version in pProps
     * @return {@code true} if the login key was migrated
     */
    protected boolean migrate(String pKeyPrefix, Storage pStorage, String pPrefsVersion) {
        boolean migrated = false;
        // versions before 3.6.1 stored a scrambled password; move it to the login key
        if (ProductInfo.compareVersion(pPrefsVersion, "3.6.1") == -1) { //$NON-NLS-1$
            String keyStorageKey = key(pKeyPrefix, Storage.PROPERTY_LOGIN_KEY);
            String idStorageKey = key(pKeyPrefix, Storage.PROPERTY_LOGIN_ID);

            // The old entry is removed even if unscrambling yields nothing, so the scrambled value
            // never stays in the properties.
            String scrambledKey = removeProperty(keyStorageKey, Constants.EMPTY_STR);
            // The login id serves as the unscramble key; it is read, not removed.
            String scrambler = getProperty(idStorageKey, Constants.EMPTY_STR);

            String unscrambledPassword = MiscUtils.unscramble(scrambledKey, scrambler);
            // A null or empty result counts as no migration.
            if (unscrambledPassword != null && !unscrambledPassword.isEmpty()) {
                pStorage.setLoginKey(unscrambledPassword);
                migrated = true;
            }
        }

        return migrated;
    }

    /**
     * @param pKey
     *            the property key.
     * @return the property if it was set or null.
     */
    protected String removeProperty(String pKey) {
        Object keyValue = mProperties.remove(pKey);
        // Non-String values are still removed but reported as null.
        return keyValue instanceof String ? (String) keyValue : null;
    }

    /**
     * @param pKey
     *            the property key.
     * @param pDefault
     *            if not found for the pKey
     * @return the property if it was set or default.
     */
    protected String removeProperty(String pKey, String pDefault) {
        Object keyValue = mProperties.remove(pKey);
        return keyValue instanceof String ? (String) keyValue : pDefault;
    }

    @Override
    public final boolean save(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        if (pStorage == null) {
            // A null storage saves nothing and reports false.
            return false;
        }

        return saveProperties(pKeyPrefix, pStorage, pIsShared);
    }

    /**
     * Stores the given storage.
     *
     * @param pKeyPrefix
     *            prefix used to differentiate each server setting
     * @param pStorage
     *            the storage
     * @param pIsShared
     *            {@code true} if shared storage is to be saved
     *
     * @return {@code true} if any stored property was modified; {@code false} other wise
     */
    @SuppressWarnings("boxing")
    protected boolean saveProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        // |= (not ||) makes every property get written even after one has changed.
        boolean modified = false;

        String k;

        k = key(pKeyPrefix, Storage.PROPERTY_HTTPS_BROWSE);
        // Stored as text, e.g. "true" or "33001".
        modified |= setProperty2(k, pStorage.isHttpsBrowse() + Constants.EMPTY_STR);

        k = key(pKeyPrefix, Storage.PROPERTY_HOST);
        modified |= setProperty2(k, pStorage.getHost());

        k = key(pKeyPrefix, Storage.PROPERTY_LAST_VISITED_DIR);
        modified |= setProperty2(k, pStorage.getLastVisitedDir());

        k = key(pKeyPrefix, Storage.PROPERTY_LOGIN_ID);
        modified |= setProperty2(k, pStorage.getLoginId());

        // only the encrypted password is saved
        k = key(pKeyPrefix, Storage.PROPERTY_LOGIN_KEY_ENCRYPTED);
        modified |= setProperty2(k, pStorage.getLoginKeyEncrypted());

        // removes this key also, obsolete for later
        k = key(pKeyPrefix, Storage.PROPERTY_LOGIN_KEY_ID);
        // The key id is dropped on save; this counts as a change only if an entry existed.
        modified |= removeProperty(k) != null;

        k = key(pKeyPrefix, Storage.PROPERTY_PORT);
        modified |= setProperty2(k, pStorage.getPort() + Constants.EMPTY_STR);

        k = key(pKeyPrefix, Storage.PROPERTY_TGT_DIR);
        modified |= setProperty2(k, pStorage.getTgtDir());

        return modified;
    }

    /**
     * @param pKey
     *            the property key.
     * @param pValue
     *            the new property value, stored as empty string if {@code null}
     * @return the previous property value, or {@code null} if there was none.
     */
    protected String setProperty(String pKey, String pValue) {
        // null is stored as "", since Properties rejects null values.
        String oldValue = (String) mProperties.setProperty(pKey, pValue == null ? Constants.EMPTY_STR : pValue);
        if (Environment.getSyslogger().isDebugEnabled()) {
            if (!StringUtils.equals(oldValue, pValue)) {
                Environment.getSyslogger().debug(pKey + " changed from " + oldValue + " to " + pValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }

        return oldValue;
    }

    /**
     * @param pKey
     *            the property key.
     * @param pValue
     *            the new property value
     * @return {@code true} if old property exists and differs from pValue, or if old property did not exist and pValue
     *         is not null.
     */
    protected boolean setProperty2(String pKey, String pValue) {
        // E.g. an absent key set to "x" gives true; "x" replaced by "x" gives false.
        return ObjectUtils.notEqual(pValue, setProperty(pKey, pValue));
    }
}
