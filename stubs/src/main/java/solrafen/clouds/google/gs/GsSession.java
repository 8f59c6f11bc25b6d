/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.google.gs;

import solrafen.clouds.google.oauth2.GoogleSignIn;
import solrafen.clouds.storage.LocalFolderSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;

import java.security.PrivateKey;

import org.jets3t.service.security.OAuth2Credentials;

/**
 * Google Cloud Storage session over the stand-in's local folder (see {@link LocalFolderSession}),
 * scheme "gs". Logs in with OAuth2 client credentials (which must match the stand-in sign-in's
 * secrets file when there is one, see {@link GoogleSignIn}) or with a service account's e-mail and
 * private key.
 */
public class GsSession extends LocalFolderSession {

    private final OAuth2Credentials mCredentials;
    private final String mClientEmail;
    private final PrivateKey mPrivateKey;
    private final GsServiceConfig mServiceConfig = new GsServiceConfig();

    /**
     * @param pCredentials OAuth2 client and tokens.
     */
    public GsSession(OAuth2Credentials pCredentials) {
        super("gs");
        mCredentials = pCredentials;
        mClientEmail = null;
        mPrivateKey = null;
    }

    /**
     * @param pClientEmail the service account.
     * @param pPrivateKey its key.
     */
    public GsSession(String pClientEmail, PrivateKey pPrivateKey) {
        super("gs");
        mCredentials = null;
        mClientEmail = pClientEmail;
        mPrivateKey = pPrivateKey;
    }

    public GsServiceConfig getServiceConfig() {
        return mServiceConfig;
    }

    @Override
    protected GsServiceConfig getConfig() {
        return mServiceConfig;
    }

    @Override
    protected void checkCredentials() throws BrowseException {
        if (mCredentials != null) {
            requireCredentials(mCredentials.getClientId(), mCredentials.getClientSecret());
            if (!GoogleSignIn.isKnownClient(mCredentials.getClientId(), mCredentials.getClientSecret())) {
                throw new BrowseException(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, "Unknown OAuth2 client");
            }
        } else if (mClientEmail == null || mClientEmail.trim().isEmpty() || mPrivateKey == null) {
            throw new BrowseException(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, "Missing service account credentials");
        }
    }
}
