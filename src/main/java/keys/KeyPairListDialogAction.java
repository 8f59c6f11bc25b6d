/*
 * Swing action that opens the key-pair list as a modal dialog over the active window. Once the
 * dialog closes, the action records the chosen key and fires a selectedKey property change. The
 * list is refreshed once in the constructor, not each time the dialog is shown.
 */
package keys;

import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class KeyPairListDialogAction extends AbstractAction {

    public static final String PROPERTY_SELECTED_KEY = "selectedKey";

    private KeyPairList mKeyList = null;

    private KeyPair mSelectedKey = null;

    public KeyPairListDialogAction() {
        this((KeyPairList) null);
    }

    public KeyPairListDialogAction(KeyPairList pKeyList) {
        super(Messages.getString("KeyPairListDialogAction.key-manager-dialog.action"));
        if (pKeyList != null) {
            pKeyList.refresh();
        }
        this.mKeyList = pKeyList;
        // The mnemonic key is K.
        putValue(MNEMONIC_KEY, KeyEvent.VK_K);
    }

    @Override
    public void actionPerformed(ActionEvent pE) {
        showDialog();
    }

    /**
     * @return the keyList
     */
    public KeyPairList getKeyList() {
        return this.mKeyList;
    }

    /**
     * @return the selectedKey
     */
    public KeyPair getSelectedKey() {
        return this.mSelectedKey;
    }

    /**
     * @param pKeyList
     *            the keyList to set
     */
    public void setKeyList(KeyPairList pKeyList) {
        this.mKeyList = pKeyList;
    }

    /**
     * @param pSelectedKey
     *            the selectedKey to set
     */
    private void setSelectedKey(KeyPair pSelectedKey) {
        final KeyPair oldValue = this.mSelectedKey;
        this.mSelectedKey = pSelectedKey;
        firePropertyChange(PROPERTY_SELECTED_KEY, oldValue, pSelectedKey);
    }

    public void showDialog() {
        // The dialog is modal, so setVisible blocks until it closes and the selection is read only
        // after that. construct throws if the active window is neither a Dialog nor a Frame.
        final KeyPairListDialog dialog = KeyPairListDialog.construct(ViewUtils.getActiveWindow(), true, this.mKeyList);
        dialog.setVisible(true);
        setSelectedKey(dialog.getSelectedValue());
    }
}
