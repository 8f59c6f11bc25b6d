/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.accessControl.model;

/**
 * Actions a policy statement can allow. The value is what statements hold; a trailing "*" in a
 * statement's action allows every action that starts with what comes before it.
 */
public enum Actions {
    /** Every action of the access-control API. */
    PERM_ALL("permissions:*"),
    /** Listing the resources one may act on. */
    PERM_LIST_RESOURCES("permissions:ListResources"),
    /** Every action on watch folders. */
    WF_ALL("watchfolder:*"),
    /** Creating a watch folder in a watchfolderd service. */
    WF_CREATE_WATCHFOLDER("watchfolder:CreateWatchFolder");

    private final String mValue;

    Actions(String pValue) {
        mValue = pValue;
    }

    /** @return the action as policy statements write it */
    public String getValue() {
        return mValue;
    }
}
