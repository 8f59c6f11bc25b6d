/*
 * Presentation model over a User that keeps a ValidationResultModel up to date for bound views.
 * Validation reruns UserValidator and stores the new result whenever a property of the current
 * bean changes and whenever the bean itself is replaced. It also runs once at construction.
 */
package configurator;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class UserPM extends PresentationModel<User> {

  private final class ValidationUpdateHandler implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      updateValidationResult();
    }
  }

  private static final long serialVersionUID = 8166832167402130568L;

  /** ValidationResult. */
  private final ValidationResultModel mValidationResultModel = new DefaultValidationResultModel();

  
  /**
   * Constructor.
   */
  public UserPM() {
    this(new User());
  }

  /**
   * Constructor.
   * @param pUser
   */
  public UserPM(User pUser) {
    super(pUser);
    PropertyChangeListener handler = new ValidationUpdateHandler();
    // PresentationModel moves bean property listeners to each new bean. The bean-channel listener
    // covers the replacement itself.
    addBeanPropertyChangeListener(handler);
    getBeanChannel().addValueChangeListener(handler);
    updateValidationResult();
  }

  public ValidationResultModel getValidationResultModel() {
    return mValidationResultModel;
  }

  /**
   * Triggers an update of the ValidationResult during bean changes. Should be called by the constructor and each bean
   * property change.
   */
  private void updateValidationResult() {
    User user = getBean();
    // With no bean the previous result stays in the model.
    if (user == null)
      return;

    ValidationResult result = new UserValidator().validate(user);
    mValidationResultModel.setResult(result);
  }
}
