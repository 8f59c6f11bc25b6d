/*
 * Dialog that shows a UserOptionsView built on a ConfiguratorPM for the given Configurator.
 * construct chooses the Dialog-owner or Frame-owner constructor from the owner's runtime type. Any
 * other owner, including null, throws IllegalArgumentException. The no-arg constructor and main
 * open a non-modal instance with no owner and a new Configurator, for visual tests.
 */
package configurator;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.CloseDialog;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;

public class UserOptionsDialog extends CloseDialog {
  private static final long serialVersionUID = 6349018230648788771L;

  public static UserOptionsDialog construct(Window pOwner, boolean pModal, Configurator pConfigurator) {
    if (pOwner instanceof Dialog)
      return new UserOptionsDialog((Dialog) pOwner, pModal, pConfigurator);
    else if (pOwner instanceof Frame)
      return new UserOptionsDialog((Frame) pOwner, pModal, pConfigurator);
    else
      throw new IllegalArgumentException("Dialog or Frame expected for owner argument");
  }

  /**
   * Main method for visual tests.
   * @param pArgs
   */
  public static void main(String[] pArgs) {
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          UserOptionsDialog dialog = new UserOptionsDialog();
          dialog.setVisible(true);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private final Configurator mConfigurator;

  /**
   * Create the dialog.
   */
  public UserOptionsDialog() {
    // The cast to Frame selects the Frame-owner constructor for the null owner.
    this((Frame) null, false, new Configurator());
  }

  public UserOptionsDialog(Dialog pOwner, boolean pModal, Configurator pConfigurator) {
    super(pOwner, pModal);
    mConfigurator = pConfigurator;
    initGUI();
  }

  public UserOptionsDialog(Frame pOwner, boolean pModal, Configurator pConfigurator) {
    super(pOwner, pModal);
    mConfigurator = pConfigurator;
    initGUI();
  }

  private void initGUI() {
    // The view gets a ConfiguratorPM built on the shared Configurator, so settings changed there
    // apply to the same instance the caller passed in.
    setContentPane(new UserOptionsView(new ConfiguratorPM(mConfigurator)));
    setTitle(Messages.getString("UserOptionsDialog.title")); //$NON-NLS-1$
    QaInstrumentation.ensureNamedFields(this, true);
  }
}
