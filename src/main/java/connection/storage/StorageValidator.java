/*
 * Validates Storage beans. validate always returns a new, empty ValidationResult, so no storage
 * ever yields messages.
 */
package connection.storage;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

public class StorageValidator implements Validator<Storage> {

    @Override
    public ValidationResult validate(Storage pStorage) {
        ValidationResult result = new ValidationResult();
        return result;
    }

}
