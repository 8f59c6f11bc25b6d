/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.util;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

/** Short texts naming a list of files, e.g. for a transfer's name. */
public final class FileDisplayHelper {

    private FileDisplayHelper() {
    }

    /**
     * @return the names of the first pMax files, comma-separated, followed by ", ..." if there are
     *         more; "" for none
     */
    public static String toFileNameDisplayString(String[] pPaths, int pMax, MiscUtils.Os pOs) {
        return join(pPaths, pMax, pOs, true);
    }

    /**
     * @return the paths (as a user of pOs writes them) of the first pMax files, comma-separated,
     *         followed by ", ..." if there are more; "" for none
     */
    public static String toFilePathDisplayString(String[] pPaths, int pMax, MiscUtils.Os pOs) {
        return join(pPaths, pMax, pOs, false);
    }

    private static String join(String[] pPaths, int pMax, MiscUtils.Os pOs, boolean pNamesOnly) {
        if (pPaths == null || pPaths.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int n = Math.min(pPaths.length, Math.max(1, pMax));
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String path = (pPaths[i] == null) ? "" : pPaths[i];
            if (pNamesOnly) {
                String name = FileUtils.fileNameFromUnixPath(path);
                // a root ("/", "C:/") is shown as such
                sb.append(name.isEmpty() || name.endsWith(":") ? FileUtils.toDisplayPath(path, pOs) : name);
            } else {
                sb.append(FileUtils.toDisplayPath(path, pOs));
            }
        }
        if (pPaths.length > n) {
            sb.append(", ...");
        }
        return sb.toString();
    }
}
