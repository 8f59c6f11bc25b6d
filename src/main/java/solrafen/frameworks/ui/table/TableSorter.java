/*
 * Wraps a TableModel and presents its rows in an order computed from a list of sort directives,
 * each a model column and a direction, newest first. The view-to-model array is built lazily by
 * getViewToModel. clearMapping throws it away when the wrapped model fires an event, a header is
 * clicked or resort is called, and the inverse array is built from it on demand. Events of the
 * wrapped model arrive through mModelListener and are fired again in view rows. A wrapper around
 * the header renderer draws the look and feel's sort icon on the sorting columns.
 */
package solrafen.frameworks.ui.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted. Clicking a column header of the
 * table header given sorts on that column: ascending, then descending, then unsorted; the newest
 * column clicked sorts first, the others break its ties. View rows differ from the rows of the
 * wrapped model: translate them with {@link #modelIndex(int)} and {@link #viewIndex(int)}.
 */
public class TableSorter extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Compares any two objects by their String.valueOf texts.
     */
    public static final Comparator<Object> LEXICAL_COMPARATOR = new Comparator<Object>()
    {
        @Override
        public int compare(final Object p1, final Object p2)
        {
            // Texts compare by their characters, so 10 sorts before 9 here.
            return String.valueOf(p1).compareTo(String.valueOf(p2));
        }
    };

    /**
     * Compares values of one class that are Comparable; others go by their texts.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static final Comparator<Object> COMPARABLE_COMPARATOR = new Comparator<Object>()
    {
        @Override
        public int compare(final Object p1, final Object p2)
        {
            // The class check keeps compareTo from meeting a value of another class, e.g. an
            // Integer against a String; such pairs compare by their text instead.
            if (p1 instanceof Comparable && p2 != null && p1.getClass().isInstance(p2))
            {
                return ((Comparable) p1).compareTo(p2);
            }
            return LEXICAL_COMPARATOR.compare(p1, p2);
        }
    };

    /**
     * One sorting column and its direction (1 ascending, -1 descending).
     */
    private static final class Directive
    {
        /**
         * A model column index, not a view column.
         */
        final int mColumn;
        final int mDirection;

        Directive(final int pColumn, final int pDirection)
        {
            mColumn = pColumn;
            mDirection = pDirection;
        }
    }

    private final TableModel mTableModel;
    private final TableModelListener mModelListener = new TableModelListener()
    {
        @Override
        public void tableChanged(final TableModelEvent pE)
        {
            handleModelChanged(pE);
        }
    };
    private final MouseAdapter mHeaderListener = new MouseAdapter()
    {
        @Override
        public void mouseClicked(final MouseEvent pE)
        {
            handleHeaderClicked(pE);
        }
    };
    /**
     * Index 0 is the primary sort column, and later entries only break its ties. Each column
     * appears at most once, because handleHeaderClicked removes a column's directive before adding
     * a new one.
     */
    private final List<Directive> mDirectives = new ArrayList<Directive>();
    private JTableHeader mTableHeader;
    /**
     * View row to model row; null while unsorted or not yet computed.
     */
    private int[] mViewToModel;
    /**
     * Model row to view row; null until asked for.
     */
    private int[] mModelToView;

    /**
     * @param pTableModel the model whose rows are sorted
     */
    public TableSorter(final TableModel pTableModel)
    {
        this(pTableModel, null);
    }

    /**
     * @param pTableModel the model whose rows are sorted
     * @param pTableHeader the header whose clicks sort, or null
     */
    public TableSorter(final TableModel pTableModel, final JTableHeader pTableHeader)
    {
        mTableModel = pTableModel;
        mTableModel.addTableModelListener(mModelListener);
        setTableHeader(pTableHeader);
    }

    /**
     * @return the model whose rows are sorted
     */
    public TableModel getTableModel()
    {
        return mTableModel;
    }

    /**
     * Sorts on clicks in the given header instead of the previous one.
     *
     * @param pTableHeader the header, or null
     */
    public void setTableHeader(final JTableHeader pTableHeader)
    {
        // The old header gets its original renderer back, unwrapped, and no longer sorts on
        // clicks.
        if (mTableHeader != null)
        {
            mTableHeader.removeMouseListener(mHeaderListener);
            final TableCellRenderer fR = mTableHeader.getDefaultRenderer();
            if (fR instanceof SortIconRenderer)
            {
                mTableHeader.setDefaultRenderer(((SortIconRenderer) fR).mRenderer);
            }
        }
        mTableHeader = pTableHeader;
        if (mTableHeader != null)
        {
            mTableHeader.addMouseListener(mHeaderListener);
            // Wraps whatever renderer the header already had, so its look stays and only an icon
            // is added.
            mTableHeader.setDefaultRenderer(new SortIconRenderer(mTableHeader.getDefaultRenderer()));
        }
    }

    /**
     * Sorts the rows again, e.g. after values changed without an event saying so.
     */
    public void resort()
    {
        // Dropping the mapping is enough, because the next row access through getViewToModel sorts
        // again.
        clearMapping();
        fireTableDataChanged();
    }

    /**
     * @param pViewIndex a row of this model, or -1
     * @return the row of the wrapped model shown there, or -1 for a row out of range
     */
    public int modelIndex(final int pViewIndex)
    {
        if (pViewIndex < 0 || pViewIndex >= getRowCount())
        {
            return -1;
        }
        return getViewToModel()[pViewIndex];
    }

    /**
     * @param pModelIndex a row of the wrapped model, or -1
     * @return the row of this model showing it, or -1 for a row out of range
     */
    public int viewIndex(final int pModelIndex)
    {
        if (pModelIndex < 0 || pModelIndex >= getRowCount())
        {
            return -1;
        }
        final int[] fViewToModel = getViewToModel();
        // The inverse is computed once per mapping. A view-to-model array of [2, 0, 1] becomes [1,
        // 2, 0], meaning model row 0 is shown in view row 1.
        if (mModelToView == null)
        {
            mModelToView = new int[fViewToModel.length];
            for (int i = 0; i < fViewToModel.length; i++)
            {
                mModelToView[fViewToModel[i]] = i;
            }
        }
        return mModelToView[pModelIndex];
    }

    private boolean isSorting()
    {
        return !mDirectives.isEmpty();
    }

    /**
     * Returns 0 when the column is not among the directives.
     */
    private int directionOf(final int pColumn)
    {
        for (final Directive d : mDirectives)
        {
            if (d.mColumn == pColumn)
            {
                return d.mDirection;
            }
        }
        return 0;
    }

    private void clearMapping()
    {
        mViewToModel = null;
        mModelToView = null;
    }

    /**
     * Every row translation goes through here, so a stale mapping is rebuilt before any row is
     * read.
     */
    private int[] getViewToModel()
    {
        if (mViewToModel != null && mViewToModel.length != mTableModel.getRowCount())
        {
            // the wrapped model's rows changed before its event arrived
            clearMapping();
        }
        if (mViewToModel == null)
        {
            // Starts from model order and sorts the indexes. Without directives the identity order
            // is kept, so view rows equal model rows.
            final int fRows = mTableModel.getRowCount();
            final Integer[] fOrder = new Integer[fRows];
            for (int i = 0; i < fRows; i++)
            {
                fOrder[i] = i;
            }
            if (isSorting())
            {
                // Integer objects are used so that a Comparator can be passed. compareRows also
                // ends on the model index, so rows that tie keep their model order.
                Arrays.sort(fOrder, new Comparator<Integer>()
                {
                    @Override
                    public int compare(final Integer pRow1, final Integer pRow2)
                    {
                        return compareRows(pRow1, pRow2);
                    }
                });
            }
            mViewToModel = new int[fRows];
            for (int i = 0; i < fRows; i++)
            {
                mViewToModel[i] = fOrder[i];
            }
        }
        return mViewToModel;
    }

    /**
     * Nulls sort before any value; rows equal in all sorting columns keep their model order.
     */
    private int compareRows(final int pRow1, final int pRow2)
    {
        for (final Directive d : mDirectives)
        {
            final Object fO1 = mTableModel.getValueAt(pRow1, d.mColumn);
            final Object fO2 = mTableModel.getValueAt(pRow2, d.mColumn);
            int result;
            if (fO1 == null && fO2 == null)
            {
                result = 0;
            }
            else if (fO1 == null)
            {
                // A null comes before a value; in a descending column the sign flips below, so
                // nulls come last there.
                result = -1;
            }
            else if (fO2 == null)
            {
                result = 1;
            }
            else
            {
                result = COMPARABLE_COMPARATOR.compare(fO1, fO2);
            }
            if (result != 0)
            {
                // Example: descending (-1) with values 5 and 7 gives -1 times a negative result,
                // so the row with 7 comes first.
                return d.mDirection * result;
            }
        }
        // Both rows are indexes below the row count, so the difference cannot overflow.
        return pRow1 - pRow2;
    }

    private void handleHeaderClicked(final MouseEvent pE)
    {
        final TableColumnModel fColumns = mTableHeader.getColumnModel();
        // A click beside all columns gives -1 and is ignored. The view column is converted because
        // the header's columns may be in a different order than the model's.
        final int fViewColumn = fColumns.getColumnIndexAtX(pE.getX());
        if (fViewColumn < 0)
        {
            return;
        }
        final int fColumn = fColumns.getColumn(fViewColumn).getModelIndex();
        // ascending, then descending, then unsorted
        final int fNext = directionOf(fColumn) == 0 ? 1 : directionOf(fColumn) == 1 ? -1 : 0;
        // The column's old directive is removed and a new one is put in front, so the column
        // clicked last becomes the primary sort. A third click leaves the column out, and the
        // remaining directives keep their order.
        for (int i = 0; i < mDirectives.size(); i++)
        {
            if (mDirectives.get(i).mColumn == fColumn)
            {
                mDirectives.remove(i);
                break;
            }
        }
        if (fNext != 0)
        {
            mDirectives.add(0, new Directive(fColumn, fNext));
        }
        // The repaint lets SortIconRenderer show the new directions.
        mTableHeader.repaint();
        resort();
    }

    private void handleModelChanged(final TableModelEvent pE)
    {
        // A HEADER_ROW event means the columns may have changed. Directives naming old columns are
        // dropped, and the structure change is passed on.
        if (pE.getFirstRow() == TableModelEvent.HEADER_ROW)
        {
            mDirectives.clear();
            clearMapping();
            fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
            return;
        }
        if (!isSorting())
        {
            // The rows are shown in model order, so the event applies as it is.
            clearMapping();
            fireTableChanged(new TableModelEvent(this, pE.getFirstRow(), pE.getLastRow(), pE.getColumn(),
                    pE.getType()));
            return;
        }
        // An update of one row, in a column that does not sort, moves no row.
        if (pE.getType() == TableModelEvent.UPDATE && pE.getFirstRow() == pE.getLastRow()
                && pE.getColumn() != TableModelEvent.ALL_COLUMNS && directionOf(pE.getColumn()) == 0
                && mViewToModel != null && mViewToModel.length == mTableModel.getRowCount())
        {
            // The guard requires an intact mapping, so viewIndex translates with the order already
            // shown instead of sorting again. A change in a sorting column could move the row, so
            // it takes the full resort below.
            final int fViewRow = viewIndex(pE.getFirstRow());
            fireTableChanged(new TableModelEvent(this, fViewRow, fViewRow, pE.getColumn()));
            return;
        }
        // Any insert, delete or change in a sorting column may reorder rows, so the mapping is
        // dropped and the whole table is reported changed.
        clearMapping();
        fireTableDataChanged();
    }

    /**
     * Row and column counts equal those of the wrapped model; only the order of the rows differs.
     */
    @Override
    public int getRowCount()
    {
        return mTableModel.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return mTableModel.getColumnCount();
    }

    @Override
    public String getColumnName(final int pColumn)
    {
        return mTableModel.getColumnName(pColumn);
    }

    @Override
    public Class<?> getColumnClass(final int pColumn)
    {
        return mTableModel.getColumnClass(pColumn);
    }

    @Override
    public boolean isCellEditable(final int pRow, final int pColumn)
    {
        // Rows arrive as view rows and are translated to model rows before delegating; columns
        // need no translation.
        return mTableModel.isCellEditable(modelIndex(pRow), pColumn);
    }

    @Override
    public Object getValueAt(final int pRow, final int pColumn)
    {
        return mTableModel.getValueAt(modelIndex(pRow), pColumn);
    }

    @Override
    public void setValueAt(final Object pValue, final int pRow, final int pColumn)
    {
        mTableModel.setValueAt(pValue, modelIndex(pRow), pColumn);
    }

    /**
     * Shows the direction of the sorting columns with the look and feel's sort icons.
     */
    private final class SortIconRenderer implements TableCellRenderer
    {
        /**
         * Kept so that setTableHeader can restore the header's previous renderer.
         */
        final TableCellRenderer mRenderer;

        SortIconRenderer(final TableCellRenderer pRenderer)
        {
            mRenderer = pRenderer;
        }

        @Override
        public Component getTableCellRendererComponent(final JTable pTable, final Object pValue,
                final boolean pIsSelected, final boolean pHasFocus, final int pRow, final int pColumn)
        {
            final Component fC = mRenderer.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus,
                    pRow, pColumn);
            // Only a JLabel can carry an icon; other components are returned as they came.
            if (fC instanceof JLabel)
            {
                final int fDirection = pTable == null ? 0
                        : directionOf(pTable.convertColumnIndexToModel(pColumn));
                // Null is set explicitly for unsorted columns, because a renderer may hand back
                // the same label for every column, still holding the last icon.
                final Icon fIcon = fDirection == 0 ? null
                        : UIManager.getIcon(fDirection > 0 ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
                ((JLabel) fC).setIcon(fIcon);
                ((JLabel) fC).setHorizontalTextPosition(JLabel.LEADING);
            }
            return fC;
        }
    }
}
