package com.valrinex.ats.client.apikeys.view;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Access to the localized messages of this package.
 *
 */
class Messages {

  private static final String BUNDLE_NAME = "com.valrinex.ats.client.apikeys.view.ViewRB"; //$NON-NLS-1$

  /**
   * Format a message. Method.
   *
   * @param pKey
   *          message key
   * @param pArgs
   *          message arguments
   * @return message as localized string
   */
  static String getMessage(String pKey, Object... pArgs) {
    // pArgs are formatted into the localized pattern for pKey.
    return getResources().getMessage(pKey, pArgs);
  }

  /**
   * Get the mnemonic `keycode` of a message. The keycode is for example the keycode of the key 'R' for a message
   * <code>file.read=_Read</code>
   *
   * @param pKey
   *          message key
   * @return mnemonic keycode of the message
   */
  static Integer getMnemonic(String pKey) {
    return getResources().getMnemonic(pKey);
  }

  private static ResourceManager getResources() {
    // Looked up from this class on every call and never cached here. That is why every accessor
    // can stay static.
    return ResourceManager.getDefaultResourceManager(Messages.class);
  }

  public static String getString(String pKey) {
    return getResources().getString(pKey);
  }

  public static String getString(String pKey, boolean pLenient) {
    return getResources().getString(pKey, pLenient);
  }

  /**
   * Constructor. Hidden to prevent instantiation.
   */
  private Messages() {
    // nothing to do
  }

}
