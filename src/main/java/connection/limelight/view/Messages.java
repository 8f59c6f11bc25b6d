package connection.limelight.view;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Messages for {@link connection.limelight.view} package.
 */
/*package*/ class Messages {
  // === Constants ===
  private static final String BUNDLE_NAME = "connection.limelight.view.viewRB";

  // === Lifecycle ===
  /**
   * Constructs a Messages.
   */
  private Messages() {
  }

  // === Methods =====================================================
  /**
   * Formats a message from the "viewRB" resource bundle.
   * @param pKey identifies the message in the resource bundle
   * @param pArgs the arguments that will appear in the message for substitution.
   * @return  the formatted message
   */
  /*package*/
  static String getMessage(String pKey, Object ... pArgs) {
    // pArgs are substituted into the message pattern stored under pKey.
    return getResources().getMessage(pKey, pArgs);
  }

  /**
   * Returns the mnemonic value of the message from the "viewRB" resource bundle.
   * convenient for setting the menu mnemonic.
   * @param pKey identifies the message in the resource bundle
   * @return the message or null if the message is not present in the resource bundle
   */
  /*package*/
  static Integer getMnemonic(String pKey) {
    // Returns null when the bundle has no entry for pKey.
    return getResources().getMnemonic(pKey);
  }

  /**
   * Returns the default resource manager for this package.
   */
  private static ResourceManager getResources() {
    // The manager is looked up by this class on every call, so bundles resolve relative to this
    // package.
    return ResourceManager.getDefaultResourceManager(Messages.class);
  }

  /**
   * Returns a message from the "viewRB" resource bundle.
   * @param pKey identifies the message in the resource bundle
   * @return  the message
   */
  public static String getString(String pKey) {
    return getResources().getString(pKey);
  }
}
