package node.rund.view;

import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Configuration;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import model.PresentModel;

import net.miginfocom.swing.MigLayout;

import node.rund.ServicesAction;
import node.rund.model.ServiceFace;
import node.rund.model.ServicePm;
import node.rund.model.ServiceTableModel;

/**
 * Modal dialog that creates or edits one rund service. OK dispatches SAVE_SERVICE when there is no
 * ServiceFace and UPDATE_SERVICE otherwise, and the dialog stays open unless that action reports
 * success.
 */
@SuppressWarnings("serial")
public class EditServiceDialog extends OKCancelDialog {
    private final Map<ServicesAction, Action> mActionMap;
    private final Service          mService;
    private final ServiceFace      mServiceFace;
    private final ServicePm        mServicePm;

    private static final Dimension DEFAULT_DIMENSION = new Dimension(250,250);
    private final boolean mOnlyCreateWatchFolder;

    /**
     * Create a new dialog to allow the user to create or edit a service.
     * @param pOwner the dialog's owner
     * @param pActionMap the actions used to save or update the service
     * @param pServiceFace the service being edited, or null when creating a new one
     * @param pService the service data, or null to start from a new watch folder service
     * @param pOnlyCreateWatchFolder whether only watch folder services may be chosen
     */
    public EditServiceDialog (Window pOwner, Map<ServicesAction, Action> pActionMap, ServiceFace pServiceFace, Service pService, boolean pOnlyCreateWatchFolder) {
        // The title follows pService, while create mode in initGui and the choice of action in
        // isOkActionPerformed follow pServiceFace.
        super(pOwner, pService == null ? Messages.getString("service.create.title") : Messages.getString("service.edit.title"), true);
        mOnlyCreateWatchFolder = pOnlyCreateWatchFolder;
        if (pActionMap == null)
            throw new IllegalArgumentException("Null action map not allowed.");
        mActionMap = pActionMap;
        // A new service starts as an enabled watch folder service with an empty run-as user and
        // password, so the WATCHFOLDERD radio button starts selected.
        if(pService == null )
            pService = Service.builder()
                .withConfiguration(Configuration.builder().withType(ServiceType.WATCHFOLDERD).setEnabled(true)
                        .withRunAs(new RunAs("", ""))
                        .build())
                .build();
        mService = pService;
        mServiceFace = pServiceFace;

        // Built before initGui, which binds every field to this presentation model.
        mServicePm = new ServicePm(pService);
        initGui(mServiceFace == null);

        // Set before pack so the packed window is at least 250 by 250.
        setMinimumSize(DEFAULT_DIMENSION);
        pack();
    }

    private void initGui(boolean pCreate) {
        setShowButtonPanelBorder(true);
        getContentPane().setLayout(new BorderLayout());
        JPanel contentPane = new JPanel(new MigLayout());

        // service type 

        JLabel typeLabel = new JLabel(Messages.getString("service.type.label"));
        typeLabel.setToolTipText(Messages.getString("service.type.label.tooltip"));
        contentPane.add(typeLabel, "cell 0 0, alignx trailing");

        // Both radio buttons share this one type model, and each writes its own ServiceType into
        // it when selected.
        ComponentValueModel typeModel = mServicePm.getConfiguration().getComponentModel("type");

        JRadioButton watchd = new JRadioButton(ServiceTableModel.Type.render(ServiceType.WATCHD));
        // bind swaps the button model but carries the enabled flag over, so any disabling has to
        // come after binding, as it does here.
        bind(watchd, typeModel , ServiceType.WATCHD);
        // In watch-folder-only mode the WATCHD choice is shown but cannot be picked.
        if(mOnlyCreateWatchFolder)
            watchd.setEnabled(false);
        JRadioButton watchFolderd = new JRadioButton(ServiceTableModel.Type.render(ServiceType.WATCHFOLDERD));
        bind(watchFolderd, typeModel , ServiceType.WATCHFOLDERD );
        // The group keeps the buttons exclusive on screen, while the shared type model decides
        // which one is selected.
        ButtonGroup types = new ButtonGroup();
        types.add(watchd);
        types.add(watchFolderd);

        contentPane.add(watchd,"cell 1 1, align left");
        contentPane.add(watchFolderd,"cell 1 2, align left");

        // runas 

        JLabel runasLabel = new JLabel(Messages.getString("service.runas.label"));
        runasLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        runasLabel.setToolTipText(Messages.getString("service.runas.label.tooltip"));
        contentPane.add(runasLabel, "cell 0 4, alignx trailing");
        // Without a run-as model, a new one holding empty strings backs the fields. It is not
        // attached to mServicePm, which is why the fields are disabled below in that case.
        PresentModel<RunAs> runAs = mServicePm.getRunAs() != null ? mServicePm.getRunAs() : new PresentModel<RunAs>(new RunAs("", ""));

        // user name 

        ComponentValueModel userModel = runAs.getComponentModel("user");
        // false commits on every keystroke rather than on focus loss.
        JTextField user = BasicComponentFactory.createTextField(userModel,false);
        user.setToolTipText(Messages.getString("service.user.name.label.tooltip"));
        JLabel userLabel = AsComponentFactory.getInstance().createComponentLabel(Messages.getString("service.user.name.label"), user, null);
        userLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        userLabel.setToolTipText(Messages.getString("service.user.name.label.tooltip"));
        contentPane.add(userLabel, "cell 0 5, alignx trailing");
        contentPane.add(user, "cell 1 5, growx");

        // user pass 

        ComponentValueModel passModel = runAs.getComponentModel("pass");
        JTextField pass = BasicComponentFactory.createPasswordField(passModel,false);
        pass.setToolTipText(Messages.getString("service.user.password.label.tooltip"));
        JLabel passLabel = AsComponentFactory.getInstance().createComponentLabel(Messages.getString("service.user.password.label"), pass, null);
        passLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        passLabel.setToolTipText(Messages.getString("service.user.password.label.tooltip"));
        contentPane.add(passLabel, "cell 0 6, alignx trailing");
        contentPane.add(pass, "cell 1 6, growx");

        // The password can be edited only on Windows.
        if(!MiscUtils.isWindows()) {
            pass.setEnabled(false);
        }

        // enabled
        ComponentValueModel enabledModel = mServicePm.getConfiguration().getComponentModel("enabled");
        JCheckBox enabled = BasicComponentFactory.createCheckBox(enabledModel, Messages.getString("service.enabled.checkbox")); 
        enabled.setToolTipText(Messages.getString("service.enabled.checkbox.tooltip")); 
        contentPane.add(enabled, "cell 1 7, growx");

        getContentPane().add(contentPane,BorderLayout.CENTER);

        // In edit mode the service type is fixed.
        if(!pCreate) {
            watchd.setEnabled(false);
            watchFolderd.setEnabled(false);
        }

        // The user name is editable only when creating a service that has a run-as model. Without
        // one, the password is disabled on every platform too.
        if(!pCreate || mServicePm.getRunAs() == null) {
            user.setEnabled(false);
            if(mServicePm.getRunAs() == null)
                pass.setEnabled(false);
        }

    }
    
    @Override
    protected void handleCancelActionPerformed(ActionEvent pE) {
    }

    @Override
    protected void handleOkActionPerformed(ActionEvent pE) {        
    }

    @Override
    public boolean validateInput() {
        Service service = getService();
        if (service == null)
            return false;
        return true;
    }

    /*package*/ Service getService() {
        return mService;
    }

    @Override
    protected boolean isOkActionPerformed(ActionEvent pE) {
        // The map must hold an entry for both SAVE_SERVICE and UPDATE_SERVICE. The dialog closes
        // only if the handler marks the event successful, and the event starts as not successful.
        ServicesAction servAction = mServiceFace == null ? ServicesAction.SAVE_SERVICE : ServicesAction.UPDATE_SERVICE; 
        Action save = mActionMap.get(servAction);
        ServiceEvents.ServiceEvent servev = new ServiceEvents.ServiceEvent(this, servAction, mServiceFace, getService());
        save.actionPerformed(servev);
        return servev.isSuccess();
    }

    /**
     * Swaps in a RadioButtonAdapter so selection mirrors the value model. The enabled flag lives
     * in the button model, so it is read before the swap and restored after it.
     */
    static void bind(JRadioButton radioButton, ValueModel model, Object choice) {
        boolean enabled = radioButton.getModel().isEnabled();
        radioButton.setModel(new RadioButtonAdapter(model, choice));
        radioButton.setEnabled(enabled);
        Bindings.addComponentPropertyHandler(radioButton, model);
    }

    /**
     * Toggle model whose selected state comes from a shared ValueModel: the button is selected
     * exactly when the subject holds this button's choice.
     */
    static class RadioButtonAdapter extends JToggleButton.ToggleButtonModel {
        private final ValueModel subject;
        private final Object     choice;

        /**
         * Constructs a RadioButtonAdapter on the given subject using the given
         * choice. If the subject value holds the choice, the button is selected,
         * otherwise not.
         * 
         * @param subject
         *            a ValueModel that holds the currently selected button
         * @param choice
         *            the value to be held in the subject if this button is
         *            selected
         */
        public RadioButtonAdapter(ValueModel subject, Object choice) {
            if (subject == null) { throw new NullPointerException("The subject must not be null."); }
            this.subject = subject;
            this.choice = choice;
            // Keeps this button in step when another button or other code changes the subject.
            subject.addValueChangeListener(new SubjectValueChangeHandler());
            updateSelectedState();
        }

        /**
         * Sets a flag indicating whether or not the button is selected. The
         * selected state doesn't change if the button is part of a
         * <code>ButtonGroup</code> and the button is already selected.
         * 
         * @param b a flag indicating whether or not to select the button
         */
        @Override
        public void setSelected(boolean b) {
            // Only a newly selected button writes its choice. Deselection, which ButtonGroup
            // applies to the previously selected button, never writes, so the subject is never
            // cleared. The state is then read back from the subject in either case.
            if (b == true && isSelected() == false) {
                subject.setValue(choice);
            }
            updateSelectedState();
        }

        /**
         * Sets the <code>group</code> property.
         * 
         * @param newGroup the new button group
         */
        @Override
        public void setGroup(ButtonGroup newGroup) {
            super.setGroup(newGroup);
        }

        /**
         * Selects this button if the subject value holds the choice value, and
         * deselects this button otherwise.
         */
        private void updateSelectedState() {
            // Null-safe comparison, so a null choice counts as selected while the subject is null.
            boolean subjectHoldsChoiceValue = BindingUtils.equals(choice, subject.getValue());
            // super.setSelected skips this class's override, so refreshing from the subject never
            // writes back to it.
            super.setSelected(subjectHoldsChoiceValue);
        }

        /**
         * Listens to changes in the subject and updates the selected state.
         */
        private final class SubjectValueChangeHandler implements PropertyChangeListener {

            /**
             * The subject has changed its value. Update the radio button's
             * selection state.
             */
            public void propertyChange(PropertyChangeEvent evt) {
                updateSelectedState();
            }

        }

    }

}
