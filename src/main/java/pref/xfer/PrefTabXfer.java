/*
 * Preferences-dialog tab that shows the user transfer view. OK asks the view to apply its logging
 * level, and Cancel does nothing. restoreDefaults copies the administrator's concurrency caps and
 * default targets into the user preference.
 */
package pref.xfer;

import solrafen.frameworks.ui.view.PreferencesDialogTab;

import com.google.inject.Inject;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import pref.AdminPref;
import pref.UserPref;

public class PrefTabXfer implements PreferencesDialogTab {
    /**
     * Both icons are loaded once, when the class initializes, from the system class path.
     */
    private static final ImageIcon ICON = new ImageIcon(ClassLoader
            .getSystemResource("preferencesToolbarTransfer.png"));

    private static final ImageIcon ROLLOVER_ICON = new ImageIcon(ClassLoader
            .getSystemResource("preferencesToolbarTransferRollover.png"));

    private static final String TITLE = Messages.getString(
            "PrefTabXfer.title");

    private final PrefXferView mView;

    @Inject
    public PrefTabXfer(PrefXferView p_View) {
        mView = p_View;
    }

    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getName() {
        // PrefTabXferAdmin returns the same name.
        return "PrefTabXfers";
    }

    public Icon getRolloverIcon() {
        return ROLLOVER_ICON;
    }

    public String getTitle() {
        return TITLE;
    }

    public String getToolTipText() {
        return Messages.getString("PrefTabXfer.tooltip");
    }

    public JComponent getView() {
        return mView;
    }

    public void handleCancel() {}

    /**
     * This is the only dialog action on this tab that does anything.
     */
    public void handleOk() {
        mView.setLoggingLevel();
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public void restoreDefaults() {
        UserPref u = mView.getPM().getUserPref();
        AdminPref a = mView.getPM().getAdminPref();
        u.setConcurrentDownCap(a.getConcurrentDownCap());
        u.setConcurrentUpCap(a.getConcurrentUpCap());
        u.setDefaultTargetDown(a.getDefaultTargetDown());
        u.setDefaultTargetDownUnit(a.getDefaultTargetDownUnit());
        u.setDefaultTargetUp(a.getDefaultTargetUp());
        u.setDefaultTargetUpUnit(a.getDefaultTargetUpUnit());
        // The flag is cleared after the copies, so the reset leaves the user marked as following
        // the administrator.
        u.setXferOverride(false);
    }

    public boolean validateInput() {
        return true;
    }
}
