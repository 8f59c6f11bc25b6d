/*
 * Keeps two property sets, a shared one and a per-user one, and a cached view of the server's node
 * and vlink (trunk) settings that is read and written through an Asconfigurator. Rate limit
 * getters and setters go through checkVlink, which reads the node's trunk id field for the chosen
 * direction. They then reach CachingAsConfigurator, which rebuilds its cache whenever
 * solrafen.conf gets a new modification time. Setters may create a vlink, write its fields and
 * mark mVlinkDirty, so the next saveProperties notifies listeners even when no property changed.
 * load reads both property sets, backs up login data for installs recorded as older than 3.8.0,
 * and converts legacy kbps rate keys into a value plus a unit.
 */
package model;

import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.asconfigurator.InheritedField;
import solrafen.frameworks.asconfigurator.TrunkFields;
import solrafen.frameworks.asconfigurator.UserFields;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.util.AsResult;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.ProductInfo;
import solrafen.frameworks.util.persistence.SortedProperties;

import configurator.AscpConfigurator;
import configurator.ConfiguratorException;
import configurator.Helpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;
import resources.ScpLicense;

public class Configuration {
    /**
     * Cache in front of the Asconfigurator. Cached node fields, vlink fields and the vlink id list
     * stay valid only while solrafen.conf keeps the timestamp held in mLastmodConf. Every
     * configurator call runs between lock() and unlock().
     */
    private static class CachingAsConfigurator {
        /**
         * Its modification time, not its content, decides whether the cached fields are still
         * valid.
         */
        private final File mSolrafenConf;
        /**
         * Null only until the first getter runs. After that, checkSolrafenConf replaces it with a
         * fresh cache from createCache each time the file's timestamp changes.
         */
        private ConfiguratorCache mCache;
        /**
         * Shared by every configurator call. After a call returns false, its text becomes the
         * ConfiguratorException message.
         */
        private final ErrorFieldList mConfErrors = new ErrorFieldList();
        private final Asconfigurator mConfigurator;
        /** Server config's lastmod time at the time we cached its values. */
        private long mLastmodConf = -1;

        /**
         * If the file is missing, mLastmodConf stays -1, so the first checkSolrafenConf sees a
         * mismatch only if the file has appeared by then.
         */
        CachingAsConfigurator() {
            mConfigurator = new AscpConfigurator(Environment.getConfiguratorBinaryPath());
            mSolrafenConf = new File(Environment.getConfiguratorFileConf());
            if (mSolrafenConf.exists()) {
                mLastmodConf = mSolrafenConf.lastModified();
            } else {
                LOGGER.warn("Couldn't find 'solrafen.conf' at: " + mSolrafenConf.getAbsolutePath());
            }
        }

        /**
         * Fields that report unchanged are not sent at all. saveNotification is called only after
         * save_node returns true.
         */
        private void _saveNode(final UserFields pNodeFields) throws ConfiguratorException {
            if(pNodeFields.unchanged()) {
                return;
            }
            mConfigurator.lock();
            try {
                // save_node reports failure by returning false and filling mConfErrors, not by
                // throwing.
                if (!mConfigurator.save_node(pNodeFields, mConfErrors)) {
                    throw new ConfiguratorException(mConfErrors.toString());
                }
                pNodeFields.saveNotification();
            } finally {
                // Unlocking in finally keeps a failed save from leaving the configurator locked
                // for the next getter.
                mConfigurator.unlock();
            }
            // Runs only after a successful save and after unlock. It records the timestamp of the
            // file we just wrote, so the next checkSolrafenConf keeps the cache instead of
            // reloading. When the save throws, this is skipped and the next check reloads.
            updSolrafenConf();
        }

        /**
         * Same steps as _saveNode, but for one vlink's fields via save_trunk.
         */
        private void _saveVLinkFields(final TrunkFields pVlinkFields) throws ConfiguratorException {
            if(pVlinkFields.unchanged()) {
                return;
            }
            mConfigurator.lock();
            try {
                if (!mConfigurator.save_trunk(pVlinkFields, mConfErrors)) {
                    throw new ConfiguratorException(mConfErrors.toString());
                }
                pVlinkFields.saveNotification();
            } finally {
                mConfigurator.unlock();
            }
            // Records our own write's timestamp for the same reason as in _saveNode, so the cache
            // that was just saved is not thrown away.
            updSolrafenConf();
        }

        /**
         * Called at the start of every getter. While solrafen.conf is missing, lastMod stays -1 and
         * clear stays true, so the cache is rebuilt on every call. Any timestamp other than the
         * cached one also drops the cache, and with it every uncommitted edit held in it.
         */
        void checkSolrafenConf() {
            // the cache is dropped unless the file still has the cached lastmod time
            boolean clear = true;
            // Stays -1 when the file is missing. mLastmodConf then becomes -1 as well.
            long lastMod = -1;
            if (mSolrafenConf.exists()) {
                lastMod = mSolrafenConf.lastModified();
                if (mLastmodConf == lastMod) {
                    clear = false; // no need to reload the cache
                }
            }
            if (clear) {
                mCache = null;
            }
            // Stored even when the cache is kept, so the next call compares against the newest
            // timestamp.
            mLastmodConf = lastMod;
            if (mCache == null) {
                // cache invalid or missing thus we refresh it
                mCache = createCache();
            }
        }

        /**
         * Precondition: mCache was set by an earlier getter. A cache without a loaded node or
         * without changes writes nothing. Otherwise it writes the node first, then each
         * cached vlink whose trunk_id parses to an int other than -1. The first failure throws and
         * leaves the remaining vlinks unwritten.
         */
        void commit() throws ConfiguratorException {
            if (!mCache.hasChanges()) {
                return;
            }
            // The node is written before any vlink. If the node save throws, no vlink is written.
            _saveNode(mCache.getUserFields());

            // only vlinks with a valid id are saved
            for( Map.Entry<Integer, TrunkFields> item: mCache.getVLinkFields().entrySet()) {
                final TrunkFields trunkFields = item.getValue();
                final InheritedField idField = (InheritedField)trunkFields.get("trunk_id");
                // Example: a trunk_id of "105" gives 105 and the vlink is saved. A trunk_id that
                // yields -1 is skipped and stays only in the cache.
                if(ConversionUtils.intFromString(idField.m_value, -1, false) != -1) {
                    _saveVLinkFields(trunkFields);
                }
            }
            // the saved id list becomes the new backup copy
            if (mCache.getVLinkIds() != null) {
                // Passing the current list back in stores a fresh clone of it as the backup.
                // hasChanges then sees no id difference, and a later rollback returns to this
                // committed list.
                mCache.setVLinkIds(mCache.getVLinkIds());
            }
        }

        /**
         * Both caches start empty. The backup's id list is null, so until the first setVLinkIds
         * the current list is compared against null.
         */
        ConfiguratorCache createCache() {
            ConfiguratorCache result = new ConfiguratorCache();
            final ConfiguratorCache bk = new ConfiguratorCache();
            result.setBackup(bk);
            return result;
        }

        /**
         * Returns the cached node when present. Otherwise it loads the node under the configurator
         * lock and caches it. Callers edit the cached object directly, and commit later writes
         * those edits.
         */
        UserFields getNode() throws ConfiguratorException {
            checkSolrafenConf();
            if (mCache.getUserFields() != null) {
                return mCache.getUserFields();
            }
            mConfigurator.lock();
            try {
                // no cached value
                final UserFields nodeFields = new UserFields(true);
                if (!mConfigurator.get_node(nodeFields, mConfErrors)) {
                    throw new ConfiguratorException(mConfErrors.toString());
                }
                // Cached so that later getters, hasChanges and commit all see the same object the
                // caller may modify.
                mCache.setUserFields(nodeFields);
                return nodeFields;
            } finally {
                mConfigurator.unlock();
            }
        }

        /**
         * Each vlink id is fetched from the configurator at most once per cache. Later calls
         * return the same TrunkFields instance until the cache is dropped or rolled back.
         */
        TrunkFields getVLinkFields(final int vlinkId) throws ConfiguratorException {
            checkSolrafenConf();
            if (mCache.getVLinkFields(vlinkId) != null) {
                return mCache.getVLinkFields(vlinkId);
            }
            mConfigurator.lock();
            try {
                // no cached value
                final TrunkFields vlinkFields = new TrunkFields();

                // A failure here throws before anything is cached, so the next call for this id
                // tries the configurator again.
                if (!mConfigurator.get_trunk(vlinkId,vlinkFields, mConfErrors)) {
                    throw new ConfiguratorException(mConfErrors.toString());
                }
                mCache.setVLinkFields(vlinkId, vlinkFields);
                return vlinkFields;
            } finally {
                mConfigurator.unlock();
            }
        }

        /**
         * The list returned is the cached list itself, not a copy. getUnusedVlinkId relies on this
         * and appends to it.
         */
        List<Integer> getVLinkIds() throws ConfiguratorException {
            checkSolrafenConf();
            if (mCache.getVLinkIds() != null) {
                return mCache.getVLinkIds();
            }
            mConfigurator.lock();
            try {
                // no cached value
                final Vector<Integer> vlinks = new Vector<Integer>();

                if (!mConfigurator.get_trunk_list(vlinks,"conf", mConfErrors)) {
                    throw new ConfiguratorException(mConfErrors.toString());
                }
                // The list must be a Vector, because setVLinkIds clones it into the backup through
                // a Vector cast.
                mCache.setVLinkIds(vlinks);
                return vlinks;
            } finally {
                mConfigurator.unlock();
            }
        }

        /**
         * Requires that a getter has already created mCache. When nothing changed, the cached
         * fields are kept as they are.
         */
        void rollback() {
            if (mCache.hasChanges()) {
                mCache.rollback();
            }
        }


        /**
         * Writes immediately only when the cache has no backup. Caches built by createCache always
         * have one, so the edit stays in the cached fields until commit writes it.
         */
        void saveNode(final UserFields pNodeFields) throws ConfiguratorException {
            if (mCache.getBackup() == null) {
                _saveNode(pNodeFields);
            }
        }

        /**
         * Same rule as saveNode: with a backup present, the vlink edit waits for commit.
         */
        void saveVLinkFields(final TrunkFields pVlinkFields)
        throws ConfiguratorException {
            if (mCache.getBackup() == null) {
                _saveVLinkFields(pVlinkFields);
            }
        }

        /**
         * When the file is missing, the old timestamp is kept rather than set to -1.
         */
        void updSolrafenConf() {
            if (mSolrafenConf.exists()) {
                mLastmodConf = mSolrafenConf.lastModified();
            }
        }
    }

    /**
     * Current node fields, per-id vlink fields and the vlink id list. Its backup is a second
     * instance that, in this code, holds only a clone of the last committed id list.
     */
    private static class ConfiguratorCache {
        private ConfiguratorCache mBackup;
        private UserFields mUserFields;
        /**
         * Keyed by vlink id. Entries are added by getVLinkFields on the configurator and removed
         * only by rollback.
         */
        private final Map<Integer, TrunkFields> mVLinkFields = new HashMap();
        /**
         * Null until the id list is first fetched. The backup keeps its own clone for comparison
         * and rollback.
         */
        private List<Integer> mVLinkIds;

        ConfiguratorCache() {
        }

        ConfiguratorCache getBackup() {
            return mBackup;
        }

        UserFields getUserFields() {
            return mUserFields;
        }

        private Map<Integer, TrunkFields> getVLinkFields() {
            return mVLinkFields;
        }

        TrunkFields getVLinkFields(final int pId) {
            return mVLinkFields.get(pId);
        }

        List<Integer> getVLinkIds() {
            return mVLinkIds;
        }

        /**
         * Reports changes when the node fields changed, the id list differs from the backup's, or
         * any cached vlink changed. Example: cached ids [100] with backup [100]; getUnusedVlinkId
         * appends 101, the lists differ, and this returns true. Requires mBackup to be set.
         */
        boolean hasChanges() {
            if (mUserFields == null) {
                // no cache: nothing to commit
                return false;
            }
            boolean unchanged = mUserFields.unchanged();
            if (unchanged) {
                if(!_equals(mVLinkIds, mBackup.mVLinkIds)) {
                    unchanged = false;
                }
                if (unchanged) {
                    for (Map.Entry<Integer, TrunkFields> item : mVLinkFields.entrySet()) {
                        if (!item.getValue().unchanged()) {
                            unchanged = false;
                            break;
                        }
                    }
                }
            }
            return !unchanged;
        }

        /**
         * Drops the node and all vlink fields, so the next getters reload them from the
         * configurator. The id list is restored from a new clone, so later edits cannot change the
         * backup's copy.
         */
        void rollback() {
            mUserFields = null;

            mVLinkIds = mBackup.getVLinkIds();
            if(mVLinkIds != null) {
                // The cast assumes the backup list is a Vector, which holds for lists that came
                // through setVLinkIds.
                mVLinkIds = (List)((Vector)mVLinkIds ).clone();
            }
            // vlink fields
            mVLinkFields.clear();
        }

        void setBackup(final ConfiguratorCache pBackup) {
            mBackup = pBackup;
        }

        void setUserFields(final UserFields pUserFields) {
            mUserFields = pUserFields;
        }

        void setVLinkFields(final Integer pId, final TrunkFields pVLinkFields) {
            mVLinkFields.put(pId,pVLinkFields);
        }

        /**
         * When a backup exists, pVLinkIds must be a non-null Vector. The backup gets a clone, so
         * later appends to the current list show up as a difference in hasChanges.
         */
        void setVLinkIds(final List<Integer> pVLinkIds) {
            mVLinkIds = pVLinkIds;
            if(mBackup != null) {
                mBackup.setVLinkIds((List)((Vector)pVLinkIds ).clone());
            }
        }
    }

    /**
     * The fire methods call these in reverse order of registration. Each event carries either an
     * error text or a set of changed keys, never null.
     */
    public interface ConfListener extends EventListener {
        void confChanged(ConfEvent e);

        void confError(ConfEvent e);

        void userConfChanged(ConfEvent e);

        void userConfError(ConfEvent e);
    }

    /**
     * Each constant's name is used as its property key, through toString, and defaultValue is the
     * value getProperty stores and returns when that key is missing.
     */
    public enum Key
    {
    	DEBUG_ON("false"),
    	/** Enables the ssh fallback port setting */
    	ENABLE_SSH_FALLBACK_PORT("true"),
    	/** File browser refresh rate */
    	FILE_CHOOSER_REFRESH_S("10"),
    	/** should the file uploads/downloads refresh try to retrieve the transfer size. */
    	GET_XFER_SIZE("true"),
    	/** Local folder */
    	LAST_LOCAL_DIR(""),
    	/** Maximum number of the user's own jobs */
    	MAX_MY_JOBS("1000"),
    	/** Maximum number of other users' jobs */
    	MAX_OTHERS_JOBS("1000"),
    	/** number of points to keep in transfer graphs */
    	RATE_HISTORY_POINTS("450"),
    	/** Comma separated list of local directories */
    	SAVED_LOCAL_DIRS(""),
    	/** Display advanced settings or not */
    	SHOW_ADVANCED_SETTINGS("false"),
    	/** Enables bandwidth scheduling */
    	USE_BW_SCHEDULING("false"),
        /** Downstream vlink id, -1 if none is known */
        VLINK_DOWN_ID("-1"),
        /** Upstream vlink id, -1 if none is known */
        VLINK_UP_ID("-1"),
        /** The minimum rate unit in the transfer control panel */
        XFER_CTRL_MIN_UNIT(RateUnitE.DEFAULT.name()),
        /** The target rate unit in the transfer control panel */
        XFER_CTRL_TGT_UNIT(RateUnitE.DEFAULT.name());

        /**
         * Keys read through getPropertyInt have their default parsed with Integer.parseInt, so
         * those defaults must be decimal integers.
         */
        public final String defaultValue;

        private Key(final String pDefaultvalue){
            defaultValue = pDefaultvalue;
        }
    }

    /**
     * Error texts longer than this are cut for listeners. Example: a 300-character message becomes
     * its first 250 characters plus " ...".
     */
    private static int MAX_ASCONFIGURATOR_ERROR_LENGTH = 250;

    public static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

    /**
     * Null-aware equality: two nulls are equal, and null against a non-null value is not.
     */
    private static boolean _equals(final Object pA0, final Object pA1) {
        if(pA0 == pA1) {
            return true;
        }
        if(pA0 ==null || pA1 == null) {
            return false;
        }
        // else both non null
        return pA0.equals(pA1);
    }

    /**
     * Property key holding the version that last wrote each file. load compares it with "3.8.0".
     */
    public static final String VERSION = "VERSION";

    private final ScpLicense license;
    private final EventListenerList listenerList = new EventListenerList();
    /**
     * Shared by all vlink getters and setters, so one cache serves both directions.
     */
    private final CachingAsConfigurator mConfigurator = new CachingAsConfigurator();
    /**
     * Set by every setVlinkField call and cleared by saveProperties, which then notifies
     * confChanged with an empty key set even when no property is dirty.
     */
    private boolean mVlinkDirty = false;
    private final SortedProperties properties;
    private final SortedProperties userProperties;

    /**
     * Both property sets are built without file paths. The license is created from the product
     * name and version.
     */
    public Configuration() {
		license = new ScpLicense(Environment.getProductInfo().getNameAndVersion());
		properties = new SortedProperties();
		userProperties = new SortedProperties();
	}

    /**
     * Each property set is bound to its own file path. load and the save methods then read and
     * write those files.
     */
    public Configuration(final String confFilePath, final String userConfFilePath, final ScpLicense license) {
        this.license = license;
        properties = new SortedProperties(confFilePath);
        userProperties = new SortedProperties(userConfFilePath);
    }

    /**
     * Listeners are registered under the ConfListener class, which is the type the fire methods
     * look for.
     */
    public void addConfigurationListener(final ConfListener l) {
        listenerList.add(ConfListener.class, l);
    }


    // returns the node's vlink id; for set operations a vlink is created and stored if needed
    private int  checkVlink(boolean pUpload, boolean pSetOp) throws ConfiguratorException {
        // Reads the node's trunk id for the direction. An id of 0 or less means no vlink, and in
        // that case scpVlinkId is -1. Otherwise scpVlinkId is the id stored in the properties.
        // Example with both property ids at their default of -1: a set operation sees them equal,
        // forces id to -1, creates a vlink with a new id such as 100, and copies the other
        // direction's trunk_on and trunk_capacity into it.
        UserFields nodeFields = mConfigurator.getNode();
        InheritedField vlinkField = (InheritedField)nodeFields.get(pUpload ? "transfer_out_bandwidth_aggregate_trunk_id" : "transfer_in_bandwidth_aggregate_trunk_id");
        int id = ConversionUtils.intFromString(vlinkField.m_value, -1, false);

         // Only logs. Read-only callers still get the non-positive id back.
         if(id <= 0) {
            LOGGER.info(Messages.getString(pUpload ? "Configuration.upstream-vlink-not-found.warning" : "Configuration.downstream-vlink-not-found.warning"));
        }
        int scpVlinkId;

        if(id <= 0) {
            scpVlinkId = -1;
        } else {
            scpVlinkId = pUpload ? getVlinkUpId() : getVlinkDownId();
        }

        // same id for both directions: create a new vlink and copy the other direction's values
        boolean clone = false;
        // Equal ids, including both still at -1, mean the two directions would share one vlink.
        // Forcing -1 makes the code below create a separate one.
        if(pSetOp && getVlinkUpId() == getVlinkDownId()) {
            // same id
            clone = true;
            // force recreation
            id = -1;
            scpVlinkId = -1;
        }

        if(pSetOp && Environment.isConfiguratorWritable()) {
            boolean vlinkCreated = false;
            if(id <= 0){
                // A scpVlinkId of -1 makes createVlink pick an unused id. A positive one makes it
                // reuse the id recorded in the properties.
                id = createVlink(pUpload, nodeFields, scpVlinkId); // last param: -1 means choose an unused id
                vlinkCreated = true;
                if(clone) {
                    // Reads the opposite direction through its own checkVlink call. The new vlink
                    // therefore starts with that direction's settings, not with the capacity
                    // default from createVlink.
                    setVlinkField(id, "trunk_on", "" + getLimitEnabled(!pUpload));
                    setVlinkField(id, "trunk_capacity", "" + getLimitKbps(!pUpload));
                }
            }

            // Example: node and properties both say 105, so nothing is rewritten. A newly created
            // 100 replaces the -1 stored in the property.
            if(scpVlinkId != id) {
                // different so reUpdate
                if(pUpload){
                    setVlinkUpId(id);
                } else {
                    setVlinkDownId(id);
                }
            }

            // A new vlink changes the node's trunk id field and the id list, so these are
            // committed at once instead of waiting for the caller.
            if(vlinkCreated) {
                // commit node changes
                commit();
            }
        }
        return id;
    }

    /**
     * Does nothing when the configurator is not writable. Errors are reported to listeners instead
     * of being thrown.
     */
    public void commit() {
        if(!Environment.isConfiguratorWritable()) {
            return;
        }
        try {
            mConfigurator.commit();
        } catch(ConfiguratorException e) {
            fireConfErrorAndLog(e);
        }
    }

    /**
     * Sets the new vlink's capacity, points the node's out or in trunk id field at it, and hands
     * the node to saveNode. The id is then logged to the syslogger and the class logger.
     */
    private int createVlink(final boolean pUpload, final UserFields pNodeFields
            , final int pId) throws ConfiguratorException {

        int newVlinkId = pId >= 0 ? pId :  getUnusedVlinkId();

        // When the license maximum equals exactly this constant, 100000 kbps is used as the
        // starting capacity. Any other maximum is used as given.
        long defaultBw = (license.getMaxBwKbps() == 9223372036854775L ) ? 100000 : license.getMaxBwKbps();

        setVlinkField(newVlinkId, "trunk_capacity", "" + defaultBw);
        final InheritedField vlinkField = (InheritedField)pNodeFields.get(pUpload ? "transfer_out_bandwidth_aggregate_trunk_id" : "transfer_in_bandwidth_aggregate_trunk_id");
        // This edits the cached node object, so the change is also visible to hasChanges and
        // commit.
        vlinkField.m_value = "" + newVlinkId;
        mConfigurator.saveNode(pNodeFields);
        if(pUpload) {
        	Environment.getSyslogger().info("User: " + Environment.getUserName() + ", Upstream vlink created: " + newVlinkId);
        	LOGGER.info(Messages.getMessage("Configuration.upstream-vlink-created.message", newVlinkId));
        } else {
        	Environment.getSyslogger().info("User: " + Environment.getUserName() + ", Downstream vlink created: " + newVlinkId);
        	LOGGER.info(Messages.getMessage("Configuration.downstream-vlink-created.message", newVlinkId));
        }

        return newVlinkId;
    }

    /**
     * getListenerList returns class and listener pairs in one array, so the loop steps by two and
     * checks the class before casting the listener.
     */
    private void fireConfChanged(final Set<String> pDirtyKeys) {
        final ConfEvent e = new ConfEvent(this, null, pDirtyKeys);
        final Object[] listeners = listenerList.getListenerList();
        // reverse order: last registered first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ConfListener.class) {
                ((ConfListener) listeners[i + 1]).confChanged(e);
            }
        }
    }

    /**
     * The event carries the text and an empty key set, since ConfEvent replaces the null.
     */
    private void fireConfError(final String pError) {
        final ConfEvent e = new ConfEvent(this, pError, null);
        final Object[] listeners = listenerList.getListenerList();
        // reverse order: last registered first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ConfListener.class) {
                ((ConfListener) listeners[i + 1]).confError(e);
            }
        }
    }

    /**
     * A null or empty exception message is replaced with Helpers.getConfiguratorError(). The full
     * text is logged at error level, the stack trace only when debug is enabled, and listeners get
     * the shortened text.
     */
    private void fireConfErrorAndLog(final ConfiguratorException pEx) {
        String msg = pEx.getLocalizedMessage();
        if (msg == null || msg.length() == 0) {
            msg = Helpers.getConfiguratorError();
        }
        String msg2User = msg;
        if(msg.length() > MAX_ASCONFIGURATOR_ERROR_LENGTH) {
        	msg2User = msg.substring(0, MAX_ASCONFIGURATOR_ERROR_LENGTH) + " ...";
        }
        LOGGER.error(msg);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(msg, pEx);
        }
        fireConfError(msg2User);
    }

    /**
     * Same pattern as fireConfChanged, but it calls userConfChanged for user property saves.
     */
    private void fireUserConfChanged(final Set<String> pDirtyKeys) {
        final ConfEvent e = new ConfEvent(this, null, pDirtyKeys);
        final Object[] listeners = listenerList.getListenerList();
        // reverse order: last registered first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ConfListener.class) {
                ((ConfListener) listeners[i + 1]).userConfChanged(e);
            }
        }
    }

    /**
     * Same pattern as fireConfError, but it calls userConfError.
     */
    private void fireUserConfError(final String pError) {
        final ConfEvent e = new ConfEvent(this, pError, null);
        final Object[] listeners = listenerList.getListenerList();
        // reverse order: last registered first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ConfListener.class) {
                ((ConfListener) listeners[i + 1]).userConfError(e);
            }
        }
    }

	public long getDownLimitKbps() {
		return getLimitKbps(false);
	}

	public int getFileChooserRefreshS() {
		return getPropertyInt(userProperties, Key.FILE_CHOOSER_REFRESH_S);
	}

	public String getLastLocalDirectory() {
		return getProperty(userProperties, Key.LAST_LOCAL_DIR);
	}

	public ScpLicense getLicense() {
		return license;
	}

	/**
	 * Reads trunk_on of the direction's vlink. On a configurator error it reports to listeners,
	 * and the null value falls back to the false passed to booleanFromString.
	 */
	private boolean getLimitEnabled(final boolean pUpload) {
		String enabled = null;
        try {
			enabled = getVlinkField(pUpload, "trunk_on");
		} catch (ConfiguratorException e) {
        	fireConfErrorAndLog(e);
		}
        return ConversionUtils.booleanFromString(enabled, false);
	}

	/**
	 * Reads trunk_capacity the same way. A missing or unreadable value falls back to 100000.
	 */
	private long getLimitKbps(final boolean pUpload) {
		String capacity = null;
        try {
			capacity = getVlinkField(pUpload, "trunk_capacity");
		} catch (ConfiguratorException e) {
        	fireConfErrorAndLog(e);
		}
        return ConversionUtils.longFromString(capacity, 100000);
	}

	public int getMaxMyJobs() {
		return getPropertyInt(properties, Key.MAX_MY_JOBS);
	}

	public int getMaxOthersJobs() {
		return getPropertyInt(properties, Key.MAX_OTHERS_JOBS);
	}
	public SortedProperties getProperties() {
		return properties;
	}

	private String getProperty(final SortedProperties properties, final Key key) {
        return getProperty(properties, key, key.defaultValue);
    }

    /**
     * Reading a missing key stores the default into the property set, so a getter can change the
     * set that saveProperties or saveUserProperties writes later. Stored values come back trimmed.
     */
    private String getProperty(final SortedProperties properties, final Key key, final String defaultValue) {
        // a missing value is stored with its default
        String value = properties.getProperty(key.toString());
        if (value == null) {
            if (defaultValue != null) {
                setProperty(properties, key, defaultValue);
                return defaultValue;
            } else {
                return null;
            }
        } else {
        	return value.trim();
        }
    }

    // caution getProperty may return null !
    private boolean getPropertyBool(final SortedProperties properties, final Key key) {
        // The key's default is parsed as a boolean and is also used when the stored text cannot be
        // converted.
        return ConversionUtils.booleanFromString(getProperty(properties, key), Boolean.parseBoolean(key.defaultValue), true /*use default*/);
    }

    /**
     * Same as getPropertyBool, but with an int default from Integer.parseInt.
     */
    private int getPropertyInt(final SortedProperties properties, final Key key) {
    	return ConversionUtils.intFromString(getProperty(properties, key), Integer.parseInt(key.defaultValue), true /*use default*/);
    }


	public int getRateHistoryPoints() {
		return getPropertyInt(userProperties, Key.RATE_HISTORY_POINTS);
	}

	/**
	 * An empty value gives a new LinkedList, and Arrays.asList gives a fixed-size list. Items are
	 * split on commas, and the one space that setSavedLocalDirectories writes after each comma is
	 * dropped.
	 */
	public List<String> getSavedLocalDirectories() {
		// Example: "a, b,c" splits into a, b and c. The value is never null here, because the
		// key's default is an empty string.
		final String dirString = getProperty(userProperties, Key.SAVED_LOCAL_DIRS);
		if (dirString.length() == 0){
			return new LinkedList<String>();
		} else {
			return Arrays.asList(dirString.split(", ?"));
		}
	}

	/**
	 * Get an unused vlink id: the first id from 100 up that is not among the server's vlinks.
	 */
	private int getUnusedVlinkId() throws ConfiguratorException {
	    // Example: with server ids [100, 101, 103], ids 100 and 101 are found and 102 is returned.
	    // Ids below 100 are never chosen.
	    final List<Integer> vlinks = mConfigurator.getVLinkIds();
	    int id = 100;
	    for(; vlinks.indexOf(id) != -1; ++id) {
	        // loop until an unused id is found
	    }
	    // Appending to the cached list makes hasChanges report a difference from the backup until
	    // commit or rollback.
	    vlinks.add(id); // vlinks is already a cached value so we patch it before return
	    return id;
	}

    public long getUpLimitKbps() {
        return getLimitKbps(true);
    }

	public SortedProperties getUserProperties() {
		return userProperties;
	}

	public int getVlinkDownId() {
		return getPropertyInt(properties, Key.VLINK_DOWN_ID);
	}

	/**
	 * Always uses the read-only path of checkVlink, so it never creates a vlink. A null m_value
	 * falls back to m_fallback_value.
	 */
	private String getVlinkField(final boolean pUpload, final String pFieldName) throws ConfiguratorException {
		final int vlinkId = getVlinkId(pUpload);
		final TrunkFields vlinkFields = mConfigurator.getVLinkFields(vlinkId);
		final InheritedField field = ((InheritedField)vlinkFields.get(pFieldName));
		return field.m_value == null ? field.m_fallback_value : field.m_value;
	}

	private int getVlinkId(final boolean pUpload) throws ConfiguratorException {
		return checkVlink(pUpload, false);
	}

	public int getVlinkUpId() {
		return getPropertyInt(properties, Key.VLINK_UP_ID);
	}

	/**
	 * Enum valueOf throws IllegalArgumentException if the stored text is not a RateUnitE constant
	 * name.
	 */
	public RateUnitE getXferCtrlMinUnit() {
		return RateUnitE.valueOf(getProperty(userProperties, Key.XFER_CTRL_MIN_UNIT));
	}

	public RateUnitE getXferCtrlTgtUnit() {
		return RateUnitE.valueOf(getProperty(userProperties, Key.XFER_CTRL_TGT_UNIT));
	}

	public boolean isDebugOn() {
		return getPropertyBool(userProperties, Key.DEBUG_ON);
	}

	public boolean isDownLimitEnabled() {
		return getLimitEnabled(false);
	}

	public boolean isEnableSshFallbackPort() {
		return getPropertyBool(properties, Key.ENABLE_SSH_FALLBACK_PORT);
	}

	public boolean isGetXferSize() {
		return getPropertyBool(userProperties, Key.GET_XFER_SIZE);
	}

	public boolean isShowAdvancedSettings() {
		return getPropertyBool(userProperties, Key.SHOW_ADVANCED_SETTINGS);
	}

    public boolean isUpLimitEnabled() {
        return getLimitEnabled(true);
    }

	/**
	 * Copy the logindata.db file to logindata.db.backup, and ui.conf to ui.conf.backup.
	 * Using a file lock to ensure this is safe in case 2 instances start at the same time.
	 * @param pShared true for the shared settings directory, false for the user's
	 */
    private void backupLogindata(boolean pShared) {
        // true picks the shared settings directory and false the user's. Both calls in load pass
        // the result of a version check.
        File dir = pShared ? new File(Environment.getSettingsDirPath()) : new File(Environment.getUserSettingsDirPath());
        LOGGER.info("Creating logindata.db and ui.conf backup in [" + dir + "]");
        File logindata = new File(dir, "logindata.db");
        File logindataBack = new File(dir, "logindata.db.backup");
        // An existing backup is never overwritten, so the copy is made at most once per directory.
        if(logindataBack.exists()) {
            return;
        }

        File logindataLock = new File(dir, "logindata.filelock");
        if(logindataLock.exists()) {
            // another instance is creating the backup
            return;
        }

        try {
            // create the lock file
            RandomAccessFile raf = new RandomAccessFile(logindataLock, "rw");

            // get a file lock: if we can't get it, bail out
            FileLock lock = raf.getChannel().tryLock();
            // tryLock returns null when another program holds the lock, and then nothing is
            // copied.
            if(lock != null) {
                try {
                    // ui.conf is copied only when logindata.db exists. If ui.conf is missing, the
                    // copy throws and the warning below is logged.
                    if(logindata.exists()) {
                        FileUtils.copyFile(logindata, logindataBack);
                        // also backup the ui.conf
                        File uiConf = new File(dir, "ui.conf");
                        File uiConfBack = new File(dir, "ui.conf.backup");
                        FileUtils.copyFile(uiConf, uiConfBack);
                    }
                } finally {
                    // release lock
                    try {
                        lock.release();
                    } catch(Exception e){
                        // ignore
                    }

                    try {
                        raf.close();
                    } catch(Exception e){
                        // ignore
                    }

                    // delete lock file
                    boolean b = logindataLock.delete();
                    LOGGER.debug("Deleted file lock [" + b + "]");
                    // If the lock file cannot be deleted now, it is scheduled for deletion at JVM
                    // exit. Otherwise later starts would see it and skip the backup.
                    if(!b) {
                        logindataLock.deleteOnExit();
                    }
                }
            }
        } catch (IOException io) {
            // Catches failures from creating the lock file and from either copy. A failed backup
            // only logs and never stops load.
            LOGGER.warn("Unable to backup logindata.db and/or ui.conf. Error: " + io, io);
        }
    }

    /**
     * Both sets are loaded before VERSION is read. compareVersion returning -1 means the stored
     * version is older than 3.8.0.
     */
    public void load() throws IOException {
		properties.load();
		userProperties.load();

        String loadedVersion = properties.getProperty(VERSION);
        LOGGER.info("Loading version [" + loadedVersion + "]");
        if(loadedVersion != null && ProductInfo.compareVersion(loadedVersion, "3.8.0") == -1) {
            // was installed by version < 3.8.0
            if(Environment.isUiConfWritable()) {
                // The shared directory is backed up only when the shared ui conf is writable. The
                // user directory below has no such check.
                backupLogindata(true);
            }
        }

        loadedVersion = userProperties.getProperty(VERSION);
        if(loadedVersion != null && ProductInfo.compareVersion(loadedVersion, "3.8.0") == -1) {
            // was installed by version < 3.8.0
            backupLogindata(false);
        }

        // convert default rates stored in kbps to value and unit
        String rateKbps = (String)userProperties.get("DEF_TGT_DOWN_KBPS");
        // Converts the legacy kbps value into the stored unit, using KBPS when no unit is set and
        // 45000 when the number cannot be read. The kbps key is then removed so the conversion
        // runs only once.
        if(rateKbps != null) {
            RateUnitE unit = (RateUnitE)ConversionUtils.toEnumL(RateUnitE.class,
                    (String)userProperties.get("DEF_TGT_DOWN_UNIT"), RateUnitE.KBPS /*Default*/);
            // convert value
            String rate = "" + RateUnitE.toUnit(ConversionUtils.doubleFromString(rateKbps,
                    45000 /*old default*/), RateUnitE.KBPS, unit);

            userProperties.remove("DEF_TGT_DOWN_KBPS");
            userProperties.setProperty("DEF_TGT_DOWN", rate);
            userProperties.setProperty("DEF_TGT_DOWN_UNIT", unit.name());

            userProperties.setProperty("DEF_TGT_DOWN", rate);
            userProperties.setProperty("DEF_TGT_DOWN_UNIT", unit.name());
        }

        rateKbps = (String)userProperties.get("DEF_TGT_UP_KBPS");
        // The same conversion for the upstream default rate.
        if(rateKbps != null) {
            RateUnitE unit = (RateUnitE)ConversionUtils.toEnumL(RateUnitE.class,
                    (String)userProperties.get("DEF_TGT_UP_UNIT"), RateUnitE.KBPS /*Default*/);
            // convert value
            String rate = "" + RateUnitE.toUnit(ConversionUtils.doubleFromString(rateKbps,
                    45000 /*old default*/), RateUnitE.KBPS, unit);

            userProperties.remove("DEF_TGT_UP_KBPS");
            userProperties.setProperty("DEF_TGT_UP", rate);
            userProperties.setProperty("DEF_TGT_UP_UNIT", unit.name());

            userProperties.setProperty("DEF_TGT_UP", rate);
            userProperties.setProperty("DEF_TGT_UP_UNIT", unit.name());
      }
    }

    public void removeConfigurationListener(final ConfListener l) {
        listenerList.remove(ConfListener.class, l);
    }

    /**
     * Discards uncommitted vlink and node edits held in the cache. Property changes are not
     * affected.
     */
    public void rollback() {
        mConfigurator.rollback();
    }

    /**
     * Returns an empty AsResult without saving when the ui conf is not writable. Listeners are
     * notified before the file is written, and both branches clear mVlinkDirty.
     */
    public AsResult saveProperties() throws IOException {
    	AsResult result = new AsResult();
        if(!Environment.isUiConfWritable()) {
            return result;
        }
        if (properties.isDirty()) {
        	mVlinkDirty = false;
            fireConfChanged(properties.getDirtyKeys());
            result = properties.save();
        } else if(mVlinkDirty) {
            mVlinkDirty = false;
            // Vlink edits have no property keys, so listeners get an empty set and must reread the
            // limits themselves.
            fireConfChanged( new HashSet() );
        }
        return result;
    }

    /**
     * The obsolete keys are removed from both sets on every call. The removals from the shared set
     * are not saved here.
     */
    public AsResult saveUserProperties() throws IOException {
        AsResult result = new AsResult();
        // drop keys that are no longer stored
        userProperties.remove("pref.overrideGlobalProxy");
        userProperties.remove("MailConfDao.overrideGlobal");
        userProperties.remove("MailConfDao.globalSpecified");
        properties.remove("MailConfDao.overrideGlobal");
        properties.remove("MailConfDao.globalSpecified");

        // Listeners get the dirty key set before the save runs.
        if (userProperties.isDirty()) {
            fireUserConfChanged(userProperties.getDirtyKeys());
            result = userProperties.save();
        }
        return result;
    }

    public void setDebugOn(final boolean isDebugOn) {
		setProperty(userProperties, Key.DEBUG_ON, "" + isDebugOn);
	}

    public void setDownLimitEnabled(final boolean enabled) {
        setLimitEnabled(enabled, false);
    }

    public void setDownLimitKbps(final long downLimitKbps) {
        setLimitKbps(downLimitKbps, false);
    }

	public void setEnableSshFallbackPort(final boolean pEnable) {
		setProperty(properties, Key.ENABLE_SSH_FALLBACK_PORT, "" + pEnable);
	}

	public void setFileChooserRefreshS(final int fileChooserRefreshS) {
		setProperty(userProperties, Key.FILE_CHOOSER_REFRESH_S, "" + fileChooserRefreshS);
	}

	public void setGetXferSize(final boolean isGetXferSize) {
		setProperty(userProperties, Key.GET_XFER_SIZE, "" + isGetXferSize);
	}

	public void setLastLocalDirectory(final String lastLocalDirectory) {
		setProperty(userProperties, Key.LAST_LOCAL_DIR, lastLocalDirectory);
	}

	/**
	 * Does nothing when the current value already matches. Otherwise checkVlink runs in set mode
	 * and may create a vlink before trunk_on is written.
	 */
	public void setLimitEnabled(final boolean pEnabled, final boolean pUpload) {
		if(getLimitEnabled(pUpload) == pEnabled) {
			return;
		}
		try {
			final int vlinkId = checkVlink(pUpload, true);
			setVlinkField(vlinkId, "trunk_on", "" + pEnabled);
		}
        catch (ConfiguratorException e) {
        	fireConfErrorAndLog(e);
		}
	}

	/**
	 * Same flow as setLimitEnabled but for trunk_capacity. Example: asking for 100000 when no
	 * vlink exists yet returns early, because the getter already falls back to 100000.
	 */
	public void setLimitKbps(final long pLimitKbps, final boolean pUpload) {
		if(getLimitKbps(pUpload) == pLimitKbps) {
			return;
		}
        try {
			final int vlinkId = checkVlink(pUpload, true);
			setVlinkField(vlinkId, "trunk_capacity", "" + pLimitKbps);
		}
        catch (ConfiguratorException e) {
        	fireConfErrorAndLog(e);
		}
	}

	public void setMaxMyJobs(final int maxMyJobs) {
		setProperty(properties, Key.MAX_MY_JOBS, "" + maxMyJobs);
	}

	public void setMaxOthersJobs(final int maxOthersJobs) {
		setProperty(properties, Key.MAX_OTHERS_JOBS, "" + maxOthersJobs);
	}

	/**
	 * Does nothing when both values are null or equal, so unchanged values are not written again.
	 */
	private void setProperty(final SortedProperties properties, final Key key, final String value) {
		final String oldValue = properties.getProperty(key.toString());
		if (oldValue == null && value == null || oldValue != null && oldValue.equals(value)) {
			return;
		}
		properties.setProperty(key.toString(), value);
	}

	public void setRateHistoryPoints(final int rateHistoryPoints) {
		setProperty(userProperties, Key.RATE_HISTORY_POINTS, "" + rateHistoryPoints);
	}

	public void setSavedLocalDirectories(final List<String> savedLocalDirectories) {
		// List toString gives "[a, b]" and the brackets are cut, leaving "a, b", which
		// getSavedLocalDirectories splits back apart. An empty list stores "".
		setProperty(userProperties, Key.SAVED_LOCAL_DIRS, savedLocalDirectories.toString().substring(1,savedLocalDirectories.toString().length()-1));
	}
	public void setShowAdvancedSettings(final boolean showAdvancedSettings) {
		setProperty(userProperties, Key.SHOW_ADVANCED_SETTINGS, "" + showAdvancedSettings);
	}

    public void setUpLimitEnabled(final boolean enabled) {
        setLimitEnabled(enabled, true);
    }

    public void setUpLimitKbps(final long upLimitKbps) {
        setLimitKbps(upLimitKbps, true);
    }

	private void setVlinkDownId(final int pVlinkDownId) {
		setProperty(properties, Key.VLINK_DOWN_ID, "" + pVlinkDownId);
	}

	/**
	 * The vlink fields come from the cache, so the edit stays there until saveVLinkFields or
	 * commit writes it.
	 */
	private void setVlinkField(final int pVlinkId, final String pFieldName, final String pValue) throws ConfiguratorException {
        final TrunkFields vlinkFields = mConfigurator.getVLinkFields(pVlinkId);
        final InheritedField f = (InheritedField) vlinkFields.get(pFieldName);
        final boolean modified = !_equals(f.m_value, pValue);
        if(modified) {
            f.m_value = pValue;
            mConfigurator.saveVLinkFields(vlinkFields);
        }
        // Set even when the value did not change, so the next saveProperties still fires
        // confChanged.
        mVlinkDirty = true;// notification is forced when saving the properties file
    }

	public void setVlinkUpId(final int pVlinkUpId) {
		setProperty(properties, Key.VLINK_UP_ID, "" + pVlinkUpId);
	}

	public void setXferCtrlMinUnit(final RateUnitE unit) {
		setProperty(userProperties, Key.XFER_CTRL_MIN_UNIT, unit.name());
	}

	public void setXferCtrlTgtUnit(final RateUnitE unit) {
		setProperty(userProperties, Key.XFER_CTRL_TGT_UNIT, unit.name());
	}
    /**
     * A non-static inner class, so each event belongs to a Configuration instance. Null arguments
     * are replaced with an empty error and an empty key set.
     */
    public class ConfEvent extends EventObject {
        private final Set<String> mDirtyKeys;
        private final String mError;

        public ConfEvent(final Object pSource, final String pError, final Set<String> pDirtyKeys) {
            super(pSource);

            mError = (pError == null) ? "" : pError;
            mDirtyKeys = (pDirtyKeys == null) ? new HashSet<String>() : pDirtyKeys;
        }

        public Set<String> getDirtyKeys() {
            return mDirtyKeys;
        }

        public String getError() {
            return mError;
        }
    }
}
