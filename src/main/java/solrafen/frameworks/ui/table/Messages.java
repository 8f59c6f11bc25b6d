/*
 * Looks up texts of the table package in the default resource manager for this class. getString
 * returns a plain text, and getMessage returns a text with the given arguments filled in.
 */
package solrafen.frameworks.ui.table;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
    private static final String BUNDLE_NAME = "solrafen.frameworks.ui.table.tableRB"; //$NON-NLS-1$

    static String getMessage(String pKey, Object ...pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }

    /**
     * Resolves the default resource manager keyed by this class on every call; no instance is
     * cached here.
     */
    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(String key) {
        return getResources().getString(key);
    }

    private Messages() {
    }
}
