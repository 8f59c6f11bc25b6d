/*
 * Looks up this package's localized strings, formatted messages and mnemonics. Each call fetches
 * the default ResourceManager registered for the Messages class and delegates to it, so no state
 * is cached here.
 */
package proxy;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{
    /**
     * Private constructor to prevent any instantiation.
    **/
    private Messages()
    {
    }

    /**
     * The key and pArgs go to the resource manager unchanged. With no arguments, pArgs is an empty
     * array.
     */
    static String getMessage( String pKey, Object... pArgs )
    {
        final ResourceManager resources = getResources();

        return resources.getMessage( pKey, pArgs );
    }

    /**
     * Returns an Integer, so callers can store it directly as an Action's MNEMONIC_KEY value.
     */
    static Integer getMnemonic( String pKey )
    {
        final ResourceManager resources = getResources();

        return resources.getMnemonic( pKey );
    }

    private static ResourceManager getResources()
    {
        return ResourceManager.getDefaultResourceManager( Messages.class );
    }

    /**
     *  Gets the string for the given <code>pKey</code> from the resource bundle.
    **/
    public static String getString( String pKey )
    {
        final ResourceManager resources = getResources();

        return resources.getString( pKey );
    }

    private static final String BUNDLE_NAME = "proxy.proxyRB";
}
