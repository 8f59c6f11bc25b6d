/*
 * Static lookups of localized strings, formatted messages and mnemonics through the default
 * ResourceManager for this class; the private constructor keeps it from being instantiated.
 */
package connection.ats.view;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {

    private static final String BUNDLE_NAME = "connection.ats.view.viewRB";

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

    public static String getString(String pKey, boolean pLenient) {
        return getResources().getString(pKey, pLenient);
    }

    private Messages() {
    }
}
