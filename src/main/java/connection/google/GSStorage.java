/*
 * Holds the settings and OAuth2 credentials of a Google Cloud Storage connection: client id and
 * secret, project id, an auto-browse flag, access and refresh tokens, token expiration and an
 * optional parsed service account key. Each setter fires a property change carrying the old and
 * new value. Both tokens live in ProtectedResource wrappers whose key id and encrypted text are
 * redirected into fields of this class. Around load and save, afterLoad decrypts the tokens,
 * beforeSave encrypts them and migratePasswordsFromDb migrates them, each after the superclass
 * step. clone rebuilds the wrappers for the copy, and the OAuth2 helpers move all six OAuth2
 * values in and out as a packed string or an OAuth2Rec.
 */
package connection.google;

import solrafen.clouds.google.oauth2.GsTransferOAuth2;

import com.valrinex.ats.api.model.v1.ak.GoogleCredentials;

import connection.clouds.CloudStorage;
import connection.storage.Storage;
import connection.storage.StorageE;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.IRemoteHost;

import resources.ProtectedResource;

public class GSStorage extends CloudStorage {
    /**
     * Used only by clone, to log the exception before it returns null.
     */
    private static final Logger LOGGER               = LoggerFactory.getLogger(GSStorage.class);

    /**
     * Initial value of the string fields and of the cleared token ids, so their getters return an
     * empty string rather than null before anything is set.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Each name serves both as the event name passed to firePropertyChange and, in
     * GSStorageDaoProperties, as the suffix of the preference key.
     */
    public static final String PROPERTY_PROJECT_ID = "projectId";
    public static final String PROPERTY_AUTO_BROWSE4AUTH = "autoBrowse4Auth";
    public static final String PROPERTY_CLIENT_ID = "clientId";
    public static final String PROPERTY_CLIENT_SECRET = "clientSecret";
    public static final String PROPERTY_ACCESS_TOKEN = "accessToken";
    public static final String PROPERTY_ACCESS_TOKEN_ID = "accessTokenId";
    public static final String PROPERTY_ACCESS_TOKEN_ENCRYPTED = "accessTokenEncrypted";
    public static final String PROPERTY_REFRESH_TOKEN = "refreshToken";
    public static final String PROPERTY_REFRESH_TOKEN_ID = "refreshTokenId";
    public static final String PROPERTY_REFRESH_TOKEN_ENCRYPTED = "refreshTokenEncrypted";
    public static final String PROPERTY_TOKEN_EXPIRATION = "tokenExpiration";

    /**
     * Used as the field's initial value and as the fallback when loadProperties finds no stored
     * flag.
     */
    public static final boolean DEFAULT_AUTO_BROWSE4AUTH = true;

    /**
     * Parsed contents of Service Account Key JSON file.
     */
    private GoogleCredentials.ServiceAccountCredentials mServiceAccountKey;

    /**
     * Plain fields, unlike the tokens; they go into getPackedOAuth2 and OAuth2Rec together with
     * both tokens and mTokenExpiration.
     */
    private String  mClientId         = EMPTY_STRING;
    private String  mClientSecret     = EMPTY_STRING;
    private String  mProjectId        = EMPTY_STRING;
    private boolean mAutoBrowse4Auth = DEFAULT_AUTO_BROWSE4AUTH;

    /**
     * The plain access token is held inside this wrapper and read with getKey and setKey. Its key
     * id and encrypted text are routed to mAccessTokenId and mAccessTokenEncrypted, the values
     * that GSStorageDaoProperties saves and loads. The anonymous class is bound to this instance
     * through GSStorage.this, which is why clone has to replace it.
     */
    private final ProtectedResource mAccessToken                    = new ProtectedResource("Google Storage access token") {

        @Override
        public String getKeyId() {
            return GSStorage.this.getAccessTokenId();
        }

        @Override
        public void setKeyId(String pKeyId) {
            GSStorage.this.setAccessTokenId(pKeyId);
        }

        @Override
        public String getEncryptedKey() {
            return GSStorage.this.getAccessTokenEncrypted();
        }

        @Override
        public void setEncryptedKey(String pEncryptedKey) {
            GSStorage.this.setAccessTokenEncrypted(pEncryptedKey);
        }
    };
    private final String            mAccessTokenDescription     = "Google Storage access token";
    /**
     * Backing fields for the wrapper above: filled by loadProperties, then used by afterLoad to
     * decrypt the token.
     */
    private String  mAccessTokenId    = EMPTY_STRING;
    private String  mAccessTokenEncrypted = EMPTY_STRING;

    /**
     * Same arrangement as mAccessToken, routed to mRefreshTokenId and mRefreshTokenEncrypted.
     */
    private final ProtectedResource mRefreshToken          = new ProtectedResource("Google Storage refresh token") {

        @Override
        public String getKeyId() {
            return GSStorage.this.getRefreshTokenId();
        }

        @Override
        public void setKeyId(String pKeyId) {
            GSStorage.this.setRefreshTokenId(pKeyId);
        }

        @Override
        public String getEncryptedKey() {
            return GSStorage.this.getRefreshTokenEncrypted();
        }

        @Override
        public void setEncryptedKey(String pEncryptedKey) {
            GSStorage.this.setRefreshTokenEncrypted(pEncryptedKey);
        }
    };
    private final String            mRefreshTokenDescription     = "Google Storage refresh token";
    private String  mRefreshTokenId = EMPTY_STRING;
    private String  mRefreshTokenEncrypted = EMPTY_STRING;

    /**
     * 0 is both the initial value and the value revokeCredentials sets; loadProperties also falls
     * back to 0.
     */
    private long    mTokenExpiration = 0;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void afterLoad(boolean pIsShared) throws Exception {
        // The superclass runs first, then each token is decrypted from the id and encrypted fields
        // that loadProperties has just filled.
        super.afterLoad(pIsShared);
        mAccessToken.decryptPassword(pIsShared);
        mRefreshToken.decryptPassword(pIsShared);
    }

    @Override
    public void migratePasswordsFromDb(boolean pIsShared) {
        // Same order as afterLoad: superclass credentials first, then the access token, then the
        // refresh token.
        super.migratePasswordsFromDb(pIsShared);
        mAccessToken.migrateFromDb(pIsShared);
        mRefreshToken.migrateFromDb(pIsShared);
    }

    @Override
    public void beforeSave(boolean pIsShared) {
        // Encrypting here refreshes the encrypted fields from the plain tokens, so the values that
        // saveProperties writes match what is currently in memory.
        super.beforeSave(pIsShared);
        mAccessToken.encryptPassword(pIsShared);
        mRefreshToken.encryptPassword(pIsShared);
    }

    @Override
    public Storage clone(boolean pExcludeCreds) {
        try {
            // If the copy kept the original wrappers, their GSStorage.this would point at this
            // instance, and the clone's token ids and encrypted text would be read from and
            // written into the original. The fields are final, so they are replaced through
            // reflection.
            final GSStorage clone = (GSStorage) super.clone(pExcludeCreds);
            // Clone ProtectResource objects
            Field f = GSStorage.class.getDeclaredField("mAccessToken");
            f.setAccessible(true);
            // The new wrapper reads and writes the clone's own id and encrypted fields; the plain
            // token is put into it further below.
            f.set(clone, new ProtectedResource("Google Storage access token") {
                @Override
                public String getKeyId() {
                    return clone.getAccessTokenId();
                }

                @Override
                public void setKeyId(String pKeyId) {
                    clone.setAccessTokenId(pKeyId);
                }

                @Override
                public String getEncryptedKey() {
                    return clone.getAccessTokenEncrypted();
                }

                @Override
                public void setEncryptedKey(String pEncryptedKey) {
                    clone.setAccessTokenEncrypted(pEncryptedKey);
                }
            });

            f = GSStorage.class.getDeclaredField("mRefreshToken");
            f.setAccessible(true);
            // Mirrors the access-token wrapper for the refresh token, bound to the clone.
            f.set(clone, new ProtectedResource("Google Storage refresh token") {
                @Override
                public String getKeyId() {
                    return clone.getRefreshTokenId();
                }

                @Override
                public void setKeyId(String pKeyId) {
                    clone.setRefreshTokenId(pKeyId);
                }

                @Override
                public String getEncryptedKey() {
                    return clone.getRefreshTokenEncrypted();
                }

                @Override
                public void setEncryptedKey(String pEncryptedKey) {
                    clone.setRefreshTokenEncrypted(pEncryptedKey);
                }
            });

            // Key ids are cleared first, so with pExcludeCreds the clone keeps no token ids and
            // no encrypted tokens. Otherwise ids and plain tokens are copied from this instance.
            clone.setAccessTokenId(EMPTY_STRING);
            clone.setRefreshTokenId(EMPTY_STRING);
            if (!pExcludeCreds) {
                clone.setAccessTokenId(getAccessTokenId());
                // The plain tokens are read from this instance's wrappers and set into the clone's
                // new wrappers, so the clone's beforeSave can encrypt them.
                clone.setAccessToken(getAccessToken());
                clone.setRefreshTokenId(getRefreshTokenId());
                clone.setRefreshToken(getRefreshToken());
            } else {
                // With pExcludeCreds the copy keeps no token material, and its plain tokens were
                // never set into the new wrappers.
                clone.setAccessTokenEncrypted(EMPTY_STRING);
                clone.setRefreshTokenEncrypted(EMPTY_STRING);
            }
            return clone;
        }
        catch (Exception e) {
            // Any failure, whether in reflection, the cast or the superclass clone, is logged and
            // yields null, so callers must expect a null result.
            LOGGER.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    @Override
    public void dispose(boolean pIsShared) {
        super.dispose(pIsShared);
    }

    public GSStorage() {
        super();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PROPERTY ACCESS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public GoogleCredentials.ServiceAccountCredentials getServiceAccountKey() {
        // May be null; GSPrivateKeyProvider treats null as having no service account credentials.
        return this.mServiceAccountKey;
    }

    public void setServiceAccountKey(GoogleCredentials.ServiceAccountCredentials pCreds) {
        this.mServiceAccountKey = pCreds;
    }

    @Override
    public String getDefaultHost() {
        // Standard host of the Cloud Storage API, used with the HTTPS port below.
        return "storage.googleapis.com";
    }

    @Override
    public int getDefaultPort() {
        return 443;
    }

    @Override
    public StorageE getType() {
        return StorageE.GOOGLE;
    }

    public String getProjectId() {
        return this.mProjectId;
    }

    public void setProjectId(String pProjectId) {
        final String oldValue = this.mProjectId;
        this.mProjectId = pProjectId;
        firePropertyChange(PROPERTY_PROJECT_ID, oldValue, pProjectId);
    }

    public boolean isAutoBrowse4Auth() {
        return this.mAutoBrowse4Auth;
    }

    public void setAutoBrowse4Auth(boolean pAutoBrowse4Auth) {
        final boolean oldValue = this.mAutoBrowse4Auth;
        this.mAutoBrowse4Auth = pAutoBrowse4Auth;
        firePropertyChange(PROPERTY_AUTO_BROWSE4AUTH, oldValue, pAutoBrowse4Auth);
    }

    public String getClientId() {
        return this.mClientId;
    }

    public void setClientId(String pClientId) {
        final String oldValue = this.mClientId;
        this.mClientId = pClientId;
        firePropertyChange(PROPERTY_CLIENT_ID, oldValue, pClientId);
    }

    public String getClientSecret() {
        return this.mClientSecret;
    }

    public void setClientSecret(String pClientSecret) {
        final String oldValue = this.mClientSecret;
        this.mClientSecret = pClientSecret;
        firePropertyChange(PROPERTY_CLIENT_SECRET, oldValue, pClientSecret);
    }
    
    public String getAccessToken() {
        // There is no plain-text field behind this getter; the value comes from the wrapper and is
        // available once afterLoad has decrypted it or a setter has put it there.
        return this.mAccessToken.getKey();
    }

    public void setAccessToken(String pAccessToken) {
        // The old value is read from the wrapper before it is overwritten, so the change event
        // carries both values.
        final String oldValue = this.mAccessToken.getKey();
        this.mAccessToken.setKey(pAccessToken);
        firePropertyChange(PROPERTY_ACCESS_TOKEN, oldValue, pAccessToken);
    }

    public String getAccessTokenId() {
        return this.mAccessTokenId;
    }

    public String getAccessTokenEncrypted() {
        return this.mAccessTokenEncrypted;
    }

    public void setAccessTokenId(String pAccessTokenId) {
        final String oldValue = this.mAccessTokenId;
        this.mAccessTokenId = pAccessTokenId;
        firePropertyChange(PROPERTY_ACCESS_TOKEN_ID, oldValue, pAccessTokenId);
    }

    public void setAccessTokenEncrypted(String pAccessTokenEncrypted) {
        final String oldValue = this.mAccessTokenEncrypted;
        this.mAccessTokenEncrypted = pAccessTokenEncrypted;
        firePropertyChange(PROPERTY_ACCESS_TOKEN_ENCRYPTED, oldValue, pAccessTokenEncrypted);
    }

    public String getRefreshToken() {
        return this.mRefreshToken.getKey();
    }

    public void setRefreshToken(String pRefreshToken) {
        // Same pattern as setAccessToken, applied to the refresh-token wrapper.
        final String oldValue = this.mRefreshToken.getKey();
        this.mRefreshToken.setKey(pRefreshToken);
        firePropertyChange(PROPERTY_REFRESH_TOKEN, oldValue, pRefreshToken);
    }

    public String getRefreshTokenId() {
        return this.mRefreshTokenId;
    }

    public String getRefreshTokenEncrypted() {
        return this.mRefreshTokenEncrypted;
    }

    public void setRefreshTokenId(String pRefreshTokenId) {
        final String oldValue = this.mRefreshTokenId;
        this.mRefreshTokenId = pRefreshTokenId;
        firePropertyChange(PROPERTY_REFRESH_TOKEN_ID, oldValue, pRefreshTokenId);
    }

    public void setRefreshTokenEncrypted(String pRefreshTokenEncrypted) {
        final String oldValue = this.mRefreshTokenEncrypted;
        this.mRefreshTokenEncrypted = pRefreshTokenEncrypted;
        firePropertyChange(PROPERTY_REFRESH_TOKEN_ENCRYPTED, oldValue, pRefreshTokenEncrypted);
    }

    public long getTokenExpiration() {
        return this.mTokenExpiration;
    }

    public void setTokenExpiration(long pTokenExpiration) {
        final long oldValue = this.mTokenExpiration;
        this.mTokenExpiration = pTokenExpiration;
        firePropertyChange(PROPERTY_TOKEN_EXPIRATION, oldValue, pTokenExpiration);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setAuthFromLogin(IRemoteHost.AuthProvider pAuthProvider) {
        // Login credentials are not copied into the storage.
        if (!(pAuthProvider instanceof GSAuthProvider)) {
            return;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // OAUTH2 HELPERS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    String getPackedOAuth2() {
        // Packs the six OAuth2 values in a fixed order: client id, client secret, project id,
        // access token, refresh token and expiration. GSTransferLocation uses the result as its
        // secret key and in its proxy endpoint.
        return GsTransferOAuth2.asOAuth2Packed(
            mClientId, mClientSecret, mProjectId, mAccessToken.getKey(), mRefreshToken.getKey(), mTokenExpiration);
    }

    OAuth2Rec getOAuth2Rec() {
        // Takes a snapshot of the same six values as getPackedOAuth2, which setOAuth2Rec can later
        // write back.
        return new OAuth2Rec(
            mClientId, mClientSecret, mProjectId, mAccessToken.getKey(), mRefreshToken.getKey(), mTokenExpiration);
    }

    void setOAuth2Rec(OAuth2Rec pRec) {
        // Each setter fires its own change event, so restoring a record fires six events; pRec
        // must not be null.
        setClientId(pRec.mClientId);
        setClientSecret(pRec.mClientSecret);
        setProjectId(pRec.mProjectId);
        setAccessToken(pRec.mAccessToken);
        setRefreshToken(pRec.mRefreshToken);
        setTokenExpiration(pRec.mTokenExpiration);
    }

    void revokeCredentials() {
        // Clears only the plain tokens and the expiration. Client id, secret and project id are
        // kept, and the token id and encrypted fields are not touched here.
        setAccessToken(EMPTY_STRING);
        setRefreshToken(EMPTY_STRING);
        setTokenExpiration(0);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // AUXILIARY CLASSES
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    static class OAuth2Rec {
        /**
         * Immutable holder of the six OAuth2 values; the private constructor means it is created
         * only inside GSStorage, through getOAuth2Rec.
         */
        private final String mClientId;
        private final String mClientSecret;
        private final String mProjectId;
        private final String mAccessToken;
        private final String mRefreshToken;
        private final long   mTokenExpiration;

        private OAuth2Rec(String pClientId, String pClientSecret, String pProjectId, String pAccessToken,
                String pRefreshToken, long pTokenExpiration) {
            super();
            this.mClientId = pClientId;
            this.mClientSecret = pClientSecret;
            this.mProjectId = pProjectId;
            this.mAccessToken = pAccessToken;
            this.mRefreshToken = pRefreshToken;
            this.mTokenExpiration = pTokenExpiration;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Joins every field with colons, including the leading and trailing ones. For example,
            // c, s, p, a, r and 5 give ":c:s:p:a:r:5:", and a null field appears as "null".
            sb.append(':').append(this.mClientId).append(':').append(this.mClientSecret).append(':')
                    .append(this.mProjectId).append(':').append(this.mAccessToken).append(':').append(this.mRefreshToken)
                    .append(':').append(String.valueOf(this.mTokenExpiration)).append(':');
            return sb.toString();
        }
    }
}
