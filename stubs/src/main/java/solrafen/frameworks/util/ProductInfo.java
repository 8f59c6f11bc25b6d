/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The product's name and version, read from the product information file (product-info.mf), a
 * small XML document:
 *
 * <pre>
 * &lt;product-info&gt;
 *   &lt;name&gt;Solrafen Scp&lt;/name&gt;
 *   &lt;short-name&gt;Scp&lt;/short-name&gt;
 *   &lt;version&gt;3.9.6&lt;/version&gt;
 * &lt;/product-info&gt;
 * </pre>
 *
 * Until a file is loaded, or for a missing element, the values are empty strings.
 */
public class ProductInfo {

    private String mName = "";
    private String mShortName = "";
    private String mVersion = "";

    /** Reads the product information file at pPath. */
    public void load(String pPath) throws SAXException, IOException {
        Map<String, String> fields = XmlFields.parse(Files.readAllBytes(Paths.get(pPath)));
        mName = value(fields, "name");
        mShortName = value(fields, "short-name");
        mVersion = value(fields, "version");
    }

    private static String value(Map<String, String> pFields, String pName) {
        String v = pFields.get(pName);
        return (v == null) ? "" : v;
    }

    public String getName() {
        return mName;
    }

    public String getShortName() {
        return mShortName;
    }

    public String getVersion() {
        return mVersion;
    }

    /** @return e.g. "Solrafen Scp 3.9.6". */
    public String getNameAndVersion() {
        return (mName + " " + mVersion).trim();
    }

    /** @return the product as a User-Agent token, e.g. "SolrafenScp/3.9.6". */
    public String getUserAgentFormattedInfo() {
        String name = mName.replaceAll("[^A-Za-z0-9._-]", "");
        return mVersion.isEmpty() ? name : name + "/" + mVersion;
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers ("3.10"
     * is newer than "3.9"); missing parts count as 0, and a null version as "".
     *
     * @return -1 if pVersion1 is older than pVersion2, 0 if equal, 1 if newer
     */
    public static int compareVersion(String pVersion1, String pVersion2) {
        String[] a = (pVersion1 == null ? "" : pVersion1.trim()).split("[.\\-_ ]");
        String[] b = (pVersion2 == null ? "" : pVersion2.trim()).split("[.\\-_ ]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = (i < a.length && !a[i].isEmpty()) ? a[i] : "0";
            String y = (i < b.length && !b[i].isEmpty()) ? b[i] : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }
}
