package pref.mail;

import solrafen.frameworks.ui.view.PreferencesDialogTab;

import com.google.inject.Inject;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin counterpart of PrefTabMail, sharing its name, icons, title and tooltip keys. OK and Cancel
 * both mark the mail test action cancelled.
 */
public class PrefTabMailAdmin implements PreferencesDialogTab
{
  private static final ImageIcon ICON = new ImageIcon(ClassLoader.getSystemResource("preferencesToolbarEmail.png"));
  private static final Logger LOGGER = LoggerFactory.getLogger(PrefTabMailAdmin.class);
  private static final ImageIcon ROLLOVER_ICON = new ImageIcon(ClassLoader.getSystemResource("preferencesToolbarEmailRollover.png"));
  private static final String TITLE = Messages.getString("PrefTabMail.title");

  private final PrefMailAdminView mView;

  @Inject
  public PrefTabMailAdmin(PrefMailAdminView pView)
  {
    mView = pView; // Injected
  }

  public Icon getIcon()
  {
    return ICON;
  }

  @Override
  public String getName()
  {
    // Must equal the user tab's name, because UserPrefDialog selects this tab by it.
    return "PrefTabMail";
  }

  public Icon getRolloverIcon()
  {
    return ROLLOVER_ICON;
  }

  public String getTitle()
  {
    return TITLE;
  }

  public String getToolTipText()
  {
    return Messages.getString("PrefTabMail.tooltip");
  }

  public JComponent getView()
  {
    return mView;
  }

  /**
   * Called when the user clicks the Cancel nav button.
   */
  public void handleCancel()
  {
    // Mark the mail test action as cancelled
    mView.getEditMailConfView().getPM().getTestAction().markCancelled();
  }

  /**
   * Called when the user clicks the Ok nav button.
   */
  public void handleOk()
  {
    // Mark the mail test action as cancelled
    mView.getEditMailConfView().getPM().getTestAction().markCancelled();
  }

  public boolean isEnabled()
  {
    return true;
  }

  /**
   * Model method to reset the admin mail settings to their defaults and clear the mail override flag.
   */
  @Override
  public void restoreDefaults()
  {
    // Clear the flag after the reset, so it ends false even if change events fired during the
    // reset set it.
    mView.getPM().getPref().getMailConf().restoreDefaults();
    mView.getPM().getPref().setMailOverride(false);
  }

  public boolean validateInput()
  {
    return true;
  }
}
