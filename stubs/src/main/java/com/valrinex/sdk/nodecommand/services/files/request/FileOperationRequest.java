/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.request;

import java.util.ArrayList;
import java.util.List;

/** Copies of entries into destination folders. */
public class FileOperationRequest {

    /** The operations a file-operation request can ask for. */
    public enum OperationType {
        COPY
    }

    private final List<TransferRequest.Pair> paths = new ArrayList<>();
    private boolean delete_source_after_success;
    private String storage_root;
    private OperationType type;

    /** Adds one entry to copy into the destination folder. */
    public void addPath(String pSource, String pDestination) {
        paths.add(new TransferRequest.Pair(pSource, pDestination));
    }

    public List<TransferRequest.Pair> getPaths() {
        return paths;
    }

    public boolean isDeleteSourceAfterSuccess() {
        return delete_source_after_success;
    }

    public void setDeleteSourceAfterSuccess(boolean pDelete) {
        delete_source_after_success = pDelete;
    }

    public String getStorageRoot() {
        return storage_root;
    }

    public void setStorageRoot(String pStorageRoot) {
        storage_root = pStorageRoot;
    }

    public void setType(OperationType pType) {
        type = pType;
    }
}
