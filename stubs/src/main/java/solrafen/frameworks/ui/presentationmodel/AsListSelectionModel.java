/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.presentationmodel), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.ui.presentationmodel;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;

/**
 * The selection of a list model that remembers the row selected last, even after the selection
 * is cleared, so that it can be selected again.
 */
public class AsListSelectionModel extends DefaultListSelectionModel {
    private static final long serialVersionUID = 1L;

    private final ListModel<?> mList;
    private int mLastSelected = -1;

    /** @param pList the list whose rows are selected */
    public AsListSelectionModel(ListModel<?> pList) {
        mList = pList;
        addListSelectionListener(e -> {
            if (!isSelectionEmpty()) {
                mLastSelected = getLeadSelectionIndex() >= 0 && isSelectedIndex(getLeadSelectionIndex())
                        ? getLeadSelectionIndex() : getMinSelectionIndex();
            }
        });
    }

    /** @return the row selected last, or -1 when there is none or it is no longer in the list */
    public int getLastSelectedIndex() {
        return mLastSelected < mList.getSize() ? mLastSelected : -1;
    }

    /** Selects the row selected last again, if it is still in the list. */
    public void selectLastSelected() {
        final int i = getLastSelectedIndex();
        if (i >= 0) {
            setSelectionInterval(i, i);
        }
    }
}
