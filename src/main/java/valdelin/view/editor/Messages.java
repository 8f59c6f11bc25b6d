/*
 * Gives this package static access to localized strings, formatted messages and mnemonics by key,
 * each call fetching the default ResourceManager for the Messages class.
 */
package valdelin.view.editor;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{
  private static final String BUNDLE_NAME = "valdelin.view.editor.editorRB"; //$NON-NLS-1$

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

  private Messages() {}
}
