package pref;

import solrafen.frameworks.util.License;
import solrafen.frameworks.util.ProductInfo;
import solrafen.frameworks.util.persistence.GenericDAOPropertiesImpl;

import java.util.List;
import java.util.Properties;

import mail.MailConf;
import mail.MailConfDAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;
import proxy.ProxyDAO;

import resources.Environment;

/**
 * A {@link PersistenceService} for {@link SharedPref}s. Subclasses will handle granular injection/migration tasks.
 * 
 * @see MailConfDAO
 * @see ProxyDAO
 * 
 * @param <T>
 *            Subclass of {@link SharedPref} to be persisted
 */
abstract public class SharedPrefDAOImpl<T extends SharedPref> extends GenericDAOPropertiesImpl<T, String> implements
        SharedPrefDAO<T> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(SharedPrefDAOImpl.class);

    private final License mLicense;

    /** The {@link MailConfDAO} */
    protected final MailConfDAO mMailConfDAO;

    /** The {@link ProxyDAO} */
    protected final ProxyDAO mProxyDAO;

    /**
     * Performs constructor injection and sets up some service properties, like "field name prefix" for writing to the
     * {@link Properties} file.
     * 
     * @param pProperties
     *            The {@link Properties} to save to.
     * @param pProxyDAO
     *            The {@link ProxyDAO}
     * @param pMailConfDAO
     *            The {@link MailConfDAO}
     * @param pLicense
     *            The {@link License}
     */
    public SharedPrefDAOImpl(Properties pProperties, ProxyDAO pProxyDAO, MailConfDAO pMailConfDAO, License pLicense) {
        // The "m" field prefix and the class-name-free keys are set here, before any load or save
        // runs through this DAO.
        super(pProperties);
        mProxyDAO = pProxyDAO;
        mMailConfDAO = pMailConfDAO;
        mLicense = pLicense;
        setFieldNamePrefix("m");
        setUseClassNameInKey(false);
    }

    /**
     * Loads the {@link SharedPref} from the {@link Properties} through the super call, and then injects-migrates-checks
     * the {@link SharedPref}.
     * 
     * @see GenericDAOPropertiesImpl#_load(Storable)
     */
    @Override
    protected boolean _load(T pPref) {
        boolean result = super._load(pPref);
        // Injection must come before migration. performMigration hands the mail conf and both
        // proxies to their DAOs, and injectMail guarantees the mail conf is non-null.
        initPref(pPref);
        boolean migrated = performMigration(pPref, isShared());
        if (migrated) {
            // _save stamps the current product version, so the next load finds equal versions and
            // skips migration.
            _save(pPref); // force storage update
        }
        pPref.afterLoad(isShared());
        // The result is true if the load succeeded or if any admin settings were copied in.
        // Subclasses may save again inside checkForOverrides.
        result |= checkForOverrides(pPref);
        return result;
    }

    /**
     * Calls {@link SharedPref#dispose(boolean)} and then invokes the super call.
     * 
     * @see GenericDAOPropertiesImpl#_remove(Storable)
     */
    @Override
    protected boolean _remove(T pPref) {
        // The pref is disposed before its entry is removed from the Properties.
        pPref.dispose(isShared());
        return super._remove(pPref);
    }

    /**
     * Calls {@link SharedPref#beforeSave(boolean)}, saves the {@link MailConf} and {@link Proxy}s, sets the version on
     * the {@link SharedPref}, and then invokes the super call to persist the {@link SharedPref}.
     * 
     * @see GenericDAOPropertiesImpl#_save(Storable)
     */
    @Override
    protected boolean _save(T pPref) {
        pPref.beforeSave(isShared());
        // Mail conf and proxies are stored through their own DAOs before the pref itself, so its
        // stored form never gets ahead of its dependents.
        mMailConfDAO.save(pPref.getMailConf());
        mProxyDAO.save(pPref.getDnatProxy());
        mProxyDAO.save(pPref.getHttpProxy());
        // This version is what performMigration compares against. Saving therefore marks the pref
        // as already migrated for this release.
        pPref.setVersion(Environment.getProductInfo().getVersion());
        pPref.setChanged(false);
        return super._save(pPref);
    }

    /**
     * Only lowers the default targets, never raises them. For example, with a license of 1000
     * Kbps, a down target of 5000 becomes 1000 and an up target of 500 stays.
     */
    protected void applyLicense(SharedPref pPref) {
        double licenseBwKbps = mLicense.getGreatestBwLimitKbps();
        // cap the default targets at the licensed bandwidth
        if (licenseBwKbps < pPref.getDefaultTargetDownKbps()) {
            pPref.setDefaultTargetDownKbps(licenseBwKbps);
        }
        if (licenseBwKbps < pPref.getDefaultTargetUpKbps()) {
            pPref.setDefaultTargetUpKbps(licenseBwKbps);
        }
    }

    /**
     * @see pref.SharedPrefDAO#getMailConfDAO()
     */
    public MailConfDAO getMailConfDAO() {
        return mMailConfDAO;
    }

    /**
     * @see pref.SharedPrefDAO#getProxyDAO()
     */
    public ProxyDAO getProxyDAO() {
        return mProxyDAO;
    }

    /**
     * Builds fields for the {@link SharedPref} in the following order:
     * <ol>
     * <li>{@link MailConf}</li>
     * <li>{@link Proxy}s</li>
     * </ol>
     * and then applies the license limits.
     * 
     * @param pPref
     *            The {@link SharedPref} to inject dependencies into.
     */
    protected void initPref(T pPref) {
        // Mail and proxies are injected before the license cap is applied. The order matters to
        // callers that rely on the pref having a non-null mail conf afterwards.
        injectMail(pPref);
        injectProxy(pPref);
        applyLicense(pPref);
    }

    /**
     * Refreshes the {@link MailConf} of the {@link SharedPref} through the {@link #mMailConfDAO} and constructs a
     * new {@link MailConf} if the {@link SharedPref} doesn't have one.
     * 
     * @param pPref
     *            The {@link SharedPref} to inject the {@link MailConf} into.
     */
    private void injectMail(T pPref) {
        // A null pref is left alone, with no DAO access.
        if (pPref == null) {
            return;
        }
        MailConf mailConf = pPref.getMailConf();
        if (mailConf == null) {
            mailConf = new MailConf();
            pPref.setMailConf(mailConf); // makes mailConf non-null
        }
        // The mail conf is refreshed whether it already existed or was just created.
        mMailConfDAO.refresh(mailConf);
    }

    /**
     * Refreshes the {@link Proxy}s of the {@link SharedPref} through the {@link #mProxyDAO} and removes stored
     * proxies without a type.
     * 
     * @param pPref
     *            The {@link SharedPref} to inject the {@link Proxy}s into.
     */
    private void injectProxy(T pPref) {
        if (pPref == null) {
            return;
        }
        // A missing proxy is created here, but it is attached to the pref only if a stored proxy
        // of the same type turns up below. Otherwise the pref keeps a null proxy.
        Proxy dnatProxy = pPref.getDnatProxy();
        if (dnatProxy == null) {
            dnatProxy = new Proxy(Proxy.Type.DNAT);
        }
        Proxy httpProxy = pPref.getHttpProxy();
        if (httpProxy == null) {
            httpProxy = new Proxy(Proxy.Type.HTTP);
        }
        List<Proxy> proxies = mProxyDAO.findAll();
        // The loop runs backwards so that remove(i) does not shift indexes not yet visited.
        // Proxies without a type are also deleted from the store. Several stored proxies of one
        // type cause repeated refreshes.
        for (int i = proxies.size() - 1; i >= 0; i--) {
            if (proxies.get(i).getType() == null) {
                Proxy invalidProxy = proxies.remove(i);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found invalid proxy [" + invalidProxy.getId() + "]");
                }
                mProxyDAO.removeById(invalidProxy.getId());
            } else if (proxies.get(i).getType() == Proxy.Type.DNAT) {
                mProxyDAO.refresh(dnatProxy);
                pPref.setDnatProxy(dnatProxy);
            } else if (proxies.get(i).getType() == Proxy.Type.HTTP) {
                mProxyDAO.refresh(httpProxy);
                pPref.setHttpProxy(httpProxy);
            }
        }
    }

    /**
     * Whether or not the {@link SharedPref} is the shared {@link Preferences}.
     */
    abstract protected boolean isShared();

    /**
     * Validates and applies overrides (if it is the User Preferences), or saves settings.
     */
    abstract protected boolean checkForOverrides(T pPref);

    /**
     * Defines the migration/validation for this prefs type.
     */
    abstract protected boolean migrate(T pObject, String pPrefsVersion);

    /**
     * Migrates the {@link MailConf} and {@link Proxy}s and then calls {@link #migrate(SharedPref, String)}, unless the
     * stored version equals the current version.
     * 
     * @see PersistenceService#migrate(Storable)
     */
    protected boolean performMigration(T pObject, boolean pIsShared) {
        String currentVersion = Environment.getProductInfo().getVersion();
        String preferencesVersion = pObject.getVersion();
        // Equal versions mean the pref was saved by this release, so nothing runs and no save is
        // forced.
        if (ProductInfo.compareVersion(currentVersion, preferencesVersion) == 0) {
            return false;
        }
        // The results are combined with |= rather than ||, so every migration step runs even after
        // an earlier one reports a change.
        boolean migrated = mMailConfDAO.migrate(pObject.getMailConf(), pObject.getVersion(), pIsShared);
        migrated |= mProxyDAO.migrate(pObject.getDnatProxy(), pObject.getVersion(), pIsShared);
        migrated |= mProxyDAO.migrate(pObject.getHttpProxy(), pObject.getVersion(), pIsShared);
        migrated |= migrate(pObject, pObject.getVersion());
        return migrated;
    }

    /**
     * Refreshes the {@link MailConf} and {@link Proxy}s through their DAOs and applies the license limits.
     * 
     * @see PersistenceService#refresh(Storable)
     */
    @Override
    public void refresh(T... pPrefs) {
        // The DAOs refresh the dependents after the base refresh. The license cap is then
        // reapplied, because refreshed targets may exceed it.
        super.refresh(pPrefs);
        for (T pref : pPrefs) {
            mMailConfDAO.refresh(pref.getMailConf());
            mProxyDAO.refresh(pref.getDnatProxy());
            mProxyDAO.refresh(pref.getHttpProxy());
            applyLicense(pref);
        }
    }
}
