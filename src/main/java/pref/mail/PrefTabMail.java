package pref.mail;

import solrafen.frameworks.ui.view.PreferencesDialogTab;

import com.google.inject.Inject;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User mail tab. OK and Cancel both mark the mail test action cancelled, so it is flagged
 * whichever way the dialog closes.
 */
public class PrefTabMail implements PreferencesDialogTab
{
  private static final ImageIcon ICON = new ImageIcon(ClassLoader.getSystemResource("preferencesToolbarEmail.png"));
  private static final Logger LOGGER = LoggerFactory.getLogger(PrefTabMail.class);
  private static final ImageIcon ROLLOVER_ICON = new ImageIcon(ClassLoader.getSystemResource("preferencesToolbarEmailRollover.png"));
  /**
   * Resolved once, when the class loads.
   */
  private static final String TITLE = Messages.getString("PrefTabMail.title");

  private final PrefMailView mView;

  @Inject
  public PrefTabMail(PrefMailView pView)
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
    // Same name as PrefTabMailAdmin, so the admin dialog can select its mail tab by this name.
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
   * Model method to reset all user override values in this tab to admin-specified defaults.
   */
  @Override
  public void restoreDefaults()
  {
    // Copy first, then clear the flag. Clearing afterwards leaves the flag false, whatever the
    // copy's change events did to it.
    mView.getPM().getUserPref().getMailConf().copy(mView.getPM().getAdminPref().getMailConf());
    mView.getPM().getUserPref().setMailOverride(false);
  }

  public boolean validateInput()
  {
    return true;
  }
}
