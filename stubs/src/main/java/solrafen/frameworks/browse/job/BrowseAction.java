/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse.job;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * One asynchronous browse operation (copy, move...) on its sources and target, with its state and
 * outcome.
 * 
 * @param <T> the type of the result.
 */
public class BrowseAction<T> {

    /** Life cycle of an action. */
    public enum State {
        PENDING, RUNNING, COMPLETED, FAILED, CANCELLED
    }

    private final String mName;
    private final URI[] mSources;
    private final URI mTarget;
    private final Callable<T> mWork;
    private volatile State mState = State.PENDING;
    private volatile T mResult;
    private volatile Throwable mError;

    /**
     * @param pName the operation, e.g. "cp".
     * @param pSources the paths it works on.
     * @param pTarget where it puts them, or <code>null</code>.
     * @param pWork what it does.
     */
    public BrowseAction(String pName, URI[] pSources, URI pTarget, Callable<T> pWork) {
        mName = pName;
        mSources = pSources == null ? new URI[0] : pSources.clone();
        mTarget = pTarget;
        mWork = pWork;
    }

    public String getName() {
        return mName;
    }

    public State getState() {
        return mState;
    }

    /**
     * @return the result once {@link State#COMPLETED}, else <code>null</code>.
     */
    public T getResult() {
        return mResult;
    }

    /**
     * @return the failure once {@link State#FAILED} or {@link State#CANCELLED}, else <code>null</code>.
     */
    public Throwable getError() {
        return mError;
    }

    /**
     * Runs the work, again as long as the retry handler asks for it, and tells the listener. A
     * cancelled action does not start (or is not retried) and counts as failed.
     * 
     * @param pRetryHandler decides on retries, or <code>null</code> for none.
     * @param pListener told of start and end, or <code>null</code>.
     */
    public void execute(RetryHandler pRetryHandler, BrowseActionListener<T> pListener) {
        if (mState == State.CANCELLED) {
            fireFailed(pListener, new InterruptedException("Cancelled"));
            return;
        }
        mState = State.RUNNING;
        if (pListener != null) {
            pListener.actionStarts(this);
        }
        for (int attempt = 1;; attempt++) {
            try {
                mResult = mWork.call();
                mError = null;
                mState = State.COMPLETED;
                if (pListener != null) {
                    pListener.actionCompleted(this);
                }
                return;
            } catch (Throwable t) {
                mError = t;
                if (mState == State.CANCELLED || pRetryHandler == null || !pRetryHandler.retry(this, attempt, t)) {
                    fireFailed(pListener, t);
                    return;
                }
            }
        }
    }

    private void fireFailed(BrowseActionListener<T> pListener, Throwable pT) {
        mError = pT;
        if (mState != State.CANCELLED) {
            mState = State.FAILED;
        }
        if (pListener != null) {
            pListener.actionFailed(this, mName + " failed: " + pT.getMessage(), pT);
        }
    }

    /**
     * Stops the action from starting or being retried; a run in progress finishes.
     */
    public void cancel() {
        if (mState == State.PENDING || mState == State.RUNNING) {
            mState = State.CANCELLED;
        }
    }

    @Override
    public String toString() {
        return mName + " " + Arrays.toString(mSources) + (mTarget != null ? " -> " + mTarget : "") + " [" + mState
                + "]";
    }
}
