package valdelin.view;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Static access to the viewRB strings of this package. The class cannot be instantiated.
 */
class Messages
{
    private static final String BUNDLE_NAME = "valdelin.view.viewRB";

    /**
     * @param pKey
     * @return String fetched using resource manager.
     */
    static String getMessage(String pKey, Object... pArgs)
    {
        return getResources().getMessage(pKey, pArgs);
    }

    /**
     * @param pKey
     * @return mnemonic
     */
    static Integer getMnemonic(String pKey)
    {
        return getResources().getMnemonic(pKey);
    }

    /**
     * @return resource manager from current package.
     */
    private static ResourceManager getResources()
    {
        // The manager is looked up on each call, keyed by this class.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }


    /**
     * @param pKey
     * @return basic resource string
     */
    public static String getString(String pKey)
    {
        return getResources().getString(pKey);
    }
    private Messages()
    {
        // nothing
    }
}
