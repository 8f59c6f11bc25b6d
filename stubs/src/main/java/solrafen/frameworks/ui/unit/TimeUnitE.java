/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.unit), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.unit;

/** Units of time intervals. */
public enum TimeUnitE {
    SECONDS(1), MINUTES(60), HOURS(3600);

    private final long mSeconds;

    TimeUnitE(long pSeconds) {
        mSeconds = pSeconds;
    }

    /** @return the interval, given in the unit, in seconds: 2 MINUTES is 120 */
    public static long secondsFromUnit(long pValue, TimeUnitE pUnit) {
        return pValue * pUnit.mSeconds;
    }

    /** @return the interval, given in seconds, in whole units (rounded down): 150 s is 2 MINUTES */
    public static long secondsToUnit(long pSeconds, TimeUnitE pUnit) {
        return pSeconds / pUnit.mSeconds;
    }
}
