/*
 * Stand-in for the maker's remoting framework (solrafen.frameworks.remote), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.remote;

import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A session with a remote storage: connect, then create browse sessions on it; disconnect ends it
 * and its browse threads.
 */
public abstract class RemoteSession {

    private static final AtomicInteger THREAD_NUM = new AtomicInteger(1);

    private volatile boolean mConnected;
    private ExecutorService mBrowseExecutor;

    /**
     * Logs in and checks the storage can be reached.
     * 
     * @throws Exception when the credentials are missing or refused, or the storage can't be
     *             reached.
     */
    public void connect() throws Exception {
        doConnect();
        mConnected = true;
    }

    /**
     * Ends the session and stops its browse threads. Does nothing when not connected.
     */
    public void disconnect() {
        mConnected = false;
        synchronized (this) {
            if (mBrowseExecutor != null) {
                mBrowseExecutor.shutdown();
                mBrowseExecutor = null;
            }
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * @return a new browse session on this connected session.
     * @throws BrowseException when the session is not connected.
     */
    public abstract BrowseSession createBrowseSession() throws BrowseException;

    /**
     * @return the executor that runs asynchronous browse actions of this session, with
     *         {@link #getBrowseThreadCount()} threads; made on first use.
     */
    public synchronized ExecutorService getOrCreateBrowseExecutor() {
        if (mBrowseExecutor == null) {
            final String prefix = getClass().getSimpleName() + "-browse-";
            mBrowseExecutor = Executors.newFixedThreadPool(Math.max(1, getBrowseThreadCount()), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable pR) {
                    Thread t = new Thread(pR, prefix + THREAD_NUM.getAndIncrement());
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return mBrowseExecutor;
    }

    /**
     * Does the work of {@link #connect()}.
     */
    protected abstract void doConnect() throws Exception;

    /**
     * @return how many browse actions may run at once.
     */
    protected abstract int getBrowseThreadCount();
}
