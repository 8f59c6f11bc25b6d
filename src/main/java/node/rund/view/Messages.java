package node.rund.view;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Application resource access and convenience methods.
 */
class Messages {
    private static final String BUNDLE_NAME = "node.rund.view.viewRB";

    /**
     * Convenience method.
     * @param pKey the resource key
     * @param pArgs the message arguments
     * @return the formatted message
     */
    static String getMessage(String pKey, Object... pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }
    
    /**
     * Convenience method. 
     */
    static Integer getMnemonic(String pKey) {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Every accessor resolves its manager through Messages.class at call time; nothing is cached
     * here.
     */
    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    /**
     * Convenience method.
     * @param pKey the resource key
     * @return the resource string
     */
    public static String getString(String pKey) {
        return getResources().getString(pKey);
    }

    /**
     * Static access only; no instances.
     */
    private Messages() {}
}
