/*
 * Admin panel for the default mail settings. The constructor binds the injected mail editor to the
 * AdminPref's MailConf, registers a listener and then lays out a title row above the editor. When
 * a mail property changes on a MailConf that is not in its default state, the listener sets the
 * admin mail override flag.
 */
package pref.mail;

import com.google.inject.Inject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import mail.EditMailConfView;
import mail.MailConf;

import net.miginfocom.swing.MigLayout;

import pref.AdminDomain;
import pref.Pref;

public class PrefMailAdminView extends JPanel
{
  private class ChangeListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent pEvt)
    {
      final String name = pEvt.getPropertyName();
      // Only the properties that Pref.isMailProp accepts count, so other bean changes leave the
      // flag alone.
      if (!Pref.isMailProp(name))
        return;
      // An edit that leaves the MailConf reporting isDefault does not set the override.
      if (((MailConf) pEvt.getSource()).isDefault())
        return;
      // The pref is fetched from the model when the event fires rather than stored, so the flag
      // goes on whatever AdminPref the model holds at that moment.
      mPM.getPref().setMailOverride(true);
    }
  }

  private final EditMailConfView mEditMailConfView;
  private final PrefMailAdminPM mPM;

  @Inject
  public PrefMailAdminView(PrefMailAdminPM pPM, @AdminDomain EditMailConfView pEditMailConfView)
  {
    mPM = pPM;
    mEditMailConfView = pEditMailConfView; // Injected
    mEditMailConfView.getPM().setBean(pPM.getPref().getMailConf());
    mEditMailConfView.getPM().addBeanPropertyChangeListener(new ChangeListener());
    mEditMailConfView.getPM().setUseDisabledState(true);

    setLayout(new MigLayout("insets 0", "[grow]", "[]para[]"));
    final JLabel titleLabel = DefaultComponentFactory.getInstance().createTitle(Messages.getString("PrefMailAdminView.header.default-settings"));
    add(titleLabel, "cell 0 0 3 1, growx");

    add(mEditMailConfView, "cell 0 1,align 50%");
  }

  public EditMailConfView getEditMailConfView()
  {
    return mEditMailConfView;
  }

  public PrefMailAdminPM getPM()
  {
    return mPM;
  }
}
