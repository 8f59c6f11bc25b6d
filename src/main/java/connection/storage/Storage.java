package connection.storage;

import solrafen.frameworks.ui.presentationmodel.ModelUtils;
import solrafen.frameworks.util.Constants;

import com.jgoodies.binding.beans.Model;

import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.IRemoteHost;

import resources.ProtectedResource;

import utils.NetworkUtils;

/**
 * Describes a storage for transfer sources and destinations, plus credentials.
 */
public abstract class Storage extends Model implements Cloneable {

    /** Default last visited dir. */
    public static final String DEFAULT_LAST_VISITED_DIR = "/";

    public static final boolean DEFAULT_HTTPS_BROWSE = true;

    /** Updates this storage's mEffectiveTgtDir. */
    private class DirChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            handleDirChange(pEvt);
        }
    }

    /**
     * Both null and "" count as empty.
     */
    public static boolean nullOrEmpty(String pValue) {
        return pValue == null || pValue.length() == 0;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Storage.class);

    /** Property name for {@link #getEffectiveTgtDir() }. */
    public static final String PROPERTY_EFFECTIVE_TGT_DIR = "effectiveTgtDir"; //$NON-NLS-1$

    /** Property name for {@link #getHost() }. */
    public static final String PROPERTY_HOST = "host"; //$NON-NLS-1$

    /** Property name for {@link #isHttpsBrowse() }. */
    public static final String PROPERTY_HTTPS_BROWSE = "httpsBrowse"; //$NON-NLS-1$

    /** Property name for {@link #getLastVisitedDir()}. */
    public static final String PROPERTY_LAST_VISITED_DIR = "lastVisitedDir";

    /** Property name for {@link #getLoginId() }. */
    public static final String PROPERTY_LOGIN_ID = "loginId"; //$NON-NLS-1$

    /**
     * Property name for {@link #getLoginKey()}, which transparently decrypts {@link #getLoginKeyEncrypted()}.
     */
    public static final String PROPERTY_LOGIN_KEY = "loginKey";

    /** Property name for {@link #getLoginKeyId() }. The password's key. */
    public static final String PROPERTY_LOGIN_KEY_ID = "loginKeyId";

    /** Property name for {@link #getLoginKeyEncrypted() }. The encrypted password. */
    public static final String PROPERTY_LOGIN_KEY_ENCRYPTED = "loginKeyEncrypted";

    /** Property name for {@link #getPort() }. */
    public static final String PROPERTY_PORT = "port"; //$NON-NLS-1$

    /** Property name for {@link #getTgtDir() }. */
    public static final String PROPERTY_TGT_DIR = "tgtDir"; //$NON-NLS-1$

    // Change listener that updates the effective target dir when target is changed.
    private final transient DirChangeListener mDirChangeListener = new DirChangeListener();

    /**
     * Derived value: tgtDir if it is non-empty, else lastVisitedDir; set only through
     * handleDirChange.
     */
    private String mEffectiveTgtDir;

    // default host is defined by the storage type
    private String mHost;

    private boolean mHttpsBrowse;

    /**
     * The normalized path of most recently visited storage's dir.
     */
    private String mLastVisitedDir;

    /** Authentication storage account name. */
    private String mLoginId;

    /** Authentication storage account name's password. Transparently encrypts/decrypts */
    private final ProtectedResource mLoginKey;

    /**
     * Description of the password, passed to its {@link ProtectedResource}.
     */
    private final String mLoginKeyDescription = "Storage login key";

    /** The password's key. */
    private String mLoginKeyId;

    /** Password encrypted with {@link #getLoginKeyId()}. */
    private String mLoginKeyEncrypted;

    /** Port to server. */
    private int mPort;

    /**
     * User's target destination (absolute) location on a storage. If empty, the last visited dir is the effective
     * target.
     */
    private String mTgtDir;

    /**
     * Constructor.
     */
    public Storage() {
        super();

        // Fields are assigned directly, so no change events fire during construction; with tgtDir
        // empty, the effective dir starts as the last visited dir.
        mEffectiveTgtDir = DEFAULT_LAST_VISITED_DIR;
        // Called from the constructor before subclass fields are initialised, so subclasses must
        // return constants here and in getDefaultPort.
        mHost = getDefaultHost();
        mHttpsBrowse = DEFAULT_HTTPS_BROWSE;
        mLastVisitedDir = DEFAULT_LAST_VISITED_DIR;
        mLoginId = Constants.EMPTY_STR;
        mLoginKeyId = Constants.EMPTY_STR;
        mLoginKeyEncrypted = Constants.EMPTY_STR;
        mPort = getDefaultPort();
        mTgtDir = Constants.EMPTY_STR;

        // From here on, setting tgtDir or lastVisitedDir recomputes the effective target dir.
        connectDirChangeListener();

        // The resource keeps its key id and ciphertext in this bean's own properties, so changes
        // fire events and the DAO can persist them.
        mLoginKey = new ProtectedResource(mLoginKeyDescription) {

            /**
             * {@inheritDoc}
             */
            @Override
            public String getKeyId() {
                return getLoginKeyId();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setKeyId(String pKeyId) {
                setLoginKeyId(pKeyId);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getEncryptedKey() {
                return getLoginKeyEncrypted();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setEncryptedKey(String pEncryptedKey) {
                setLoginKeyEncrypted(pEncryptedKey);
            }
        };
    }

    /**
     * Migrates this object's stored password from the DB.
     *
     * @param pIsShared
     *            {@code true} if shared storage is to be read
     */
    public void migratePasswordsFromDb(boolean pIsShared) {
        // Delegates to the password resource for the shared or per-user store.
        mLoginKey.migrateFromDb(pIsShared);
    }

    /**
     * Unencrypts relevant properties.
     *
     * @param pIsShared
     *            {@code true} if shared storage is to be read
     * @throws Exception
     *             if auto-decryption failed.
     */
    public void afterLoad(boolean pIsShared) throws Exception {
        // Run after the DAO has loaded the key id and ciphertext, to produce the plain key.
        mLoginKey.decryptPassword(pIsShared);
    }

    /**
     * Encrypts relevant properties.
     *
     * @param pIsShared
     *            {@code true} if shared storage is to be saved
     */
    public void beforeSave(boolean pIsShared) {
        // Run before a DAO save, because only the encrypted form is written.
        mLoginKey.encryptPassword(pIsShared);
    }

    @Override
    public Storage clone() {
        return clone(false);
    }

    @SuppressWarnings("boxing")
    public Storage clone(boolean pExcludeCreds) {
        try {
            // The shallow copy shares the original's listener and password resource, both of which
            // are bound to the original; they must be replaced below.
            Storage clone = (Storage) super.clone();
            ModelUtils.removeListeners(clone);

            // The copied listener would otherwise update the original's effective dir.
            clone.releaseDirChangeListener();

            // Reflection is needed because the field is final.
            Field f = Storage.class.getDeclaredField("mDirChangeListener"); //$NON-NLS-1$
            f.setAccessible(true);
            f.set(clone, clone.new DirChangeListener());
            clone.connectDirChangeListener();

            f = Storage.class.getDeclaredField("mLoginKey"); //$NON-NLS-1$
            f.setAccessible(true);
            // Points the clone's password at the clone's own key id and ciphertext, so reads and
            // writes don't reach the original.
            f.set(clone, new ProtectedResource(mLoginKeyDescription) {

                @Override
                public String getKeyId() {
                    return clone.getLoginKeyId();
                }

                @Override
                public void setKeyId(String pKeyId) {
                    clone.setLoginKeyId(pKeyId);
                }

                @Override
                public String getEncryptedKey() {
                    return clone.getLoginKeyEncrypted();
                }

                @Override
                public void setEncryptedKey(String pEncryptedKey) {
                    clone.setLoginKeyEncrypted(pEncryptedKey);
                }
            });

            // Starts the clone with no key id and no encrypted key when credentials are excluded.
            clone.setLoginKeyId(Constants.EMPTY_STR);
            clone.setLoginKeyEncrypted(Constants.EMPTY_STR);

            // decide whether the password will be copied
            if (!pExcludeCreds) {
                // The key id is set before the plain key so that the clone's resource sees the id
                // when the key is stored.
                clone.setLoginKeyId(getLoginKeyId());
                clone.setLoginKeyEncrypted(getLoginKeyEncrypted());
                clone.setLoginKey(getLoginKey());
            }

            return clone;
        } catch (Exception e) {
            // Any reflection or cloning failure is logged, and the result is null, so callers must
            // check for it.
            LOGGER.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    private void connectDirChangeListener() {
        addPropertyChangeListener(PROPERTY_TGT_DIR, mDirChangeListener);
        addPropertyChangeListener(PROPERTY_LAST_VISITED_DIR, mDirChangeListener);
    }

    /**
     * @return {@code true} if this storage's {@link #getHost() } is not {@code null}.
     */
    public boolean canBrowse() {
        // Only a null host blocks browsing.
        return getHost() != null;
    }

    /**
     * Subclasses implement this method to release resources that are no longer needed.<br>
     * An example is a set of browse connections.
     *
     * @param pIsShared
     *            {@code true} if settings are shared among a number of Storage instances
     */
    public void dispose(boolean pIsShared) {
    }

    /**
     * @return the host name or IP for this storage type.
     */
    public abstract String getDefaultHost();

    /**
     * @return the default port for this storage type.
     */
    public abstract int getDefaultPort();

    /**
     * @return this storage's start or destination folder, which is the initial browse dir for selecting transfer
     *         sources.
     */
    public String getEffectiveTgtDir(){ return mEffectiveTgtDir; }

    /**
     * @return server's name or IP address.
     */
    public String getHost() {
        return mHost;
    }

    /**
     * @return the normalized path of most recently visited storage's dir, for Navigator to change the directory
     */
    public String getLastVisitedDir() {
        return mLastVisitedDir;
    }

    /**
     * @return authentication storage account name
     */
    public String getLoginId() {
        return mLoginId;
    }

    /**
     * @return decrypted version of {@link #getLoginKeyEncrypted()}.
     */
    public String getLoginKey() {
        return mLoginKey.getKey();
    }

    /**
     * @return the password's key.
     */
    public String getLoginKeyId() {
        return mLoginKeyId;
    }

    /**
     * @return password encrypted with {@link #getLoginKeyId()}.
     */
    public String getLoginKeyEncrypted() {
        return mLoginKeyEncrypted;
    }

    /**
     * @return server's port.
     */
    public int getPort() {
        return mPort;
    }

    /**
     * @return path defined as a destination for transfer to storage ({@code upload}).
     */
    public String getTgtDir() {
        return mTgtDir;
    }

    /**
     * @return storage root from login ID, password, host name, and scheme, or empty if no login ID.
     */
    public String getStorageRootUrl() {
        // no setting yet
        if (getLoginId().length() == 0) {
            // Without a login id there is no URL, even when a host is set.
            return Constants.EMPTY_STR;
        }

        StringBuilder storageRoot = new StringBuilder();
        storageRoot.append(getType().getScheme());
        storageRoot.append("://"); //$NON-NLS-1$
        storageRoot.append(NetworkUtils.encodeForURI(getLoginId()));
        storageRoot.append(":"); //$NON-NLS-1$
        storageRoot.append(NetworkUtils.encodeForURI(getLoginKey()));
        storageRoot.append("@"); //$NON-NLS-1$
        storageRoot.append(NetworkUtils.encodeForURI(getHost()));

        return storageRoot.toString();
    }

    /**
     * The type identifier of this storage.
     *
     * @return type identifier of this storage.
     */
    public abstract StorageE getType();

    /**
     * Invoked when the target dir or the last visited dir changes.
     *
     * @param pEvt
     *            the {@link PropertyChangeEvent}
     */
    private void handleDirChange(PropertyChangeEvent pEvt) {
        // E.g. tgtDir "" and lastVisitedDir "/data" give "/data"; tgtDir "/in" gives "/in"
        // whatever the last visited dir.
        String effectiveTgtDir = getTgtDir().length() == 0 ? getLastVisitedDir() : getTgtDir();
        setEffectiveTgtDir(effectiveTgtDir);
    }

    public boolean isHttpsBrowse() {
        return mHttpsBrowse;
    }

    private void releaseDirChangeListener() {
        for (String prop : new String[] { PROPERTY_TGT_DIR, PROPERTY_LAST_VISITED_DIR }) {
            // Removes both registrations made in connectDirChangeListener.
            removePropertyChangeListener(prop, mDirChangeListener);
        }
    }

    /**
     * Rolls back all values of this bean to those of the passed in storage.
     *
     * @param pStorage
     *            the Storage to roll back to.
     */
    public void revertTo(Storage pStorage) {
        // A null source is a no-op.
        if (pStorage == null) {
            return;
        }

        try {
            // Uses the runtime class, so subclass properties are included; setters that aren't
            // public, such as the one for effectiveTgtDir, are not seen, and that value follows
            // from the dir listener.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(getClass()).getPropertyDescriptors()) {
                Method read = pd.getReadMethod();
                Method write = pd.getWriteMethod();

                // ignore properties w/o both read and write access methods
                if (write == null || read == null) {
                    continue;
                }

                Object oldVal = read.invoke(this);
                Object newVal = read.invoke(pStorage);

                // Equal values are skipped, so no setter runs and no event fires.
                if (!ObjectUtils.equals(oldVal, newVal)) {
                    if (LOGGER.isDebugEnabled()) {
                        final boolean hidden = PROPERTY_LOGIN_KEY.equals(pd.getName());
                        LOGGER.debug(pd.getName() + " reverting from \"" + (hidden ? "***" : oldVal) //$NON-NLS-1$
                                + "\" to \"" + (hidden ? "***" : newVal) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // update the property
                    write.invoke(this, newVal);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, so the bean may be left partly reverted; it is logged,
            // not rethrown.
            LOGGER.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * @param pEffectiveTgtDir
     *            derived from {@link #PROPERTY_TGT_DIR} and {@link #PROPERTY_LAST_VISITED_DIR}
     */
    private void setEffectiveTgtDir(String pEffectiveTgtDir) {
        String oldValue = mEffectiveTgtDir;
        mEffectiveTgtDir = pEffectiveTgtDir;
        // Listeners (e.g. the path overlay) are notified only when the value actually changes.
        firePropertyChange(PROPERTY_EFFECTIVE_TGT_DIR, oldValue, pEffectiveTgtDir);
    }

    /**
     * @param pHost
     *            the server's host name or IP address
     */
    public void setHost(String pHost) {
        String oldValue = mHost;
        mHost = pHost;
        firePropertyChange(PROPERTY_HOST, oldValue, pHost);
    }

    /**
     * @param pHttpsBrowse
     *            the HTTPS browse property value.
     */
    public void setHttpsBrowse(boolean pHttpsBrowse) {
        boolean oldValue = mHttpsBrowse;
        mHttpsBrowse = pHttpsBrowse;
        firePropertyChange(PROPERTY_HTTPS_BROWSE, oldValue, pHttpsBrowse);
    }

    /**
     * @param pLastVisitedDir
     *            the last visited folder
     */
    public void setLastVisitedDir(String pLastVisitedDir) {
        String oldValue = mLastVisitedDir;
        mLastVisitedDir = pLastVisitedDir;
        firePropertyChange(PROPERTY_LAST_VISITED_DIR, oldValue, pLastVisitedDir);
    }

    /**
     * @param pAccountName
     *            the authentication storage account name
     */
    public void setLoginId(String pAccountName) {
        String oldValue = mLoginId;
        mLoginId = pAccountName;
        firePropertyChange(PROPERTY_LOGIN_ID, oldValue, pAccountName);
    }

    /**
     * @param pAccessKey
     *            the storage's account access key.
     */
    public void setLoginKey(String pAccessKey) {
        // The old value is the plain key as the resource returns it.
        String oldValue = mLoginKey.getKey();
        mLoginKey.setKey(pAccessKey);
        firePropertyChange(PROPERTY_LOGIN_KEY, oldValue, pAccessKey);
    }

    /**
     * @param pAccessKeyId
     *            the key of the password.
     */
    public void setLoginKeyId(String pAccessKeyId) {
        String oldValue = mLoginKeyId;
        mLoginKeyId = pAccessKeyId;
        firePropertyChange(PROPERTY_LOGIN_KEY_ID, oldValue, pAccessKeyId);
    }

    /**
     * @param pLoginKeyEncrypted
     *            the password encrypted with {@link #getLoginKeyId()}
     */
    public void setLoginKeyEncrypted(String pLoginKeyEncrypted) {
        String oldValue = mLoginKeyEncrypted;
        mLoginKeyEncrypted = pLoginKeyEncrypted;
        firePropertyChange(PROPERTY_LOGIN_KEY_ENCRYPTED, oldValue, mLoginKeyEncrypted);
    }

    /**
     * @param pPort
     *            server's port
     */
    public void setPort(int pPort) {
        int oldValue = mPort;
        mPort = pPort;
        firePropertyChange(PROPERTY_PORT, oldValue, pPort);
    }

    /**
     * Sets the user's target on the local or some remote location.
     *
     * @param pTgtDir
     *            target path as per user selection
     */
    public void setTgtDir(String pTgtDir) {
        String oldValue = mTgtDir;
        mTgtDir = pTgtDir;
        // This event also drives DirChangeListener, which updates effectiveTgtDir.
        firePropertyChange(PROPERTY_TGT_DIR, oldValue, pTgtDir);
    }

    /**
     * Copies the login user and password from the auth provider.
     *
     * @param pAuthProvider
     *            the auth provider to store
     */
    public void setAuthFromLogin(IRemoteHost.AuthProvider pAuthProvider) {
        // A null provider leaves the credentials unchanged.
        if (pAuthProvider == null)
            return;

        setLoginId(pAuthProvider.getUser());
        setLoginKey(pAuthProvider.getPass());
    }
}
