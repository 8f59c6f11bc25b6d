/*
 * Static lookups of localized strings, formatted messages and mnemonics, each delegating to the
 * default ResourceManager resolved for this class on every call; the class cannot be instantiated.
 */
package node.rund;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {

   private static final String BUNDLE_NAME = "node.rund.rundRB";
   
   static String getMessage(String pKey, Object... pArgs) {
      return getResources().getMessage(pKey, pArgs);
   }
   
   static Integer getMnemonic(String pKey) {
      return getResources().getMnemonic(pKey);
   }

   private static ResourceManager getResources() {
      return ResourceManager.getDefaultResourceManager(Messages.class);
   }
   
    /**
     * Get the value associated with pKey.
     */
   public static String getString(String pKey) {
      return getResources().getString(pKey);            
   }

   private Messages() {
      // not instantiable
   }

}
