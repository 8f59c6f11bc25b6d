/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** What becomes of a source file once sent: kept, deleted or moved to an archive folder. */
public class SourcePostProcessing {

    /** The ways of handling a sent source file. */
    public enum SourceHandlingType {
        TRANSFER_NONE, TRANSFER_DELETE, TRANSFER_ARCHIVE
    }

    private SourceHandlingType type = SourceHandlingType.TRANSFER_NONE;
    private String archiveDir;

    public SourceHandlingType getType() {
        return type;
    }

    public void setType(SourceHandlingType pType) {
        type = pType;
    }

    public String getArchiveDir() {
        return archiveDir;
    }

    public void setArchiveDir(String pArchiveDir) {
        archiveDir = pArchiveDir;
    }
}
