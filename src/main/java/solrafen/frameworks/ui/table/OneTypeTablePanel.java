/*
 * Builds a panel with a read-only table whose rows are arrays of T, and Add and Remove buttons
 * below it. The inner OneTypeTable owns a RowModel holding the row list; all changes go through
 * its addRow, removeRows and removeAllRows, which fire the matching model events. The Add button
 * runs, in this order, the add dialog, the subclass hooks validateInput and createRow, and the
 * duplicate check on the key column; Remove asks for confirmation before deleting. Selection
 * changes, adds and removals all end in updateButtonView.
 */
package solrafen.frameworks.ui.table;

import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.InputDialog;
import solrafen.frameworks.ui.view.LookAndFeel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * A panel listing items of one type in a table, with buttons to add and remove items. Each row is
 * an array of T, one element per column; the key column identifies an item.
 * <br>
 * Adding shows the add dialog, then hands its input to {@link #validateInput(Object[])} and
 * {@link #createRow(Object[])} (the same array to both) and adds the row unless its key is listed
 * already. Removing asks for confirmation, then removes the selected rows.
 *
 * @param <T> the type of the cells
 */
public abstract class OneTypeTablePanel<T> extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * A type of item, named in the singular and the plural.
     */
    public interface NamedType
    {
        /**
         * @return the name of one item
         */
        String getName();

        /**
         * @return the name of several items
         */
        String getPluralName();
    }

    /**
     * The table of the items.
     */
    protected final OneTypeTable table;

    /**
     * The panel holding the table and the buttons.
     */
    protected final JPanel contentPanel;

    /**
     * Runtime class of the cells, needed to create generic arrays of T through reflection.
     */
    private final Class<T> mClass;
    private final NamedType mType;
    /**
     * Its length fixes the column count of the model.
     */
    private final String[] mColumnNames;
    private final JButton mAddButton;
    private final JButton mRemoveButton;
    /**
     * Created on the first Add when not set, then reused for every later Add.
     */
    private InputDialog mAddDialog;

    /**
     * @param pClass the class of the cells
     * @param pColumnNames the column names
     * @param pType the type of the items listed
     */
    protected OneTypeTablePanel(final Class<T> pClass, final String[] pColumnNames, final NamedType pType)
    {
        mClass = pClass;
        // Cloned so later changes to the caller's array cannot alter the column names or their
        // count.
        mColumnNames = pColumnNames.clone();
        mType = pType;
        table = new OneTypeTable();
        // Keeps the Remove button's enabled state in step with the selection.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(final ListSelectionEvent pE)
            {
                updateButtonView();
            }
        });

        mAddButton = new JButton(Messages.getString("one-type-table-panel.add.button"));
        mAddButton.setName("addButton");
        // The item names from NamedType fill the placeholders of the tooltip texts.
        mAddButton.setToolTipText(Messages.getMessage("one-type-table-panel.add.tooltip", pType.getName()));
        mAddButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent pE)
            {
                handleAddButtonActionPerformed(pE);
            }
        });
        mRemoveButton = new JButton(Messages.getString("one-type-table-panel.remove.button"));
        mRemoveButton.setName("removeButton");
        mRemoveButton.setToolTipText(Messages.getMessage("one-type-table-panel.remove.tooltip", pType.getPluralName()));
        mRemoveButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent pE)
            {
                handleRemoveButtonActionPerformed(pE);
            }
        });

        final JPanel fButtons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        fButtons.add(mAddButton);
        fButtons.add(mRemoveButton);
        contentPanel = new JPanel(new BorderLayout());
        // The table sits in a scroll pane, with the buttons below it in a row aligned to the
        // leading edge.
        contentPanel.add(new JScrollPane(table), BorderLayout.CENTER);
        contentPanel.add(fButtons, BorderLayout.SOUTH);
        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
        // Sets the initial state: nothing is selected yet, so Remove starts disabled.
        updateButtonView();
    }

    /**
     * @return the table of the items
     */
    public OneTypeTable getTable()
    {
        return table;
    }

    /**
     * @return the dialog asking for a new item; null until set or first used
     */
    public InputDialog getAddDialog()
    {
        return mAddDialog;
    }

    /**
     * @param pDialog the dialog asking for a new item; its user input is an array of Strings
     */
    public void setAddDialog(final InputDialog pDialog)
    {
        mAddDialog = pDialog;
    }

    /**
     * @return the column that identifies an item
     */
    protected int getKeyColumn()
    {
        // Subclasses may return another column; getIndex, the duplicate check and the default
        // dialog's label all read it.
        return 0;
    }

    /**
     * @return the name of one item
     */
    protected String getObjectName()
    {
        return mType.getName();
    }

    /**
     * Enables Remove only while rows are selected.
     */
    protected void updateButtonView()
    {
        mRemoveButton.setEnabled(table.getSelectedRowCount() > 0);
    }

    /**
     * Checks the input of the add dialog; it may change the array, which then goes to
     * {@link #createRow(Object[])}.
     *
     * @param pUserInput the input
     * @return false to add nothing
     */
    protected boolean validateInput(final Object[] pUserInput)
    {
        return true;
    }

    /**
     * @param pUserInput the input of the add dialog, as validated
     * @return the row to add
     */
    protected abstract T[] createRow(Object[] pUserInput);

    /**
     * @return the title of the error shown when an added item is listed already
     */
    protected String getDuplicateErrorTitle()
    {
        return Messages.getMessage("one-type-table-panel.duplicate.title", getObjectName());
    }

    /**
     * @param pKey the key of the item listed already
     * @return the error shown when an added item is listed already
     */
    protected String getDuplicateErrorMessage(final T pKey)
    {
        // String.valueOf lets a null key appear in the message as text.
        return Messages.getMessage("one-type-table-panel.duplicate.error", getObjectName(), String.valueOf(pKey));
    }

    /**
     * @param pNumOfRows how many rows are to be removed
     * @return the question asked before removing them
     */
    protected String getConfirmDeleteMessage(final int pNumOfRows)
    {
        return pNumOfRows > 1
                ? Messages.getMessage("one-type-table-panel.remove.confirm.multiple", pNumOfRows, mType.getPluralName())
                : Messages.getMessage("one-type-table-panel.remove.confirm.single", getObjectName());
    }

    /**
     * Asks for a new item with the add dialog (a dialog asking for the key column when none was
     * set), then validates, creates and adds its row, which is selected.
     *
     * @param pE the event of the Add button
     */
    protected void handleAddButtonActionPerformed(final ActionEvent pE)
    {
        if (mAddDialog == null)
        {
            final Container fTop = getTopLevelAncestor();
            // The dialog is owned by the window holding this panel: a Dialog when the panel is
            // inside one, otherwise a Frame, or null when the top-level ancestor is neither.
            mAddDialog = fTop instanceof Dialog ? new KeyInputDialog((Dialog) fTop)
                    : new KeyInputDialog(fTop instanceof Frame ? (Frame) fTop : null);
        }
        mAddDialog.setVisible(true);
        // Nothing is added unless the dialog reports OK.
        if (!mAddDialog.isOk())
        {
            return;
        }
        final Object[] fInput = mAddDialog.getUserInput();
        // A null input or a rejected one ends the add silently; any message to the user is up to
        // validateInput.
        if (fInput == null || !validateInput(fInput))
        {
            return;
        }
        final T[] fRow = createRow(fInput);
        // The key is taken from the created row, so the duplicate check sees the value as
        // createRow made it, not the raw input.
        final T fKey = fRow[getKeyColumn()];
        // A duplicate is reported and not added; the row already holding that key stays as it is.
        if (table.contains(fKey))
        {
            JOptionPane.showMessageDialog(getTopLevelAncestor(), getDuplicateErrorMessage(fKey),
                    getDuplicateErrorTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        table.addRow(fRow);
        // addRow appends, so the new row is the last one; it is selected and scrolled into view.
        final int fIndex = table.getRowCount() - 1;
        table.setRowSelectionInterval(fIndex, fIndex);
        table.scrollRectToVisible(table.getCellRect(fIndex, 0, true));
        updateButtonView();
    }

    /**
     * Removes the selected rows once the user confirms; the row count is unchanged when he does
     * not.
     *
     * @param pE the event of the Remove button
     */
    protected void handleRemoveButtonActionPerformed(final ActionEvent pE)
    {
        // Returns at once when nothing is selected, so no empty confirmation is shown.
        final int[] fRows = table.getSelectedRows();
        if (fRows.length == 0)
        {
            return;
        }
        // The question names either one item or the count of items, e.g. 3 for three selected
        // rows. Any answer but Yes keeps the rows.
        if (JOptionPane.showConfirmDialog(getTopLevelAncestor(), getConfirmDeleteMessage(fRows.length),
                Messages.getString("one-type-table-panel.remove.confirm.title"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        {
            return;
        }
        // The indexes from getSelectedRows are used directly as positions in the row list.
        table.removeRows(fRows);
        updateButtonView();
    }

    /**
     * Array.newInstance gives an array whose runtime type really is T[], e.g. String[] for
     * String.class, so the cast holds.
     */
    @SuppressWarnings("unchecked")
    private T[] newRow(final int pLength)
    {
        return (T[]) Array.newInstance(mClass, pLength);
    }

    /**
     * The table of the items: each row an array of T.
     */
    public class OneTypeTable extends AsBaseTable
    {
        private static final long serialVersionUID = 1L;

        private final RowModel mModel = new RowModel();

        /**
         * Created here with its own RowModel, which all row methods use directly instead of going
         * through getModel.
         */
        OneTypeTable()
        {
            setModel(mModel);
        }

        /**
         * @param pRow the row to append
         */
        public void addRow(final T[] pRow)
        {
            // Stores a copy, so the caller can reuse its array without changing the table.
            mModel.mRows.add(pRow.clone());
            final int fIndex = mModel.mRows.size() - 1;
            mModel.fireTableRowsInserted(fIndex, fIndex);
        }

        /**
         * Removes every row.
         */
        public void removeAllRows()
        {
            final int fCount = mModel.mRows.size();
            // An empty list fires nothing, which avoids a delete event for the range 0 to -1.
            if (fCount > 0)
            {
                mModel.mRows.clear();
                mModel.fireTableRowsDeleted(0, fCount - 1);
            }
        }

        /**
         * @param pRows the rows to remove
         */
        void removeRows(final int[] pRows)
        {
            // The indexes are copied and sorted, then removed from the highest down. For a
            // selection of [3, 1], row 3 goes first, so row 1 keeps its index; removing 1 first
            // would shift old row 3 to index 2.
            final int[] fRows = pRows.clone();
            Arrays.sort(fRows);
            for (int i = fRows.length - 1; i >= 0; i--)
            {
                mModel.mRows.remove(fRows[i]);
                // One delete event per row, each carrying the index that row had at that moment.
                mModel.fireTableRowsDeleted(fRows[i], fRows[i]);
            }
        }

        /**
         * @param pKey an item's key
         * @return whether a row has this key
         */
        public boolean contains(final T pKey)
        {
            return getIndex(pKey) >= 0;
        }

        /**
         * @param pKey an item's key
         * @return the first row with this key, or -1
         */
        public int getIndex(final T pKey)
        {
            for (int i = 0; i < mModel.mRows.size(); i++)
            {
                final T fKey = mModel.mRows.get(i)[getKeyColumn()];
                // Null keys match null keys and other keys compare with equals; the linear scan
                // returns the first match.
                if (fKey == null ? pKey == null : fKey.equals(pKey))
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * @return a copy of the first selected row, or null when none is selected
         */
        public T[] getSelectedRowContent()
        {
            final int fRow = getSelectedRow();
            // The copy keeps callers from changing the stored row.
            return fRow < 0 ? null : mModel.mRows.get(fRow).clone();
        }

        /**
         * @return copies of the selected rows, in table order; empty when none is selected
         */
        @SuppressWarnings("unchecked")
        public T[][] getSelectedRowsContent()
        {
            final int[] fRows = getSelectedRows();
            // newRow(0).getClass() is the class of T[], so the outer array is a real T[][] and the
            // cast holds at runtime.
            final T[][] fResult = (T[][]) Array.newInstance(newRow(0).getClass(), fRows.length);
            for (int i = 0; i < fRows.length; i++)
            {
                fResult[i] = mModel.mRows.get(fRows[i]).clone();
            }
            return fResult;
        }
    }

    /**
     * The rows, shown read-only.
     */
    private final class RowModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Package-private so that OneTypeTable edits the list directly and then fires the events
         * itself.
         */
        final List<T[]> mRows = new ArrayList<T[]>();

        @Override
        public int getRowCount()
        {
            return mRows.size();
        }

        @Override
        public int getColumnCount()
        {
            return mColumnNames.length;
        }

        @Override
        public String getColumnName(final int pColumn)
        {
            return mColumnNames[pColumn];
        }

        @Override
        public Class<?> getColumnClass(final int pColumn)
        {
            // Every column reports the cell class, so the table uses one renderer type for all
            // columns.
            return mClass;
        }

        @Override
        public Object getValueAt(final int pRow, final int pColumn)
        {
            return mRows.get(pRow)[pColumn];
        }
    }

    /**
     * The add dialog used when none was set: it asks for the key column's text.
     */
    private final class KeyInputDialog extends InputDialog
    {
        private static final long serialVersionUID = 1L;

        /**
         * 20 columns sets the preferred width of the field, and so the width of the packed dialog.
         */
        private final JTextField mField = new JTextField(20);
        private Object[] mUserInput;

        KeyInputDialog(final Dialog pOwner)
        {
            // A modal dialog titled with the item name; both owner kinds build the same content in
            // init.
            super(pOwner, Messages.getMessage("one-type-table-panel.add.title", getObjectName()), true);
            init();
        }

        KeyInputDialog(final Frame pOwner)
        {
            super(pOwner, Messages.getMessage("one-type-table-panel.add.title", getObjectName()), true);
            init();
        }

        private void init()
        {
            // The label shows the key column's name, so the user knows which value is asked for.
            final JLabel fLabel = new JLabel(mColumnNames[getKeyColumn()]);
            fLabel.setLabelFor(mField);
            mField.setName("keyField");
            final JPanel fPanel = new JPanel(new BorderLayout(LookAndFeel.RELATED_MARGIN, 0));
            fPanel.setBorder(Borders.createEmptyBorder(LookAndFeel.MARGIN));
            fPanel.add(fLabel, BorderLayout.WEST);
            fPanel.add(mField, BorderLayout.CENTER);
            setContentPane(fPanel);
            setShowButtonPanelBorder(true);
            pack();
        }

        @Override
        protected boolean handleShow()
        {
            // Clears the field and the stored input, so an earlier entry is not shown again and
            // getUserInput stays null until handleOk runs.
            mField.setText("");
            mUserInput = null;
            return true;
        }

        @Override
        protected boolean validateInput()
        {
            // Whitespace alone is rejected: a text of spaces trims to an empty text.
            return mField.getText().trim().length() > 0;
        }

        @Override
        protected boolean handleOk()
        {
            // The array holds only the trimmed key text, at index 0 whatever getKeyColumn returns,
            // so createRow must place it in the key column itself.
            mUserInput = new String[] {mField.getText().trim()};
            return true;
        }

        @Override
        public Object[] getUserInput()
        {
            return mUserInput;
        }
    }
}
