/*
 * Serves this package's localized strings, formatted messages and mnemonics by delegating each
 * call to the default ResourceManager for this class.
 */
package connection.ats;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
    private static final String BUNDLE_NAME = "connection.ats.atsRB";

    static String getMessage(final String pKey, final Object... pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }

    static Integer getMnemonic(final String pKey) {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Each accessor calls this, so the manager is looked up by class on every call rather than
     * kept in a field.
     */
    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(final String pKey) {
        return getResources().getString(pKey);
    }

    public static String getString(final String pKey, final boolean pLenient) {
        return getResources().getString(pKey, pLenient);
    }

    /**
     * Only static accessors exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private Messages() {
    }
}
