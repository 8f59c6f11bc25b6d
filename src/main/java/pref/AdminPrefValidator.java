/*
 * Validates an AdminPref's download and upload limits on top of the superclass's shared checks,
 * adding ERROR messages keyed to the downLimit or upLimit property. Each direction runs the same
 * chain: sentinel missing value, negative value, then the Kbps value against the license's
 * greatest bandwidth and against Long.MAX_VALUE/1000. Only the first failing test per direction is
 * added. AdminPrefDialog calls validate after every property change and shows the result.
 */
package pref;

import solrafen.frameworks.ui.validation.ValidationMessages;
import solrafen.frameworks.util.License;
import solrafen.frameworks.util.PrintUtils;

import com.google.inject.Inject;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

/**
 * Validator for admin preferences
 *
 */
public class AdminPrefValidator extends SharedPrefValidator<AdminPref> {

    /**
     * Default constructor
     */
    public AdminPrefValidator() {
    }

    /**
     * Constructor
     * @param pLicense admin license
     */
    @Inject
    public AdminPrefValidator(License pLicense) {
        // The license passed here is what getLicense returns for the bandwidth comparisons below.
        super(pLicense);
    }

    @Override
    public ValidationResult validate(AdminPref pPrefs) {
        // Limit messages are appended to the superclass result, so one result holds all errors.
        ValidationResult result = super.validate(pPrefs);

        // validate download limit value
        double limit = pPrefs.getDownLimit();
        // Only an exact match with Double.MIN_VALUE, the smallest positive double, counts as
        // missing; zero passes every check.
        if (limit == Double.MIN_VALUE) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR, AdminPref.PROPERTY_DOWN_LIMIT));
        } else if (limit < 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_NEGATIVE, Severity.ERROR,
                    AdminPref.PROPERTY_DOWN_LIMIT));
        } else {
            double licenseKbps = getLicense().getGreatestBwLimitKbps();
            // getDownLimitKbps truncates to long, so 1000.9 Kbps compares as 1000.
            double limitKbps = pPrefs.getDownLimitKbps();
            if (limitKbps > licenseKbps) {
                // With a license of 1000 Kbps and a limit of 1500 Kbps, stringFromRate receives
                // 1500000 and 1000000.
                result
                        .add(new SimpleValidationMessage(Messages.getMessage(
                                "AdminPrefValidator.license-bandwidth-exceeded.download",
                                PrintUtils.stringFromRate(limitKbps * 1000),
                                PrintUtils.stringFromRate(licenseKbps * 1000)), Severity.ERROR,
                                AdminPref.PROPERTY_DOWN_LIMIT));
            } else if (limitKbps > Long.MAX_VALUE/1000 ) {
                // Reached only when the license itself allows more than Long.MAX_VALUE/1000 Kbps,
                // since larger limits fail the license test first.
                result.add(new SimpleValidationMessage(Messages.getMessage(
                        "AdminPrefValidator.max-rate-exceeded", 
                        PrintUtils.stringFromRate(9.223372036854775E18)), 
                        Severity.ERROR,
                        AdminPref.PROPERTY_DOWN_LIMIT));
            }
        }

        // validate upload limit value
        limit = pPrefs.getUpLimit();
        // Same sentinel rule as the download limit.
        if (limit == Double.MIN_VALUE) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD,
                    Severity.ERROR, AdminPref.PROPERTY_UP_LIMIT));
        } else if (limit < 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_NEGATIVE, Severity.ERROR,
                    AdminPref.PROPERTY_UP_LIMIT));
        } else {
            double licenseKbps = getLicense().getGreatestBwLimitKbps();
            double limitKbps = pPrefs.getUpLimitKbps();
            // Compares the upload limit, converted from its unit to Kbps, against the license.
            if (limitKbps > licenseKbps) {
                result
                        .add(new SimpleValidationMessage(Messages.getMessage(
                                "AdminPrefValidator.license-bandwidth-exceeded.upload",
                                PrintUtils.stringFromRate(limitKbps * 1000),
                                PrintUtils.stringFromRate(licenseKbps * 1000)), Severity.ERROR,
                                AdminPref.PROPERTY_UP_LIMIT));
            } else if (limitKbps > Long.MAX_VALUE/1000 ) {
                // Keeps limitKbps * 1000 within long range for upload as well.
                result.add(new SimpleValidationMessage(Messages.getMessage(
                        "AdminPrefValidator.max-rate-exceeded", 
                        PrintUtils.stringFromRate(9.223372036854775E18)), 
                        Severity.ERROR,
                        AdminPref.PROPERTY_UP_LIMIT));
            }
        }

        return result;
    }
}
