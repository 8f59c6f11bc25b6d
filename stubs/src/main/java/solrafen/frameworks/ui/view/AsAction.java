/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/** An action that also carries a rollover icon, for tool bar buttons. */
public abstract class AsAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /** Key of the rollover icon, the one {@code view.AsToolbar} reads. */
    private static final String ROLLOVER_ICON = "RolloverIcon";

    /** @param pName the text of the action */
    public AsAction(String pName) {
        super(pName);
    }

    /**
     * @param pName the text of the action
     * @param pIcon its icon
     */
    public AsAction(String pName, Icon pIcon) {
        super(pName, pIcon);
    }

    /** @param pIcon the icon shown while the pointer is over a button of this action */
    public void setRolloverIcon(Icon pIcon) {
        putValue(ROLLOVER_ICON, pIcon);
    }

    /** @return the rollover icon, or null */
    public Icon getRolloverIcon() {
        return (Icon) getValue(ROLLOVER_ICON);
    }

    /** @param pMnemonic the key code of the mnemonic; null or a negative value removes it */
    public void setMnemonic(Integer pMnemonic) {
        putValue(MNEMONIC_KEY, pMnemonic == null || pMnemonic < 0 ? null : pMnemonic);
    }

    /** @param pTooltip the tool tip of buttons and menu items of this action */
    public void setTooltip(String pTooltip) {
        putValue(SHORT_DESCRIPTION, pTooltip);
    }

    /** @param pCommand the command of the events this action receives from its buttons */
    public void setActionCommand(String pCommand) {
        putValue(ACTION_COMMAND_KEY, pCommand);
    }
}
