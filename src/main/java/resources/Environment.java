package resources;

import solrafen.frameworks.askeychain.Keychain;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ProductInfo;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Environment provides access to different elements of the Solrafen ecosystem,
 * such as the Solrafen User Home, the location of the Solrafen binaries, the
 * configuration files, where is the Keychain to be used, ...
 */
public final class Environment {

    public static final String ENCRYPTED_FILE_EXTENSION = ".solrafen-env";
    /* Field for identifying solrafen keys in the OS ssh agent */
    public static final String SOLRAFEN_SSH_KEY_TOKEN_AUTH_PREFIX = "solrafen_tokenauth_id_";
    /**
     * Built on first use by getEnvironment and cleared only by resetEnvironment. Every static
     * accessor below delegates to it.
     */
    private static AbstractEnvironment environment = null;
    private static final Logger LOGGER = LoggerFactory.getLogger(Environment.class);
    public final static String sshTokenPassphrase = "<ssh-token-passphrase>";

    
    /*--------------------------------------------------
     * Static Methods
     *-------------------------------------------------- */

    public static Marker getSyslogMarker() {
        // The first call to any accessor picks the platform implementation, and later calls reuse
        // it.
        return getEnvironment().getSyslogMarker();
    }

    public static Logger getSyslogger() {
        return getEnvironment().getSyslogger();
    }

    /**
     * @return the fully qualified path to the admin log directory
     */
    public static String getAdminLogDirPath() {
        return getEnvironment().getAdminLogDirPath();
    }

    /**
     * @return the fully qualified path to the admin log conf file
     */
    public static String getAdminLogConfFile() {
        return getEnvironment().getAdminLogConfFile();
    }

    /**
     * @return the fully qualified path to ascp
     */
    public static String getAscpBinaryPath() {
        return getEnvironment().getAscpBinaryPath();
    }

    /**
     * @return the fully qualified path to asunprotect
     */
    public static String getAsUnprotectBinaryPath() {
        return getEnvironment().getAsUnprotectBinaryPath();
    }

    /**
     * @return the fully qualified path to the configurator
     */
    public static String getConfiguratorBinaryPath() {
        return getEnvironment().getConfiguratorBinaryPath();
    }

    public static String getAsuserdataBinaryPath() {
        return getEnvironment().getAsuserdataBinaryPath();
    }

    /**
     * @return the fully qualified path to the configurator conf file
     */
    public static String getConfiguratorFileConf() {
        return getEnvironment().getConfiguratorFileConf();
    }

    /**
     * @return the fully qualified path to the configurator language directory
     */
    public static String getConfiguratorLangDirPath() {
        return getEnvironment().getConfiguratorLangDirPath();
    }

    /**
     * @return the fully qualified path to the desktop directory
     */
    public static String getDesktopDirPath() {
        return getEnvironment().getDesktopDirPath();
    }

    public static String getApplicationTempDirPath() {
        return getEnvironment().getApplicationTempDirPath();
    }

    /**
     * Returns the actual implementation of the {@link AbstractEnvironment}
     * according to which system this method is run from.
     * <p>
     * If the system if Windows, an instance of {@link WindowsEnvironment} is
     * returned.
     * <p>
     * If the system is Mac, an instance of {@link MacEnvironment} is returned.
     * <p>
     * If the system is Linux, an instance of {@link LinuxEnvironment} is
     * returned.
     *
     * @return an instance of the actual {@link AbstractEnvironment} based on
     * which system this method is run from
     */
    private static AbstractEnvironment getEnvironment() {
        if (environment == null) {
            // Lazy initialization of the
            // environment

            if (MiscUtils.isWindows()) {
                environment = new WindowsEnvironment();
            } else if (MiscUtils.isMac()) {
                environment = new MacEnvironment();
            } else if (MiscUtils.isLinux()) {
                environment = new LinuxEnvironment();
            } else {
                // Any other OS leaves environment null and returns that null, so the next call
                // tries detection again. With assertions enabled, this throws AssertionError
                // instead.
                assert (false);
            }
        }
        return environment;
    }

    /**
     * Package-private. The next accessor call detects the OS again and builds a new instance,
     * dropping any state the old one held.
     */
    static void resetEnvironment() {
        environment = null;
    }

    /**
     * Returns the path to the {@code hot_folder.conf} path
     *
     * @return path to the {@code hot_folder.conf} path
     */
    public static String getHotFolderConfFilePath() {
        return getEnvironment().getHotFolderConfFilePath();
    }

    /**
     * Returns the path to the hot folder log {@code hot_folder.log}
     *
     * @return path to the hot folder log {@code hot_folder.log}
     */
    public static String getHotFolderLogPath() {
        return getEnvironment().getHotFolderLogPath();
    }

    /**
     * Returns the path to the {@code hot_folder.port} file
     *
     * @return path to the {@code hot_folder.port}
     */
    public static String getHotFolderPortFilePath() {
        return getEnvironment().getHotFolderPortFilePath();
    }

    /**
     * Returns the path to the hot folder stats directory.
     */
    public static String getHotFolderStatsDirPath() {
        return getEnvironment().getHotFolderStatsDirPath();
    }

    /**
     * Returns this Solrafen installation's {@link ScpLicense} object, that holds
     * the properties in the {@code ascp.lic} file
     *
     * @return an instance of {@link ScpLicense}, that contains all of the
     * properties in {@code ascp.lic}
     */
    public static ScpLicense getLicense() {
        return getEnvironment().getLicense();
    }

    /**
     * Returns the path to the {@code ascp.lic} file
     *
     * @return path to the {@code ascp.lic} file
     */
    public static String getLicenseFilePath() {
        return getEnvironment().getLicenseFilePath();
    }

    /**
     * Returns the path to the default log conf file
     *
     * @return path to the default log conf file
     */
    public static String getDefaultLogConfFilePath() {
        return getEnvironment().getDefaultLogConfFilePath();
    }

    /**
     * Returns the path to the default user interface conf file
     *
     * @return path to the default user interface conf file
     */
    public static String getDefaultUiConfFilePath() {
        return getEnvironment().getDefaultUiConfFilePath();
    }

    public static Keychain getKeychain() {
        return getEnvironment().getKeychain();
    }

    /**
     * Sets the keychain to the one created by the provided factory.
     *
     * @param pKeychainFactory Keychain factory that will create the Keychain to use.
     * @throws Exception if the keychain cannot be created.
     */
    public static void withKeychain(Keychains.KeychainFactory pKeychainFactory) throws Exception {
        // This acts on the current platform instance. Pair it with restoreKeychain to go back to
        // the default keychain.
        getEnvironment().withKeychain(pKeychainFactory);
    }

    /**
     * Restore Keychain to the default Keychain. See
     * {@link Environment#withKeychain(Keychains.KeychainFactory)} for more information.
     */
    public static void restoreKeychain() {
        getEnvironment().restoreKeychain();
    }

    /**
     * Returns the path to the log directory.
     *
     * @return the path to the log directory
     */
    public static String getLogDirPath() {
        return getEnvironment().getLogDirPath();
    }

    /**
     * Get the path to system's mail template directory
     *
     * @return The path to alert mail templates
     */
    public static String getMailTemplateDirPath() {
        return getEnvironment().getMailTemplateDirPath();
    }

    /**
     * Returns the path to the file holding the manual
     *
     * @return path to the manual file
     */
    public static String getManualFilePath() {
        return getEnvironment().getManualFilePath();
    }

    /**
     * Returns the path to the old UI conf file
     *
     * @return path to the old UI conf file
     */
    public static String getOldUiConfFilePath() {
        return getEnvironment().getOldUiConfFilePath();
    }

    /**
     * Returns the path to the directory holding the port file
     *
     * @return path to the directory holding the port file
     */
    public static String getPortFileDirPath() {
        return getEnvironment().getPortFileDirPath();
    }

    /**
     * Returns the path to the port file
     *
     * @return path to the port file
     */
    public static String getPortFilePath() {
        return getEnvironment().getPortFilePath();
    }

    /**
     * Returns the path to the root Solrafen directory which is also known as
     * {@code <Solrafen Home>}
     *
     * @return path to the root Solrafen directory
     */
    public static String getProductDirPath() {
        return getEnvironment().getProductDirPath();
    }

    /**
     * Returns {@code true} if the product short name indicates we are
     * running as a client.
     *
     * @return {@code true} if the product short name contains "client",
     * {@code false} otherwise or if the product info cannot be read.
     */
    public static boolean isClient() {
        try {
            // Locale.US keeps the lowercasing independent of the default locale. Under a Turkish
            // locale, for example, 'I' would become a dotless i and the match below would fail.
            String shortName = Environment.getProductInfo().getShortName().toLowerCase(Locale.US);
            // This is a substring match, so any short name containing "client" in any case counts.
            return (shortName.indexOf("client") >= 0);
        } catch (Exception e) {
            LOGGER.warn("Error reading product info: " + e);
            return false;
        }
    }

    /**
     * Returns the system wide product information such as the product name,
     * built number and build date.
     *
     * @return Product and build information
     */
    public static ProductInfo getProductInfo() {
        return getEnvironment().getProductInfo();
    }

    /**
     * Returns the path to the sys settings directory
     *
     * @return path to the sys settings directory
     */
    public static String getSettingsDirPath() {
        return getEnvironment().getSettingsDirPath();
    }

    /**
     * Returns the path to the directory holding Solrafen's ssh keys
     *
     * @return path to the directory holding Solrafen's ssh keys
     */
    public static String getSshKeyDirPath() {
        return getEnvironment().getSshKeyDirPath();
    }

    /**
     * Returns the path to the default Solrafen private key for token auth.
     *
     * @return the path to the default Solrafen private key for token auth
     * @see Environment#getSshRsaKeyTokenAuth()
     */
    public static String getSshKeyTokenAuth() {
        return getEnvironment().getSshKeyTokenAuth();
    }

    /**
     * Returns the path to the default Solrafen rsa private key for token auth.
     *
     * @return the path to the default Solrafen rsa private key for token auth.
     */
    public static String getSshRsaKeyTokenAuth() {
        return getEnvironment().getSshRsaKeyTokenAuth();
    }

    /**
     * Returns the path to the UI conf file
     *
     * @return path to the UI conf file
     */
    public static String getUiConfFilePath() {
        return getEnvironment().getUiConfFilePath();
    }

    /**
     * Returns the path to the user debug log conf file
     *
     * @return path to the user debug log conf file
     */
    public static String getUserDebugLogConfFilePath() {
        return getEnvironment().getUserDebugLogConfFilePath();
    }

    /**
     * Returns this user's Solrafen home directory.
     *
     * @return path to this user's Solrafen home directory
     */
    public static String getUserHomeDirPath() {
        return getEnvironment().getUserHomeDirPath();
    }

    /**
     * Returns the path to the user log conf file
     *
     * @return path to the user log conf file
     */
    public static String getUserLogConfFilePath() {
        return getEnvironment().getUserLogConfFilePath();
    }

    /**
     * Returns the path to the user log file
     *
     * @return path to the user log file
     */
    public static String getUserLogFilePath() {
        return getEnvironment().getUserLogFilePath();
    }

    /**
     * Returns the path to the user's mail template directory
     *
     * @return path to the user's mail template directory
     */
    public static String getUserMailTemplateDirPath() {
        return getEnvironment().getUserMailTemplateDirPath();
    }

    /**
     * Returns this Solrafen installation's user name
     *
     * @return the user name of this Solrafen installation
     */
    public static String getUserName() {
        return getEnvironment().getUserName();
    }

    /**
     * Returns the path to the user's scheduled transfers file
     *
     * @return path to the user's scheduled transfers file
     */
    public static String getUserSchedXfersFilePath() {
        return getEnvironment().getUserSchedXfersFilePath();
    }

    /**
     * Returns the root directory of this Solrafen installation's user settings
     *
     * @return the path to the root directory of user settings
     */
    public static String getUserSettingsDirPath() {
        return getEnvironment().getUserSettingsDirPath();
    }

    /**
     * Returns the path to the Solrafen's user private ssh keys
     *
     * @return path to the Solrafen's user private ssh keys
     */
    public static String getUserSshKeyDirPath() {
        return getEnvironment().getUserSshKeyDirPath();
    }

    /**
     * Returns the path to the user interface conf file
     *
     * @return path to the user interface conf file
     */
    public static String getUserUiConfFilePath() {
        return getEnvironment().getUserUiConfFilePath();
    }

    /**
     * Init the environment. This method calls
     * {@link AbstractEnvironment#init(boolean)} with the test mode
     * set to {@code false}.
     *
     * @throws java.lang.Exception
     */
    public static void init() throws Exception {
        getEnvironment().init(false);
    }

    /**
     * Init the environment. See {@link Environment#init()}.
     *
     * @param pTestMode {@code true} if this method is called from one of the
     * test cases.
     */
    public static void init(boolean pTestMode) throws Exception {
        getEnvironment().init(pTestMode);
    }

    /**
     * Returns {@code true} if configurator configuration files are
     * writable/editable and {@code false} otherwise. This method is similar to
     * {@link Environment#isUiConfWritable()} plus the configurator itself
     * being writable.
     *
     * @return {@code true} if configurator configuration files are writable
     * /editable and {@code false} otherwise
     */
    public static boolean isConfiguratorWritable() {
        // Both flags must hold, because a writable configurator alone is not enough.
        return Environment.getEnvironment().isConfiguratorWritable()
                && Environment.getEnvironment().isUiConfWritable();
    }

    /**
     * Returns {@code true} if the connection file is writable
     *
     * @return {@code true} if the connection file is writable
     */
    public static boolean isConnWritable() {

        // Writable only when the UI conf is writable, the license allows shared connections, and
        // either the hot folder conf is writable or hot folders are off. With hot folders
        // disabled, a read-only hot_folder.conf does not block writing.
        return Environment.isUiConfWritable()
                && (Environment.isHotFolderConfWritable()
                || !Environment.isHotFoldersEnabled())
                && Environment.getLicense().isSharedConn();

    }

    /**
     * Returns {@code true} if this {@code hot_folder.conf} file is
     * writable/editable and {@code false} otherwise.
     *
     * @return {@code true} if this {@code hot_folder.conf} file is
     * writable/editable and {@code false} otherwise.
     */
    public static boolean isHotFolderConfWritable() {
        return Environment.getEnvironment().isHotFolderConfWritable();
    }

    /**
     * @return true if hot folders are enabled, false otherwise.
     */
    public static boolean isHotFoldersEnabled() {
        return getEnvironment().isHotFoldersEnabled();
    }

    /**
     * Returns {@code true} if the environment runs in test mode
     *
     * @return {@code true} if the environment runs in test mode
     */
    public static boolean isTestMode() {
        return Environment.getEnvironment().isTestMode();
    }

    /**
     * Returns {@code true} if configuration files are writable/editable and
     * {@code false} otherwise
     *
     * @return Returns {@code true} if configuration files are
     * writable/editable and {@code false} otherwise
     */
    public static boolean isUiConfWritable() {
        return Environment.getEnvironment().isUiConfWritable();
    }

    /**
     * Returns true if the standard streams are redirected.
     */
    public static boolean isStdStreamRedirected() {
        return getEnvironment().isStdStreamRedirected();
    }
}
