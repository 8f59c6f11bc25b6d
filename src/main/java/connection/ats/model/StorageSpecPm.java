package connection.ats.model;

import com.valrinex.ats.api.model.v1.ak.Credentials;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import model.PresentModel;

public class StorageSpecPm extends PresentModel<StorageSpec>
{
    /**
     * Holds the edit mode.
     */
    private final EditMode mEditMode;

    /**
     * Holds the validation result model.
     */
    private final ValidationResultModel mValidation;

    private final AccessKeyPm mAccessKeyPm;

    private final PresentModel<Credentials> mCredentialsPm;

    public StorageSpecPm(EditMode pEditMode, StorageSpec pStorage, AccessKeyPm pAccessKeyPm)
    {
        super(pStorage);
        mEditMode = pEditMode;

        // initialize validation model
        mValidation = new DefaultValidationResultModel();

        // Wraps the credentials the spec holds at construction time.
        mCredentialsPm = new PresentModel<Credentials>(pStorage.getCredentials());
        mAccessKeyPm = pAccessKeyPm;
    }

    /**
     * @return the editMode
     */
    public EditMode getEditMode()
    {
        return mEditMode;
    }

    public AccessKeyPm getAccessKeyPm()
    {
        return mAccessKeyPm;
    }

    public PresentModel<Credentials> getCredentialsPm()
    {
        return mCredentialsPm;
    }

    /**
     * Updates the specified result with the info from this model.
     *
     * @param result
     *            the ValidationResult object to update.
     */
    public void updateValidationResult(ValidationResult result)
    {
        // The validator is chosen from the bean itself, then applied to that same bean.
        StorageSpecValidator.getStorageSpecValidator(getBean()).updateValidation(getBean(), result);
    }

    /**
     * Updates the internal {@link ValidationResultModel} of this model's
     * validation result.
     *
     * @return the updated {@link ValidationResultModel}.
     */
    public ValidationResultModel updateValidationResult()
    {
        // The empty result is published first so earlier messages clear before validation runs.
        // The filled result is then set again so listeners see what it found.
        ValidationResult result = new ValidationResult();
        mValidation.setResult(result);
        updateValidationResult(result);
        mValidation.setResult(result);
        return mValidation;
    }

    /**
     * Returns the validation result model.
     *
     * @return the validation result model.
     */
    public ValidationResultModel getValidationResultModel()
    {
        return mValidation;
    }
}
