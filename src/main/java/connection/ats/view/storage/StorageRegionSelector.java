/*
 * Builds the region combo boxes that the storage views use. Each one lists transfer servers, shows
 * them as the helper's full region text for a given cloud, and runs an action whenever a new
 * server becomes selected. The combo accepts only its own model type, whose setTransferServers
 * clears and refills the list. The factory copies the server list, then preselects the first
 * server or disables the combo when there are none.
 */
package connection.ats.view.storage;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.StorageType;

import connection.ats.view.AtsSubscriptionSelector;
import connection.ats.view.AtsViewsHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class StorageRegionSelector {
    /**
     * Example: with three servers the combo starts on the first and is enabled. With null or an
     * empty list it is empty and stays disabled until a caller enables it.
     */
    static StorageRegionCombo createStorageRegionCombo(StorageType.Cloud pCloud, List<TransferServerInfo> pServers,
            int pMinWidth, Action pOnSelectionChange) {
        // The list is copied into an array, so later changes to pServers do not reach the combo.
        TransferServerInfo[] srvrs =
            pServers == null ? new TransferServerInfo[0] : pServers.toArray(new TransferServerInfo[0]);

        StorageRegionCombo result = new StorageRegionCombo(pCloud, srvrs);
        // Keeps the preferred height and only raises the minimum width.
        result.setMinimumSize(new Dimension(pMinWidth, result.getPreferredSize().height));
        result.addItemListener(new OnRegionChange(pOnSelectionChange));

        if (pServers != null && pServers.size() > 0) {
            result.setSelectedItem(pServers.get(0));
        } else {
            result.setEnabled(false);
        }
        return result;
    }

    static StorageRegionCombo createStorageRegionCombo(StorageType.Cloud pCloud, List<TransferServerInfo> pServers,
            Action pOnSelectionChange) {
        // Uses the subscription selector's second-column width as the minimum width.
        return createStorageRegionCombo(pCloud, pServers, AtsSubscriptionSelector.COLUMN_2_WIDTH, pOnSelectionChange);
    }

    static class TransferServerInfoComboBoxModel extends DefaultComboBoxModel<TransferServerInfo> {
        TransferServerInfoComboBoxModel(TransferServerInfo[] pValues) {
            super(pValues);
        }

        void setTransferServers(TransferServerInfo[] pValues) {
            // Clears the list first, so null or an empty array leaves the combo without entries.
            removeAllElements();
            if (pValues == null) {
                return;
            }

            for (TransferServerInfo tsi : pValues) {
                addElement(tsi);
            }
        }
    }

    static class StorageRegionCombo extends JComboBox<TransferServerInfo> {
        StorageRegionCombo(StorageType.Cloud pCloud, TransferServerInfo[] pValues) {
            // JComboBox's constructor installs this model through setModel, and the override
            // accepts it because it is the required type.
            super(new TransferServerInfoComboBoxModel(pValues));
            setRenderer(new TransferServerInfoRenderer(pCloud));
        }

        @Override
        public TransferServerInfoComboBoxModel getModel() {
            // The cast holds because setModel rejects every other model type.
            return (TransferServerInfoComboBoxModel) super.getModel();
        }

        @Override
        public void setModel(ComboBoxModel<TransferServerInfo> pModel) {
            if (!(pModel instanceof TransferServerInfoComboBoxModel)) {
                throw new IllegalArgumentException(
                        "Invalid model, expecting TransferServerInfoComboBoxModel, not " + pModel);
            }
            super.setModel(pModel);
        }

        void setTransferServers(List<TransferServerInfo> pValues) {
            // null passes through as a null array, which empties the model.
            TransferServerInfo[] s = pValues == null ? null : pValues.toArray(new TransferServerInfo[0]);
            setTransferServers(s);
        }

        void setTransferServers(TransferServerInfo[] pValues) {
            getModel().setTransferServers(pValues);
        }
    }

    private static class OnRegionChange implements ItemListener {
        private final Action mOnSelectionChange;

        OnRegionChange(Action pOnSelectionChange) {
            mOnSelectionChange = pOnSelectionChange;
        }

        @Override
        public void itemStateChanged(ItemEvent pE) {
            // A change of selection fires DESELECTED for the old item and SELECTED for the new
            // one; only SELECTED runs the action, so it runs once per change.
            if (mOnSelectionChange != null) {
                if (pE.getStateChange() == ItemEvent.SELECTED) {
                    // The action receives a null event, so actions must not rely on it.
                    mOnSelectionChange.actionPerformed(null);
                }
            }
        }

    }

    private static class TransferServerInfoRenderer extends DefaultListCellRenderer {

        private final StorageType.Cloud mCloud;

        TransferServerInfoRenderer(StorageType.Cloud pCloud) {
            // Rejecting null here means rendering never passes a null cloud to the helper.
            if (pCloud == null) {
                throw new IllegalArgumentException("Null cloud value not allowed.");
            }
            mCloud = pCloud;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> pList, Object pValue, int pIndex, boolean pIsSelected,
                boolean pCellHasFocus) {
            Component result = super.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected, pCellHasFocus);
            // Any other value, such as the null shown when nothing is selected, keeps the default
            // rendering.
            if (pValue instanceof TransferServerInfo) {
                setText(AtsViewsHelper.getFullRegionDisplay(mCloud, (TransferServerInfo) pValue));
                // The tooltip repeats the rendered region text.
                setToolTipText(getText());
            }
            return result;
        }
    }
}
