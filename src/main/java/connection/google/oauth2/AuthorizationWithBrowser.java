package connection.google.oauth2;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.common.base.Preconditions;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the system browser and receives the redirect on a local loopback server. Without a given
 * receiver, a LocalServerReceiver is created.
 */
public class AuthorizationWithBrowser extends AuthorizationCode4InstalledApp{

    // ~ Static fields/initializers -----------------------------------------------------------------------------------

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger( AuthorizationWithBrowser.class );

    // ~ Constructor --------------------------------------------------------------------------------------------------

    /**
     * Create an authentication that will use a browser to complete the authorization.
     *
     * @param pFlow Authorization code flow to use to make the token request after the authorization granted.
     */
    public AuthorizationWithBrowser( final AuthorizationCodeFlow pFlow) {
        // A null receiver makes the base constructor call createReceiver().
        this(pFlow, null);
    }

    /**
     * @param pFlow Authorization code flow to use to make the token request after the authorization granted.
     * @param pReceiver How to authorize the request.
     */
    public AuthorizationWithBrowser( final AuthorizationCodeFlow pFlow,
                                     final LocalServerReceiver pReceiver) {
        super(pFlow, pReceiver);
    }

    // ~ Methods ------------------------------------------------------------------------------------------------------

    @Override
    protected VerificationCodeReceiver createReceiver() {
        return new LocalServerReceiver();
    }

    @Override
    protected void onAuthorization( final AuthorizationCodeRequestUrl pAuthorizationUrl) throws IOException {
        if (mReceiver instanceof LocalServerReceiver) {
            // getRedirectUri() has already run here, so the receiver's state is set. The callback
            // handler rejects requests whose state differs.
            pAuthorizationUrl.setState(((LocalServerReceiver) mReceiver).getState());
        }
        super.onAuthorization(pAuthorizationUrl);
    }

    @Override
    protected void browse( final String pUrl) throws IOException {
        Preconditions.checkNotNull(pUrl);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Opening browser at " + "[" + pUrl + "]"); //NON-NLS
        }

        // When the desktop or its BROWSE action is unsupported, nothing is opened and no error is
        // raised. The receiver then waits until its timeout.
        if ( Desktop.isDesktopSupported()) {
            final Desktop desktop = Desktop.getDesktop();
            if ( desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(URI.create(pUrl));
            }
        }
    }
}
