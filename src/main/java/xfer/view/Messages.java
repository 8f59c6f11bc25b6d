/*
 * Looks up localized text for this package's views: plain strings, messages with their arguments
 * filled in, and mnemonics, each fetched through the default resource manager resolved from this
 * class on every call.
 */
package xfer.view;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{

    private static final String BUNDLE_NAME = "xfer.view.viewRB";

    static String getMessage(final String pKey, final Object... pArgs)
    {
        return getResources().getMessage(pKey, pArgs);
    }

    static Integer getMnemonic(final String pKey)
    {
        return getResources().getMnemonic(pKey);
    }

    private static ResourceManager getResources()
    {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(final String pKey)
    {
        return getResources().getString(pKey);
    }

    private Messages()
    {
        // utility class: should not be instantiated
    }

}
