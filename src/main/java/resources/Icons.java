package resources;

import solrafen.frameworks.ui.icons.IconCache;

import javax.swing.Icon;

/**
 * The centralized location for icons with a facility to return the
 * corresponding icon for a given resource path.
 */
public final class Icons
{
    // Toolbar icons
    public static final String ADD = "toolbarAdd.png";
    /**
     * Each toolbar file name has a _ROLL twin for its rollover state; keep the pairs in step when
     * renaming files.
     */
    public static final String ADD_ROLL = "toolbarAddRollover.png";
    public static final String ADD_ATS = "toolbarAtsAdd.png";
    public static final String ADD_ATS_ROLL = "toolbarAtsAddRollover.png";
    public static final String CLONE = "toolbarClone.png";
    public static final String CLONE_ROLL = "toolbarCloneRollover.png";
    public static final String EDIT = "toolbarEdit.png";
    public static final String EDIT_ROLL = "toolbarEditRollover.png";
    public static final String IMPORT = "toolbarImport.png";
    public static final String IMPORT_ROLL = "toolbarImportRollover.png";
    public static final String REMOVE = "toolbarRemove.png";
    public static final String REMOVE_ROLL = "toolbarRemoveRollover.png";
    public static final String REFRESH = "toolbarRefresh.png";
    public static final String REFRESH_ROLL = "toolbarRefreshRollover.png";

    /** A simple warning icon */
    public static final String WARNING = "warningIcon.png";

    /** Internal icon cache */
    private static final IconCache sCache = new IconCache();

    /**
     * Returns the icon corresponding to the given resource path.
     * 
     * @param pPath a resource path
     * @return the icon corresponding to the given resource path
     */
    public static Icon getIcon(String pPath) {
        // All lookups share the one static IconCache held by this class.
        return sCache.getIcon(pPath);
    }

    /**
     * No instances are created; only the static members are used.
     */
    private Icons() {
    }
}
