package connection.manager.view;

import connection.Peer;

import javax.swing.JComponent;

/**
 * Provides an interface for a panel displaying destination information for a {@link Peer} for
 * the connection manager list preview pane.
 */
public interface ConnectionTabs {
    /**
     * Returns the component(s) for directly adding to the connection manager right-hand
     * panel.
     * 
     * @return the component(s) for the peer
     */
    JComponent getComponent();

    /**
     * Makes the connection tab of connection as the selected tab and gives it focus.
     */
    void selectConnectionTab();

    /**
     * Sets the peer's editability and removability.
     * 
     * @param pEditable <tt>true</tt> if the peer should be editable
     * @param pRemovable <tt>true</tt> if the peer should be removable
     */
    void setEditable(boolean pEditable, boolean pRemovable);

    /**
     * Sets the peer whose information is displayed in the tabs' controls. Setting null
     * clears the peer selection.
     * 
     * @param pPeer the peer whose information is displayed
     */
    void setSelectedPeer(Peer pPeer);

    /**
     * Validates the content of the controls in all tabs. Returns true if it passes
     * validation.
     * 
     * @param pShowToUser <tt>true</tt> to notify user on error
     * @return true if all tabs pass validation
     */
    boolean validateInput(boolean pShowToUser);
}
