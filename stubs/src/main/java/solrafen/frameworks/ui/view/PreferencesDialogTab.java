/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import javax.swing.Icon;
import javax.swing.JComponent;

/** One page of a {@link PreferencesDialog}, chosen by a button in the dialog's navigation bar. */
public interface PreferencesDialogTab {

    /** @return the icon of the navigation button */
    Icon getIcon();

    /** @return the icon of the navigation button while the pointer is over it */
    Icon getRolloverIcon();

    /** @return the name that identifies the tab */
    String getName();

    /** @return the text of the navigation button */
    String getTitle();

    /** @return the tool tip of the navigation button */
    String getToolTipText();

    /** @return the page */
    JComponent getView();

    /** Called when the dialog is closed with OK. */
    void handleOk();

    /** Called when the dialog is closed without OK. */
    void handleCancel();

    /** @return whether the tab can be chosen */
    boolean isEnabled();

    /** Puts the tab's settings back to their defaults. */
    void restoreDefaults();

    /** @return false to keep the dialog open on OK */
    boolean validateInput();
}
