/*
 * Wraps a ListModel of KeyPair objects either as a filtered list that hides shared key pairs that
 * are not writable, or as a three-column table. The filtered model rebuilds its index mapping from
 * the wrapped model on every read. It keeps a snapshot of the visible elements only to turn source
 * events into removed and added intervals in filtered indices.
 */
package keys;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableModel;

/**
 * Factory methods to create lists and tables for key pairs.
 */
public final class Helpers {

    private static class FilteredKeyPairListModel
            implements
                ListModel {

        private ListModel model;

        private final EventListenerList listeners = new EventListenerList();

        /**
         * Visible elements as of the last source event; compared by reference, so an equal but
         * distinct instance counts as a change.
         */
        private List<Object> shown;

        public FilteredKeyPairListModel(ListModel model) {
            this.model = model;
            // The snapshot is taken before the listener is registered, so the first source event
            // has a baseline to diff against.
            this.shown = shownElements();
            model.addListDataListener(new ListDataListener() {
                @Override
                public void intervalAdded(ListDataEvent e) {
                    modelChanged(false);
                }
                @Override
                public void intervalRemoved(ListDataEvent e) {
                    modelChanged(false);
                }
                @Override
                public void contentsChanged(ListDataEvent e) {
                    modelChanged(true);
                }
            });
        }

        private List<Object> shownElements() {
            // Map keys run densely from 0 to size minus one, so looping up to map.size() visits
            // every visible position in order.
            HashMap<Integer, Integer> map = buildIndexMap();
            List<Object> elements = new ArrayList<Object>();
            for (int index = 0; index < map.size(); index++)
                elements.add(model.getElementAt(map.get(index)));
            return elements;
        }

        /**
         * Fires the rows removed and added between the last shown elements and the current ones,
         * so that listeners keep their selection on the same key.
         */
        private void modelChanged(boolean contentsChanged) {
            List<Object> old = shown;
            shown = shownElements();
            int first = 0;
            // Strips the common prefix, then the common suffix. Example: old [A,B,C], new [A,C]
            // gives first 1; suffix C matches, leaving oldEnd 2 and newEnd 1, so B at index 1 is
            // reported removed and nothing added.
            while (first < old.size() && first < shown.size() && old.get(first) == shown.get(first))
                first++;
            int oldEnd = old.size();
            int newEnd = shown.size();
            while (oldEnd > first && newEnd > first && old.get(oldEnd - 1) == shown.get(newEnd - 1)) {
                oldEnd--;
                newEnd--;
            }
            if (oldEnd > first)
                fire(ListDataEvent.INTERVAL_REMOVED, first, oldEnd - 1);
            if (newEnd > first)
                fire(ListDataEvent.INTERVAL_ADDED, first, newEnd - 1);
            // The source range is not mapped to filtered indices, so the whole list is reported;
            // skipped when empty, where the range would be 0 to -1.
            if (contentsChanged && !shown.isEmpty())
                fire(ListDataEvent.CONTENTS_CHANGED, 0, shown.size() - 1);
        }

        private void fire(int type, int index0, int index1) {
            ListDataEvent e = new ListDataEvent(this, type, index0, index1);
            for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
                // Any type other than added or removed is delivered as contentsChanged.
                if (type == ListDataEvent.INTERVAL_ADDED)
                    l.intervalAdded(e);
                else if (type == ListDataEvent.INTERVAL_REMOVED)
                    l.intervalRemoved(e);
                else
                    l.contentsChanged(e);
            }
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            // Listeners are notified with filtered indices whenever the underlying model changes.
            listeners.add(ListDataListener.class, l);
        }

        private HashMap<Integer, Integer> buildIndexMap() {
            HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
            map.clear();
            int index = 0;
            for (int lmIndex = 0; lmIndex < model.getSize(); lmIndex++) {
                KeyPair key = (KeyPair) model.getElementAt(lmIndex);
                // Keeps unshared keys and shared writable ones; every element must be a KeyPair or
                // the cast throws ClassCastException.
                if (!key.isShared() || key.isSharedWritable()) {
                    map.put(index, lmIndex);
                    index++;
                }
            }
            return map;
        }

        @Override
        public Object getElementAt(int index) {
            Integer lmIndex = buildIndexMap().get(index);
            // An index past the filtered size yields null instead of an exception.
            if (lmIndex == null)
                return null;
            else
                return model.getElementAt(lmIndex);
        }

        @Override
        public int getSize() {
            return buildIndexMap().size();
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listeners.remove(ListDataListener.class, l);
        }

    }

    private static final class KeyPairTableModel extends
            AbstractTableAdapter<KeyPair> {

        /**
         * Column order must match the cases in getValueAt: identity, type, shared.
         */
        private static final String[] COLUMNS = {
                Messages.getString("Helpers.key-pair.identity.column"), //$NON-NLS-1$
                Messages.getString("Helpers.key-pair.type.column"), //$NON-NLS-1$
                Messages.getString("Helpers.key-pair.shared.column") //$NON-NLS-1$
        };

        private KeyPairTableModel(ListModel listModel) {
            super(listModel, COLUMNS);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            KeyPair keyPair = getRow(rowIndex);

            switch (columnIndex) {
                case 0 :
                    return keyPair.getIdentity();
                case 1 :
                    return keyPair.getType();
                case 2 :
                    return Boolean.valueOf(keyPair.isShared());
                default :
                    // Any index outside the three defined columns throws.
                    throw new IllegalStateException("Unknown column");
            }
        }
    }

    public static ListModel createFilteredKeyPairListModel(ListModel model) {
        return new FilteredKeyPairListModel(model);
    }

    /**
     * Rows come from the given list model; passing the filtered model shows only the keys it
     * keeps.
     */
    public static TableModel createKeyPairTableModel(ListModel model) {
        return new KeyPairTableModel(model);
    }

}
