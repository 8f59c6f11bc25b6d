/*
 * User mail preference panel. The constructor binds the injected mail editor to the UserPref's
 * MailConf and registers a listener on it. When a mail property changes, the listener compares the
 * new value with the same property of the AdminPref's MailConf. If they differ, it sets the user's
 * mail override flag; nothing in this file clears that flag.
 */
package pref.mail;

import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import mail.EditMailConfView;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.Pref;
import pref.UserDomain;

public class PrefMailView extends JPanel
{
  /**
   * Bean property change handler class.
   */
  private class ChangeListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent pEvt)
    {
      final String prop = pEvt.getPropertyName();
      // Changes to properties that are not mail properties are ignored.
      if (!Pref.isMailProp(prop))
        return;
      final Object newVal = pEvt.getNewValue();
      final Object oldVal = pEvt.getOldValue();

      // The debug line records the old and new values with their classes, but it is built and then
      // dropped for password properties so their values never reach the log.
      if (LOGGER.isDebugEnabled())
      {
        String msg = prop + " changed from " + oldVal;
        if (oldVal != null)
          msg += " (" + oldVal.getClass() + ")";
        msg += " to " + newVal;
        if (newVal != null)
          msg += " (" + newVal.getClass() + ")";
        if (!Pref.isPassword(prop))
          LOGGER.debug(msg);
      }
      // The admin value is read by the same property name through BeanUtils, which returns it as a
      // String. Any reflection failure is logged and the override flag stays as it was.
      String adminVal;
      try
      {
        // Get the corresponding value from the default mail settings
        adminVal = BeanUtils.getProperty(mPM.getAdminPref().getMailConf(), prop);
        if (LOGGER.isDebugEnabled() && !Pref.isPassword(prop))
          LOGGER.debug("admin value=" + adminVal);
      }
      catch (Exception e)
      {
        LOGGER.error(e.getLocalizedMessage(), e);
        return;
      }
      // See if new and admin default values are equal
      if (StringUtils.equals(adminVal, ConvertUtils.convert(newVal)))
        return;
      // Reaching this point means that the new value, converted to a String by ConvertUtils,
      // differs from the admin String. For example, a new port 25 against an admin "25" counts as
      // equal and returned above, while 587 against "25" continues. Even so, a change to
      // authPassId never enables the override.
      if ("authPassId".equals(prop))
        return;
      // If value of a mail conf property is different from default, enable mail override
      mPM.getUserPref().setMailOverride(true);
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(PrefMailView.class);
  private final EditMailConfView mEditMailConfView;
  private final PrefMailPM mPM;

  @Inject
  public PrefMailView(PrefMailPM pPM, @UserDomain EditMailConfView pEditMailConfView)
  {
    mPM = pPM;
    mEditMailConfView = pEditMailConfView; // Injected
    // The editor edits the user's own MailConf, while the listener only reads the admin copy for
    // comparison.
    mEditMailConfView.getPM().setBean(mPM.getUserPref().getMailConf());
    mEditMailConfView.getPM().addBeanPropertyChangeListener(new ChangeListener());
    setLayout(new MigLayout("insets 0", "[grow]", "[]"));
    add(mEditMailConfView, "cell 0 0,align 50%");
  }

  public EditMailConfView getEditMailConfView()
  {
    return mEditMailConfView;
  }

  public PrefMailPM getPM()
  {
    return mPM;
  }
}
