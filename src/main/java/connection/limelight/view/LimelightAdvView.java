/*
 * Builds the advanced Limelight settings section: a titled separator, then an API host text field
 * with its label and an SSL no-authentication check box. The field and the check box are each
 * bound to a component model that the LimelightStoragePm looks up by property name. Typing in the
 * field and toggling the box therefore write straight into that PM, and the view holds no values
 * of its own.
 */
package connection.limelight.view;

import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import connection.limelight.LimelightStoragePm;
import connection.storage.StorageE;
import connection.storage.StorageView;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class LimelightAdvView extends StorageView {
	// === Components ===
	private final LimelightStoragePm mPm;
	private final JTextField mApiField;
	private final JLabel mApiLabel;
	private final JCheckBox mSslNoauthCheck;

	// -----------------------------------------------------------------

	/**
	 * Constructs a Limelight advanced storage view.
	 */
	public LimelightAdvView() {
		// Without a PM from the caller, the view creates and binds to a fresh LimelightStoragePm
		// of its own.
		this(new LimelightStoragePm());
	}

	public LimelightAdvView(LimelightStoragePm pPm) {
		final AsComponentFactory factory = AsComponentFactory.getInstance();
		mPm = pPm;
		// The columns are label and growing input with zero outer insets; the first row holds the
		// separator, and the rows after it share the size group "sg" so they get equal heights.
		this.setLayout(new MigLayout("", "0[][grow]0", "0[][sg][sg][sg]0"));

		// add component separator
		final JComponent component = DefaultComponentFactory.getInstance()
				.createSeparator(Messages.getString("LimelightAdvView.title"));
		this.add(component, "cell 0 0 2 1,growx");

		// add API widgets
		ComponentValueModel model = mPm.getComponentModel("apiHost");
		// With false, the field commits to the model on each keystroke instead of waiting for
		// focus loss.
		mApiField = BasicComponentFactory.createTextField(model, false);
		mApiField.setName("LimelightAdvView.mApiField");
		mApiField.setColumns(20);
		mApiLabel = factory.createComponentLabel(Messages.getString("LimelightAdvView.api.label"), mApiField, model);
		mApiLabel.setName("LimelightAdvView.mApiLabel");
		mApiLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		// The label sits in column 0 right-aligned, and its field sits beside it in column 1.
		this.add(mApiLabel, "cell 0 1,alignx trailing");
		this.add(mApiField, "cell 1 1");

		// create ssl no-authentication check
		model = mPm.getComponentModel("sslNoauth");
		mSslNoauthCheck = BasicComponentFactory.createCheckBox(model, Messages.getString("LimelightAdvView.ssl-noauth.check"));
		mSslNoauthCheck.setName("LimelightAdvView.mSslNoauthCheck");
		this.add(mSslNoauthCheck, "cell 1 2");
	}

	// ---StorageView---------------------------------------------------

	@Override
	public StorageE getType() { return StorageE.LIMELIGHT; }

	@Override
	public Component[] getFirstColumnComponents() {
		// Only the API label is reported as a first-column component; the separator and check box
		// are not.
		return new Component[] { mApiLabel };
	}

}
