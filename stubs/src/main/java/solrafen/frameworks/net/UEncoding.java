/*
 * Stand-in for the maker's network framework (solrafen.frameworks.net), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.net;

import java.nio.charset.StandardCharsets;

/** Percent-encoding of URL parts (RFC 3986, UTF-8). */
public final class UEncoding {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UEncoding() {
    }

    /** Encodes a path: everything but unreserved characters and '/'. */
    public static String urlEncode(String pValue) {
        return urlEncode(pValue, false);
    }

    /**
     * Encodes everything but the unreserved characters (letters, digits, "-", "_", ".", "~"), and
     * '/' too when pEncodeSlash is set (for query values).
     */
    public static String urlEncode(String pValue, boolean pEncodeSlash) {
        if (pValue == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : pValue.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !pEncodeSlash)) {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return sb.toString();
    }
}
