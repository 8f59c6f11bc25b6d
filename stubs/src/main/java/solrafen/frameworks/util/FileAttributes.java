/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/** A file's permissions as text, e.g. "rwxr-xr-x". */
public class FileAttributes {

    private final String mDescription;

    public FileAttributes(File pFile) {
        mDescription = updateDescription(pFile);
    }

    /**
     * @return the permission text of pFile: its POSIX permissions where the system has them,
     *         otherwise "r", "w" and "x" for what this program may do with it.
     */
    protected String updateDescription(File pFile) {
        try {
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(pFile.toPath()));
        } catch (IOException | UnsupportedOperationException e) {
            return (pFile.canRead() ? "r" : "-") + (pFile.canWrite() ? "w" : "-") + (pFile.canExecute() ? "x" : "-");
        }
    }

    /** @return the permission text. */
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
