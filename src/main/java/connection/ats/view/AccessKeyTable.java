/*
 * Shows access keys in a sortable Swing table whose cells each hold a whole AccessKeyFace, with
 * one renderer and one comparator per column that pick out the field to show or sort by. The
 * constructor first wires the model and row sorter, then the mouse handlers and key bindings taken
 * from the given action map, then the copy shortcuts and context menu. Model changes are passed on
 * to the sorter on the event dispatch thread. The selected view row is mapped back through the
 * sorter to a model row before a key is read, so the copy actions and callers of
 * getSelectedAccessKey get the key the user selected even after sorting.
 */
package connection.ats.view;

import solrafen.frameworks.ui.table.AsBaseTable;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.ats.api.model.v1.IdAndSecret;
import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.common.utils.JsonProcessor;

import connection.ats.AtsAction;
import connection.ats.model.AccessKeyFace;
import connection.ats.model.AccessKeyTableModel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.MultiLineToolTip;

public class AccessKeyTable extends AsBaseTable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccessKeyTable.class);
    /**
     * Text shown for cells with no value; setTextAndTooltip turns it into no tooltip at all.
     */
    private static final String EMPTY = "";
    private AccessKeyTableModel mTableModel;
    private TableRowSorter<AccessKeyTableModel> mTableSorter;
    /**
     * Runs on a left double click; it is the AK_EDIT entry of the action map, so it stays null
     * when no map is given.
     */
    private Action mSelectAction;

    public AccessKeyTable(AccessKeyTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
        // A null action map makes the table display-only: rows can't be selected, and init adds no
        // mouse handlers or delete and refresh keys. Otherwise at most one row can be selected at
        // a time.
        if (pActionMap != null)
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        else
            setRowSelectionAllowed(false);
        setAkTableModel(pTableModel);
        init(pActionMap);
        setupContextMenu();
    }

    private void setAkTableModel(AccessKeyTableModel pTableModel) {
        mTableModel = pTableModel;
        // Each model change makes the sorter re-sort and re-filter all rows. allRowsChanged runs
        // directly when already on the event dispatch thread and is queued with invokeLater
        // otherwise, since Swing components must only be touched from that thread.
        mTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent pEvent) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mTableSorter.allRowsChanged();
                    }
                };
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    SwingUtilities.invokeLater(r);
                }
            }
        });
        mTableSorter = new TableRowSorter<>(mTableModel);
        // Columns the model doesn't show give a negative index and get no comparator. Shown
        // columns sort by their AkColumn rule instead of by the cell's text.
        for (AccessKeyTableModel.AkColumn c : AccessKeyTableModel.AkColumn.values()) {
            int index = mTableModel.getColumnIndex(c);
            if (index >= 0) {
                mTableSorter.setComparator(index, new AccessKeyComparator(c));
            }
        }
        setModel(mTableModel);
        setRowSorter(mTableSorter);
        // Widths are matched by position: view column i takes the width of the model's i-th
        // column.
        for (int i = 0; i < getColumnCount(); i++) {
            getColumnModel().getColumn(i).setPreferredWidth(mTableModel.getColumns()[i].getWidth());
        }
    }

    public AccessKeyTableModel getTableModel() {
        return mTableModel;
    }

    public TableRowSorter<AccessKeyTableModel> getTableSorter() {
        return mTableSorter;
    }

    private void setSelectAction(Action pAction) {
        mSelectAction = pAction;
    }


    private void init(Map<AtsAction, Action> pActionMap) {
        if (pActionMap != null) {
            addMouseListener(new MouseAdapter() {
                // Pressing on a row outside the current selection selects only that row, so a
                // right click acts on the row under the pointer. A press inside the selection
                // leaves it unchanged, and a press below the last row (rowAtPoint gives -1) does
                // nothing.
                private void handleThisMousePressed(MouseEvent e) {
                    int row = rowAtPoint(e.getPoint());
                    if (row != -1){
                        boolean selected = false;
                        int[] rows = getSelectedRows();
                        for (int r : rows) {
                            if (r == row)
                                selected = true;
                        }
                        if (! selected)
                            setRowSelectionInterval(row,row);
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a left double click runs the edit action, with a null event, and only
                    // when that action exists and is enabled.
                    if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 &&
                            mSelectAction != null && mSelectAction.isEnabled())
                        mSelectAction.actionPerformed(null);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    handleThisMousePressed(e);
                }
            });
            setSelectAction(pActionMap.get(AtsAction.AK_EDIT));
            // Bindings in this input map fire while the table or any of its children has focus.
            // DELETE runs AK_DELETE, and F5 and Ctrl+R share one name that runs AK_GET_ALL. When
            // the map has no entry for one of these, null is stored and the table's action map
            // gets no action for that key.
            InputMap inputs = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputs.put(KeyStroke.getKeyStroke("DELETE"), "delete-ak");
            inputs.put(KeyStroke.getKeyStroke("F5"), "refresh-all-ak");
            inputs.put(KeyStroke.getKeyStroke("control R"), "refresh-all-ak");
            getActionMap().put("delete-ak", pActionMap.get(AtsAction.AK_DELETE));
            getActionMap().put("refresh-all-ak", pActionMap.get(AtsAction.AK_GET_ALL));
        }
        // Default renderers are looked up by column class, so each AkColumn class gets its own
        // AccessKeyRenderer that knows which field to show.
        for (AccessKeyTableModel.AkColumn c : AccessKeyTableModel.AkColumn.values()) {
            initAkRenderer(c.getColumnClass());
        }
    }

    private void initAkRenderer(Class<?> pClass) {
        setDefaultRenderer(pClass, new AccessKeyRenderer(pClass));
    }

    private void setupContextMenu() {
        final CopyAkToClipboard akToClipboard = new CopyAkToClipboard();
        final CopyIdToClipboard IdToClipboard = new CopyIdToClipboard();
        InputMap inputs = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        // Ctrl+C, plus Cmd+C on Mac, copies the selected key's IdAndSecret text. The popup menu
        // offers only the full JSON copy.
        inputs.put(KeyStroke.getKeyStroke("control C"), "copy-id");
        if (MiscUtils.isMac())
            inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_DOWN_MASK),"copy-id");
        getActionMap().put("copy-id", IdToClipboard);
        final JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(akToClipboard);
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent pME) {
            }

            @Override
            public void mousePressed(MouseEvent pME) {
                // The popup is checked on both press and release because isPopupTrigger is true on
                // press on some platforms and on release on others.
                maybeShowPopup(pME);
            }

            @Override
            public void mouseReleased(MouseEvent pME) {
                 maybeShowPopup(pME);
            }

            private void maybeShowPopup(MouseEvent pME) {
                if (pME.isPopupTrigger()) {
                    AccessKeyTableModel model = getTableModel();
                    // The menu opens only while a row is selected and column 0 of that row holds a
                    // value.
                    int selected = getSelectedRow();
                    if (selected >= 0) {
                        Object sv = model.getValueAt(selected,0);
                        if (sv != null) {
                            popupMenu.show(pME.getComponent(), pME.getX(), pME.getY());
                        }
                    }
                }
            }
        });
    }

    @Override
    public JToolTip createToolTip() {
        // Every tooltip of this table is a MultiLineToolTip, including the newline-separated
        // in-use lists set by the renderer.
        return new MultiLineToolTip(this);
    }

    public AccessKeyFace getSelectedAccessKey() {
        // getSelectedRow gives a view index, and convertRowIndexToModel maps it through the
        // sorter; after sorting, view row 0 may be model row 3. Returns null when nothing is
        // selected.
        int row = getSelectedRow();
        if (row >= 0) {
            row = convertRowIndexToModel(row);
            return mTableModel.getAccessKeyAt(row);
        }
        return null;
    }

    /**
     * Each renderer is bound to one column class and reads only that column's field from the
     * AccessKeyFace in the cell. Any other cell value gets the default text.
     */
    static class AccessKeyRenderer extends DefaultTableCellRenderer {
        private final Class<?> mClass;

        AccessKeyRenderer(Class<?> pClass) {
            super();
            mClass = pClass;
            ToolTipManager.sharedInstance().registerComponent(this);
        }

        private void setTextAndTooltip(String pValue) {
            setText(pValue);
            // Empty text gives a null tooltip, so no empty tooltip box appears.
            if (pValue != null && pValue.isEmpty())
                pValue = null;
            setToolTipText(pValue);
        }

        @Override
        protected void setValue(Object pValue) {
            if (pValue instanceof AccessKeyFace) {
                AccessKeyFace akf = (AccessKeyFace) pValue;
                AccessKey ak = akf.getAccessKey();
                TransferServerInfo tsi = akf.getTransferServerInfo();
                // Keys without transfer server info render every cell disabled, so the whole row
                // looks greyed out.
                setEnabled(tsi != null);
                String[] conns = akf.getUsedByConnection();
                try {
                    if (mClass == AccessKeyTableModel.AkInUse.class) {
                        // For the in-use column, no connections give empty text and no tooltip,
                        // and one connection shows its name. Several connections show a comma
                        // list: {"a","b"} gives "[a, b]" from Arrays.toString and "a, b" once the
                        // brackets are cut off.
                        if (conns.length == 0)
                            setTextAndTooltip(EMPTY);
                        else if (conns.length == 1)
                            setText(conns[0]);
                        else {
                            String s = Arrays.toString(conns);
                            setText(s.substring(1, s.length() - 1));
                        }
                        if (conns.length > 0) {
                            String list = Arrays.toString(conns);
                            // Each comma becomes a newline, so "a, b" turns into "a" and " b" on
                            // separate lines. The list is then wrapped in the ak.used-by message.
                            list = list.substring(1, list.length() - 1).replace(',', '\n');
                            setToolTipText(Messages.getMessage("ak.used-by", list));
                        }
                    } else if (mClass == AccessKeyTableModel.AkName.class) {
                        setTextAndTooltip(ak.getName());
                    } else if (mClass == AccessKeyTableModel.AkSecret.class) {
                        setTextAndTooltip(ak.getSecret());
                    } else if (mClass == AccessKeyTableModel.AkId.class) {
                        setTextAndTooltip(ak.getId());
                    } else if (mClass == AccessKeyTableModel.AkCloud.class) {
                        setTextAndTooltip(tsi == null ? EMPTY : AtsViewsHelper.getCloudName(tsi.getCloud()));
                    } else if (mClass == AccessKeyTableModel.AkRegion.class) {
                        if (tsi == null)
                            setTextAndTooltip(EMPTY);
                        else {
                            // The region text comes from getRegionDisplay using the cloud of the
                            // key's storage type, while the tooltip keeps the raw region string
                            // from the server info.
                            setText(AtsViewsHelper.getRegionDisplay(
                                AtsViewsHelper.getStorageType(akf).getCloud(), tsi));
                            setToolTipText(tsi.getRegion());
                        }
                    } else if (mClass == AccessKeyTableModel.AkFullPath.class) {
                        setTextAndTooltip(ak.getStorage().getFullPath());
                    } else if (mClass == AccessKeyTableModel.AkLastModified.class) {
                        setTextAndTooltip(AccessKeyTableModel.renderDateTime(ak.getModified().getAt()));
                    } else if (mClass == AccessKeyTableModel.AkHost.class) {
                        if (tsi != null) {
                            // Only the host part of the transfer setup URL is shown, without
                            // scheme, port or path.
                            URI uri = URI.create(tsi.getTransferSetupUrl());
                            setTextAndTooltip(uri.getHost());
                        } else
                            setTextAndTooltip(EMPTY);
                    } else {
                        setTextAndTooltip(ak.getName());
                    }
                } catch (Exception ex) {

                }
            } else {
                super.setValue(pValue);
            }
        }
    }

    /**
     * Orders cells by the field that belongs to its AkColumn, using the default-locale Collator
     * for text. Missing server info counts as an empty string for the cloud, region and host
     * columns.
     */
    private static class AccessKeyComparator implements Comparator<Object> {
        AccessKeyTableModel.AkColumn mColumn;
        AccessKeyComparator(AccessKeyTableModel.AkColumn pColumn) {
            mColumn = pColumn;
        }

        @Override
        public int compare(Object o1, Object o2) {
            AccessKeyFace akf1 = null, akf2 = null;
            AccessKey ak1 = null, ak2 = null;
            TransferServerInfo ts1 = null, ts2 = null;
            if (o1 instanceof AccessKeyFace) {
                akf1 = (AccessKeyFace) o1;
                akf2 = (AccessKeyFace) o2;
                ak1 = akf1.getAccessKey();
                ak2 = akf2.getAccessKey();
                ts1 = akf1.getTransferServerInfo();
                ts2 = akf2.getTransferServerInfo();
                Collator col = Collator.getInstance();
                switch(mColumn) {
                case IN_USE:
                    // IN_USE orders keys by how many connections use them, not by the connection
                    // names.
                    return Long.compare(akf1.getUsedByConnection().length, akf2.getUsedByConnection().length);
                case NAME:
                    return AsBaseTable.compares(col, ak1.getName(), ak2.getName());
                case SECRET:
                    return AsBaseTable.compares(col, ak1.getSecret(), ak2.getSecret());
                case ID:
                    return AsBaseTable.compares(col, ak1.getId(), ak2.getId());
                case CLOUD:
                    return AsBaseTable.compares(col,
                        ts1 == null ? EMPTY : AtsViewsHelper.getCloudName(ts1.getCloud()),
                        ts2 == null ? EMPTY : AtsViewsHelper.getCloudName(ts2.getCloud()));
                case REGION:
                    // The region column sorts by the raw region string, not by the display text
                    // the cell shows.
                    return AsBaseTable.compares(col,
                        ts1 == null ? EMPTY : ts1.getRegion(),
                        ts2 == null ? EMPTY : ts2.getRegion());
                case FULL_PATH:
                    return AsBaseTable.compares(col, ak1.getStorage().getFullPath(), ak2.getStorage().getFullPath());
                case LAST_MODIFIED:
                    // Modification times compare as epoch milliseconds.
                    return Long.compare(ak1.getModified().getAt().getMillis(), ak2.getModified().getAt().getMillis());
                case HOST:
                    URI uri1 = ts1 == null ? null : URI.create(ts1.getTransferSetupUrl());
                    URI uri2 = ts2 == null ? null : URI.create(ts2.getTransferSetupUrl());
                    return AsBaseTable.compares(col,
                        ts1 == null ? EMPTY : uri1.getHost(),
                        ts2 == null ? EMPTY : uri2.getHost());
                // Columns without a case compare as equal.
                default: return 0;
                }
            } else {
                // Every cell of this table is expected to be an AccessKeyFace; any other value
                // throws.
                throw new IllegalStateException("Not access key objects");
            }
        }
    }

    /**
     * Bound to Ctrl+C and Cmd+C only; the popup menu does not include it.
     */
    private class CopyIdToClipboard extends AbstractAction {

        CopyIdToClipboard() {
            putValue(Action.NAME,Messages.getString("ak.id.copy-to-clipboard"));
            putValue(Action.SHORT_DESCRIPTION,Messages.getString("ak.id.copy-to-clipboard.tooltip"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            AccessKeyFace akf = getSelectedAccessKey();
            AccessKey ak = akf != null && akf.getAccessKey() != null ? akf.getAccessKey() : null;
            // Nothing is copied unless a row is selected and its key has an id. If there is no
            // system clipboard, nothing is copied either.
            if (ak != null && ak.getId() != null) {
                IdAndSecret id = new IdAndSecret(ak);
                StringSelection selection = new StringSelection(id.toString());
                Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                if (clpbrd != null)
                    clpbrd.setContents(selection, null);
            }
        }
    }

    /**
     * The popup menu's only item copies the whole selected access key as indented JSON.
     */
    private class CopyAkToClipboard extends AbstractAction {

        CopyAkToClipboard() {
            putValue(Action.NAME,Messages.getString("ak.copy-to-clipboard"));
            putValue(Action.SHORT_DESCRIPTION,Messages.getString("ak.copy-to-clipboard.tooltip"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            AccessKeyFace akf = getSelectedAccessKey();
            AccessKey ak = akf != null && akf.getAccessKey() != null ? akf.getAccessKey() : null;
            if (ak != null && ak.getId() != null) {
                try {
                    StringSelection selection = new StringSelection(JsonProcessor.INDENTED.toString(ak));
                    Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                    if (clpbrd != null)
                        clpbrd.setContents(selection, null);
                } catch (Exception ex) {
                    // If serializing fails, the clipboard is left as it was and only the key id is
                    // logged.
                    LOGGER.warn("Unable to create json from access key ["+ak.getId()+"]");
                }
            }
        }
    }
}
