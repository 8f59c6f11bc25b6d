/*
 * Looks up localized strings, formatted messages and mnemonics for the view package through the
 * framework ResourceManager tied to this class. Each lookup fetches the manager again, and the
 * class cannot be instantiated.
 */
package connection.azure.view;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {

    private static final String BUNDLE_NAME = "connection.azure.view.viewRB";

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

    private Messages() {
    }
}
