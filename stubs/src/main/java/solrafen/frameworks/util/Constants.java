/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/** Shared constants. */
public final class Constants {

    /** The empty string. */
    public static final String EMPTY_STR = "";

    private Constants() {
    }
}
