/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.local;

/** An error answer of the in-process node, with its HTTP-like status; the client side maps it. */
public class NodeFault extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int CONFLICT = 409;
    public static final int SERVER_ERROR = 500;

    private final int mStatus;

    public NodeFault(int pStatus, String pMessage) {
        super(pMessage);
        mStatus = pStatus;
    }

    public int getStatus() {
        return mStatus;
    }
}
