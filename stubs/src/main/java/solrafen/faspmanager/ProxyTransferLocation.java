/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A server end reached through a storage endpoint (a URI) rather than a plain path.
 */
public abstract class ProxyTransferLocation extends RemoteFileTransferLocation {

    private static final long serialVersionUID = 1L;

    protected ProxyTransferLocation(String pHost, String pUser, String pPassword) {
        super(pHost, pUser, pPassword);
    }

    protected ProxyTransferLocation(String pHost, String pUser, String pIdentity, String pPassphrase) {
        super(pHost, pUser, pIdentity, pPassphrase);
    }

    /**
     * Percent-encodes each path in place (keeping "/") and puts the endpoint, when not null, in
     * front of it, with a "/" between them where the path lacks one.
     */
    public static void encodePaths(String pEndpoint, List<String> pPaths) {
        for (int i = 0; i < pPaths.size(); i++) {
            String encoded = encodePath(pPaths.get(i));
            if (pEndpoint != null) {
                encoded = pEndpoint + (encoded.startsWith("/") ? "" : "/") + encoded;
            }
            pPaths.set(i, encoded);
        }
    }

    private static String encodePath(String pPath) {
        StringBuilder sb = new StringBuilder();
        for (byte b : pPath.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
