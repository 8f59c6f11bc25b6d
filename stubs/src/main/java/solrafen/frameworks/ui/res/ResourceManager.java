/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.res), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.res;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messages of one package, read from the bundle {@code <package>.<last segment>RB}, with the
 * framework's common bundle ({@code cancel}, dialog titles, ...) behind it.
 */
public class ResourceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);
    private static final Map<String, ResourceManager> MANAGERS = new ConcurrentHashMap<>();
    private static final String COMMON_BUNDLE = bundleNameForPackage(ResourceManager.class);

    private final String bundleName;
    private final ClassLoader loader;

    private ResourceManager(String pBundleName, ClassLoader pLoader) {
        bundleName = pBundleName;
        loader = pLoader;
    }

    /** The manager of the package of the given class. */
    public static ResourceManager getDefaultResourceManager(Class<?> pClass) {
        String name = bundleNameForPackage(pClass);
        ClassLoader loader = pClass.getClassLoader() != null ? pClass.getClassLoader()
                : ClassLoader.getSystemClassLoader();
        return MANAGERS.computeIfAbsent(name, n -> new ResourceManager(n, loader));
    }

    /** "calsalor.Main" gives "calsalor.calsalorRB". */
    public static String bundleNameForPackage(Class<?> pClass) {
        String pkg = pClass.getPackage() != null ? pClass.getPackage().getName() : "";
        String last = pkg.substring(pkg.lastIndexOf('.') + 1);
        return pkg.isEmpty() ? last + "RB" : pkg + "." + last + "RB";
    }

    /** Forgets every bundle read so far, so that the next lookups read them in the current locale. */
    public static void resetLocaleAndClear() {
        ResourceBundle.clearCache();
        MANAGERS.clear();
    }

    /** The text of the key, or null when neither bundle has it. */
    public String getString(String pKey) {
        return getString(pKey, false);
    }

    /** The text of the key, or null when neither bundle has it; a lenient lookup logs nothing. */
    public String getString(String pKey, boolean pLenient) {
        for (String name : new String[] { bundleName, COMMON_BUNDLE }) {
            ResourceBundle bundle = bundle(name);
            if (bundle != null && bundle.containsKey(pKey)) {
                return bundle.getString(pKey);
            }
        }
        if (!pLenient) {
            LOGGER.debug("No text for key {} in {}", pKey, bundleName);
        }
        return null;
    }

    /** The text of the key with the arguments put in ({@link MessageFormat}), or null. */
    public String getMessage(String pKey, Object... pArgs) {
        String pattern = getString(pKey);
        if (pattern == null) {
            return null;
        }
        return pArgs == null || pArgs.length == 0 ? new MessageFormat(pattern).format(new Object[0])
                : MessageFormat.format(pattern, pArgs);
    }

    /**
     * The key code of a mnemonic entry: a letter ("R") or a key name ("DELETE"); -1 when there is
     * none.
     */
    public Integer getMnemonic(String pKey) {
        String value = getString(pKey);
        if (value == null || value.trim().isEmpty()) {
            return -1;
        }
        value = value.trim();
        if (value.length() == 1) {
            return KeyStroke.getKeyStroke(Character.toUpperCase(value.charAt(0)), 0).getKeyCode();
        }
        KeyStroke stroke = KeyStroke.getKeyStroke(value);
        return stroke == null ? -1 : stroke.getKeyCode();
    }

    private ResourceBundle bundle(String pName) {
        try {
            return ResourceBundleLoader.loadResourceBundle(pName, Locale.getDefault(), loader);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
