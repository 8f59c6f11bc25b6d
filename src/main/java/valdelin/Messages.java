package valdelin;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Provides access to translations in the watch folder forms tree.
 */
class Messages
{
   private static final String BUNDLE_NAME = "valdelin.valdelinRB"; //$NON-NLS-1$

   /**
    * Returns the translated message for the key, formatted with the arguments.
    *
    * @param pKey a resource key.
    * @param pArgs arguments for MessageFormat.
    * @return A string or null if not found.
    */
   static String getMessage(String pKey, Object... pArgs)
   {
      // Arguments are applied MessageFormat-style to the looked-up text. A key with no entry
      // yields null, so callers must allow for a null label.
      return getResources().getMessage(pKey, pArgs);
   }

   /**
    * Looks up a mnemonic key code for a resource key.
    *
    * @param pKey a key for a resource.
    * @return an integer key code or null if not found.
    */
   static Integer getMnemonic(String pKey)
   {
      return getResources().getMnemonic(pKey);
   }

   /**
    * Returns the resource manager for this class.
    *
    * @return the default resource manager.
    */
   private static ResourceManager getResources()
   {
      // The manager is looked up on every call, keyed by this class rather than cached in a field.
      return ResourceManager.getDefaultResourceManager(Messages.class);
   }

   /**
    * Returns the translated string for the key.
    *
    * @param pKey a resource key.
    * @return A string or null if not found.
    */
   public static String getString(String pKey)
   {
      return getResources().getString(pKey);
   }

   /**
    * All access is through the static methods.
    */
   private Messages()
   {
      // Not instantiable.
   }
}
