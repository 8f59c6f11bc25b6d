/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers about transfer locations.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The destination folders of a location, with "/" separators: its root path when it has one,
     * else its paths; never empty (a location with neither gives one empty path).
     */
    public static List<String> getDestDirUnixPaths(TransferLocation pLocation) {
        List<String> result = new ArrayList<String>();
        if (pLocation.getRootPath().length() > 0) {
            result.add(toUnix(pLocation.getRootPath()));
        } else {
            for (String path : pLocation.getPaths()) {
                result.add(toUnix(path));
            }
        }
        if (result.isEmpty()) {
            result.add("");
        }
        return result;
    }

    static String toUnix(String pPath) {
        return pPath.replace('\\', '/');
    }
}
