/*
 * Shows API keys in a sortable Swing table set up in the same steps as the access key table. It
 * first wires the model and sorter, then optional mouse and key bindings from an action map, then
 * a copy shortcut and a one-item context menu. Each cell holds a whole ApiKeyFace, and the
 * renderer or comparator for a column class picks the id or secret from it. The copy action reads
 * the selected row through the sorter and swaps in the key given to setActive when the ids match.
 */
package connection.ats.view;

import solrafen.frameworks.ui.table.AsBaseTable;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.ats.api.model.v1.ApiKey;

import connection.ats.AtsAction;
import connection.ats.model.ApiKeyFace;
import connection.ats.model.ApiKeyTableModel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

public class ApiKeyTable extends AsBaseTable {
    private ApiKeyTableModel mTableModel;
    private TableRowSorter<ApiKeyTableModel> mTableSorter;
    private Action mSelectAction;
    /**
     * Set by callers through setActive and read only by the copy action, which prefers it over the
     * listed key with the same id.
     */
    private ApiKey mActive;

    public ApiKeyTable(ApiKeyTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
        // A null action map makes the table display-only: rows can't be selected, and no mouse
        // handlers or delete and refresh keys are added. Otherwise at most one row can be selected
        // at a time.
        if (pActionMap != null)
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        else setRowSelectionAllowed(false);
        setApiTableModel(pTableModel);
        init(pActionMap);
        setupContextMenu();
    }

    private void setApiTableModel(ApiKeyTableModel pTableModel) {
        mTableModel = pTableModel;
        // Model changes re-sort and re-filter all rows on the event dispatch thread. The work is
        // queued with invokeLater when the change is fired from another thread, since Swing
        // components must only be touched from that thread.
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
        // Comparators are set only for columns the model shows, meaning those with an index of 0
        // or more.
        for (ApiKeyTableModel.ApiColumn c : ApiKeyTableModel.ApiColumn.values()) {
            int index = mTableModel.getColumnIndex(c);
            if (index >= 0) {
                mTableSorter.setComparator(index, new ApiKeyComparator(c));
            }
        }
        setModel(mTableModel);
        setRowSorter(mTableSorter);
        // Preferred widths are copied by position, so view column i takes the width of the model's
        // i-th column.
        for (int i = 0; i < getColumnCount(); i++)
            getColumnModel().getColumn(i).setPreferredWidth(mTableModel.getColumns()[i].getWidth());
    }

    public ApiKeyTableModel getTableModel() { return mTableModel; }

    public TableRowSorter<ApiKeyTableModel> getTableSorter() { return mTableSorter; }

    private void setSelectAction(Action pAction) { mSelectAction = pAction; }

    public ApiKey getActive() { return mActive; }

    public void setActive(ApiKey pActive) { mActive = pActive; }

    private void init(Map<AtsAction, Action> pActionMap) {
        if (pActionMap != null) {
            addMouseListener(new MouseAdapter() {
                private void handleThisMousePressed(MouseEvent e) {
                    // A press on a row outside the selection selects only that row, so a right
                    // click acts on the row under the pointer. A press inside the selection leaves
                    // it unchanged, and a press off the rows does nothing.
                    int row = rowAtPoint(e.getPoint());
                    if (row != -1){
                        boolean selected = false;
                        int[] rows = getSelectedRows();
                        for (int r : rows) {
                            if (r == row)
                                selected = true;
                        }
                        if (!selected)
                            setRowSelectionInterval(row,row);
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left double click runs mSelectAction with a null event, but only when one
                    // has been set and is enabled.
                    if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 &&
                            mSelectAction != null && mSelectAction.isEnabled())
                        mSelectAction.actionPerformed(null);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    handleThisMousePressed(e);
                }
            });
            // While the table or a child has focus, DELETE runs SUBSCRIPTION_DELETE_API_KEY, and
            // F5 and Ctrl+R both run SUBSCRIPTION_LIST_API_KEYS.
            InputMap inputs = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputs.put(KeyStroke.getKeyStroke("DELETE"), "delete-apk");
            inputs.put(KeyStroke.getKeyStroke("F5"), "refresh-all-apk");
            inputs.put(KeyStroke.getKeyStroke("control R"), "refresh-all-apk");
            getActionMap().put("delete-apk", pActionMap.get(AtsAction.SUBSCRIPTION_DELETE_API_KEY));
            getActionMap().put("refresh-all-apk", pActionMap.get(AtsAction.SUBSCRIPTION_LIST_API_KEYS));
        }
        for (ApiKeyTableModel.ApiColumn c : ApiKeyTableModel.ApiColumn.values()) {
            initApiRenderer(c.getColumnClass());
        }
    }

    private void initApiRenderer(Class<?> pClass) {
        setDefaultRenderer(pClass, new ApiKeyRenderer(pClass));
    }

    private void setupContextMenu() {
        final CopyKeyToClipboard keyToClipboard = new CopyKeyToClipboard();
        InputMap inputs = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        // Ctrl+C, Cmd+C on Mac, and the popup item share one action instance, so all three copy
        // the same JSON.
        inputs.put(KeyStroke.getKeyStroke("control C"), "copy-key");
        if (MiscUtils.isMac())
            inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_DOWN_MASK),"copy-key");
        getActionMap().put("copy-key", keyToClipboard);
        final JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(keyToClipboard);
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
                    ApiKeyTableModel model = getTableModel();
                    int selected = getSelectedRow();
                    if (selected >= 0) {
                        // The menu opens only while a row is selected and column 0 of that row
                        // holds a value.
                        Object sv = model.getValueAt(selected,0);
                        if (sv != null) {
                            popupMenu.show(pME.getComponent(), pME.getX(), pME.getY());
                        }
                    }
                }
            }
        });
    }

    public ApiKeyFace getSelectedApiKey() {
        // The view index from getSelectedRow is mapped through the sorter to a model row. Returns
        // null when nothing is selected.
        int row = getSelectedRow();
        if (row >= 0) {
            row = convertRowIndexToModel(row);
            return mTableModel.getApiKeyAt(row);
        }
        return null;
    }

    /**
     * Each renderer is bound to one column class. The secret column shows an empty string for a
     * null secret and the id column shows the id. Every column's tooltip is set to the key id, and
     * non-ApiKeyFace values get the default text.
     */
    static class ApiKeyRenderer extends DefaultTableCellRenderer {
        private final Class<?> mClass;

        ApiKeyRenderer(Class<?> pClass) {
            super();
            mClass = pClass;
        }

        @Override
        protected void setValue(Object pValue) {
            if (pValue instanceof ApiKeyFace) {
                ApiKeyFace akf = (ApiKeyFace) pValue;
                ApiKey ak = akf.getApiKey();
                try {
                    if (mClass == ApiKeyTableModel.ApiSecret.class) {
                        setText(ak.getSecret() == null ? "" : ak.getSecret());
                    } else if (mClass == ApiKeyTableModel.ApiId.class) {
                        setText(ak.getId());
                    }
                } catch (Exception ex) {

                }
                setToolTipText(ak.getId());
            } else {
                super.setValue(pValue);
            }
        }
    }

    /**
     * Sorts the SECRET and ID columns with the default-locale Collator. Other columns compare as
     * equal, and a cell that is not an ApiKeyFace throws.
     */
    private static class ApiKeyComparator implements Comparator<Object> {
        ApiKeyTableModel.ApiColumn mColumn;
        ApiKeyComparator(ApiKeyTableModel.ApiColumn pColumn) {
            mColumn = pColumn;
        }

        @Override
        public int compare(Object o1, Object o2) {
            ApiKeyFace akf1 = null, akf2 = null;
            ApiKey ak1 = null, ak2 = null;
            if (o1 instanceof ApiKeyFace) {
                akf1 = (ApiKeyFace) o1;
                akf2 = (ApiKeyFace) o2;
                ak1 = akf1.getApiKey();
                ak2 = akf2.getApiKey();
                Collator col = Collator.getInstance();
                switch(mColumn) {
                case SECRET:
                    return AsBaseTable.compares(col, ak1.getSecret(), ak2.getSecret());
                case ID:
                    return AsBaseTable.compares(col, ak1.getId(), ak2.getId());
                default: return 0;
                }
            } else {
                throw new IllegalStateException("Not api key objects");
            }
        }
    }

    private class CopyKeyToClipboard extends AbstractAction {

        CopyKeyToClipboard() {
            putValue(Action.NAME,Messages.getString("api.key.copy-to-clipboard"));
            putValue(Action.SHORT_DESCRIPTION,Messages.getString("api.key.copy-to-clipboard.tooltip"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // Copies the selected key's toJson text, but only when a row is selected and its key
            // has an id. If there is no system clipboard, nothing is copied.
            ApiKeyFace akf = getSelectedApiKey();
            ApiKey ak = akf != null && akf.getApiKey() != null ? akf.getApiKey() : null;
            if (ak != null && ak.getId() != null) {
                // The active key may hold details the listed copy lacks
                if (mActive != null && ak.getId().equals(mActive.getId())) {
                    ak = mActive;
                }
                StringSelection selection = new StringSelection(ak.toJson());
                Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                if (clpbrd != null)
                    clpbrd.setContents(selection, null);
            }
        }
    }
}
