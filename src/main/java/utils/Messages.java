/*
 * Package-private wrapper that looks up localized text and mnemonics for the utils package through
 * the shared ResourceManager, keyed on this class.
 */
package utils;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * A wrapper class for internationalization.
 */
class Messages
{
    /**
     * Gets a message from the internal bundle, formatted with the given arguments.
     */
    static String getMessage(String pKey, Object... pArgs)
    {
        // Formats the entry for pKey with pArgs, for texts such as the mail error that embed
        // runtime details.
        return getResources().getMessage(pKey, pArgs);
    }

    /**
     * Gets the mnemonics from the internal bundle.
     */
    static Integer getMnemonic(String pKey)
    {
        return getResources().getMnemonic(pKey);
    }

    /**
     * Retrieve the resource bundle information.
     */
    private static ResourceManager getResources()
    {
        // Asked for on every lookup; this class keeps no reference of its own.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }

    /**
     * Gets the simple string.
     */
    public static String getString(String pKey)
    {
        return getResources().getString(pKey);
    }

    /**
     * Private constructor, this class is not meant to be instantiated.
     */
    private Messages()
    {
    }

    private static final String BUNDLE_NAME = "utils.utilsRB"; //$NON-NLS-1$
}
