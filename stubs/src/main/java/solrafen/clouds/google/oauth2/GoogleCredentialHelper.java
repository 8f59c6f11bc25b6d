/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.google.oauth2;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

/**
 * Makes Google OAuth2 credentials.
 */
public final class GoogleCredentialHelper {

    private GoogleCredentialHelper() {
    }

    /**
     * @param pTransport the transport the caller would use; the stand-in sends token requests to
     *            its own sign-in instead ({@link GoogleSignIn#createTokenTransport()}), never to
     *            Google.
     * @param pJsonFactory reads the token responses.
     * @param pClientId the installed application's client id.
     * @param pClientSecret its secret.
     * @return a credential without tokens yet.
     */
    public static GoogleCredential createCredentialForInstalledApp(HttpTransport pTransport, JsonFactory pJsonFactory,
            String pClientId, String pClientSecret) {
        return new GoogleCredential.Builder().setTransport(GoogleSignIn.createTokenTransport()).setJsonFactory(pJsonFactory)
                .setClientSecrets(pClientId, pClientSecret).build();
    }
}
