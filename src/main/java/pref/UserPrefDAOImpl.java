package pref;

import solrafen.frameworks.util.License;
import solrafen.frameworks.util.ProductInfo;

import com.google.inject.Inject;

import java.util.Properties;

import mail.MailConf;
import mail.MailConfDAO;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;
import proxy.ProxyDAO;

/**
 * {@link PersistenceService} for {@link UserPref}.
 */
public class UserPrefDAOImpl extends SharedPrefDAOImpl<UserPref> implements UserPrefDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPrefDAOImpl.class);
    private final AdminPref mAdminPref;

    /**
     * Performs constructor injection and sets service properties.
     * 
     * @param pProperties
     *            The {@link Properties} to save to.
     * @param pProxyDAO
     *            The {@link ProxyDAO}
     * @param pMailConfDAO
     *            The {@link MailConfDAO}
     * @param pLicense
     *            The {@link License}
     * @param pAdminPref
     *            The {@link AdminPref}
     */
    @Inject
    public UserPrefDAOImpl(@UserDomain Properties pProperties, @UserDomain ProxyDAO pProxyDAO,
            @UserDomain MailConfDAO pMailConfDAO, License pLicense, AdminPref pAdminPref) {
        // The user-domain Properties and DAOs come in through UserDomain bindings. The AdminPref
        // is the unqualified one.
        super(pProperties, pProxyDAO, pMailConfDAO, pLicense);
        mAdminPref = pAdminPref;
    }

    /**
     * Copies the admin settings into every part of the {@link UserPref} (mail, network, transfer) that is not
     * overridden, and saves the {@link UserPref} if anything was copied.
     */
    @Override
    protected boolean checkForOverrides(UserPref pUserPref) {
        boolean overrided = false;
        UserPref u = pUserPref;
        AdminPref a = mAdminPref;
        // Each part that is not overridden is copied from the admin and sets the flag. The flag is
        // therefore true whenever at least one part follows the admin.
        if (!u.isMailOverride()) {
            MailConf adminMailConf = a.getMailConf();
            // The admin object gets afterLoad(true), as a shared pref, before its values are
            // copied.
            adminMailConf.afterLoad(true);
            u.getMailConf().copy(adminMailConf);
            overrided |= true;
        }
        if (!u.isNetworkOverride()) {
            Proxy adminDnatProxy = a.getDnatProxy();
            adminDnatProxy.afterLoad(true);
            u.getDnatProxy().copy(adminDnatProxy);
            Proxy adminHttpProxy = a.getHttpProxy();
            adminHttpProxy.afterLoad(true);
            u.getHttpProxy().copy(adminHttpProxy);
            overrided |= true;
        }
        if (!u.isXferOverride()) {
            u.copyXfer(a);
            overrided |= true;
        }
        if (overrided) {
            // This runs on every load and refresh, so a user pref that follows the admin is
            // written back each time.
            save(pUserPref);
        }
        return overrided;
    }

    /**
     * Delegates to {@link #create()}.
     * 
     * @see GenericDAOPropertiesImpl#getObjectInstance()
     */
    @Override
    public UserPref getObjectInstance() {
        return create();
    }

    /**
     * @see UserPrefDAO#create()
     */
    @Override
    public UserPref create() {
        // get global DNAT and HTTP proxies
        Proxy dnatProxy = new Proxy(Proxy.Type.DNAT);
        Proxy httpProxy = new Proxy(Proxy.Type.HTTP);
        // If several proxies of one type are stored, the last one wins. With none stored, a new
        // proxy of that type is used.
        for (Proxy proxy : mProxyDAO.findAll()) {
            if (Proxy.Type.DNAT == proxy.getType()) {
                dnatProxy = proxy;
            } else if (Proxy.Type.HTTP == proxy.getType()) {
                httpProxy = proxy;
            }
        }

        // get global SMTP connection
        MailConf mailConf = new MailConf();
        // The last stored mail conf wins. With none stored, the pref gets a new MailConf.
        for (MailConf savedMailConf : mMailConfDAO.findAll()) {
            mailConf = savedMailConf;
        }

        final UserPref pref = new UserPref(dnatProxy, httpProxy, mailConf);

        return pref;
    }

    /**
     * The {@link UserPref} sets its overrides to true (so it doesn't listen for admin changes) when the user has a
     * unique preference that isn't shared with the {@link AdminPref} from which {@link UserPref} has loaded inherited
     * initial values.
     * <p>
     * Since this step is not performed during migration from 3.1, the admin and user prefs need to be checked against
     * each other to see whether or not the user has unique settings. If the user setting are unique, then the user has
     * unintentionally "overridden" the admin settings. This check should only be performed after migration. Note that
     * this prevents the inherited changes of admin prefs from propagating to the user prefs, which is necessary to
     * prevent user settings from changing.
     */
    protected void flagOverrideIfDifferent(UserPref pUserPref) {
        UserPref u = pUserPref;
        AdminPref a = mAdminPref;
        // Any difference from the admin sets the override flag, so later admin changes stop
        // overwriting the user's values. Flags that are already set are never cleared.
        if (!u.isXferOverride()) {
            if (u.getConcurrentDownCap() != a.getConcurrentDownCap()
                    || u.getConcurrentUpCap() != a.getConcurrentUpCap()
                    || u.getDefaultTargetDown() != a.getDefaultTargetDown()
                    || u.getDefaultTargetDownUnit() != a.getDefaultTargetDownUnit()
                    || u.getDefaultTargetUp() != a.getDefaultTargetUp()
                    || u.getDefaultTargetUpUnit() != a.getDefaultTargetUpUnit()) {
                u.setXferOverride(true);
            }
        }
        if (!u.isNetworkOverride()) {
            Proxy up = u.getDnatProxy();
            Proxy ap = a.getDnatProxy();
            // Host, pass and username on the user proxies and mail conf must be non-null, since
            // equals is called on them.
            if (up.isEnabled() != ap.isEnabled() || !up.getHost().equals(ap.getHost())
                    || !up.getPass().equals(ap.getPass()) || up.getPort() != ap.getPort()
                    || up.isSecure() != ap.isSecure() || !up.getUsername().equals(ap.getUsername())) {
                u.setNetworkOverride(true);
            }
            up = u.getHttpProxy();
            ap = a.getHttpProxy();
            if (up.isEnabled() != ap.isEnabled() || !up.getHost().equals(ap.getHost())
                    || !up.getPass().equals(ap.getPass()) || up.getPort() != ap.getPort()
                    || up.isSecure() != ap.isSecure() || !up.getUsername().equals(ap.getUsername())) {
                u.setNetworkOverride(true);
            }
        }
        if (!u.isMailOverride()) {
            MailConf um = u.getMailConf();
            MailConf am = a.getMailConf();
            if (um.getAuthType() != am.getAuthType() || !um.getAuthPass().equals(am.getAuthPass())
                    || !um.getAuthUser().equals(am.getAuthUser()) || um.getConnType() != am.getConnType()
                    || um.isEnabled() != am.isEnabled() || !um.getFromAddress().equals(am.getFromAddress())
                    || !um.getFromName().equals(am.getFromName()) || !um.getHost().equals(am.getHost())
                    || um.getPort() != am.getPort() || !um.getReplyTo().equals(am.getReplyTo())
                    || um.isSendForHF() != am.isSendForHF()) {
                u.setMailOverride(true);
            }
        }
    }

    /**
     * Adds {@link Preferences} injection of the {@link AdminPref}.
     */
    @Override
    protected void initPref(UserPref pPref) {
        super.initPref(pPref);
        pPref.setAdminPref(mAdminPref);
    }

    /**
     * Migrates prefs older than 3.6.1 and, if anything was migrated, flags overrides through
     * {@link #flagOverrideIfDifferent(UserPref)}.
     */
    @Override
    protected boolean migrate(UserPref pUserPref, String pPrefsVersion) {
        boolean migrated = false;
        // Only versions strictly older than 3.6.1 migrate. For example, "3.1" qualifies and
        // "3.6.1" does not. Overrides are flagged only if that migration changed something.
        if (ProductInfo.compareVersion(pPrefsVersion, "3.6.1") == -1) {
            migrated = migrateAndCheckIntegrity(pUserPref);
            if (migrated) {
                flagOverrideIfDifferent(pUserPref);
            }
        }
        return migrated;
    }

    private boolean migrateAndCheckIntegrity(UserPref pUserPref) {
        boolean migrationPerformed = false;

        // Check user and admin DNAT proxy for consistency.
        Proxy dnatProxy = pUserPref.getDnatProxy();
        Proxy adminProxy = mAdminPref.getDnatProxy();
        // A user DNAT proxy whose id differs from the admin's is removed from the user store. A
        // default one just takes the admin values, and this does not count as a migration.
        if (!StringUtils.equals(dnatProxy.getId(), adminProxy.getId())) {
            getProxyDAO().remove(dnatProxy);
            if (dnatProxy.isDefault()) {
                adminProxy.afterLoad(true);
                dnatProxy.copy(adminProxy);
            } else {
                migrationPerformed = true;
                // StringUtils.equals tolerates a missing property, which counts as not "false". In
                // that case the user keeps its values under the admin proxy's id.
                if (StringUtils.equals(getProperties().getProperty("pref.overrideGlobalProxy"), "false")) {
                    adminProxy.afterLoad(true);
                    dnatProxy.copy(adminProxy);
                } else {
                    dnatProxy.setId(adminProxy.getId());
                }
            }
        }

        // Check user and admin mail for consistency.
        MailConf mailConf = pUserPref.getMailConf();
        MailConf adminMailConf = mAdminPref.getMailConf();
        if (!StringUtils.equals(mailConf.getAuthUser(), adminMailConf.getAuthUser())) {
            // A default user mail conf simply takes the admin values. A non-default one counts as
            // migrated.
            getMailConfDAO().remove(mailConf);
            if (mailConf.isDefault()) {
                adminMailConf.afterLoad(true);
                mailConf.copy(adminMailConf);
            } else {
                migrationPerformed = true;
                // With "false", only connection and auth fields come from the admin, and sender
                // details stay the user's.
                if (StringUtils.equals(getProperties().getProperty("MailConfDao.overrideGlobal"), "false")) {
                    adminMailConf.afterLoad(true);
                    mailConf.setAuthPass(adminMailConf.getAuthPass());
                    mailConf.setAuthType(adminMailConf.getAuthType());
                    mailConf.setAuthUser(adminMailConf.getAuthUser());
                    mailConf.setConnType(adminMailConf.getConnType());
                    mailConf.setHost(adminMailConf.getHost());
                    mailConf.setPort(adminMailConf.getPort());
                }
            }
        }
        if (migrationPerformed) {
            LOGGER.info("Migrated user preferences from 3.1");
        }
        return migrationPerformed;
    }

    /**
     * Checks for overrides against the "global" network, xfer, and mail settings retained by the
     * {@link #mAdminPref}.
     * 
     * @see PersistenceService#refresh(Storable)
     */
    @Override
    public void refresh(UserPref... pPref) {
        // The override check after the refresh may save the pref.
        super.refresh(pPref);
        for (UserPref pref : pPref) {
            checkForOverrides(pref);
        }
    }

    @Override
    protected boolean isShared() {
        // Passed to every hook, so user prefs are handled as non-shared.
        return false;
    }

}
