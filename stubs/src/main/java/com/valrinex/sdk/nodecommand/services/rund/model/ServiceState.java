/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.rund.model;

/** The state of a service; STARTING and STOPPING pass on their own to RUNNING and STOPPED. */
public enum ServiceState {
    STARTING, RUNNING, STOPPING, STOPPED, NOT_RUNNING, IMPAIRED;

    /** @return true for a state that stays until the service is changed */
    public static boolean isFinal(ServiceState pState) {
        return pState != STARTING && pState != STOPPING;
    }
}
