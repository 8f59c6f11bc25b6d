/*
 * Supplies the Linux values of the environment: no binary extension, an HTML log file name, an
 * install directory found from the classpath, and a user settings directory under the user's home.
 */
package resources;

import solrafen.frameworks.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxEnvironment extends AbstractEnvironment {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxEnvironment.class);

    @Override
    protected String getBinaryExtension() {
        return "";
    }

    @Override
    protected String getLogFileName() {
        return "log.html";
    }

    @Override
    protected void initProductDirPath() throws IOException {
		// The installation directory (not necessarily the working directory) is based on where
		// the "resources" directory exists in the classpath.

    	final Enumeration<URL> en = ClassLoader.getSystemResources("");
        // Scans each classpath root returned for the empty resource name and stops at the first
        // one whose directory is named resources.
        while (en.hasMoreElements()) {
        	File dir = null;
        	
            try {
				dir = new File(en.nextElement().toURI());
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Found on classpath: " + dir.getAbsolutePath());
				}
			} catch (final URISyntaxException e) {
				// A URL that cannot become a URI aborts the whole scan as an IOException.
				throw new IOException(e.getLocalizedMessage());
			}
			
            if (dir.getName().equals("resources")) {
                // The install directory is three levels above that directory: for /a/b/c/resources
                // the chain gives /a/b/c, then /a/b, then the path /a.
                setProductDirPath(FileUtils.toUnixPath(dir.getParentFile().getParentFile().getParent()));
                break;
            }
        }
        
        // With no match, only test mode may go on, using sProductTestPath instead.
        if (getProductDirPath() == null) {
        	if (!isTestMode()) {
        		throw new FileNotFoundException("Installation is missing the lib/resources directory");
        	}
        	setProductDirPath(sProductTestPath);
        }
    }

    @Override
    protected String initUserSettingsDirPath() {
        // The last path part is the product short name lowercased with Locale.US, placed under a
        // hidden directory in the user home.
        return FileUtils.concat(getUserHomeDirPath()
      		, new String[]{".solrafen", getProductInfo().getShortName().toLowerCase(Locale.US)});
    }
}
