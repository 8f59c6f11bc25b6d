/*
 * Static facade that looks up strings, formatted messages and mnemonics through the default
 * ResourceManager for this class; the private constructor keeps it from being instantiated.
 */
package connection.azurefiles;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * {@link ResourceManager} wrapper for the azurefiles resource bundle
 */
class Messages {
  private static final String BUNDLE_NAME = "connection.azurefiles.azurefilesRB";

  static String getMessage(String pKey, Object... pArgs) {
    return getResources().getMessage(pKey, pArgs);
  }

  static Integer getMnemonic(String pKey) {
    return getResources().getMnemonic(pKey);
  }

  private static ResourceManager getResources() {
    // Fetched on every call rather than cached in a field.
    return ResourceManager.getDefaultResourceManager(Messages.class);
  }

  public static String getString(String pKey) {
    return getResources().getString(pKey);
  }

  private Messages() {
  }

}
