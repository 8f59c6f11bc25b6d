/*
 * Static helpers that return this package's localized strings, formatted messages and mnemonics.
 * Each call goes back through getResources, which asks the framework for the default resource
 * manager keyed on this class.
 */
package pref.xfer;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
    private static final String BUNDLE_NAME = "pref.xfer.xferRB";

    static String getMessage(String p_Key, Object... p_Args) {
        return getResources().getMessage(p_Key, p_Args);
    }

    static Integer getMnemonic(String p_Key) {
        return getResources().getMnemonic(p_Key);
    }

    private static ResourceManager getResources() {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(String p_Key) {
        return getResources().getString(p_Key);
    }

    /**
     * The private constructor keeps this class a pure static holder.
     */
    private Messages() {}
}
