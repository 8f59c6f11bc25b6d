/*
 * Static helpers that resolve text, formatted messages and mnemonics for this package through the
 * default ResourceManager of the Messages class.
 */
package connection.ats.model;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{
    private static final String BUNDLE_NAME = "connection.ats.model.modelRB";

    static String getMessage(String pKey, Object... pArgs)
    {
        return getResources().getMessage(pKey, pArgs);
    }

    static Integer getMnemonic(String pKey)
    {
        return getResources().getMnemonic(pKey);
    }

    /**
     * The manager is fetched on each call rather than cached, and every helper here goes through
     * it.
     */
    private static ResourceManager getResources()
    {
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    public static String getString(String pKey)
    {
        return getResources().getString(pKey);
    }

    public static String getString(String pKey, boolean pLenient)
    {
        return getResources().getString(pKey, pLenient);
    }

    private Messages()
    {
    }

}
