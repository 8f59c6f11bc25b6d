/*
 * Lets the user pick one peer connection from a list filled once from a PeerManager when the
 * dialog is built. OK is enabled only while a row is selected, and a left double-click triggers
 * it. The OK handler stores the selection, which getSelectedPeer returns afterwards, while cancel
 * stores nothing.
 */
package valdelin.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import connection.Peer;
import connection.PeerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportConnectionDialog extends OKCancelDialog
{

  JList<Peer>        mConnList;
  private Peer       mSelectedPeer;


  ImportConnectionDialog(PeerManager pPeerManager)
  {
    super((Window) ViewUtils.getActiveWindow(), Messages.getString("wf.edit.import-connection.title"),true);
    initGui(pPeerManager);
  }

  private void initGui(PeerManager pPeerManager) {
    setShowButtonPanelBorder(true);
    getContentPane().setLayout(new BorderLayout());
    DefaultListModel<Peer> model=new DefaultListModel<>();
    for (Peer p:pPeerManager.getPeers()) {
      model.addElement(p);
    }
    mConnList=new  JList<Peer>(model);
    mConnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane scroll=new JScrollPane(mConnList);
    getContentPane().add(scroll, BorderLayout.CENTER);
    mConnList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent pE)
      {
        // Skips intermediate events while a selection is still being changed, so the OK state is
        // updated once the selection settles.
        if (pE.getValueIsAdjusting()) return; 
        getOkAction().setEnabled(mConnList.getSelectedIndex()>=0);
      }
    });
    mConnList.addMouseListener(new MouseAdapter() {
      private void handleThisMousePressed(MouseEvent e)
      {
        // locationToIndex gives the nearest row, or -1 only when the list is empty; a press on an
        // unselected row selects it, so any mouse button moves the selection, while a press on a
        // selected row leaves the selection unchanged.
        int row=mConnList.locationToIndex(e.getPoint());
        if (row!=-1) {
          boolean selected=false;
          int[] rows=mConnList.getSelectedIndices();
          for (int r:rows) {
            if (r==row) selected=true;
          }
          if (!selected)
            mConnList.setSelectionInterval(row,row);
        }
      }
      @Override public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount()==2 && e.getButton()==MouseEvent.BUTTON1) {
           // Goes through the OK action only when it exists and is enabled, that is while a row is
           // selected; the null event is passed on, and the OK handler below does not read it.
           if (getOkAction()!=null && getOkAction().isEnabled()) 
             getOkAction().actionPerformed(null);
        }
      }

      @Override public void mousePressed(MouseEvent e)
      {
        handleThisMousePressed(e); 
      }
    });
    // Disabled at start because the list opens with no selection.
    getOkAction().setEnabled(false);
    setMinimumSize(new Dimension(400,500));
    QaInstrumentation.ensureNamedFields(this,true);
  }

  @Override
  protected void handleCancelActionPerformed(ActionEvent pE)
  {
    // nothing
  }

  @Override
  protected void handleOkActionPerformed(ActionEvent pE)
  {
    mSelectedPeer= mConnList.getSelectedValue();
  }

  /**
   * Null when OK was never pressed, e.g. after cancel.
   */
  Peer getSelectedPeer() { return mSelectedPeer; }

}
