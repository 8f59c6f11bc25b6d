package view;

import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.AsToolbarToggleButton;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Toolbar helper methods
 */
public class AsToolbar {
    /**
     * Name of action property containing the Icon that should be used in place
     * of the regular icon when a button is rolled over
     */
    public static final String ACTION_ROLLOVER_ICON = "RolloverIcon";

    /**
     * Configure button or toggle button to disable focus and set rollover icon
     * to control
     *
     * @param result
     *            button to configure
     * @param pAction
     *            action to set to the button
     * @param pActionCommand
     *            name of action command for the button
     * @param pButtonName
     *            name of the control, i.e. "add"
     */
    private static void configureButton(AbstractButton result, Action pAction, String pActionCommand,
                                        String pButtonName) {
        // setAction copies the action's properties onto the button, so the command set next
        // overrides any command the action supplies.
        result.setAction(pAction);
        result.setActionCommand(pActionCommand);
        result.setName(pButtonName);
        // Toolbar buttons never take focus, so clicking one leaves focus on the previously focused
        // component.
        result.setFocusable(false);
        // The rollover icon is an optional action property; with a null action or no value, the
        // button keeps its default rollover behaviour. A value that is not an Icon makes the cast
        // throw.
        if (pAction != null && pAction.getValue(ACTION_ROLLOVER_ICON) != null) {
            result.setRolloverIcon((Icon) pAction.getValue(ACTION_ROLLOVER_ICON));
        }
    }

    /**
     * Create button for the toolbar
     *
     * @param pAction
     *            action to set to the button
     * @param pActionCommand
     *            name of action command for the button
     * @param pButtonName
     *            name of the control, i.e. "add"
     * @return button with pre-configured properties
     */
    public static AsToolbarButton createToolbarButton(Action pAction, String pActionCommand, String pButtonName) {
        AsToolbarButton result = new AsToolbarButton();
        configureButton(result, pAction, pActionCommand, pButtonName);
        return result;
    }

    /**
     * Create toggle button for the toolbar
     *
     * @param pAction
     *            action to set to the button
     * @param pActionCommand
     *            name of action command for the button
     * @param pButtonName
     *            name of the control, i.e. "add"
     * @return toggle button with pre-configured properties
     */
    public static AsToolbarToggleButton createToolbarToggleButton(Action pAction, String pActionCommand,
                                                                  String pButtonName) {
        AsToolbarToggleButton result = new AsToolbarToggleButton();
        configureButton(result, pAction, pActionCommand, pButtonName);
        return result;
    }

}
