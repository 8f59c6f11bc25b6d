/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.drops;

import java.util.List;

/** One page of drops. */
public class Drops {
    private final List<Drop> drops;
    private final boolean remaining;
    private final String nextCursor;

    public Drops(List<Drop> pDrops, boolean pRemaining, String pNextCursor) {
        drops = pDrops;
        remaining = pRemaining;
        nextCursor = pNextCursor;
    }

    public List<Drop> getDrops() {
        return drops;
    }

    /** @return true when more drops follow this page */
    public boolean getRemaining() {
        return remaining;
    }

    /** @return the number of drops in this page */
    public long getCount() {
        return drops.size();
    }

    /** @return the cursor to read the next page from */
    public String getNextCursor() {
        return nextCursor;
    }
}
