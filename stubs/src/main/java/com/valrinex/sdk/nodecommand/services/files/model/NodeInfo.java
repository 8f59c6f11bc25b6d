/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.model;

/** What the node tells about itself. */
public class NodeInfo {
    private final String application;
    private final String transfer_user;

    public NodeInfo(String pApplication, String pTransferUser) {
        application = pApplication;
        transfer_user = pTransferUser;
    }

    /** @return the kind of node ("node" for a plain node) */
    public String getApplication() {
        return application;
    }

    /** @return the system user that runs the transfers of the logged-in user */
    public String getTransfer_user() {
        return transfer_user;
    }
}
