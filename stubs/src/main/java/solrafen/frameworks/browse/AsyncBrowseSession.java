/*
 * Stand-in for the maker's browse framework (solrafen.frameworks.browse), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.browse.job.BrowseActionListener;
import solrafen.frameworks.browse.job.RetryHandler;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs copy and move operations of a {@link BrowseSession} on an executor and reports their end to
 * a listener. The calls return at once.
 */
public class AsyncBrowseSession {

    private final BrowseSession mSession;
    private final ExecutorService mExecutor;
    private final RetryHandler mRetryHandler;
    private final List<BrowseAction<?>> mActions = new CopyOnWriteArrayList<BrowseAction<?>>();
    private volatile boolean mDestroyed;

    /**
     * @param pSession the session that does the work; {@link #destroy()} ends it.
     * @param pExecutor runs the actions.
     * @param pRetryHandler decides on retries of failed actions, or <code>null</code> for none.
     */
    public AsyncBrowseSession(BrowseSession pSession, ExecutorService pExecutor, RetryHandler pRetryHandler) {
        if (pSession == null || pExecutor == null) {
            throw new IllegalArgumentException("Null session or executor not allowed");
        }
        mSession = pSession;
        mExecutor = pExecutor;
        mRetryHandler = pRetryHandler;
    }

    /**
     * Copies the sources to the target (see {@link BrowseSession#remoteCp(URI[], URI)}).
     */
    public BrowseAction<Void> remoteCp(final URI[] pSources, final URI pTarget, BrowseActionListener<Void> pListener) {
        return submit(new BrowseAction<Void>("cp", pSources, pTarget, () -> {
            mSession.remoteCp(pSources, pTarget);
            return null;
        }), pListener);
    }

    /**
     * Moves the sources to the target (see {@link BrowseSession#remoteMv(URI[], URI)}).
     */
    public BrowseAction<Void> remoteMv(final URI[] pSources, final URI pTarget, BrowseActionListener<Void> pListener) {
        return submit(new BrowseAction<Void>("mv", pSources, pTarget, () -> {
            mSession.remoteMv(pSources, pTarget);
            return null;
        }), pListener);
    }

    private <T> BrowseAction<T> submit(final BrowseAction<T> pAction, final BrowseActionListener<T> pListener) {
        if (mDestroyed) {
            pAction.cancel();
        }
        mActions.add(pAction);
        try {
            mExecutor.execute(() -> {
                try {
                    pAction.execute(mRetryHandler, pListener);
                } finally {
                    mActions.remove(pAction);
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor is shut down: the action ends at once as cancelled.
            mActions.remove(pAction);
            pAction.cancel();
            pAction.execute(null, pListener);
        }
        return pAction;
    }

    /**
     * Cancels the actions not yet run and ends the underlying session. May be called more than
     * once, also from a listener.
     */
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        for (BrowseAction<?> action : mActions) {
            action.cancel();
        }
        mSession.destroy();
    }
}
