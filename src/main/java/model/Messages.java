package model;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Static access to the model resource bundle; the private constructor prevents instances.
 */
class Messages { //NOSONAR NO PUBLIC CONSTRUCTOR IS NEEDED
    private static final String BUNDLE_NAME = "model.modelRB";

    /** Returns the localized, parametrized message of the given key. */
    static String getMessage(String pKey, Object... pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }

    /** Returns the mnemonic of the given key. */
    static Integer getMnemonic(String pKey) {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Returns the effective resource manager.
     *
     * @return the effective resource manager
     */
    private static ResourceManager getResources() {
        // The manager is looked up on every call, keyed by this class.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    /** Returns the value of the given key. */
    public static String getString(String pKey) {
        return getResources().getString(pKey);
    }

    private Messages() {
    }
}
