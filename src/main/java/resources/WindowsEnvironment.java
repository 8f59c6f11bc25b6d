package resources;

import solrafen.frameworks.util.FileUtils;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class implementing the Environment for Windows platforms.
 * This class is NOT part of the public API, and is private to the "resources" package.
 */
class WindowsEnvironment extends AbstractEnvironment {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsEnvironment.class);

    /**
     * specific binary extension for Windows.
     * @return .exe
     */
    @Override
    protected String getBinaryExtension() {
        return ".exe";
    }

    /**
     * Log file name for Windows.
     * @return log.html
     */
    @Override
    protected String getLogFileName() {
        return "log.html";
    }

    /**
     * For windows, the desktop directory is the file system view's home directory.
     */
    @Override
    protected void initDesktopDirPath() {
        // The home directory path is converted to Unix-style separators.
        setDesktopDirPath(
            FileUtils.toUnixPath(
                FileSystemView.getFileSystemView().getHomeDirectory().getPath()
            )
        );
    }

    /**
     * Uses the default settings directory.
     * @return the full path to the settings directory
     */
    @Override
    protected String initSettingsDirPath() {
        return super.initSettingsDirPath();
    }

    /**
     * Get the User Home Directory.
     * The environment variables %HOMEDRIVE% + %HOMEPATH% are preferred; the "user.home"
     * system property is used if they are not set.
     */
    @Override
    protected void initUserHomeDirPath() {
        /*
         * For testing, the purpose is to emulate and access an isolated environment for
         * the current user.
         */
        if (isTestMode()) {
            // Test mode uses the base implementation instead of the Windows variables.
            super.initUserHomeDirPath();
        }
        /*
         * Else we read HOMEDRIVE + HOMEPATH.
         */
        else {
            final String homeDrive = System.getenv("HOMEDRIVE");
            final String homePath = System.getenv("HOMEPATH");
            // Both variables must be set. For example, "C:" + "\Users\name" is joined, then
            // converted to a Unix-style path.
            if (homeDrive != null && homePath != null) {
                setUserHomeDirPath(FileUtils.toUnixPath(homeDrive + homePath));
            } else {
                // If either variable is missing, the "user.home" property is used as is, and this
                // is logged at debug level.
                final String userHome = System.getProperty("user.home");
                LOGGER.debug("Environment variables HOMEDRIVE and HOMEPATH not found."
                             + "  Using user.home property: " + userHome);
                setUserHomeDirPath(userHome);
            }
        }
    }

    /**
     * Use the USERNAME of Windows.
     */
    @Override
    protected void initUserName() {
        // System.getenv returns null when USERNAME is unset, and that null is passed on.
        setUserName(System.getenv("USERNAME"));
    }

    /**
     * Get the full path to the user settings directory, in order of preference:
     * 1) Environment variable %APPDATA% (i.e.: C:\Users\Username\AppData\Roaming)
     * 2) The user home directory + /Application Data/
     * In test mode, the user home directory is used directly.
     */
    @Override
    protected String initUserSettingsDirPath() {
        // Test mode ignores APPDATA and places settings under the user home directory, which in
        // test mode comes from the base implementation.
        if (isTestMode()) {
            return FileUtils.concat(getUserHomeDirPath(),
                                    new String[]{
                                        "Solrafen",
                                        getProductInfo().getShortName()
                                    });
        }
        final String appData = System.getenv("APPDATA");
        // Without APPDATA, the path falls back to "Application Data" under the user home
        // directory.
        if (appData != null) {
            return FileUtils.concat(appData, new String[]{
                                        "Solrafen",
                                        getProductInfo().getShortName()
                                    });
        } else {
            return FileUtils.concat(getUserHomeDirPath(),
                                    new String[]{
                                        "Application Data",
                                        "Solrafen",
                                        getProductInfo().getShortName()
                                    });
        }
    }
    /**
     * Application specific temp directory under product/var/run.
     * If we cannot create this directory, this falls back to the default temp directory.
     */
    @Override
    protected String initApplicationTempDirPath() {
        // The path is productDir/var/run/asperascp.
        final String tmp = FileUtils.unixPathFromParts(new String[]{
                               Environment.getProductDirPath(),
                               "var", "run", "asperascp"});
        File ftmp = new File(tmp);
        if (!ftmp.isDirectory()) {
            // The result of mkdirs() is ignored. The second isDirectory() check decides, which
            // also covers a directory created concurrently.
            ftmp.mkdirs();
        }
        if (!ftmp.isDirectory()) {
            LOGGER.warn("Cannot find directory " + ftmp + " for temp files"
                        + "under product directory");
            // If the directory is still missing, the base implementation's temp directory is used.
            return super.initApplicationTempDirPath();
        }
        return ftmp.getAbsolutePath();
    }
}
