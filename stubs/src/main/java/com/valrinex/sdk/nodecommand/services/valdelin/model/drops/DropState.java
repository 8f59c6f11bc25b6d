/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.drops;

/** The life of a drop: its files are being sent, then it has succeeded or failed. */
public enum DropState {
    PROCESSING, SUCCEEDED, FAILED;

    /** @return true for a drop that will not change any more */
    public static boolean isFinished(DropState pState) {
        return pState == SUCCEEDED || pState == FAILED;
    }

    /** @return true for a drop whose files are still being sent */
    public static boolean isInProgress(DropState pState) {
        return pState == PROCESSING;
    }
}
