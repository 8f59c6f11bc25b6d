package mail;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * This class is used to get messages from the mailRB resource bundle file.
 * 
 * @see solrafen.frameworks.ui.res.ResourceManager
 */
class Messages {
    private static final String BUNDLE_NAME = "mail.mailRB";

    /**
     * Return the message identified by the resource bundle key using the given arguments to the
     * message format pattern.
     * 
     * @param pKey
     *            the resource bundle key
     * @param pArgs
     *            the arguments passed to the message format pattern
     * @return the formatted message
     */
    static String getMessage(String pKey, Object... pArgs) {
        // Fills the pattern's placeholders with pArgs in order.
        return getResources().getMessage(pKey, pArgs);
    }

    /**
     * Return the mnemonic identified by the resource bundle key, or <code>null</code> if there is
     * none.
     * 
     * @param pKey
     *            the resource bundle key
     * @return the mnemonic or <code>null</code> if no mnemonic identified by the key
     */
    static Integer getMnemonic(String pKey) {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Return the string identified by the resource bundle key.
     * 
     * @param pKey
     *            the resource bundle key
     * @return the string
     */
    public static String getString(String pKey) {
        return getResources().getString(pKey);
    }

    /**
     * Looks up the resource manager for this class on every call.
     */
    static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    /**
     * Holds only static lookups.
     */
    private Messages() {
        // prevent instantiation
    }
}
