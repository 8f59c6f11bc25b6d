/*
 * User preferences that follow the admin preferences for each of three groups (mail, network and
 * transfer) until the user overrides that group. setAdminPref subscribes three listeners: one on
 * the admin object itself for transfer properties, one on both admin proxies, and one on the admin
 * mail configuration. When an admin property changes, the matching listener copies the new value
 * by property name into the user's corresponding object through BeanUtils. This means admin and
 * user objects must expose the same property names.
 */
package pref;

import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import mail.MailConf;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

/**
 * User {@link Preferences}. Can override {@link AdminPref} settings, or simply take them.
 */
public class UserPref extends SharedPref {

    private class AdminMailChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            String prop = pEvt.getPropertyName();
            // The override flag is read when the event arrives, so toggling an override takes
            // effect at once without re-registering. Properties outside the mail group are
            // ignored.
            if (!isMailOverride() && Pref.isMailProp(prop)) {
                try {
                    BeanUtils.setProperty(getMailConf(), prop, pEvt.getNewValue());
                } catch (Exception e) {
                    // A failed copy is only logged, so the admin-side change is not interrupted.
                    LOGGER.error(e.getLocalizedMessage(), e);
                }
                return;
            }
        }
    }

    private class AdminNetworkChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            String prop = pEvt.getPropertyName();
            if (!isNetworkOverride() && Pref.isNetworkProp(prop)) {
                try {
                    // One listener instance serves both admin proxies, so the type of the event
                    // source picks which user proxy to update. A proxy of any other type is left
                    // alone.
                    Proxy changedProxy = (Proxy) pEvt.getSource();
                    if (changedProxy.getType() == Proxy.Type.DNAT) {
                        BeanUtils.setProperty(getDnatProxy(), prop, pEvt.getNewValue());
                    } else if (changedProxy.getType() == Proxy.Type.HTTP) {
                        BeanUtils.setProperty(getHttpProxy(), prop, pEvt.getNewValue());
                    }
                } catch (Exception e) {
                    LOGGER.error(e.getLocalizedMessage(), e);
                }
                return;
            }
        }
    }

    private class AdminXferChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            String prop = pEvt.getPropertyName();
            if (!isXferOverride() && Pref.isXferProp(prop)) {
                try {
                    // Transfer properties live on the preference itself, so the value is written
                    // onto this UserPref rather than onto a nested object.
                    BeanUtils.setProperty(UserPref.this, prop, pEvt.getNewValue());
                } catch (Exception e) {
                    LOGGER.error(e.getLocalizedMessage(), e);
                }
                return;
            }
        }
    }

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(UserPref.class);

    /**
     * The listeners are created once per instance so that setAdminPref can detach exactly the
     * instances it attached earlier.
     */
    private final AdminMailChangeListener mAdminMailChangeListener;
    private final AdminNetworkChangeListener mAdminNetworkChangeListener;

    /** The adminPref whose transfer settings can be overridden. */
    private AdminPref mAdminPref;

    private final AdminXferChangeListener mAdminXferChangeListener;

    /**
     * @param pDnatProxy
     *            The {@link Proxy} to use to override the global {@link Proxy}.
     * @param pHttpProxy
     *            The {@link Proxy} to use to override the global {@link Proxy}.
     * @param pMailConf
     *            The {@link MailConf} to use to override the global {@link MailConf}.
     */
    public UserPref(Proxy pDnatProxy, Proxy pHttpProxy, MailConf pMailConf) {
        super(pDnatProxy, pHttpProxy, pMailConf);
        mAdminXferChangeListener = new AdminXferChangeListener();
        mAdminNetworkChangeListener = new AdminNetworkChangeListener();
        mAdminMailChangeListener = new AdminMailChangeListener();
    }

    /**
     * @return The {@link AdminPref}.
     */
    public AdminPref getAdminPref() {
        return mAdminPref;
    }

    /**
     * Sets up the coupling with {@link #mAdminPref}.
     */
    @Inject
    public void setAdminPref(AdminPref pAdminPref) {
        // This detaches from the previous admin first, so calling it again, even with the same
        // admin, leaves one registration per listener. Passing null just removes the coupling.
        if (mAdminPref != null) {
            mAdminPref.removePropertyChangeListener(mAdminXferChangeListener);
            mAdminPref.getDnatProxy().removePropertyChangeListener(mAdminNetworkChangeListener);
            mAdminPref.getHttpProxy().removePropertyChangeListener(mAdminNetworkChangeListener);
            mAdminPref.getMailConf().removePropertyChangeListener(mAdminMailChangeListener);
        }
        mAdminPref = pAdminPref;
        if (mAdminPref != null) {
            mAdminPref.addPropertyChangeListener(mAdminXferChangeListener);
            mAdminPref.getDnatProxy().addPropertyChangeListener(mAdminNetworkChangeListener);
            mAdminPref.getHttpProxy().addPropertyChangeListener(mAdminNetworkChangeListener);
            mAdminPref.getMailConf().addPropertyChangeListener(mAdminMailChangeListener);
        }
    }

}
