/*
 * Pairs one Files result with the watch folder and drop it belongs to, as the row source for
 * FileTableModel.
 */
package valdelin.model;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.File;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Files;

public class FileList {
  private final WatchFolderFace mWatchFolder;
  private final DropFace mDrop;
  private Files mFiles;
  public FileList(WatchFolderFace pWatchFolder, DropFace pDrop, Files pFiles) {
    mWatchFolder = pWatchFolder;
    mDrop = pDrop;
    mFiles = pFiles;
  }

  public WatchFolderFace getWatchFolder() {
    return mWatchFolder;
  }

  public DropFace getDrop() {
    return mDrop;
  }

  public int getFilesCount() {
    // The count comes from Files.getCount, not the list size; getFileAt returns null past the
    // list, e.g. index 5 when 4 files are loaded.
    return (int) mFiles.getCount();
  }

  public File getFileAt(int pIndex) {
    if (pIndex >= 0 && pIndex < mFiles.getFiles().size()) {
      return mFiles.getFiles().get(pIndex);
    } else {
      return null;
    }
  }
}
