/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.request;

import java.util.ArrayList;
import java.util.List;

/** Renames, each from root + source to root + destination. */
public class RenameRequest {

    /** One rename of the request. */
    public static class Entry {
        private final String path;
        private final String source;
        private final String destination;
        private final String storage_root;

        Entry(String pRoot, String pSource, String pDestination, String pStorageRoot) {
            path = pRoot;
            source = pSource;
            destination = pDestination;
            storage_root = pStorageRoot;
        }

        /** @return the folder both names are relative to */
        public String getRoot() {
            return path;
        }

        public String getSource() {
            return source;
        }

        public String getDestination() {
            return destination;
        }

        public String getStorageRoot() {
            return storage_root;
        }
    }

    private final List<Entry> paths = new ArrayList<>();

    public void addPath(String pRoot, String pSource, String pDestination, String pStorageRoot) {
        paths.add(new Entry(pRoot, pSource, pDestination, pStorageRoot));
    }

    public List<Entry> getPaths() {
        return paths;
    }
}
