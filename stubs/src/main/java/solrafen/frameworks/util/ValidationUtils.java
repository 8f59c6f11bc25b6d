/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/** Range checks. */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    /** @return true for a TCP or UDP port number, 1 to 65535. */
    public static boolean isPortValid(int pPort) {
        return pPort >= 1 && pPort <= 65535;
    }

    /** @return true if pLow &lt; pValue &lt; pHigh. */
    public static boolean isBetweenExclusive(int pValue, int pLow, int pHigh) {
        return pValue > pLow && pValue < pHigh;
    }
}
