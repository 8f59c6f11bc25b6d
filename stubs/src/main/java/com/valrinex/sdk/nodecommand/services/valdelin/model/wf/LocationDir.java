/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

/** A folder: on the node itself (no location) or on a remote host. */
public class LocationDir {
    private String path = "";
    private Location location;

    /** Creates a folder on the node itself. */
    public LocationDir() {
    }

    /** Creates a folder on the given remote host. */
    public LocationDir(Location pLocation) {
        location = pLocation;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String pPath) {
        path = pPath;
    }

    /** @return the remote host of the folder, null for a folder on the node */
    public Location getLocation() {
        return location;
    }

    /** @return true for a folder on the node itself */
    public static boolean isLocal(LocationDir pDir) {
        return pDir != null && pDir.location == null;
    }
}
