/*
 * Preferences-dialog tab that shows the user network view. It shares its icons, title, tooltip and
 * name with the admin network tab. OK and Cancel do nothing here. Its only real work is
 * restoreDefaults, which resets the user proxies from the admin ones.
 */
package pref.network;

import solrafen.frameworks.ui.view.PreferencesDialogTab;

import com.google.inject.Inject;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class PrefTabNetwork implements PreferencesDialogTab {
    /**
     * Both icons are loaded once, when the class initializes, from the system class path.
     */
    private static final ImageIcon ICON = new ImageIcon(ClassLoader
            .getSystemResource("preferencesToolbarNetwork.png"));

    private static final ImageIcon ROLLOVER_ICON = new ImageIcon(ClassLoader
            .getSystemResource("preferencesToolbarNetworkRollover.png"));

    /**
     * The title is resolved once at class load; the tooltip below is looked up again on every
     * call.
     */
    private static final String TITLE = Messages.getString(
            "PrefTabNetwork.title");

    private final PrefNetworkView mView;

    @Inject
    public PrefTabNetwork(PrefNetworkView p_View) {
        mView = p_View;
    }

    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getName() {
        // The same name is returned by PrefTabNetworkAdmin.
        return "PrefTabNetwork";
    }

    public Icon getRolloverIcon() {
        return ROLLOVER_ICON;
    }

    public String getTitle() {
        return TITLE;
    }

    public String getToolTipText() {
        return Messages.getString("PrefTabNetwork.tooltip");
    }

    public JComponent getView() {
        return mView;
    }

    public void handleCancel() {}

    public void handleOk() {}

    public boolean isEnabled() {
        return true;
    }

    /**
     * Copies the admin DNAT and HTTP settings into the user proxies first and clears the override
     * flag last. Any flag the view's listeners raise while values are copied is therefore reset.
     */
    @Override
    public void restoreDefaults() {
        mView.getPM().getUserPref().getDnatProxy()
                .restoreDefaultsFrom(
                        mView.getPM().getAdminPref().getDnatProxy());
        mView.getPM().getUserPref().getHttpProxy()
                .restoreDefaultsFrom(
                        mView.getPM().getAdminPref().getHttpProxy());
        mView.getPM().getUserPref().setNetworkOverride(false);
    }

    /**
     * No input check is made, so the dialog can always proceed.
     */
    public boolean validateInput() {
        return true;
    }
}
