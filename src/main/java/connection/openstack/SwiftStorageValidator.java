/*
 * Checks a Swift storage's connection settings. It adds to the base validator's result a
 * required-field error for each empty host, login ID or login key, and for a port of -1, or a
 * range error for any other port outside 0 to 65535.
 */
package connection.openstack;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.storage.Storage;
import connection.storage.StorageValidator;

public class SwiftStorageValidator
		extends StorageValidator
{
	@Override
	public ValidationResult validate(Storage pStorage)
	{
		ValidationResult result = super.validate(pStorage);

		if (pStorage.getHost().length() == 0)
			result.add(
					new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "host"));
		if (pStorage.getLoginId().length() == 0)
			result.add(
					new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "loginId"));
		if (pStorage.getLoginKey().length() == 0)
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
					"loginKey"));
		// A port of -1 means unset and is reported as missing, not out of range; -5 or 70000 gets
		// the range error instead.
		if (pStorage.getPort() == -1)
			result.add(
					new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "port"));
		else if (pStorage.getPort() < 0 || pStorage.getPort() > 65535)
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR, "port"));

		return result;
	}
}
