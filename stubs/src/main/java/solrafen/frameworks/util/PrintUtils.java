/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.text.DecimalFormat;

/** Texts for sizes, rates and lists. */
public final class PrintUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final String[] RATE_UNITS = {"bps", "Kbps", "Mbps", "Gbps", "Tbps"};

    private PrintUtils() {
    }

    private static String number(double pValue) {
        return new DecimalFormat(pValue < 10 ? "0.##" : (pValue < 100 ? "0.#" : "0")).format(pValue);
    }

    /** @return the elements' texts joined by pSeparator; "" for null. */
    public static String stringFromArray(Object[] pArray, String pSeparator) {
        if (pArray == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pArray.length; i++) {
            if (i > 0) {
                sb.append(pSeparator);
            }
            sb.append(pArray[i]);
        }
        return sb.toString();
    }

    /** @return a byte count in binary units, e.g. 1536 gives "1.5 KB". */
    public static String stringFromSize(long pBytes) {
        if (pBytes < 0) {
            return "-";
        }
        double v = pBytes;
        int u = 0;
        while (v >= 1024 && u < SIZE_UNITS.length - 1) {
            v /= 1024;
            u++;
        }
        return (u == 0 ? Long.toString(pBytes) : number(v)) + " " + SIZE_UNITS[u];
    }

    /** @return "written / size", e.g. "1.5 KB / 3 KB"; only the written part if the size is unknown. */
    public static String stringFromSizeFraction(long pWritten, long pSize) {
        if (pSize < 0) {
            return stringFromSize(pWritten);
        }
        return stringFromSize(pWritten) + " / " + stringFromSize(pSize);
    }

    /** @return a rate in bits per second in decimal units, e.g. 45000000 gives "45 Mbps". */
    public static String stringFromRate(double pBitsPerSecond) {
        if (pBitsPerSecond < 0 || Double.isNaN(pBitsPerSecond)) {
            return "-";
        }
        double v = pBitsPerSecond;
        int u = 0;
        while (v >= 1000 && u < RATE_UNITS.length - 1) {
            v /= 1000;
            u++;
        }
        return number(v) + " " + RATE_UNITS[u];
    }
}
