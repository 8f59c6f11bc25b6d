/*
 * Gives static, non-instantiable access to this package's localized texts through the
 * ResourceManager obtained for the Messages class. Each call fetches that manager again rather
 * than keeping it in a field.
 */
package com.valrinex.ats.client.apikeys;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
  private static final String BUNDLE_NAME = "com.valrinex.ats.client.apikeys.apikeysRB";

  /**
   * Returns text of the message by its key specified, formatted by optional params.
   *
   * @param pKey - key to the resource bundle
   * @param pArgs - optional params to the pattern
   * @return message formatted
   */
  static String getMessage(String pKey, Object... pArgs) {
    // The arguments are handed to the manager, which formats them into the looked-up pattern.
    return getResources().getMessage(pKey, pArgs);
  }

  /**
   * Returns mnemonic of the message by its key specified.
   *
   * @param pKey
   * @return mnemonic
   */
  static Integer getMnemonic(String pKey) {
    return getResources().getMnemonic(pKey);
  }

  private static ResourceManager getResources() {
    return ResourceManager.getDefaultResourceManager(Messages.class);
  }

  /**
   * Returns value of the resource bundle by key.
   *
   * @param pKey
   * @return message
   */
  public static String getString(String pKey) {
    return getResources().getString(pKey);
  }

  /**
   * Returns value of the resource bundle by key.
   *
   * @param pKey
   * @param pLenient - ignore missed resource
   * @return message
   */
  public static String getString(String pKey, boolean pLenient) {
    // The leniency flag is passed through unchanged; what happens for a missing key depends on the
    // ResourceManager.
    return getResources().getString(pKey, pLenient);
  }

  private Messages() {
  }
}
