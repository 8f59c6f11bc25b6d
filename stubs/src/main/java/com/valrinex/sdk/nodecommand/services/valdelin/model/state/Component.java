/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.state;

/** Health of one part of a watch folder, with the last error when impaired. */
public class Component {
    private HealthState state = HealthState.UNKNOWN;
    private String lastError;

    public HealthState getState() {
        return state;
    }

    public void setState(HealthState pState) {
        state = pState;
    }

    /** @return the last error of the part, or null */
    public String getLastError() {
        return lastError;
    }

    public void setLastError(String pLastError) {
        lastError = pLastError;
    }
}
