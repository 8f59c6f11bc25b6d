/*
 * Connection tab that wraps a CxnView in an IconFeedbackPanel fed by a PeerPm's validation result
 * model. setPeer loads the peer into that PM and refreshes the view's storage section. Changes to
 * the PM's displayName property are re-fired as name-changed events through the base class.
 */
package connection.manager.view;

import solrafen.frameworks.ui.validation.IconFeedbackPanel;

import connection.Peer;
import connection.PeerPm;
import connection.view.CxnView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import keys.KeyPairListPM;

import calsalor.Context;

public class CMConnTab2 extends CMDefaultConnTab<Peer> {

  private final CxnView mCxnView;

  private class NameListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent pEvt) {
      firePeerNameChanged();
    }
  }

  private Peer mPeer = null;
  private final PeerPm mPeerPm;
  private final JComponent mView;

  //-------------------------------------------------------------------

  public CMConnTab2() {
    mPeerPm = new PeerPm();
    KeyPairListPM keysPm = new KeyPairListPM(Context.getKeyPairList());
    mCxnView = new CxnView(mPeerPm, keysPm);
    // Each displayName change on the bean is reported to the connection state listeners.
    mPeerPm.addBeanPropertyChangeListener("displayName", new NameListener());
    mView = new IconFeedbackPanel(mPeerPm.getValidationResultModel(), mCxnView);
  }

  @Override
  public JComponent getComponent() {
    return mView;
  }

  @Override
  public Peer getConnectionPeer() {
    return mPeer;
  }

  @Override
  public void setEditable(boolean pEditable) {
    mCxnView.setEditable(pEditable);
    super.setEditable(pEditable);
  }

  @Override
  public void setPeer(Peer pPeer) {
    mPeer = pPeer;
    // A null peer is shown as a fresh empty Peer, while getConnectionPeer still returns null.
    mPeerPm.setBean(pPeer == null ? new Peer() : pPeer);
    mCxnView.updateStorageUsed();
  }

  @Override
  public boolean validateInput(boolean pShowToUser) {
    boolean valid = true;
    // Only the base key-pair sharing check contributes to the result.
    valid &= super.validateInput(pShowToUser);
    return valid;
  }

}
