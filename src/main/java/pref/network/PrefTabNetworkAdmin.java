/*
 * Preferences-dialog tab that shows the admin network view, using the same icons, title, tooltip
 * and name as the user network tab. OK and Cancel do nothing. restoreDefaults resets the
 * administrator's own proxies rather than copying from another preference.
 */
package pref.network;

import solrafen.frameworks.ui.view.PreferencesDialogTab;

import com.google.inject.Inject;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class PrefTabNetworkAdmin implements PreferencesDialogTab {
    private static final ImageIcon ICON = new ImageIcon(ClassLoader
            .getSystemResource("preferencesToolbarNetwork.png"));

    private static final ImageIcon ROLLOVER_ICON = new ImageIcon(ClassLoader
            .getSystemResource("preferencesToolbarNetworkRollover.png"));

    private static final String TITLE = Messages.getString(
            "PrefTabNetwork.title");

    private final PrefNetworkAdminView mView;

    @Inject
    public PrefTabNetworkAdmin(PrefNetworkAdminView p_View) {
        mView = p_View;
    }

    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getName() {
        // This is the same name the user network tab returns.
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

    @Override
    public void restoreDefaults() {
        // DNAT restores its built-in defaults while HTTP takes its defaults from the system
        // settings. The override flag is cleared after both, undoing any flag the view's listener
        // raised during the reset.
        mView.getPM().getPref().getDnatProxy().restoreDefaults();
        mView.getPM().getPref().getHttpProxy().setDefaultsFromSystem();
        mView.getPM().getPref().setNetworkOverride(false);
    }

    public boolean validateInput() {
        return true;
    }
}
