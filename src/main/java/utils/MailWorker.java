/*
 * Sends one MIME message through a MailService on a SwingWorker background thread and records a
 * readable error message when sending fails. doCancel sets a flag before cancelling the worker, so
 * a failure caused by the cancellation is neither logged nor kept in the error field. The worker's
 * Boolean result is true after a successful send or after any failure that happened once
 * cancelled, and false for a failure without cancellation.
 */
package utils;

import com.valrinex.mail.MailService;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A swing worker that sends an email message in the background. The task can be cancelled with
 * {@link #doCancel()}; errors that occur after a cancellation are not reported.
 */
public class MailWorker extends SwingWorker<Boolean, String>
{
    /**
     * The logger for this class
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(MailWorker.class);

    /**
     * Stays null after a successful send or a cancelled one; getError is meaningful only once the
     * worker has finished.
     */
    private String error = null;

    /**
     * The message to send.
     */
    private MimeMessage message;

    /**
     * The mail service
     */
    private MailService service;

    /**
     * Set when the task has been cancelled
     */
    private volatile boolean mCancelled;

    public MailWorker(MailService service, MimeMessage message)
    {
        this.service = service;
        this.message = message;
    }

    public void doCancel()
    {
        // The flag is set before cancel(true) interrupts the worker, so a send that fails because
        // of the interrupt already sees it and is not reported.
        mCancelled = true;
        cancel(true);
    }

    protected Boolean doInBackground() throws Exception
    {
        try
        {
            // Only messaging exceptions are caught below; any other exception propagates out of
            // doInBackground and is held by SwingWorker for get() to rethrow.
            service.send(message);
        }
        catch (AuthenticationFailedException e)
        {
            // Authentication failures get their own message with no details from the exception,
            // while other messaging failures below include the exception's localized message.
            if (!mCancelled)
            {
                error = Messages.getString("MailWorker.email.send.auth.error");
                LOGGER.error(error, e);
            }
            // a failure after cancellation is not treated as an error
            return mCancelled;
        }
        catch (MessagingException e)
        {
            if (!mCancelled)
            {
                error = Messages.getMessage("MailWorker.email.send.error", e.getLocalizedMessage());
                LOGGER.error(error, e);
            }
            return mCancelled;
        }
        // Reached only when send returns normally.
        return true;
    }

    public String getError()
    {
        return error;
    }
}
