/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.model;

import com.valrinex.sdk.nodecommand.response.NodeError;

/** Answer of a browse: the folder itself and one page of its entries. */
public class Browse extends ResponseBase {
    private PathInfo self;
    private PathInfo[] items;
    private long item_count;
    private long total_count;

    public Browse() {
    }

    public Browse(PathInfo pSelf, PathInfo[] pItems, long pTotalCount) {
        self = pSelf;
        items = pItems;
        item_count = pItems == null ? 0 : pItems.length;
        total_count = pTotalCount;
    }

    public PathInfo getSelf() {
        return self;
    }

    /** @return the entries of this page; null for a path that is not a folder or on error */
    public PathInfo[] getItems() {
        return items;
    }

    /** @return the number of entries in this page */
    public long getItemCount() {
        return item_count;
    }

    /** @return the number of entries of the folder */
    public long getTotalCount() {
        return total_count;
    }

    /** @return the first error of the answer, or null */
    public NodeError getNodeError() {
        return getPossibleNodeErrors().isEmpty() ? null : getPossibleNodeErrors().get(0);
    }
}
