package connection.google.oauth2;

import java.io.IOException;

/**
 * Abstract interface for the verification code receiver. Implement the interface if you want to intercept the
 * verification code from the redirect URL in a different way.
 *
 */
interface VerificationCodeReceiver {

    /**
     * Callback URL for verifying OAuth flow.
     *
     * <p>Example:</p>
     *
     * <ul>
     * <li>Installed application with string scheme: {@code urn:ietf:wg:oauth:2.0:oob}</li>
     * <li>Native client web receiver: {@code http://localhost:8080/}</li>
     * </ul>
     *
     * @return URL
     */
    String getRedirectUri() throws IOException;

    /**
     * Waits for the verification code.
     *
     * @return verification code or {@code null} for none
     */
    String waitForCode() throws IOException;

    /**
     * Frees acquired resources (such as socket ports).
     */
    void stop() throws IOException;
}
