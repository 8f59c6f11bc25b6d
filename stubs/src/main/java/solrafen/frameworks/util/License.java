/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The product licence, read from the licence file: a small XML document whose elements give what
 * the licence grants, for example
 *
 * <pre>
 * &lt;license&gt;
 *   &lt;product&gt;...&lt;/product&gt;
 *   &lt;license_id&gt;...&lt;/license_id&gt;
 *   &lt;customer_id&gt;...&lt;/customer_id&gt;
 *   &lt;expiration_date&gt;2030-12-31&lt;/expiration_date&gt;   (empty: never)
 *   &lt;accounts&gt;10&lt;/accounts&gt;                        (a number or "unlimited")
 *   &lt;concurrent_logins&gt;unlimited&lt;/concurrent_logins&gt;
 *   &lt;max_bandwidth_kbps&gt;100000&lt;/max_bandwidth_kbps&gt;   (a number or "unlimited")
 *   &lt;max_lan_bandwidth_kbps&gt;...&lt;/max_lan_bandwidth_kbps&gt;
 *   &lt;desktop_gui&gt;true&lt;/desktop_gui&gt;
 *   &lt;connect_clients&gt;false&lt;/connect_clients&gt;
 *   &lt;group_configuration&gt;false&lt;/group_configuration&gt;
 *   &lt;shared_connections&gt;false&lt;/shared_connections&gt;
 *   &lt;http_fallback_server&gt;false&lt;/http_fallback_server&gt;
 * &lt;/license&gt;
 * </pre>
 *
 * The values are shown as read. This stand-in cannot verify a licence, so {@link #isValid()} is
 * false for every licence.
 */
public class License {

    /** Bandwidth of an unlimited licence, in Kbps. */
    public static final long UNLIMITED_BW_KBPS = Long.MAX_VALUE / 1000L;

    private String mPath;
    private byte[] mContent = new byte[0];

    private String mProductName;
    private String mLicenseId;
    private String mCustomerId;
    private String mExpirationDate;
    private int mAccounts;
    private int mConcClients;
    private long mMaxBwKbps;
    private long mMaxLanBwKbps;
    private boolean mDesktopGui;
    private boolean mConnect;
    private boolean mGroupConf;
    private boolean mSharedConn;
    private boolean mHttpFallback;

    public License() {
        clear();
    }

    private void clear() {
        mProductName = "";
        mLicenseId = "";
        mCustomerId = "";
        mExpirationDate = "";
        mAccounts = 0;
        mConcClients = 0;
        mMaxBwKbps = UNLIMITED_BW_KBPS;
        mMaxLanBwKbps = -1;
        mDesktopGui = false;
        mConnect = false;
        mGroupConf = false;
        mSharedConn = false;
        mHttpFallback = false;
    }

    /** Reads the licence file at pPath, which becomes this licence's path even if reading fails. */
    public void loadFile(String pPath) throws SAXException, IOException {
        mPath = pPath;
        reload();
    }

    /** Reads the licence file again from {@link #getPath()}. */
    public void reload() throws SAXException, IOException {
        if (mPath == null) {
            throw new IOException("No licence file");
        }
        byte[] data = Files.readAllBytes(Paths.get(mPath));
        mContent = data;
        parseLicense(data);
    }

    /** Reads a licence from its text, e.g. pasted by the user. The path is not changed. */
    public void loadString(String pText) throws SAXException, IOException {
        byte[] data = (pText == null ? "" : pText.trim()).getBytes(StandardCharsets.UTF_8);
        mContent = data;
        parseLicense(data);
    }

    /** Writes the licence text last read to the file pPath. */
    public void writeLicense(String pPath) throws IOException {
        Files.write(Paths.get(pPath), mContent);
    }

    /** @return the licence file's path, or null. */
    public String getPath() {
        return mPath;
    }

    /** Reads the licence's values from its text; a parse error leaves the defaults. */
    protected void parseLicense(byte[] pData) throws SAXException, IOException {
        clear();
        Map<String, String> f = XmlFields.parse(pData);
        mProductName = text(f, "product");
        mLicenseId = text(f, "license_id");
        mCustomerId = text(f, "customer_id");
        mExpirationDate = text(f, "expiration_date");
        mAccounts = count(f, "accounts", 0);
        mConcClients = count(f, "concurrent_logins", 0);
        mMaxBwKbps = kbps(f, "max_bandwidth_kbps", UNLIMITED_BW_KBPS);
        mMaxLanBwKbps = kbps(f, "max_lan_bandwidth_kbps", -1);
        mDesktopGui = flag(f, "desktop_gui");
        mConnect = flag(f, "connect_clients");
        mGroupConf = flag(f, "group_configuration");
        mSharedConn = flag(f, "shared_connections");
        mHttpFallback = flag(f, "http_fallback_server");
    }

    private static String text(Map<String, String> pFields, String pName) {
        String v = pFields.get(pName);
        return (v == null) ? "" : v;
    }

    private static boolean isUnlimited(String pValue) {
        return pValue.toLowerCase(Locale.US).equals("unlimited");
    }

    private static int count(Map<String, String> pFields, String pName, int pDefault) {
        String v = text(pFields, pName);
        return isUnlimited(v) ? Integer.MAX_VALUE : ConversionUtils.intFromString(v, pDefault, true);
    }

    private static long kbps(Map<String, String> pFields, String pName, long pDefault) {
        String v = text(pFields, pName);
        return isUnlimited(v) ? UNLIMITED_BW_KBPS : ConversionUtils.longFromString(v, pDefault, true);
    }

    private static boolean flag(Map<String, String> pFields, String pName) {
        return ConversionUtils.booleanFromString(text(pFields, pName), false, true);
    }

    /**
     * @return false: this stand-in cannot verify a licence, so no licence is valid.
     */
    public boolean isValid() {
        return false;
    }

    public boolean isDesktopGuiEnabled() {
        return mDesktopGui;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getLicenseId() {
        return mLicenseId;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    /** @return the expiry date as written, "" for a licence that does not expire. */
    public String getExpirationDate() {
        return mExpirationDate;
    }

    /** @return the number of user accounts; 0 for a client licence, Integer.MAX_VALUE if unlimited. */
    public int getAccounts() {
        return mAccounts;
    }

    /** @return concurrent logins; Integer.MAX_VALUE if unlimited. */
    public int getConcClients() {
        return mConcClients;
    }

    public boolean isConnect() {
        return mConnect;
    }

    public boolean isGroupConf() {
        return mGroupConf;
    }

    public boolean isSharedConn() {
        return mSharedConn;
    }

    public boolean isHttpFallbackServerEnabled() {
        return mHttpFallback;
    }

    /** @return the bandwidth limit in Kbps; {@link #UNLIMITED_BW_KBPS} if unlimited. */
    public long getMaxBwKbps() {
        return mMaxBwKbps;
    }

    /** @return the LAN bandwidth limit in Kbps; negative when the licence names none. */
    public long getMaxLanBwKbps() {
        return mMaxLanBwKbps;
    }

    /** @return the larger of the two bandwidth limits, in Kbps. */
    public long getGreatestBwLimitKbps() {
        return Math.max(mMaxBwKbps, mMaxLanBwKbps);
    }
}
