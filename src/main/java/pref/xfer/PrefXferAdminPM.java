/*
 * Presentation model for the admin transfer view, built around the injected administrator
 * preference. The constructor ties the enabled state of the limit and unit fields to the matching
 * limit-enabled switches. It also listens to the bean so that any transfer property change raises
 * the admin transfer-override flag.
 */
package pref.xfer;

import com.google.inject.Inject;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.beans.PropertyConnector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.AdminPref;
import pref.Pref;

public class PrefXferAdminPM {
    /**
     * Any transfer property change raises the flag, whatever the old and new values; non-transfer
     * properties are ignored.
     */
    private class ChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent p_Evt) {
            String prop = p_Evt.getPropertyName();
            if (!Pref.isXferProp(prop))
                return;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(prop + " changed from " + p_Evt.getOldValue()
                        + " to " + p_Evt.getNewValue());
            }

            mPref.setXferOverride(true);
        }
    }

    private static final Logger LOGGER = LoggerFactory
            .getLogger(PrefXferAdminPM.class);

    private final AdminPref mPref;
    private final PresentationModel<AdminPref> mPrefPM;

    @Inject
    public PrefXferAdminPM(AdminPref p_Pref) {
        // Identity hash codes let the debug log show which PM instance is paired with which
        // preference instance.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("this=" + System.identityHashCode(this) + " AdminPref "
                    + System.identityHashCode(p_Pref));
        }

        mPref = p_Pref;
        // The component models taken from this presentation model drive the enabled state of the
        // view's fields.
        mPrefPM = new PresentationModel<AdminPref>(p_Pref);

        // The downLimit field is enabled only while downLimitEnabled is true. updateProperty2
        // copies the current value at once, so the initial enabled state matches before any change
        // happens.
        PropertyConnector.connect(mPref, "downLimitEnabled",
                mPrefPM.getComponentModel("downLimit"), "enabled")
                .updateProperty2();
        PropertyConnector.connect(mPref, "downLimitEnabled",
                mPrefPM.getComponentModel("downLimitUnit"), "enabled")
                .updateProperty2();
        // The same coupling is applied for the upload limit and its unit.
        PropertyConnector.connect(mPref, "upLimitEnabled",
                mPrefPM.getComponentModel("upLimit"), "enabled")
                .updateProperty2();
        PropertyConnector.connect(mPref, "upLimitEnabled",
                mPrefPM.getComponentModel("upLimitUnit"), "enabled")
                .updateProperty2();

        // The listener goes on the bean itself, so setter calls such as those in
        // PrefTabXferAdmin.restoreDefaults also reach it.
        mPrefPM.addBeanPropertyChangeListener(new ChangeListener());
    }

    public AdminPref getPref() {
        return mPref;
    }

    public PresentationModel<AdminPref> getPrefPM() {
        return mPrefPM;
    }
}
