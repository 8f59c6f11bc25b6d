/*
 * Two editing modes, CREATE and EDIT; the enum holds no data or behaviour.
 */
package valdelin.model;

public enum EditMode {
  CREATE,
  EDIT
}
