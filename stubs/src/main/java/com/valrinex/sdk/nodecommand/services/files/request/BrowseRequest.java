/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.request;

/** A browse of one folder: skip the first entries and return at most count of them. */
public class BrowseRequest {
    private String path;
    private long skip;
    private long count = -1;
    private String storage_root;

    public String getPath() {
        return path;
    }

    public void setPath(String pPath) {
        path = pPath;
    }

    public long getSkipValue() {
        return skip;
    }

    public void setSkipValue(long pSkip) {
        skip = pSkip;
    }

    /** @return the largest number of entries to return; negative for all */
    public long getCountValue() {
        return count;
    }

    public void setCountValue(long pCount) {
        count = pCount;
    }

    public String getStorageRoot() {
        return storage_root;
    }

    public void setStorageRoot(String pStorageRoot) {
        storage_root = pStorageRoot;
    }
}
