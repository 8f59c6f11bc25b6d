/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.unit), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.unit;

import java.math.BigDecimal;

/** Units of transfer rates. */
public enum RateUnitE {
    /** Kilobits per second. */
    KBPS(1),
    /** Megabits per second. */
    MBPS(1000);

    /** The unit rates are shown in unless the user picks another. */
    public static final RateUnitE DEFAULT = MBPS;

    /** How many kilobits per second one of this unit is. */
    private final long mKbps;

    RateUnitE(long pKbps) {
        mKbps = pKbps;
    }

    /** @return the rate, given in one unit, expressed in another: 1500 KBPS is 1.5 MBPS */
    public static double toUnit(double pValue, RateUnitE pFrom, RateUnitE pTo) {
        return pValue * pFrom.mKbps / pTo.mKbps;
    }

    /** @return the converted rate as plain text without needless zeros: "1.5", "45" */
    public static String toUnitAsString(long pValue, RateUnitE pFrom, RateUnitE pTo) {
        final BigDecimal value = BigDecimal.valueOf(pValue).multiply(BigDecimal.valueOf(pFrom.mKbps))
                .divide(BigDecimal.valueOf(pTo.mKbps));
        return value.stripTrailingZeros().toPlainString();
    }
}
