package connection.ats.model;

import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import model.PresentModel;

/**
 * This is a presentation model of the underlying access key<br>
 * {@link AccessKeyPm} is responsible to validate against the JGoodies-Validator.
 *
 */
public class AccessKeyPm extends PresentModel<AccessKey> {
    /** Listener to be informed whenever the underlying {@link ValidationResultModel} of the {@link AccessKeyPm} has changed. */
    public interface ValidationListener {
        /** Validation has been changed / update. */
        void validationUpdated();
    }

    /** Current editing mode of this {@link AccessKeyPm}. */
    private final EditMode mEditMode;

    /** The presentation model of the storage spec of the current backing access key. */
    private StorageSpecPm mStoragePm;

    /** Result of the validation process of {@link AccessKeyPm}. */
    private final ValidationResultModel mValidation;

    /** Listener to be informed whenever the {@link #mValidation} of this {@link AccessKeyPm} has changed. */
    private ValidationListener mValidationListener;

    /**
     * Create a new presentation model for a given access key.
     *
     * @param pAccessKey Current new {@link AccessKey}
     * @param pEditMode Current {@link EditMode}.
     */
    public AccessKeyPm(final AccessKey pAccessKey, final EditMode pEditMode) {
        super(pAccessKey);
        mEditMode = pEditMode;
        mValidation = new DefaultValidationResultModel();
        // The storage model exists up front only in EDIT mode. In CREATE mode it stays null until
        // updateStorage, and until then validation covers just the key.
        if (mEditMode == EditMode.EDIT) {
            mStoragePm = new StorageSpecPm(mEditMode, pAccessKey.getStorage(), this);
        }
    }

    /**
     * Get the current edit mode of this {@link AccessKeyPm}.
     * @return Current {@link EditMode}
     */
    public EditMode getEditMode() {
        return mEditMode;
    }

    /**
     * Update the backing storage spec of the current access key.
     *
     * @param pStoragePm New / updated {@link StorageSpecPm}
     */
    public void updateStorage(final StorageSpecPm pStoragePm) {
        // The bean's storage is replaced by the new model's bean before revalidating. The listener
        // is then notified.
        final AccessKey key = getBean();
        key.setStorage(pStoragePm.getBean());
        mStoragePm = pStoragePm;

        updateValidationResult();
    }

    /**
     * Currently active {@link StorageSpecPm} within this {@link AccessKeyPm}.
     *
     * @return Current {@link StorageSpecPm} of this {@link AccessKeyPm}
     */
    public StorageSpecPm getStorageSpecPm() {
        return mStoragePm;
    }

    /**
     * The applicable {@link AccessKeyValidator} belonging to the current edit mode.
     * @return The {@link AccessKeyValidator} which matches the current edit state
     */
    private AccessKeyValidator getValidator() {
        return mEditMode == EditMode.CREATE ? AccessKeyValidator.CREATE_INSTANCE : AccessKeyValidator.EDIT_INSTANCE;
    }

    /**
     * The mode-specific validator runs first. The storage model then appends its own messages to
     * the same result.
     */
    private ValidationResult prepareValidationResult() {
        final ValidationResult result = getValidator().validate(getBean());
        if (mStoragePm != null) {
            mStoragePm.updateValidationResult(result);
        }

        return result;
    }

    /**
     * Add the result of the current {@link AccessKey} validation to the provided result.<br>
     * <br>
     * The {@link AccessKey} validator uses the JGoodies validation framework.
     *
     * @param pResult Result of the validation process
     */
    public void updateValidationResult(final ValidationResult pResult) {
        // This only appends to the caller's result. It neither touches mValidation nor notifies
        // the listener.
        final ValidationResult r = prepareValidationResult();
        pResult.addAllFrom(r);
    }

    /**
     * Get the result of the current {@link AccessKey} validation.<br>
     * <br>
     * The {@link AccessKey} validator uses the JGoodies validation framework.
     *
     * @return The {@link ValidationResultModel} which reflects the result of the applicable {@link AccessKey} verification which matches the edit
     *         mode of this {@link AccessKeyPm}
     */
    public ValidationResultModel updateValidationResult() {
        // The model is cleared to an empty result before the fresh one is set, so every call
        // passes through an empty state.
        ValidationResult r = new ValidationResult();
        mValidation.setResult(r);
        r = new ValidationResult();
        updateValidationResult(r);

        mValidation.setResult(r);

        // The listener is notified on every call, whether or not the result differs.
        if (mValidationListener != null) {
            mValidationListener.validationUpdated();
        }
        return mValidation;
    }

    /**
     * Get the {@link ValidationResultModel} of the current {@link AccessKey} validation.<br>
     * <br>
     * The {@link AccessKey} validator uses the JGoodies validation framework.
     *
     * @return The {@link ValidationResultModel} which reflects the result of the applicable {@link AccessKey} verification which matches the edit
     *         mode of this {@link AccessKeyPm}
     */
    public ValidationResultModel getValidationResultModel() {
        return mValidation;
    }

    /**
     * Install a {@link ValidationListener} to be notified whenever the validation of {@link AccessKeyPm} has been updated.
     *
     * @param pListener Listener to be informed whenever the validation of {@link AccessKeyPm} changes
     */
    public void setValidationListener(final ValidationListener pListener) {
        // Only one listener is held. Setting another replaces it, and null removes it.
        mValidationListener = pListener;
    }
}
