/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.rund;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;

/** An error of the node's services API. */
public class RundException extends NodeApiException {
    private static final long serialVersionUID = 1L;

    /** An error found on the client side, with no status of the node. */
    public RundException(String pMessage) {
        super(0, pMessage);
    }

    public RundException(int pStatusCode, String pMessage) {
        super(pStatusCode, pMessage);
    }
}
