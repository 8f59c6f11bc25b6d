/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One side of a running session: the files of this machine, or those of an SFTP server. Paths use
 * "/" between names.
 */
interface Endpoint extends Closeable {

    /** A file or folder found at an endpoint. */
    final class Entry {
        final String mName;
        final boolean mDirectory;
        final long mSize;
        final long mMtimeMs;

        Entry(String pName, boolean pDirectory, long pSize, long pMtimeMs) {
            mName = pName;
            mDirectory = pDirectory;
            mSize = pSize;
            mMtimeMs = pMtimeMs;
        }
    }

    /** The entry at the path, or null when there is none. */
    Entry stat(String pPath) throws IOException;

    List<Entry> list(String pDir) throws IOException;

    InputStream read(String pPath, long pOffset) throws IOException;

    OutputStream write(String pPath, boolean pAppend) throws IOException;

    void mkdirs(String pDir) throws IOException;

    void setMtime(String pPath, long pMtimeMs) throws IOException;

    /** Deletes a file or an empty folder. */
    void delete(String pPath) throws IOException;

    /** True when the link to the endpoint is gone. */
    boolean isBroken();

    static String join(String pDir, String pName) {
        if (pDir.length() == 0) {
            return pName;
        }
        return pDir.endsWith("/") ? pDir + pName : pDir + "/" + pName;
    }

    static String baseName(String pPath) {
        String path = pPath.replace('\\', '/');
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
