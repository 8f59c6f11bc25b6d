package pref;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Convenience wrapper for message retrieval
 * 
 */
class Messages {

    /**
     * Name of resource bundle
     */
    private static final String BUNDLE_NAME = "pref.prefRB";

    /**
     * Private constructor to prevent instantiation
     */
    private Messages() {
    }

    /**
     * Get external formatted message
     * 
     * @param pKey message key
     * @param pArgs arguments
     * @return formatted message
     */
    static String getMessage(String pKey, Object... pArgs) {
        // pArgs fill the placeholders of the message found under pKey.
        return getResources().getMessage(pKey, pArgs);
    }

    /**
     * Get mnemonic from resource file
     * 
     * @param pKey mnemonic key
     * @return mnemonic character code or <code>null</code>
     */
    static Integer getMnemonic(String pKey) {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Get resources
     * 
     * @return resources
     */
    private static ResourceManager getResources() {
        // The resource manager is looked up on every call. This class keeps no copy.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    /**
     * Get string from application resources
     * 
     * @param pKey message key
     * @return message
     */
    public static String getString(String pKey) {
        // Returns the unformatted text for pKey.
        return getResources().getString(pKey);
    }

}
