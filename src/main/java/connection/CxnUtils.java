/*
 * Maps each StorageE value to its storage-specific classes: empty storage models, DAOs over
 * Properties, presentation models, validators, views, authentication providers, remote hosts and
 * transfer locations. Nearly every factory is a switch on the type that yields null, or drops the
 * entry, for types it does not list, so callers and the collection builders must tolerate gaps. A
 * usual path is createStorage or createStorageDao for the model, createStoragePm to wrap it, and a
 * view built from that Pm or reflectively from a PeerPm. For connecting, createRemoteHost combines
 * createAuthProvider with the proxy preferences read from Context. Credential prompt labels are
 * fetched reflectively from the view class that getStorageViewClass registers for the type.
 */
package connection;

import solrafen.faspmanager.RemoteFileTransferLocation;

import connection.aws.S3Host;
import connection.aws.S3Storage;
import connection.aws.S3StorageDaoProperties;
import connection.aws.S3StoragePm;
import connection.aws.S3StorageValidator;
import connection.aws.S3TransferLocation;
import connection.aws.view.S3AdvView;
import connection.aws.view.S3StorageView;
import connection.azure.AzureHost;
import connection.azure.AzureSasAuthProvider;
import connection.azure.AzureStorage;
import connection.azure.AzureStorageDaoProperties;
import connection.azure.AzureStoragePm;
import connection.azure.AzureStorageSas;
import connection.azure.AzureStorageSasDaoProperties;
import connection.azure.AzureStorageSasPm;
import connection.azure.AzureStorageSasValidator;
import connection.azure.AzureStorageValidator;
import connection.azure.AzureTransferLocation;
import connection.azure.view.AzureAdvView;
import connection.azure.view.AzureStorageSasView;
import connection.azure.view.AzureStorageView;
import connection.azurefiles.AzureFilesHost;
import connection.azurefiles.AzureFilesStorage;
import connection.azurefiles.AzureFilesStorageDaoProperties;
import connection.azurefiles.AzureFilesStoragePm;
import connection.azurefiles.AzureFilesStorageValidator;
import connection.azurefiles.AzureFilesTransferLocation;
import connection.azurefiles.view.AzureFilesStorageView;
import connection.clouds.CloudBaseHost;
import connection.google.GSAuthProvider;
import connection.google.GSHost;
import connection.google.GSPrivateKeyProvider;
import connection.google.GSStorage;
import connection.google.GSStorageDaoProperties;
import connection.google.GSStoragePm;
import connection.google.GSStorageValidator;
import connection.google.GSTransferLocation;
import connection.google.view.GSAdvView;
import connection.google.view.GSStorageView;
import connection.ibm.IbmS3Host;
import connection.limelight.LimelightHost;
import connection.limelight.LimelightStorage;
import connection.limelight.LimelightStorageDaoProperties;
import connection.limelight.LimelightStoragePm;
import connection.limelight.LimelightStorageValidator;
import connection.limelight.LimelightTransferLocation;
import connection.limelight.view.LimelightAdvView;
import connection.limelight.view.LimelightStorageView;
import connection.netstorage.NetStorageHost;
import connection.netstorage.model.NetStorageStorage;
import connection.netstorage.model.NetStorageStorageDaoProperties;
import connection.netstorage.model.NetStorageStorageValidator;
import connection.netstorage.view.NetStorageStoragePm;
import connection.netstorage.view.NetStorageStorageView;
import connection.openstack.IbmSwiftHost;
import connection.openstack.IbmSwiftStorage;
import connection.openstack.SoftlayerHost;
import connection.openstack.SoftlayerStorage;
import connection.openstack.SoftlayerStorageDaoProperties;
import connection.openstack.SoftlayerStoragePm;
import connection.openstack.SoftlayerStorageValidator;
import connection.openstack.SoftlayerTransferLocation;
import connection.openstack.SwiftHost;
import connection.openstack.SwiftStorage;
import connection.openstack.SwiftStorageDaoProperties;
import connection.openstack.SwiftStoragePm;
import connection.openstack.SwiftStorageValidator;
import connection.openstack.SwiftTransferLocation;
import connection.openstack.view.SoftlayerAdvView;
import connection.openstack.view.SoftlayerStorageView;
import connection.openstack.view.SwiftAdvView;
import connection.openstack.view.SwiftStorageView;
import connection.storage.HostStorage;
import connection.storage.HostStorageDaoProperties;
import connection.storage.HostStoragePm;
import connection.storage.HostStorageValidator;
import connection.storage.HostStorageView;
import connection.storage.Storage;
import connection.storage.StorageDao;
import connection.storage.StorageE;
import connection.storage.StoragePm;
import connection.storage.StorageValidator;
import connection.storage.StorageView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.AsCmdHost;
import remote.AsNodeHost;
import remote.IRemoteHost;
import remote.RemoteHost;
import remote.ScpPassListener;

import calsalor.Context;

/**
 * Holds only static factory methods and a logger, so no call depends on another having run first.
 */
final public class CxnUtils {

    /**
     * Used only by createRemoteHost, to report cancelled logins and failed host construction.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(CxnUtils.class);


    /**
     * Builds the AdvView for a type from its presentation model; the Pm must be of the class that
     * matches the type, or the cast throws ClassCastException. HOST, NET_STORAGE and every type
     * not listed here (such as IBM_SWIFT_KEYSTONE and AZURE_FILES) yield null.
     */
    public static StorageView createAdvStorageView(final StorageE pType, final StoragePm<?> pPm) {
        StorageView result = null;

        // AZURE_SAS falls through to the AZURE case, so its Pm goes through the same
        // AzureStoragePm cast and gets the same view class.
        switch (pType) {
            case AZURE:
            case AZURE_SAS:
                result = new AzureAdvView((AzureStoragePm) pPm);
                break;

            case HOST:
                break;

            case NET_STORAGE:
                break;

            case S3:
                result = new S3AdvView((S3StoragePm) pPm);
                break;

            case SWIFT:
                result = new SwiftAdvView((SwiftStoragePm) pPm);
                break;

            case SOFTLAYER_SWIFT_V1:
                result = new SoftlayerAdvView((SoftlayerStoragePm) pPm);
                break;

            case GOOGLE:
                result = new GSAdvView((GSStoragePm) pPm);
                break;

            case LIMELIGHT:
                result = new LimelightAdvView((LimelightStoragePm) pPm);
                break;
        }

        return result;
    }


    /**
     * Keeps the collection's iteration order and skips Pms whose type has no view, so the array
     * can be shorter than pPms; an empty collection gives an empty array.
     */
    public static StorageView[] createAdvStorageViews(final Collection<StoragePm<?>> pPms) {
        final ArrayList<StorageView> views = new ArrayList<StorageView>();

        for (final StoragePm<?> pm : pPms) {
            // The type is taken from each Pm itself, so a Pm reporting the wrong type would meet a
            // cast to the wrong class.
            final StorageView view = createAdvStorageView(pm.getType(), pm);
            if (view != null) {
                views.add(view);
            }
        }

        return views.toArray(new StorageView[views.size()]);
    }


    /**
     * Keyed by each Pm's own type; if two Pms report the same type, the later one in iteration
     * order replaces the earlier view. Types without a view are absent from the map rather than
     * mapped to null.
     */
    public static HashMap<StorageE, StorageView> createAdvStorageViewsMap(final Collection<StoragePm<?>> pPms) {
        final HashMap<StorageE, StorageView> result = new HashMap<StorageE, StorageView>();

        for (final StoragePm<?> pm : pPms) {
            final StorageView view = createAdvStorageView(pm.getType(), pm);
            if (view != null) {
                result.put(pm.getType(), view);
            }
        }

        return result;
    }


    /**
     * Chooses how credentials are supplied for the peer's storage type. Password-style types get
     * an ScpPassListener, in some cases relabelled with prompts from the type's view class. Key or
     * token types use a provider built from, or already held by, the storage. Unlisted types
     * return null, which makes createRemoteHost return null too. Nothing is caught here, so a
     * storage of the wrong class throws ClassCastException to the caller.
     */
    public static IRemoteHost.AuthProvider createAuthProvider(final Peer pPeer) {
        IRemoteHost.AuthProvider result = null;

        switch (pPeer.getStorageType()) {
            case AZURE:
            case S3:
            // AZURE, S3 and SWIFT relabel the user and password prompts with the labels their view
            // class gives for the loginId and loginKey model properties; if that lookup fails,
            // getPropertyLabel returns null and a null label is set.
            case SWIFT: {
                final ScpPassListener auth = ScpPassListener.createPassListener(pPeer);
                auth.setUserLabel(getPropertyLabel(pPeer.getStorageType(), "loginId"));
                auth.setPasswordLabel(getPropertyLabel(pPeer.getStorageType(), "loginKey"));

                result = auth;
                break;
            }

            // The peer's storage must be an AzureStorageSas; the provider is built from it rather
            // than from the peer's user and password.
            case AZURE_SAS:
                result = new AzureSasAuthProvider((AzureStorageSas) pPeer.getStorage());
                break;

            // These types keep the listener's default prompt labels.
            case HOST:
            case NET_STORAGE:
                result = ScpPassListener.createPassListener(pPeer);
                break;

            // Same relabelling as the AZURE/S3/SWIFT block, but without braces: auth, gs, ls, ibm
            // and sto below share the switch's scope, so another case cannot declare a variable
            // with one of those names unless it opens its own block.
            case SOFTLAYER_SWIFT_V1:
                final ScpPassListener auth = ScpPassListener.createPassListener(pPeer);
                auth.setUserLabel(getPropertyLabel(pPeer.getStorageType(), "loginId"));
                auth.setPasswordLabel(getPropertyLabel(pPeer.getStorageType(), "loginKey"));

                result = auth;
                break;

            // A service account key, when present, takes priority and selects
            // GSPrivateKeyProvider; otherwise GSAuthProvider is used.
            case GOOGLE:
                final GSStorage gs = (GSStorage) pPeer.getStorage();
                if (gs.getServiceAccountKey() != null) {
                    result = new GSPrivateKeyProvider(gs);
                } else {
                    result = new GSAuthProvider(gs);
                }
                break;

            case LIMELIGHT:
                final LimelightStorage ls = (LimelightStorage) pPeer.getStorage();
                // Credentials come from the storage's account id, login id and login key, not from
                // the peer's own user and password.
                result = ScpPassListener.createPassListener(ls.getAccountId(), ls.getLoginId(), ls.getLoginKey());
                break;

            case IBM_SWIFT_KEYSTONE:
                final IbmSwiftStorage ibm = (IbmSwiftStorage) pPeer.getStorage();
                // IBM_SWIFT_KEYSTONE and AZURE_FILES reuse the provider the storage holds; if that
                // is null, createRemoteHost returns null.
                result = ibm.getAuthProvider();
                break;

            case AZURE_FILES:
                final AzureFilesStorage sto = (AzureFilesStorage) pPeer.getStorage();
                result = sto.getAuthProvider();
                break;
        }

        return result;
    }


    /**
     * Node connections authenticate with the peer's user and pass, whatever the storage type.
     */
    public static ScpPassListener createNodeAuthProvider(final Peer pPeer) {
        return ScpPassListener.createPassListener(pPeer.getUser(), pPeer.getPass());
    }


    /**
     * Only for peers with a URL; a null URL throws IllegalArgumentException. Unlike
     * createRemoteHost, this reads only the user-level HTTP proxy preference, never the admin one,
     * and lets constructor exceptions reach the caller.
     */
    public static AsNodeHost createNodeHost(final Peer pPeer) {
        if (pPeer.getUrl() == null) {
            throw new IllegalArgumentException("Node peer expected, not [" + pPeer + "]");
        }

        final ScpPassListener authProvider = createNodeAuthProvider(pPeer);
        Proxy peerProxy = null;
        // The proxy is passed only when enabled; otherwise AsNodeHost receives null.
        if (Context.getUserPrefs().getHttpProxy().isEnabled()) {
            peerProxy = Context.getUserPrefs().getHttpProxy();
        }
        final AsNodeHost nodeHost = new AsNodeHost(pPeer, authProvider, peerProxy);

        return nodeHost;
    }


    /**
     * Builds the host object for a peer. The storage-type auth provider is created first, even for
     * node peers, so a type with no provider returns null before any node host is tried.
     * pAdminProxy chooses admin or user preferences for both proxies. Construction exceptions are
     * caught, logged and turned into a null result, so a null return can mean an unsupported type,
     * a cancelled login or a failure.
     */
    public static RemoteHost createRemoteHost(final Peer pPeer, final boolean pAdminProxy) {
        final IRemoteHost.AuthProvider authProvider = CxnUtils.createAuthProvider(pPeer);
        if (authProvider == null) {
            return null;
        }

        // Example: with pAdminProxy true and the admin DNAT proxy disabled, dnatProxy stays null;
        // the user preference is not used as a fallback.
        Proxy dnatProxy = null;
        if (pAdminProxy && Context.getAdminPrefs().getDnatProxy().isEnabled()) {
            dnatProxy = Context.getAdminPrefs().getDnatProxy();
        } else if (!pAdminProxy && Context.getUserPrefs().getDnatProxy().isEnabled()) {
            dnatProxy = Context.getUserPrefs().getDnatProxy();
        }

        // Same selection for the HTTP proxy. Node hosts and most cloud hosts take the HTTP proxy,
        // while HOST, NET_STORAGE, IBM_SWIFT_KEYSTONE and AZURE_FILES take the DNAT proxy.
        Proxy httpProxy = null;
        if (pAdminProxy && Context.getAdminPrefs().getHttpProxy().isEnabled()) {
            httpProxy = Context.getAdminPrefs().getHttpProxy();
        } else if (!pAdminProxy && Context.getUserPrefs().getHttpProxy().isEnabled()) {
            httpProxy = Context.getUserPrefs().getHttpProxy();
        }

        final Storage storage = pPeer.getStorage();
        RemoteHost host = null;

        try {
            // A URL marks a node peer: the host becomes an AsNodeHost using the peer's own user
            // and password, and the authProvider built above is only used as a gate.
            if (pPeer.getUrl() != null) {
                final ScpPassListener nodeAuthProvider = CxnUtils.createNodeAuthProvider(pPeer);
                host = new AsNodeHost(pPeer, nodeAuthProvider, httpProxy);
            } else {

                // Types not listed leave host null. A storage of the wrong class throws
                // ClassCastException here, which the generic handler below logs.
                switch (storage.getType()) {
                    case AZURE:
                    case AZURE_SAS:
                        host = new AzureHost((AzureStorage) storage, authProvider, httpProxy);
                        break;

                    case HOST:
                        // Connects to the peer's host and SSH port rather than to settings held in
                        // the storage.
                        host = new AsCmdHost(pPeer.getHost(), pPeer.getSshPort(), authProvider, dnatProxy);
                        break;

                    case NET_STORAGE:
                        host = new NetStorageHost(pPeer.getHost(), pPeer.getSshPort(), authProvider, dnatProxy);
                        ((NetStorageHost) host).setTargetDir(pPeer.getStorage().getEffectiveTgtDir());
                        break;

                    case S3:
                        final S3Storage s3s = (S3Storage) storage;
                        // isIbm picks IbmS3Host over S3Host for the same S3Storage model and
                        // arguments.
                        host = s3s.isIbm() ? new IbmS3Host(s3s, authProvider, httpProxy) : new S3Host(s3s, authProvider, httpProxy);
                        break;

                    case SWIFT:
                        host = new SwiftHost((SwiftStorage) storage, authProvider, httpProxy);
                        break;

                    case SOFTLAYER_SWIFT_V1:
                        host = new SoftlayerHost((SoftlayerStorage) storage, authProvider, httpProxy);
                        break;

                    case GOOGLE:
                        host = new GSHost((GSStorage) storage, authProvider, httpProxy);
                        break;

                    case LIMELIGHT:
                        host = new LimelightHost((LimelightStorage) storage, authProvider, httpProxy);
                        break;

                    case IBM_SWIFT_KEYSTONE:
                        host = new IbmSwiftHost((IbmSwiftStorage) storage, authProvider, dnatProxy);
                        break;

                    case AZURE_FILES:
                        host = new AzureFilesHost((AzureFilesStorage) storage, authProvider, dnatProxy);
                        break;
                }
            }
        } catch (final CloudBaseHost.LoginCancelledException ignored) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("login was cancelled.");
            }
        } catch (final Exception e) {
            LOGGER.error("Host creation failed for peer: " + pPeer.getName() + ", " + "with storage type: " + storage.getType()
                    + ", error: " + e);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stacktrace: ", e);
            }
        }

        // The browse connection timeout is applied to every created host, node or storage-based.
        if (host != null) {
            host.setConnTimeoutS(pPeer.getBrowseConnTimeoutS());
        }

        return host;
    }


    /**
     * Password variant: builds the transfer location for the storage's type. HOST and NET_STORAGE
     * get the base RemoteFileTransferLocation, which receives neither pIsReceiver nor the storage;
     * the other listed types get subclasses that carry both. IBM_SWIFT_KEYSTONE and other unlisted
     * types return null.
     */
    public static RemoteFileTransferLocation createRemoteLocation(final String pHost, final String pUser, final String pPassword,
            final boolean pIsReceiver, final Storage pStorage) {
        final StorageE type = pStorage.getType();

        RemoteFileTransferLocation l = null;
        switch (type) {
            case AZURE:
            case AZURE_SAS:
                l = new AzureTransferLocation(pHost, pUser, pPassword, pIsReceiver, (AzureStorage) pStorage);
                break;

            case HOST:
                l = new RemoteFileTransferLocation(pHost, pUser, pPassword);
                break;

            case NET_STORAGE:
                l = new RemoteFileTransferLocation(pHost, pUser, pPassword);
                break;

            case S3:
                l = new S3TransferLocation(pHost, pUser, pPassword, pIsReceiver, (S3Storage) pStorage);
                break;

            case SWIFT:
                l = new SwiftTransferLocation(pHost, pUser, pPassword, pIsReceiver, (SwiftStorage) pStorage);
                break;

            case SOFTLAYER_SWIFT_V1:
                l = new SoftlayerTransferLocation(pHost, pUser, pPassword, pIsReceiver, (SoftlayerStorage) pStorage);
                break;

            case GOOGLE:
                l = new GSTransferLocation(pHost, pUser, pPassword, pIsReceiver, (GSStorage) pStorage);
                break;

            case LIMELIGHT:
                l = new LimelightTransferLocation(pHost, pUser, pPassword, pIsReceiver, (LimelightStorage) pStorage);
                break;

            case AZURE_FILES:
                l = new AzureFilesTransferLocation(pHost, pUser, pPassword, pIsReceiver, (AzureFilesStorage) pStorage);
                break;
        }

        return l;
    }


    /**
     * Identity-and-passphrase variant of the method above, with the same type-to-class mapping;
     * the two switches have to list the same types for both login styles to work.
     */
    public static RemoteFileTransferLocation createRemoteLocation(final String pHost, final String pUser, final String pIdentity,
            final String pPassphrase, final boolean pIsReceiver, final Storage pStorage) {
        final StorageE type = pStorage.getType();

        RemoteFileTransferLocation l = null;
        switch (type) {
            case AZURE:
            case AZURE_SAS:
                l = new AzureTransferLocation(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, (AzureStorage) pStorage);
                break;

            case HOST:
                l = new RemoteFileTransferLocation(pHost, pUser, pIdentity, pPassphrase);
                break;

            case NET_STORAGE:
                l = new RemoteFileTransferLocation(pHost, pUser, pIdentity, pPassphrase);
                break;

            case S3:
                l = new S3TransferLocation(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, (S3Storage) pStorage);
                break;

            case SWIFT:
                l = new SwiftTransferLocation(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, (SwiftStorage) pStorage);
                break;

            case SOFTLAYER_SWIFT_V1:
                l = new SoftlayerTransferLocation(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, (SoftlayerStorage) pStorage);
                break;

            case GOOGLE:
                l = new GSTransferLocation(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, (GSStorage) pStorage);
                break;

            case LIMELIGHT:
                l = new LimelightTransferLocation(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, (LimelightStorage) pStorage);
                break;

            case AZURE_FILES:
                l = new AzureFilesTransferLocation(pHost, pUser, pIdentity, pPassphrase, pIsReceiver, (AzureFilesStorage) pStorage);
                break;
        }

        return l;
    }


    /**
     * Creates an empty storage model for a type, or null for types not listed; createStorages
     * calls it for every enum value.
     */
    public static Storage createStorage(final StorageE pType) {
        Storage s = null;

        switch (pType) {
            case AZURE:
                s = new AzureStorage();
                break;

            case AZURE_SAS:
                s = new AzureStorageSas();
                break;

            case HOST:
                s = new HostStorage();
                break;

            case NET_STORAGE:
                s = new NetStorageStorage();
                break;

            case S3:
                s = new S3Storage();
                break;

            case SWIFT:
                s = new SwiftStorage();
                break;

            case SOFTLAYER_SWIFT_V1:
                s = new SoftlayerStorage();
                break;

            case GOOGLE:
                s = new GSStorage();
                break;

            case LIMELIGHT:
                s = new LimelightStorage();
                break;

            case IBM_SWIFT_KEYSTONE:
                s = new IbmSwiftStorage();
                break;

            case AZURE_FILES:
                s = new AzureFilesStorage();
                break;
        }

        return s;
    }


    /**
     * Each listed type gets a DAO built over the given pProperties; IBM_SWIFT_KEYSTONE and other
     * unlisted types have no DAO and return null.
     */
    public static StorageDao createStorageDao(final StorageE pType, final Properties pProperties) {
        StorageDao s = null;

        switch (pType) {
            case AZURE:
                s = new AzureStorageDaoProperties(pProperties);
                break;

            case AZURE_SAS:
                s = new AzureStorageSasDaoProperties(pProperties);
                break;

            case HOST:
                s = new HostStorageDaoProperties(pProperties);
                break;

            case NET_STORAGE:
                s = new NetStorageStorageDaoProperties(pProperties);
                break;

            case S3:
                s = new S3StorageDaoProperties(pProperties);
                break;

            case SWIFT:
                s = new SwiftStorageDaoProperties(pProperties);
                break;

            case SOFTLAYER_SWIFT_V1:
                s = new SoftlayerStorageDaoProperties(pProperties);
                break;

            case GOOGLE:
                s = new GSStorageDaoProperties(pProperties);
                break;

            case LIMELIGHT:
                s = new LimelightStorageDaoProperties(pProperties);
                break;

            case AZURE_FILES:
                s = new AzureFilesStorageDaoProperties(pProperties);
                break;
        }

        return s;
    }


    /**
     * Tries every StorageE value in declaration order, passing each the same pProperties argument,
     * and keeps only non-null DAOs, so the result is shorter than values() when a type has no DAO.
     */
    public static StorageDao[] createStorageDaos(final Properties pProperties) {
        final List<StorageDao> result = new ArrayList<StorageDao>();

        final StorageE[] types = StorageE.values();
        for (int i = 0; i < types.length; i++) {
            final StorageDao dao = createStorageDao(types[i], pProperties);
            if (dao != null) {
                result.add(dao);
            }
        }

        return result.toArray(new StorageDao[result.size()]);
    }


    /**
     * Each case returns at once; types with no Pm fall out of the switch and return null, which
     * the callers filter.
     */
    public static StoragePm<?> createStoragePm(final Storage pStorage) {

        switch (pStorage.getType()) {
            case AZURE:
                return new AzureStoragePm((AzureStorage) pStorage);

            case AZURE_SAS:
                return new AzureStorageSasPm((AzureStorage) pStorage);

            case HOST:
                return new HostStoragePm((HostStorage) pStorage);

            case NET_STORAGE:
                return new NetStorageStoragePm((NetStorageStorage) pStorage);

            case S3:
                return new S3StoragePm((S3Storage) pStorage);

            case SWIFT:
                return new SwiftStoragePm((SwiftStorage) pStorage);

            case SOFTLAYER_SWIFT_V1:
                return new SoftlayerStoragePm((SoftlayerStorage) pStorage);

            case GOOGLE:
                return new GSStoragePm((GSStorage) pStorage);

            case LIMELIGHT:
                return new LimelightStoragePm((LimelightStorage) pStorage);

            case AZURE_FILES:
                return new AzureFilesStoragePm((AzureFilesStorage) pStorage);
        }

        return null;
    }


    /**
     * Keyed by storage type: a later storage of the same type replaces the earlier Pm, and
     * storages with no Pm are left out.
     */
    public static HashMap<StorageE, StoragePm<?>> createStoragePmsHash(final Collection<Storage> pStorages) {
        final HashMap<StorageE, StoragePm<?>> result = new HashMap<StorageE, StoragePm<?>>();
        for (final Storage s : pStorages) {
            final StoragePm<?> sto = createStoragePm(s);
            if (sto != null) {
                result.put(s.getType(), sto);
            }
        }
        return result;
    }


    /**
     * Slot i holds the storage for StorageE.values()[i], so the array has one slot per enum value,
     * with null wherever createStorage has no model for that type.
     */
    public static Storage[] createStorages() {
        final Storage[] result = new Storage[StorageE.values().length];

        final StorageE[] types = StorageE.values();
        for (int i = 0; i < types.length; i++) {
            result[i] = createStorage(types[i]);
        }

        return result;
    }


    /**
     * IBM_SWIFT_KEYSTONE has no checks of its own (its credentials are checked in the access key's
     * form); unlisted types return null.
     */
    public static StorageValidator createStorageValidator(final StorageE pType) {
        StorageValidator s = null;

        switch (pType) {
            case AZURE:
                s = new AzureStorageValidator();
                break;

            case AZURE_SAS:
                s = new AzureStorageSasValidator();
                break;

            case HOST:
                s = new HostStorageValidator();
                break;

            case NET_STORAGE:
                s = new NetStorageStorageValidator();
                break;

            case S3:
                s = new S3StorageValidator();
                break;

            case SWIFT:
                s = new SwiftStorageValidator();
                break;

            case SOFTLAYER_SWIFT_V1:
                s = new SoftlayerStorageValidator();
                break;

            case GOOGLE:
                s = new GSStorageValidator();
                break;

            case LIMELIGHT:
                s = new LimelightStorageValidator();
                break;

            case AZURE_FILES:
                s = new AzureFilesStorageValidator();
                break;

            case IBM_SWIFT_KEYSTONE:
                s = new StorageValidator();
                break;
        }

        return s;
    }


    /**
     * Feeds both reflective lookups: constructor calls in createStorageView and static label
     * lookups in getPropertyLabel. IBM_SWIFT_KEYSTONE maps to null, while any value not listed
     * throws IllegalArgumentException instead of returning null.
     */
    public static Class<? extends StorageView> getStorageViewClass(StorageE pType) {

        switch (pType) {
            case AZURE:
                return AzureStorageView.class;
            case AZURE_SAS:
                return AzureStorageSasView.class;
            case HOST:
                return HostStorageView.class;
            case NET_STORAGE:
                return NetStorageStorageView.class;
            case S3:
                return S3StorageView.class;
            case SWIFT:
                return SwiftStorageView.class;
            case SOFTLAYER_SWIFT_V1:
                return SoftlayerStorageView.class;
            case GOOGLE:
                return GSStorageView.class;
            case LIMELIGHT:
                return LimelightStorageView.class;
            case IBM_SWIFT_KEYSTONE:
                return null;
            case AZURE_FILES:
                return AzureFilesStorageView.class;

            default:
                throw new IllegalArgumentException("No storage view class found for type: " + pType);
        }
    }


    /**
     * Looks up a public getPropertyLabel(String) on the type's view class and invokes it with a
     * null receiver, so that method has to be static. Any failure in lookup or call, including a
     * null class, prints a stack trace and the method returns null.
     */
    static String getPropertyLabel(final StorageE pType, final String pModelProperty) {
        final Class<? extends StorageView> clzz = getStorageViewClass(pType);
        Method m = null;

        try {
            m = clzz.getMethod("getPropertyLabel", String.class);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (m != null) {
            try {
                return (String) m.invoke(null, pModelProperty);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Builds the full view for a type by calling its view class's public constructor that takes a
     * PeerPm, so each registered view class needs one. A null class gives null. A missing
     * constructor or a failing constructor becomes IllegalStateException; only the latter keeps
     * the cause.
     */
    public static StorageView createStorageView(final StorageE pType, final PeerPm pPeerPm) {
        final Class<? extends StorageView> clzz = getStorageViewClass(pType);

        if (clzz == null) {
            return null;
        }
        Constructor<? extends StorageView> ctor = null;

        try {
            ctor = clzz.getConstructor(connection.PeerPm.class);
        } catch (final Exception e) {
            throw new IllegalStateException("No constructor with 'PeerPm' found for class: " + clzz);
        }

        try {
            return ctor.newInstance(pPeerPm);
        } catch (final Exception e) {
            throw new IllegalStateException("Could not create instance of " + clzz, e);
        }
    }


    /**
     * Includes every type, cloud or not.
     */
    public static StorageView[] createStorageViews(final PeerPm pPeerPm) {
        return createStorageViews(pPeerPm, false);
    }


    /**
     * Walks types in declaration order; with pCloudOnly true, types whose isCloud() is false are
     * skipped before any view is built. Types with no view class are omitted, so the array can be
     * shorter than values().
     */
    public static StorageView[] createStorageViews(final PeerPm pPeerPm, final boolean pCloudOnly) {
        final List<StorageView> result = new ArrayList<StorageView>(StorageE.values().length);

        final StorageE[] types = StorageE.values();
        for (int i = 0; i < types.length; i++) {
            if (!pCloudOnly || types[i].isCloud()) {
                final StorageView v = createStorageView(types[i], pPeerPm);
                if (v != null) {
                    result.add(v);
                }
            }
        }

        return result.toArray(new StorageView[result.size()]);
    }
}
