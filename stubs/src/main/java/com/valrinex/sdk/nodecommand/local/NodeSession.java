/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.local;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import org.apache.http.impl.conn.ConnectionShutdownException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valrinex.sdk.nodecommand.NodeContext;

/**
 * One logged-in user of the in-process node. Runs each call the way a remote call would run:
 * through the caller's {@link NodeContext} (executor, silent period, waiting and done
 * notifications, abort), or on the calling thread when there is no context.
 */
public class NodeSession {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeSession.class);

    /**
     * Setting: milliseconds each call waits before the node answers, as over a slow network
     * (default 0), read at each call.
     */
    public static final String LATENCY_PROP = "nodestandin.latency";

    /** A call of the node: may throw a {@link NodeFault}. */
    public interface Op<T> {
        T run() throws IOException;
    }

    private final LocalNode mNode;
    private final String mUser;
    private final NodeContext mContext;
    private volatile boolean mOpen = true;

    public NodeSession(LocalNode pNode, String pUser, NodeContext pContext) {
        mNode = pNode;
        mUser = pUser;
        mContext = pContext;
    }

    public LocalNode getNode() {
        return mNode;
    }

    /** @return the logged-in user */
    public String getUser() {
        return mUser;
    }

    public void close() {
        mOpen = false;
    }

    /**
     * Runs one call of the node. A {@link NodeFault} becomes the caller's exception through
     * pFaults; an aborted call ends in an {@link InterruptedIOException} caused by a
     * {@link ConnectionShutdownException}.
     */
    public <T, E extends Exception> T call(String pMessage, Op<T> pOp, Function<NodeFault, E> pFaults)
            throws E, IOException {
        if (!mOpen) {
            throw new IOException("Client disconnected");
        }
        Op<T> op = () -> {
            waitLatency();
            return pOp.run();
        };
        try {
            if (mContext == null || mContext.getExecutorService() == null) {
                return op.run();
            }
            return runInContext(pMessage, op);
        } catch (NodeFault f) {
            throw pFaults.apply(f);
        }
    }

    private <T> T runInContext(String pMessage, Op<T> pOp) throws IOException {
        final Call call = new Call(pMessage);
        Callable<T> task = () -> {
            try {
                return pOp.run();
            } finally {
                call.finished();
            }
        };
        Future<T> future = mContext.getExecutorService().submit(task);
        call.mFuture = future;
        try {
            try {
                return future.get(Math.max(0, mContext.getSilentPeriod()), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                call.announce();
                return future.get();
            }
        } catch (CancellationException e) {
            throw aborted(pMessage);
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw aborted(pMessage);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException(cause);
        }
    }

    private static void waitLatency() throws InterruptedIOException {
        long latency = Long.getLong(LATENCY_PROP, 0L);
        if (latency > 0) {
            try {
                Thread.sleep(latency);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Node call interrupted");
            }
        }
    }

    private static InterruptedIOException aborted(String pMessage) {
        InterruptedIOException ex = new InterruptedIOException("Request aborted: " + pMessage);
        ex.initCause(new ConnectionShutdownException());
        return ex;
    }

    /** A running call as the context sees it. */
    private class Call implements NodeContext.NodeCall {
        private final String mMessage;
        private volatile Future<?> mFuture;
        private boolean mDone;
        private boolean mAnnounced;
        private boolean mDonePosted;

        Call(String pMessage) {
            mMessage = pMessage;
        }

        /**
         * Tells the context the caller is waiting. On the event dispatch thread the call counts
         * as announced before waitingFor (which may block until doneWith runs there); elsewhere
         * only after it, so that doneWith is always queued after what waitingFor queued.
         */
        void announce() {
            boolean onEdt = SwingUtilities.isEventDispatchThread();
            synchronized (this) {
                if (mDone) {
                    return;
                }
                if (onEdt) {
                    mAnnounced = true;
                }
            }
            mContext.waitingFor(this);
            if (!onEdt) {
                synchronized (this) {
                    mAnnounced = true;
                    if (mDone) {
                        postDone();
                    }
                }
            }
        }

        synchronized void finished() {
            mDone = true;
            if (mAnnounced) {
                postDone();
            }
        }

        private void postDone() {
            if (!mDonePosted) {
                mDonePosted = true;
                SwingUtilities.invokeLater(() -> mContext.doneWith(this));
            }
        }

        @Override
        public void abort() {
            LOGGER.debug("Aborting node call [{}]", mMessage);
            Future<?> f = mFuture;
            if (f != null) {
                f.cancel(true);
            }
            synchronized (this) {
                mDone = true;
                if (mAnnounced) {
                    postDone();
                }
            }
        }

        @Override
        public String getMessage() {
            return mMessage;
        }

        @Override
        public String toString() {
            return "NodeCall [" + mUser + ": " + mMessage + "]";
        }
    }
}
