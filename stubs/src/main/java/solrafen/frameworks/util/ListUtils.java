/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.util.Collections;
import java.util.List;

/** List helpers. */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Inserts pItem into the sorted list pList at its place in natural order, through
     * {@link List#add(int, Object)} so that list models fire their events.
     *
     * @param pAllowDuplicates whether an item equal (compareTo 0) to one in the list is added
     * @return the index of the new item, or -1 if an equal item is present and duplicates are not
     *         allowed
     */
    public static <T extends Comparable<? super T>> int addSorted(List<T> pList, T pItem, boolean pAllowDuplicates) {
        int index = Collections.binarySearch(pList, pItem);
        if (index >= 0) {
            if (!pAllowDuplicates) {
                return -1;
            }
            // after the equal items
            while (index < pList.size() && pList.get(index).compareTo(pItem) == 0) {
                index++;
            }
        } else {
            index = -index - 1;
        }
        pList.add(index, pItem);
        return index;
    }
}
