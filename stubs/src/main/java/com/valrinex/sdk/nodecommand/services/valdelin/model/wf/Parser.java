/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import java.util.ArrayList;
import java.util.List;

/** A package parser: the files its filters match make up a package. */
public class Parser {

    /** Whether the package ends with a final transfer. */
    public enum FinalTransfer {
        DISABLED, ENABLED
    }

    private FinalTransfer finalTransfer = FinalTransfer.DISABLED;
    private final List<Filter> filters = new ArrayList<>();

    public FinalTransfer getFinalTransfer() {
        return finalTransfer;
    }

    public void setFinalTransfer(FinalTransfer pFinalTransfer) {
        finalTransfer = pFinalTransfer;
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
