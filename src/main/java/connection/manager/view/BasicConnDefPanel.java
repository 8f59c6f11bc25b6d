/*
 * Edits a Peer's display name, target directory and sharing flag in a JGoodies FormLayout. setPeer
 * copies the peer's values into the widgets. From then on, each document change and each focus
 * loss in the name or target-directory field writes back to the peer, and the share check box
 * writes the shared flag. Changes are reported to the optional BasicHostDefListener passed to the
 * constructor. The browse button opens a remote chooser and stores the picked path as the target
 * directory. setEditable sets the editable state, and the share check is enabled only when the
 * panel is editable and Environment.isConnWritable allows it.
 */
package connection.manager.view;

import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.FileUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import connection.Peer;

import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import remote.RemoteFile;

import resources.Environment;

import calsalor.ScpFileChooser;

/**
 * Panel which contains basic connection definition properties: name, target directory and sharing.
 */

public class BasicConnDefPanel extends JPanel {
  private JButton browseButton;
  private JLabel defNameLabel;
  private JLabel defTgtDirLabel;
  /**
   * May be null; every notification site checks it before calling.
   */
  private final BasicHostDefListener mBasicHostDefListener;
  /**
   * Stays false until setEditable(true) is called, and while false, setBrowseable leaves the
   * browse button untouched.
   */
  private boolean mEditable;
  /**
   * Null until setPeer gives a peer; the handlers and update methods return early while it is
   * null.
   */
  private Peer mPeer;
  private JTextField mNameField;
  private JCheckBox shareCheck;
  private JTextField tgtDirField;

  /**
   * Extended document listener which forwards all document changes to the single
   * <code>docValueChanged()</code> abstract method.
   */
  public abstract static class SimpleDocListener implements DocumentListener {
    public void changedUpdate(DocumentEvent pEv) {
      docValueChanged();
    }
    protected abstract void docValueChanged();
    public void insertUpdate(DocumentEvent pEv) {
      docValueChanged();
    }
    public void removeUpdate(DocumentEvent pEv) {
      docValueChanged();
    }
  }
  /**
   * Listener of changes in basic connection definition: name, browsing, sharing.
   */
  public interface BasicHostDefListener {
    void peerNameChanged();
    /**
     * Called after the browse dialog finishes, whether or not a directory was chosen.
     */
    void peerPortChangedWhileBrowsing();
    void peerSharedStateChanged(boolean pShared);
  }

  //-------------------------------------------------------------------

  /**
   * Creates new panel with connection host definition properties.
   * @param pBasicHostDefListener  basic host definition listener
   */
  public BasicConnDefPanel(BasicHostDefListener pBasicHostDefListener) {
    super();
    mBasicHostDefListener = pBasicHostDefListener;
    initGUI();
  }

  //-------------------------------------------------------------------
  private void handleBrowseButtonActionPerformed(ActionEvent e) {
    // Without a peer there is no storage to browse, so the click is ignored.
    if (mPeer == null) return;
    ScpFileChooser.showSelectDialog(
        (Window) this.getTopLevelAncestor(), 
        mPeer.getStorage().getEffectiveTgtDir(), 
        1, mPeer, 
        new ScpFileChooser.SelectDialogListener() {
          @Override
          public void selectDone(RemoteFile pSelectedFile) {
            // A null selection leaves the field and the stored target directory unchanged.
            if (pSelectedFile != null) {
              // setText fires the field's document listener, which already stores the Unix-form
              // path; the next line sets the same value explicitly.
              tgtDirField.setText(FileUtils.toDisplayPath(pSelectedFile.getPath(), mPeer.getOs()));
              mPeer.getStorage().setTgtDir(FileUtils.toUnixPath(tgtDirField.getText().trim()));  
            } 
            // Notified on cancel as well as on selection.
            if (mBasicHostDefListener != null) { 
              mBasicHostDefListener.peerPortChangedWhileBrowsing();
            }
          }
      }, 
      false);
  }
  
  private void handleNameFieldChanged() {
    if (mPeer == null) return;
    // Runs on every keystroke and again on focus loss, so the peer's name always matches the field
    // text, untrimmed.
    mPeer.setName(mNameField.getText());
    updateNameView();
    if (mBasicHostDefListener != null) { 
      mBasicHostDefListener.peerNameChanged(); 
    }
  }
  
  /**
   * Only forwards the event; the check box listener has already set the peer's shared flag before
   * this runs.
   */
  private void handleShareCheckActionPerformed(boolean pShared) {
    if (mBasicHostDefListener != null) { 
      mBasicHostDefListener.peerSharedStateChanged(pShared); 
    }
  }
  
  private void handleTgtDirFieldChanged() {
    if (mPeer == null) return;
    // The field shows the path in the peer OS's display form, but the storage keeps a trimmed
    // Unix-form path.
    mPeer.getStorage().setTgtDir(FileUtils.toUnixPath(tgtDirField.getText().trim()));
  }
  
  private void initGUI() {
    // Columns 2, 4 and 6 carry labels, inputs and the browse button, with gap columns between. The
    // rows are name, default-name hint, target directory, default-directory hint and sharing. The
    // 0dlu and gap rows pull each hint close to the row above it.
    FormLayout thisLayout = new FormLayout(
      new ColumnSpec[] { FormFactory.UNRELATED_GAP_COLSPEC,
        ColumnSpec.decode("right:70dlu:none"),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
        ColumnSpec.decode("167dlu"),
        FormFactory.RELATED_GAP_COLSPEC,
        ColumnSpec.decode("75dlu"),
        FormFactory.UNRELATED_GAP_COLSPEC },
      new RowSpec[] { FormFactory.DEFAULT_ROWSPEC,
        RowSpec.decode("0dlu"),
        FormFactory.DEFAULT_ROWSPEC,
        FormFactory.RELATED_GAP_ROWSPEC,
        FormFactory.DEFAULT_ROWSPEC,
        RowSpec.decode("0dlu"),
        FormFactory.DEFAULT_ROWSPEC,
        FormFactory.NARROW_LINE_GAP_ROWSPEC,
        FormFactory.DEFAULT_ROWSPEC }
    );
    this.setLayout(thisLayout);
    {
      JLabel nameLabel = new JLabel();
      this.add(nameLabel, new CellConstraints("2, 1, 1, 1, right, center"));
      nameLabel.setText(Messages.getString("CMConnTab.display-name.label"));
    }
    {
      mNameField = new JTextField();
      this.add(mNameField, new CellConstraints("4, 1"));
      // The document listener keeps the peer current while typing, and the focus listener
      // re-applies the value when focus leaves the field.
      mNameField.getDocument().addDocumentListener(new SimpleDocListener() { protected void docValueChanged() {
        handleNameFieldChanged();
      } });
      mNameField.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          handleNameFieldChanged();
        }
      });
    }
    {
      defNameLabel = new JLabel();
      defNameLabel.setForeground(SystemColor.textInactiveText);
      // The inactive-coloured default-name hint spans the input and button columns below the name
      // field.
      this.add(defNameLabel, new CellConstraints(4, 3, 3, 1));
    }
    {
      JLabel tgtDirLabel = new JLabel();
      tgtDirLabel.setText(Messages.getString("CMConnTab.target-directory.label"));
      this.add(tgtDirLabel, new CellConstraints(2, 5));
    }
    {
      tgtDirField = new JTextField();
      tgtDirField.getDocument().addDocumentListener(new SimpleDocListener() { protected void docValueChanged() {
        handleTgtDirFieldChanged();
      } });
      tgtDirField.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          handleTgtDirFieldChanged();
        }
      });
      this.add(tgtDirField, new CellConstraints("4, 5"));
    }
    {
      browseButton = new JButton();
      browseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          handleBrowseButtonActionPerformed(e);
        }
      });
      this.add(browseButton, new CellConstraints(6, 5));
      browseButton.setText(Messages.getString("CMConnTab.browse.button"));
    }
    {
      defTgtDirLabel = new JLabel();
      defTgtDirLabel.setForeground(SystemColor.textInactiveText);
      // The default-directory hint spans from the input column to the end of the row.
      this.add(defTgtDirLabel, new CellConstraints(4, 7, 4, 1));
    }
    {
      JLabel sharingLabel = new JLabel();
      this.add(sharingLabel, new CellConstraints("2, 9, 1, 1, right, center"));
      sharingLabel.setText(Messages.getString("CMConnTab.sharing.label"));
    }
    {
      shareCheck = new JCheckBox(Messages.getString("CMConnTab.share-connection-with-all.check"));
      this.add(shareCheck, new CellConstraints("4, 9, 4, 1, left, fill"));
      shareCheck.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The peer flag is updated before listeners are told, so they see the new state on the
          // peer.
          if (mPeer != null) {
            mPeer.setShared(shareCheck.isSelected());
          }
          handleShareCheckActionPerformed(shareCheck.isSelected());
        }
      });
    }
  }
  
  public boolean isShared() {
    // Reports false whenever the check box is disabled, even if it is ticked, for example when the
    // panel is read-only or connections are not writable.
    return shareCheck.isEnabled() && shareCheck.isSelected();
  }
  
  /**
   * Defines whether the basic definition panel is browseable. Not browseable 
   * panel has disabled Browse button.
   */
  public void setBrowseable(boolean pCondition) {
    // Has no effect without a peer or while the panel is not editable.
    if (mPeer == null) return;
    if (mEditable) {
      browseButton.setEnabled(pCondition);
    }
  }
  
  /**
   * Sets value defining whether the panel is editable by user. The panel (and its contents) 
   * can be made read-only. 
   * @param pEditable  <code>true</code> if the panel and its contents can be read and written, 
   *     or <code>false</code> if it can be only read
   */ 
  public void setEditable(boolean pEditable) {
    mEditable = pEditable;
    ViewUtils.setContentsEditable(this, pEditable);
    // The share check is re-evaluated because its enabled state depends on the editable flag just
    // stored.
    updateShareCheckEnabled();
  }
  
  public void setPeer(Peer pPeer) {
    // With null, the peer is cleared but the widgets keep their previous content.
    mPeer = pPeer;
    if (mPeer == null) return;
    // Setting field text fires the document listeners, which write these same values back into the
    // new peer and report a name change.
    mNameField.setText(mPeer.getName());
    // An empty stored directory stays empty instead of being passed to the display-path
    // conversion.
    tgtDirField.setText(mPeer.getStorage().getTgtDir().length() == 0 
        ? "" : FileUtils.toDisplayPath(mPeer.getStorage().getTgtDir(), mPeer.getOs()));
    // The default-directory hint shows the storage's last visited directory in the peer OS's
    // display form.
    defTgtDirLabel.setText(Messages.getMessage("CMConnTab.default-target-directory.label", 
        FileUtils.toDisplayPath(mPeer.getStorage().getLastVisitedDir(), mPeer.getOs())));
    shareCheck.setSelected(mPeer.isShared());
    updateNameView();
    updateShareCheckEnabled();
  }
  
  public void updateNameView() {
    if (mPeer == null) return;
    defNameLabel.setText(Messages.getMessage("CMConnTab.default-name.label", mPeer.getDefaultName()));
  }
  
  private void updateShareCheckEnabled() {
    // Enabled only when the panel is editable and the environment reports connections as writable.
    shareCheck.setEnabled(mEditable && Environment.isConnWritable());
  }
  
}
