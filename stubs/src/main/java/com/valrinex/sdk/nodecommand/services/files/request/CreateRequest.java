/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.request;

import java.util.ArrayList;
import java.util.List;

/** Folders to create. */
public class CreateRequest {
    private final List<PathRequest.Entry> paths = new ArrayList<>();

    public void addDirectoryPath(String pPath, String pStorageRoot) {
        PathRequest r = new PathRequest();
        r.addPath(pPath, pStorageRoot);
        paths.addAll(r.getPaths());
    }

    public List<PathRequest.Entry> getPaths() {
        return paths;
    }
}
