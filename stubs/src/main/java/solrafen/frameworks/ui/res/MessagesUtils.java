/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.res), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.res;

import java.util.List;

/** Helpers for messages built from several parts. */
public final class MessagesUtils {

    private MessagesUtils() {
    }

    /** The items, one per line. */
    public static String getMessage(List<String> pItems) {
        return String.join("\n", pItems);
    }
}
