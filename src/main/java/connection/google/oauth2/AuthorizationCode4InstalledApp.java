package connection.google.oauth2;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Handler for Oauth 2 authorization of an <i>Installed Application</i> in
 * the google sense.
 *
 */
public abstract class AuthorizationCode4InstalledApp {

    // ~ Instance fields ----------------------------------------------------------------------------------------------

    /** Authorization code flow to use. */
    protected final AuthorizationCodeFlow mFlow;

    /** Verification code receiver to use. */
    protected final VerificationCodeReceiver mReceiver;

    // ~ Constructor --------------------------------------------------------------------------------------------------

    /**
     * @param pFlow Authorization code flow to use to make the token request after the authorization granted.
     * @param pReceiver How to authorize the request, or {@code null} to use {@link #createReceiver()}.
     */
    public AuthorizationCode4InstalledApp( final AuthorizationCodeFlow pFlow,
                                           final VerificationCodeReceiver pReceiver) {

        // The flow is required, so a null flow fails here instead of at the first token request.
        mFlow     = Preconditions.checkNotNull(pFlow);

        // createReceiver() runs from this constructor, before any subclass fields are initialised,
        // so overrides must not depend on them.
        mReceiver = pReceiver == null ? createReceiver() : pReceiver;
    }

    // ~ Methods ------------------------------------------------------------------------------------------------------

    protected abstract VerificationCodeReceiver createReceiver();

    /**
     * Authorizes the installed application to access user's protected data.
     *
     * @return token response, or {@code null} if no authorization code was received
     */
    public TokenResponse authorize() throws IOException {

        // The finally block stops the receiver on every exit: an empty code, a failed token
        // request, or an exception from the browser step.
        try {

            // The redirect URI is requested before the authorization URL is built because
            // receivers may prepare here; LocalServerReceiver starts its server and sets the state
            // value in this call.
            final String redirectUri = mReceiver.getRedirectUri();

            // The same redirectUri goes into the token request below, and the two must match.
            final AuthorizationCodeRequestUrl authorizationUrl =
                                                mFlow.newAuthorizationUrl().setRedirectUri(redirectUri);

            onAuthorization(authorizationUrl);

            // receive authorization code and exchange it for an access token
            final String code = mReceiver.waitForCode();

            // A null or empty code (cancellation or no answer) ends without a token request, so
            // the caller gets null.
            if (code == null || code.length() == 0) {
                return null;
            }
            // Ask mFlow to execute the request for an access token.
            final TokenResponse response = mFlow.newTokenRequest(code).setRedirectUri(redirectUri).execute();

            return response;

        } finally {
            mReceiver.stop();
        }
    }


    /**
     * Handles user authorization by redirecting to the OAuth 2.0 authorization server.
     * <p>
     * Default implementation is to call {@link #browse(String)} on the authorization URL.
     * Subclasses may override to provide optional parameters to the
     * authorization server, for example:
     * </p>
     * <pre>
     *   &#64;Override
     *   protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
     *     authorizationUrl.set("approval_prompt", "force");
     *   }
     * </pre>
     *
     * @param authorizationUrl Authorization URL
     */
    protected void onAuthorization( final AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
        browse(authorizationUrl.build());
    }

    /**
     * Browse to the specified Url.
     *
     * @param url URL to browse
     */
    protected abstract void browse(String url) throws IOException;
}
