/*
 * Resolves this model package's localized strings, formatted messages and mnemonic codes by key,
 * fetching the default ResourceManager registered for this class on every call and passing the key
 * to it.
 */
package node.users.model;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
    private static final String BUNDLE_NAME = "node.users.model.modelRB"; //$NON-NLS-1$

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

    private Messages() {}
}
