package connection.ats.model;

import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

/**
 * Validation logic of the underlying access key.
 * <p>
 * The validation uses the JGoodies validation framework.
 *
 */
public class AccessKeyValidator implements Validator<AccessKey> {
    /**
     * Access key validation for create mode.
     */
    static final AccessKeyValidator CREATE_INSTANCE = new AccessKeyValidator(EditMode.CREATE);

    /**
     * Access key validation for edit mode.
     */
    static final AccessKeyValidator EDIT_INSTANCE = new AccessKeyValidator(EditMode.EDIT);


    /**
     * The mode is fixed at construction. AccessKeyPm reuses the shared CREATE and EDIT instances,
     * so a validator keeps no other state.
     */
    private final EditMode mEditMode;

    /**
     * Create a new access key validation.
     *
     * @param pEditMode The desired access key edit mode
     */
    public AccessKeyValidator(final EditMode pEditMode) {
        mEditMode = pEditMode;
    }

    /**
     * Validation of the provided access key.
     *
     * @param pAccessKey Access key which shall be validated
     * @return The result of the access key validation.
     */
    @Override
    public ValidationResult validate(final AccessKey pAccessKey) {
        // Each call builds a fresh result, so the shared instances carry nothing from one
        // validation to the next.
        final ValidationResult result = new ValidationResult();
        updateValidationResult(result, pAccessKey);

        return result;
    }

    /**
     * Update an existing validation result with the validation of the provided {@link AccessKey}.
     *
     * @param pResult Existing validation result at which the validation of the provided {@link AccessKey} shall be added.
     * @param pAcessKey {@link AccessKey} which shall be validated applied to the provided validation result.
     */
    void updateValidationResult(final ValidationResult pResult, final AccessKey pAcessKey) {
    }
}
