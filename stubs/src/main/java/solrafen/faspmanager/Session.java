/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Base of the sessions the manager runs.
 */
public abstract class Session {

    /** The life of a session: IDLE, then CONNECTING ... TRANSFERRING, then FINISHED, FAILED or CANCELED. */
    public enum State {
        IDLE, CONNECTING, AUTHENTICATING, STARTING, TRANSFERRING, CANCELING, CANCELED, FAILED, FINISHED
    }

    private static volatile int sMaxRateHistoryPoints = 1000;

    /** How many rate samples (one a second) a session keeps. */
    public static void setMaxRateHistoryPoints(int pPoints) {
        sMaxRateHistoryPoints = pPoints;
    }

    static int getMaxRateHistoryPoints() {
        return sMaxRateHistoryPoints;
    }
}
