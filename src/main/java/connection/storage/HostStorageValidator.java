package connection.storage;

import com.jgoodies.validation.ValidationResult;

/**
 * Validation for {@link HostStorage} when creating or editing the basic Storage attributes.
 */
public class HostStorageValidator extends StorageValidator {

    @Override
    public ValidationResult validate(Storage pStorage) {
        // Adds no host-specific rules, so the base result is returned as is.
        ValidationResult result = super.validate(pStorage);
        return result;
    }
}
