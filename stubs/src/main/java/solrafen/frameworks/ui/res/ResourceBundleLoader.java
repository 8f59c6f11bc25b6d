/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.res), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.res;

import java.util.Locale;
import java.util.ResourceBundle;

/** Loads the message bundles of the program and of the language jars. */
public final class ResourceBundleLoader {

    private ResourceBundleLoader() {
    }

    /** @throws java.util.MissingResourceException when there is no such bundle */
    public static ResourceBundle loadResourceBundle(String pName, Locale pLocale, ClassLoader pLoader) {
        return ResourceBundle.getBundle(pName, pLocale, pLoader);
    }
}
