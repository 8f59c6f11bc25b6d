/*
 * Shows subscriptions in a single-selection table with a row sorter, where each column sorts and
 * renders a different field of the AtsSubscription wrapped by each SubscriptionFace cell. Changes
 * to the model make the sorter refresh on the event thread. Pressing the mouse selects the row
 * under the pointer, and double-clicking runs the caller's edit action if it is enabled. Delete,
 * F5 and Ctrl+R are bound to the caller's delete and get-all actions. getSelectedAtsSubscription
 * converts the view row to a model row, and SubscriptionDialog relies on it to build events and to
 * enable its buttons.
 */
package connection.ats.view;

import solrafen.frameworks.ui.table.AsBaseTable;

import com.valrinex.ats.client.model.AtsSubscription;

import connection.ats.AtsAction;
import connection.ats.model.SubscriptionFace;
import connection.ats.model.SubscriptionTableModel;
import connection.ats.model.SubscriptionTableModel.SubsColumn;
import connection.ats.model.SubscriptionTableModel.SubsCreatedAt;
import connection.ats.model.SubscriptionTableModel.SubsEmail;
import connection.ats.model.SubscriptionTableModel.SubsId;
import connection.ats.model.SubscriptionTableModel.SubsName;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Table presenting ATS Subscription
 *
 */
public class SubscriptionTable extends AsBaseTable {
    private SubscriptionTableModel mTableModel;
    private TableRowSorter<SubscriptionTableModel> mTableSorter;

    public SubscriptionTable(SubscriptionTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
        // With single selection, getSelectedRow identifies the one subscription that the actions
        // work on.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setAkTableModel(pTableModel);
        init(pActionMap);
    }

    private void setAkTableModel(SubscriptionTableModel pTableModel) {
        mTableModel = pTableModel;
        mTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent p_e) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // allRowsChanged makes the sorter re-sort and re-filter after any model
                        // change, so view rows match the new data.
                        mTableSorter.allRowsChanged();
                    }
                };
                // Swing components must be updated on the event dispatch thread. Changes made on
                // another thread are queued with invokeLater, while changes already on that thread
                // apply at once.
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    SwingUtilities.invokeLater(r);
                }
            }
        });
        mTableSorter = new TableRowSorter<SubscriptionTableModel>(mTableModel);

        // register the subscription comparators
        for (SubsColumn c : SubsColumn.values()) {
            int index = mTableModel.getColumnIndex(c);
            // A negative index means the model does not show that column, so no comparator is
            // registered for it.
            if (index >= 0) {
                mTableSorter.setComparator(index, new SubscriptionComparator(c));
            }
        }

        // set the table model
        setModel(mTableModel);
        // register the table sorter
        setRowSorter(mTableSorter);

        // set default column size
        for (int i = 0; i < getColumnCount(); i++) {
            // This assumes view column i matches entry i of the model's getColumns array. That
            // holds here because no columns have been moved yet.
            getColumnModel().getColumn(i).setPreferredWidth(mTableModel.getColumns()[i].getWidth());
        }
    }

    public SubscriptionTableModel getTableModel() {
        return mTableModel;
    }

    public TableRowSorter<SubscriptionTableModel> getTableSorter() {
        return mTableSorter;
    }

    private void init(Map<AtsAction, Action> pActionMap) {
        addMouseListener(new MouseAdapter() {
            private void handleThisMousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                // rowAtPoint returns -1 below the last row, and then the selection is left as it
                // is.
                if (row != -1) {
                    boolean selected = false;
                    int rows[] = getSelectedRows();
                    for (int r : rows) {
                        if (r == row) {
                            selected = true;
                        }
                    }
                    // An already selected row is left alone, so the press does not reset the
                    // selection. Otherwise the press selects the row, which also fires the
                    // dialog's selection listener.
                    if (!selected) {
                        setRowSelectionInterval(row, row);
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                Action selAction = pActionMap.get(AtsAction.SUBSCRIPTION_EDIT);
                // Only a left-button double-click triggers the edit. The action is called with a
                // null event, and SubscriptionDialog disables it when its property is off.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && selAction != null && selAction.isEnabled()) {
                    selAction.actionPerformed(null);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                handleThisMousePressed(e);
            }
        });
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while the table or any of its
        // children has focus.
        InputMap inputs = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-sub");
        inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh-all-sub");
        // Ctrl+R is a second binding to the same refresh-all action as F5.
        inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "refresh-all-sub");
        getActionMap().put("delete-sub", pActionMap.get(AtsAction.SUBSCRIPTION_DELETE));
        getActionMap().put("refresh-all-sub", pActionMap.get(AtsAction.SUBSCRIPTION_GET_ALL));

        // set default renderers for columns
        for (SubsColumn c : SubsColumn.values()) {
            // A renderer is registered for each column's class, so Swing chooses it from
            // getColumnClass and the renderer knows which field to show.
            initSubRenderer(c.getColumnClass());
        }
    }

    private void initSubRenderer(Class<?> pClass) {
        setDefaultRenderer(pClass, new SubscriptionRenderer(pClass));
    }

    public SubscriptionFace getSelectedAtsSubscription() {
        int row = getSelectedRow();
        if (row >= 0) {
            // The sorter and the search filter reorder and hide rows, so the view index must be
            // mapped to the model index before the lookup.
            row = convertRowIndexToModel(row);
            return mTableModel.getAtsSubscriptionAt(row);
        }
        return null;
    }

    static String getCreatedAt(AtsSubscription pAts) {
        // A created-at value of 0 counts as unset and shows as an empty cell rather than the epoch
        // date.
        if ((pAts != null) && (pAts.getCreatedAt() != 0)) {
            return SubscriptionTableModel.renderUnixTime(pAts.getCreatedAt());
        }
        return "";
    }

    /**
     * Renderer for subscription columns
     *
     *
     */
    static class SubscriptionRenderer extends DefaultTableCellRenderer {
        private final Class<?> mClass;

        SubscriptionRenderer(Class<?> pClass) {
            mClass = pClass;
        }

        /**
         * An empty string becomes a null tooltip, so empty cells show no tooltip.
         */
        private void setTextAndTooltip(String pValue) {
            setText(pValue);
            if (pValue != null) {
                if (pValue.length() == 0) {
                    pValue = null;
                }
            }
            setToolTipText(pValue);
        }

        @Override
        protected void setValue(Object pValue) {
            // Values that are not SubscriptionFace fall back to the default rendering through
            // toString.
            if (pValue instanceof SubscriptionFace) {
                SubscriptionFace atsf = (SubscriptionFace) pValue;
                AtsSubscription ats = atsf.getAtsSubscription();
                try {
                    // Column classes are compared by identity, and any class not listed here shows
                    // the subscription name.
                    if (mClass == SubsName.class) {
                        setTextAndTooltip(ats.getName());
                    } else if (mClass == SubsId.class) {
                        setTextAndTooltip(ats.getId());
                    } else if (mClass == SubsEmail.class) {
                        setTextAndTooltip(ats.getEmail());
                    } else if (mClass == SubsCreatedAt.class) {
                        setTextAndTooltip(getCreatedAt(ats));
                    } else {
                        setTextAndTooltip(ats.getName());
                    }
                } catch (Exception e) {
                }
            } else {
                super.setValue(pValue);
            }
        }
    }

    /**
     * A comparator class which compares subscriptions by the given column.
     *
     *
     */
    private static class SubscriptionComparator implements Comparator<Object> {
        SubsColumn mColumn;

        SubscriptionComparator(SubsColumn pColumn) {
            mColumn = pColumn;
        }

        @Override
        public int compare(Object o1, Object o2) {
            SubscriptionFace atsf1 = null;
            SubscriptionFace atsf2 = null;
            AtsSubscription ats1 = null;
            AtsSubscription ats2 = null;

            // Only o1 is type-checked, and o2 is cast on the assumption that both come from the
            // same column.
            if (o1 instanceof SubscriptionFace) {
                atsf1 = (SubscriptionFace) o1;
                atsf2 = (SubscriptionFace) o2;
                ats1 = atsf1.getAtsSubscription();
                ats2 = atsf2.getAtsSubscription();
            } else {
                throw new IllegalStateException("Not subscriptions objects");
            }

            int result = 0;
            // A Collator for the default locale compares strings in locale order instead of raw
            // char order.
            Collator col = Collator.getInstance();
            switch (mColumn) {
            case NAME:
                result = compares(col, ats1.getName(), ats2.getName());
                break;
            case ID:
                result = compares(col, ats1.getId(), ats2.getId());
                break;
            case EMAIL:
                result = compares(col, ats1.getEmail(), ats2.getEmail());
                break;
            case CREATED_AT:
                // The created-at value is compared as a number rather than as rendered text. Any
                // column missing from the switch compares as equal, which is 0.
                result = Long.compare(ats1.getCreatedAt(), ats2.getCreatedAt());
                break;
            }
            return result;
        }
    }
}
