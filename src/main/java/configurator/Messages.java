package configurator;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Static access to the configurator.configuratorRB bundle. It cannot be instantiated.
 */
class Messages
{
    private static final String BUNDLE_NAME = "configurator.configuratorRB"; //$NON-NLS-1$

    /**
     * Looks up pKey and fills in pArgs. Use getString for keys that take no arguments.
     */
    static String getMessage(final String pKey, final Object... pArgs)
    {
        return getResources().getMessage(pKey, pArgs);
    }

    static Integer getMnemonic(final String pKey)
    {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Get the <code>ResourceManager</code> for this class.
     * 
     * @return the <code>ResourceManager</code> for this class.
     */
    private static ResourceManager getResources()
    {
        // Fetched on every call; no ResourceManager is kept here.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    /**
     * Returns a ResourceBundle string.
     * 
     * @param pKey
     *            message key
     * @return the string stored under the given key
     */
    public static String getString(final String pKey)
    {
        return getResources().getString(pKey);
    }

    /**
     * Creates a new <code>Messages</code> object.
     */
    private Messages()
    {
    }
}
