package node.accessControl;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Gets direct access to the messages.
 * Each method can be used to get the corresponding string.
 *
 */
class Messages
{

    /**
     * Base name of the message bundle for this package.
     */
    private static final String BUNDLE_NAME = "node.accessControl.accessControlRB";

    /**
     * Get a string for the given key (used for dynamic strings, or strings with placeholders).
     * @param pKey Message key.
     * @return Message.
     */
    static String getMessage(String pKey, Object... pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }

    /**
     * Get a mnemonic from a resource key, e.g. "asset.browser.mnemnonic.file".
     * (Also see {@link ResourceManager#getMnemonic(String)}).
     * @param pKey Message key.
     * @return Mnemonic character or {@code null} if not found.
     */
    static Integer getMnemonic(String pKey) {
        return getResources().getMnemonic(pKey);
    }

    private static ResourceManager getResources() {
        // The resource manager is looked up on every call, keyed by this class, so no instance is
        // held here.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(String pKey) {
        return getResources().getString(pKey);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private Messages() {
    }

}
