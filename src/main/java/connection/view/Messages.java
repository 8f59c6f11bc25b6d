/*
 * Static access to this package's resource bundle for text, formatted messages and mnemonics, all
 * looked up through the default ResourceManager for this class.
 */
package connection.view;

import solrafen.frameworks.ui.res.ResourceManager;

/** Type-safe and extensible method and constant access for the view package. */
class Messages
{
    private static final String BUNDLE_NAME = "connection.view.viewRB";

    /**
     * Fills the placeholders of the message under pKey with pArgs, in the order given.
     */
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

    private Messages() {
        // don't instantiate
    }
}
