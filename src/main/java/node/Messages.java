/*
 * Looks up localized strings, mnemonics and formatted messages for the node package by asking the
 * default ResourceManager for this class on every call, without caching the manager between
 * lookups.
 */
package node;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * java based i18n resource bundle implementation
 */
class Messages {

    private static final String BUNDLE_NAME = "node.nodeRB"; //$NON-NLS-1$

    private Messages() {
    }

    static String getMessage(final String pKey, final Object... pArgs) {
        return getResources(). getMessage(pKey, pArgs);
    }

    static Integer getMnemonic(final String pKey) {
        return getResources().getMnemonic(pKey);
    }

    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(final String pKey) {
        return  getResources().getString(pKey);
    }

}
