package xfer.view;

import connection.Peer;

import javax.swing.JComponent;

/**
 * Contract shared by the peer-settings tabs. Both implementations here accept a null peer in
 * setPeer.
 */
public interface CMTab {
	/**
	 * Sets whether the view is editable.
	 */
	public abstract void setEditable(boolean isEditable);

	/**
	 * Displays properties of specific peer.
	 * 
	 * @param peer
	 *            Peer to display.
	 */
	public abstract void setPeer(Peer peer);

	/**
	 * Returns the component being the body of tab.
	 */
	public JComponent getComponent();

	/**
	 * Validates the input of this view.
	 * 
	 * @param showToUser
	 *            Whether a validation error should be displayed to the user.
	 * @return Whether the view considers the input valid.
	 */
	public abstract boolean validateInput(boolean showToUser);
}
