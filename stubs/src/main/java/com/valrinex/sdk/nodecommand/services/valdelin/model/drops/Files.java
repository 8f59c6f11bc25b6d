/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.drops;

import java.util.List;

/**
 * One page of the files of a drop, in the order they were read. The next cursor is the position
 * of the last file of the page, the previous cursor that of the first.
 */
public class Files {
    private final List<File> files;
    private final boolean remaining;
    private final String nextCursor;
    private final String previousCursor;

    public Files(List<File> pFiles, boolean pRemaining, String pNextCursor, String pPreviousCursor) {
        files = pFiles;
        remaining = pRemaining;
        nextCursor = pNextCursor;
        previousCursor = pPreviousCursor;
    }

    public List<File> getFiles() {
        return files;
    }

    /** @return the number of files in this page */
    public long getCount() {
        return files.size();
    }

    /** @return true when more files follow this page in its direction */
    public boolean getRemaining() {
        return remaining;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public String getPreviousCursor() {
        return previousCursor;
    }
}
