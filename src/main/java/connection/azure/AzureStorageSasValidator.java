/*
 * Validates Azure SAS storage by adding to the parent's result a required-field error when no URL
 * is set, or otherwise the messages built from the parsed SharedAccess. A syntax error is reported
 * alone. Otherwise account, container, missing fields and signature are checked, and when no field
 * is missing the signed resource, start and expiry dates are also checked against the current UTC
 * time. When two or more SAS messages arise, each gets a line break appended.
 */
package connection.azure;

import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import connection.storage.Storage;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureStorageSasValidator extends AzureStorageValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageSasValidator.class);
    /**
     * Measured in seconds, so an expiry 1200 seconds away (20 minutes) falls under 3600 and
     * produces a warning.
     */
    private static long DELAY_FOR_WARNING_BEFORE_EXPIRATION = 3600;// 1h


    private static void trace(String pMsg) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace(pMsg);
    }
    public AzureStorageSasValidator() {
        super();
    }

    @Override
    protected void validateStorageLogin(Storage pStorage, ValidationResult r) {
        // no need to validate login for shared url
    }

    /**
     * Appends messages to the given result and returns that same object, keyed by pValidationKey.
     */
    public static ValidationResult updateSharedAccessValidationResult(
			ValidationResult result,
			AzureStorageSas.SharedAccess shared,
			String pValidationKey) {
    	if (shared.getSyntaxError() != null) {
    		trace("syntax error: " + shared.getSyntaxError());
            result.add(new SimpleValidationMessage(
            		shared.getSyntaxError(), Severity.ERROR, pValidationKey));
    	}	else {
    		ValidationResult sasErrors = new ValidationResult();
    		if (Storage.nullOrEmpty(shared.getAccountName())) {
    			trace("no account ");
				sasErrors.add(new SimpleValidationMessage(
						Messages.getString("AzureStorageSasValidator.sas.no-account.error"),
						Severity.ERROR, pValidationKey));
			}
    		if (Storage.nullOrEmpty(shared.getContainerName())) {
    			trace("no container ");
				sasErrors.add(new SimpleValidationMessage(
						Messages.getString("AzureStorageSasValidator.sas.no-container.error"),
						Severity.ERROR, pValidationKey));
			}
			// One missing code builds a message key such as
			// "AzureStorageSasValidator.sas.se.error"; several are listed through Arrays.toString,
			// for example "[sr, sig]".
			String[] missing = shared.getMissingRequired();
			if (missing != null) {
				trace("missing fields: " + Arrays.toString(missing));
				if (missing.length==1) {
					sasErrors.add(new SimpleValidationMessage(
							Messages.getString("AzureStorageSasValidator.sas." + missing[0] + ".error"),
							Severity.ERROR, pValidationKey));
				} else {
					sasErrors.add(new SimpleValidationMessage(
							Messages.getMessage("AzureStorageSasValidator.sas.missing-fields.error", Arrays.toString(missing)),
							Severity.ERROR, pValidationKey));
				}
			} else if (AzureStorageSas.getBase64EncodedSharedAccessSignature(shared.getSignedString()) == null) {
					trace("invalid signature ");
					sasErrors.add(new SimpleValidationMessage(
							Messages.getString("AzureStorageSasValidator.sas.invalid.error"),
							Severity.ERROR, pValidationKey));
			}
			// Resource and date checks run only when every required field is present, so dates are
			// parsed only when se is known to exist.
			if (missing == null) {
				// Anything other than exactly "c" is rejected, including null.
				if (!"c".equals(shared.getSignedResource())) {
					trace("no container permission");
					sasErrors.add(new SimpleValidationMessage(
							Messages.getString("AzureStorageSasValidator.sas.signed-resource.not-container.error"),
							Severity.ERROR, pValidationKey));
				}
				// Now is read once, so every comparison below uses the same instant.
				Calendar now = Calendar.getInstance(AzureStorageSas.UTC_ZONE);
				Date start = null;
				try {
					start = shared.getStartDate();
				} catch (ParseException e) {
					trace("invalid start date");
					sasErrors.add(new SimpleValidationMessage(
							Messages.getString("AzureStorageSasValidator.sas.st.invalid.error"),
							Severity.WARNING, pValidationKey));
				}
				// The value is start minus now, so a start 90 seconds ahead reports 90. An
				// unparsable start only warns and leaves start null, which skips this check.
				if (start!=null && start.compareTo(now.getTime())>0) {
					@SuppressWarnings("null")
					long seconds = - (now.getTime().getTime() - start.getTime()) / 1000;
					trace("start date in future (seconds): " + seconds);
					sasErrors.add(new SimpleValidationMessage(
							Messages.getMessage("AzureStorageSasValidator.sas.not-valid.before",
									TimeUtils.timePeriodStringFromSeconds(seconds)),
							Severity.ERROR, pValidationKey));
				}
				Date expiry = null;
				try {
					expiry =  shared.getExpirationDate();
				} catch (ParseException e) {
					trace("invalid expiration date");
					sasErrors.add(new SimpleValidationMessage(
							Messages.getString("AzureStorageSasValidator.sas.se.invalid.error"),
							Severity.ERROR, pValidationKey));
				}
				// A past expiry is an error; otherwise the remaining seconds are compared with the
				// warning delay.
				if (expiry!=null) {
					if (expiry.compareTo(now.getTime()) < 0) {
						trace("expiration date expired");
						sasErrors.add(new SimpleValidationMessage(
								Messages.getString("AzureStorageSasValidator.sas.expired"),
								Severity.ERROR, pValidationKey));
					}
					else {
						long seconds = (expiry.getTime() - now.getTime().getTime()) / 1000;
						trace("expiration date soon (seconds): " + seconds);
						if (seconds < DELAY_FOR_WARNING_BEFORE_EXPIRATION) {
						    sasErrors.add(new SimpleValidationMessage(
									Messages.getMessage("AzureStorageSasValidator.sas.expired.soon",
											TimeUtils.timePeriodStringFromSeconds(seconds)),
									Severity.WARNING, pValidationKey));
						}
					}
				}
			}
			// several messages are separated by line breaks
			if (sasErrors.size()<2) {
				// Zero or one message is copied unchanged, without a line break.
				result.addAll(sasErrors.getMessages());
			} else {
				List<ValidationMessage> errors = sasErrors.getMessages();
				for (int i=0;i<errors.size();i++) {
					ValidationMessage err = errors.get(i);
				    result.add(new SimpleValidationMessage(
				    		err.formattedText() + "<br/>", err.severity(), err.key()));
				}
			}

    	}
    	return result;
    }

	@Override
	public ValidationResult validate(Storage pStorage) {
		ValidationResult result = super.validate(pStorage);
        if (LOGGER.isTraceEnabled())
            trace("starting validation: " + result);
        final AzureStorageSas sas = (AzureStorageSas) pStorage;
        // A null SharedAccess and an empty URL both give the required-field error; a malformed URL
        // is non-empty and reaches the detailed checks.
        if (sas.getSharedAccess() == null || sas.getSharedAccess().isEmpty()) {
            trace("no shared url: " + sas.getSharedAccess());
            result.add(new SimpleValidationMessage(
            		ValidationMessages.ERR_REQUIRED_FIELD,
            		Severity.ERROR,
            		AzureStorageSas.PROPERTY_AZURE_SHARED_URL));
        } else {
        	updateSharedAccessValidationResult(result, sas.getSharedAccess(), AzureStorageSas.PROPERTY_AZURE_SHARED_URL);
		}
		return result;
	}
}
