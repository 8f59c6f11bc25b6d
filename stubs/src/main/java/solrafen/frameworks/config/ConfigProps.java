/*
 * Stand-in for the maker's configuration framework (solrafen.frameworks.config), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.config;

import java.util.Properties;

import solrafen.frameworks.util.ConversionUtils;

/** Typed reads of settings, with defaults for absent or unreadable values (which are logged). */
public final class ConfigProps {

    private ConfigProps() {
    }

    public static int getIntProperty(Properties pProps, String pKey, int pDefault) {
        return ConversionUtils.intFromString(pProps.getProperty(pKey), pDefault, true);
    }

    /** Reads true/yes/on/1 and false/no/off/0, in any case. */
    public static boolean getBoolProperty(Properties pProps, String pKey, boolean pDefault) {
        return ConversionUtils.booleanFromString(pProps.getProperty(pKey), pDefault, true);
    }
}
