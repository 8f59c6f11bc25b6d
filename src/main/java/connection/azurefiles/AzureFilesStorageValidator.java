/*
 * Adds Azure Files checks to the base storage validation: a required, syntactically valid endpoint
 * and a non-empty login key.
 */
package connection.azurefiles;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.storage.Storage;
import connection.storage.StorageValidator;

import java.net.URI;

public class AzureFilesStorageValidator extends StorageValidator {
  @Override
  public ValidationResult validate(Storage pStorage) {
    ValidationResult result = super.validate(pStorage);
    AzureFilesStorage afs = (AzureFilesStorage) pStorage;

    if (afs.getFilesServiceEndpoint() != null && afs.getFilesServiceEndpoint().length() != 0) {

      try {
        // Only URI syntax is checked, so a value such as "abc" passes even though it has no host
        // and so derives no account name.
        URI.create(afs.getFilesServiceEndpoint());
      } catch (Exception e) {
        result.add(new SimpleValidationMessage(Messages.getString("AzureFilesStorageValidator.invalid.endpoint"),
                                              Severity.ERROR, AzureFilesStorage.PROPERTY_FILES_SERVICE_ENDPOINT));
      }

    } else {
      // Messages are keyed by property name, matching the message keys the view sets on its fields
      // so each error attaches to its field.
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                                             AzureFilesStorage.PROPERTY_FILES_SERVICE_ENDPOINT));
    }

    if (pStorage.getLoginKey().length() == 0) {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "loginKey"));
    }
    return result;
  }
}
