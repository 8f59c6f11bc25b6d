/*
 * Presents the drops of a DropList as a Swing table whose columns are picked, in order, from the
 * DropColumn enum when the model is built. getValueAt maps each column to a cell value: the Drop
 * itself for NAME, STATE and FILES, the DropFace for SIZES, dates for the two time columns and the
 * plain field for the rest, while getColumnClass declares a class for each column.
 * DropSearchFilter turns those same cell values into text for regex search. A listener on the
 * current list's ArrayListModel forwards its insert, remove and change events as table events, and
 * setDropList moves that listener when the list is swapped.
 */
package valdelin.model;

import static valdelin.model.DropTableModel.DropColumn.*;
import static valdelin.model.Messages.getString;

import solrafen.frameworks.ui.table.NoDataMessageProvider;
import solrafen.frameworks.ui.table.SearchFilter;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drop;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.DropState;
import com.jgoodies.binding.list.ArrayListModel;

import java.util.Date;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class DropTableModel extends AbstractTableModel implements NoDataMessageProvider {

  /**
   * Each constant carries a resource key for its localized header and a width; the width is only
   * stored and returned here.
   */
  public enum DropColumn {
    ID("drop.colum.id", 150),
    PARENT_ID("drop.colum.parent-id", 150),
    NAME("drop.colum.name", 100),
    STATE("drop.colum.state", 80),

    START_TIME("drop.colum.start-time", 25),
    END_TIME("drop.colum.end-time", 25),
    EXPECTED_FILES("drop.colum.expected-files", 25),
    EXPECTED_BYTES("drop.colum.expected-bytes", 25),
    FILES_TRANSFERRED("drop.colum.files-transferred", 25),

    FILES_SUCCEEDED("drop.colum.files-succeeded", 25),
    FILES_SKIPPED("drop.colum.files-skipped", 25),
    FILES_IGNORED("drop.colum.files-ignored", 25),
    FILES_DISAPPEARED_BEFORE_COOL_OFF("drop.colum.files-disappeared-before-cool-off", 25),
    FILES_UNSATISFIED_DEPENDENCY("drop.colum.files-unsatisfied-dependency", 25),

    FILES_FAILED("drop.colum.files-failed", 25),
    BYTES_WRITTEN("drop.colum.bytes-written", 25),
    BYTES_COMPLETED("drop.colum.bytes-completed", 25),

    SIZES("drop.colum.size", 25),
    FILES("drop.colum.files", 25),
    ;

    private final String mResourceName;
    private final int mWidth;

    DropColumn(String pResourceName, int pWidth) {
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

  /**
   * Every constant in declaration order; DEFAULT_COLUMNS picks six of them and places STATE after
   * the two time columns.
   */
  public static final DropColumn[] ALL_COLUMNS = {
      ID,
      PARENT_ID,
      NAME,
      STATE,

      START_TIME,
      END_TIME,
      EXPECTED_FILES,
      EXPECTED_BYTES,
      FILES_TRANSFERRED,

      FILES_SUCCEEDED,
      FILES_SKIPPED,
      FILES_IGNORED,
      FILES_DISAPPEARED_BEFORE_COOL_OFF,
      FILES_UNSATISFIED_DEPENDENCY,

      FILES_FAILED,
      BYTES_WRITTEN,
      BYTES_COMPLETED,

      SIZES,
      FILES
  };



  public static final DropColumn[] DEFAULT_COLUMNS = {
      NAME,
      START_TIME,
      END_TIME,
      STATE,

      SIZES,
      FILES,
  };

  /**
   * The three columns whose getValueAt cell is the Drop object itself rather than a plain value.
   */
  public static final DropColumn[] NEED_COMPARATOR_COLUMNS = {
      NAME,
      STATE,
      FILES,
  };

  public static class DropSearchFilter extends SearchFilter<DropTableModel> {
    private final DropColumn[] mColumns;

    public DropSearchFilter(DropTableModel pModel, String pRegex) {
      super(pModel, pRegex);
      // Keeps the model's own column array, since getColumns returns the field, so pColumn indexes
      // the same DropColumn the model used for that cell.
      mColumns = pModel.getColumns();
    }

    @Override
    protected String[] getColumnValue(TableModel pModel, int pRow, int pColumn, Object pValue) {
      DropColumn column = mColumns[pColumn];
      // Only NAME, STATE and FILES cells hold a Drop; id, count and byte cells arrive as plain
      // values and reach the superclass through the last branch.
      if (pValue instanceof Drop) {
        Drop dr = (Drop) pValue;
        switch (column) {
          case NAME:
            return asArray(DropFace.Name.render(dr));

          case ID:
            return asArray(dr.getId());

          case PARENT_ID:
            return asArray(dr.getParentId());

          case STATE:
            // A processing drop with a known progress value is matched by that number's text, so
            // if renderProgress returns 42 a search for 42 finds it; otherwise the rendered state
            // text is searched.
            if (dr.getState() == DropState.PROCESSING) {
              Integer progress = DropFace.State.renderProgress(dr);
              if (progress != null) {
                return asStrings(progress);
              }
            }
            return asArray(DropFace.State.render(dr));

          case EXPECTED_FILES:
            return asStrings(dr.getExpectedFiles());

          case EXPECTED_BYTES:
            return asStrings(dr.getExpectedBytes());

          case FILES_TRANSFERRED:
            return asStrings(dr.getFilesTransferred());

          case FILES_SUCCEEDED:
            return asStrings(dr.getFilesSucceeded());

          case FILES_SKIPPED:
            return asStrings(dr.getFilesSkipped());

          case FILES_IGNORED:
            return asStrings(dr.getFilesIgnored());

          case FILES_DISAPPEARED_BEFORE_COOL_OFF:
            return asStrings(dr.getFilesDisappearedBeforeCoolOff());

          case FILES_UNSATISFIED_DEPENDENCY:
            return asStrings(dr.getFilesUnsatisfiedDependency());

          case FILES_FAILED:
            return asStrings(dr.getFilesFailed());

          case BYTES_WRITTEN:
            return asStrings(dr.getBytesWritten());

          case BYTES_COMPLETED:
            return asStrings(dr.getBytesCompleted());

          case FILES:
            return asArray(DropFace.Files.render(dr).getText());

          default:
            return EMPTY_STRINGS;
        }
      } else if (pValue instanceof DropFace && column == SIZES) {
        return asArray(DropFace.Sizes.render((DropFace) pValue).getText());
      } else if (pValue instanceof Date) {
        Date dt = (Date) pValue;
        switch (column) {
          case START_TIME:
            return asArray(DropFace.Dates.render(dt).getText());
          case END_TIME:
            return asArray(DropFace.Dates.render(dt).getText());
          default:
            return EMPTY_STRINGS;
        }
      } else {
        return super.getColumnValue(pModel, pRow, pColumn, pValue);
      }
    }
  }

  /**
   * The list currently shown, or null; it is also where mListDataListener is registered.
   */
  private DropList mDropList;
  private DropColumn[] mColumns;

  public DropTableModel() {
    this(DEFAULT_COLUMNS);
  }

  /**
   * Reads straight from the current list, so a list must have been set first.
   */
  public String getWatchFolderId() {
    return mDropList.getWatchFolderId();
  }

  ArrayListModel<DropFace> getListModel() {
    // With no list set this returns DropList.EMPTY's model, so getRowCount and the row lookups
    // read that model instead of a null list.
    return mDropList == null ?
        DropList.EMPTY.getListModel() : mDropList.getListModel();
  }

  public DropTableModel(DropColumn[] pColumns) {
    mColumns = pColumns;
  }

  @Override
  public String getNoDataMessage() {
    return getString("drop.table.no-drop-found");
  }

  public DropColumn[] getColumns() {
    return mColumns;
  }

  @Override
  public int getRowCount() {
    return getListModel().size();
  }

  @Override
  public int getColumnCount() {
    return mColumns.length;
  }

  @Override
  public String getColumnName(int pColumn) {
    if (pColumn >= 0 && pColumn < mColumns.length) {
      DropColumn column = mColumns[pColumn];
      return column.getValue();
    }
    return null;
  }

  /**
   * Linear scan by identity; returns -1 when the column isn't shown, e.g. ID under
   * DEFAULT_COLUMNS.
   */
  public int getColumnIndex(DropColumn pColumn) {
    for (int i = 0; i < mColumns.length; i++) {
      if (mColumns[i] == pColumn) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Count and byte columns fall to the default and report Long.class; indexes outside the column
   * array give null.
   */
  @Override
  public Class<?> getColumnClass(int pColumnIndex) {
    if (pColumnIndex >= 0 && pColumnIndex < mColumns.length) {
      DropColumn column = mColumns[pColumnIndex];
      switch (column) {
        case NAME:
          return Drop.class;

        case ID:
        case PARENT_ID:
          return String.class;

        case STATE:
          return DropState.class;

        case FILES:
          return DropFace.Files.class;

        case START_TIME:
        case END_TIME:
          return Date.class;

        case SIZES:
          return DropFace.Sizes.class;

        default:
          return Long.class;
      }
    } else {
      return null;
    }
  }

  /**
   * Returns null for any out-of-range row or column and for a null face. Example: with
   * DEFAULT_COLUMNS, column 1 is START_TIME, so the cell is the drop's start time.
   */
  @Override
  public Object getValueAt(int pRowIndex, int pColumnIndex) {
    if (pColumnIndex >= 0 && pColumnIndex < mColumns.length) {
      if (pRowIndex >= 0 && pRowIndex < getListModel().size()) {
        DropFace dfc = getListModel().get(pRowIndex);
        if (dfc == null) {
          return null;
        }
        Drop dr = dfc.getDrop();
        DropColumn column = mColumns[pColumnIndex];
        switch (column) {

          case NAME:
            return dr;


          case ID:
            return dr.getId();

          case PARENT_ID:
            return dr.getParentId();

          case STATE:
            return dr;

          case EXPECTED_FILES:
            return dr.getExpectedFiles();

          case EXPECTED_BYTES:
            return dr.getExpectedBytes();

          case FILES_TRANSFERRED:
            return dr.getFilesTransferred();

          case FILES_SUCCEEDED:
            return dr.getFilesSucceeded();

          case FILES_SKIPPED:
            return dr.getFilesSkipped();

          case FILES_IGNORED:
            return dr.getFilesIgnored();

          case FILES_DISAPPEARED_BEFORE_COOL_OFF:
            return dr.getFilesDisappearedBeforeCoolOff();

          case FILES_UNSATISFIED_DEPENDENCY:
            return dr.getFilesUnsatisfiedDependency();

          case FILES_FAILED:
            return dr.getFilesFailed();

          case BYTES_WRITTEN:
            return dr.getBytesWritten();

          case BYTES_COMPLETED:
            return dr.getBytesCompleted();

          case FILES:
            return dr;


          case START_TIME:
            return dr.getStartTime();

          case END_TIME:
            return dr.getEndTime();

          // SIZES is the one column that hands out the DropFace rather than the Drop.
          case SIZES:
            return dfc;

          default:
            return null;
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * The listener is taken off the old list before the swap so its later events no longer reach
   * this model, then added to the new one; a full data-changed event follows because every row may
   * differ. Passing null detaches the model from any list.
   */
  public void setDropList(DropList pDropList) {
    if (mDropList != null) {
      mDropList.getListModel().removeListDataListener(mListDataListener);
    }
    mDropList = pDropList;
    if (mDropList != null) {
      mDropList.getListModel().addListDataListener(mListDataListener);
    }
    fireTableDataChanged();
  }

  public DropFace getDropAt(int pRow) {
    if (pRow >= 0 && pRow < getListModel().size()) {
      return getListModel().get(pRow);
    } else {
      return null;
    }
  }

  private final ListDataListener mListDataListener = new ListDataListener() {
    // Treats any negative index as an event without a usable row range.
    boolean isOutOfRange(ListDataEvent pE) {
      if (pE.getIndex0() < 0 || pE.getIndex1() < 0) {
        return true;
      } else {
        return false;
      }
    }
    @Override
    public void intervalRemoved(ListDataEvent pE) {
      // Removals and additions without a usable range are dropped rather than forwarded.
      if (isOutOfRange(pE)) {
        return;
      }
      fireTableRowsDeleted(pE.getIndex0(), pE.getIndex1());
    }

    @Override
    public void intervalAdded(ListDataEvent pE) {
      if (isOutOfRange(pE)) {
        return;
      }
      fireTableRowsInserted(pE.getIndex0(), pE.getIndex1());
    }

    // Changed rows are updated in place, which keeps the selection; any other change is a full
    // refresh.
    @Override
    public void contentsChanged(ListDataEvent pE) {
      if (isOutOfRange(pE)) {
        fireTableDataChanged();
      } else {
        fireTableRowsUpdated(pE.getIndex0(), pE.getIndex1());
      }
    }
  };
}
