/*
 * Collects the authorization code by hand. The URL given to setAuthorizationUrl is shown in a
 * read-only field and copied to the clipboard, and the user pastes the code into an input dialog.
 * The dialog always runs on the Swing event thread, directly or through invokeAndWait, and its
 * result is read after it closes. stop has nothing to release.
 */
package connection.google.oauth2;

import solrafen.frameworks.ui.layout.VerticalLayout;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verification code receiver that prompts a dialog that contains the authorization URL
 * and asks for the verification code.
 *
 */
public class SwingVerificationCodeReceiver implements VerificationCodeReceiver {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger( SwingVerificationCodeReceiver.class );

    private String mAuthorizationUrl;

    // ~ Methods ------------------------------------------------------------------------------------------------------

    @Override
    public final String getRedirectUri() {
        // The out-of-band redirect value: no local server listens, so the user is shown the code
        // and pastes it into the dialog.
        return "urn:ietf:wg:oauth:2.0:oob"; //$NON-NLS-1$
    }

    public void setAuthorizationUrl( final String pUrl) {
        this.mAuthorizationUrl = pUrl;
    }
    public final String getAuthorizationUrl() {
        return mAuthorizationUrl;
    }

    @Override
    public String waitForCode() {
        final JPanel panel = new JPanel(new VerticalLayout());
        panel.add(new JLabel("The following URL was copied to your clipboard."));
        panel.add(new JLabel("Please open your web browser and paste it in the addresss bar."));
        final JTextField tf = new JTextField(mAuthorizationUrl);
        tf.setEditable(false);
        tf.selectAll();
        // copy() copies only the selected text, so selectAll must come first for the whole URL to
        // reach the clipboard.
        tf.copy();
        panel.add(tf);
        panel.add(new JLabel("After giving your consent, please"));
        panel.add(new JLabel("paste below the received authorization code."));

        final ShowBasicDialog4Code dlg  = new ShowBasicDialog4Code("Google Authorization", panel);

        // Runs the dialog directly when already on the event thread, because invokeAndWait throws
        // if called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            dlg.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(dlg);
            } catch (final Throwable e){
                Throwable e1 = e;
                // invokeAndWait wraps failures from the dialog in InvocationTargetException, so
                // the cause is unwrapped before it is logged and rethrown unchecked.
                if (e1 instanceof InvocationTargetException) {
                    e1 = e1.getCause();
                }
                LOGGER.error("Failed to receive authorization code: " + e1, e1); // NON-NLS
                throw new IllegalStateException(e1);
            }
        }
        // Null when the user cancels; AuthorizationCode4InstalledApp.authorize treats that, like
        // an empty string, as no code.
        return dlg.mCode;
    }

    @Override
    public void stop() {
    }

    class ShowBasicDialog4Code implements Runnable {

        private final String     mTitle;
        private final JPanel     mPanel;
        private String       mCode;

        ShowBasicDialog4Code(final String pTitle,
                             final JPanel pPanel) {
            this.mTitle = pTitle;
            this.mPanel = pPanel;
        }

        // ~ Methods --------------------------------------------------------------------------------------------------------

        @Override
        public void run() {
            // showInputDialog returns the typed text, or null on cancel or close.
            mCode =  JOptionPane.showInputDialog(null,
                                                 mPanel,
                                                 mTitle,
                                                 JOptionPane.PLAIN_MESSAGE);

        }
    }
}
