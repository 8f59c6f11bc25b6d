/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.awt.Graphics;
import java.text.Collator;
import java.util.Locale;

/** String helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    /** @return true for null, "" or white space only. */
    public static boolean isBlank(String pValue) {
        return pValue == null || pValue.trim().isEmpty();
    }

    /** @return a collator that ignores case (and accents only where they are the sole difference). */
    public static Collator getCaseInsensitiveCollator() {
        Collator c = Collator.getInstance();
        c.setStrength(Collator.SECONDARY);
        return c;
    }

    /** @return a collator that tells case apart. */
    public static Collator getCaseSensitiveCollator() {
        Collator c = Collator.getInstance();
        c.setStrength(Collator.TERTIARY);
        return c;
    }

    /**
     * "SET_MAIL_TO" gives "setMailTo", or "SetMailTo" with pCapitalizeFirst.
     */
    public static String camelizeUnderscored(String pValue, boolean pCapitalizeFirst) {
        StringBuilder sb = new StringBuilder();
        boolean upper = pCapitalizeFirst;
        for (char c : pValue.toCharArray()) {
            if (c == '_') {
                upper = sb.length() > 0 || pCapitalizeFirst;
                continue;
            }
            sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            upper = false;
        }
        return sb.toString();
    }

    /**
     * "lastModifiedBy" gives "LAST_MODIFIED_BY" with pUpperCase, else "last_modified_by"; a word
     * starts at an upper-case letter after a lower-case letter or digit, and at the last capital of
     * a run of capitals followed by a lower-case letter ("sendForHF" gives "SEND_FOR_HF").
     */
    public static String underscoreCamelized(String pValue, boolean pUpperCase) {
        StringBuilder sb = new StringBuilder();
        char[] cs = pValue.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            char c = cs[i];
            if (i > 0 && Character.isUpperCase(c)) {
                char prev = cs[i - 1];
                boolean nextLower = i + 1 < cs.length && Character.isLowerCase(cs[i + 1]);
                if (Character.isLowerCase(prev) || Character.isDigit(prev)
                        || (Character.isUpperCase(prev) && nextLower)) {
                    sb.append('_');
                }
            }
            sb.append(c);
        }
        return pUpperCase ? sb.toString().toUpperCase(Locale.US) : sb.toString().toLowerCase(Locale.US);
    }

    /**
     * @return pName with the characters that some file system forbids (\ / : * ? " &lt; &gt; | and
     *         control characters) replaced by '_', and without trailing dots or spaces.
     */
    public static String sanitizeFileName(String pName) {
        if (pName == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : pName.toCharArray()) {
            sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        int end = sb.length();
        while (end > 0 && (sb.charAt(end - 1) == '.' || sb.charAt(end - 1) == ' ')) {
            end--;
        }
        return sb.substring(0, end);
    }

    /** @return the width in pixels of pText drawn with the font of pGraphics. */
    public static int width(String pText, Graphics pGraphics) {
        return pGraphics.getFontMetrics().stringWidth(pText);
    }
}
