/*
 * Presentation model for a Service that also exposes child presentation models for its
 * configuration and its run-as account. It also holds a validation result model filled by
 * ServiceValidator. The constructor builds all of these from the given bean and validates once;
 * after edits, callers must call updateValidationResult again to keep the result current.
 */
package node.rund.model;

import com.valrinex.sdk.nodecommand.services.rund.model.Configuration;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import model.PresentModel;

public class ServicePm extends PresentModel<Service> {



    private final ValidationResultModel mValidationResultModel;

    private final PresentModel<Configuration> mConfiguration;
    private final PresentModel<RunAs> mRunAs;

    public ServicePm(Service pBean) {
        super(pBean);
        // pBean and its configuration must both be non-null, because the constructor dereferences
        // each of them.
        this.mConfiguration = new PresentModel<Configuration>(pBean.getConfiguration());
        // This is null when the configuration had no RunAs at construction time, so callers of
        // getRunAs must handle null.
        this.mRunAs = pBean.getConfiguration().getRunAs() != null ? new PresentModel<RunAs>(pBean.getConfiguration().getRunAs()) : null;
        this.mValidationResultModel = new DefaultValidationResultModel();
        updateValidationResult();
    }
    @Override
    public void refreshBean() {
        // Refreshes the service bean first, then the configuration model.
        super.refreshBean();
        mConfiguration.refreshBean();
    }
    public PresentModel<Configuration> getConfiguration() {
        return mConfiguration;
    }
    public PresentModel<RunAs> getRunAs() {
        return mRunAs;
    }
    public ValidationResultModel updateValidationResult() {
        ServiceValidator validator = ServiceValidator.INSTANCE;
        ValidationResult result = validator.validate(getBean());
        // Replaces the previous result, so listeners on the model see only the latest validation.
        mValidationResultModel.setResult(result);
        return mValidationResultModel;
    }
}
