package solrafen.frameworks.ui.table;

import solrafen.frameworks.ui.view.UIConstants;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.text.Collator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Decorate a JTable adding base features, like:<br>
 * - display "no-data" message when table is empty<br>
 * - copy of the selection to the clipboard
 *
 */
public class AsBaseTable extends AsTable
{

    /**
     * The overlay panel currently added to this table, or null when none is shown; the listener
     * replaces it on every qualifying model event.
     */
    private Component mMessageComponent = null;
    private TableModelListener mNoDataListener;

    /**
     * @param pModel to render data
     */
    public AsBaseTable(final TableModel pModel)
    {
        super(pModel);
        initialize();
    }

    /**
     * Create a table with the default model.
     */
    public AsBaseTable()
    {
        initialize();
    }

    private void initialize()
    {
        // Rebuilds the "no data" overlay after any insert, delete or update event, so it appears
        // and disappears as the row count crosses zero.
        mNoDataListener = new TableModelListener()
        {
            @Override
            public void tableChanged(final TableModelEvent pE)
            {
                if (pE == null)
                    return;
                final int fType = pE.getType();
                if (fType == TableModelEvent.DELETE
                        || fType == TableModelEvent.INSERT
                        || fType == TableModelEvent.UPDATE)
                {
                    // The old overlay is removed before the message is queried again, so the table
                    // never holds more than one overlay.
                    if (mMessageComponent != null)
                    {
                        remove(mMessageComponent);
                        mMessageComponent = null;
                    }
                    // find the no-data component if exists
                    final Object fMsg = getNoDataMessage();
                    if (fMsg != null)
                    {
                        // show the no-data message
                        final JPanel fP = new JPanel(new HorizontalLayout());
                        fP.setBackground(getBackground());
                        fP.add(Box.createHorizontalStrut(3));
                        // A provider may return a ready-made component; any other object is shown
                        // through its String.valueOf text.
                        if (fMsg instanceof Component)
                        {
                            fP.add((Component) fMsg);
                        }
                        else
                        {
                            final JLabel fL = new JLabel(String.valueOf(fMsg));
                            fL.setBorder(UIConstants.createEmptyBorder());
                            fP.add(fL);
                        }
                        mMessageComponent = fP;
                        add(mMessageComponent);
                        final Dimension fD = mMessageComponent.getPreferredSize();
                        // The overlay sits at the top-left corner at its preferred size; its
                        // bounds are set directly here.
                        mMessageComponent.setBounds(0, 0, fD.width, fD.height);
                    }
                    revalidate();
                    repaint();
                }
            }
        };
        TableHelper.addModelTracker(this, mNoDataListener);
        // Runs the listener once so a model that is already empty at construction shows its
        // message immediately.
        callNoDataListener();
    }

    /**
     * call no data listener
     */
    protected void callNoDataListener()
    {
        // Synthetic UPDATE event covering every row and all columns (-1); for an empty model the
        // last row is -1. The listener only looks at the event type.
        mNoDataListener.tableChanged(new TableModelEvent( getModel(), 0, getModel().getRowCount() - 1, -1, TableModelEvent.UPDATE));
    }

    /**
     * The provider is either the model itself or the model wrapped directly by a TableSorter;
     * anything else yields null, and then no message is shown.
     */
    private NoDataMessageProvider getNoDataMessageProvider()
    {
        final TableModel fM = getModel();
        if (fM instanceof NoDataMessageProvider)
            return (NoDataMessageProvider) fM;
        if (fM instanceof TableSorter && ((TableSorter) fM).getTableModel() instanceof NoDataMessageProvider)
            return (NoDataMessageProvider) ((TableSorter) fM).getTableModel();
        return null;
    }

    /**
     * Get the "no data" message.
     *
     * @return the message.
     */
    protected Object getNoDataMessage()
    {
        // find and show the no-data component if model is empty
        if (getModel().getRowCount() == 0 && getNoDataMessageProvider() != null)
        {
            return getNoDataMessageProvider().getNoDataMessage();
        }
        // Null when rows exist, when there is no provider, or when the provider returns null; null
        // removes the overlay.
        return null;
    }

    /**
     * Selected rows as comma-separated cells, one line per row, with no trailing separator. For
     * example, two rows of three columns give "a,b,c\nd,e,f". Commas inside cells are not escaped.
     * Returns null when nothing is selected.
     */
    protected String getSelectionAsString()
    {
        final StringBuilder fSb = new StringBuilder();
        final int[] fRows = getSelectedRows();
        if (fRows.length == 0)
            return null;
        // create a string to put in the clipboard
        for (int rowi = 0; rowi < fRows.length; rowi++)
        {
            final int row = fRows[rowi];
            for (int column = 0; column < getColumnCount(); column++)
            {
                final TableCellRenderer renderer = getCellRenderer(row, column);
                // The text is taken from the prepared renderer, so the copied text matches what
                // the cell displays.
                final Component component = prepareRenderer(renderer, row, column);
                String s;
                if (component instanceof JLabel)
                {
                    // nice formatted content
                    s = ((JLabel) component).getText();
                }
                else
                {
                    // raw value - should not occur when all renderers are set
                    s = String.valueOf(getModel().getValueAt(row, column));
                }
                fSb.append(s);
                if (column < getColumnCount() - 1)
                    fSb.append(",");
            }
            if (rowi < fRows.length - 1)
                fSb.append("\n");
        }
        return fSb.toString();
    }

    /**
     * @param pS a String
     * @return an empty string if the input is null, the input string otherwise
     */
    public static String notNull(final String pS)
    {
        return pS == null ? "" : pS;
    }

    /**
     * @param pColl the collator
     * @param p1    the first string to compare
     * @param p2    the second string to compare
     * @return the result of comparing p1 and p2
     */
    public static int compares(final Collator pColl, final String p1, final String p2)
    {
        // Null strings compare as the empty string, so null and "" are equal.
        return pColl.compare(notNull(p1), notNull(p2));
    }

    /**
     * Utility class to put selection in system clipboard.
     */
    protected class CopySelectionToClipboard extends AbstractAction
    {
        /**
         * Constructor.
         */
        public CopySelectionToClipboard()
        {
            putValue(Action.NAME, Messages.getString("copy-selection-to-clipboard"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("copy-selection-to-clipboard.tooltip"));
        }

        @Override
        public void actionPerformed(final ActionEvent pE)
        {
            final String fSel = getSelectionAsString();
            // With no selection the clipboard is left unchanged.
            if (fSel == null)
                return;
            final StringSelection fSS = new StringSelection(fSel);
            final Clipboard fClpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (fClpbrd != null)
            {
                // No owner is given, so nothing is notified when other content replaces this
                // selection.
                fClpbrd.setContents(fSS, null);
            }
        }
    }
}
