/*
 * Validates a Service's run-as credentials. A user name is always required, and on Windows a
 * password is also required. Each missing value adds an ERROR message keyed by SERVICE_USER or
 * SERVICE_PASSWORD.
 */
package node.rund.model;

import solrafen.frameworks.ui.validation.ValidationMessages;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.message.SimpleValidationMessage;

public class ServiceValidator implements Validator<Service> {
	/**
	 * Shared instance; ServicePm validates through it.
	 */
	static final ServiceValidator INSTANCE = new ServiceValidator();
	public static final String SERVICE_USER = "service.user";
	public static final String SERVICE_PASSWORD = "service.password";
	
	/**
	 * Null, empty and whitespace-only strings all count as empty, so "  " is treated as missing.
	 */
	static boolean isEmpty(String pVal) {
		return pVal == null || pVal.trim().length() == 0;
	}
	static String getValidationMessage(String pKey) {
		return Messages.getString(pKey);
	}
	
	@Override
	public ValidationResult validate(Service pServ) {
		// The result starts empty, so a valid service yields a result with no messages.
		ValidationResult result = new ValidationResult();
		boolean isWindows = MiscUtils.isWindows();

		RunAs runAs = pServ.getConfiguration().getRunAs();
		// With no RunAs at all, the user is reported missing, and on Windows the password is too,
		// the same outcome as a RunAs with both values blank.
		if(runAs == null) {
			result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, SERVICE_USER));
			if(isWindows)
				result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, SERVICE_PASSWORD));
		} else {
			if(isEmpty(runAs.getUser())) {
				result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, SERVICE_USER));
			}
			if(isWindows && isEmpty(runAs.getPass())) {
				result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, SERVICE_PASSWORD));
			}
				
		}
		return result;
	}
}
