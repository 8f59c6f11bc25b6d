/*
 * Maps a GSStorage to and from a Properties store, building every key with key(prefix, GSStorage
 * property name). loadProperties reads the project id, auto-browse flag, client id and secret,
 * token ids, encrypted tokens and expiration into the storage through its setters. Missing keys
 * fall back to an empty string, the default flag or "0". saveProperties writes these back but
 * removes the token-id keys, delete removes all of them, and migrate turns older scrambled
 * plain-token keys into tokens. Each method starts with the superclass step. Plain tokens are not
 * read here; GSStorage.afterLoad decrypts them from the encrypted fields.
 */
package connection.google;

import solrafen.frameworks.util.Constants;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ProductInfo;

import connection.storage.Storage;
import connection.storage.StorageDaoProperties;
import connection.storage.StorageE;

import java.util.Properties;

public class GSStorageDaoProperties extends StorageDaoProperties {

    public GSStorageDaoProperties() {
        // Starts from an empty Properties store.
        this(new Properties());
    }

    public GSStorageDaoProperties(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public StorageE getType() {
        return StorageE.GOOGLE;
    }

    @Override
    public void delete(String pKeyPrefix, Storage pStorage) {
        super.delete(pKeyPrefix, pStorage);
        // Removes the nine keys that loadProperties reads. The plain access and refresh token keys
        // are not in this list; only migrate removes them.
        String k = key(pKeyPrefix, GSStorage.PROPERTY_PROJECT_ID);
        removeProperty(k);
        k = key(pKeyPrefix, GSStorage.PROPERTY_AUTO_BROWSE4AUTH);
        removeProperty(k);
        k = key(pKeyPrefix, GSStorage.PROPERTY_CLIENT_ID);
        removeProperty(k);
        k = key(pKeyPrefix, GSStorage.PROPERTY_CLIENT_SECRET);
        removeProperty(k);
        k = key(pKeyPrefix, GSStorage.PROPERTY_ACCESS_TOKEN_ID);
        removeProperty(k);
        k = key(pKeyPrefix, GSStorage.PROPERTY_ACCESS_TOKEN_ENCRYPTED);
        removeProperty(k);
        k = key(pKeyPrefix, GSStorage.PROPERTY_REFRESH_TOKEN_ID);
        removeProperty(k);
        k = key(pKeyPrefix, GSStorage.PROPERTY_REFRESH_TOKEN_ENCRYPTED);
        removeProperty(k);
        k = key(pKeyPrefix, GSStorage.PROPERTY_TOKEN_EXPIRATION);
        removeProperty(k);
    }

    @Override
    public void loadProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        super.loadProperties(pKeyPrefix, pStorage, pIsShared);
        // pStorage must be a GSStorage; any other type throws ClassCastException.
        final GSStorage gs = (GSStorage) pStorage;
        String kp = key(pKeyPrefix, GSStorage.PROPERTY_PROJECT_ID);
        String projectId = getProperty(kp, Constants.EMPTY_STR);
        gs.setProjectId(projectId);

        String k = key(pKeyPrefix, GSStorage.PROPERTY_AUTO_BROWSE4AUTH);
        // With no stored value the default true is used; a stored value other than "true"
        // (case-insensitive) gives false.
        gs.setAutoBrowse4Auth(Boolean.parseBoolean(getProperty(k,
            Boolean.toString(GSStorage.DEFAULT_AUTO_BROWSE4AUTH))));

        k = key(pKeyPrefix, GSStorage.PROPERTY_CLIENT_ID);
        gs.setClientId(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, GSStorage.PROPERTY_CLIENT_SECRET);
        gs.setClientSecret(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, GSStorage.PROPERTY_ACCESS_TOKEN_ID);
        gs.setAccessTokenId(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, GSStorage.PROPERTY_ACCESS_TOKEN_ENCRYPTED);
        gs.setAccessTokenEncrypted(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, GSStorage.PROPERTY_REFRESH_TOKEN_ID);
        gs.setRefreshTokenId(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, GSStorage.PROPERTY_REFRESH_TOKEN_ENCRYPTED);
        gs.setRefreshTokenEncrypted(getProperty(k, Constants.EMPTY_STR));

        k = key(pKeyPrefix, GSStorage.PROPERTY_TOKEN_EXPIRATION);
        // A stored value that is not numeric makes Long.parseLong throw NumberFormatException, and
        // load stops there.
        gs.setTokenExpiration(Long.parseLong(getProperty(k, "0")));
    }

    @Override
    protected boolean migrate(String pKeyPrefix, Storage pStorage, String pPrefsVersion) {
        boolean migrated = false;
        migrated = super.migrate(pKeyPrefix, pStorage, pPrefsVersion);

        // Older preferences keep the tokens scrambled with the project id
        if (ProductInfo.compareVersion(pPrefsVersion, "3.6.1") == -1) {
            final GSStorage gs = (GSStorage) pStorage;

            // PROPERTY_ACCESS_TOKEN
            final String accessTokenKey = key(pKeyPrefix, GSStorage.PROPERTY_ACCESS_TOKEN);
            final String projectIdStorageKey = key(pKeyPrefix, GSStorage.PROPERTY_PROJECT_ID);
            // The old plain-token key is taken out of the store, so its scrambled text is not
            // saved again.
            String scrambledKey = removeProperty(accessTokenKey, Constants.EMPTY_STR);
            // The stored project id is left in place and serves as the scrambler for both tokens.
            String scrambler = getProperty(projectIdStorageKey, Constants.EMPTY_STR);
            String unscrambledPassword = MiscUtils.unscramble(scrambledKey, scrambler);

            // A null or empty result leaves the token as it is and does not count as a migration.
            if ((unscrambledPassword != null) && !unscrambledPassword.isEmpty()) {
                // The recovered token goes into GSStorage's wrapper in plain form; its encrypted
                // copy is produced by the next beforeSave.
                gs.setAccessToken(unscrambledPassword);
                migrated = true;
            }
            // PROPERTY_REFRESH_TOKEN
            final String refreshTokenKey = key(pKeyPrefix, GSStorage.PROPERTY_REFRESH_TOKEN);
            scrambledKey = removeProperty(refreshTokenKey, Constants.EMPTY_STR);
            unscrambledPassword = MiscUtils.unscramble(scrambledKey, scrambler);

            if ((unscrambledPassword != null) && !unscrambledPassword.isEmpty()) {
                gs.setRefreshToken(unscrambledPassword);
                migrated = true;
            }
        }
        return migrated;
    }

    @Override
    public boolean saveProperties(String pKeyPrefix, Storage pStorage, boolean pIsShared) {
        // result is true if the superclass step or any write or removal below reports true.
        boolean result = super.saveProperties(pKeyPrefix, pStorage, pIsShared);

        final GSStorage gs = (GSStorage) pStorage;
        String k = key(pKeyPrefix, GSStorage.PROPERTY_PROJECT_ID);
        result |= setProperty2(k, gs.getProjectId());

        k = key(pKeyPrefix, GSStorage.PROPERTY_AUTO_BROWSE4AUTH);
        result |= setProperty2(k, Boolean.toString(gs.isAutoBrowse4Auth()));

        k = key(pKeyPrefix, GSStorage.PROPERTY_CLIENT_ID);
        result |= setProperty2(k, gs.getClientId());

        k = key(pKeyPrefix, GSStorage.PROPERTY_CLIENT_SECRET);
        result |= setProperty2(k, gs.getClientSecret());

        k = key(pKeyPrefix, GSStorage.PROPERTY_ACCESS_TOKEN_ID);
        // Token ids are removed rather than written. A removal adds to result only if a value was
        // actually present.
        result |= removeProperty(k) != null;
        k = key(pKeyPrefix, GSStorage.PROPERTY_ACCESS_TOKEN_ENCRYPTED);
        // Only the encrypted text is written, so the plain token reaches the store through the
        // field that beforeSave fills.
        result |= setProperty2(k, gs.getAccessTokenEncrypted());

        k = key(pKeyPrefix, GSStorage.PROPERTY_REFRESH_TOKEN_ID);
        result |= removeProperty(k) != null;
        k = key(pKeyPrefix, GSStorage.PROPERTY_REFRESH_TOKEN_ENCRYPTED);
        result |= setProperty2(k, gs.getRefreshTokenEncrypted());

        k = key(pKeyPrefix, GSStorage.PROPERTY_TOKEN_EXPIRATION);
        // Stored as a decimal string, which loadProperties reads back with Long.parseLong.
        result |= setProperty2(k, String.valueOf(gs.getTokenExpiration()));
        return result;
    }
}
