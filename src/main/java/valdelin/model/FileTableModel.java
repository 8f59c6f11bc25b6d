/*
 * Shows the files of one FileList as a Swing table with columns chosen from FileColumn. getValueAt
 * returns the File itself for STATE, SIZE and MODIFICATION_TIME and the list's watch folder and
 * drop faces for those columns, while getColumnClass names a distinct class per column.
 * FileSearchFilter casts the same cell values back and renders them through FileFace for regex
 * search. setFileList swaps the whole list and signals a full refresh.
 */
package valdelin.model;

import static valdelin.model.FileTableModel.FileColumn.*;
import static valdelin.model.Messages.getString;

import solrafen.frameworks.ui.table.NoDataMessageProvider;
import solrafen.frameworks.ui.table.SearchFilter;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.File;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class FileTableModel extends AbstractTableModel implements NoDataMessageProvider {

  public static class FileSearchFilter extends SearchFilter<FileTableModel> {

    private final FileColumn[] mColumns;
    public FileSearchFilter(FileTableModel pModel, String pRegex) {
      super(pModel, pRegex);
      mColumns = pModel.getColumns();
    }

    @Override
    protected String[] getColumnValue(TableModel pModel, int pRow, int pColumn, Object pValue) {
      // Each cast relies on the value type getValueAt gives that column; the FileFace renderers
      // return an empty string for a null File.
      FileColumn column = mColumns[pColumn];
      switch (column) {
        case PATH:
          return asArray((String) pValue);

        case WATCH_FOLDER:
          return asArray(((WatchFolderFace) pValue).getWatchFolder().getId());

        case DROP:
          return asArray(((DropFace) pValue).getId());

        case STATE:
          return asArray(FileFace.State.render((File) pValue));

        case SIZE:
          return asArray(FileFace.Size.render((File) pValue));

        case MODIFICATION_TIME:
          return asArray(FileFace.ModificationTime.render((File) pValue));

        case ERROR:
          return asArray((String) pValue);

        default:
          return super.getColumnValue(pModel, pRow, pColumn, pValue);
      }
    }
  }

  /**
   * Resource key for the header plus a stored width.
   */
  public enum FileColumn {
    WATCH_FOLDER("file.column.watch-folder", 30),
    DROP("file.column.drop", 30),

    PATH("file.column.path", 150),

    STATE("file.column.state", 30),

    SIZE("file.column.size", 25),
    MODIFICATION_TIME("file.column.modification-time", 25),
    ERROR("file.column.error", 25),
    ;
    private final String mResourceName;
    private final int mWidth;

    FileColumn(String pResourceName, int pWidth) {
      mResourceName = pResourceName;
      mWidth = pWidth;
    }

    public String getValue() {
      return getString(mResourceName);
    }

    public int getWidth() {
      return mWidth;
    }
  }

  public static final FileColumn[] ALL_COLUMNS = {
      WATCH_FOLDER,
      DROP,

      PATH,

      STATE,

      SIZE, MODIFICATION_TIME, ERROR
  };

  /**
   * Omits WATCH_FOLDER and ERROR; WATCH_FOLDER and DROP show the same value on every row.
   */
  public static final FileColumn[] DEFAULT_COLUMNS = {
      DROP,

      PATH,
      STATE,

      SIZE, MODIFICATION_TIME
  };

  private FileList mFileList;
  private FileColumn[] mColumns;

  public FileTableModel() {
    this(DEFAULT_COLUMNS);
  }

  /**
   * Package-private, so only this package can choose a custom column set.
   */
  FileTableModel(FileColumn[] pColumns) {
    mColumns = pColumns;
  }

  public FileColumn[] getColumns() {
    return mColumns;
  }

  @Override
  public int getColumnCount() {
    return mColumns.length;
  }

  @Override
  public String getColumnName(int pColumn) {
    if (pColumn >= 0 && pColumn < mColumns.length) {
      FileColumn column = mColumns[pColumn];
      return column.getValue();
    }
    return null;
  }

  /**
   * Returns -1 when the column isn't shown, e.g. WATCH_FOLDER under DEFAULT_COLUMNS.
   */
  public int getColumnIndex(FileColumn pColumn) {
    for (int i = 0; i < mColumns.length; i++) {
      if (mColumns[i] == pColumn) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public Class<?> getColumnClass(int pColumnIndex) {
    if (pColumnIndex >= 0 && pColumnIndex < mColumns.length) {
      FileColumn column = mColumns[pColumnIndex];
      switch (column) {

        case PATH:
          return FileFace.Path.class;

        case WATCH_FOLDER:
          return WatchFolderFace.class;

        case DROP:
          return DropFace.class;

        case STATE:
          return FileFace.State.class;

        case SIZE:
          return FileFace.Size.class;

        case MODIFICATION_TIME:
          return FileFace.ModificationTime.class;

        case ERROR:
          return String.class;

        default:
          return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public Object getNoDataMessage() {
    return getString("files.table.no-file-found");
  }

  @Override
  public int getRowCount() {
    // Row count comes from FileList's reported count, so rows past the loaded files show an empty
    // path and null file cells.
    return mFileList == null ? 0 : mFileList.getFilesCount();
  }

  @Override
  public Object getValueAt(int pRowIndex, int pColumnIndex) {
    if (mFileList == null) {
      return null;
    }
    FileColumn column = mColumns[pColumnIndex];
    switch (column) {
      case PATH:
        File f = mFileList.getFileAt(pRowIndex);
        return f == null ? "" : f.getPath(); //$NON-NLS-1$

      case WATCH_FOLDER:
        return mFileList.getWatchFolder();

      case DROP:
        return mFileList.getDrop();

      case STATE:
        return mFileList.getFileAt(pRowIndex);

      case SIZE:
        return mFileList.getFileAt(pRowIndex);

      case MODIFICATION_TIME:
        return mFileList.getFileAt(pRowIndex);

      case ERROR:
        f = mFileList.getFileAt(pRowIndex);
        // String.valueOf gives the text null when the file has no error object, so the column then
        // reads null rather than blank.
        return f == null ? "" : String.valueOf(f.getError()); //$NON-NLS-1$

      default:
        return null;
    }
  }

  /**
   * Replacing the list fires a full data-changed event; with null the table shows zero rows.
   */
  public void setFileList(FileList pList) {
    mFileList = pList;
    fireTableDataChanged();
  }
}
