/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/** Facts about the runtime and file systems. */
public final class EnvUtils {

    private EnvUtils() {
    }

    /** @return the major version of the running Java, e.g. 17. */
    public static int jreVersion() {
        return Runtime.version().feature();
    }

    /**
     * @return false for the file systems of Windows and Mac, which ignore case by default; true for
     *         any other system.
     */
    public static boolean isCaseSensitiveFileSystem(MiscUtils.Os pOs) {
        return pOs != MiscUtils.Os.WINDOWS && pOs != MiscUtils.Os.MAC;
    }
}
