/*
 * Gives static access to the connection package's localized text (formatted messages, plain
 * strings and mnemonics), each looked up through the default ResourceManager for this class on
 * every call.
 */
package connection;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
    private static final String BUNDLE_NAME = "connection.connectionRB";


    static String getMessage(final String pKey, final Object... pArgs) {
        return getResources().getMessage(pKey, pArgs);
    }


    static Integer getMnemonic(final String pKey) {
        return getResources().getMnemonic(pKey);
    }


    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }


    public static String getString(final String pKey) {
        return getResources().getString(pKey);
    }

    private Messages() {}
}
