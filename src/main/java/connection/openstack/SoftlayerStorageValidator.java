/*
 * Checks a SoftlayerStorage before use, adding to the base validation result a required-field
 * error for each of a bad auth endpoint, an empty login id and an empty login key. An endpoint
 * passes only if it is non-blank, parses as a URI and is absolute.
 */
package connection.openstack;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.storage.Storage;
import connection.storage.StorageValidator;

import java.net.URI;

public class SoftlayerStorageValidator extends StorageValidator {

    static boolean isValidAuthEndpoint(String pUri) {
        // Blank text fails before parsing.
        if (pUri == null || pUri.trim().isEmpty()) {
            return false;
        }
        URI authEndpoint = null;
        try {
            authEndpoint = new URI(pUri);
        } catch (Exception e) {
            return false;
        }
        // An absolute URI has a scheme, so a bare path such as /auth/v1.0 fails even though it
        // parses.
        if (!authEndpoint.isAbsolute()) {
            return false;
        }

        return true;
    }

    @Override
    public ValidationResult validate(Storage pStorage) {
        ValidationResult result = super.validate(pStorage);
        SoftlayerStorage storage = (SoftlayerStorage)pStorage;

        if (!isValidAuthEndpoint(storage.getAuthEndpoint())) {
            // The message is keyed by the property name authEndpoint so it can be tied to that
            // field.
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR, SoftlayerStorage.PROPERTY_AUTH_ENDPOINT));
        }

        // Login id and key are checked by length only, so a value made of spaces passes.
        if (pStorage.getLoginId().length() == 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR, "loginId"));
        }
        if (pStorage.getLoginKey().length() == 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR, "loginKey"));
        }
        return result;
    }
}
