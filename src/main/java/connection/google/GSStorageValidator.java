/*
 * Adds Google-specific errors to the superclass's validation result: the host must be non-empty,
 * the port must be set and within 0 to 65535, and the project id must be non-empty.
 */
package connection.google;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.storage.Storage;
import connection.storage.StorageValidator;

public class GSStorageValidator extends StorageValidator {

    @Override
    public ValidationResult validate(Storage pStorage) {
        ValidationResult result = super.validate(pStorage);

        if (pStorage.getHost().length() == 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "host"));
        }
        // -1 is reported as a missing port, while any other value outside the range gets a range
        // error. For example, 70000 or -5 each produce ERR_PORT_RANGE.
        if (pStorage.getPort() == -1) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "port"));
        }
        else if (pStorage.getPort() < 0 || pStorage.getPort() > 65535) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR, "port"));
        }

        // pStorage must be a GSStorage, or the cast throws ClassCastException.
        GSStorage gs = (GSStorage)pStorage;
        if (gs.getProjectId().length() == 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "projectId"));
        }

        return result;
    }
}
