/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.accessControl;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;

/** An error of the access-control API; its cause is the node's answer, with the same status. */
public class AccessControlException extends NodeApiException {
    private static final long serialVersionUID = 1L;

    public AccessControlException(NodeApiException pCause) {
        super(pCause);
    }
}
