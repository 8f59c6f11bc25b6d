/*
 * Shows watch folders from a WfTableModel in a sortable Swing table and links the rows to the
 * watch folder actions. setWfTableModel installs the model and a TableRowSorter, with per-column
 * comparators and an initial sort on column 0. Model change events are handed back to the sorter
 * on the event dispatch thread. init sets up double-click editing, the delete and refresh key
 * bindings, and a cell renderer for each column class. setupContextMenu adds the copy key bindings
 * and a popup menu that copies the selected folder's id. Selection getters map view rows back to
 * model rows before reading watch folders.
 */
package valdelin.view;

import solrafen.frameworks.ui.table.AsBaseTable;
import solrafen.frameworks.ui.table.TextAndTooltip;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.services.valdelin.model.state.HealthState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.WatchFolderState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.table.TableStringConverter;

import resources.Icons;

import valdelin.WfAction;
import valdelin.model.WatchFolderFace;
import valdelin.model.WfActivity;
import valdelin.model.WfTableModel;

/**
 * Shows the list of all watch folders.
 *
 */
@SuppressWarnings({"serial"})
public class WfTable extends AsBaseTable {

    /** The table model. */
    private WfTableModel mTableModel;
    /** The table row sorter (which introduces sorting). */
    private TableRowSorter<WfTableModel> mTableSorter;

    /**
     * The select action, invoked on a double click on a row. The action can be
     * <code>null</code> in such a case selecting a row has no action.
     */
    private Action mSelectAction;

    /**
      * The constructor.
      *
      * @param pTableModel
      *            the special table model of the watch folders.
      * @param pActionMap
      *            the watch folder actions to wire the select action and the key bindings to.
      */
    public WfTable(WfTableModel pTableModel, Map<WfAction, Action> pActionMap) {
        super();
        // The model and sorter are installed before init and setupContextMenu run, and both of
        // those later steps add entries to the same ancestor input map.
        setWfTableModel(pTableModel);
        init(pActionMap);
        setupContextMenu();
    }

    /**
     * Sets up mouse handling, key bindings and cell renderers.
     *
     * @param pActionMap the watch folder actions.
     */
    private void init(Map<WfAction, Action> pActionMap) {
        // Adds a listener that adjusts the selection on press and runs the select action on a
        // double click.
        addMouseListener(new MouseAdapter() {

            private void handleThisMousePressed(MouseEvent e) {

                int row = rowAtPoint(e.getPoint());
                if (row != -1) {

                    // if the same row which is already selected, just leave
                    // otherwise select it except when it's part of a sequence
                    boolean selected = false;
                    // A press on a row that is already selected keeps the whole multi-row
                    // selection, so a popup or action still applies to all selected rows. A press
                    // on any other row replaces the selection with that one row. A press below the
                    // last row gives -1 and changes nothing.
                    int[] rows = getSelectedRows();
                    for (int r: rows) {

                        if (r == row) {
                            selected = true;
                        }
                    }

                    if (!selected) {
                        setRowSelectionInterval(row, row);
                    }
                }
            }

            public void mouseClicked(MouseEvent e) {

                // Runs only for a left-button double click, and only when a select action exists
                // and is enabled.
                if(e.getClickCount() == 2 && (e.getButton() == MouseEvent.BUTTON1) &&
                        mSelectAction != null && mSelectAction.isEnabled()) {
                    // The action receives a null event, so it has to find its target through the
                    // table selection, for example getSelectedWatchFolder.
                    mSelectAction.actionPerformed(null);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                handleThisMousePressed(e);
            }
        });

        // The EDIT entry becomes the double-click action; if the map has no EDIT key, get returns
        // null and double clicks do nothing.
        setSelectAction(pActionMap.get(WfAction.EDIT));

        // These bindings fire while the table or any of its descendants has focus.
        final InputMap inputs = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputs.put(KeyStroke.getKeyStroke("DELETE"), "delete-wf");
        // F5 and Ctrl+R are two key strokes for the same refresh-all command.
        inputs.put(KeyStroke.getKeyStroke("F5"), "refresh-all-wf");
        inputs.put(KeyStroke.getKeyStroke("control R"), "refresh-all-wf");

        // The commands map to the DELETE and GET_ALL actions from the caller's map. A missing
        // entry leaves the key stroke bound to a null action.
        getActionMap().put("delete-wf", pActionMap.get(WfAction.DELETE));
        getActionMap().put("refresh-all-wf", pActionMap.get(WfAction.GET_ALL));

        // Renderers are chosen by the class the model reports for each column, so each marker
        // class here gets its own renderer.
        setDefaultRenderer(WatchFolder.class, new WatchFolderRenderer());

        // The five state column classes share one renderer type, and the class passed in tells
        // each instance which part of the watch folder state to show.
        setDefaultRenderer(HealthState.class, new HealthStateRenderer(HealthState.class));
        setDefaultRenderer(WfTableModel.TransportState.class, new HealthStateRenderer(WfTableModel.TransportState.class));
        setDefaultRenderer(WfTableModel.WatchState.class, new HealthStateRenderer(WfTableModel.WatchState.class));
        setDefaultRenderer(WfTableModel.WatchFolderStatus.class, new HealthStateRenderer(WfTableModel.WatchFolderStatus.class));
        setDefaultRenderer(WfTableModel.WatchFolderdState.class, new HealthStateRenderer(WfTableModel.WatchFolderdState.class));

        // The bytes and files activity columns share a renderer type that is told apart in the
        // same way, by the class passed in.
        setDefaultRenderer(WfActivity.Bytes.class, new WfActivityRenderer(WfActivity.Bytes.class));
        setDefaultRenderer(WfActivity.Files.class, new WfActivityRenderer(WfActivity.Files.class));
    }

    /**
     * Sets up the context menu. e.g. adds the <code>Copy to Clipboard</code> option.
     *
     */
    private void setupContextMenu() {

        InputMap inputs = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Ctrl+C copies the selected folder's id, and Ctrl+X runs the copy-selection action.
        inputs.put(KeyStroke.getKeyStroke("control C"),
                "copy-id");
        inputs.put(KeyStroke.getKeyStroke("control X"),
                "copy-selection");
        // On macOS, Command+C is also bound to copy the id, alongside Ctrl+C.
        if (MiscUtils.isMac()) {
            inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_DOWN_MASK),
                    "copy-id");
        }

        // One action instance backs both the key binding and the popup item, so both show the same
        // name and tooltip.
        final CopyIdToClipboard toClipboard = new CopyIdToClipboard();

        getActionMap().put("copy-id", toClipboard);
        getActionMap().put("copy-selection", new CopySelectionToClipboard());

        final JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(toClipboard);

        addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent event)  {
                // nothing
            }

            // The popup check runs on press and on release because the popup trigger comes on
            // different mouse events on different platforms.
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                   WfTableModel model = (WfTableModel) getModel();
                   int selected = getSelectedRow();
                   // The menu appears only when a row is selected and column 0 of that row holds a
                   // non-null value.
                   if (selected >= 0) {
                      Object sv = model.getValueAt(selected, 0);
                      if (sv != null) {
                          popupMenu.show(e.getComponent(), e.getX(), e.getY());
                      }
                   }
                }
            }
        });
    }

    /**
     * Sets the select action.
     *
     * @param pAction
     *            the select action.
     */
    private void setSelectAction(Action pAction) {

        mSelectAction = pAction;
    }

    /**
     * Sets the table model to be used.
     *
     * @param pTableModel the table model.
     */
    void setWfTableModel(WfTableModel pTableModel) {

        mTableModel = pTableModel;

        // Each model change marks every row as changed in the sorter, so the sort order and the
        // view-to-model index mapping are rebuilt.
        mTableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(final TableModelEvent p_e) {

                // run the update in the Swing event dispatch thread
                final Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        mTableSorter.allRowsChanged();
                    }
                };

                // The sorter is touched only on the event dispatch thread. A call already on that
                // thread runs at once, and any other call is queued with invokeLater.
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    SwingUtilities.invokeLater(r);
                }
            }
        });

        // The sorter's filters read cell text through the converter below. A watch folder cell
        // gives its name, and any other cell gives null.
        mTableSorter = new TableRowSorter<WfTableModel> (mTableModel);

        // watch folder cells are converted to their names, all others to null
        mTableSorter.setStringConverter(new TableStringConverter() {

            public String toString(TableModel pModel, int pRow, int pColumn) {
                Object o = mTableModel.getValueAt(pRow, pColumn);
                if (o instanceof WatchFolder) {
                    return ((WatchFolder) o).getMeta().getName();
                }

                return null;
            }
        });

        // Columns with a comparator set here sort through it, and the remaining columns use the
        // sorter's default ordering.
        mTableSorter.setComparator(mTableModel.getColumnIndex(WfTableModel.WfColumn.NAME),
                new WatchFolderComparator(WfTableModel.WfColumn.NAME));
        mTableSorter.setComparator(mTableModel.getColumnIndex(WfTableModel.WfColumn.ACTIVITY_BYTES),
                new WatchFolderComparator(WfTableModel.WfColumn.ACTIVITY_BYTES));
        mTableSorter.setComparator(mTableModel.getColumnIndex(WfTableModel.WfColumn.ACTIVITY_FILES),
                new WatchFolderComparator(WfTableModel.WfColumn.ACTIVITY_FILES));
        // The status, transport and watch state columns hold WatchFolderState values, so they get
        // the comparator that casts to that type.
        mTableSorter.setComparator(mTableModel.getColumnIndex(WfTableModel.WfColumn.STATUS),
                new WatchFolderStateComparator(WfTableModel.WfColumn.STATUS));
        mTableSorter.setComparator(mTableModel.getColumnIndex(WfTableModel.WfColumn.TRANSPORT_STATE),
                new WatchFolderStateComparator(WfTableModel.WfColumn.TRANSPORT_STATE));
        mTableSorter.setComparator(mTableModel.getColumnIndex(WfTableModel.WfColumn.WATCH_STATE),
                new WatchFolderStateComparator(WfTableModel.WfColumn.WATCH_STATE));

        // The model is set before the sorter is attached, so the sorter and the table both work on
        // the same model.
        setModel(mTableModel);
        setRowSorter(mTableSorter);

        // With sorts-on-updates on, changed rows are re-sorted at once rather than staying in
        // their old view positions.
        mTableSorter.setSortsOnUpdates(true);

        // initial sort: ascending for column 0
        mTableSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey (0, SortOrder.ASCENDING)));
        // The rows start sorted ascending by column 0.
        mTableSorter.sort();

        for (int i = 0; i < getColumnCount(); ++i) {
            // Each column's preferred width comes from the model's column definition at the same
            // index, so getColumns() must have at least as many entries as the table has columns.
            getColumnModel().getColumn(i).setPreferredWidth(mTableModel.getColumns()[i].getWidth());
        }
    }

    /**
     * Gets the table sorter.
     *
     * @return the table sorter.
     */
    public TableRowSorter<WfTableModel> getTableSorter() {

        return mTableSorter;
    }

    /**
    * Gets the first selected watch folder.
    *
    * @return the selected watch folder, or <code>null</code> if none is selected.
    */
    public WatchFolderFace getSelectedWatchFolder() {

        // getSelectedRow gives a view index, which must be converted to a model index before the
        // watch folder is read from the model.
        int row = getSelectedRow();
        if (row >= 0) {
            row = convertRowIndexToModel(row);

            return mTableModel.getWatchFolderAt(row);
        }

        return null;
    }

    /**
     * Gets the selected watch folders.
     *
     * @return the selected watch folders.
     */
    public WatchFolderFace[] getSelectedValdeLin() {

        // Every selected view row is mapped to its model row, so the array follows view order.
        int[] rows = getSelectedRows();
        // With nothing selected this returns null, not an empty array, so callers must check for
        // null.
        if (rows.length > 0) {
            WatchFolderFace[] result = new WatchFolderFace[rows.length];
            for (int i = 0; i < rows.length; ++i) {
                result[i] = mTableModel.getWatchFolderAt(convertRowIndexToModel(rows[i]));
            }

            return result;
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // static inner classes

    /**
     * The cell renderer for watch folder column.
     *
     */
    static class WatchFolderRenderer extends DefaultTableCellRenderer {

        protected void setValue(Object pValue) {

            // A watch folder cell shows its name as text and its id as tooltip. Any other value
            // falls back to the default text rendering.
            if (pValue instanceof WatchFolder) {

                WatchFolder wf = (WatchFolder) pValue;

                setText(wf.getMeta().getName());
                setToolTipText(wf.getId());

                // The upload icon is used when the local location dir returned for wf is the same
                // object as wf's source (compared with ==). In every other case the download icon
                // is used.
                boolean isPush = WatchFolder.getLocalLocationDir(wf) == wf.getSource();
                setIcon(isPush ? Icons.getIcon("uploadIcon.png") :
                    Icons.getIcon("downloadIcon.png"));

            } else {
                super.setValue(pValue);
            }
        }
    }

    static class HealthStateRenderer extends DefaultTableCellRenderer {

        private final Class<?> mClzz;

        HealthStateRenderer(Class<?> pClzz) {
            super();
            mClzz = pClzz;
            // Cells are centered, and each cell shows an LED icon whose colour follows a
            // HealthState.
            setHorizontalAlignment(SwingConstants.CENTER);
            setAlignmentX(Component.CENTER_ALIGNMENT);
        }

        /**
         * UNKNOWN maps to a gray LED, HEALTHY to a green LED and IMPAIRED to a red LED.
         */
        private void renderState(HealthState pState) {
            switch(pState) {
            case UNKNOWN:
                setIcon(solrafen.frameworks.ui.icons.Icons._getGrayLedIcon());
            break;
            case HEALTHY:
                setIcon(solrafen.frameworks.ui.icons.Icons._getGreenLedIcon());
            break;
            case IMPAIRED:
                setIcon(solrafen.frameworks.ui.icons.Icons._getRedLedIcon());
            break;
            }
        }

        @Override
        protected void setValue(Object pValue) {

            // An empty cell shows a gray LED and clears the tooltip left over from the last cell
            // drawn.
            if (pValue == null) {
                setIcon(solrafen.frameworks.ui.icons.Icons._getGrayLedIcon());
                setToolTipText(null);
            } else {
                String text = null;
               // A bare HealthState value sets only the icon. The tooltip is set to null because
               // text is still unset at this point.
               if (pValue instanceof HealthState) {
                   renderState((HealthState) pValue);
                   setToolTipText(text);
                } else {
                    if (pValue instanceof WatchFolderState) {
                        WatchFolderState wfs = (WatchFolderState) pValue;
                        HealthState state = wfs.getState();
                        // mClzz chooses which component's state drives the icon and which render
                        // method builds the tooltip. The overall state stays as the default if no
                        // branch matches.
                        if (mClzz == WfTableModel.TransportState.class) {
                            state = wfs.getComponents().getTransport().getState();
                            text = WfTableModel.TransportState.render(wfs);
                        } else if (mClzz == WfTableModel.WatchState.class) {
                            state = wfs.getComponents().getWatch().getState();
                            text = WfTableModel.WatchState.render(wfs);
                        } else if (mClzz == WfTableModel.WatchFolderdState.class) {
                            // If the watchfolderd component is missing, the state is treated as
                            // UNKNOWN and the cell shows a gray LED.
                            state = wfs.getComponents().getWatchfolderd() == null ? HealthState.UNKNOWN :
                                wfs.getComponents().getWatchfolderd().getState();
                            text = WfTableModel.WatchFolderdState.render(wfs);
                        } else if (mClzz == WfTableModel.WatchFolderStatus.class) {
                            state = wfs.getState();
                            text = WfTableModel.WatchFolderStatus.render(wfs);
                        }

                        renderState(state);
                        setToolTipText(text);
                    } else {
                        super.setValue(pValue);
                    }
                }
            }
        }
    }

    static class WfActivityRenderer extends DefaultTableCellRenderer {

        private final Class<?> mClzz;

        WfActivityRenderer(Class<?> pClzz) {
            super();
            mClzz = pClzz;
            setHorizontalAlignment(SwingConstants.CENTER);
            setAlignmentX(Component.CENTER_ALIGNMENT);
        }

        @Override
        protected void setValue(Object pValue) {

            // Activity cells hold the whole WatchFolderFace, and the Bytes or Files render method
            // chosen by mClzz produces both the text and the tooltip.
            if (pValue instanceof WatchFolderFace) {
                WatchFolderFace wfc = (WatchFolderFace) pValue;
                String text = null;
                String tooltip = null;
                if (mClzz == WfActivity.Bytes.class) {
                    TextAndTooltip tat = WfActivity.Bytes.render(wfc);
                    text = tat.getText();
                    tooltip = tat.getTooltip();
                } else if (mClzz == WfActivity.Files.class) {
                    TextAndTooltip tat = WfActivity.Files.render(wfc);
                    text = tat.getText();
                    tooltip = tat.getTooltip();
                }
                setText(text);
                setToolTipText(tooltip);
            } else {
                super.setValue(pValue);
            }
        }
    }

    /**
     * A tree row element comparator.
     *
     */
    private static class WatchFolderComparator implements Comparator<Object> {

        WfTableModel.WfColumn mColumn;

        WatchFolderComparator(WfTableModel.WfColumn pColumn) {

            mColumn = pColumn;
        }
        /**
         * Returns the share of expected bytes already written as a whole percentage; for example,
         * 250 written of 1000 expected gives 25.
         */
        private int getProgress(WfActivity pActivity) {

            double written = pActivity.getTotalBytesWritten();
            double expected = pActivity.getTotalExpectedBytes();

            // When the expected total is zero or negative, progress is 0, which also avoids
            // dividing by zero.
            if (expected <= 0) {
                return 0;
            }

            return (int) Math.round((written / expected) * 100);
        }

        @Override
        public int compare(Object o1, Object o2) {

            WatchFolderFace wfc1 = null, wfc2 = null;
            WatchFolder wf1 = null, wf2 = null;

            // The type of o1 decides how both values are read, so the two values compared must be
            // of the same kind.
            if (o1 instanceof WatchFolderFace) {
                wfc1 = (WatchFolderFace) o1;
                wfc2 = (WatchFolderFace) o2;
                wf1 = ((WatchFolderFace) o1).getWatchFolder();
                wf2 = ((WatchFolderFace) o2).getWatchFolder();
            } else if (o1 instanceof WatchFolder) {
                wf1 = (WatchFolder) o1;
                wf2 = (WatchFolder) o2;
            } else {
                // Only WatchFolderFace or WatchFolder values can be compared here; any other type
                // throws.
                throw new IllegalStateException("Not watch folder objects");
            }

           switch (mColumn) {
               case NAME:
                   // Names are compared through compares with the default-locale Collator.
                   return compares(Collator.getInstance(), wf1.getMeta().getName(),
                       wf2.getMeta().getName());
               // Idle folders get -1, so in ascending order they sort before any active folder,
               // including one at 0% progress.
               case ACTIVITY_BYTES:
                   return Integer.compare(wfc1.getActivity().isIdle() ? -1 : getProgress(wfc1.getActivity()),
                       wfc2.getActivity().isIdle() ? -1 : getProgress(wfc2.getActivity()));
               case ACTIVITY_FILES:
                   // The files column uses the same idle rule: -1 when idle, otherwise the total
                   // number of files transferred.
                   return Long.compare(wfc1.getActivity().isIdle() ? -1 : wfc1.getActivity().getTotalFilesTransferred(),
                       wfc2.getActivity().isIdle() ? -1 : wfc2.getActivity().getTotalFilesTransferred());
           }

            // For any other column, every pair compares as equal.
            return 0;
        }
    }

    /**
     * A tree row element comparator.
     *
     */
    private static class WatchFolderStateComparator implements Comparator<Object> {

        WfTableModel.WfColumn mColumn;

        WatchFolderStateComparator(WfTableModel.WfColumn pColumn) {

            mColumn = pColumn;
        }

        @Override
        public int compare(Object o1, Object o2) {

            // Both values are cast to WatchFolderState without a type check, so these columns must
            // hold only that type.
            WatchFolderState wf1 = (WatchFolderState) o1;
            WatchFolderState wf2 = (WatchFolderState) o2;

            // States are ordered by the Collator comparison of their enum constant names, not by
            // their declaration order.
            final Collator col = Collator.getInstance();

           switch (mColumn) {
               case STATUS:
                   return compares(col,
                       wf1.getState().name(),
                       wf2.getState().name());
               case TRANSPORT_STATE:
                   return compares(col,
                       wf1.getComponents().getTransport().getState().name(),
                       wf2.getComponents().getTransport().getState().name());
               case WATCH_STATE:
                   return compares(col,
                       wf1.getComponents().getWatch().getState().name(),
                       wf2.getComponents().getWatch().getState().name());
           }

            // Columns without a case above compare as equal.
            return 0;
        }
    }


    /**
     * Action to copy the selected watch folder id to the clipboard.
     *
     */
    private class CopyIdToClipboard extends AbstractAction {

        /**
         * The label and tooltip come from the message bundle and are shared by the popup item and
         * the key binding.
         */
        CopyIdToClipboard() {

            putValue(Action.NAME, Messages.getString("wf.id.copy-to-clipboard"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.id.copy-to-clipboard.tooltip"));
        }

        public void actionPerformed(ActionEvent pE) {

            // The id is read from the first selected row, after it is converted to its model row.
            WatchFolderFace wff = getSelectedWatchFolder();
            WatchFolder wf = wff != null && wff.getWatchFolder() != null ? wff.getWatchFolder() : null;

            // Nothing is copied when no row is selected or the folder or its id is null.
            if (wf == null || wf.getId() == null) {
                return;
            }

            StringSelection selection = new StringSelection(wf.getId());

            Clipboard clpbrd =
                Toolkit.getDefaultToolkit().getSystemClipboard();

            // The id is placed on the system clipboard with no ownership listener. The null check
            // skips the copy when no clipboard is returned.
            if (clpbrd != null) {
                clpbrd.setContents(selection, null);
            }
        }
    }
}
