/*
 * Static helpers that fetch localized text and mnemonics for this package; each call asks
 * ResourceManager for the default manager tied to Messages.class and hands the key lookup to it.
 */
package connection.clouds;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Messages
 * 
 */
class Messages {

    private final static String BUNDLE_NAME = "connection.clouds.cloudsRB";

    /**
     * The optional arguments are passed with the key to the manager, which builds the message from
     * them.
     */
    static String getMessage(String pKey, Object... pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }

    static Integer getMnemonic(String pKey) {
        return getResources().getMnemonic(pKey);
    }

    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(String pKey) {
        return getResources().getString(pKey);
    }

    /**
     * A private constructor keeps this a static-only holder.
     */
    private Messages() {}
}
