package connection.google.view;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Message resource accessor for Google Storage view messages and property names.
 * 
 */
class Messages {
    
    /**
     * Returns the localized, formatted message or pattern using the default
     * resource manager.
     * 
     * @param pKey the message key
     * @param pArgs the arguments
     * 
     * @return the localized, formatted message or pattern
     */
    static String getMessage(String pKey, Object ... pArgs) {
        // With no arguments, pArgs arrives as an empty array and is passed on as is.
        return getResources().getMessage(pKey, pArgs);
    }
    
    /**
     * Returns the mnemonic associated with the given key.
     * 
     * @param pKey the key of the mnemonic to look up
     * 
     * @return the mnemonic associated with the given key
     */
    static Integer getMnemonic(String pKey) {
        ResourceManager resources = getResources();
        return resources.getMnemonic(pKey);
    }
    
    private static final String BUNDLE_NAME = "connection.google.view.viewRB"; //$NON-NLS-1$

    private static ResourceManager getResources() {
        // Looks up the resource manager keyed by Messages.class on every call, with no caching
        // here.
        return ResourceManager.getDefaultResourceManager(Messages.class);
    }
    
    /**
     * Returns the localized string for the given key using the default
     * resource manager.
     * 
     * @param pKey the key for the desired string
     * 
     * @return the localized string for the given key
     */
    public static String getString(String pKey) {
        return getResources().getString(pKey);
    }

    /**
     * Returns the localized string for the given key using the default
     * resource manager.
     * 
     * @param pKey the key for the desired string
     * @param pLenient flag indicating whether to ignore missing values
     * 
     * @return the localized string for the given key
     */
    public static String getString(String pKey, boolean pLenient) {
        // pLenient is passed on unchanged, so missing-key handling is left to the resource
        // manager.
        return getResources().getString(pKey, pLenient);
    }

    /**
     * The private constructor prevents instantiation, so access is only through the static
     * methods.
     */
    private Messages() {
    }

}
