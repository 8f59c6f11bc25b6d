/*
 * Checks a MailConf only when it is enabled. Each problem is recorded as an error tied to the
 * property it concerns, so one call can report several errors instead of stopping at the first.
 */
package mail;

import solrafen.frameworks.util.ValidationUtils;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;

public final class MailConfValidator implements Validator<MailConf> {

    /**
     * {@inheritDoc}
     *
     * Validates mail settings.
     */
    public ValidationResult validate (MailConf pMailConf) {
        ValidationResult result = new ValidationResult ();
        // A disabled configuration always yields an empty result, whatever its other fields hold.
        if (!pMailConf.isEnabled ()) {
            return result;
        }

        InternetAddress fromAddress = null;
        try {
            fromAddress = new InternetAddress (pMailConf.getFromAddress ());
        } catch (AddressException e) {
            result.addError (Messages.getMessage ("MailConfValidator.from-address.error", e.getLocalizedMessage ()),
                    MailConf.PROPERTY_FROM_ADDRESS);
        }

        // The sender name is checked only when the address parsed. A bad address therefore hides
        // any name error until the address is fixed.
        if (fromAddress != null) {
            try {
                fromAddress.setPersonal (pMailConf.getFromName ());
            } catch (UnsupportedEncodingException e) {
                result.addError (Messages.getMessage ("MailConfValidator.from-name.error", e.getLocalizedMessage ()),
                        MailConf.PROPERTY_FROM_NAME);
            }
        }

        // Reply-To is optional. Blank values are skipped, and only non-blank ones must parse.
        if (StringUtils.isNotBlank (pMailConf.getReplyTo ())) {
            try {
                new InternetAddress (pMailConf.getReplyTo ());
            } catch (AddressException e) {
                result.addError (Messages.getMessage ("MailConfValidator.reply-to.error", e.getLocalizedMessage ()),
                        MailConf.PROPERTY_REPLY_TO);
            }
        }

        // A user is required only for PASSWORD authentication. The password itself is not checked.
        if ((pMailConf.getAuthType () == MailConf.Auth.PASSWORD) && StringUtils.isBlank (pMailConf.getAuthUser ())) {
            result.addError (Messages.getString ("MailConfValidator.user.required"), MailConf.PROPERTY_AUTH_USER);
        }

        if (StringUtils.isBlank (pMailConf.getHost ())) {
            result.addError (Messages.getString ("MailConfValidator.host.required"), MailConf.PROPERTY_HOST);
        }

        // The error message always cites the range 0 to 65535.
        if (!ValidationUtils.isPortValid (pMailConf.getPort ())) {
            result.addError (
                    Messages.getMessage ("MailConfValidator.port.range", 0,
                            65535), MailConf.PROPERTY_PORT);
        }

        return result;
    }

}
