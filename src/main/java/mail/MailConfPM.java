package mail;

import solrafen.frameworks.ui.presentationmodel.ReadOnlyValueModel;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.ClassUtils;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

/**
 *<p>
 * Presentation model for mail configuration.
 *</p>
 */
public class MailConfPM extends PresentationModel<MailConf> implements Validatable {

    /** Properties related to "enabled" state. */
    private static final String[]           ENABLED_PROPS = { MailConf.PROPERTY_AUTH_TYPE,
                                                              MailConf.PROPERTY_FROM_ADDRESS, MailConf.PROPERTY_FROM_NAME,
                                                              MailConf.PROPERTY_HOST, MailConf.PROPERTY_PORT,
                                                              MailConf.PROPERTY_REPLY_TO, MailConf.PROPERTY_SEND_FOR_HF };
    private static final Logger             LOGGER        = LoggerFactory.getLogger (MailConfPM.class);
    /** List of registered property connectors. */
    private final List<PropertyConnector>   mConnectors   = new ArrayList<> ();

    /** Connection type boolean model. */
    private ComponentValueModel             mConnTypeBooleanModel;
    /** Test action. */
    private TestAction                      mTestAction;

    /** Use disabled state. */
    private boolean                         mUseDisabledState = false;

    /**
     * Creates a PM.
     *
     * @param pMailConf
     *            Model to be made observable.
     */
    public MailConfPM (MailConf pMailConf) {
        super (pMailConf);
        initModels ();
        initEventHandling();
    }

    /**
     * Getter for the Connection Type boolean model.
     *
     * @return the connType boolean model
     */
    public ComponentValueModel getConnTypeBooleanModel () {
        return mConnTypeBooleanModel;
    }

    /**
     * Getter for the test action.
     *
     * @return the testAction
     */
    public TestAction getTestAction () {
        return mTestAction;
    }

    /**
     * Handle change of authentication type change.
     *
     * @param pType authentication type
     */
    private void handleAuthTypeChange(MailConf.Auth pType) {
        // Auth user and password are editable when PASSWORD is chosen and mail is enabled, or
        // always once mUseDisabledState is false. Example: NONE with the disabled state in use
        // disables both.
        boolean enabled = (pType == MailConf.Auth.PASSWORD && ((MailConf) getBean()).isEnabled()) || !mUseDisabledState;
        getComponentModel(MailConf.PROPERTY_AUTH_PASS).setEnabled(enabled);
        getComponentModel(MailConf.PROPERTY_AUTH_USER).setEnabled(enabled);
    }

    /**
     * Initialize event handling.
     */
    private void initEventHandling() {
        ValueModel model = getModel(MailConf.PROPERTY_AUTH_TYPE);
        model.addValueChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                handleAuthTypeChange((MailConf.Auth) evt.getNewValue());
            }
        });
        model = getModel(MailConf.PROPERTY_ENABLED);
        model.addValueChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Enabling or disabling mail changes the auth fields too, so the same rule is
                // re-applied.
                handleAuthTypeChange(((MailConf) getBean()).getAuthType());
            }
        });
        // Listeners only react to later changes; this applies the rule to the initial bean.
        handleAuthTypeChange(((MailConf) getBean()).getAuthType());
    }

    /**
     * Initialize models.
     */
    private void initModels () {
        mTestAction = new TestAction ((MailConf) getBean ());
        mConnTypeBooleanModel = new ComponentValueModel (
                new ConnTypeToBooleanConverter (getModel (MailConf.PROPERTY_CONN_TYPE)));

        getComponentModel (MailConf.PROPERTY_SEND_FOR_HF).setVisible (Environment.isHotFoldersEnabled ());

        // Must come last: updateEnabledConnectors binds mTestAction and mConnTypeBooleanModel,
        // which are created above.
        setUseDisabledState (true);
    }

    /**
     * Getter for the "Enabled/Disabled" state.
     *
     * @return true if dependent fields states depend on the "Enabled" state.
     */
    public boolean isUseDisabledState () {
        return mUseDisabledState;
    }

    /**
     * {@inheritDoc}
     *
     * Set value of the new bean.
     */
    public void setBean (MailConf pMailConf) {
        super.setBean (pMailConf);
        // The test action would otherwise keep testing the previous bean.
        mTestAction.setMailConf (pMailConf);
        updateEnabledConnectors ();
    }

    /**
     * Setter for the "Enabled/Disabled" state.
     *
     * @param pValue
     *            to set
     */
    public void setUseDisabledState (boolean pValue) {
        mUseDisabledState = pValue;
        updateEnabledConnectors ();
    }

    /**
     * Update components to be enabled/disabled depending on bean "Enabled" state.
     */
    private void updateEnabledConnectors () {
        // Old connectors are released first; left attached they would keep driving the components
        // from the previous binding.
        for (PropertyConnector c : mConnectors) {
            c.release ();
        }
        mConnectors.clear ();
        ArrayList<Object> beans = new ArrayList<> ();
        beans.add (mConnTypeBooleanModel);
        beans.add (mTestAction);
        // The auth user and password are not in ENABLED_PROPS; handleAuthTypeChange sets them at
        // the end.
        for (String property : ENABLED_PROPS) {
            beans.add (getComponentModel (property));
        }
        // Wrapped as read-only so that the connector, which works both ways, does not push a
        // component's enabled state back into the bean's Enabled property.
        ReadOnlyValueModel model = new ReadOnlyValueModel (getModel (MailConf.PROPERTY_ENABLED));
        for (Object bean : beans) {
            if (mUseDisabledState) {
                PropertyConnector c = PropertyConnector.connect (model, "value", bean, "enabled");
                // Pushes the current Enabled value now instead of waiting for the next change.
                c.updateProperty2();
                mConnectors.add (c);
            } else {
                // The list holds beans of different types, so setEnabled is called reflectively.
                ClassUtils.invokeMethod (bean, "setEnabled", new Object[] { true });
            }
        }
        handleAuthTypeChange(((MailConf) getBean()).getAuthType());
    }

    /**
     * Validate current model.
     *
     * @return validation result
     */
    @Override
    public ValidationResult validate () {
        ValidationResult validate = new MailConfValidator ().validate ((MailConf) getBean ());

        // Overrides the connector's setting: the test action is enabled only when mail is enabled
        // (or the disabled state is not used) and validation found no errors.
        mTestAction.setEnabled ((((MailConf) getBean ()).isEnabled () || !mUseDisabledState) && (!validate.hasErrors ()));
        return validate;
    }

    /**
     * Validate this mail configuration.
     *
     * @return the validation result
     */
    public ValidationResult validateAndShowErrors () {
        ValidationResult validate = validate ();
        if (validate.hasErrors ()) {
            // Shows all errors in a single modal dialog; the result is returned whether or not it
            // had errors.
            JOptionPane.showMessageDialog (ViewUtils.getActiveWindow (), validate.getMessagesText (),
                    Messages.getString ("error.dialog.title"), JOptionPane.ERROR_MESSAGE);
        }
        return validate;
    }

}
