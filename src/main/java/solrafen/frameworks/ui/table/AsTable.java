/*
 * Extends JTable so the table always stretches to the full height of its scroll pane. It also adds
 * packRows, which sizes each row to its content by asking the cell renderers for their preferred
 * heights.
 */
package solrafen.frameworks.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * The base table of the application: it fills the height of its viewport, so that clicks and
 * drops below the last row still reach it.
 */
public class AsTable extends JTable
{
    private static final long serialVersionUID = 1L;

    /**
     * Create a table with the default model.
     */
    public AsTable()
    {
        super();
        initialize();
    }

    /**
     * @param pModel to render data
     */
    public AsTable(final TableModel pModel)
    {
        super(pModel);
        initialize();
    }

    private void initialize()
    {
        // Without this, a table shorter than its viewport leaves the area below the last row to
        // the viewport rather than to the table.
        setFillsViewportHeight(true);
    }

    /**
     * Sets the height of each row to that of its tallest rendered cell plus the margin above and
     * below. For example, cells of 16 pixels and a margin of 5 give rows of 26 pixels.
     *
     * @param pMargin space in pixels above and below the tallest cell
     * @param pShrink whether a row may become lower than it is now; when false rows only grow
     */
    public void packRows(final int pMargin, final boolean pShrink)
    {
        for (int row = 0; row < getRowCount(); row++)
        {
            int height = 0;
            for (int column = 0; column < getColumnCount(); column++)
            {
                final TableCellRenderer fRenderer = getCellRenderer(row, column);
                // prepareRenderer configures the renderer with this cell's value, so the preferred
                // size reflects the actual content.
                final Component fC = prepareRenderer(fRenderer, row, column);
                height = Math.max(height, fC.getPreferredSize().height);
            }
            height += 2 * pMargin;
            // JTable rejects row heights below 1, hence the check. A table without columns and
            // with a margin of 0 gives a height of 0 and is left alone.
            if (height > 0 && (pShrink || height > getRowHeight(row)))
            {
                setRowHeight(row, height);
            }
        }
    }
}
