package configurator;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.view.OKCancelDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Dialog allowing a user to edit a User bean.
 */
public class UserEditorDialog extends  OKCancelDialog {
  private final User        mUser;
  private final UserPM      mUserPM;

  /**
   * Only a Dialog or Frame owner is accepted; anything else, including null, throws.
   */
  public static UserEditorDialog construct(Window pOwner, boolean pModal, User pUser) {
    if (pOwner instanceof Dialog) return new UserEditorDialog((Dialog)pOwner, pModal, pUser);
    if (pOwner instanceof Frame) return new UserEditorDialog((Frame)pOwner, pModal, pUser);
    throw new IllegalArgumentException("Dialog or Frame expected for owner argument");
  }

  public static void main(String[] args) {
    ComponentTester2.launchOnUiThread(new Object[] {new UserEditorDialog()});
  }

  /**
   * Create a new User and edit it.
   */
  public UserEditorDialog() {
    this((Frame)null, false,  new User());
  }

  /**
   * Creates a dialog editing the given user, owned by a dialog.
   * 
   * @param pOwner the Dialog from which the dialog is displayed 
   * @param pModal specifies whether dialog blocks user input to other top-level windows
   *              when shown.
   * @param pUser the user to edit
   */
  public UserEditorDialog(Dialog pOwner, boolean pModal, User pUser) {
    super(pOwner, pModal);
    mUser = pUser;
    mUserPM = new UserPM(pUser);
    initGUI();
  }

  /**
   * Creates a dialog editing the given user, owned by a frame.
   * @param pOwner the <code>Frame</code> from which the dialog is displayed 
   * @param pModal specifies whether dialog blocks user input to other top-level windows
   *              when shown.
   * @param pUser the user to edit
   */
  public UserEditorDialog(Frame pOwner, boolean pModal, User pUser) {
    super(pOwner, pModal);
    mUser = pUser;
    mUserPM = new UserPM(pUser);
    initGUI();
  }

  /**
   * OK and Cancel both detach the user from the presentation model. onSetVisible reattaches it, so
   * the dialog can be shown again.
   */
  protected void handleCancelActionPerformed(ActionEvent pE) {
    mUserPM.setBean(null);
  }

  protected void handleOkActionPerformed(ActionEvent pE) {
    mUserPM.setBean(null);
  }

  private void initGUI() {
    setContentPane(new UserEditorView(mUserPM), mUserPM.getValidationResultModel(), null);
    // A user with no name yet is treated as new and gets the add title.
    if (mUser.getName() == null) {
      setTitle(Messages.getString("UserEditorDialog.add.title"));
    } else {
      setTitle(Messages.getMessage("UserEditorDialog.edit.title", mUser.getName()));
    }
  }

  public void onSetVisible() {
    if (mUserPM.getBean() == null) {
      mUserPM.setBean(mUser);
    }
    super.onSetVisible();
  }

  /**
   * Every input is accepted; nothing is rejected at this point.
   */
  public boolean validateInput() {
    return true;
  }
}
