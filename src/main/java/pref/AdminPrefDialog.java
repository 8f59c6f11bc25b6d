package pref;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.AsAction;
import solrafen.frameworks.ui.view.PreferencesDialog;
import solrafen.frameworks.ui.view.PreferencesDialogTab;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.Nullable;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for changing an admin's preferences
 *
 */
public class AdminPrefDialog extends PreferencesDialog {

    /**
     * Action allowing to restore defaults on the current tab
     *
     */
    private class RestoreAction extends AsAction {

        /**
         * Constructor
         */
        public RestoreAction() {
            super(Messages.getString("AdminPrefDialog.restore-defaults.Action.text"));
            setMnemonic(Messages
                    .getMnemonic("AdminPrefDialog.restore-defaults.Action.mnemonic"));
            setActionCommand("restore-defaults");
            setTooltip(Messages
                    .getString("AdminPrefDialog.restore-defaults.Action.shortDescription"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // showConfirmDialog returns 0 for OK. Only the currently selected tab is restored.
            if (JOptionPane.showConfirmDialog(AdminPrefDialog.this, Messages
                    .getString("AdminPrefDialog.restore-defaults.confirm"),
                    (String)this.getValue("Name"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0) {
                
                //ok is clicked
                AdminPrefDialog.this.getSelectedTab().restoreDefaults();
            } 
        }
    }

    /**
     * Property change listener updating validation result
     */
    private final class ValidationUpdateHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            // Any change to the observed beans revalidates the whole preference set.
            updateValidationResult();
        }
    }

    /**
     * Class logger
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(AdminPrefDialog.class);

    /**
     * DAO for preferences
     */
    private final AdminPrefDAO mDAO;

    /**
     * Admin preferences
     */
    private final AdminPref mPref;

    /**
     * Action allowing to restore defaults
     */
    private final Action mRestoreAction = new RestoreAction();

    /**
     * JGoodies binding property connector to enable/disable of the restore button
     */
    private PropertyConnector mRestoreEnabledConnector;

    /**
     * Mail tab
     */
    private final PreferencesDialogTab mTabMail;

    /**
     * Network tab
     */
    private final PreferencesDialogTab mTabNetwork;

    /**
     * Xfer tab
     */
    private final PreferencesDialogTab mTabXfer;

    /**
     * Validation result model
     */
    private final ValidationResultModel mValidationResultModel = new DefaultValidationResultModel();

    /**
     * Preferences validator
     */
    private final AdminPrefValidator mValidator;

    /**
     * Constructor
     * 
     * @param pOwner owning frame
     * @param pPrefs preferences to be displayed
     * @param pDAO pref DAO
     * @param pValidator preference validator
     * @param pXfer transfer tab
     * @param pMail mail tab
     * @param pNetwork network tab
     */
    @Inject
    AdminPrefDialog(@Nullable Frame pOwner, AdminPref pPrefs, AdminPrefDAO pDAO,
            AdminPrefValidator pValidator,
            @Named("xferAdmin") PreferencesDialogTab pXfer,
            @Named("mailAdmin") PreferencesDialogTab pMail,
            @Named("networkAdmin") PreferencesDialogTab pNetwork) {
        // On Mac the dialog gets no owner frame. The dialog is always modal.
        super(MiscUtils.isMac() ? (Frame)null : pOwner, true);
        mPref = pPrefs;
        mDAO = pDAO;
        mValidator = pValidator;
        mTabXfer = pXfer;
        mTabNetwork = pNetwork;
        mTabMail = pMail;

        // init() uses the tabs, DAO and prefs, so it must run after they are assigned.
        init();
    }

    @Override
    protected void handleCancelActionPerformed(final ActionEvent pE) {
        // Reloading discards unsaved edits on the shared prefs object before the dialog closes.
        mDAO.refresh(mPref); // reload values from DAO
        super.handleCancelActionPerformed(pE);
    }

    @Override
    protected void handleNavButtonActionPerformed(ActionEvent pE) {
        super.handleNavButtonActionPerformed(pE);
        // The restore action is rebound to the override flag of the newly selected tab.
        updateRestoreEnabledConnector();
    }

    @Override
    protected void handleOkActionPerformed(ActionEvent pE) {
        super.handleOkActionPerformed(pE);
        // Saved after the base OK handling has run.
        mDAO.save(mPref);
    } 

    /**
     * Init this dialog.
     */
    private void init() {
        // The prefs are saved once when the dialog opens, before any tab is built.
        mDAO.save(mPref);

        addTab(mTabXfer);
        addTab(mTabMail);
        addTab(mTabNetwork);

        setTitle(Messages.getString("AdminPrefDialog.title"));

        // add action key
        JPanel panel = new JPanel();
        getContentPane().add(panel, "Center");
        panel.setLayout(new MigLayout("ins para", "[grow]", "[grow]para[]"));
        

        // The card panel is moved into the new panel so the restore button sits below it. hmin 0
        // lets the cards shrink.
        getContentPane().remove(mCardPanel);
        panel.add(mCardPanel, "cell 0 0,grow,hmin 0");
        
        JButton restoreDefaultsBtn = new JButton(mRestoreAction);
        panel.add(restoreDefaultsBtn, "cell 0 1");

        // create and show validation panel
        setContentPane(getContentPane(), mValidationResultModel, null);

        // update validation result when property changes
        PropertyChangeListener listener = new ValidationUpdateHandler();
        // Proxies and mail configuration are separate beans, so their changes would not reach a
        // listener registered on the prefs alone.
        mPref.addPropertyChangeListener(listener);
        mPref.getDnatProxy().addPropertyChangeListener(listener);
        mPref.getHttpProxy().addPropertyChangeListener(listener);
        mPref.getMailConf().addPropertyChangeListener(listener);

        // Sets the initial validation result and restore state before the first user change.
        updateValidationResult();
        updateRestoreEnabledConnector();
                
        // add QA name support
        QaInstrumentation.ensureNamedFields(this, true);
    }

    /**
     * Trigger model refresh. Needed if property changes are made from elsewhere.
     */
    public void refreshModel() {
        mDAO.refresh(mPref);
    }

    /**
     * Update and enable enabled property connector for reset action
     */
    private void updateRestoreEnabledConnector() {
        // The previous binding is released so the action follows only one override flag.
        if (mRestoreEnabledConnector != null) {
            mRestoreEnabledConnector.release();
        }
        String tabName = getSelectedTab().getName();
        if (tabName.equals(mTabXfer.getName())) {
            mRestoreEnabledConnector = PropertyConnector.connect(mPref, "xferOverride",
                    mRestoreAction, "enabled");
        } else if (tabName.equals(mTabNetwork.getName())) {
            mRestoreEnabledConnector = PropertyConnector.connect(mPref, "networkOverride",
                    mRestoreAction, "enabled");
        } else if (tabName.equals(mTabMail.getName())) {
            mRestoreEnabledConnector = PropertyConnector.connect(mPref, "mailOverride",
                    mRestoreAction, "enabled");
        } else { // should never happen
            // Thrown if the selected tab matches none of the three tabs added in init().
            throw new IllegalStateException();
        }
        // Pushes the current flag value into the action right away instead of waiting for the next
        // change.
        mRestoreEnabledConnector.updateProperty2();
    }

    /**
     * Call validation and update result
     */
    public void updateValidationResult() {
        mValidationResultModel.setResult(mValidator.validate(mPref));
    }
}
