package node.view;

import solrafen.frameworks.ui.res.ResourceManager;

/** I18N helper for nodeView package */
class Messages {

    // Reference to resource bundle file
    private static final String BUNDLE_NAME = "node.view.viewRB";  //$NON-NLS-1$

    /** Get a message by specified key in {@link #BUNDLE_NAME} resource bundle. */
    static String getMessage(String pKey, Object... pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }

    /** Get a mnemonic by specified key in {@link #BUNDLE_NAME} resource bundle. */
    static Integer getMnemonic(String pKey) {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Passes this class so lookups are tied to this package; node.users.view has its own Messages
     * class.
     */
    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    /** Return a string from the default properties in {@link #BUNDLE_NAME} file. */
    public static String getString(String pKey) {
        return getResources().getString(pKey);
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Messages() {
        // hidden
    }
}
