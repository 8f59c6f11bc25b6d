/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

/** Spacing shared by the program's screens, in pixels. */
public final class LookAndFeel {

    /** Space around a dialog's content and between unrelated groups. */
    public static final int MARGIN = 12;

    /** Space between related components. */
    public static final int RELATED_MARGIN = 6;

    private LookAndFeel() {
    }
}
