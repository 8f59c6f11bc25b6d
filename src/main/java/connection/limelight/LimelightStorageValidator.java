package connection.limelight;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.storage.Storage;
import connection.storage.StorageValidator;

/**
 * Adds required-field errors for LimelightStorage on top of the parent's validation; any other
 * storage type gets the parent's result unchanged.
 */
public class LimelightStorageValidator extends StorageValidator
{
    @Override
    public ValidationResult validate(final Storage pStorage)
    {
        ValidationResult result = super.validate(pStorage);
        if (pStorage instanceof LimelightStorage)
        {
            final LimelightStorage ls = (LimelightStorage) pStorage;
            // Each empty field adds its own error, so a storage with account id, login id and
            // login key all empty gets three errors. The field ids are PROPERTY_ACCOUNT_ID,
            // "loginId" and "loginKey".
            if (ls.getAccountId().length() == 0)
            {
                result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                        LimelightStorage.PROPERTY_ACCOUNT_ID));
            }
            if (ls.getLoginId().length() == 0)
            {
                result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                        "loginId"));
            }
            if (ls.getLoginKey().length() == 0)
            {
                result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                        "loginKey"));
            }
        }
        return result;
    }
}
