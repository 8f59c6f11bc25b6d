/*
 * Runs the installed-application OAuth 2.0 grant through the Google API client and keeps the
 * outcome in a GSStorage. authorize loads the client secrets from a file or the classpath and
 * rebuilds a credential from the stored tokens. Only when no refresh token is stored does it run
 * an interactive grant through AuthorizationWithBrowser or AuthorizationWithoutBrowser. The new
 * token is checked against the tokeninfo endpoint before the tokens and expiry are written back.
 * The transport and JSON factory are shared static instances, and mClientSecrets is set by each
 * authorize call and read by validateTokenInfo.
 */
package connection.google.oauth2;

import solrafen.clouds.google.oauth2.GoogleCredentialHelper;
import solrafen.clouds.google.oauth2.GoogleOAuthScope;
import solrafen.frameworks.util.ProductInfo;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Tokeninfo;

import connection.google.GSStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

/**
 * Utility class to handle the OAuth 2.0 process.
 */
public class OAuth2Authorizer {

    // ~ Static fields/initializers -----------------------------------------------------------------------------------

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger( OAuth2Authorizer.class );

    /** Application name. */
    public static final String APPLICATION_NAME;

    /**
     * Property that can be set by the developer to enforce not-use
     * of the authorization code that depends on a browser invocation.
     * <p>Must be {@code true} if set, any other value
     * causes it to be ignored.</p>
     */
    public static final String AUTH_DISABLE_USE_BROWSER_PROP =
                                    "connections.auth.can-browse.disabled";

    /** Forces the default authorization handler to not use a browser. */
    public static final boolean AUTH_USE_BROWSER_DISABLED =
                                    Boolean.getBoolean(AUTH_DISABLE_USE_BROWSER_PROP);

    /** Filename for the google client secrets. */
    private static final String GS_CLIENT_SECRET_FILE_NAME = "gs_client_secrets.json"; //NON-NLS

    /** Global instance of the {@link HttpTransport}. */
    private static final HttpTransport HTTP_TRANSPORT;

    /** Global instance of the JSON factory. */
    private static final JsonFactory JSON_FACTORY;

    static {
        final ProductInfo nfo = Environment.getProductInfo();
        // Environment may supply no product info, and a fixed name is used then;
        // LocalServerReceiver.loadHtml also puts this name on the callback page.
        APPLICATION_NAME =  nfo == null ? "SolrafenScp" : nfo.getName();
        HTTP_TRANSPORT = new NetHttpTransport();
        JSON_FACTORY = new JacksonFactory();
    }

    // ~ Methods ------------------------------------------------------------------------------------------------------

    public static boolean canUseBrowser() {
        // Boolean.getBoolean is true only when the property text equals "true", ignoring case, so
        // any other value leaves the browser allowed.
        if (AUTH_USE_BROWSER_DISABLED) {
            return false;
        }
        // Runtimes whose version string starts with 1.5 are rejected before the reflective probe,
        // since java.awt.Desktop does not exist there.
        if (System.getProperty("java.version").startsWith("1.5")) { // $NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        try {
            // Desktop is reached by reflection, so this class has no compile-time link to it; a
            // missing class or method, or a headless failure from getDesktop, ends in the catch
            // below and yields false.
            Class<?> clzz = Class.forName("java.awt.Desktop");
            Method m = clzz.getMethod("isDesktopSupported",(Class<?>[])null);
            final Boolean isDesktopSupported = (Boolean) m.invoke(null,(Object[])null);
            if (!isDesktopSupported) {
                return false;
            }
            m = clzz.getMethod("getDesktop",(Class<?>[])null);
            final Object desktop = m.invoke(null,(Object[])null);

            final Class<?> actClzz = Class.forName("java.awt.Desktop$Action");
            final Method valueOf = actClzz.getMethod("valueOf", String.class);
            // Gets the Desktop.Action.BROWSE constant by name, the reflective form of the check
            // that AuthorizationWithBrowser.browse makes directly.
            final Object   browse = valueOf.invoke(null, "BROWSE");

            m = clzz.getMethod("isSupported",actClzz);

            final Boolean isSupported = (Boolean) m.invoke(desktop,browse);
            if (isSupported ) {
                return true;
            }
            return false;
        } catch (final Throwable t) {
            // Catches Throwable, not just Exception, so linkage errors also only disable the
            // browser path.
            return false;
        }
    }

    private static InputStream getClientSecretInputStream() {
        // Search order: a file whose path is the value of the system property keyed by the secrets
        // file name, then a classpath resource at the root, then one relative to GSStorage's
        // package. Returns null when none exists, and the caller closes the stream.
        final String prop = System.getProperty(GS_CLIENT_SECRET_FILE_NAME);
        if (prop != null) {
            final File f = new File(prop);
            if (f.exists()) {
                try {
                    return new FileInputStream(f);
                } catch (final IOException io) {
                    // An unreadable file is only logged, and the search goes on to the classpath.
                    LOGGER.warn("Unable to open <" +
                                f.getAbsolutePath() +
                                "> for reading.");
                }
            }
        }
        final InputStream result = GSStorage.class.getResourceAsStream( '/'+
                                                                        GS_CLIENT_SECRET_FILE_NAME);
        if (result != null) {
            return result;
        }
        return GSStorage.class.getResourceAsStream(GS_CLIENT_SECRET_FILE_NAME);
    }

    private static boolean nullOrEmpty( final String pVal) {
        return pVal == null || pVal.length() == 0;
    }

    // ~ Instance fields ----------------------------------------------------------------------------------------------

    /** To store credentials. */
    private final GSStorage mStorage;

    /** Client secrets loaded from the Json client secret file. */
    private GoogleClientSecrets mClientSecrets;


    // ~ Constructor --------------------------------------------------------------------------------------------------

    public OAuth2Authorizer( final GSStorage pStorage ) {
        // Storage is required because authorize reads and writes the client ID, secret and tokens
        // through it.
        if (pStorage == null) {
            throw new IllegalArgumentException("Null storage not allowed."); // NON-NLS-N
        }
        this.mStorage = pStorage;
    }

    // ~ Methods ------------------------------------------------------------------------------------------------------

    public GoogleClientSecrets getClientSecrets() {
        // Null until authorize has loaded the secrets; each call replaces it.
        return mClientSecrets;
    }

    private void shutdownTransport(final GoogleCredential pCreds ) {
        if ( pCreds == null ) {
            return ;
        }
        // Only an ApacheHttpTransport is shut down; any other transport is left untouched.
        if ( pCreds.getTransport() instanceof ApacheHttpTransport ) {
            final ApacheHttpTransport transport = (ApacheHttpTransport)pCreds.getTransport();
            transport.shutdown();
        }
    }

    /**
    * Authorizes the installed application to access user's protected data.
    *
    * @param pReceiver Receiver prompting for the code, or {@code null} to use a browser when possible.
    * @throws IOException If the authorization fails.
    * @throws GeneralSecurityException If an invalid token was received.
    */
    public void authorize(final SwingVerificationCodeReceiver pReceiver) throws IOException, GeneralSecurityException {

        final InputStream is =  getClientSecretInputStream();

        // A missing secrets file is a setup error and raises IllegalStateException, not
        // IOException.
        if ( is == null ) {
           LOGGER.error("Could not find json client definition (" + GS_CLIENT_SECRET_FILE_NAME +")." ); // NON-NLS-1$ //$NON-NLS-2$
           throw new IllegalStateException("Could not find json client definition"); // $NON-NLS-1S
        }

        try {
          // load client secrets
          mClientSecrets =
              GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(is));
        } finally {
            // Close errors are swallowed so that they cannot hide a load error from the try block.
            try {
                is.close();
            } catch (final Exception e) {
                // Ignore
            }

        }

        if (mClientSecrets != null &&
            !nullOrEmpty(mClientSecrets.getDetails().getClientId()) &&
            !nullOrEmpty(mClientSecrets.getDetails().getClientSecret())) {

            // Whenever the loaded client ID differs from the stored one, the stored ID and secret
            // are replaced and both tokens cleared, so the empty refresh token below forces a new
            // interactive grant.
            if (!mClientSecrets.getDetails().getClientId().equals(mStorage.getClientId())) {
                // client credentials got changed
                mStorage.setClientId(mClientSecrets.getDetails().getClientId());
                mStorage.setClientSecret(mClientSecrets.getDetails().getClientSecret());
                mStorage.setAccessToken(null);
                mStorage.setRefreshToken(null);
            }

            // The credential starts from the stored tokens and expiry, so a stored refresh token
            // skips the interactive grant below.
            final GoogleCredential credential =
                          GoogleCredentialHelper.createCredentialForInstalledApp( HTTP_TRANSPORT,
                                                                                  JSON_FACTORY,
                                                                                  mClientSecrets.getDetails().getClientId(),
                                                                                  mClientSecrets.getDetails().getClientSecret()
                                                                                 )
                                                 .setAccessToken(mStorage.getAccessToken())
                                                 .setRefreshToken(mStorage.getRefreshToken())
                                                 .setExpirationTimeMilliseconds(mStorage.getTokenExpiration());

            if (nullOrEmpty(credential.getRefreshToken())) {
                final GoogleAuthorizationCodeFlow flow =
                          new GoogleAuthorizationCodeFlow.Builder(credential.getTransport(),
                                                                  JSON_FACTORY,
                                                                  mClientSecrets,
                                                                  Arrays.asList(GoogleOAuthScope.DEFAULT_GOOGLE_OAUTH_SCOPES))
                                                         .build();

                // Example: a null receiver on a host whose desktop cannot browse gives false, so
                // AuthorizationWithoutBrowser creates its own SwingVerificationCodeReceiver and
                // the user pastes the code by hand.
                final boolean withBrowser = pReceiver == null && canUseBrowser();

                final AuthorizationCode4InstalledApp authorizer =
                                        withBrowser
                                          ? new AuthorizationWithBrowser(flow)
                                          : new AuthorizationWithoutBrowser(flow, pReceiver);
                // Blocks until a code arrives, the user cancels or the wait ends; the receiver is
                // stopped inside authorize.
                final TokenResponse result = authorizer.authorize();
                // Null means that no code was received, as after a cancelled dialog; nothing is
                // stored and no exception is raised.
                if ( result == null ) {
                    return;
                }

                // Copies the access token, refresh token and expiry from the response into the
                // credential before it is validated.
                credential.setFromTokenResponse(result);

                // On a mismatch validateTokenInfo has already cleared the credential's tokens, and
                // storage keeps its old values.
                if (!validateTokenInfo(credential)) {
                    throw new GeneralSecurityException("An invalid token was received.");
                }

                // Stored only after validation succeeds, so storage never holds a token issued for
                // another client.
                mStorage.setAccessToken(credential.getAccessToken());
                mStorage.setRefreshToken(credential.getRefreshToken());
                mStorage.setTokenExpiration(credential.getExpirationTimeMilliseconds());

            }

            shutdownTransport(credential);

        } else {
            // Reached when no secrets were loaded, or the loaded secrets lack a client ID or
            // secret.
            throw new IllegalStateException("No Client ID definition found."); // $NON-NLS-1S
        }
    }

    /**
     * Needs mClientSecrets to be loaded, which authorize does before calling it.
     */
    private boolean validateTokenInfo( final Credential pCredential) throws IOException {
        LOGGER.debug("Validating access token"); // NON-NLS
        final Oauth2 oauth2 = new Oauth2.Builder(pCredential.getTransport(),
                                                 JSON_FACTORY,
                                                 pCredential)
                                             .setApplicationName(APPLICATION_NAME)
                                             .build();
        // A network call on the credential's own transport; its failures reach the caller of
        // authorize as IOException.
        final Tokeninfo tokeninfo =
                    oauth2.tokeninfo().setAccessToken(pCredential.getAccessToken()).execute();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(tokeninfo.toPrettyString());
        }
        if (!tokeninfo.getAudience().equals(mClientSecrets.getDetails().getClientId())) {
            LOGGER.error("ERROR: audience does not match our client ID! " +
                         "Invalidating credentials.)"); // NON-NLS
            // Clears both tokens on the credential so that it cannot be used further; authorize
            // turns the false result into GeneralSecurityException.
            pCredential.setAccessToken(null);
            pCredential.setRefreshToken(null);
            return false;
        }

        return true;
    }

}
