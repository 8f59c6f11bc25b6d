/*
 * Supplies the macOS values of the environment: log and settings locations under Library folders,
 * and default configuration and product info files read from the bundle directory.
 * initProductDirPath must run before the methods that read productBundleDirPath, since only it
 * assigns that field. Outside test mode it then points the product directory at a fixed system
 * location, while the bundle path keeps the location found by the base class.
 */
package resources;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.ProductInfo;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class MacEnvironment extends AbstractEnvironment {
    private static final Logger LOGGER = LoggerFactory.getLogger(MacEnvironment.class);

    /**
     * Null until initProductDirPath runs; it then holds the product directory found by the base
     * class, before that directory is replaced.
     */
    private String productBundleDirPath = null;

    @Override
    protected String getAdminLogDirPath() {
        return FileUtils.concat("/Library", new String[]{"Logs", "Solrafen"});
    }

    @Override
    protected String getBinaryExtension() {
        return "";
    }

    @Override
    protected String getLogFileName() {
        return "scp.log";
    }

    @Override
    protected void initDefaultLogConfFilePath() {
        setDefaultLogConfFilePath(FileUtils.unixPathFromParts(new String[]{productBundleDirPath, "etc"
            , "logback.xml"}));
    }

    @Override
    protected void initDefaultUiConfFilePath() {
        setDefaultUiConfFilePath(
          FileUtils.unixPathFromParts(new String[]{productBundleDirPath, "etc", "user.ui.conf.default"}));
    }

    @Override
    protected String initLogDirPath() {
        return FileUtils.concat(getUserHomeDirPath(), new String[]{"Library", "Logs", "Solrafen"});
    }

    /**
     * The logger directory is the same as the log directory.
     */
    @Override
    protected String initLoggerDirPath() {
        return getLogDirPath();
    }

    @Override
    protected void initOldUiConfFilePath() {
        // First tries a configuration file in a sibling folder of the user settings directory; the
        // base class path is used only when that file does not exist.
        setOldUiConfFilePath(FileUtils.unixPathFromParts(new String[]{getUserSettingsDirPath(), "..", "Scp", "etc"
            , "calsalor.conf"}));
        if (!new File(getOldUiConfFilePath()).exists()) {
            // try the common initialization
            super.initOldUiConfFilePath();
        }
    }

    @Override
    protected void initProductDirPath() throws IOException {
        super.initProductDirPath();
        productBundleDirPath = getProductDirPath();
        // Outside test mode the product directory becomes /Library/Solrafen, while the bundle path
        // keeps the classpath location.
        if (!isTestMode()) {
            setProductDirPath("/Library/Solrafen");
        }
    }

    @Override
    protected void initProductInfo() throws SAXException, IOException {
        final ProductInfo productInfo = new ProductInfo();
        // The ProductInfo object is registered before loading, so in test mode a failed load still
        // leaves that object in place.
        setProductInfo(productInfo);
        try {
            productInfo.load(FileUtils.unixPathFromParts(new String[]{productBundleDirPath, "product-info.mf"}));
        } catch (SAXException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            // Parse and read errors are logged and rethrown, except in test mode, where they are
            // only logged.
            if (!isTestMode()) {
                throw e;
            }
        } catch (IOException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            if (!isTestMode()) {
                throw e;
            }
        }
    }

    @Override
    protected String initSettingsDirPath() {
        return super.initSettingsDirPath();
    }

    @Override
    protected String initUserSettingsDirPath() {
        return FileUtils.concat(getUserHomeDirPath(),
          new String[]{"Library", "Application Support", "Solrafen", getProductInfo().getShortName()});
    }
}
