/*
 * Static access to localized strings, formatted messages and mnemonics for this package. Each call
 * looks up the default ResourceManager keyed on the Messages class.
 */
package connection.netstorage;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{
    /**
     * Name of the resource bundle used by this package
     */
    private static final String BUNDLE_NAME = "connection.netstorage.netstorageRB";


    /*** ACCESSORS ***/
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
        // Resolved on every call through this class; nothing is cached here.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(final String pKey)
    {
        return getResources().getString(pKey);
    }

    /**
     * The private constructor keeps this a static-only holder.
     */
    private Messages()
    {
    }
}
