package valdelin.model;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Resource access class. The Messages class retrieves externalized
 * strings through the default ResourceManager.
 *
 */
class Messages {
  /**
   * Resource bundle base name.
   */
  private static final String BUNDLE_NAME = "valdelin.model.modelRB"; //$NON-NLS-1$

  /**
   * Get a localized message from Bundle by the key and format it substituting arguments.
   * @param pKey - the key to look up.
   * @param pArgs - the arguments to substitute in the message.
   * @return a formatted message.
   */
  static String getMessage(String pKey, Object... pArgs) {
    // pArgs are substituted into the pattern found under pKey.
    return getResources().getMessage(pKey, pArgs);
  }

  /**
   * Retrieve the mnemonic associated with the key.
   * @param pKey resource key
   * @return Integer
   */
  static Integer getMnemonic(String pKey) {
    return getResources().getMnemonic(pKey);
  }

  /**
   * Get the resource manager.
   * @return a ResourceManager instance.
   */
  private static ResourceManager getResources() {
    // Looked up on every call rather than cached, with Messages.class selecting the resources.
    return ResourceManager.getDefaultResourceManager(Messages.class);
  }

  /**
   * Get a localized message from Bundle by the key.
   * @param pKey - the key to look up
   * @return the message for that key in the bundle
   */
  public static String getString(String pKey) {
    return getResources().getString(pKey);
  }

  /**
   * Private constructor to hide the utility class.
   */
  private Messages() {
    // Do not instantiate
  }
}
