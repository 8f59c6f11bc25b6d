/*
 * Preferences-dialog tab that shows the admin transfer view. It shares its icons, title, tooltip
 * and name with the user transfer tab. restoreDefaults rewrites every admin transfer field. All
 * rates are expressed in the shared default rate unit and capped by the license's greatest
 * bandwidth limit.
 */
package pref.xfer;

import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.view.PreferencesDialogTab;
import solrafen.frameworks.util.License;

import com.google.inject.Inject;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import pref.AdminPref;
import pref.SharedPref;

public class PrefTabXferAdmin implements PreferencesDialogTab {
    private static final ImageIcon ICON = new ImageIcon(ClassLoader
            .getSystemResource("preferencesToolbarTransfer.png"));

    private static final ImageIcon ROLLOVER_ICON = new ImageIcon(ClassLoader
            .getSystemResource("preferencesToolbarTransferRollover.png"));

    private static final String TITLE = Messages.getString(
            "PrefTabXfer.title");

    /**
     * The license supplies the greatest allowed bandwidth in kbps, which caps every rate set on
     * reset.
     */
    private final License mLicense;

    private final PrefXferAdminView mView;

    @Inject
    public PrefTabXferAdmin(PrefXferAdminView p_View, License p_License) {
        mView = p_View;
        mLicense = p_License;
    }

    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getName() {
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

    public void handleOk() {}

    public boolean isEnabled() {
        return true;
    }

    @Override
    public void restoreDefaults() {
        AdminPref a = mView.getPM().getPref();
        // Both values are converted from kbps into the default unit before taking the smaller.
        // Example: an admin default of 1000 kbps with a license maximum of 500 kbps yields the 500
        // kbps figure, expressed in the default unit.
        double downLimit = Math.min(
                RateUnitE.toUnit(a.getDefaultDownLimit(), RateUnitE.KBPS,
                        SharedPref.DEFAULT_RATE_UNIT),
                RateUnitE.toUnit(mLicense.getGreatestBwLimitKbps(),
                        RateUnitE.KBPS, SharedPref.DEFAULT_RATE_UNIT));
        // The upload limit is derived the same way from the admin default up limit.
        double upLimit = Math.min(
                RateUnitE.toUnit(a.getDefaultUpLimit(), RateUnitE.KBPS,
                        SharedPref.DEFAULT_RATE_UNIT),
                RateUnitE.toUnit(mLicense.getGreatestBwLimitKbps(),
                        RateUnitE.KBPS, SharedPref.DEFAULT_RATE_UNIT));
        // DEFAULT_TARGET_RATE is compared without conversion, so it is taken to be already in
        // SharedPref.DEFAULT_RATE_UNIT.
        double defaultTarget = Math.min(SharedPref.DEFAULT_TARGET_RATE,
                RateUnitE.toUnit(mLicense.getGreatestBwLimitKbps(),
                        RateUnitE.KBPS, SharedPref.DEFAULT_RATE_UNIT));
        // Each limit is switched off but still filled with its capped value, so enabling it later
        // starts from a value within the license.
        a.setDownLimitEnabled(false);
        a.setDownLimit(downLimit);
        a.setDownLimitUnit(SharedPref.DEFAULT_RATE_UNIT);
        a.setUpLimitEnabled(false);
        a.setUpLimit(upLimit);
        a.setUpLimitUnit(SharedPref.DEFAULT_RATE_UNIT);
        // Both concurrency caps are reset to a fixed 3.
        a.setConcurrentDownCap(3);
        a.setConcurrentUpCap(3);
        a.setDefaultTargetDown(defaultTarget);
        a.setDefaultTargetDownUnit(SharedPref.DEFAULT_RATE_UNIT);
        a.setDefaultTargetUp(defaultTarget);
        a.setDefaultTargetUpUnit(SharedPref.DEFAULT_RATE_UNIT);
        // The flag is cleared last, because PrefXferAdminPM's listener raises it on each transfer
        // property change made above.
        a.setXferOverride(false);
    }

    public boolean validateInput() {
        return true;
    }
}
