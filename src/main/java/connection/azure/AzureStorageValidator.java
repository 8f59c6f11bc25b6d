/*
 * Checks an Azure storage entry on top of the StorageValidator checks. It adds required-field
 * errors for host, loginId, loginKey and port, and a range error for the port. Each message is
 * keyed by the property name, and the views tag their fields with the same keys.
 */
package connection.azure;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.storage.Storage;
import connection.storage.StorageValidator;

public class AzureStorageValidator extends StorageValidator {

    /**
     * Each blank credential adds its own error, so a missing loginId and a missing loginKey are
     * both reported in one pass.
     */
    protected void validateStorageLogin(Storage pStorage, ValidationResult result) {
        if (Storage.nullOrEmpty(pStorage.getLoginId())) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "loginId"));
        }
        if (Storage.nullOrEmpty(pStorage.getLoginKey())) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "loginKey"));
        }
    }

    @Override
    public ValidationResult validate(Storage pStorage) {
        ValidationResult result = super.validate(pStorage);
        if (pStorage.getHost().length() == 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "host"));
        }
        validateStorageLogin(pStorage, result);
        // -1 means no port was set and is reported as missing. Any other value outside 0..65535,
        // e.g. 70000 or -5, gets the range error, so at most one port message is added.
        if (pStorage.getPort() == -1) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "port"));
        } else if (pStorage.getPort() < 0 || pStorage.getPort() > 65535) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR, "port"));
        }
        return result;
    }
}
