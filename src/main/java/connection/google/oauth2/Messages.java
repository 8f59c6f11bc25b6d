/*
 * Static helper that passes every lookup, whether a plain string, a message formatted with
 * arguments or a mnemonic, to the default ResourceManager for this class; the private constructor
 * keeps it from being created.
 */
package connection.google.oauth2;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {

    private static final String BUNDLE_NAME = "connection.google.oauth2.oauth2RB"; //NON-NLS

    static String getMessage( final String pKey, final Object ...	pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }

    static Integer getMnemonic( final String pKey) {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Fetched again on each call rather than cached in a field, so every lookup goes through
     * getDefaultResourceManager.
     */
    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString( final String pKey) {
        return getResources().getString(pKey);
    }

    public static String getString( final String pKey, final boolean pLenient) {
        return getResources().getString(pKey, pLenient);
    }

    private Messages() {
    }
}
