/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;

/** An error of the node's watch folder API. */
public class WatchFolderException extends NodeApiException {
    private static final long serialVersionUID = 1L;

    public WatchFolderException(int pStatusCode, String pMessage) {
        super(pStatusCode, pMessage);
    }
}
