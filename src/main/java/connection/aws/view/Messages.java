/*
 * Static helpers that fetch localized strings, formatted messages and mnemonics for the AWS view
 * classes. Each call resolves the default resource manager tied to this class.
 */
package connection.aws.view;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * helper used to get various str and richt texts for this plugin.
 */
class Messages {
    private static final String BUNDLE_NAME = "connection.aws.view.viewRB";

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
     * The lenient flag is passed through. S3RegionRenderer calls this with false and falls back
     * when the result is null.
     */
    public static String getString(String pKey, boolean pLenient) {
        return getResources().getString(pKey, pLenient);
    }

    private Messages() {}
}
