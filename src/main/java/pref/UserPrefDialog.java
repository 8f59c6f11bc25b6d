package pref;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.AsAction;
import solrafen.frameworks.ui.view.PreferencesDialog;
import solrafen.frameworks.ui.view.PreferencesDialogTab;
import solrafen.frameworks.util.Nullable;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.awt.BorderLayout;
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

import calsalor.Context;

/**
 * User preferences dialog.
 * <p>
 * This dialog's content pane holds an outer panel that holds: 1. the card panel (see member variable
 * {@link #mCardPanel}) and 2. the "Restore defaults" and "Edit defaults" buttons.
 */
public class UserPrefDialog extends PreferencesDialog
{
  /**
   * Saves the user prefs before opening the admin dialog. Answering anything but Yes to the
   * unsaved-changes prompt aborts without saving and without opening it. The admin tab is selected
   * by the user tab's name, so matching tabs in both dialogs must share a name, as both mail tabs
   * use "PrefTabMail". The second save runs once setVisible returns.
   */
  private class EditDefaultsAction extends Context.ShowAdminPrefDialogAction
  {
    @Override
    public void actionPerformed(ActionEvent pE)
    {
      // Check with user if there's unsaved data
      if (mPref.isChanged())
      {
        if (JOptionPane.showConfirmDialog(UserPrefDialog.this,
                                          Messages.getString("UserPrefDialog.save-prompt.message"),
                                          Messages.getString("UserPrefDialog.save-prompt.title"),
                                          JOptionPane.YES_NO_OPTION,
                                          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
          return;
      }
      mDAO.save(mPref);
      // Set admin prefs selected tab to user panel
      mAdminPrefDialog.setSelectedTab(getSelectedTab().getName());
      // Show the admin pref dialog
      mAdminPrefDialog.setVisible(true);
      // On return from admin dialog have the user pref dao save the possibly modified admin prefs
      mDAO.save(mPref);
    }
  }

  /**
   * Restores defaults only for the currently selected tab, and only after the user confirms with
   * OK.
   */
  private class RestoreAction extends AsAction
  {
    public RestoreAction()
    {
      super(Messages.getString("UserPrefDialog.restore-defaults.Action.text"));
      setMnemonic(Messages.getMnemonic("UserPrefDialog.restore-defaults.Action.mnemonic"));
      setTooltip(Messages.getString("UserPrefDialog.restore-defaults.Action.shortDescription"));
      setActionCommand("restore-defaults");
    }

    @Override
    public void actionPerformed(ActionEvent pE)
    {
      if (JOptionPane.showConfirmDialog(UserPrefDialog.this,
                                        Messages.getString("UserPrefDialog.restore-defaults.confirm"),
                                        (String) getValue(Action.NAME),
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)
        getSelectedTab().restoreDefaults();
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

  private static final Logger LOGGER = LoggerFactory.getLogger(UserPrefDialog.class);
  private final AdminPrefDialog mAdminPrefDialog;
  private final UserPrefDAO mDAO;
  private final Action mEditDefaultsAction = new EditDefaultsAction();
  private final UserPref mPref;
  private final Action mRestoreAction = new RestoreAction();
  /**
   * Links one tab's override flag to the Restore action's enabled state. It is released and
   * rebuilt whenever the selected tab changes.
   */
  private PropertyConnector mRestoreEnabledConnector;
  private final PreferencesDialogTab mTabNetwork;
  private final PreferencesDialogTab mTabXfer;
  private final PreferencesDialogTab mTabMail;
  private final UserPrefValidator mValidator;

  /**
   * pOwner and pAdminPrefDialog may be null. Without an admin dialog, Edit defaults stays
   * disabled.
   */
  @Inject
  UserPrefDialog(@Nullable Frame pOwner,
                 UserPref pPref,
                 UserPrefDAO pDAO,
                 UserPrefValidator pValidator,
                 @Named("xfer") PreferencesDialogTab pXfer,
                 @Named("mail") PreferencesDialogTab pMail,
                 @Named("network") PreferencesDialogTab pNetwork,
                 @Nullable AdminPrefDialog pAdminPrefDialog)
  {
    super(pOwner, true);
    LOGGER.debug("args: UserPref " + System.identityHashCode(pPref));
    mPref = pPref;
    mDAO = pDAO;
    mValidator = pValidator;
    mTabXfer = pXfer;
    mTabNetwork = pNetwork;
    mTabMail = pMail;
    mAdminPrefDialog = pAdminPrefDialog;
    init();
  }

  @Override
  protected void handleCancelActionPerformed(ActionEvent pE)
  {
    // Revert the managed pref
    mDAO.refresh(new UserPref[] { mPref });
    // The pref was reloaded from the DAO first, which drops edits not yet saved. Only then does
    // the base class handle Cancel.
    super.handleCancelActionPerformed(pE);
  }

  @Override
  protected void handleNavButtonActionPerformed(ActionEvent pE)
  {
    super.handleNavButtonActionPerformed(pE);
    // Bind the Restore button's enabled state to the newly selected tab
    updateRestoreEnabledConnector();
  }

  @Override
  protected void handleOkActionPerformed(ActionEvent pE)
  {
    // Saves only after the base class has handled OK.
    super.handleOkActionPerformed(pE);
    // Save the managed prefs
    mDAO.save(mPref);
  }

  private void init()
  {
    mDAO.save(mPref);
    // Add tabs
    addTab(mTabXfer);
    // Tab names must be distinct, because updateRestoreEnabledConnector maps the selected tab back
    // to its override flag by name.
    addTab(mTabMail);
    addTab(mTabNetwork);
    // Set title
    setTitle(Messages.getString("UserPrefDialog.title"));

    final JPanel panel = new JPanel();
    getContentPane().add(panel, BorderLayout.CENTER);
    panel.setLayout(new MigLayout("ins para", "[grow][]", "[grow]para[]"));
    // Shift card layout to sub panel
    getContentPane().remove(mCardPanel);
    panel.add(mCardPanel, "cell 0 0 2 1,grow,hmin 0");
    // Add restore defaults button in lower LHS corner
    final JButton restoreDefaultsBtn = new JButton(mRestoreAction);
    panel.add(restoreDefaultsBtn, "cell 0 1");
    // Add button to edit defaults bottom RHS corner
    final JButton editDefaultsBtn = new JButton(mEditDefaultsAction);
    // This is only an initial value. updateValidationResult below resets the action from the
    // validation errors and the admin dialog's presence.
    editDefaultsBtn.setEnabled(mAdminPrefDialog != null);
    panel.add(editDefaultsBtn, "cell 1 1");
    // Set up validation support for the top-level panel
    setContentPane(getContentPane(), new DefaultValidationResultModel(), null);
    // Register a listener on the pref managed object that updates the input validation results
    final ValidationUpdateHandler listener = new ValidationUpdateHandler();
    // The pref and each nested bean get the same listener, so an edit in any of them revalidates.
    mPref.addPropertyChangeListener(listener);
    mPref.getDnatProxy().addPropertyChangeListener(listener);
    mPref.getHttpProxy().addPropertyChangeListener(listener);
    mPref.getMailConf().addPropertyChangeListener(listener);
    // Force an initial update b/c of errors that might be part of the loaded prefs
    updateValidationResult();
    // Needs a selected tab, so it must follow addTab. A tab name it does not know throws
    // IllegalStateException.
    updateRestoreEnabledConnector();
    QaInstrumentation.ensureNamedFields(this, true);
  }

  @Override
  public void onSetVisible()
  {
    super.onSetVisible();
    // Clears the changed flag on every showing, so Edit defaults prompts only for edits made since
    // the dialog was shown.
    mPref.setChanged(false);
  }

  public void refreshModel()
  {
    if (mAdminPrefDialog != null)
      mAdminPrefDialog.refreshModel();
    mDAO.refresh(new UserPref[] { mPref });
  }

  /**
   * Update the input dialog Restore button to be enabled when the currently selected tab has override values.
   */
  private void updateRestoreEnabledConnector()
  {
    // Release the old connector so the previously selected tab's flag no longer drives the action.
    if (mRestoreEnabledConnector != null)
      mRestoreEnabledConnector.release();
    // Identify the currently selected tab
    final String tabName = getSelectedTab().getName();
    if (tabName.equals(mTabXfer.getName()))
      mRestoreEnabledConnector = PropertyConnector.connect(mPref,
                                       "xferOverride",
                                       mRestoreAction,
                                       "enabled");
    else if (tabName.equals(mTabNetwork.getName()))
      mRestoreEnabledConnector = PropertyConnector.connect(mPref,
                                       "networkOverride",
                                       mRestoreAction,
                                       "enabled");
    else if (tabName.equals(mTabMail.getName()))
      mRestoreEnabledConnector = PropertyConnector.connect(mPref,
                                       "mailOverride",
                                       mRestoreAction,
                                       "enabled");
    else
      throw new IllegalStateException();
    // Push the current flag value into the action now, instead of waiting for its next change.
    mRestoreEnabledConnector.updateProperty2();
  }

  public void updateValidationResult()
  {
    getValidationResultModel().setResult(mValidator.validate(mPref));
    // Edit defaults needs both an error-free pref and an admin dialog.
    mEditDefaultsAction.setEnabled(!getValidationResultModel().hasErrors() && mAdminPrefDialog != null);
  }
}
