/*
 * Static lookups of localized strings, formatted messages and mnemonics. Each call fetches the
 * default ResourceManager registered for this class again instead of caching it.
 */
package connection.manager.view;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Message values after localization.
 *
 */
class Messages {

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
     * The private constructor stops instances; only the static methods are used.
     */
    private Messages() {
    }

    private static final String BUNDLE_NAME = "connection.manager.view.viewRB"; //$NON-NLS-1$
}
