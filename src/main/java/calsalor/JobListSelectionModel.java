/*
 * Runs each row insertion under single-selection mode so inserted rows don't take on a
 * neighbouring selection, then restores the previous mode.
 */
package calsalor;

import javax.swing.DefaultListSelectionModel;

public class JobListSelectionModel extends DefaultListSelectionModel {

  @Override
  public void insertIndexInterval(int pIndex, int pLength, boolean pBefore) {
    int selMode = getSelectionMode();
    // In single-selection mode DefaultListSelectionModel leaves inserted rows unselected rather
    // than copying the state of the row at the insertion index.
    setSelectionMode(SINGLE_SELECTION);
    try {
      super.insertIndexInterval(pIndex, pLength, pBefore);
    } finally {
      // Restored in finally, so an exception during insertion still leaves the caller's selection
      // mode in place.
      setSelectionMode(selMode);
    }
  }
}
