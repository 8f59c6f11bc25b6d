/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.rund;

/** The kinds of services the node runs: the watch service and the watch folder daemon. */
public enum ServiceType {
    WATCHD, WATCHFOLDERD
}
