/*
 * Wraps a KeyPair in a JGoodies PresentationModel. Each error event from the pair is shown in a
 * modal error dialog. The model also reports whether the pair may be edited and checks the
 * buffered identity and passphrase. dispose detaches the error listener from the pair.
 */
package keys;

import solrafen.frameworks.util.ErrorEvent;
import solrafen.frameworks.util.ErrorListener;

import com.jgoodies.binding.PresentationModel;

import javax.swing.JOptionPane;

public class KeyPairPM extends PresentationModel<KeyPair>
{

	private static final long serialVersionUID = -2688559980054666596L;

	/**
	 * Kept so dispose removes the same listener instance that the constructor added.
	 */
	private ErrorListener errorListener;
	private KeyPair keyPair;
	
	public KeyPairPM()
	{
		this(new KeyPair());
	}

	public KeyPairPM(KeyPair keyPair)
	{
		super(keyPair);
		
		this.keyPair = keyPair;
		this.errorListener = new ErrorListener() {
			public void errorOccurred(ErrorEvent e) {
				handleChangeError(e);
			}
		};
		
		keyPair.addErrorListener(this.errorListener);
	}

	public void dispose() {
		keyPair.removeErrorListener(this.errorListener);
	}
	
	private void handleChangeError(ErrorEvent e) {
		JOptionPane.showMessageDialog(null, e.getMessage(),
				Messages.getString("error.dialog.title"), //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
	}

	public boolean isEditable()
	{
		// A pair is editable when it is unshared, or when it is shared and writable.
		return !keyPair.isShared() || keyPair.isSharedWritable();
	}




	/**
	 * Returns the first error message found, or null when the buffered values pass.
	 */
	public String validate() {
		String identity = getBufferedModel("identity").getString(); // $NON-NLS-1$
		if (identity.length() == 0) {
			return Messages.getString("KeyPairPM.identity.required.error"); // $NON-NLS-1$
		}

		
		
		String pwd = getBufferedModel("passphrase").getString(); // $NON-NLS-1$
		
		// An empty passphrase is allowed; "abc" is rejected and "abcde" passes.
		if (pwd.length() > 0 && pwd.length() < 5) {
			return Messages.getString("KeyPairPM.passphrase.min-length.error"); // $NON-NLS-1$
		}
		
		return null;
	}



}
