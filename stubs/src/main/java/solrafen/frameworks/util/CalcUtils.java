/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/** Small calculations. */
public final class CalcUtils {

    /** The golden ratio. */
    public static final double GOLDEN_RATIO = (1.0 + Math.sqrt(5.0)) / 2.0;

    private CalcUtils() {
    }

    /**
     * @return the larger part of a golden-ratio pair whose smaller part is pValue, rounded, e.g.
     *         100 gives 162.
     */
    public static int goldenRatioLarge(int pValue) {
        return (int) Math.round(pValue * GOLDEN_RATIO);
    }
}
