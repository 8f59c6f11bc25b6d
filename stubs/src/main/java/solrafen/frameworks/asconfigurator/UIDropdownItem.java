/*
 * Stand-in for the maker's server configuration library (solrafen.frameworks.asconfigurator), which
 * no registry serves: only the members this program calls. It works in-process on the product's
 * configuration file (etc/solrafen.conf) instead of driving the configuration program.
 */
package solrafen.frameworks.asconfigurator;

import java.util.Vector;

/** One row of a settings tab: how the setting is shown and its value on the table's level. */
public class UIDropdownItem {
    private static final String DELIMITERS = ",;|:#~^";

    public final UIField m_ui;
    public final InheritedField m_value;

    UIDropdownItem(final UIField pUi, final InheritedField pValue) {
        m_ui = pUi;
        m_value = pValue;
    }

    /**
     * Encodes a list of strings as one value whose first character is the delimiter, chosen among
     * characters that no item contains: ["a", "b"] gives ",a,b"; an empty list gives "".
     */
    public static String combineList(final Vector<String> pItems) {
        if (pItems == null || pItems.isEmpty()) {
            return "";
        }
        final String joined = String.join("", pItems);
        char delimiter = 0;
        for (final char c : DELIMITERS.toCharArray()) {
            if (joined.indexOf(c) < 0) {
                delimiter = c;
                break;
            }
        }
        if (delimiter == 0) {
            delimiter = '\u0001';
        }
        final StringBuilder sb = new StringBuilder();
        for (final String item : pItems) {
            sb.append(delimiter).append(item);
        }
        return sb.toString();
    }

    /** Decodes a value made by {@link #combineList}; null or "" gives an empty list. */
    public static Vector<String> breakUpList(final String pValue) {
        final Vector<String> result = new Vector<String>();
        if (pValue == null || pValue.isEmpty()) {
            return result;
        }
        final char delimiter = pValue.charAt(0);
        int start = 1;
        while (start <= pValue.length()) {
            int end = pValue.indexOf(delimiter, start);
            if (end < 0) {
                end = pValue.length();
            }
            result.add(pValue.substring(start, end));
            start = end + 1;
        }
        return result;
    }
}
