/*
 * Supplies the private key of a Google service account to the remote-host login flow. The
 * constructor binds the provider to a GSStorage. validateCredentials reads that storage's service
 * account key and, if both the client email and the private key text are present, converts the key
 * with GsSessionFactory.privateKeyFromPkcs8 and caches it for getPrivateKey. The user, password,
 * identity and key-file getters all return null, and public-key auth is reported as off, so the
 * key reaches the provider only through the storage.
 */
package connection.google;

import solrafen.clouds.google.gs.GsSessionFactory;

import com.valrinex.ats.api.model.v1.ak.GoogleCredentials;

import java.security.PrivateKey;

import remote.IRemoteHost;

/**
 * Auth provider that supplies the private key of a Google service account.
 * <p>
 * Uses a private key from Google JSON key file.
 * 
 */
public class GSPrivateKeyProvider extends IRemoteHost.BaseAuthProvider {

    /**
     * Read again on each validateCredentials call, so a key set on the storage later is picked up;
     * never null, because the constructor rejects null.
     */
    private final GSStorage mStorage;
    /**
     * Null until validateCredentials succeeds.
     */
    private PrivateKey      mPrivateKey;

    public GSPrivateKeyProvider(GSStorage pStorage) {
        super();
        if (pStorage == null) {
            throw new IllegalArgumentException("Null storage not allowed");
        }
        this.mStorage = pStorage;
    }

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
        return null;
    }

    @Override
    public String getUser() {
        return null;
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
        return true;
    }

    @Override
    public boolean promptPassword() {
        return true;
    }

    @Override
    public boolean validateCredentials(IRemoteHost.LoginObserver pLo) throws Exception {
        final GoogleCredentials.ServiceAccountCredentials sac = this.mStorage.getServiceAccountKey();
        // Any missing piece returns false without touching mPrivateKey, so a key cached by an
        // earlier successful call stays.
        if ((sac == null) || (sac.getClientEmail() == null) || (sac.getPrivateKey() == null)) {
            return false;
        }
        // A failure in the conversion propagates as the declared exception and leaves the cached
        // key unchanged.
        this.mPrivateKey = GsSessionFactory.privateKeyFromPkcs8(sac.getPrivateKey());
        return true;
    }

    PrivateKey getPrivateKey() {
        return this.mPrivateKey;
    }
}
