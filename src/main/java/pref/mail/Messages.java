/*
 * Looks up strings, formatted messages and mnemonics for the mail preference views by key. Every
 * lookup goes through getResources, which asks the framework for the default ResourceManager of
 * this class.
 */
package pref.mail;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{
  private static final String BUNDLE_NAME = "pref.mail.mailRB";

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

  /**
   * The private constructor keeps this static helper from being instantiated.
   */
  private Messages()
  {
    // Nothing to do here
  }
}
