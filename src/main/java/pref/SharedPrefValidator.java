/*
 * Checks the transfer caps, default bandwidth targets, mail configuration and both proxies of a
 * shared preference. It collects every problem into one ValidationResult instead of stopping at
 * the first. Targets are measured against the greatest bandwidth limit of the held License, and
 * the mail and proxy checks are handed to their own validators and merged in.
 */
package pref;

import solrafen.frameworks.ui.validation.ValidationMessages;
import solrafen.frameworks.util.License;
import solrafen.frameworks.util.PrintUtils;

import com.google.inject.Inject;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.message.SimpleValidationMessage;

import mail.MailConfValidator;

import proxy.ProxyValidator;

/**
 * Base {@link SharedPref} {@link Validator}. Can be subclassed for specific settings.
 * 
 * @param <T>
 *            The specific subclass of {@link SharedPref}.
 */
public class SharedPrefValidator<T extends SharedPref> implements Validator<T> {

    /**
     * The greatest bandwidth limit of this License caps both default targets. It is read on every
     * validate call, so a license swapped in through setLicense applies to the next validation.
     */
    private License mLicense;

    /**
     * Without injection, this falls back to a newly constructed License.
     */
    public SharedPrefValidator() {
        this(new License());
    }

    /**
     * Guice uses this constructor and supplies the License binding.
     */
    @Inject
    public SharedPrefValidator(License pLicense) {
        mLicense = pLicense;
    }

    public License getLicense() {
        return mLicense;
    }

    public void setLicense(License pLicense) {
        mLicense = pLicense;
    }

    /**
     * Validates the base {@link SharedPref} settings, such as the concurrent download and upload caps, as well as
     * bandwidth targets and the mail configuration and the DNAT and HTTP proxies.
     * 
     * @see Validator#validate(Object)
     */
    @Override
    public ValidationResult validate(T pPrefs) {
        ValidationResult result = new ValidationResult();
        // Each cap and each target is checked on its own, so one call can report several errors,
        // each tagged with the field name it belongs to.
        if (pPrefs.getConcurrentDownCap() < 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                    "concurrentDownCap"));
        }
        if (pPrefs.getConcurrentUpCap() < 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                    "concurrentUpCap"));
        }

        double target = pPrefs.getDefaultTargetDown();
        // Exactly Double.MIN_VALUE marks the raw target as not filled in. Since that value is
        // positive, the negative check below would not catch it. At most one message is added per
        // target.
        if (target == Double.MIN_VALUE) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                    "defaultTargetDown"));
        } else if (target < 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_NEGATIVE, Severity.ERROR, "defaultTargetDown"));
        } else {
            // The limit check uses the target converted to kbps, not the raw value and unit, and
            // the messages scale both figures by 1000 for display. For example, a 12000 kbps
            // target under a 10000 kbps license gives the license error and skips the fixed
            // ceiling check.
            double licenseKbps = mLicense.getGreatestBwLimitKbps();
            double targetKbps = pPrefs.getDefaultTargetDownKbps();
            if (targetKbps > licenseKbps) {
                result.add(new SimpleValidationMessage(Messages.getMessage(
                        "SharedPrefValidator.license-bandwidth-exceeded.download",
                        PrintUtils.stringFromRate(targetKbps * 1000), PrintUtils.stringFromRate(licenseKbps * 1000)),
                        Severity.ERROR, "defaultTargetDown"));
            } else if (targetKbps > 9.223372036854776E15) {
                // This is reached only when the target is within the license limit but above the
                // fixed ceiling.
                result.add(new SimpleValidationMessage(Messages.getMessage("SharedPrefValidator.max-rate-exceeded",
                        PrintUtils.stringFromRate(9.223372036854775E18)), Severity.ERROR, "defaultTargetDown"));
            }
        }

        target = pPrefs.getDefaultTargetUp();
        if (target == Double.MIN_VALUE) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                    "defaultTargetUp"));
        } else if (target < 0) {
            result.add(new SimpleValidationMessage(ValidationMessages.ERR_NEGATIVE, Severity.ERROR, "defaultTargetUp"));
        } else {
            // The upload target gets the same checks as the download target, using the upload
            // message key.
            double licenseKbps = mLicense.getGreatestBwLimitKbps();
            double targetKbps = pPrefs.getDefaultTargetUpKbps();
            if (targetKbps > licenseKbps) {
                result.add(new SimpleValidationMessage(Messages.getMessage(
                        "SharedPrefValidator.license-bandwidth-exceeded.upload",
                        PrintUtils.stringFromRate(targetKbps * 1000), PrintUtils.stringFromRate(licenseKbps * 1000)),
                        Severity.ERROR, "defaultTargetUp"));
            } else if (targetKbps > 9.223372036854776E15) {
                result.add(new SimpleValidationMessage(Messages.getMessage("SharedPrefValidator.max-rate-exceeded",
                        PrintUtils.stringFromRate(9.223372036854775E18)), Severity.ERROR, "defaultTargetUp"));
            }
        }

        // Integration
        result.addAllFrom(new MailConfValidator().validate(pPrefs.getMailConf()));
        // A fresh validator is made for each part, and any mail or proxy problem is reported
        // alongside the transfer errors.
        result.addAllFrom(new ProxyValidator().validate(pPrefs.getDnatProxy()));
        result.addAllFrom(new ProxyValidator().validate(pPrefs.getHttpProxy()));

        return result;
    }
}
