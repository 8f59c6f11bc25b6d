/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.exception;

/** An error on the client side of the node API, before any answer of the node. */
public class NodeClientException extends NodeException {
    private static final long serialVersionUID = 1L;

    public NodeClientException(String pMessage) {
        super(pMessage);
    }
}
