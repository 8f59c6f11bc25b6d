/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.exception;

/** The node answered a call with an error status (401, 403, 404, 409, 500...). */
public class NodeApiException extends NodeException {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public NodeApiException(int pStatusCode, String pMessage) {
        super(pMessage);
        mStatusCode = pStatusCode;
    }

    /** Wraps another node error, keeping its status code; the cause is that error. */
    public NodeApiException(NodeApiException pCause) {
        super(pCause.getMessage(), pCause);
        mStatusCode = pCause.getStatusCode();
    }

    /** @return the HTTP-like status code of the node's answer */
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": [" + mStatusCode + "] " + getMessage();
    }
}
