package keys;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import java.util.HashMap;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableModel;

/**
 * Factory methods to create lists and tables for key pairs.
 */
public final class Helpers {

    /**
     * Lists key pairs that are unshared, or shared and writable. The index map is rebuilt on every
     * call, so it always matches the underlying model, and each call costs a full pass over it.
     */
    private static class FilteredKeyPairListModel
            implements
                ListModel {

        private ListModel model;

        public FilteredKeyPairListModel(ListModel model) {
            this.model = model;
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            // Listeners are registered on the underlying model, so their events carry its indices
            // rather than filtered ones.
            model.addListDataListener(l);
        }

        private HashMap<Integer, Integer> buildIndexMap() {
            HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
            map.clear();
            int index = 0;
            for (int lmIndex = 0; lmIndex < model.getSize(); lmIndex++) {
                // Every element must be a KeyPair. Any other type throws ClassCastException.
                KeyPair key = (KeyPair) model.getElementAt(lmIndex);
                // For [unshared, shared read-only, shared writable] the map is {0->0, 1->2} and
                // the size is 2.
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
            // An index past the filtered size yields null instead of throwing.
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
            model.removeListDataListener(l);
        }

    }

    private static final class KeyPairTableModel extends
            AbstractTableAdapter<KeyPair> {

        /**
         * The column order must match the cases in getValueAt.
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
                    // Reached for any column index outside 0 to 2.
                    throw new IllegalStateException("Unknown column");
            }
        }
    }

    public static ListModel createFilteredKeyPairListModel(ListModel model) {
        return new FilteredKeyPairListModel(model);
    }

    public static TableModel createKeyPairTableModel(ListModel model) {
        return new KeyPairTableModel(model);
    }

}
