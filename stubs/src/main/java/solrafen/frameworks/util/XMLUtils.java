/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

/** Builds XML text line by line, indented by tabs. */
public final class XMLUtils {

    private XMLUtils() {
    }

    private static String indent(int pLevel) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pLevel; i++) {
            sb.append('\t');
        }
        return sb.toString();
    }

    /** @return pValue with the five XML special characters escaped. */
    public static String escape(String pValue) {
        if (pValue == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : pValue.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** @return "&lt;tag&gt;" on its own line at the given depth. */
    public static String genStartTag(String pTag, int pIndent) {
        return indent(pIndent) + "<" + pTag + ">\r\n";
    }

    /** @return "&lt;/tag&gt;" on its own line at the given depth. */
    public static String genEndTag(String pTag, int pIndent) {
        return indent(pIndent) + "</" + pTag + ">\r\n";
    }

    /** @return "&lt;tag&gt;value&lt;/tag&gt;" on its own line, the value escaped. */
    public static String wrapWithTag(String pTag, String pValue, int pIndent) {
        return indent(pIndent) + "<" + pTag + ">" + escape(pValue) + "</" + pTag + ">\r\n";
    }
}
