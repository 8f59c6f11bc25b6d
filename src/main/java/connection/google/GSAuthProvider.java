/*
 * Authentication provider for Google Storage hosts that offers no user, password or key and
 * instead runs an OAuth2 authorization to build jets3t OAuth2Credentials. validateCredentials
 * chooses between automatic browser authorization and a Swing code prompt, runs OAuth2Authorizer
 * against the storage, and on success keeps credentials built from the storage's client ID,
 * refresh token, access token and expiry. GSHost later reads them through getCredentials when it
 * creates a session.
 */
package connection.google;

import connection.google.oauth2.OAuth2Authorizer;
import connection.storage.Storage;

import java.util.Date;

import org.jets3t.service.security.OAuth2Credentials;
import org.jets3t.service.security.OAuth2Tokens;

import remote.IRemoteHost;

/**
 * The OAuth2 provider used by GSHost
 * 
 */
public class GSAuthProvider extends IRemoteHost.BaseAuthProvider {

    // Fields
    private final GSStorage mStorage;
    /**
     * Null until validateCredentials reaches the end; each such call replaces it.
     */
    private OAuth2Credentials mCredentials;

    /**
     * @param pStorage The storage, must not be null
     */
    public GSAuthProvider(GSStorage pStorage) {
        if (pStorage == null) {
            throw new IllegalArgumentException("Null storage not allowed");
        }
        mStorage = pStorage;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#getIdentity()
     */
    @Override
    public String getIdentity() {
        // With OAuth2 there is no SSH-style identity, key path, password or user, so these getters
        // return null and isPublicKeyAuth returns false.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#getKeyFilePath()
     */
    @Override
    public String getKeyFilePath() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#getPass()
     */
    @Override
    public String getPass() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#getUser()
     */
    @Override
    public String getUser() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#isPublicKeyAuth()
     */
    @Override
    public boolean isPublicKeyAuth() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#isRememberLogin()
     */
    @Override
    public boolean isRememberLogin() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#maybePromptForPassphrase()
     */
    @Override
    public boolean maybePromptForPassphrase() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#promptPassword()
     */
    @Override
    public boolean promptPassword() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see remote.IRemoteHost.AuthProvider#validateCredentials(remote.IRemoteHost.LoginObserver)
     */
    @Override
    public boolean validateCredentials(IRemoteHost.LoginObserver pObs) throws Exception {
        // Automatic mode needs both a usable browser and the storage's auto-browse flag; otherwise
        // a GSAuthAction is created for a dialog prompt, while in automatic mode authAction stays
        // null when passed to authorize.
        boolean browseAuto = OAuth2Authorizer.canUseBrowser() && mStorage.isAutoBrowse4Auth();
        GSAuthAction authAction = null;
        // In automatic mode a missing project ID is asked for first, and a false answer ends
        // validation with false.
        if (browseAuto && Storage.nullOrEmpty(mStorage.getProjectId())) {
            if (!promptProjectId(mStorage)) {
                return false;
            }
        } else if (!browseAuto) {
            authAction = new GSAuthAction(mStorage);
        }

        OAuth2Authorizer oauth2 = new OAuth2Authorizer(mStorage);
        // The current OAuth2 record is kept so the catch below can put it back if authorize
        // throws.
        GSStorage.OAuth2Rec rec = mStorage.getOAuth2Rec();

        try {
            oauth2.authorize(authAction);
        } catch (Exception e) {
            // restore the previous OAuth2 state on failure
            mStorage.setOAuth2Rec(rec);
            throw e;
        }
        
        // Even when authorize returns normally, a missing project ID or a refresh token that is
        // empty after trimming (so whitespace-only counts as empty) gives false without touching
        // mCredentials.
        if (Storage.nullOrEmpty(mStorage.getProjectId())) {
            return false;
        }
        
        String refreshToken = mStorage.getRefreshToken();
        if (refreshToken != null) {
            refreshToken = refreshToken.trim();
        }
        if (Storage.nullOrEmpty(refreshToken)){
            return false;
        }

        // The client secret comes from the authorizer's loaded client secrets and the client ID
        // from the storage; the third argument is a fixed label.
        mCredentials = new OAuth2Credentials(mStorage.getClientId(), oauth2.getClientSecrets().getDetails()
                .getClientSecret(), "GSAuthProvider", refreshToken);
        
        // The credentials are seeded with the stored access token and its expiry, which the
        // storage holds as epoch milliseconds.
        mCredentials.setOAuth2Tokens(new OAuth2Tokens(mStorage.getAccessToken(), refreshToken, new Date(mStorage
                .getTokenExpiration())));

        return !Storage.nullOrEmpty(refreshToken);
    }

    OAuth2Credentials getCredentials() {
        return mCredentials;
    }
    
    static boolean promptProjectId(GSStorage pStorage){
        return true;
    }
    
}
