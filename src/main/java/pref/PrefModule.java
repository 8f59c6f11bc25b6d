package pref;

import solrafen.frameworks.ui.view.PreferencesDialogTab;
import solrafen.frameworks.util.License;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;

import java.awt.Frame;
import java.util.List;
import java.util.Properties;

import mail.EditMailConfView;
import mail.MailConf;
import mail.MailConfDAO;
import mail.MailConfDAOImpl;
import mail.MailConfPM;

import model.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.mail.PrefTabMail;
import pref.mail.PrefTabMailAdmin;
import pref.network.PrefTabNetwork;
import pref.network.PrefTabNetworkAdmin;
import pref.xfer.PrefTabXfer;
import pref.xfer.PrefTabXferAdmin;

import proxy.DnatProxyView;
import proxy.HttpProxyView;
import proxy.Proxy;
import proxy.ProxyDAO;
import proxy.ProxyDAOImpl;
import proxy.ProxyPM;

import resources.Environment;

import utils.SimpleScope;

/**
 * Guice configuration module for GUI components associated
 * with user/admin preferences.
 * Creates the views and presentation models.
 */
public class PrefModule extends AbstractModule
{

    /**
     * Static class logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefModule.class);

    /**
     * Configuration
     */
    private final Configuration mConf;

    /**
     * Modal
     */
    private final boolean mModal;

    /**
     * Owner
     */
    private final Frame mOwner;

    /**
     * Custom scope
     */
    private final SimpleScope mScope = new SimpleScope();

    /**
     * @param conf
     */
    public PrefModule(
        final Configuration conf)
    {
        // Without an owner no Frame binding is made; see configure.
        mOwner = null;
        mModal = false;
        mConf = conf;
    }

    /**
     * @param owner
     * @param modal
     * @param conf
     */
    public PrefModule(
        final Frame owner,
        final boolean modal,
        final Configuration conf)
    {
        mOwner = owner;
        mModal = modal;
        mConf = conf;
    }

    /**
     * Injector configuration.
     */
    @Override
    protected void configure()
    {
        // Every binding and provider marked @PrefScope resolves through mScope, so their lifetime
        // is governed by mScope, which enterScope and exitScope drive.
        bindScope(PrefScope.class, mScope);

        // Frame is bound only when an owner was passed to the constructor.
        if (mOwner != null)
        {
            bind(Frame.class).toInstance(mOwner);
        }

        // Any injected Proxy.Type receives DEFAULT.
        bind(Proxy.Type.class).toInstance(Proxy.Type.DEFAULT);

        // Injected as the boolean named "modal". It is false unless the three-argument constructor
        // set it.
        bind(boolean.class).annotatedWith(Names.named("modal")).toInstance(mModal);

        // The admin dialog is built only when both the configurator and the UI configuration are
        // writable.
        if (Environment.isConfiguratorWritable()
            && Environment.isUiConfWritable())
        {
            bind(AdminPrefDialog.class).in(PrefScope.class);
        }
        else
        {
            // Otherwise injection yields null, so code receiving AdminPrefDialog must handle its
            // absence. Guice rejects a null for injection points not marked @Nullable.
            bind(AdminPrefDialog.class)
                .toProvider(Providers.<AdminPrefDialog>of(null))
                .in(PrefScope.class);
        }

        // One DAO of each kind per scope, shared by the preference providers below.
        bind(AdminPrefDAO.class).to(AdminPrefDAOImpl.class).in(PrefScope.class);
        bind(UserPrefDAO.class).to(UserPrefDAOImpl.class).in(PrefScope.class);

        //Tab views

        bind(PreferencesDialogTab.class)
            .annotatedWith(Names.named("xferAdmin"))
            .to(PrefTabXferAdmin.class);

        // These tab bindings, like the xferAdmin one above, carry no scope, so each injection
        // creates a new tab instance. Only the name selects the admin or the user variant.
        bind(PreferencesDialogTab.class)
            .annotatedWith(Names.named("xfer"))
            .to(PrefTabXfer.class);

        bind(PreferencesDialogTab.class)
            .annotatedWith(Names.named("mailAdmin"))
            .to(PrefTabMailAdmin.class);

        bind(PreferencesDialogTab.class)
            .annotatedWith(Names.named("mail"))
            .to(PrefTabMail.class);

        bind(PreferencesDialogTab.class)
            .annotatedWith(Names.named("networkAdmin"))
            .to(PrefTabNetworkAdmin.class);

        bind(PreferencesDialogTab.class)
            .annotatedWith(Names.named("network"))
            .to(PrefTabNetwork.class);
    }

    /**
     * Enters Guice scope
     */
    public void enterScope()
    {
        // Brackets the period in which @PrefScope objects are obtained; pair each call with
        // exitScope.
        mScope.enter();
    }

    /**
     * Exits Guice scope
     */
    public void exitScope()
    {
        mScope.exit();
    }

    /**
     * Attempts to retrieve the proxy of the given type from the provided DAO
     * and returns the retrieved proxy if found ; returns a new separate dummy
     * proxy if none was found.
     * @param dao
     * <br>The caller should have checked for null
     * @param type
     * proxy type
     * @return retrieved proxy, or a new dummy proxy if none was found ;
     * never returns null
     */
    private Proxy provideProxy(
        final ProxyDAO dao,
        final Proxy.Type type)
    {
        LOGGER.debug("DAO=" + dao);
        // The first proxy whose type matches wins; later ones of the same type are ignored.
        List < Proxy > proxies = dao.findAll();

        for (Proxy proxy : proxies)
        {
            // A proxy with a null type never matches, since equals is called on the requested
            // type.
            if (type.equals(proxy.getType()))
            {
                return proxy;
            }
        }

        // The fallback is a fresh instance that was not obtained from dao, and each call returns a
        // different one.
        return new Proxy(type);
    }

    /**
     * Attempts to retrieve the mail configuration from the provided DAO and
     * returns the retrieved configuration if found ; returns a new separate dummy
     * configuration if none was found.
     * @param dao
     * <br>The caller should have checked for null
     * @return retrieved configuration, or a new dummy configuration if none
     * was found ;
     * never returns null
     */
    private MailConf provideMailConf(
        final MailConfDAO dao)
    {
        MailConf config = dao.find("");

        // A missing configuration yields a new MailConf, so views always get a non-null model.
        if (config == null)
        {
            return new MailConf();
        }

        return config;
    }

    /**
     * Global configuration
     * @return config
     */
    @Provides @PrefScope
    Configuration provideConfiguration()
    {
        // Returns the Configuration given to the constructor; the admin and user Properties below
        // both come from it.
        return mConf;
    }

    /**
     * Shared scp license
     * @return license
     */
    @Provides @PrefScope
    License provideScpLicense()
    {
        return Environment.getLicense();
    }

    /**
     * Admin preferences; created if none can be found.
     * @param dao
     * DAO
     * @return preferences
     * @throws Exception
     * if the preferences cannot be created
     */
    @Provides @PrefScope
    AdminPref provideAdminPreferences(
        final AdminPrefDAO dao)
    throws Exception
    {
        // Lookup first; create only when nothing is found. An exception from create propagates out
        // of the provider, so the injection fails.
        AdminPref pref = dao.find("");

        if (pref == null)
        {
            pref = dao.create();
        }

        return pref;
    }

    /**
     * Admin properties
     * @return config properties
     */
    @Provides @PrefScope @AdminDomain
    Properties provideAdminProperties()
    {
        // Admin objects read the main configuration properties, user objects the user properties.
        // Each domain builds its own DAOs over its own Properties.
        return mConf.getProperties();
    }

    /**
     * Admin proxy DAO
     * @param props
     * properties
     * @return DAO
     * <br>Never null
     */
    @Provides @PrefScope @AdminDomain
    ProxyDAO provideAdminProxyDAO(
        @AdminDomain final Properties props)
    {
        // A new DAO per scope for the admin domain, separate from the user one.
        return new ProxyDAOImpl(props);
    }

    /**
     * Admin DNAT proxy view
     * @param dao
     * proxy DAO
     * @return view
     * <br>Never null
     */
    @Provides @PrefScope @AdminDomain
    DnatProxyView provideAdminDnatProxyView(
        @AdminDomain final ProxyDAO dao)
    {
        //Retrieve or create a DNAT proxy
        Proxy adminDnatProxy = provideProxy(dao, Proxy.Type.DNAT);
        //Create proxy PM
        ProxyPM adminDnatProxyPM = new ProxyPM(adminDnatProxy);
        //Create view
        return new DnatProxyView(adminDnatProxyPM);
    }

    /**
     * Admin HTTP proxy view
     * @param dao
     * proxy DAO
     * @return view
     * <br>Never null
     */
    @Provides @PrefScope @AdminDomain
    HttpProxyView provideAdminHttpProxyView(
        @AdminDomain final ProxyDAO dao)
    {
        //Retrieve or create an HTTP proxy
        Proxy adminHttpProxy = provideProxy(dao, Proxy.Type.HTTP);
        //Create proxy PM
        ProxyPM adminHttpProxyPM = new ProxyPM(adminHttpProxy);
        //Create view
        return new HttpProxyView(adminHttpProxyPM);
    }

    /**
     * Admin mail configuration DAO
     * @param props
     * properties
     * @return DAO
     * <br>Never null
     */
    @Provides @PrefScope @AdminDomain
    MailConfDAO provideAdminMailConfDAO(
        @AdminDomain final Properties props)
    {
        return new MailConfDAOImpl(props);
    }

    /**
     * Admin mail configuration view
     * @param dao
     * DAO
     * @return view
     * <br>Never null
     */
    @Provides @PrefScope @AdminDomain
    EditMailConfView provideAdminEditMailConfView(
        @AdminDomain final MailConfDAO dao)
    {
        //Retrieve or create a mail configuration
        MailConf adminMailConf = provideMailConf(dao);
        //Create mail configuration PM
        MailConfPM adminMailConfPM = new MailConfPM(adminMailConf);
        //Create view
        return new EditMailConfView(adminMailConfPM);
    }

    /**
     * User preferences; created if none can be found.
     * @param dao
     * DAO
     * @return preferences
     * @throws Exception
     * if the preferences cannot be created
     */
    @Provides @PrefScope
    UserPref provideUserPreferences(
        final UserPrefDAO dao)
    throws Exception
    {
        UserPref pref = dao.find("");

        if (pref == null)
        {
            // Same lookup-then-create rule as for the admin preferences.
            pref = dao.create();
        }

        return pref;
    }

    /**
     * User properties
     * @return config properties
     */
    @Provides @PrefScope @UserDomain
    Properties provideUserProperties()
    {
        // User-domain counterpart of the admin properties; the user DAOs below are built over
        // these.
        return mConf.getUserProperties();
    }

    /**
     * User proxy DAO
     * @param props
     * properties
     * @return DAO
     * <br>Never null
     */
    @Provides @PrefScope @UserDomain
    ProxyDAO provideUserProxyDAO(
        @UserDomain final Properties props)
    {
        return new ProxyDAOImpl(props);
    }

    /**
     * User DNAT proxy view
     * @param dao
     * proxy DAO
     * @return view
     * <br>Never null
     */
    @Provides @PrefScope @UserDomain
    DnatProxyView provideUserDnatProxyView(
        @UserDomain final ProxyDAO dao)
    {
        //Retrieve or create a DNAT proxy
        Proxy adminDnatProxy = provideProxy(dao, Proxy.Type.DNAT);
        //Create proxy PM
        ProxyPM adminDnatProxyPM = new ProxyPM(adminDnatProxy);
        //Create view
        return new DnatProxyView(adminDnatProxyPM);
    }

    /**
     * User HTTP proxy view
     * @param dao
     * proxy DAO
     * @return view
     * <br>Never null
     */
    @Provides @PrefScope @UserDomain
    HttpProxyView provideUserHttpProxyView(
        @UserDomain final ProxyDAO dao)
    {
        //Retrieve or create an HTTP proxy
        Proxy adminHttpProxy = provideProxy(dao, Proxy.Type.HTTP);
        //Create proxy PM
        ProxyPM adminHttpProxyPM = new ProxyPM(adminHttpProxy);
        //Create view
        return new HttpProxyView(adminHttpProxyPM);
    }

    /**
     * User mail configuration DAO
     * @param props
     * properties
     * @return DAO
     * <br>Never null
     */
    @Provides @PrefScope @UserDomain
    MailConfDAO provideUserMailConfDAO(
        @UserDomain final Properties props)
    {
        return new MailConfDAOImpl(props);
    }

    /**
     * User mail configuration view
     * @param dao
     * DAO
     * @return view
     * <br>Never null
     */
    @Provides @PrefScope @UserDomain
    EditMailConfView provideUserEditMailConfView(
        @UserDomain final MailConfDAO dao)
    {
        //Retrieve or create a mail configuration
        MailConf adminMailConf = provideMailConf(dao);
        //Create mail configuration PM
        MailConfPM adminMailConfPM = new MailConfPM(adminMailConf);
        //Create view
        return new EditMailConfView(adminMailConfPM);
    }
}
