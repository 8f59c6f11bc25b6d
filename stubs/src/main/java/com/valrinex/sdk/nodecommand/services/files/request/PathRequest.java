/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.request;

import java.util.ArrayList;
import java.util.List;

/** A list of paths, each with its storage root (info and delete calls). */
public class PathRequest {

    /** One path of the request. */
    public static class Entry {
        private final String path;
        private final String storage_root;

        Entry(String pPath, String pStorageRoot) {
            path = pPath;
            storage_root = pStorageRoot;
        }

        public String getPath() {
            return path;
        }

        public String getStorageRoot() {
            return storage_root;
        }
    }

    private final List<Entry> paths = new ArrayList<>();

    public void addPath(String pPath, String pStorageRoot) {
        paths.add(new Entry(pPath, pStorageRoot));
    }

    public List<Entry> getPaths() {
        return paths;
    }
}
