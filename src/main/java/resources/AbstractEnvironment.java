/*
 * Locates the installation and user folders, creates missing ones on disk, and exposes the
 * resulting paths, flags, keychain and license through getters, most of which return null or false
 * until init has run. init fixes the order of work. It merges an optional properties file into the
 * system properties, buffers stdout, and resolves the product folder from the class path or from
 * test locations. It then derives folder paths and creates them, starts logging and replays the
 * buffered output, redirects the standard streams, and finally sets file and binary paths, checks
 * writability and loads the license. Two reflective passes act on field names, so the suffixes
 * DirPath, BinaryPath and Path carry behaviour.
 */
package resources;

import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.askeychain.Keychain;
import solrafen.frameworks.askeychain.mocks.MockKeychain;
import solrafen.frameworks.ui.res.ResourceManager;
import solrafen.frameworks.util.ClasspathEnhancer;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ProcessException;
import solrafen.frameworks.util.ProductInfo;
import solrafen.frameworks.util.TimeStampedOutputStream;

import configurator.AscpConfigurator;

import connection.Peer;
import connection.PeerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.xml.sax.SAXException;

/**
 * Instance state is written almost entirely by init, so subclass code that builds on the getters
 * must run after it. The protected init hooks can be overridden to relocate single paths, while
 * init keeps the order in which they are called.
 */
abstract class AbstractEnvironment
{
    // Constants.

    protected static final String ADMIN_LOG_CONF_FILE = "logback-admin.xml";
    protected static final String ASCP_BINARY = "ascp";
    protected static final String SOLRAFEN_USER_DIR_PROP = "solrafen.user.dir";
    protected static final String SOLRAFEN_USER_LOGDIR_PROP = "solrafen.user.logdir";
    protected static final String ASUNPROTECT_BINARY = "asunprotect";
    protected static final String COMPANY_NAME = "Solrafen";
    protected static final String ASUSERDATA_BINARY = "asuserdata";
    protected static final String CONFIGURATOR_BINARY = "asconfigurator";
    protected static final String CONFIGURATOR_FILE = "solrafen.conf";
    /**
     * This name and LOG_CONF_FILE are the user's override log configurations in the user settings
     * folder. The file pass in init leaves them absent when they are missing.
     */
    protected static final String DEBUG_LOG_CONF_FILE = "logback-test.xml";
    protected static final String DEFAULT_UI_CONF_FILE = "user.ui.conf.default";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). setPortFilePath deletes this
     * user's port files last modified longer ago than that.
     */
    protected static final long DELAY_TO_DELETE_PORT_FILE = 24 * 60 * 60 * 1000L;
    protected static final String HOT_FOLDER_CONF_FILE = "sync-conf.xml";
    protected static final String HOT_FOLDER_LOG = "asperasync.log";
    protected static final String HOT_FOLDER_PORT_FILE = "asperasync.port";
    protected static final String LICENSE_FILE = "solrafen-license";
    protected static final String LOG_CONF_FILE = "logback.xml";
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEnvironment.class);
    private static final String MAIL_TEMPLATE_DIR_NAME = "MailTemplates";
    /**
     * Excluded by name from the file-creation pass in init, so a missing legacy file is never
     * created there.
     */
    protected static final String OLD_UI_CONF_FILE = "calsalor.conf";
    /**
     * Suffix of the per-start port file name, built in init as user.millis.PORT_FILE. The file
     * pass skips names ending with it, and setPortFilePath matches it when clearing stale files.
     */
    protected static final String PORT_FILE = "scp.optport";
    protected static final String PRODUCT_INFO_FILE = "product-info.mf";
    protected static final String SCHED_XFERS_FILE = "scheduled-transfers.dat";
    private static final String SSH_KEY_DIR_NAME = "SSHKeys";
    private static final String SYSLOG_MARKER = "syslog";
    private static final String SYSLOG_NAME = "solrafen.frameworks.util.log.Syslog";
    private static final String SSH_KEY_TOKEN_AUTH_DSA = "solrafen_tokenauth_id_dsa";
    private static final String SSH_KEY_TOKEN_AUTH_RSA = "solrafen_tokenauth_id_rsa";
    protected static final String UI_CONF_FILE = "ui.conf";

    // System Properties used by tests.

    protected static final String BASE_DIR_TEST_PROP = "environment.base.tests.dir";
    protected static final String PRODUCT_TEST_PROP = "environment.base.tests.product";
    protected static final String HOME_TEST_PROP = "environment.base.tests.home";

    // Test paths.

    protected String sBaseTest = "temp";
    protected String sAppDataTestPath = "/appdata";
    protected String sHomePathTest = "/home";
    protected String sProductTestPath = "/product";

    // Syslog logger.

    private static final Logger sSystemLog = LoggerFactory.getLogger(SYSLOG_NAME);

    // Variables.

    private String ascpBinaryPath = null;
    /**
     * init's reflective passes go by field name. A non-static String ending in DirPath is created
     * as a folder if missing. One ending in BinaryPath gets the binary extension. Any other name
     * ending in Path is created as an empty file, so renaming a field changes what init does with
     * it.
     */
    private String asUnprotectBinaryPath = null;
    private String configuratorBinaryPath = null;
    private String asuserdataBinaryPath = null;
    private String configuratorFileConf = null;
    /**
     * The annotation value is handed to FileUtils.chmod by init, and only for a folder that init
     * itself creates on a POSIX system; existing folders keep their permissions.
     */
    @DirectoryPermissions("775")
    private String configuratorLangDirPath = null;
    /**
     * Result of the configurator's conf_is_writable check at the end of init; false until then.
     */
    private boolean configuratorWritable = false;
    private String defaultLogConfFilePath = null;
    private String defaultUiConfFilePath = null;
    private String desktopDirPath = null;
    @DirectoryPermissions("775")
    private String etcDirPath = null;
    private String hotFolderConfFilePath = null;
    private boolean hotFolderConfWritable = false;
    private String hotFolderLogPath = null;
    private String hotFolderPortFilePath = null;
    /**
     * Set by init to true only on Windows. When false, the hot folder configuration is marked
     * unwritable without any check.
     */
    private boolean hotFoldersEnabled = false;
    @DirectoryPermissions("775")
    private String hotFolderStatsDirPath = null;
    /**
     * Null until the last step of init. A license whose file failed to load is still set here,
     * with the error only logged.
     */
    private ScpLicense license = null;
    private String licenseFilePath = null;
    @DirectoryPermissions("775")
    private String logDirPath = null;
    private String mApplicationTempDirPath = null;
    @DirectoryPermissions("775")
    private String mailTemplateDirPath = null;
    /**
     * Holds the keychain that withKeychain replaced, while the replacement is active; null
     * otherwise.
     */
    private Keychain mRtKeychain;
    private Keychain mKeychain;
    private String oldUiConfFilePath = null;
    @DirectoryPermissions("775")
    private String portFileDirPath = null;
    private String portFilePath = null;
    @DirectoryPermissions("755")
    private String productDirPath = null;
    private ProductInfo productInfo = null;
    @DirectoryPermissions("775")
    private String settingsDirPath = null;
    @DirectoryPermissions("775")
    private String sshKeyDirPath = null;
    @DirectoryPermissions("775")
    private String sshKeyTokenAuth = null;
    @DirectoryPermissions("775")
    private String sshRsaKeyTokenAuth = null;
    /**
     * Set first in init, because initProductDirPath, initProductInfo and initUserHomeDirPath read
     * this field to choose test locations or tolerate failures.
     */
    private boolean testMode = false;
    private String uiConfFilePath = null;
    private boolean uiConfWritable = false;
    private String userDebugLogConfFilePath = null;
    private String userHomeDirPath = null;
    private String userLogConfFilePath = null;
    private String userLogFilePath = null;
    private String userMailTemplateDirPath = null;
    private String userName = null;
    private String userSchedXfersFilePath = null;
    private String userSettingsDirPath = null;
    /**
     * A stricter value than the 775 used for shared folders; it is applied only if init creates
     * the folder.
     */
    @DirectoryPermissions("700")
    private String userSshKeyDirPath = null;
    private String userUiConfFilePath = null;
    private boolean stdStreamRedirected;

    void initTestEnv()
    {
        // Rewrites the test fields in place by prefixing them with the base, so it is meant to run
        // once per instance. With no properties set, the results are temp, temp/appdata, temp/home
        // and temp/product.
        sBaseTest = System.getProperty(BASE_DIR_TEST_PROP, sBaseTest);
        sAppDataTestPath = sBaseTest + sAppDataTestPath;
        // The home property replaces the whole home path, whereas the product property is appended
        // to the base: a value of /p yields temp/p.
        sHomePathTest = System.getProperty(HOME_TEST_PROP, sBaseTest + sHomePathTest);
        sProductTestPath = sBaseTest + System.getProperty(PRODUCT_TEST_PROP, sProductTestPath);
    }

    /**
     * Looks for a file named by the system property of the same name; by default that name is
     * resolved relative to the working folder. If the file is absent, it falls back to a class
     * path resource of that name, then copies the file's entries into the system properties.
     */
    protected File enhanceSystemProperties(boolean pTestMode) {
        File fprops;

        {
            String fnprops = System.getProperty("asperascp.prop", "asperascp.prop");

            fprops = new File(fnprops);

            System.out.println("asperascp.prop: " + fprops.getAbsolutePath());

            if (!fprops.exists()) {
                try {
                    URL url = AbstractEnvironment.class.getResource("/" + fnprops);

                    if (url != null) {
                        // new File(URI) rejects URIs that are not file URIs, such as a resource
                        // inside a jar. The exception is printed and fprops keeps pointing at the
                        // missing file, so nothing is loaded.
                        fprops = new File(url.toURI());
                    }
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
        }

        // A missing file leaves the system properties untouched.
        if ((fprops != null) && fprops.exists()) {
            Properties props = new Properties();

            try {
                FileInputStream in = null;

                // The stream is closed in finally even when load fails. Close errors are swallowed
                // so they cannot replace a load error.
                try {
                    in = new FileInputStream(fprops);
                    props.load(in);
                }
                finally {
                    if (in != null) {
                        try { in.close(); } catch (Exception e) {}
                    }
                }
            }
            catch (IOException e) {
                // Use stderr because Logger may not be initialized.
                System.err.println(e);
                System.err.println("Unable to load properties: " + fprops.getAbsolutePath());
            }

            // Runs even after a load failure, copying whatever entries were read before it. File
            // values overwrite system properties of the same name, including ones given on the
            // command line.
            for (Object k : props.keySet()) {
                System.setProperty((String) k, props.getProperty((String) k));
            }
        }

        // Called after the merge, so the reset runs with the file's properties in place.
        // loadLanguageFiles calls it again once language jars are on the class path.
        ResourceManager.resetLocaleAndClear();

        // Returned even when it does not exist, so init can log where it looked.
        return fprops;
    }

    /**
     * <p>
     * Find the first existing folder among the provided folders when searching on the class path.
     * </p>
     *
     * @param pFolders Folders.
     *
     * @return If any, a File object for the first existing folder among the list; <code>null</code> otherwise.
     *
     * @throws IOException if an I/O error occurs.
     * @throws IllegalArgumentException if one of the parameters is null or empty.
     */
    private File findFirstOnClasspath(String... pFolders)
            throws IOException
    {
        if ((pFolders == null) || (pFolders.length == 0)) {
            throw new IllegalArgumentException("Need at least one folder name, not: " +
                    ((pFolders == null) ? "null" : "empty"));
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Looking for " + Arrays.toString(pFolders) + " on classpath");
        }
        // Each element is a class path root that resolves the empty resource name. Only the last
        // element of that root's path is compared, so a root ending in bin/classpath matches
        // classpath, but a root inside that folder does not.
        Enumeration<URL> en = ClassLoader.getSystemResources("");
        for (;en.hasMoreElements(); ) {
            File dir = null;
            URL url = en.nextElement();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Url on classpath [" + url + "]");
            }
            try {
                // A root URL that cannot be turned into a URI aborts the whole search with an
                // IOException rather than skipping that root.
                dir = new File(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e.getLocalizedMessage());
            }
            // Roots are scanned in class path order and the names are tried inside each, so the
            // first matching root wins, not the first name. With roots .../resources then
            // .../classpath, asking for (classpath, resources) returns .../resources.
            for (String folder : pFolders) {
                if (dir.getName().equals(folder)) {
                    return dir;
                }
            }
        }

        return null;
    }

    /**
     * Admin log output shares the ordinary log folder; init hands this to LoggerHelper.initLogger.
     */
    protected String getAdminLogDirPath() {
        return getLogDirPath(); //  Use the same than usual log folder.
    }

    /**
     * Returns null until init has set etcDirPath from the product folder.
     */
    protected String getAdminLogConfFile() {
        if (etcDirPath == null) {
            return null;
        }
        return FileUtils.unixPathFromParts(etcDirPath, ADMIN_LOG_CONF_FILE);
    }

    protected String getAscpBinaryPath() {
        return ascpBinaryPath;
    }

    protected String getAsUnprotectBinaryPath() {
        return asUnprotectBinaryPath;
    }

    /**
     * init appends this to each field ending in BinaryPath, unless the path already ends with it.
     * It is called once per such field and must not return null, because endsWith would throw.
     */
    protected abstract String getBinaryExtension();

    protected String getConfiguratorBinaryPath() {
        return configuratorBinaryPath;
    }

    protected String getAsuserdataBinaryPath() {
        return asuserdataBinaryPath;
    }

    protected String getConfiguratorFileConf() {
        return configuratorFileConf;
    }

    protected String getConfiguratorLangDirPath() {
        return configuratorLangDirPath;
    }

    protected String getDefaultLogConfFilePath()
    {
        return defaultLogConfFilePath;
    }

    protected String getDefaultUiConfFilePath() {
        return defaultUiConfFilePath;
    }

    protected String getDesktopDirPath() {
        return desktopDirPath;
    }

    protected String getHotFolderConfFilePath() {
        return hotFolderConfFilePath;
    }

    protected String getHotFolderLogPath() {
        return hotFolderLogPath;
    }

    protected String getHotFolderPortFilePath() {
        return hotFolderPortFilePath;
    }

    protected String getHotFolderStatsDirPath() {
        return hotFolderStatsDirPath;
    }

    /**
     * Null before init. After init it is a mock in test mode, otherwise Keychain.getInstance(),
     * unless withKeychain has swapped it.
     */
    protected Keychain getKeychain() {
        return mKeychain;
    }

    /**
     * Replace keychain implementation and remember old one.
     * Has to be restored by restoreKeychain.
     */
    protected void withKeychain(Keychains.KeychainFactory pFactory) throws Exception {
        // The current keychain is saved before create() runs. If the factory throws, mKeychain is
        // unchanged and restoreKeychain puts back that same instance.
        mRtKeychain = mKeychain;
        mKeychain = pFactory.create();
    }

    /**
     * Restores the old keychain after replacing it temporarily by withKeychain().
     */
    protected void restoreKeychain() {
        // Puts back whatever withKeychain saved; without a prior withKeychain call this sets
        // mKeychain to null.
        mKeychain = mRtKeychain;
        mRtKeychain = null;
    }

    /**
     * @return the current license based on the license file in the installation.
     */
    protected ScpLicense getLicense() {
        return license;
    }

    protected String getLicenseFilePath() {
        return licenseFilePath;
    }

    protected String getLogDirPath() {
        return logDirPath;
    }

    /**
     * init joins this onto the logger folder to form the user log file path, whose parent folder
     * also receives the redirected standard streams.
     */
    protected abstract String getLogFileName();

    protected String getMailTemplateDirPath() {
        return mailTemplateDirPath;
    }

    /**
     * Picks a PDF from the product docs folder. No PDF gives null with a warning, one is returned
     * as is, and with several the license chooses by file name. The returned path uses forward
     * slashes.
     */
    protected String getManualFilePath() {
        String manualDirPath = FileUtils.concat(getProductDirPath(), "docs");
        String manualPath = null;
        File manualDir = new File(manualDirPath);
        File[] files = null;

        // An unreadable or missing folder leaves files null, which falls through to the no-manual
        // case.
        if (manualDir.canRead() && manualDir.isDirectory()) {
            files = manualDir.listFiles();
        }
        // Find the manual to use in the 'docs' folder in the installation.
        // Search for all pdf file in the folder 'docs' from the product
        LinkedList<File> userGuides = new LinkedList<File>();
        if (files != null) {
            // Verify if one or many files are present
            for (File f : files) {
                // Only regular files whose names end in .pdf count. The match is case-sensitive,
                // so MANUAL.PDF is ignored.
                if (f.isFile() && f.getName().matches(".*\\.pdf$")) {
                    userGuides.add(f);
                }
            }
        }
        if (userGuides.size() == 0) { // No manual found
            LOGGER.warn("Manual not found in: " + manualDirPath);
        } else if (userGuides.size() == 1) { // Found one manual
            manualPath = FilenameUtils.separatorsToUnix(userGuides.get(0).getAbsolutePath());
        } else { // Found many manuals
            // The first file in listing order is the fallback; listFiles gives no guaranteed
            // order.
            File manual = userGuides.get(0);
            // Later matches overwrite earlier ones, so the last matching name wins. With several
            // PDFs, getLicense must already be set, which holds only after init has finished.
            for (File f : userGuides) {
                // Select the Connect manual
                if (getLicense().isConnect() &&
                        f.getName().matches(".*ConnectServer.*")) {
                    manual = f;
                    continue;
                }
                // Select the Enterprise manual
                if (!getLicense().isConnect() &&
                        f.getName().matches(".*EnterpriseServer.*")) {
                    manual = f;
                    continue;
                }
            }
            manualPath = FilenameUtils.separatorsToUnix(manual.getAbsolutePath());
        }

        LOGGER.debug("manual file path: " + manualPath);

        return manualPath;
    }

    protected String getOldUiConfFilePath() {
        return oldUiConfFilePath;
    }

    protected String getPortFileDirPath() {
        return portFileDirPath;
    }

    protected String getPortFilePath() {
        return portFilePath;
    }

    protected String getProductDirPath() {
        return productDirPath;
    }

    protected ProductInfo getProductInfo() {
        return productInfo;
    }

    protected String getSettingsDirPath() {
        return settingsDirPath;
    }

    protected String getSshKeyDirPath() {
        return sshKeyDirPath;
    }

    /**
     * Path of a key file under the product var folder. Its name does not end in DirPath, so init's
     * folder pass does not create it.
     */
    public String getSshKeyTokenAuth() {
        return sshKeyTokenAuth;
    }

    public String getSshRsaKeyTokenAuth() {
        return sshRsaKeyTokenAuth;
    }

    protected Logger getSyslogger() {
        return sSystemLog;
    }

    /**
     * MarkerFactory hands back the same marker for the same name, so markers fetched at different
     * times compare equal.
     */
    protected Marker getSyslogMarker() {
        return MarkerFactory.getMarker(SYSLOG_MARKER);
    }

    protected String getUiConfFilePath() {
        return uiConfFilePath;
    }

    protected String getUserDebugLogConfFilePath() {
        return userDebugLogConfFilePath;
    }

    protected String getUserHomeDirPath() {
        return userHomeDirPath;
    }

    protected String getUserLogConfFilePath() {
        return userLogConfFilePath;
    }

    protected String getUserLogFilePath() {
        return userLogFilePath;
    }

    protected String getUserMailTemplateDirPath() {
        return userMailTemplateDirPath;
    }

    protected String getUserName() {
        return userName;
    }

    protected String getUserSchedXfersFilePath() {
        return userSchedXfersFilePath;
    }

    protected String getUserSettingsDirPath() {
        return userSettingsDirPath;
    }

    protected String getUserSshKeyDirPath() {
        return userSshKeyDirPath;
    }

    protected String getUserUiConfFilePath() {
        return userUiConfFilePath;
    }

    /**
     * True only after init has replaced both System.out and System.err with the log files.
     */
    public boolean isStdStreamRedirected() {
        return stdStreamRedirected;
    }

    /**
     * Must finish before any getter is relied on. Each step reads fields set by earlier ones, so
     * reordering breaks paths derived from productDirPath, etcDirPath, settingsDirPath or
     * userSettingsDirPath. In test mode a missing installation or product info is tolerated, and
     * logging is left as it was configured.
     */
    protected void init(boolean testMode)
            throws IOException, SAXException
    {
        // Stored first because several init hooks read the field rather than the parameter.
        this.testMode = testMode;

        if (testMode) {
            LOGGER.info("Initializing for testing");
            initTestEnv();
            LOGGER.info("Product dir path: " + sProductTestPath);
        }

        // Runs before anything else, so the file can set ui.debug and log.startup.level, which are
        // read just below.
        File ascpprops = enhanceSystemProperties(testMode);

        // Boolean.getBoolean is true only when the property holds the text true, ignoring case;
        // any other value, or no value, gives false.
        boolean isUiDebug = Boolean.getBoolean("ui.debug");

        if (!testMode) {
            // Start logging at a sufficient level for startup debugging.
            LoggerHelper.setLoggingLevel(LoggerHelper.LogLevel.getLogLevel(System.getProperty("log.startup.level")));
        }

        // Set System.out to a ByteArrayOutputStream.
        // That will enable us to save the information on stdout
        // and write it later to the log (once the logger initialized).

        ByteArrayOutputStream tmpLogOut = null;

        // If not in test mode, write startup messages to this environment's logger.
        // If we encounter a critical error, we will spit out these messages on stderr.
        if (!testMode && !isUiDebug) {
            // 5000 is only the initial capacity. The buffer grows as needed and holds everything
            // printed to stdout until the logger is ready.
            tmpLogOut = new ByteArrayOutputStream(5000);

            // Replace the stream wrapped by System.out through reflection
            // on the 'out' field of FilterOutputStream.
            try {
                // Swaps the stream inside the existing System.out instead of calling
                // System.setOut, so code holding the old System.out reference also writes into the
                // buffer. If reflection fails, the trace is printed and stdout stays as it was.
                Field f = FilterOutputStream.class.getDeclaredField("out");
                f.setAccessible(true);
                f.set(System.out, tmpLogOut);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            System.out.println("Logging to stdout");
        }

        LOGGER.info("Initializing environment");

        LOGGER.info("Operating system: {} ({})", MiscUtils.getOs(), System.getProperty("os.name"));
        LOGGER.info("Locale: {}", Locale.getDefault());

        // Inform the administrator where we found (or not) the user properties file.
        LOGGER.info("Looked for 'asperascp.prop' at [" + (ascpprops == null ? "" : ascpprops.getAbsolutePath()) + "]");

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("System properties: " + System.getProperties());
        }

        // User name and product folder come first. The port file name and every product-relative
        // path below are built from them, and initProductInfo reads the product folder.
        initUserName();
        initProductDirPath();
        initProductInfo();

        // Kept local and reused near the end to build the binary paths.
        String binDirPath = FileUtils.unixPathFromParts(getProductDirPath(), "bin");
        etcDirPath = FileUtils.unixPathFromParts(getProductDirPath(), "etc");
        configuratorLangDirPath = FileUtils.unixPathFromParts(getProductDirPath(), "share", "lang");

        // Test mode keeps settings under the test tree; otherwise the overridable hook decides, by
        // default the product etc folder.
        settingsDirPath = testMode ? sAppDataTestPath : initSettingsDirPath();
        LOGGER.debug("settings directory path: " + settingsDirPath);
        setHotFolderStatsDirPath(
                FileUtils.unixPathFromParts(getProductDirPath(), "var", "run"));

        mailTemplateDirPath = FileUtils.concat(settingsDirPath, MAIL_TEMPLATE_DIR_NAME);
        LOGGER.debug("mail template directory: " + mailTemplateDirPath);

        setPortFileDirPath(
                FileUtils.unixPathFromParts(getProductDirPath(), "var", "run", "solrafen"));
        // Gives a unique name per start, user.millis.PORT_FILE; for example, user1.1000. followed
        // by PORT_FILE when the clock reads 1000 ms. setPortFilePath also removes this user's
        // stale port files.
        setPortFilePath(
                FileUtils.unixPathFromParts(getPortFileDirPath(),
                        getUserName() + "." + System.currentTimeMillis() + "." + PORT_FILE));

        sshKeyDirPath = FileUtils.concat(settingsDirPath, SSH_KEY_DIR_NAME);
        // Both key files live under the product var folder rather than the settings folder.
        sshKeyTokenAuth = FileUtils.concat(getProductDirPath(), "var", SSH_KEY_TOKEN_AUTH_DSA);
        sshRsaKeyTokenAuth = FileUtils.concat(getProductDirPath(), "var", SSH_KEY_TOKEN_AUTH_RSA);
        LOGGER.debug("ssh key directory: " + sshKeyDirPath);

        // Must come before the .ssh and desktop paths, which are built from the home folder.
        initUserHomeDirPath();

        // Resolved by the subclass hook. The logger folder and the user's log, scheduled-transfer
        // and UI configuration files all sit inside it.
        userSettingsDirPath = initUserSettingsDirPath();

        mApplicationTempDirPath = initApplicationTempDirPath();
        LOGGER.debug("application temp directory: " + mApplicationTempDirPath);

        System.setProperty(SOLRAFEN_USER_DIR_PROP, userSettingsDirPath);
        LOGGER.debug("user's settings directory path: " + userSettingsDirPath);

        userMailTemplateDirPath = FileUtils.concat(userSettingsDirPath, MAIL_TEMPLATE_DIR_NAME);
        LOGGER.debug("user mail template directory: " + userMailTemplateDirPath);

        userSshKeyDirPath = FileUtils.concat(userHomeDirPath, ".ssh");
        LOGGER.debug("user ssh key directory: " + userSshKeyDirPath);

        // Product var/log by default. It also serves as the admin log folder and the parent of the
        // hot folder log.
        logDirPath = initLogDirPath();
        LOGGER.debug("log directory: " + logDirPath);

        // Defaults to the user settings folder, so userSettingsDirPath must already be set.
        String loggerDirPath = initLoggerDirPath();
        System.setProperty(SOLRAFEN_USER_LOGDIR_PROP, loggerDirPath);
        LOGGER.debug("logger directory: " + loggerDirPath);

        // Its parent folder later receives the redirected stdout and stderr files.
        setUserLogFilePath(
                FileUtils.unixPathFromParts(loggerDirPath, getLogFileName()));

        initDesktopDirPath();

        // User log configuration file overrides default log configuration file.
        setUserDebugLogConfFilePath(
                FileUtils.concat(userSettingsDirPath, DEBUG_LOG_CONF_FILE));
        setUserLogConfFilePath(
                FileUtils.concat(userSettingsDirPath, LOG_CONF_FILE));

        // Creates each missing folder whose field name ends in DirPath. Only fields declared in
        // this class are scanned, so subclass fields are not created here. Failures from mkdirs,
        // chmod or reflective access are logged and the loop moves on.
        for (Field field : AbstractEnvironment.class.getDeclaredFields()) {
            try {
                if (field.getName().endsWith("DirPath") &&
                        !Modifier.isStatic(field.getModifiers())) {
                    // The cast holds because every DirPath field declared here is a String; a
                    // non-String field with that suffix would make init throw ClassCastException.
                    String path = (String) field.get(this);

                    // A null here means the step that sets this field was skipped or reordered. It
                    // is logged, not fatal.
                    if (path == null) {
                        LOGGER.error("Uninitialized directory path: " + field.getName());
                    }
                    else {
                        DirectoryPermissions perm = null;
                        try {
                            perm = field.getAnnotation(DirectoryPermissions.class);
                        }
                        catch (Throwable t) {
                            t.printStackTrace(System.err);
                        }
                        String permissions = (perm != null) ? perm.value() : null;

                        File dir = new File(path);

                        // Existing folders are left alone, permissions included; mkdirs also
                        // creates any missing parents.
                        if (!dir.exists()) {
                            LOGGER.info("Creating " + field.getName() + " directory: " + dir.getAbsolutePath());
                            if (!dir.mkdirs()) {
                                LOGGER.error("Failed to create directory: " + dir.getAbsolutePath());
                            }
                            else if ((permissions != null) && MiscUtils.isPosix()) {
                                // Ensure that created folder have the right permission
                                if (LOGGER.isDebugEnabled()) {
                                    if (!dir.isDirectory()) {
                                        LOGGER.warn("Directory does not exist");
                                    }
                                    LOGGER.debug("Setting permission for directory to " + permissions);
                                }
                                // Applied only to the folder just created, not to parents that
                                // mkdirs made along the way.
                                FileUtils.chmod(dir, permissions);
                            }
                        }
                    }
                }
            }
            catch (IllegalAccessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
            catch (FileUtils.FileException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
            catch (ProcessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }

        // Needed now because initLogger reads the default log configuration path; the same value
        // is set again further down.
        initDefaultLogConfFilePath();

        if (!testMode) {
            boolean loggerError = false;

            try {
                // Takes the admin log folder, the product default configuration and the user's two
                // override files. An IOException is printed to stdout, which may still be the
                // buffer, and sets loggerError.
                LoggerHelper.initLogger(getAdminLogDirPath(),
                        getDefaultLogConfFilePath(),
                        getUserLogConfFilePath(),
                        getUserDebugLogConfFilePath());
            }
            catch (IOException e) {
                loggerError = true;
                e.printStackTrace(System.out);
                LOGGER.error(e.getLocalizedMessage(), e);
            }

            // Replays everything printed to stdout since the swap as one info message, now that
            // the logger is configured. On Windows each newline becomes <br>.
            if (tmpLogOut != null) {
                try {
                    String startupInfo = new String(tmpLogOut.toByteArray(), "UTF-8");

                    if (MiscUtils.isWindows()) {
                        startupInfo = startupInfo.replaceAll("\\n", "<br>");
                    }

                    // Now that the Logger is initialized, let's write these log messages to file.
                    LOGGER.info(startupInfo);
                }
                catch (UnsupportedEncodingException e) {
                    LOGGER.error(e.getLocalizedMessage(), e);
                }
            }

            // With ui.debug set, the console streams are kept.
            if (!isUiDebug) {
                LOGGER.debug("Redirecting standard streams.");

                // Read through Environment rather than this instance's getter. Redirection happens
                // only if that file's parent folder exists.
                String logger = Environment.getUserLogFilePath();
                File dirlog = null;
                if (logger != null) {
                    dirlog = new File(logger).getParentFile();
                }

                if (dirlog != null && dirlog.exists()) {
                    try {
                        File fstdout = new File(dirlog, "asperascp_stdout.log");
                        File fstderr = new File(dirlog, "asperascp_stderr.log");

                        boolean append = true;
                        // The cap is 5 × 1024 × 1024 = 5,242,880 bytes. If either file is larger,
                        // both are truncated together: a 6 MB stdout file and a 1 KB stderr file
                        // both start empty.
                        long max = 5 * 1024 * 1024;
                        if ((fstdout.exists() && fstdout.length() > max) ||
                            (fstderr.exists() && fstderr.length() > max)) {
                            append = false;
                        }
                        // Redirect the standard streams to log files.
                        OutputStream fos = new TimeStampedOutputStream(new FileOutputStream(fstdout, append));
                        // Each stream gets its own timestamping wrapper around a file stream. If
                        // opening the stderr file fails after stdout was switched, stdout stays on
                        // its file while the flag stays false.
                        System.setOut(new PrintStream(fos));

                        fos =  new TimeStampedOutputStream(new FileOutputStream(fstderr, append));
                        System.setErr(new PrintStream(fos));

                        stdStreamRedirected = true;

                        System.out.println("Redirected standard streams.");
                        System.err.println("Redirected error stream.");
                        LOGGER.info("Redirected standard streams.");
                        // On a logger failure, the startup text is also written to the new stderr
                        // file so it is not lost.
                        if (loggerError && tmpLogOut != null) {
                            System.err.println(new String(tmpLogOut.toByteArray(), "UTF-8"));
                        }
                    }
                    catch (Exception e) {
                        // So we failed at redirecting stderr/stdout to files.
                        // In that case, at least make a note of that.
                        LOGGER.error("Error while redirecting standard streams: " + e.getLocalizedMessage(), e);
                    }
                }
                else {
                    // Failed to extract the log directory, so can't redirect there.
                    LOGGER.error("Did not found log directory.");
                }
            }
        } else if (new File(getDefaultLogConfFilePath()).isFile()) {
            // Test mode keeps the logging it started with, but has the user's log configuration,
            // so that the preferences can set the logging level.
            File userLogConf = new File(getUserLogConfFilePath());
            // This branch runs only in test mode, and only when the product default log
            // configuration exists. An existing user copy is kept.
            if (!userLogConf.exists()) {
                java.nio.file.Files.copy(new File(getDefaultLogConfFilePath()).toPath(), userLogConf.toPath());
            }
            // Sets the flag directly instead of calling initLogger, leaving the test's own logging
            // setup in place.
            LoggerHelper.sLoggerInitialized = true;
        }
        // Test mode keeps its settings apart: its shared mail templates start as the product's
        // built-in ones.
        File builtInTemplates = new File(etcDirPath, MAIL_TEMPLATE_DIR_NAME);
        // list() gives null when the folder is missing or unreadable, which skips the copy; the
        // folder pass above normally created it.
        String[] testTemplates = new File(mailTemplateDirPath).list();
        // Copies only into an empty folder, so templates already present are not overwritten.
        if (testMode && builtInTemplates.isDirectory() && testTemplates != null && testTemplates.length == 0) {
            org.apache.commons.io.FileUtils.copyDirectory(builtInTemplates, new File(mailTemplateDirPath));
        }

        // Load the language files (Swing UI and Configurator)
        loadLanguageFiles();

        LOGGER.info("java.library.path=" + System.getProperty("java.library.path"));

        // Keychain.
        mKeychain = testMode ? MockKeychain.getInstance() : Keychain.getInstance();

        // Built without extension; the path pass below appends getBinaryExtension.
        setAscpBinaryPath(
                FileUtils.unixPathFromParts(binDirPath, ASCP_BINARY));
        setAsUnprotectBinaryPath(
                FileUtils.unixPathFromParts(binDirPath, ASUNPROTECT_BINARY));
        setConfiguratorBinaryPath(
                FileUtils.unixPathFromParts(binDirPath, CONFIGURATOR_BINARY));
        setAsuserdataBinaryPath(
                FileUtils.unixPathFromParts(binDirPath, ASUSERDATA_BINARY));
        setConfiguratorFileConf(
                FileUtils.unixPathFromParts(etcDirPath, CONFIGURATOR_FILE));
        // Repeats the earlier call, recomputing the same path from etcDirPath.
        initDefaultLogConfFilePath();
        initDefaultUiConfFilePath();
        setHotFolderConfFilePath(
                FileUtils.unixPathFromParts(etcDirPath, HOT_FOLDER_CONF_FILE));
        setHotFolderPortFilePath(
                FileUtils.unixPathFromParts(getProductDirPath(), "var", "run", HOT_FOLDER_PORT_FILE));
        setHotFolderLogPath(
                FileUtils.unixPathFromParts(getLogDirPath(), HOT_FOLDER_LOG));
        setLicenseFilePath(
                FileUtils.unixPathFromParts(etcDirPath, LICENSE_FILE));
        setUiConfFilePath(
                FileUtils.unixPathFromParts(etcDirPath, UI_CONF_FILE));
        initOldUiConfFilePath();
        setUserSchedXfersFilePath(
                FileUtils.unixPathFromParts(getUserSettingsDirPath(), SCHED_XFERS_FILE));
        setUserUiConfFilePath(
                FileUtils.unixPathFromParts(getUserSettingsDirPath(), UI_CONF_FILE));

        // Do a sanity check on the paths that we have.
        for (Field field : AbstractEnvironment.class.getDeclaredFields()) {
            try {
                // Scans every non-static field ending in Path, which also covers the DirPath
                // fields and the test path fields. Binary paths gain the extension. Other missing
                // paths are created as empty files with 664, unless excluded by name below or
                // FileUtils.findTempSaveFileAndRename returns a file.
                if (field.getName().endsWith("Path") &&
                        !Modifier.isStatic(field.getModifiers())) {
                    // Null fields, such as ones a subclass hook left unset, are only logged at
                    // debug level.
                    String path = (String) field.get(this);

                    if (path == null) {
                        LOGGER.debug("Uninitialized path: " + field.getName());
                    }
                    else if (field.getName().endsWith("BinaryPath")) {
                        if (!path.endsWith(getBinaryExtension())) {
                            path += getBinaryExtension();
                            field.set(this, path);
                        }
                    }
                    else { // Regular file fields
                        File file = new File(path);
                        // Existing files are untouched. The excluded names stay absent when
                        // missing, and no file is created when findTempSaveFileAndRename returns
                        // one.
                        if (!file.exists() &&
                                // None of these exist by default
                                !file.getName().equalsIgnoreCase("logback.xml") &&
                                !file.getName().equalsIgnoreCase("logback-test.xml") &&
                                !file.getName().equalsIgnoreCase(OLD_UI_CONF_FILE) &&
                                !file.getName().endsWith(PORT_FILE) &&
                                FileUtils.findTempSaveFileAndRename(file) == null) {
                            try {
                                // A creation failure is logged with both the stored and absolute
                                // path, and the pass continues.
                                FileUtils.createFile(file, "664");
                            }
                            catch (Exception e) {
                                LOGGER.error("Failed to create file " + path
                                        + " [" + file.getAbsolutePath() + "]"
                                        + ": " + e.getLocalizedMessage());
                            }
                        }
                    }
                }
            }
            catch (IllegalAccessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
            catch (IOException e) {
                e.printStackTrace();
                // Ignore
            }
        }

        // Runs after the file pass, which may have just created the user UI file empty;
        // ensureUiConfFile fills an empty one from the defaults.
        ensureUiConfFile(getDefaultUiConfFilePath(), getUserUiConfFilePath());

        setHotFoldersEnabled(MiscUtils.isWindows()); // For now, only enable hot folders on Windows.
        // Writability of the hot folder configuration is checked only when hot folders are
        // enabled; otherwise it is false.
        setHotFolderConfWritable(
                isHotFoldersEnabled() ?
                        FileUtils.canWrite(getHotFolderConfFilePath()) : false);
        setUiConfWritable(
                FileUtils.canWrite(getUiConfFilePath()));
        // The configurator binary path already carries the platform extension here, because the
        // path pass ran first.
        Asconfigurator configurator = new AscpConfigurator(getConfiguratorBinaryPath());
        ErrorFieldList errors = new ErrorFieldList();
        setConfiguratorWritable(
                configurator.conf_is_writable(errors));

        // Only the first reported error is logged, and only at debug level.
        if (errors.size() > 0) {
            LOGGER.debug(errors.get(0).toString());
        }

        license = new ScpLicense(Environment.getProductInfo().getNameAndVersion());
        try {
            // A load failure is only logged, so the license object built from the product name and
            // version is still published.
            license.loadFile(Environment.getLicenseFilePath());
        }
        catch (Exception e) {
            LOGGER.error("Error loading license: " + e.getLocalizedMessage());
        }
    }

    /**
     * Derived from etcDirPath, so it must run after init has set that field.
     */
    protected void initDefaultLogConfFilePath()
    {
        setDefaultLogConfFilePath(
                FileUtils.unixPathFromParts(etcDirPath, LOG_CONF_FILE));
    }

    protected void initDefaultUiConfFilePath() {
        setDefaultUiConfFilePath(FileUtils.unixPathFromParts(etcDirPath, DEFAULT_UI_CONF_FILE));
    }

    /**
     * Depends on the home folder, so initUserHomeDirPath must have run first.
     */
    protected void initDesktopDirPath() {
        setDesktopDirPath(FileUtils.unixPathFromParts(getUserHomeDirPath(), "Desktop"));
    }

    /**
     * Overridable; the default product var/log folder is created by init's folder pass.
     */
    protected String initLogDirPath() {
        return FileUtils.concat(getProductDirPath(), "var", "log");
    }

    protected String initLoggerDirPath() {
        return getUserSettingsDirPath(); // Use the same than user settings folder.
    }

    protected void initOldUiConfFilePath() {
        setOldUiConfFilePath(
                FileUtils.unixPathFromParts(etcDirPath, OLD_UI_CONF_FILE));

    }

    /**
     * Finds the product root from the class path. A folder named classpath sits two levels below
     * the root and one named resources three. For example, /opt/p/bin/classpath gives /opt/p, and
     * /src/p/build/out/resources gives /src/p.
     */
    protected void initProductDirPath()
            throws IOException
    {
        File dir = findFirstOnClasspath("classpath", "resources");

        if (dir != null) {
            if (dir.getName().equals("classpath")) {
                setProductDirPath(FileUtils.toUnixPath(dir.getParentFile().getParent()));
            }
            if (dir.getName().equals("resources")) {
                setProductDirPath(FileUtils.toUnixPath(dir.getParentFile().getParentFile().getParent()));
            }
        }


        // Outside test mode a missing installation is fatal; tests fall back to the test product
        // path.
        if (getProductDirPath() == null) {
            if (!testMode) {
                throw new FileNotFoundException("Installation is missing the bin/classpath directory");
            }

            setProductDirPath(sProductTestPath);
        }
    }

    /**
     * The ProductInfo is published before loading, so the getter returns an object even after a
     * failure. Parse and I/O errors are logged, rethrown outside test mode and swallowed in tests.
     */
    protected void initProductInfo()
            throws SAXException, IOException
    {
        ProductInfo productInfo = new ProductInfo();

        setProductInfo(productInfo);

        try {
            productInfo.load(FileUtils.unixPathFromParts(getProductDirPath(), PRODUCT_INFO_FILE));
        }
        catch (SAXException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            if (!testMode) {
                throw e;
            }
        }
        catch (IOException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            if (!testMode) {
                throw e;
            }
        }
    }

    /**
     * Overridable; the default keeps shared settings in the product etc folder, the same folder as
     * etcDirPath.
     */
    protected String initSettingsDirPath() {
        return FileUtils.concat(getProductDirPath(), "etc");
    }

    protected void initUserHomeDirPath() {
        // Initialize user's home directory path.
        if (testMode) {
            setUserHomeDirPath(sHomePathTest);
        }
        else {
            setUserHomeDirPath(System.getProperty("user.home"));
        }
    }

    protected void initUserName() {
        setUserName(System.getProperty("user.name"));
    }

    /**
     * Subclass hook for the per-user settings folder. The result must not be null, because init
     * passes it to System.setProperty, which rejects null values.
     */
    protected abstract String initUserSettingsDirPath();

    /**
     * Overridable; the default is the JVM temporary folder.
     */
    protected String initApplicationTempDirPath() {
        return System.getProperty("java.io.tmpdir");
    }

    protected boolean isConfiguratorWritable() {
        return configuratorWritable;
    }

    protected boolean isHotFolderConfWritable() {
        return hotFolderConfWritable;
    }

    protected boolean isHotFoldersEnabled() {
        return hotFoldersEnabled;
    }

    protected boolean isTestMode() {
        return testMode;
    }

    protected boolean isUiConfWritable() {
        return uiConfWritable;
    }

    /**
     * Adds each file in the language folder whose name ends in jar, ignoring case, to the class
     * path, then resets ResourceManager. Exceptions are logged and not rethrown.
     */
    protected void loadLanguageFiles() {
        try {
            // Try to get the lang folder from the classpath first.
            File langDir = findFirstOnClasspath("lang");
            // If no path found, try to use the default path.
            if (langDir == null) {
                // The fallback is bin/lang under the product folder, not the share/lang path kept
                // in configuratorLangDirPath.
                String binDirPath = FileUtils.unixPathFromParts(getProductDirPath(), "bin");
                langDir = new File(FileUtils.unixPathFromParts(binDirPath, "lang"));
            }
            if (!langDir.exists()) {
                LOGGER.error("Error: the 'lang' folder for language files does not exist (expected: " + langDir.getAbsolutePath() + ").");
                return;
            }
            if (!langDir.isDirectory()) {
                LOGGER.error("Error: 'lang' is not a directory: language files could not be loaded dynamically");
                return;
            }
            LOGGER.info("Found lang folder: " + langDir.getAbsolutePath());

            File[] jars = langDir.listFiles();
            LOGGER.info("Number of files found in lang: " + jars.length);

            for (File jar : jars) {
                // Locale.US keeps the lower-casing independent of the default locale.
                if (jar.getName().toLowerCase(Locale.US).endsWith("jar")) {
                    ClasspathEnhancer.addFile(jar);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Added on classpath: " + jar.getAbsolutePath());
                    }
                }
            }

            // Reset only after the jars have been added.
            ResourceManager.resetLocaleAndClear();
        }
        catch (Exception e) {
            LOGGER.error("Error loading language files: " + e, e);
        }
    }

    protected void setAscpBinaryPath(String ascpBinaryPath) {
        LOGGER.debug("ascp binary path: " + ascpBinaryPath);
        this.ascpBinaryPath = ascpBinaryPath;
    }

    protected void setAsUnprotectBinaryPath(String asUnprotectBinaryPath) {
        LOGGER.debug("asunprotect binary path: " + asUnprotectBinaryPath);
        this.asUnprotectBinaryPath = asUnprotectBinaryPath;
    }

    protected void setConfiguratorBinaryPath(String configuratorBinaryPath) {
        LOGGER.debug("configurator binary path: " + configuratorBinaryPath);
        this.configuratorBinaryPath = configuratorBinaryPath;
    }

    protected void setAsuserdataBinaryPath(String asuserdataBinaryPath) {
        LOGGER.debug("asuserdata binary path: " + asuserdataBinaryPath);
        this.asuserdataBinaryPath = asuserdataBinaryPath;
    }

    protected void setConfiguratorFileConf(String configuratorFileConf) {
        LOGGER.debug("configurator configuration file: " + configuratorFileConf);
        this.configuratorFileConf = configuratorFileConf;
    }

    protected void setConfiguratorWritable(boolean configuratorWritable) {
        LOGGER.debug("configurator writable: " + configuratorWritable);
        this.configuratorWritable = configuratorWritable;
    }

    protected void setDefaultLogConfFilePath(String pPath)
    {
        LOGGER.debug("default log configuration file path: " + pPath);
        defaultLogConfFilePath = pPath;
    }

    protected void setDefaultUiConfFilePath(String pDefaultUiConfFilePath) {
        LOGGER.debug("default configuration file path: " + pDefaultUiConfFilePath);
        defaultUiConfFilePath = pDefaultUiConfFilePath;
    }

    protected void setDesktopDirPath(String desktopDirPath) {
        LOGGER.debug("desktop directory path: " + desktopDirPath);
        this.desktopDirPath = desktopDirPath;
    }

    protected void setHotFolderConfFilePath(String hotFolderConfFilePath) {
        LOGGER.debug("hot folder configuration file path: " + hotFolderConfFilePath);
        this.hotFolderConfFilePath = hotFolderConfFilePath;
    }

    protected void setHotFolderConfWritable(boolean hotFolderConfWritable) {
        LOGGER.debug("hot folder configuration writable: " + hotFolderConfWritable);
        this.hotFolderConfWritable = hotFolderConfWritable;
    }

    protected void setHotFolderLogPath(String hotFolderLogPath) {
        LOGGER.debug("hot folder log path: " + hotFolderLogPath);
        this.hotFolderLogPath = hotFolderLogPath;
    }

    protected void setHotFolderPortFilePath(String hotFolderPortFilePath) {
        LOGGER.debug("hot folder port file path: " + hotFolderPortFilePath);
        this.hotFolderPortFilePath = hotFolderPortFilePath;
    }

    protected void setHotFoldersEnabled(boolean hotFoldersEnabled) {
        LOGGER.debug("hot folders enabled: " + hotFoldersEnabled);
        this.hotFoldersEnabled = hotFoldersEnabled;
    }

    protected void setHotFolderStatsDirPath(String hotFolderStatsDirPath) {
        LOGGER.debug("hot folder stats directory: " + hotFolderStatsDirPath);
        this.hotFolderStatsDirPath = hotFolderStatsDirPath;
    }

    protected void setLicenseFilePath(String licenseFilePath) {
        LOGGER.debug("license file path: " + licenseFilePath);
        this.licenseFilePath = licenseFilePath;
    }

    protected void setOldUiConfFilePath(String oldUiConfFilePath) {
        LOGGER.debug("old configuration file path: " + oldUiConfFilePath);
        this.oldUiConfFilePath = oldUiConfFilePath;
    }

    protected void setPortFileDirPath(String portFileDirPath) {
        LOGGER.debug("fasp management port file directory: " + portFileDirPath);
        this.portFileDirPath = portFileDirPath;
    }

    /**
     * Get the application temporary directory.
     * @return the directory path.
     */
    protected String getApplicationTempDirPath() {
        return mApplicationTempDirPath;
    }

    /**
     * Before storing the path, deletes this user's port files in the same folder that are older
     * than one day. Any Throwable here is swallowed, so cleanup problems never stop startup.
     */
    protected void setPortFilePath(String portFilePath) {
        LOGGER.debug("fasp management port file path: " + portFilePath);

        // Remove this user's port files older than DELAY_TO_DELETE_PORT_FILE.
        // Keep this non fatal.
        try {
            // Clean the folder content for old port files for this user.
            File portFile = new File(portFilePath).getAbsoluteFile();
            File dir = portFile.getParentFile();
            if (dir.exists()) {
                // Remove the end part
                final String usr = portFile.getName().substring(0, portFile.getName().indexOf('.'));
                final long t0 = System.currentTimeMillis();
                File[] todel = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File p_File) {
                        // Age is checked first. A file qualifies only if it is older than
                        // DELAY_TO_DELETE_PORT_FILE, starts with the prefix and ends with
                        // PORT_FILE.
                        if ((t0 - p_File.lastModified()) > DELAY_TO_DELETE_PORT_FILE) {
                            return p_File.getName().startsWith(usr) && p_File.getName().endsWith(PORT_FILE);
                        }
                        return false;
                    }
                });
                // listFiles returns null on an I/O error, which simply skips deletion.
                if (todel != null) {
                    for (File f : todel) {
                        boolean b = f.delete();
                        LOGGER.debug((b ? "Deleted old port file: " : "Unable to delete old port file: " ) + f);
                    }
                }
            }
        }
        catch (Throwable e) {
            // Keep it empty.
        }

        // Stored even when cleanup failed.
        this.portFilePath = portFilePath;
    }

    protected void setProductDirPath(String productDirPath) {
        LOGGER.debug("product directory path: " + productDirPath);
        this.productDirPath = productDirPath;
    }

    protected void setProductInfo(ProductInfo productInfo)
    {
        this.productInfo = productInfo;
    }

    protected void setUiConfFilePath(String uiConfFilePath) {
        LOGGER.debug("configuration file path: " + uiConfFilePath);
        this.uiConfFilePath = uiConfFilePath;
    }

    protected void setUiConfWritable(boolean uiConfWritable) {
        LOGGER.debug("ui configuration writable: " + uiConfWritable);
        this.uiConfWritable = uiConfWritable;
    }

    protected void setUserDebugLogConfFilePath(String userDebugLogConfFilePath)
    {
        LOGGER.debug("user's debug log configuration file path: " + userDebugLogConfFilePath);
        this.userDebugLogConfFilePath = userDebugLogConfFilePath;
    }

    protected void setUserHomeDirPath(String userHome) {
        LOGGER.debug("user's home directory path: " + userHome);
        this.userHomeDirPath = userHome;
    }

    protected void setUserLogConfFilePath(String userLogConfFilePath)
    {
        LOGGER.debug("user's log configuration file path: " + userLogConfFilePath);
        this.userLogConfFilePath = userLogConfFilePath;
    }

    protected void setUserLogFilePath(String userLogFilePath)
    {
        LOGGER.debug("user's log file path: " + userLogFilePath);
        this.userLogFilePath = userLogFilePath;
    }

    protected void setUserName(String userName) {
        LOGGER.debug("user name: " + userName);
        this.userName = userName;
    }

    protected void setUserSchedXfersFilePath(String userSchedXfersFilePath) {
        LOGGER.debug("user's scheduled transfers file path: " + userSchedXfersFilePath);
        this.userSchedXfersFilePath = userSchedXfersFilePath;
    }

    protected void setUserUiConfFilePath(String userConfFilePath) {
        LOGGER.debug("user's configuration file path: " + userConfFilePath);
        this.userUiConfFilePath = userConfFilePath;
    }

    /**
     * Fills the user's UI configuration from the default one when the user file is empty or
     * missing; File.length is 0 for both. Both paths must be non-empty, or
     * IllegalArgumentException is thrown before any I/O.
     */
    static void ensureUiConfFile(String pDefaultUiConfFilePath, String pUserUiConfFilePath)
    {
        if ((pDefaultUiConfFilePath == null) || (pDefaultUiConfFilePath.length() == 0)) {
            throw new IllegalArgumentException("Bad DefaultUiConfFilePath : " + pDefaultUiConfFilePath);
        }
        if ((pUserUiConfFilePath == null) || (pUserUiConfFilePath.length() == 0)) {
            throw new IllegalArgumentException("Bad UserUiConfFilePath : " + pUserUiConfFilePath);
        }
        File userUiConfFile = new File(pUserUiConfFilePath);
        if (userUiConfFile.length() == 0) {
            LOGGER.info("Found empty configuration file.  Copying default.");
            File uiDefault = new File(pDefaultUiConfFilePath);
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                Properties props = new Properties();
                fis = new FileInputStream(uiDefault);
                props.load(fis);
                // The same Properties object is passed for both arguments. When a first peer
                // exists, it is removed and replaced by its clone(false) copy before the
                // properties are written out.
                PeerManager pmgr = new PeerManager(null, props, props);
                Peer peer = pmgr.getPeer(0);
                if (peer != null) {
                    Peer newPeer = peer.clone(false);
                    pmgr.deletePeer(peer);
                    pmgr.addPeer(newPeer);
                }
                // Opened only after loading and peer handling succeed. A missing default file
                // throws before this point, so the user file stays as it was and only the error is
                // logged.
                fos = new FileOutputStream(userUiConfFile);
                // With a null comment, Properties.store still writes a timestamp comment line
                // before the entries.
                props.store(fos, null);
            }
            catch (IOException e) {
                LOGGER.error("Error copying default configuration file: " + e);
            }
            finally {
                // Both streams are closed independently, and close failures are ignored.
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (Exception e) {
                        // Ignore
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
    }

}
