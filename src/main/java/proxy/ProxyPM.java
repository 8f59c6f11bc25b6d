/*
 * Wraps a Proxy bean for a form. It ties the enabled state of the host, pass, port, secure and
 * username models to the bean's "enabled" property, and it revalidates the bean after every bean
 * property change. Validation results are published through a ValidationResultModel. The enabled
 * connectors are torn down and rebuilt whenever the bean or the disabled-state flag changes, so
 * each change leaves one connector per property.
 */
package proxy;

import solrafen.frameworks.ui.presentationmodel.ReadOnlyValueModel;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyPM extends PresentationModel<Proxy>
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ProxyPM.class);

  private static final String[] ENABLED_PROPS = {
    "host",
    "pass",
    "port",
    "secure",
    "username"
  };
  
  private final List<PropertyConnector> mConnectors = new ArrayList<PropertyConnector>();
  private boolean mUseDisabledState = false;
  private final ValidationResultModel mValidationResultModel;
  private final ProxyValidator mValidator = new ProxyValidator();

  public ProxyPM(Proxy pProxy)
  {
    super(pProxy);
    // The binding is on by default. This runs before the validation result model is assigned, and
    // updateEnabledConnectors does not use that model.
    setUseDisabledState(true);
    mValidationResultModel = new DefaultValidationResultModel();
    // A bean listener follows the current bean, so any property change on it triggers a new
    // validation.
    addBeanPropertyChangeListener(new ValidationUpdateHandler());
    // The first validation means the result model reflects the starting bean before any edit.
    updateValidationResult();
  }

  public ValidationResultModel getValidationResultModel()
  {
    return mValidationResultModel;
  }

  public ProxyValidator getValidator()
  {
    return mValidator;
  }

  public boolean isUseDisabledState()
  {
    return mUseDisabledState;
  }

  @Override
  public void setBean(Proxy pProxy)
  {
    super.setBean(pProxy);
    // Rebinding and revalidating after super.setBean makes both act on the new bean.
    updateEnabledConnectors();
    updateValidationResult();
  }
  
  public void setUseDisabledState(boolean pUseDisabledState)
  {
    mUseDisabledState = pUseDisabledState;
    updateEnabledConnectors();
  }
  
  private void updateEnabledConnectors()
  {
    // Old connectors are released first; otherwise every call would add five more that keep
    // syncing.
    for (PropertyConnector c : mConnectors)
    {
      c.release();
    }
    mConnectors.clear();
    
    // A single read-only view of "enabled" is shared by all five connectors.
    ReadOnlyValueModel model = new ReadOnlyValueModel(getModel("enabled"));
    for (String property : ENABLED_PROPS)
    {
      ComponentValueModel m = getComponentModel(property);
      if (mUseDisabledState)
      {
        PropertyConnector c = PropertyConnector.connect(model, "value", m, "enabled");
        // connect only reacts to later changes, so this copies the current enabled value into the
        // field model right away.
        c.updateProperty2();
        mConnectors.add(c);
      }
      else
      {
        // With the flag off the fields are forced on. The connectors were already released, so
        // nothing disables them again.
        m.setEnabled(true);
      }
    }
  }
  
  private final class ValidationUpdateHandler implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent pEvt)
    {
      updateValidationResult();
    }
  }
  
  private void updateValidationResult()
  {
    // The validator reads the bean directly, so this expects a non-null bean.
    ValidationResult result = mValidator.validate(getBean());
    mValidationResultModel.setResult(result);
  }
}
