/*
 * Static lookups of localized strings, formatted messages and mnemonics for this package; every
 * call asks ResourceManager for the default manager tied to this class and delegates to it.
 */
package remote;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{
    private static final String BUNDLE_NAME = "remote.remoteRB";

    static String getMessage(String pKey, Object... pArgs)
    {
        return getResources().getMessage(pKey, pArgs);
    }

    static Integer getMnemonic(String pKey)
    {
        return getResources().getMnemonic(pKey);
    }

    private static ResourceManager getResources()
    {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(String pKey)
    {
        return getResources().getString(pKey);
    }

    private Messages()
    {
        // Do not instantiate.
    }
}
