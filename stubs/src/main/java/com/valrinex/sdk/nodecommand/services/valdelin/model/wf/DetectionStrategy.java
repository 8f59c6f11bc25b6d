/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/**
 * How settled files are grouped into drops: each top-level entry of the source (a file, or a
 * folder with all its files) makes one drop, or each file makes its own drop.
 */
public enum DetectionStrategy {
    TOP_LEVEL, SINGLE_FILE
}
