/*
 * Base for connection manager tabs. It keeps the ConnectionStateListeners and fires name and
 * shared-state events carrying the subclass's peer. validateInput checks that a public-key-auth
 * peer's key pair is shared when the connection is shared or has associated hot folders. If not,
 * it offers to share the key and fails if the user declines or the change is vetoed. Nested text
 * and password fields check that their length equals one of two allowed values.
 */
package connection.manager.view;

import solrafen.frameworks.ui.view.ViewUtils;

import connection.Peer;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import keys.KeyPair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calsalor.Helpers;

import view.ValidatingPanel;

import xfer.MyHotFolderJob;

/**
 * Connection manager tab - host definition base.
 */
@SuppressWarnings("all")
public abstract class CMDefaultConnTab<P extends Peer> extends ValidatingPanel implements ConnectionView<P> {
  public static final String TITLE = Messages.getString("CMConnTab.connection.title");
  
  /**
   * Password field which validates text length against pre-defined length constraints.
   */
  @SuppressWarnings("serial")
  public static class ConstrainedPasswdField extends JPasswordField {
    // === Members =====================================================
    private final int mLen1;
    private final int mLen2;
    
    // === Lifecycle ===================================================
    public ConstrainedPasswdField(int pLen1, int pLen2) {
      mLen1 = pLen1;
      mLen2 = pLen2;
      // The field width is sized from the second allowed length.
      setColumns(pLen2);
    }
    
    // === Methods =====================================================
    public boolean validateLength() {
      return CMDefaultConnTab.validateLength(new String(getPassword()), mLen1, mLen2);
    }
  }
  
  /**
   * Text field which validates text length against pre-defined length constraints.
   */
  @SuppressWarnings("serial")
  public static class ConstrainedTextField extends JTextField {
    // === Members =====================================================
    private final int mLen1;
    private final int mLen2;
    
    // === Lifecycle ===================================================
    public ConstrainedTextField(int pLen1, int pLen2) {
      mLen1 = pLen1;
      mLen2 = pLen2;
      setColumns(pLen2);
    }
    
    // === Methods =====================================================
    public boolean validateLength() {
      return CMDefaultConnTab.validateLength(getText(), mLen1, mLen2);
    }
  }
  
  // === Constants =================================================
  private static final Logger LOGGER = LoggerFactory.getLogger(CMDefaultConnTab.class);
  
  /**
   * True only for a non-null, non-empty value whose length is exactly pLen1 or pLen2; with limits
   * 8 and 16, a 12-character value fails and a 16-character one passes.
   */
  static boolean validateLength(String pValue, int pLen1, int pLen2) {
    if (pValue == null || pValue.length() == 0) return false;
    if (pValue.length() != pLen1 && pValue.length() != pLen2) return false;
    return true;
  }

  // === Members =====================================================
  private final List<ConnectionStateListener> mConnStateListeners = new ArrayList<>();

  // === Methods =====================================================
  protected void firePeerNameChanged() {
    // Listeners are iterated over an array copy, so a listener added during dispatch does not
    // disturb the loop.
    for (ConnectionStateListener l : getStateListeners()) {
      l.nameChanged(getConnectionPeer());
    }
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public abstract Peer getConnectionPeer();
  
  private ConnectionStateListener[] getStateListeners() {
    return mConnStateListeners.toArray(new ConnectionStateListener[mConnStateListeners.size()]);
  }

  protected void handleShareCheckActionPerformed(boolean pSharedEnabled) {
    for (ConnectionStateListener l : getStateListeners()) {
      l.sharedStateChanged(getConnectionPeer(), pSharedEnabled);
    }
  }

  @Override
  public final void setConnectionStateListener(ConnectionStateListener pListener) {
    // Adds rather than replaces; a listener registered twice receives each event twice.
    mConnStateListeners.add(pListener);
  }
  
  @Override
  public void setEditable(boolean pEditable) { }
  
  @Override
  public boolean validateInput(boolean show) {
    // A null peer or one without public-key authentication always passes.
    return validateKeyPairSharing(getConnectionPeer(), show);
  }
  
  protected boolean validateKeyPairSharing(Peer pPeer, boolean show) {
    // check whether keys aren't shared if this connection requires it
    if (pPeer == null || !pPeer.isPublicKeyAuth()) return true;
    final KeyPair key = pPeer.getKeyPair();
    if (key == null || key.isShared()) return true; // no key or key already shared
    // find out hot folders associated with the shared connection
    final List<MyHotFolderJob> assocHF = Helpers.getAssociatedHotFolders(pPeer);
    // it is ok not to share the key when there are no hot folders and connection is not shared
    if (!pPeer.isShared() && assocHF.size() == 0) return true; 
    // validation fails, return if no message is requested
    if (!show) return false; 
    // create and show localized message
    final String message;
    // Hot folder names are listed each on its own indented line inside the message.
    if (assocHF.size() > 0) {
      String hfs = "";
      for (MyHotFolderJob hf : assocHF) hfs += "\n    " + hf.getName();
      message = Messages.getMessage("CMConnTab.ssh-key.must-be-shared.error", key.getIdentity(), hfs);
    } else {
      message = Messages.getMessage("CMConnTab.ssh-key.shared-required.error", key.getIdentity());
    }    
    final int option = JOptionPane.showConfirmDialog(this.getTopLevelAncestor(), 
        ViewUtils.createWrappedMessage(message), 
        Messages.getString("CMConnTab.ssh-key.share.confirm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    // Cancel or closing the dialog fails validation and leaves the key unshared.
    if (option != JOptionPane.OK_OPTION) return false;
    try {
      // Sharing can be vetoed; the veto is logged and shown, and validation fails.
      key.setShared(true);
    } catch (PropertyVetoException e) {
      ViewUtils.logAndShowError(LOGGER, this.getTopLevelAncestor(), 
          Messages.getMessage("CMConnTab.ssh-key.share.error", 
          e.getLocalizedMessage()), e);
      return false;
    }
    return true;
  }

}
