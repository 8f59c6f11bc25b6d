/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.model;

import java.util.ArrayList;
import java.util.List;

/** One entry of the node's files area. */
public class PathInfo {

    /** Kinds of entries. */
    public enum PathType {
        FILE, DIRECTORY, SYMBOLIC_LINK, CONTAINER
    }

    /** One right of the logged-in user on the entry. */
    public static class Permission {

        /** The rights the node knows. */
        public enum PermissionType {
            READ, WRITE, EDIT, DELETE, RENAME, MKDIR, VIEW, UNKNOWN
        }

        private final String name;

        public Permission(String pName) {
            name = pName;
        }

        /** @return the right, UNKNOWN for a name the client does not know */
        public PermissionType getName() {
            for (PermissionType t : PermissionType.values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return PermissionType.UNKNOWN;
        }

        /** @return the right as the node names it */
        public String getPermissionName() {
            return name;
        }
    }

    private String path;
    private String basename;
    private PathType type;
    private long size;
    private long mtime;
    private PathInfo target;
    private final List<Permission> permissions = new ArrayList<>();

    public PathInfo(String pPath, String pBasename, PathType pType, long pSize, long pMtime) {
        path = pPath;
        basename = pBasename;
        type = pType;
        size = pSize;
        mtime = pMtime;
    }

    public String getPath() {
        return path;
    }

    public String getBasename() {
        return basename;
    }

    public PathType getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    /** @return the modification time in milliseconds since the epoch */
    public long getMtime() {
        return mtime;
    }

    /** @return what a symbolic link points to, null for other entries or a broken link */
    public PathInfo getTarget() {
        return target;
    }

    public void setTarget(PathInfo pTarget) {
        target = pTarget;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "PathInfo [" + type + " " + path + ", " + size + " bytes]";
    }
}
