/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand;

import java.util.concurrent.ExecutorService;

/**
 * What the caller gives the client to run its calls: each call runs on the executor; when it
 * lasts longer than the silent period, {@link #waitingFor(NodeCall)} is called on the calling
 * thread (it may block, e.g. in a modal window) and {@link #doneWith(NodeCall)} is called on the
 * event dispatch thread once the call has ended or been aborted.
 */
public interface NodeContext {

    /** A call to the node that is running. */
    interface NodeCall {
        /** Stops waiting for the call: the caller gets an {@link java.io.InterruptedIOException}. */
        void abort();

        /** @return a short text telling what the call does */
        String getMessage();
    }

    ExecutorService getExecutorService();

    /** @return how long, in milliseconds, a call runs before {@link #waitingFor(NodeCall)} */
    int getSilentPeriod();

    void waitingFor(NodeCall pCall);

    void doneWith(NodeCall pCall);
}
