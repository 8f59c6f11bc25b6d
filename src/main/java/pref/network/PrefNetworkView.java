/*
 * User-side network settings panel. The injected DNAT and HTTP editors are bound to the user
 * preference's proxies. Each editor gets a listener holding the matching admin proxy, so every
 * network property edit is compared with the admin value. The user network-override flag is raised
 * only when the new value differs from that admin value and the property is not one of the id or
 * password bookkeeping fields.
 */
package pref.network;

import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.Pref;
import pref.UserDomain;

import proxy.DnatProxyView;
import proxy.HttpProxyView;
import proxy.Proxy;

public class PrefNetworkView extends JPanel {
    /**
     * Decides whether one user edit departs from the administrator's setting for the same proxy
     * kind.
     */
    private class ChangeListener implements PropertyChangeListener {
        /**
         * The admin-side proxy of the same type as the edited bean; it is read reflectively by
         * property name.
         */
        private Proxy mAdminProxy;

        public ChangeListener(Proxy p_AdminProxy) {
            mAdminProxy = p_AdminProxy;
        }

        @Override
        public void propertyChange(PropertyChangeEvent p_Evt) {
            String prop = p_Evt.getPropertyName();
            if (!Pref.isNetworkProp(prop))
                return;

            Object newVal = p_Evt.getNewValue();
            Object oldVal = p_Evt.getOldValue();
            // The text is built only at debug level, and it is never logged for password
            // properties, so secrets stay out of the log.
            if (LOGGER.isDebugEnabled()) {
                String msg = prop + " changed from " + oldVal;
                if (oldVal != null)
                    msg += " (" + oldVal.getClass() + ")";
                msg += " to " + newVal;
                if (newVal != null)
                    msg += " (" + newVal.getClass() + ")";
                if (!Pref.isPassword(prop))
                    LOGGER.debug(msg);
            }

            String adminVal;
            try {
                // BeanUtils returns the admin value in its String form, so the comparison below is
                // string against string.
                adminVal = BeanUtils.getProperty(mAdminProxy, prop);
                if (!Pref.isPassword(prop))
                    LOGGER.debug("admin value=" + adminVal);
            } catch (Exception ex) {
                // If the admin property cannot be read, the change is logged and ignored rather
                // than flagged.
                LOGGER.error(ex.getLocalizedMessage(), ex);
                return;
            }

            // Example: the new value is the Integer 8080, which ConvertUtils turns into "8080";
            // the admin value is also "8080", so nothing is flagged. StringUtils.equals also
            // treats two nulls as equal.
            if (StringUtils.equals(adminVal, ConvertUtils.convert(newVal))) {
                return;
            }

            // These fields change as part of storing credentials, not as a user choice, so they
            // never count as an override.
            if ("id".equals(prop)
                    || "passwordId".equals(prop)
                    || "passwordEncrypted".equals(prop)) {
                return;
            }

            mPM.getUserPref().setNetworkOverride(true);
        }
    }

    private static final Logger LOGGER = LoggerFactory
            .getLogger(PrefNetworkView.class);

    private final DnatProxyView mEditDnatProxyView;
    private final HttpProxyView mEditHttpProxyView;
    private final PrefNetworkPM mPM;

    @Inject
    public PrefNetworkView(PrefNetworkPM p_PM,
            @UserDomain DnatProxyView p_EditDnatProxyView,
            @UserDomain HttpProxyView p_HttpProxyView) {
        mPM = p_PM;
        mEditDnatProxyView = p_EditDnatProxyView;
        mEditHttpProxyView = p_HttpProxyView;

        mEditDnatProxyView.getPM()
                .setBean(mPM.getUserPref().getDnatProxy());
        // The listener gets the admin DNAT proxy, and the HTTP listener below gets the admin HTTP
        // proxy, so each comparison uses the matching kind.
        mEditDnatProxyView.getPM().addBeanPropertyChangeListener(
                new ChangeListener(mPM.getAdminPref().getDnatProxy()));

        // Only one row is declared; the editors sit in cells 0 1 and 0 2, which MigLayout adds as
        // further rows.
        setLayout(new MigLayout("insets 0", "[grow]", "[]"));

        add(mEditDnatProxyView, "cell 0 1,align 50%");

        mEditHttpProxyView.getPM().setBean(mPM.getUserPref().getHttpProxy());
        mEditHttpProxyView.getPM().addBeanPropertyChangeListener(
                new ChangeListener(mPM.getAdminPref().getHttpProxy()));
        add(mEditHttpProxyView, "cell 0 2,align 50%");
    }

    public DnatProxyView getDnatProxyView() {
        return mEditDnatProxyView;
    }

    public HttpProxyView getHttpProxyView() {
        return mEditHttpProxyView;
    }

    public PrefNetworkPM getPM() {
        return mPM;
    }
}
