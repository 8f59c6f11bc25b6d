/*
 * Swing form for editing an Azure Files connection: endpoint, key and target path, each bound to a
 * component model of the Azure Files presentation model taken from the peer model. Edits reach the
 * model as the user types, and validation messages find their fields through the message keys set
 * here. While the path field is empty it shows the effective target directory as an overlay. A
 * browse button beside it is re-evaluated whenever the peer's validation result changes.
 */
package connection.azurefiles.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.PeerPm;
import connection.azurefiles.AzureFilesStorage;
import connection.azurefiles.AzureFilesStoragePm;
import connection.clouds.view.CloudStorageView;
import connection.storage.StorageE;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class AzureFilesStorageView extends CloudStorageView {
  private final OverlayTextField mPathField;
  private final JLabel mPathLabel;
  private final JTextField mFilesServiceEndpointField;
  private final JLabel mFilesServiceEndpointLabel;
  private final JPasswordField mPasswordField;
  private final JLabel mPasswordLabel;

  /**
   * Reacts to every change of the peer validation result by recomputing whether browsing is
   * enabled.
   */
  private class PeerValidationListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent pEvt) {
      AzureFilesStorageView.this.updateBrowseBtnEnabled();
    }
  }

  public static void main(String[] args) throws Exception {
    // Launches this view on its own through the component tester.
    ComponentTester2.launch(new AzureFilesStorageView());
  }

  public AzureFilesStorageView() {
    this(new PeerPm());
  }

  public AzureFilesStorageView(PeerPm pPeerPm) {
    super(pPeerPm);
    AsComponentFactory factory = AsComponentFactory.getInstance();

    AzureFilesStoragePm storagePm = (AzureFilesStoragePm) mPeerPm.getStoragePm(StorageE.AZURE_FILES);
    // Three columns (label, field, and a growing column for the button) with no outer gaps, and
    // three rows in one size group so they share a height.
    setLayout(new MigLayout("", "0[][][grow]0", "0[sg][sg][sg]0"));
    ComponentValueModel model;
    model = storagePm.getComponentModel(AzureFilesStorage.PROPERTY_FILES_SERVICE_ENDPOINT);
    // Passing false commits on each edit rather than on focus loss, so the storage setter and its
    // account-name derivation run as the user types.
    mFilesServiceEndpointField = BasicComponentFactory.createTextField(model, false);
    mFilesServiceEndpointField.setName("AzureFilesStorageView.mAccountField");
    mFilesServiceEndpointField.setColumns(20);
    // This key must equal the property the validator reports errors under, or errors will not be
    // shown at this field.
    ValidationComponentUtils.setMessageKey(mFilesServiceEndpointField, AzureFilesStorage.PROPERTY_FILES_SERVICE_ENDPOINT);
    mFilesServiceEndpointLabel = factory.createComponentLabel(Messages.getString("AzureFilesStorageView.files-service-endpoint.label"),
                                                              mFilesServiceEndpointField,
                                                              model);
    mFilesServiceEndpointLabel.setName("AzureFilesStorageView.mAccountLabel");
    mFilesServiceEndpointLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    add(mFilesServiceEndpointLabel, "cell 0 0,alignx trailing");
    add(mFilesServiceEndpointField, "cell 1 0");

    // Bound to the inherited loginKey property, which the host passes on as the account key.
    model = storagePm.getComponentModel("loginKey");
    mPasswordField = BasicComponentFactory.createPasswordField(model, false);
    mPasswordField.setName("AzureFilesStorageView.mPasswordField");
    mPasswordField.setColumns(20);
    ValidationComponentUtils.setMessageKey(mPasswordField, "loginKey");
    mPasswordLabel = factory.createComponentLabel(Messages.getString("AzureFilesStorageView.password.label"),
                                                  mPasswordField,
                                                  model);
    mPasswordLabel.setName("AzureFilesStorageView.mKeyLabel");
    mPasswordLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    add(mPasswordLabel, "cell 0 1,alignx trailing");
    add(mPasswordField, "cell 1 1");

    model = storagePm.getComponentModel("tgtDir");
    mPathField = new OverlayTextField();
    mPathField.setName("AzureFilesStorageView.mPathField");
    // Bound like the other fields, committing each edit to the tgtDir property.
    Bindings.bind(mPathField, model, false);
    mPathField.setColumns(20);
    mPathLabel = factory.createComponentLabel(Messages.getString("AzureFilesStorageView.path.label"), mPathField, model);
    mPathLabel.setName("AzureFilesStorageView.mPathLabel");
    mPathLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    add(mPathLabel, "cell 0 2,alignx trailing");
    add(mPathField, "cell 1 2");

    model = storagePm.getComponentModel("effectiveTgtDir");
    // Copies effectiveTgtDir into the field's emptyOverlay now and on each later change, so an
    // empty path shows the directory actually used.
    PropertyConnector.connectAndUpdate(model, mPathField, "emptyOverlay");
    mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);

    // Uses the inherited browse action, placed in the growing third column beside the path.
    JButton browseButton = new JButton(mBrowseAction);
    add(browseButton, "cell 2 2");
    mPeerPm.getValidationResultModel().addPropertyChangeListener("result",
                                                                 new PeerValidationListener());
  }

  @Override
  public Component[] getFirstColumnComponents() {
    // Returns the three labels of column 0 in row order.
    return new Component[] { mFilesServiceEndpointLabel, mPasswordLabel, mPathLabel };
  }

  @Override
  public StorageE getType() {
    return StorageE.AZURE_FILES;
  }

  public static String getPropertyLabel(String pProperty) {
    // Only the key field has a label here; any other property, the endpoint included, returns
    // null.
    if ("loginKey".equals(pProperty)) {
      return Messages.getString("AzureFilesStorageView.password.label");
    }
    return null;
  }

  @Override
  protected void setTargetPath(String pPath) {
    // Setting the text fires document changes, which the binding commits to tgtDir.
    mPathField.setText(pPath);
  }
}
