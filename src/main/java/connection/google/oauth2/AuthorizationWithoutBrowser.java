package connection.google.oauth2;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;

/**
 * The URL is not opened here. It is handed to the Swing receiver, which shows it in its dialog.
 */
public class AuthorizationWithoutBrowser extends AuthorizationCode4InstalledApp {

    //  ~ Constructor ----------------------------------------------------------------------

    /**
     * @param pFlow Authorization code flow to use to make the token request after the authorization granted.
     * @param pReceiver Receiver prompting the user for the code, or {@code null} to create one.
     */
    public AuthorizationWithoutBrowser( final AuthorizationCodeFlow pFlow, final SwingVerificationCodeReceiver pReceiver) {
        super(pFlow,pReceiver);
    }

    // ~ Methods ------------------------------------------------------------------------------------------------------

    @Override
    protected void browse( final String pUrl) {
        // The cast needs mReceiver to be a SwingVerificationCodeReceiver. Both the constructor
        // argument and createReceiver() ensure this.
        final SwingVerificationCodeReceiver receiver = (SwingVerificationCodeReceiver)mReceiver;
        receiver.setAuthorizationUrl(pUrl);

    }

    @Override
    protected VerificationCodeReceiver createReceiver() {
        return new SwingVerificationCodeReceiver();
    }

}
