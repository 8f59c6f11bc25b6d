/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the server configuration. The configuration file is etc/solrafen.conf in the
 * product folder, the folder above the one holding the configuration program whose path is given
 * (a bare program name is looked up on the PATH, else the working folder is the product folder).
 * Every operation goes through {@link #submit_command}; each returns whether it succeeded and adds
 * what went wrong to the given error list. Users, groups and vlinks not in the file read as their
 * defaults from the settings catalogue. A product without a configuration file gets an empty one.
 */
public class Asconfigurator {
    /** Problems {@link #check_user_shells} reports for a user. */
    public enum as_user_shell_status {
        /** No system account has the name. */
        user_not_found,
        /** The account's login shell is not an executable file. */
        shell_not_found,
        /** The account's login shell is not listed in /etc/shells. */
        shell_not_listed
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Asconfigurator.class);
    private static final String CONF_FILE = "solrafen.conf";
    private static final String TRANSLATION_FILE = "asconfigurator_trans.xml";
    private static final long LOCK_WAIT_MS = 10000;
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("win");
    private static final Pattern UINT = Pattern.compile("\\d+");
    private static final Pattern DOT_IP = Pattern.compile("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");

    /** A lock on the lock file, shared by every instance of this process that asks for it. */
    private static final class LockHolder {
        FileChannel mChannel;
        FileLock mLock;
        int mCount;
    }

    private static final Map<File, LockHolder> sLocks = new HashMap<File, LockHolder>();
    /** Guards each read-modify-write of a configuration file within this process. */
    private static final Object sFileGuard = new Object();

    private final File mConfFile;
    private final File mLockFile;
    private Catalogue mCatalogue = Catalogue.standard();
    private boolean mCollisionCheck;
    private boolean mLocked;

    public Asconfigurator(final String pExecutablePath, final String... pParameters) {
        final File productDir = productDir(pExecutablePath);
        final File etc = new File(productDir, "etc");
        mConfFile = new File(etc, CONF_FILE);
        mLockFile = new File(etc, CONF_FILE + ".lock");
        final List<String> params = pParameters == null ? new ArrayList<String>() : Arrays.asList(pParameters);
        LOGGER.debug("configuration file: {}, parameters: {}", mConfFile, params);
        if (etc.isDirectory()) {
            createIfMissing();
        }
        final File translation = new File(etc, TRANSLATION_FILE);
        for (final String param : params) {
            if (param.startsWith("--lang=") && translation.isFile()) {
                final ErrorFieldList errors = new ErrorFieldList();
                if (!load_meta_data(translation.getPath(), errors)) {
                    LOGGER.warn("Translation not used: {}", errors);
                }
            }
        }
    }

    /** Sets up an empty configuration when the product has none yet, as an installation does. */
    private void createIfMissing() {
        synchronized (sFileGuard) {
            try {
                if (!mConfFile.exists()) {
                    new ConfFile().write(mConfFile);
                }
            } catch (final Exception e) {
                LOGGER.warn("Cannot create {}: {}", mConfFile, e.toString());
            }
        }
    }

    private static File productDir(final String pExecutablePath) {
        File exe = new File(pExecutablePath == null ? "asconfigurator" : pExecutablePath);
        if (exe.getParent() == null) {
            exe = null;
            for (final String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                final File candidate = new File(dir, pExecutablePath);
                if (!dir.isEmpty() && candidate.isFile()) {
                    exe = candidate;
                    break;
                }
            }
            if (exe == null) {
                return new File("").getAbsoluteFile();
            }
        }
        final File bin = exe.getAbsoluteFile().getParentFile();
        return bin.getParentFile() == null ? bin : bin.getParentFile();
    }

    Catalogue catalogue() {
        return mCatalogue;
    }

    boolean isCollisionCheck() {
        return mCollisionCheck;
    }

    // ---------------------------------------------------------------- commands

    /** Runs the command; a thrown exception becomes an error field. */
    public Response submit_command(final Command pCommand) {
        final ErrorFieldList errors = new ErrorFieldList();
        boolean success;
        try {
            success = pCommand.mOperation.run(errors);
        } catch (final Exception e) {
            LOGGER.debug("{} failed", pCommand, e);
            final String message = e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage();
            errors.add(mConfFile.getPath(), "file", "Error in " + pCommand + " (" + mConfFile + "):\n" + message);
            success = false;
        }
        return new Response(success, errors);
    }

    private boolean execute(final ErrorFieldList pErrors, final String pName, final Command.Operation pOperation,
            final Object... pArgs) {
        final Response response = submit_command(new Command(pName, pOperation, pArgs));
        if (pErrors != null) {
            pErrors.addAll(response.m_errors);
        }
        return response.m_success;
    }

    /** Reads, changes and writes the configuration file when the change succeeds. */
    private interface Change {
        boolean apply(ConfFile pConf, ErrorFieldList pErrors) throws Exception;
    }

    private boolean change(final ErrorFieldList pErrors, final String pName, final Change pChange, final Object... pArgs) {
        return execute(pErrors, pName, new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pList) throws Exception {
                synchronized (sFileGuard) {
                    final ConfFile conf = ConfFile.read(mConfFile);
                    if (!pChange.apply(conf, pList)) {
                        return false;
                    }
                    conf.write(mConfFile);
                    return true;
                }
            }
        }, pArgs);
    }

    private ConfFile read() throws Exception {
        synchronized (sFileGuard) {
            return ConfFile.read(mConfFile);
        }
    }

    // ---------------------------------------------------------------- locking, state

    /**
     * Takes the configuration lock (a lock on etc/solrafen.conf.lock), waiting up to ten seconds
     * for another process to release it. Returns false when the lock cannot be had.
     */
    public boolean lock() {
        if (mLocked) {
            return true;
        }
        synchronized (sLocks) {
            final File key = mLockFile.getAbsoluteFile();
            LockHolder holder = sLocks.get(key);
            if (holder == null) {
                holder = new LockHolder();
                try {
                    holder.mChannel = new RandomAccessFile(key, "rw").getChannel();
                    final long deadline = System.currentTimeMillis() + LOCK_WAIT_MS;
                    while ((holder.mLock = holder.mChannel.tryLock()) == null && System.currentTimeMillis() < deadline) {
                        Thread.sleep(100);
                    }
                } catch (final IOException | InterruptedException e) {
                    LOGGER.warn("Cannot lock {}: {}", key, e.toString());
                }
                if (holder.mLock == null) {
                    LOGGER.warn("Configuration lock {} not obtained", key);
                    closeQuietly(holder);
                    return false;
                }
                sLocks.put(key, holder);
            }
            holder.mCount++;
            mLocked = true;
            return true;
        }
    }

    /** Releases the lock this instance holds; false when it holds none. */
    public boolean unlock() {
        if (!mLocked) {
            return false;
        }
        mLocked = false;
        synchronized (sLocks) {
            final File key = mLockFile.getAbsoluteFile();
            final LockHolder holder = sLocks.get(key);
            if (holder != null && --holder.mCount == 0) {
                sLocks.remove(key);
                closeQuietly(holder);
            }
        }
        return true;
    }

    private static void closeQuietly(final LockHolder pHolder) {
        try {
            if (pHolder.mLock != null) {
                pHolder.mLock.release();
            }
            if (pHolder.mChannel != null) {
                pHolder.mChannel.close();
            }
        } catch (final IOException e) {
            LOGGER.debug("closing lock", e);
        }
    }

    /**
     * When on, the short forms of the save calls refuse to overwrite a setting that was changed in
     * the file since it was read.
     */
    public boolean set_collision_check(final boolean p_state) {
        mCollisionCheck = p_state;
        return true;
    }

    /** Whether the configuration file can be written (or created). */
    public boolean conf_is_writable(final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "conf_is_writable", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) {
                final File dir = mConfFile.getAbsoluteFile().getParentFile();
                final boolean writable = mConfFile.exists() ? mConfFile.canWrite() : dir.isDirectory() && dir.canWrite();
                if (!writable) {
                    pErrors.add(mConfFile.getPath(), "file", "Configuration file " + mConfFile + " is not writable");
                }
                return writable;
            }
        });
    }

    /**
     * Replaces the labels, help texts and choices of the settings by those of the file (a
     * translation written like the settings catalogue).
     */
    public boolean load_meta_data(final String p_path, final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "load_meta_data", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                try (InputStream in = Files.newInputStream(Paths.get(p_path))) {
                    mCatalogue = mCatalogue.translated(Catalogue.parse(in));
                }
                return true;
            }
        }, p_path);
    }

    /** Stores display settings of the screens (section "gui"). */
    public boolean set_gui_settings(final Map<String, Boolean> p_settings, final ErrorFieldList p_error_fields) {
        return change(p_error_fields, "set_gui_settings", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) {
                for (final Map.Entry<String, Boolean> e : p_settings.entrySet()) {
                    pConf.section("gui").put(e.getKey(), String.valueOf(e.getValue()));
                }
                return true;
            }
        }, p_settings);
    }

    // ---------------------------------------------------------------- reading

    /** Reads everything: server defaults, server-wide sections, groups, users and vlinks. */
    public boolean get_all(final AllData p_data, final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "get_all", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                final ConfFile conf = read();
                p_data.node = new UserFields(true);
                fillNode(conf, p_data.node);
                p_data.singletons.clear();
                for (final Catalogue.Level level : mCatalogue.sections()) {
                    final SingletonFields fields = new SingletonFields(level.mName);
                    fillSection(conf, level.mName, fields);
                    p_data.singletons.put(level.mName, fields);
                }
                p_data.groups.clear();
                for (final String group : conf.mGroups.keySet()) {
                    final UserFields fields = new UserFields(true);
                    fillGroup(conf, group, fields);
                    p_data.groups.put(group, fields);
                }
                p_data.users.clear();
                for (final String user : conf.mUsers.keySet()) {
                    final UserFields fields = new UserFields(true);
                    fillUser(conf, user, fields);
                    p_data.users.put(user, fields);
                }
                p_data.trunks.clear();
                for (final Integer id : conf.mTrunks.keySet()) {
                    final TrunkFields fields = new TrunkFields();
                    fillTrunk(conf, id, fields);
                    p_data.trunks.put(id, fields);
                }
                return true;
            }
        });
    }

    /** The server's defaults for every user. */
    public boolean get_node(final UserFields p_fields, final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "get_node", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                fillNode(read(), p_fields);
                return true;
            }
        });
    }

    /**
     * The group's settings (the defaults for a group not yet configured); field "name" gets the
     * group's name as configured, else as the system knows it.
     */
    public boolean get_group(final String p_name, final UserFields p_fields, final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "get_group", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                if (!checkName(p_name, "group", pErrors)) {
                    return false;
                }
                final ConfFile conf = read();
                String name = p_name.trim();
                String configured = null;
                for (final String group : conf.mGroups.keySet()) {
                    if (group.equalsIgnoreCase(name)) {
                        configured = group;
                    }
                }
                if (configured != null) {
                    name = configured;
                } else if (!WINDOWS) {
                    final List<String> out = new ArrayList<String>();
                    if (exec(out, "getent", "group", name) == 0 && !out.isEmpty()) {
                        name = out.get(0).split(":")[0];
                    }
                }
                fillGroup(conf, name, p_fields);
                return true;
            }
        }, p_name);
    }

    /** The user's settings; a user not yet configured gets the defaults. */
    public boolean get_user(final String p_name, final UserFields p_fields, final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "get_user", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                if (!checkName(p_name, "user", pErrors)) {
                    return false;
                }
                fillUser(read(), p_name.trim(), p_fields);
                return true;
            }
        }, p_name);
    }

    /** The vlink's settings; a vlink not yet configured gets the defaults. */
    public boolean get_trunk(final int p_id, final TrunkFields p_fields, final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "get_trunk", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                fillTrunk(read(), p_id, p_fields);
                return true;
            }
        }, p_id);
    }

    /** The ids of the vlinks in the configuration file (p_source "conf"), ascending. */
    public boolean get_trunk_list(final Vector<Integer> p_ids, final String p_source, final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "get_trunk_list", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                if (!"conf".equals(p_source)) {
                    pErrors.add(String.valueOf(p_source), "system", "Unknown vlink list source: " + p_source);
                    return false;
                }
                final ConfFile conf = read();
                p_ids.clear();
                p_ids.addAll(conf.mTrunks.keySet());
                return true;
            }
        }, p_source);
    }

    /**
     * The configured users (p_list "default"), by name; p_filter, when given, keeps the names
     * that contain it (ignoring case).
     */
    public boolean get_user_list(final Vector<NamePair> p_users, final String p_list, final String p_filter,
            final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "get_user_list", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                if (!"default".equals(p_list)) {
                    pErrors.add(String.valueOf(p_list), "system", "Unknown user list: " + p_list);
                    return false;
                }
                final ConfFile conf = read();
                p_users.clear();
                for (final String user : conf.mUsers.keySet()) {
                    if (p_filter == null || user.toLowerCase(Locale.ROOT).contains(p_filter.toLowerCase(Locale.ROOT))) {
                        p_users.add(new NamePair(user, conf.mDomainNameMode ? user : bareName(user)));
                    }
                }
                return true;
            }
        }, p_list, p_filter);
    }

    /** Whether users log in as DOMAIN\name; false when the file cannot be read. */
    public boolean get_domain_name_mode() {
        final boolean[] result = new boolean[1];
        execute(null, "get_domain_name_mode", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                result[0] = read().mDomainNameMode;
                return true;
            }
        });
        return result[0];
    }

    // ---------------------------------------------------------------- fills

    private void fillNode(final ConfFile pConf, final UserFields pFields) {
        pFields.clear();
        for (final UIField field : mCatalogue.fields(Catalogue.USER)) {
            final InheritedField value = new InheritedField(pConf.mNode.get(field.mId));
            if (pFields.mWithFallbacks) {
                value.setFallback(field.mDefault, "default");
            }
            pFields.put(field.mId, value);
        }
    }

    private void fillGroup(final ConfFile pConf, final String pName, final UserFields pFields) {
        final Map<String, String> group = pConf.mGroups.getOrDefault(pName, new HashMap<String, String>());
        pFields.clear();
        pFields.put("name", new InheritedField(pName));
        for (final UIField field : mCatalogue.fields(Catalogue.USER)) {
            final InheritedField value = new InheritedField(group.get(field.mId));
            if (pFields.mWithFallbacks) {
                inherit(value, field, pConf, null);
            }
            pFields.put(field.mId, value);
        }
    }

    private void fillUser(final ConfFile pConf, final String pName, final UserFields pFields) {
        final Map<String, String> user = pConf.mUsers.getOrDefault(pName, new HashMap<String, String>());
        pFields.clear();
        pFields.put("name", new InheritedField(pName));
        final String group = pFields.mWithFallbacks ? configuredGroupOf(pConf, pName) : null;
        for (final UIField field : mCatalogue.fields(Catalogue.USER)) {
            final InheritedField value = new InheritedField(user.get(field.mId));
            if (pFields.mWithFallbacks) {
                inherit(value, field, pConf, group);
            }
            pFields.put(field.mId, value);
        }
    }

    /** Fallback of a user or group setting: the group's value, the server's, the default. */
    private static void inherit(final InheritedField pValue, final UIField pField, final ConfFile pConf, final String pGroup) {
        final String groupValue = pGroup == null ? null : pConf.mGroups.get(pGroup).get(pField.mId);
        if (groupValue != null) {
            pValue.setFallback(groupValue, "group " + pGroup);
        } else if (pConf.mNode.containsKey(pField.mId)) {
            pValue.setFallback(pConf.mNode.get(pField.mId), "server");
        } else {
            pValue.setFallback(pField.mDefault, "default");
        }
    }

    /** The first of the user's system groups that is configured, or null. */
    private static String configuredGroupOf(final ConfFile pConf, final String pUser) {
        if (pConf.mGroups.isEmpty() || WINDOWS) {
            return null;
        }
        final List<String> out = new ArrayList<String>();
        try {
            if (exec(out, "id", "-Gn", bareName(pUser)) == 0 && !out.isEmpty()) {
                for (final String group : out.get(0).trim().split("\\s+")) {
                    if (pConf.mGroups.containsKey(group)) {
                        return group;
                    }
                }
            }
        } catch (final IOException e) {
            LOGGER.debug("groups of {}", pUser, e);
        }
        return null;
    }

    private void fillTrunk(final ConfFile pConf, final int pId, final TrunkFields pFields) {
        final Map<String, String> trunk = pConf.mTrunks.getOrDefault(pId, new HashMap<String, String>());
        pFields.clear();
        pFields.put("trunk_id", new InheritedField(String.valueOf(pId)));
        fillLevel(Catalogue.TRUNK, trunk, pFields);
    }

    private void fillSection(final ConfFile pConf, final String pSection, final SingletonFields pFields) {
        pFields.clear();
        fillLevel(pSection, pConf.mSections.getOrDefault(pSection, new HashMap<String, String>()), pFields);
    }

    private void fillLevel(final String pLevel, final Map<String, String> pValues, final Fields pFields) {
        for (final UIField field : mCatalogue.fields(pLevel)) {
            final InheritedField value = new InheritedField(pValues.get(field.mId));
            value.setFallback(field.mDefault, "default");
            pFields.put(field.mId, value);
        }
    }

    // ---------------------------------------------------------------- saving

    public boolean save_user(final UserFields p_fields, final boolean p_enforce_domain, final ErrorFieldList p_error_fields) {
        return save_user(p_fields, p_enforce_domain, mCollisionCheck, p_error_fields);
    }

    /**
     * Writes the user's settings, adding the user when not configured yet. With p_enforce_domain a
     * name without domain gets this computer's name as its domain.
     */
    public boolean save_user(final UserFields p_fields, final boolean p_enforce_domain, final boolean p_check_for_collisions,
            final ErrorFieldList p_error_fields) {
        return change(p_error_fields, "save_user", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) throws Exception {
                String name = p_fields.value("name");
                if (!checkName(name, "user", pErrors)) {
                    return false;
                }
                name = name.trim();
                if (p_enforce_domain && name.indexOf('\\') < 0) {
                    name = computerName() + "\\" + name;
                    p_fields.get("name").m_value = name;
                }
                return store(pConf, ConfFile.entry(pConf.mUsers, name), p_fields, Catalogue.USER, p_check_for_collisions, pErrors);
            }
        }, p_fields.value("name"), p_enforce_domain, p_check_for_collisions);
    }

    public boolean save_group(final UserFields p_fields, final ErrorFieldList p_error_fields) {
        return save_group(p_fields, mCollisionCheck, p_error_fields);
    }

    /** Writes the group's settings, adding the group when not configured yet. */
    public boolean save_group(final UserFields p_fields, final boolean p_check_for_collisions, final ErrorFieldList p_error_fields) {
        return change(p_error_fields, "save_group", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) throws Exception {
                final String name = p_fields.value("name");
                if (!checkName(name, "group", pErrors)) {
                    return false;
                }
                return store(pConf, ConfFile.entry(pConf.mGroups, name.trim()), p_fields, Catalogue.USER, p_check_for_collisions, pErrors);
            }
        }, p_fields.value("name"), p_check_for_collisions);
    }

    public boolean save_node(final UserFields p_fields, final ErrorFieldList p_error_fields) {
        return save_node(p_fields, mCollisionCheck, p_error_fields);
    }

    /** Writes the server's defaults for every user. */
    public boolean save_node(final UserFields p_fields, final boolean p_check_for_collisions, final ErrorFieldList p_error_fields) {
        return change(p_error_fields, "save_node", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) throws Exception {
                return store(pConf, pConf.mNode, p_fields, Catalogue.USER, p_check_for_collisions, pErrors);
            }
        }, p_check_for_collisions);
    }

    public boolean save_trunk(final TrunkFields p_fields, final ErrorFieldList p_error_fields) {
        return save_trunk(p_fields, mCollisionCheck, p_error_fields);
    }

    /** Writes the vlink's settings, adding the vlink when not configured yet. */
    public boolean save_trunk(final TrunkFields p_fields, final boolean p_check_for_collisions, final ErrorFieldList p_error_fields) {
        return change(p_error_fields, "save_trunk", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) throws Exception {
                final String id = p_fields.value("trunk_id");
                if (id == null || !UINT.matcher(id.trim()).matches()) {
                    pErrors.add("trunk_id", "vlink", "Invalid vlink id: " + id);
                    return false;
                }
                return store(pConf, ConfFile.entry(pConf.mTrunks, Integer.valueOf(id.trim())), p_fields, Catalogue.TRUNK,
                        p_check_for_collisions, pErrors);
            }
        }, p_fields.value("trunk_id"), p_check_for_collisions);
    }

    public boolean save_database(final SingletonFields p_fields, final boolean p_check_for_collisions, final ErrorFieldList p_error_fields) {
        return saveSection("database", p_fields, p_check_for_collisions, p_error_fields);
    }

    public boolean save_central_server(final SingletonFields p_fields, final boolean p_check_for_collisions,
            final ErrorFieldList p_error_fields) {
        return saveSection("central_server", p_fields, p_check_for_collisions, p_error_fields);
    }

    public boolean save_http_server(final SingletonFields p_fields, final boolean p_check_for_collisions,
            final ErrorFieldList p_error_fields) {
        return saveSection("http_server", p_fields, p_check_for_collisions, p_error_fields);
    }

    private boolean saveSection(final String pSection, final SingletonFields pFields, final boolean pCheckForCollisions,
            final ErrorFieldList pErrorFields) {
        return change(pErrorFields, "save_" + pSection, new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) throws Exception {
                return store(pConf, pConf.section(pSection), pFields, pSection, pCheckForCollisions, pErrors);
            }
        }, pCheckForCollisions);
    }

    /**
     * Checks the values of the level's settings against their types and, with the collision
     * check, that no changed setting was changed in the file since it was read; then puts the set
     * values into the entry and drops the inherited ones.
     */
    private boolean store(final ConfFile pConf, final Map<String, String> pEntry, final Fields pFields, final String pLevel,
            final boolean pCheckForCollisions, final ErrorFieldList pErrors) {
        final int errors = pErrors.size();
        for (final UIField field : mCatalogue.fields(pLevel)) {
            final InheritedField value = pFields.get(field.mId);
            if (value == null) {
                continue;
            }
            if (value.m_value != null) {
                validate(field, value.m_value, pErrors);
            }
            if (pCheckForCollisions && !value.unchanged()) {
                final String inFile = pEntry.get(field.mId);
                if (!(inFile == null ? value.mStored == null : inFile.equals(value.mStored))) {
                    pErrors.add(field.mId, "setting", field.m_label + " was changed by someone else since it was read; reload and try again");
                }
            }
        }
        if (pErrors.size() > errors) {
            return false;
        }
        for (final UIField field : mCatalogue.fields(pLevel)) {
            final InheritedField value = pFields.get(field.mId);
            if (value != null && value.m_value == null) {
                pEntry.remove(field.mId);
            } else if (value != null) {
                pEntry.put(field.mId, value.m_value);
            }
        }
        pFields.saveNotification();
        return true;
    }

    private static void validate(final UIField pField, final String pValue, final ErrorFieldList pErrors) {
        String problem = null;
        final String value = pValue.trim();
        switch (pField.m_rdt) {
            case rdt_boolean:
                if (!value.equals("true") && !value.equals("false")) {
                    problem = "must be true or false";
                }
                break;
            case rdt_edit_uint:
                if (!UINT.matcher(value).matches()) {
                    problem = "must be a whole number";
                }
                break;
            case rdt_edit_plus_combo:
                if (pField.mTrunkChoices && !UINT.matcher(value).matches()) {
                    problem = "must be a vlink id (0 for none)";
                }
                break;
            case rdt_combo_only:
                if (!pField.m_choices.isEmpty() && !pField.m_choices.contains(value)) {
                    problem = "must be one of " + pField.m_choices;
                }
                break;
            case rdt_dot_ip:
                if (!DOT_IP.matcher(value).matches()) {
                    problem = "must be an IPv4 address";
                }
                break;
            case rdt_url:
                if (!value.isEmpty() && !value.matches("[A-Za-z][A-Za-z0-9+.-]*://\\S+")) {
                    problem = "must be a URL";
                }
                break;
            default:
                break;
        }
        if (problem != null) {
            pErrors.add(pField.mId, "setting", pField.m_label + ": '" + pValue + "' " + problem);
        }
    }

    private static boolean checkName(final String pName, final String pKind, final ErrorFieldList pErrors) {
        if (pName == null || pName.trim().isEmpty()) {
            pErrors.add("name", pKind, "The " + pKind + " name is missing");
            return false;
        }
        if (pName.indexOf(':') >= 0 || pName.indexOf('/') >= 0 || pName.chars().anyMatch(Character::isISOControl)) {
            pErrors.add(pName, pKind, "Invalid " + pKind + " name: " + pName);
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- deleting

    public boolean delete_user(final String p_user_name, final ErrorFieldList p_error_fields) {
        return change(p_error_fields, "delete_user", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) {
                return remove(pConf.mUsers, p_user_name, "user", pErrors);
            }
        }, p_user_name);
    }

    public boolean delete_group(final String group_name, final ErrorFieldList error_fields) {
        return change(error_fields, "delete_group", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) {
                return remove(pConf.mGroups, group_name, "group", pErrors);
            }
        }, group_name);
    }

    /** Removes the vlink and every setting that names it. */
    public boolean delete_trunk(final int p_id, final ErrorFieldList p_error_fields) {
        return change(p_error_fields, "delete_trunk", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) {
                if (!remove(pConf.mTrunks, p_id, "vlink", pErrors)) {
                    return false;
                }
                final List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
                entries.add(pConf.mNode);
                entries.addAll(pConf.mGroups.values());
                entries.addAll(pConf.mUsers.values());
                for (final UIField field : mCatalogue.fields(Catalogue.USER)) {
                    if (field.mTrunkChoices) {
                        for (final Map<String, String> entry : entries) {
                            if (String.valueOf(p_id).equals(entry.containsKey(field.mId) ? entry.get(field.mId).trim() : null)) {
                                entry.remove(field.mId);
                            }
                        }
                    }
                }
                return true;
            }
        }, p_id);
    }

    private static <K> boolean remove(final Map<K, ?> pMap, final K pKey, final String pKind, final ErrorFieldList pErrors) {
        if (pMap.remove(pKey) == null) {
            pErrors.add(String.valueOf(pKey), pKind, "No " + pKind + " " + pKey + " in the configuration");
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- domain names

    /**
     * Sets whether users log in as DOMAIN\name. With p_update_existing_users the configured users
     * are renamed: given this computer's name as domain, or stripped of their domain.
     */
    public boolean set_domain_name_mode(final boolean p_include_domain, final boolean p_update_existing_users,
            final ErrorFieldList p_error_fields) {
        return change(p_error_fields, "set_domain_name_mode", new Change() {
            @Override
            public boolean apply(final ConfFile pConf, final ErrorFieldList pErrors) throws Exception {
                pConf.mDomainNameMode = p_include_domain;
                if (p_update_existing_users) {
                    for (final String user : new ArrayList<String>(pConf.mUsers.keySet())) {
                        final boolean qualified = user.indexOf('\\') >= 0;
                        final String renamed = p_include_domain && !qualified ? computerName() + "\\" + user
                                : !p_include_domain && qualified ? bareName(user) : user;
                        if (renamed.equals(user)) {
                            continue;
                        }
                        if (pConf.mUsers.containsKey(renamed)) {
                            pErrors.add(user, "user", "Cannot rename " + user + ": " + renamed + " is configured already");
                            continue;
                        }
                        pConf.mUsers.put(renamed, pConf.mUsers.remove(user));
                    }
                }
                return pErrors.isEmpty();
            }
        }, p_include_domain, p_update_existing_users);
    }

    static String bareName(final String pName) {
        return pName.substring(pName.lastIndexOf('\\') + 1);
    }

    private static String computerName() throws IOException {
        final String name = System.getenv("COMPUTERNAME");
        if (name != null && !name.isEmpty()) {
            return name;
        }
        final String host = InetAddress.getLocalHost().getHostName();
        final int dot = host.indexOf('.');
        return (dot > 0 ? host.substring(0, dot) : host).toUpperCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- system checks

    /**
     * Checks the user's system account and login shell (getent passwd, /etc/shells); each problem
     * goes into p_result under the user's name. Nothing to check on Windows.
     */
    public boolean check_user_shells(final String p_name, final HashMap<String, as_user_shell_status> p_result,
            final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "check_user_shells", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                if (!WINDOWS) {
                    final as_user_shell_status status = shellStatus(p_name, new String[1]);
                    if (status != null) {
                        p_result.put(p_name, status);
                    }
                }
                return true;
            }
        }, p_name);
    }

    /**
     * Checks the shells of every configured user against the system's account and shell files;
     * false with one error field per problem.
     */
    public boolean cross_verify_files(final ErrorFieldList p_error_fields) {
        return execute(p_error_fields, "cross_verify_files", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) throws Exception {
                if (WINDOWS) {
                    return true;
                }
                for (final String user : read().mUsers.keySet()) {
                    final String[] shell = new String[1];
                    final as_user_shell_status status = shellStatus(user, shell);
                    if (status == as_user_shell_status.user_not_found) {
                        pErrors.add(user, "user", "User " + user + " has no account on this system");
                    } else if (status == as_user_shell_status.shell_not_found) {
                        pErrors.add(user, "user", "User " + user + ": login shell " + shell[0] + " does not exist");
                    } else if (status == as_user_shell_status.shell_not_listed) {
                        pErrors.add(user, "user", "User " + user + ": login shell " + shell[0] + " is not listed in /etc/shells");
                    }
                }
                return pErrors.isEmpty();
            }
        });
    }

    /** The problem with the user's account or shell, or null; pShell[0] receives the shell. */
    private static as_user_shell_status shellStatus(final String pUser, final String[] pShell) throws IOException {
        final List<String> out = new ArrayList<String>();
        final int rc = exec(out, "getent", "passwd", bareName(pUser));
        if (rc == 2 || (rc == 0 && out.isEmpty())) {
            return as_user_shell_status.user_not_found;
        }
        if (rc != 0) {
            throw new IOException("getent passwd " + pUser + " failed with exit code " + rc);
        }
        final String[] parts = out.get(0).split(":", -1);
        pShell[0] = parts.length > 6 && !parts[6].isEmpty() ? parts[6] : "/bin/sh";
        if (!new File(pShell[0]).canExecute()) {
            return as_user_shell_status.shell_not_found;
        }
        final Set<String> shells = new HashSet<String>();
        final File etcShells = new File("/etc/shells");
        if (etcShells.isFile()) {
            for (final String line : Files.readAllLines(etcShells.toPath(), StandardCharsets.UTF_8)) {
                shells.add(line.trim());
            }
        }
        return shells.contains(pShell[0]) ? null : as_user_shell_status.shell_not_listed;
    }

    /** Runs a program, collecting its output lines; returns its exit code. */
    private static int exec(final List<String> pOut, final String... pCommand) throws IOException {
        final Process process = new ProcessBuilder(pCommand).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                pOut.add(line);
            }
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroy();
                throw new IOException(String.join(" ", pCommand) + " did not finish");
            }
            return process.exitValue();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * Rebuilds the Windows account ids of the configured users. There are none to rebuild on
     * other systems; on Windows this configuration keeps no account ids, so nothing is found.
     */
    public boolean regen_ids(final Vector<String> warnings, final Vector<String> updated_users, final Vector<String> missing_users,
            final ErrorFieldList error_fields) {
        return execute(error_fields, "regen_ids", new Command.Operation() {
            @Override
            public boolean run(final ErrorFieldList pErrors) {
                if (!WINDOWS) {
                    pErrors.add("regen_ids", "system", "Windows account ids exist on Windows only");
                }
                return false;
            }
        });
    }
}
