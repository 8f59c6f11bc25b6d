/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.presentationmodel), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.ui.presentationmodel;

import java.util.stream.IntStream;

import javax.swing.ListSelectionModel;

/** Helpers for list selections. */
public final class ListSelectionModelUtils {

    private ListSelectionModelUtils() {
    }

    /** @return the selected indices in ascending order; empty when nothing is selected */
    public static int[] getSelectedSortedIndices(ListSelectionModel pModel) {
        if (pModel.isSelectionEmpty()) {
            return new int[0];
        }
        return IntStream.rangeClosed(pModel.getMinSelectionIndex(), pModel.getMaxSelectionIndex())
                .filter(pModel::isSelectedIndex).toArray();
    }
}
