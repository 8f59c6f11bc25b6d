/*
 * Gives classes in this package static access to localized messages, mnemonics and strings. Each
 * call fetches the default resource manager for this class and passes the key on to it.
 */
package connection.ats.view.storage;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Private to AK Storage Views reserved keys access to internationalized
 * messages.
 */
class Messages {
    private static final String BUNDLE_NAME = "connection.ats.view.storage.storageRB";

    /**
     * pArgs fill the message's placeholders; validate passes the missing-field list this way.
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

    public static String getString(String pKey, boolean pLenient) {
        return getResources().getString(pKey, pLenient);
    }

    /** Private constructor */
    private Messages() {
    }
}
