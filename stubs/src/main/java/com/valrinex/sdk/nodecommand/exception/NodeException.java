/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.exception;

/** Base of the checked errors of the node API. */
public class NodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public NodeException(String pMessage) {
        super(pMessage);
    }

    public NodeException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
