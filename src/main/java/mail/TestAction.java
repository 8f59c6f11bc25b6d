/*
 * Validates the mail configuration, builds a test HTML message from the configured sender to that
 * same address, and sends it on a MailWorker in the background. While the worker runs, the action
 * is disabled and fires sendingTest true. A listener on the worker then re-enables it and fires
 * false, showing an error dialog if the send failed and was not cancelled. The worker and mailConf
 * fields are shared with markCancelled and setMailConf.
 */
package mail;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.mail.Helper;
import com.valrinex.mail.MailService;
import com.valrinex.mail.MailServiceConfig;
import com.valrinex.mail.MailServiceImpl;
import com.jgoodies.validation.ValidationResult;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.MailWorker;

/** Sends a test e-mail through a background worker. */
public class TestAction extends AbstractAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestAction.class);

    /**
     * Fired as a false-to-true pair when a send starts and true-to-false when it ends, so
     * listeners can track whether a test is in progress.
     */
    public static final String PROPERTY_SENDING_TEST = "sendingTest";

    /** Mail configuration passed to UI. */
    private MailConf mailConf;

    /**
     * Replaced on each actionPerformed, so markCancelled reaches only the most recent send.
     */
    private MailWorker worker = null;

    /**
     * Creates the action for the given mail configuration.
     */
    public TestAction(MailConf mailConf) {
        super(Messages.getString("TestAction.name")); //$NON-NLS-1$
        this.mailConf = mailConf;
        putValue(Action.MNEMONIC_KEY, Messages.getMnemonic("TestAction.name.mnemonic")); //$NON-NLS-1$
    }

    /** @see AbstractAction#actionPerformed(ActionEvent) */
    @Override
    public void actionPerformed(ActionEvent evt) {
        ValidationResult result = null;
        if (mailConf != null) {
            result = new MailConfValidator().validate(mailConf);
        }
        // With no configuration the result stays null, and the action returns without showing any
        // dialog.
        if (result == null) {
            return;
        }
        if (result.hasErrors()) {
            JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), result.getMessagesText(),
                    Messages.getString("error.dialog.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
            return;
        }
        String fromAddress = mailConf.getFromAddress();
        // Credentials stay null unless the auth type is PASSWORD, so other auth types build the
        // config without a user or password.
        String authUser = null;
        String authPass = null;
        if (mailConf.getAuthType() == MailConf.Auth.PASSWORD) {
            authUser = mailConf.getAuthUser();
            authPass = mailConf.getAuthPass();
        }
        MailServiceConfig config = new MailServiceConfig(
                mailConf.getHost(), mailConf.getPort(),
                authUser, authPass, mailConf.getConnType());
        MailService service = new MailServiceImpl(config, null);
        MimeMessage message;
        try {
            // The from address is also the only recipient, so the test mail goes back to the
            // configured sender.
            message = Helper.createHtmlMail(
                    fromAddress,
                    new String[]{fromAddress},
                    Messages.getString("TestAction.mail.subject"),
                    Messages.getString("TestAction.mail.body"),
                    null, null);
            InternetAddress from = new InternetAddress(fromAddress);
            if (mailConf != null) {
                from.setPersonal(mailConf.getFromName());
                String replyTo = mailConf.getReplyTo();
                // A null or empty reply-to leaves the message's reply-to unset.
                if (replyTo != null && replyTo.length() > 0) {
                    message.setReplyTo(new Address[]{new InternetAddress(replyTo)});
                }
            }
            message.setFrom(from);
        } catch (Exception e) {
            // Any failure while building the message, such as an unparsable address, is logged and
            // shown. No worker is started and the action stays enabled.
            LOGGER.error(e.getLocalizedMessage(), e);
            JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(),
                    Messages.getMessage("TestAction.create-mail.error", e.getLocalizedMessage()),
                    Messages.getString("error.dialog.title"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        worker = new MailWorker(service, message);
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the "state" property change that reaches DONE is handled, and every other
                // worker event is ignored.
                if (worker.getState() == SwingWorker.StateValue.DONE && "state".equals(evt.getPropertyName())) {
                    try {
                        // A false result means the send failed. On a cancelled worker, get throws,
                        // and the catch below absorbs it, so no dialog appears.
                        if (!((Boolean) worker.get()) && !worker.isCancelled()) {
                            JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(),
                                    worker.getError(),
                                    Messages.getString("error.dialog.title"),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } catch (Exception e) {
                        // Failures while reading the worker result are ignored.
                    }
                    // Runs whatever the outcome, including when reading the result throws, so the
                    // action never stays disabled after the worker finishes.
                    setEnabled(true);
                    firePropertyChange(PROPERTY_SENDING_TEST, true, false);
                }
            }
        });
        // Disabled before execute so the action cannot start a second send while this one runs.
        setEnabled(false);
        firePropertyChange(PROPERTY_SENDING_TEST, false, true);
        worker.execute();
    }

    /** Requests the cancellation of this action, if engaged. */
    public void markCancelled() {
        // Before the first send there is no worker, and the call does nothing.
        if (worker != null) {
            worker.doCancel();
        }
    }

    /**
     * Defines the mail configuration bean passed to the UI.
     *
     * @param pMailConf the mail configuration used to test mail transmission
     */
    public void setMailConf(MailConf pMailConf) {
        this.mailConf = pMailConf;
    }

}
