/*
 * A form for a new key pair: identity, passphrase, confirmation, key type and a shared flag. Each
 * field except the confirmation is bound to a buffered model of KeyPairPM, so edits stay in the
 * buffer until the pm commits them, and KeyPairPM.validate checks them there. The confirmation
 * field is unbound and is read only through getPassphraseConfirmation.
 */
package keys;

import solrafen.frameworks.qa.QaInstrumentation;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.list.SelectionInList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import view.StdFileNameTF;

public class NewKeyPairView extends JPanel
{

	
	private static final long serialVersionUID = 1575153688337030738L;
	private JPasswordField confirmField;
	private JTextField identityField;

	private JPasswordField passField;

	private final KeyPairPM pm;
	private JCheckBox shareCheck;
	
	private JComboBox typeCombo;
	public NewKeyPairView()
	{
		this( new KeyPairPM() );
	}
	
	public NewKeyPairView(KeyPairPM _pm)
	{
		pm = _pm;
		initGUI();
	}


	

	/**
	 * Builds a new String from the field's char array on each call; an empty field gives "".
	 */
	public String getPassphraseConfirmation()
	{
		return new String( confirmField.getPassword() );
	}
	private void initComponents()
	{

		
		identityField = new StdFileNameTF(StdFileNameTF.ILLEGAL_CHARACTERS, 50);
		
		
		// With true, JGoodies commits the text to the buffered identity when the field loses focus
		// rather than on every keystroke.
		Bindings.bind(identityField, pm.getBufferedModel( "identity" ), true); // $NON-NLS-1$
		
		identityField.setColumns(20);
		
		passField = BasicComponentFactory.createPasswordField(pm.getBufferedModel("passphrase")); // $NON-NLS-1$
		passField.setColumns(20);
		
		confirmField = new JPasswordField();
		confirmField.setColumns(20);
				
		// The combo offers only DSA and RSA from validValues, and the chosen item is written to
		// the buffered "type".
		typeCombo = BasicComponentFactory.createComboBox( new SelectionInList(KeyTypeE.validValues(),
																																													pm.getBufferedModel("type"))); // $NON-NLS-1$
		// Selecting RSA through the SelectionInList also writes RSA into the buffered type, making
		// it the default.
		typeCombo.setSelectedItem( KeyTypeE.RSA );
		
		shareCheck = BasicComponentFactory.createCheckBox(pm.getBufferedModel("shared"), Messages.getString("NewKeyPairView.allow-shared-conn.checkbox")); // $NON-NLS-1$
		// Starts unchecked. It is enabled only when the pair's current, unbuffered sharedWritable
		// value is true.
		shareCheck.setSelected(false);
		shareCheck.setEnabled(pm.getModel("sharedWritable").booleanValue());
		
	}

	private void initGUI()
	{
		// The components must exist before the layout below adds them.
		initComponents();
		
		
		
		// Right-aligned labels sit in the first column and growing fields in the second, over five
		// rows.
		setLayout(new MigLayout("", "[right][grow]", "[][][][][]"));
		add( new JLabel(Messages.getString("NewKeyPairView.identity.label")), "cell 0 0,alignx trailing"); // $NON-NLS-1$
		add( identityField, "cell 1 0"); // $NON-NLS-1$
		
		add( new JLabel(Messages.getString("NewKeyPairView.passphrase.label")), "cell 0 1,alignx trailing"); // $NON-NLS-1$
		add(passField, "cell 1 1");
		
		add(new JLabel(Messages.getString("NewKeyPairView.passphrase.confirm.label")), "cell 0 2,alignx trailing"); // $NON-NLS-1$
		add(confirmField, "cell 1 2"); // $NON-NLS-1$
		
		add(new JLabel(Messages.getString("NewKeyPairView.type.label")), "cell 0 3,alignx trailing"); // $NON-NLS-1$
		add(typeCombo, "cell 1 3");
		
		add( new JLabel(Messages.getString("NewKeyPairView.access.label")), "cell 0 4"); // $NON-NLS-1$
		add(shareCheck, "cell 1 4"); // $NON-NLS-1$

		QaInstrumentation.ensureNamedFields( this, true );
		
	}

}
