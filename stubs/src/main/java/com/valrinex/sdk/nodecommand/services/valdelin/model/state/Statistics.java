/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.state;

/** File and byte counts of a watch folder since it was created. */
public class Statistics {
    private long filesTransferred;
    private long filesSucceeded;
    private long filesIgnored;
    private long filesSkipped;
    private long filesNeverAppeared;
    private long filesFailed;
    private long filesDisappearedBeforeCoolOff;
    private long filesUnsatisfiedDependency;
    private long bytesWritten;
    private long bytesCompleted;

    public long getFilesTransferred() {
        return filesTransferred;
    }

    public long getFilesSucceeded() {
        return filesSucceeded;
    }

    public long getFilesIgnored() {
        return filesIgnored;
    }

    public long getFilesSkipped() {
        return filesSkipped;
    }

    public long getFilesNeverAppeared() {
        return filesNeverAppeared;
    }

    public long getFilesFailed() {
        return filesFailed;
    }

    public long getFilesDisappearedBeforeCoolOff() {
        return filesDisappearedBeforeCoolOff;
    }

    public long getFilesUnsatisfiedDependency() {
        return filesUnsatisfiedDependency;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public long getBytesCompleted() {
        return bytesCompleted;
    }

    /** Counts one file left out by the filters of the watch folder. */
    public void ignore() {
        filesIgnored++;
    }

    /** Counts one file of a finished drop: sent, skipped or failed, with the bytes sent. */
    public void count(boolean pSent, boolean pSkipped, long pBytes) {
        if (pSent) {
            filesTransferred++;
            filesSucceeded++;
            bytesWritten += pBytes;
            bytesCompleted += pBytes;
        } else if (pSkipped) {
            filesSkipped++;
        } else {
            filesFailed++;
        }
    }
}
