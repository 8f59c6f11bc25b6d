/*
 * Resolves localized strings and mnemonics for this package's views. Every lookup goes through a
 * ResourceManager fetched on each call for Messages.class, so callers need no instance, and the
 * private constructor means none can be made.
 */
package connection.openstack.view;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {

    private static final String BUNDLE_NAME = "connection.openstack.view.viewRB";
    
    static String getMessage(String pKey, Object... pArgs) {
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
    }
}
