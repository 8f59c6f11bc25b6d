/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Base of what a session reports about one unit it moves.
 */
public abstract class TransferUnitInfo {

    /** STOPPED: waiting or interrupted; TRANSFERRING; FINISHED (also when skipped); FAILED. */
    public enum State {
        STOPPED, TRANSFERRING, FINISHED, FAILED
    }

    private volatile State mState = State.STOPPED;

    public State getState() {
        return mState;
    }

    public void setState(State pState) {
        mState = pState;
    }
}
