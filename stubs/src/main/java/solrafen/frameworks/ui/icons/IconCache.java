/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.icons), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.icons;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Icons read from the class path once and kept. */
public class IconCache {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(IconCache.class);

    /** The icons read so far, by path. */
    private final Map<String, Icon> mIcons = new ConcurrentHashMap<String, Icon>();

    /**
     * The icon of an image on the class path, read on the first call.
     * @param pPath the image's path from the class-path root, e.g. {@code toolbarAdd.png}
     * @return the icon, or null when there is no such image (logged)
     */
    public Icon getIcon(final String pPath) {
        Icon icon = mIcons.get(pPath);
        if (icon == null) {
            String path = pPath.startsWith("/") ? pPath.substring(1) : pPath;
            ClassLoader loader = IconCache.class.getClassLoader();
            URL url = loader == null ? ClassLoader.getSystemResource(path) : loader.getResource(path);
            if (url == null) {
                LOGGER.warn("No icon image " + pPath);
                return null;
            }
            icon = new ImageIcon(url);
            mIcons.put(pPath, icon);
        }
        return icon;
    }
}
