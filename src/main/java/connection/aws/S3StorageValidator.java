/*
 * Checks an S3 storage configuration on top of whatever the base validator reports. It adds a
 * required-field error for an empty host, login id or login key, and for the port either a
 * required error or a range error.
 */
package connection.aws;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.storage.Storage;
import connection.storage.StorageValidator;

public class S3StorageValidator extends StorageValidator {

    /**
     * @see StorageValidator#validate(Storage)
     */
    @Override
    public ValidationResult validate(Storage pStorage) {
        // Starts from the base result so the S3 checks add to the shared checks rather than
        // replace them.
        ValidationResult result = super.validate(pStorage);
        
        // Each message key names the property, and the views set the same keys on their bound
        // fields so the error can be matched to that field.
        if (pStorage.getHost().length() == 0) {
            result.add(new SimpleValidationMessage(
                    ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR,
                    "host"));
        }
        
        if (pStorage.getLoginId().length() == 0) {
            result.add(new SimpleValidationMessage(
                    ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR,
                    "loginId"));
        }
        
        if (pStorage.getLoginKey().length() == 0) {
            result.add(new SimpleValidationMessage(
                    ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR,
                    "loginKey"));
        }
        
        //
        // A port value of -1 means no port was entered
        if (pStorage.getPort() == -1) {
            result.add(new SimpleValidationMessage(
                    ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR,
                    "port"));
        } else if (pStorage.getPort() < 0 ||
                pStorage.getPort() > 65535) {
            // Any other negative value, or one above 65535, gets a range error instead; for
            // example 70000 falls here, while -1 never does.
            result.add(new SimpleValidationMessage(
                    ValidationMessages.ERR_PORT_RANGE,
                    Severity.ERROR,
                    "port"));
        }

        return result;
    }

}
