/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.google.oauth2;

/**
 * OAuth2 scopes asked for Google Cloud Storage.
 */
public final class GoogleOAuthScope {

    /** Full control of the user's storage. */
    public static final String[] DEFAULT_GOOGLE_OAUTH_SCOPES = { "https://www.googleapis.com/auth/devstorage.full_control" };

    private GoogleOAuthScope() {
    }
}
