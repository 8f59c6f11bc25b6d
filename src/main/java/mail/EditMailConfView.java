/*
 * Builds a Swing form for the mail settings, with every field bound to a value model taken from
 * the MailConfPM passed to the constructor. The constructor stores the model and calls initGUI,
 * which runs three steps in order: initComponents creates and binds each component, the MigLayout
 * grid places them, and initEventHandling attaches a listener to the model's test action. That
 * listener shows or hides a busy icon while a test mail is being sent, so the icon must already
 * exist when it is registered.
 */
package mail;

import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class EditMailConfView extends JPanel {

	private JLabel authLabel;
	private JLabel busyLabel;
	private JCheckBox connCheck;
	private JLabel connLabel;
	private JCheckBox enabledCheck;
	private JTextField fromField;
	private JLabel fromLabel;
	private JTextField hostField;
	private JLabel hostLabel;
	private JCheckBox hotFoldersCheck;
	private JLabel identityLabel;
	private JTextField nameField;
	private JLabel nameLabel;
	private JRadioButton openRadio;
	private JPasswordField passField;
	private JLabel passLabel;
	private JRadioButton passRadio;
	/**
	 * Set once by the constructor; all bindings and the test action are read from it.
	 */
	private MailConfPM pm = null;
	private JTextField portField;
	private JLabel portLabel;
	private JTextField replyField;
	private JLabel replyLabel;
	private JLabel serverLabel;
	private JButton testButton;
	private JTextField userField;
	private JLabel userLabel;

	/**
	 * pm must be assigned before initGUI runs, because initComponents reads every model from it.
	 */
	public EditMailConfView(MailConfPM pm) {
		this.pm = pm;
		initGUI();
	}

	public MailConfPM getPM() {
		return pm;
	}

	/**
	 * Driven only by the test action's "sendingTest" property; hidemode 3 in the layout means the
	 * hidden icon takes no space.
	 */
	private void handleSendingTestChange(boolean busy) {
		busyLabel.setVisible(busy);
	}

	private void initComponents() {
		AsComponentFactory factory = AsComponentFactory.getInstance();
		// create all components and bind them
		enabledCheck = BasicComponentFactory.createCheckBox(
				pm.getComponentModel("enabled"),
				Messages.getString("EditMailConfView.email.enabled"));

		hotFoldersCheck = BasicComponentFactory.createCheckBox(
				pm.getComponentModel("sendForHF"),
				Messages.getString("EditMailConfView.email.hotfolder.enabled"));

		identityLabel = DefaultComponentFactory.getInstance().createTitle(
				Messages.getString("EditMailConfView.identity.label"));

		// Each text row follows one pattern: a field bound to the property's model, a label
		// created with that same model, and a validation message key equal to the property name,
		// so results reported for that key attach to the field.
		ComponentValueModel model = pm.getComponentModel("fromName");
		// With false as the second argument, the model is updated as the user types instead of
		// when focus leaves the field.
		nameField = BasicComponentFactory.createTextField(model, false);
		nameField.setColumns(20);
		nameLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.name.label"), nameField,
				model);
		ValidationComponentUtils.setMessageKey(nameField, "fromName");

		model = pm.getComponentModel("fromAddress");
		fromField = BasicComponentFactory.createTextField(model, false);
		fromField.setColumns(20);
		fromLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.from-address.label"),
				fromField, model);
		ValidationComponentUtils.setMessageKey(fromField, "fromAddress");

		model = pm.getComponentModel("replyTo");
		replyField = BasicComponentFactory.createTextField(model, false);
		replyField.setColumns(20);
		replyLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.reply-to.label"),
				replyField, model);
		ValidationComponentUtils.setMessageKey(replyField, "replyTo");

		serverLabel = DefaultComponentFactory.getInstance().createTitle(
				Messages.getString("EditMailConfView.outgoing-server.label"));

		model = pm.getComponentModel("host");
		hostField = BasicComponentFactory.createTextField(model, false);
		hostField.setColumns(20);
		hostLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.smtp-host.label"),
				hostField, model);
		ValidationComponentUtils.setMessageKey(hostField, "host");

		model = pm.getComponentModel("port");
		// Integer-only field limited to 0..65535, the full TCP port range.
		portField = AsComponentFactory.createNumberField(model, Integer.class,
				0, 65535);
		portField.setColumns(6);
		portLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.smtp-port.label"),
				portField, model);
		ValidationComponentUtils.setMessageKey(portField, "port");

		// Bound to a boolean model rather than to the connection type itself, so the checkbox
		// offers only two states.
		model = pm.getConnTypeBooleanModel();
		connCheck = BasicComponentFactory.createCheckBox(model,
				Messages.getString("EditMailConfView.use-tls.checkbox"));
		connLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.connection.title"),
				connCheck, model);

		// Both radio buttons share the authType model; each one is selected when the model equals
		// its own choice value (PASSWORD or NONE). The row label is attached to the password radio
		// button.
		model = pm.getComponentModel("authType");
		passRadio = BasicComponentFactory.createRadioButton(model,
				MailConf.Auth.PASSWORD,
				Messages.getString("EditMailConfView.auth-type.password.radio"));
		openRadio = BasicComponentFactory.createRadioButton(model, MailConf.Auth.NONE,
				Messages.getString("EditMailConfView.auth-type.open.radio"));
		authLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.auth.title"), passRadio,
				model);

		model = pm.getComponentModel("authUser");
		userField = BasicComponentFactory.createTextField(model, false);
		userField.setColumns(20);
		userLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.auth.user"), userField,
				model);
		ValidationComponentUtils.setMessageKey(userField, "authUser");

		model = pm.getComponentModel("authPass");
		passField = BasicComponentFactory.createPasswordField(model, false);
		passField.setColumns(20);
		passLabel = factory.createComponentLabel(
				Messages.getString("EditMailConfView.auth.password"),
				passField, model);
		ValidationComponentUtils.setMessageKey(passField, "authPass");

		// Loaded from the classpath through the system class loader; it stays hidden until a test
		// send reports busy.
		busyLabel = new JLabel(new ImageIcon(
				ClassLoader.getSystemResource("busy.gif")));
		busyLabel.setVisible(false);
		// The button takes its enabled state from the test action; setText overrides the label
		// that the action supplies.
		testButton = new JButton(pm.getTestAction());
		testButton.setText(Messages.getString("EditMailConfView.testAction.name"));
	}

	private void initEventHandling() {
		// The new value is unboxed as a Boolean, so "sendingTest" must be fired with Boolean
		// values.
		pm.getTestAction().addPropertyChangeListener(
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equals("sendingTest")) {
							handleSendingTestChange((Boolean) evt.getNewValue());
						}
					}
				});

	}

	private void initGUI() {
		initComponents();
		// sg means: group the size of this cell with other cells in the same
		// shared group
		setLayout(new MigLayout("hidemode 3, insets 0",
				"[right][grow,left]",
				"[][]unrel[][sg][sg][sg]para[][sg][sg][sg][sg][sg][sg][]"));
		// The "cell x y spanx spany" form lets section headers and checkboxes span both columns.
		add(enabledCheck, "cell 0 0 2 1,alignx left");
		add(hotFoldersCheck, "cell 0 1 2 1,alignx left,gapx para");
		add(identityLabel, "cell 0 2 2 1,alignx left,gapx para");
		add(nameLabel, "cell 0 3,gapx para");
		add(nameField, "cell 1 3");
		add(fromLabel, "cell 0 4,gapx para");
		add(fromField, "cell 1 4");
		add(replyLabel, "cell 0 5,gapx para");
		add(replyField, "cell 1 5");
		add(serverLabel, "cell 0 6 2 1,alignx left,gapx para");
		add(hostLabel, "cell 0 7,gapx para");
		add(hostField, "cell 1 7");
		add(portLabel, "cell 0 8,gapx para");
		add(portField, "cell 1 8");
		add(connLabel, "cell 0 9,gapx para");
		add(connCheck, "cell 1 9");
		add(authLabel, "cell 0 10,gapx para");
		// flowx places the second radio button beside the first in the same cell.
		add(passRadio, "flowx,cell 1 10");
		add(openRadio, "cell 1 10");
		add(userLabel, "cell 0 11,gapx para");
		add(userField, "cell 1 11");
		add(passLabel, "cell 0 12,gapx para");
		add(passField, "cell 1 12");
		add(testButton, "cell 1 13");
		// Shares the last layout row with the test button and flows horizontally within it.
		add(busyLabel, "flowx,cell 0 13 2 1");

		initEventHandling();

	}

}
