/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One end of a transfer: its paths and a root path. At the source the paths are the items to send;
 * at the destination the root is the target folder and the paths, when given, name each item there
 * (in the order of the source paths, relative to the root).
 */
public abstract class TransferLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> mPaths = new ArrayList<String>();
    private String mRootPath = "";

    public void addPath(String pPath) {
        mPaths.add(pPath);
    }

    public List<String> getPaths() {
        return mPaths;
    }

    public void setRootPath(String pRootPath) {
        mRootPath = pRootPath == null ? "" : pRootPath;
    }

    public String getRootPath() {
        return mRootPath;
    }

    /** The paths as they are written on the command line. */
    public List<String> buildPaths() {
        return new ArrayList<String>(mPaths);
    }

    /** The root path as it is written on the command line. */
    public String buildRootPath() {
        return mRootPath;
    }
}
