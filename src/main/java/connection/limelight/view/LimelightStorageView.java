/*
 * Builds the Limelight account form inside a CloudStorageView: account, login, key and
 * target-directory fields, each bound to a named component model of the LimelightStoragePm that
 * the inherited peer PM holds. The account, login and key fields carry validation message keys
 * equal to their property names. Validation results keyed that way can then be matched to those
 * fields. The path field shows the effective target directory as its empty-text overlay through a
 * property connector. A browse button driven by the inherited browse action sits beside it. A
 * listener on the peer's validation result re-evaluates the button's enabled state on each change,
 * and setTargetPath writes a chosen path back into the field.
 */
package connection.limelight.view;

import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.PeerPm;
import connection.clouds.view.CloudStorageView;
import connection.limelight.LimelightStoragePm;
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

public class LimelightStorageView extends CloudStorageView {
	// === Components ===
	private final JTextField mAccountField;
	private final JLabel mAccountLabel;
	private final JTextField mUserField;
	private final JLabel mUserLabel;
	private final JPasswordField mKeyField;
	private final JLabel mKeyLabel;
	private final OverlayTextField mPathField;
	private final JLabel mPathLabel;

	/**
	 * Reacts to any change of the peer validation "result" property by recomputing the browse
	 * button's enabled state in the superclass.
	 */
	private class PeerValidationListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent pEvt) {
			updateBrowseBtnEnabled();
		}
	}

	// -----------------------------------------------------------------

	/**
	 * Constructs a Limelight Storage view.
	 */
	public LimelightStorageView() {
		// Without a peer, a new empty PeerPm backs the view.
		this(new PeerPm());
	}

	/**
	 * Constructs a Limelight Storage view with initially selected peer.
	 * @param pPeerPm peer to view
	 */
	public LimelightStorageView(PeerPm pPeerPm) {
		// mPeerPm, used from here on, is the inherited field, so the superclass constructor must
		// run before any storage model is fetched.
		super(pPeerPm);
		final AsComponentFactory factory = AsComponentFactory.getInstance();
		// The cast relies on the peer PM returning a LimelightStoragePm for the LIMELIGHT type;
		// any other type would throw ClassCastException here.
		final LimelightStoragePm storagePm = (LimelightStoragePm) mPeerPm.getStoragePm(StorageE.LIMELIGHT);
		// The three columns hold labels, input fields and, on the path row only, the browse
		// button.
		this.setLayout(new MigLayout("", "0[][][grow]0", "0[sg][sg][sg]0"));

		// add account widgets
		ComponentValueModel model = storagePm.getComponentModel("accountId");
		// With false, each keystroke is committed to the accountId model rather than only on focus
		// loss.
		mAccountField = BasicComponentFactory.createTextField(model, false);
		mAccountField.setName("LimelightStorageView.mAccountField");
		mAccountField.setColumns(20);
		// Ties this field to validation messages reported under the "accountId" key.
		ValidationComponentUtils.setMessageKey(mAccountField, "accountId");
		mAccountLabel = factory.createComponentLabel(Messages.getString("LimelightStorageView.account.label"), mAccountField, model);
		mAccountLabel.setName("LimelightStorageView.mAccountLabel");
		mAccountLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.add(mAccountLabel, "cell 0 0,alignx trailing");
		this.add(mAccountField, "cell 1 0");

		// add user widgets
		model = storagePm.getComponentModel("loginId");
		mUserField = BasicComponentFactory.createTextField(model, false);
		mUserField.setName("LimelightStorageView.mUserField");
		mUserField.setColumns(20);
		ValidationComponentUtils.setMessageKey(mUserField, "loginId");
		mUserLabel = factory.createComponentLabel(Messages.getString("LimelightStorageView.user.label"), mUserField, model);
		mUserLabel.setName("LimelightStorageView.mUserLabel");
		mUserLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.add(mUserLabel, "cell 0 1,alignx trailing");
		this.add(mUserField, "cell 1 1");

		// add key widgets
		model = storagePm.getComponentModel("loginKey");
		// The login key uses a password field, so its text is masked, yet it is bound and
		// committed per keystroke like the others.
		mKeyField = BasicComponentFactory.createPasswordField(model, false);
		mKeyField.setName("LimelightStorageView.mKeyField");
		mKeyField.setColumns(20);
		ValidationComponentUtils.setMessageKey(mKeyField, "loginKey");
		mKeyLabel = factory.createComponentLabel(Messages.getString("LimelightStorageView.key.label"), mKeyField, model);
		mKeyLabel.setName("LimelightStorageView.mKeyLabel");
		mKeyLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.add(mKeyLabel, "cell 0 2,alignx trailing");
		this.add(mKeyField, "cell 1 2");

		// add path widgets
		model = storagePm.getComponentModel("tgtDir");
		// OverlayTextField does not come from the binding factory, so it is bound to the tgtDir
		// model by hand on the next lines.
		mPathField = new OverlayTextField();
		mPathField.setName("LimelightStorageView.mPathField");
		Bindings.bind(mPathField, model, false);
		mPathField.setColumns(20);
		mPathLabel = factory.createComponentLabel(Messages.getString("LimelightStorageView.path.label"), mPathField, model);
		mPathLabel.setName("LimelightStorageView.mPathLabel");
		mPathLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.add(mPathLabel, "cell 0 3,alignx trailing");
		this.add(mPathField, "cell 1 3");

		// set empty overlay to effective target directory
		model = storagePm.getComponentModel("effectiveTgtDir");
		// connectAndUpdate copies the current effectiveTgtDir value into the field's emptyOverlay
		// property at once and keeps it in step afterwards, so an empty field shows the directory
		// that would be used.
		PropertyConnector.connectAndUpdate(model, mPathField, "emptyOverlay");
		mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);

		// add browse button
		final JButton browseButton = new JButton(mBrowseAction);
		// The browse button shares row 3 with the path field, placed in the third column.
		this.add(browseButton, "cell 2 3");

		// listen on peer validation result change for updating browse button enabled state
		mPeerPm.getValidationResultModel().addPropertyChangeListener("result",
				new PeerValidationListener());
	}

	// ---StorageView---------------------------------------------------

	@Override
	public StorageE getType() { return StorageE.LIMELIGHT; }

	@Override
	public Component[] getFirstColumnComponents() {
		// All four labels are reported, in top-to-bottom order.
		return new Component[] { mAccountLabel, mUserLabel, mKeyLabel, mPathLabel };
	}

	@Override
	protected void setTargetPath(String pPath) {
		// Through the binding made in the constructor, text set here also reaches the tgtDir
		// model.
		mPathField.setText(pPath);
	}
}
