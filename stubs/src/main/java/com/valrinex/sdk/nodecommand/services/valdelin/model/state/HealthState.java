/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.state;

/** Health of a watch folder or of one of its parts. */
public enum HealthState {
    UNKNOWN, HEALTHY, IMPAIRED
}
