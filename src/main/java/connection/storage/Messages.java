package connection.storage;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Messages for package.
 */
class Messages {

    private static final String BUNDLE_NAME = "connection.storage.storageRB"; //$NON-NLS-1$

    /**
     * @param pKey
     *            resource key
     * @param pArgs
     *            any arguments
     * @return message, formatted if needed.
     */
    static String getMessage(String pKey, Object... pArgs) {
        // All lookups go through the same per-call resource manager.
        return getResources().getMessage(pKey, pArgs);
    }

    /**
     * @param pResourceKey
     *            the resource key
     * @return Mnemonic defined in properties as unsigned integer
     */
    static Integer getMnemonic(String pResourceKey) {
        return getResources().getMnemonic(pResourceKey);
    }

    /**
     * @return the default resource manager.
     */
    private static ResourceManager getResources() {
        // Looked up on every call rather than cached, with this class as the key.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    /**
     * @param pKey
     *            properties key string
     * @return value of the properties key
     */
    public static String getString(String pKey) {
        return getResources().getString(pKey);
    }

    /**
     * Private ctor.
     */
    private Messages() {
    }
}
