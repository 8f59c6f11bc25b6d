/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** When a file already at the target is replaced. */
public enum TransferOverwrite {
    ALWAYS, NEVER, DIFF, DIFF_AND_OLDER, OLDER
}
