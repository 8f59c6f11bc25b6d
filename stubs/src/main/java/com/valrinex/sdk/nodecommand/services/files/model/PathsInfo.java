/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.model;

/** Answer of a path-info call: one entry per path asked, in the same order. */
public class PathsInfo extends ResponseBase {
    private final PathInfo[] paths;

    public PathsInfo(PathInfo[] pPaths) {
        paths = pPaths;
    }

    public PathInfo[] getPaths() {
        return paths;
    }
}
