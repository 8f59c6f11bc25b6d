/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import solrafen.clouds.storage.LocalFolderSession;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * A server end reached through a storage endpoint (a URI) rather than a plain path. The engine
 * stand-in transfers such an end to and from the cloud stand-in's folder of the storage (see
 * {@link #getStandInFolder()}).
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

    /**
     * @return the folder of the cloud stand-in that holds this end's storage:
     *         <code>&lt;base&gt;/&lt;scheme&gt;/&lt;endpoint host&gt;</code> of the endpoint that
     *         {@link #buildRootPath()} names, as the cloud stand-in's sessions choose it (an Azure
     *         account's host, a Limelight account's sub-folder; SoftLayer's private network host
     *         reaches the storage of its public host).
     */
    public File getStandInFolder() {
        URI endpoint = URI.create(buildRootPath());
        String scheme = endpoint.getScheme();
        String host = endpoint.getHost() == null ? "" : endpoint.getHost().toLowerCase(Locale.US);
        String account = endpoint.getUserInfo() == null ? "" : endpoint.getUserInfo().split(":")[0];
        if ("azu".equals(scheme) && !account.isEmpty() && !host.startsWith(account.toLowerCase(Locale.US) + ".")) {
            host = account.toLowerCase(Locale.US) + "." + host;
        }
        host = host.replaceFirst("\\.objectstorage\\.service\\.networklayer\\.com$", ".objectstorage.softlayer.net");
        File result = LocalFolderSession.getBaseFolder().resolve(scheme).resolve(host).toFile();
        if ("limelight".equals(scheme)) {
            String query = endpoint.getQuery() == null ? "" : endpoint.getQuery();
            String container = "_";
            for (String pair : query.split("&")) {
                if (pair.startsWith("account=") && pair.length() > "account=".length()) {
                    container = pair.substring("account=".length());
                }
            }
            result = new File(result, container);
        }
        return result;
    }
}
