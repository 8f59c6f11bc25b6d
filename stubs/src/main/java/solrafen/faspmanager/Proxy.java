/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The forwarding proxy a transfer goes through.
 */
public class Proxy implements Serializable {

    private static final long serialVersionUID = 1L;

    public String host;
    public int port;
    public boolean secure;
    public String username;
    public String password;

    /** "dnat://user:password@host:port", or "dnats://..." when secure; the credentials URL-encoded. */
    public String buildUrl() {
        StringBuilder sb = new StringBuilder(secure ? "dnats://" : "dnat://");
        if (username != null && username.length() > 0) {
            sb.append(encode(username));
            if (password != null && password.length() > 0) {
                sb.append(':').append(encode(password));
            }
            sb.append('@');
        }
        sb.append(host);
        if (port > 0) {
            sb.append(':').append(port);
        }
        return sb.toString();
    }

    private static String encode(String pValue) {
        try {
            return URLEncoder.encode(pValue, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
