/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** How an interrupted transfer is resumed. */
public enum TransferResume {
    NONE, FILE_ATTRIBUTES, SPARSE_CHECKSUM, FULL_CHECKSUM
}
