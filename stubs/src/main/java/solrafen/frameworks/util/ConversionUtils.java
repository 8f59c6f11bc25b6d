/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lenient conversions from text. Each returns the given default for a null, empty or unreadable
 * text; the boolean parameter of the three-argument forms tells whether an unreadable (non-empty)
 * text is logged.
 */
public final class ConversionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConversionUtils.class);

    private ConversionUtils() {
    }

    private static String clean(String pValue) {
        return (pValue == null) ? "" : pValue.trim();
    }

    private static void logBad(String pValue, String pType, Object pDefault) {
        LOGGER.warn("Cannot read \"" + pValue + "\" as " + pType + ", using " + pDefault);
    }

    public static int intFromString(String pValue, int pDefault) {
        return intFromString(pValue, pDefault, false);
    }

    public static int intFromString(String pValue, int pDefault, boolean pLogErrors) {
        String s = clean(pValue);
        if (s.isEmpty()) {
            return pDefault;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            if (pLogErrors) {
                logBad(pValue, "an integer", pDefault);
            }
            return pDefault;
        }
    }

    public static long longFromString(String pValue, long pDefault) {
        return longFromString(pValue, pDefault, false);
    }

    public static long longFromString(String pValue, long pDefault, boolean pLogErrors) {
        String s = clean(pValue);
        if (s.isEmpty()) {
            return pDefault;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            if (pLogErrors) {
                logBad(pValue, "a long integer", pDefault);
            }
            return pDefault;
        }
    }

    public static double doubleFromString(String pValue, double pDefault) {
        return doubleFromString(pValue, pDefault, false);
    }

    public static double doubleFromString(String pValue, double pDefault, boolean pLogErrors) {
        String s = clean(pValue);
        if (s.isEmpty()) {
            return pDefault;
        }
        try {
            double d = Double.parseDouble(s);
            if (Double.isNaN(d)) {
                throw new NumberFormatException(s);
            }
            return d;
        } catch (NumberFormatException e) {
            if (pLogErrors) {
                logBad(pValue, "a number", pDefault);
            }
            return pDefault;
        }
    }

    public static boolean booleanFromString(String pValue, boolean pDefault) {
        return booleanFromString(pValue, pDefault, false);
    }

    /** Reads true/yes/on/1 and false/no/off/0, in any case. */
    public static boolean booleanFromString(String pValue, boolean pDefault, boolean pLogErrors) {
        String s = clean(pValue).toLowerCase(Locale.US);
        switch (s) {
            case "true": case "yes": case "on": case "1":
                return true;
            case "false": case "no": case "off": case "0":
                return false;
            case "":
                return pDefault;
            default:
                if (pLogErrors) {
                    logBad(pValue, "a boolean", pDefault);
                }
                return pDefault;
        }
    }

    /** As {@link #booleanFromString(String, boolean, boolean)} with default false, logging errors. */
    public static boolean toBooleanLogErrors(String pValue) {
        return booleanFromString(pValue, false, true);
    }

    public static boolean toBooleanLogErrors(String pValue, boolean pDefault) {
        return booleanFromString(pValue, pDefault, true);
    }

    public static int toIntLogErrors(String pValue, int pDefault) {
        return intFromString(pValue, pDefault, true);
    }

    /**
     * @return the constant of pClass named pValue (case ignored), or pDefault, logging an unknown
     *         name.
     */
    public static <E extends Enum<E>> E toEnumL(Class<E> pClass, String pValue, E pDefault) {
        String s = clean(pValue);
        if (s.isEmpty()) {
            return pDefault;
        }
        for (E e : pClass.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(s)) {
                return e;
            }
        }
        logBad(pValue, pClass.getSimpleName(), pDefault);
        return pDefault;
    }

    /** @return the names of pFiles; an empty array for null. */
    public static String[] nameStringsFromFiles(File[] pFiles) {
        if (pFiles == null) {
            return new String[0];
        }
        String[] names = new String[pFiles.length];
        for (int i = 0; i < pFiles.length; i++) {
            names[i] = pFiles[i].getName();
        }
        return names;
    }
}
