/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.util.Locale;

/** Operating-system checks and small helpers. */
public final class MiscUtils {

    /** The operating systems the program tells apart. */
    public enum Os {
        WINDOWS, LINUX, MAC, UNKNOWN;

        /** "Windows 10", "windows", "Linux", "Mac OS X", "darwin"...; UNKNOWN for anything else. */
        public static Os fromString(String pName) {
            if (pName == null) {
                return UNKNOWN;
            }
            String name = pName.trim().toLowerCase(Locale.US);
            if (name.startsWith("win")) {
                return WINDOWS;
            }
            if (name.startsWith("mac") || name.startsWith("darwin") || name.startsWith("os x")) {
                return MAC;
            }
            if (name.startsWith("linux")) {
                return LINUX;
            }
            return UNKNOWN;
        }
    }

    private static final Os OS = Os.fromString(System.getProperty("os.name"));

    private MiscUtils() {
    }

    /** The operating system this program runs on. */
    public static Os getOs() {
        return OS;
    }

    public static boolean isWindows() {
        return OS == Os.WINDOWS;
    }

    public static boolean isMac() {
        return OS == Os.MAC;
    }

    public static boolean isLinux() {
        return OS == Os.LINUX;
    }

    /** Any system with POSIX files and permissions, i.e. anything but Windows. */
    public static boolean isPosix() {
        return OS != Os.WINDOWS;
    }
}
