package pref;

import solrafen.frameworks.ui.unit.RateUnitE;

import com.google.inject.Inject;

import java.util.List;
import java.util.Properties;

import mail.MailConf;
import mail.MailConfDAO;

import model.Configuration;

import proxy.Proxy;
import proxy.ProxyDAO;

/**
 * Default implementation of {@link AdminPrefDAO}
 *
 */
public class AdminPrefDAOImpl extends SharedPrefDAOImpl<AdminPref> implements AdminPrefDAO {

    /**
     * Configuration object used to persist bandwidth limit info
     */
    private final Configuration mConf;

    /**
     * Constructor
     * 
     * @param pProperties holds prefs corresponding to {@link AdminPref}
     * @param pProxyDAO for DNAT and HTTP proxies
     * @param pMailConfDAO DAO to extract only one record for admin mail config
     * @param pConf configuration object used to persist bandwidth limit info
     */
    @Inject
    public AdminPrefDAOImpl(@AdminDomain Properties pProperties, @AdminDomain ProxyDAO pProxyDAO,
            @AdminDomain MailConfDAO pMailConfDAO, Configuration pConf) {
        // The license from the configuration is shared with the base DAO.
        super(pProperties, pProxyDAO,pMailConfDAO, pConf.getLicense());
        mConf = pConf;
    }

    @Override
    protected boolean _save(AdminPref pPref) {
        // Limits go to the configuration first and do not depend on whether the base save
        // succeeds. Only the base result is returned.
        saveBwLimits(pPref);
        return super._save(pPref);
    }

    @Override
    protected boolean checkForOverrides(AdminPref pAdminPref) {
        // Sets override flags but never clears them. Returns true only if this call set at least
        // one flag.
        boolean overrided = false;
        AdminPref pref = pAdminPref;

        // check for xfer and network overrides
        if (!pref.isXferOverride()) {
            // set values adjusted to license limit
            double licenseLimit = RateUnitE.toUnit(
                    mConf.getLicense().getGreatestBwLimitKbps(), RateUnitE.KBPS, SharedPref.DEFAULT_RATE_UNIT);
            // Default limits are stored in Kbps. They are converted to the default unit and capped
            // by the largest license limit before they are compared.
            double downLimit = Math.min(RateUnitE.toUnit(
                    pref.getDefaultDownLimit(), RateUnitE.KBPS, SharedPref.DEFAULT_RATE_UNIT), licenseLimit);
            double upLimit = Math.min(
                    RateUnitE.toUnit(pref.getDefaultUpLimit(), RateUnitE.KBPS, SharedPref.DEFAULT_RATE_UNIT),
                    licenseLimit);
            double defaultTarget = Math.min(SharedPref.DEFAULT_TARGET_RATE, licenseLimit);
            // Any transfer value that differs from the license-capped defaults marks the transfer
            // tab as overridden. This includes an enabled limit, a non-default unit, or a
            // concurrency cap other than 3. Doubles are compared exactly.
            if (pref.isDownLimitEnabled() || pref.getDownLimit() != downLimit
                    || pref.getDownLimitUnit() != SharedPref.DEFAULT_RATE_UNIT || pref.isUpLimitEnabled()
                    || pref.getUpLimit() != upLimit || pref.getUpLimitUnit() != SharedPref.DEFAULT_RATE_UNIT
                    || pref.getConcurrentDownCap() != 3 || pref.getConcurrentUpCap() != 3
                    || pref.getDefaultTargetDown() != defaultTarget
                    || pref.getDefaultTargetDownUnit() != SharedPref.DEFAULT_RATE_UNIT
                    || pref.getDefaultTargetUp() != defaultTarget
                    || pref.getDefaultTargetUpUnit() != SharedPref.DEFAULT_RATE_UNIT) {
                pref.setXferOverride(true);
                overrided = true;
            }
        }

        if (!pref.isNetworkOverride()) {
            Proxy proxy = pref.getDnatProxy();
            // Only a proxy that differs from its type default counts as an override.
            if (!proxy.isDefault(Proxy.Type.DNAT)) {
                pref.setNetworkOverride(true);
                overrided = true;
            }
            proxy = pref.getHttpProxy();
            if (!proxy.isDefault(Proxy.Type.HTTP)) {
                pref.setNetworkOverride(true);
                overrided = true;
            } else { // we need this to get system values
                // Only the HTTP proxy is filled from system settings, and only while no network
                // override is set.
                proxy.setDefaultsFromSystem();
            }
        }
        if (!pref.isMailOverride()) {
            MailConf mailConf = pref.getMailConf();
            if (!mailConf.isDefault()) {
                pref.setMailOverride(true);
                overrided = true;
            }
        }

        return overrided;
    }

    @Override
    public AdminPref getObjectInstance() {
        return create(); // this is mainly used for UI binding. We want no null values
    }

    /**
     * Create an <code>AdminPref</code> instance based on settings previously saved if any
     * 
     * @return <code>AdminPref</code> instance, setting default or previously saved values. Never Null.
     */
    @Override
    public AdminPref create() {
        // retrieve proxies
        Proxy dnatProxy = new Proxy(Proxy.Type.DNAT);
        Proxy httpProxy = new Proxy(Proxy.Type.HTTP);
        // If several proxies share a type, the last one found wins. A missing type keeps a fresh
        // default proxy.
        for (Proxy proxy : (List<Proxy>) (List) mProxyDAO.findAll()) {
            if (Proxy.Type.DNAT == proxy.getType()) {
                dnatProxy = proxy;
            } else if (Proxy.Type.HTTP == proxy.getType()) {
                httpProxy = proxy;
            }
        }
        MailConf mailConf = new MailConf();
        // If no mail configuration is saved, the new default instance is used.
        for (MailConf savedMailConf : mMailConfDAO.findAll()) { //there should be only one mail conf
           mailConf = savedMailConf;
        }
        AdminPref pref = new AdminPref(dnatProxy, httpProxy, mailConf);
        // Bandwidth limits come from the configuration, not from the properties.
        loadBwLimits(pref);
        return pref;
    }

    @Override
    protected void initPref(AdminPref pPref) {
        super.initPref(pPref);
        // Limits are loaded after the base init, so the configuration values take precedence.
        loadBwLimits(pPref);
    }
    
    @Override
    protected boolean isShared() {
        return true;
    }

    /**
     * Load bandwidth limits into pref instance
     * 
     * @param pPref instance of {@link AdminPref}
     */
    private void loadBwLimits(AdminPref pPref) {
        // Saved limits above the largest license limit are lowered to it before use.
        double licenseBwKbps = mConf.getLicense().getGreatestBwLimitKbps();

        pPref.setDownLimitEnabled(mConf.isDownLimitEnabled());
        double rate = mConf.getDownLimitKbps();
        if (rate > licenseBwKbps) {
            rate = licenseBwKbps;
        }
        // This also sets the current download limit from the capped default.
        pPref.setDefaultDownLimit(rate);

        pPref.setUpLimitEnabled(mConf.isUpLimitEnabled());
        rate = mConf.getUpLimitKbps();
        if (rate > licenseBwKbps) {
            rate = licenseBwKbps;
        }
        pPref.setDefaultUpLimit(rate);
    }

    @Override
    protected boolean migrate(AdminPref pObject, String pPrefsVersion) {
        // No migration is done for any prefs version.
        return false;
    }

    @Override
    public void refresh(AdminPref... pPref) {
        super.refresh(pPref);

        // need to add bw limits
        for (AdminPref pref : pPref) {
            // Reloads limits after the base refresh, then recomputes the override flags against
            // the reloaded values. Its return value is ignored.
            loadBwLimits(pref);

            // refresh with defaults if needed
            checkForOverrides(pref);
        }
    }

    /**
     * Save user configurable bandwidth limits into configuration objects
     * 
     * @param pPref instance of {@link AdminPref} containing values of bandwidth limits to be saved
     */
    private void saveBwLimits(AdminPref pPref) {
        mConf.setDownLimitEnabled(pPref.isDownLimitEnabled());
        // The long cast truncates the limit to whole Kbps.
        mConf.setDownLimitKbps((long)RateUnitE.toUnit(pPref.getDownLimit(), pPref.getDownLimitUnit(),
                RateUnitE.KBPS));
        mConf.setUpLimitEnabled(pPref.isUpLimitEnabled());
        mConf.setUpLimitKbps((long)RateUnitE.toUnit(pPref.getUpLimit(), pPref.getUpLimitUnit(), RateUnitE.KBPS));
    }

}
