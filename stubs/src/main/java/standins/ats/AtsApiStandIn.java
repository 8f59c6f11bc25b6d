/*
 * Stand-in for the transfer service's web API (the host AtsApiClient talks to), which can't be
 * reached here: a small HTTP server on this machine's loopback address.
 */
package standins.ats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transfer service's web API as the program's client calls it, served on 127.0.0.1 from
 * memory (see {@link AtsState}):
 * <ul>
 * <li><code>GET /pub/v1/servers</code> (Basic auth with an access key id and secret),
 * <code>GET /pub/v1/servers/{CLOUD}</code>, <code>GET /pub/v1/servers/{CLOUD}/{region}</code>;</li>
 * <li><code>/pub/v1/access_keys</code>: GET (list, <code>offset</code>, <code>max_results</code>),
 * POST (201); <code>/pub/v1/access_keys/{id}</code>: GET, PUT, DELETE (204 or 404);</li>
 * <li><code>POST /pub/v1/api_keys?redirect_uri=..&amp;description=..</code>: 303 to the sign-in
 * page; <code>GET /pub/v1/api_keys</code> (ids); <code>DELETE /pub/v1/api_keys/{id}</code>;</li>
 * <li><code>GET /pub/v1/subscriptions</code>: the user;</li>
 * <li>sign-in pages that answer at once: <code>GET /signin/api_key?request=..</code> makes the API
 * key and sends the browser to the redirect URI with <code>ats_id</code>, <code>ats_secret</code>,
 * <code>ats_description</code> (or shows the key as JSON for the out-of-band URI);
 * <code>GET /oauth/authorize</code> sends it back with a <code>code</code> and the
 * <code>state</code>; <code>POST /oauth/token</code> (authorization code and refresh token
 * grants), <code>GET /oauth/token/info?access_token=..</code>, <code>GET /api/v1/users/{id}</code>.</li>
 * </ul>
 * Every <code>/pub/v1</code> call but the server lookups by cloud and the API key sign-in needs
 * <code>Authorization: Basic base64(apiKeyId:apiKeySecret)</code> of a key it issued or
 * <code>Bearer &lt;access token&gt;</code> of a token it issued. Errors are
 * <code>{"error":{"description","type"}}</code>.
 * <p>
 * Start: <code>java -cp &lt;class path&gt; standins.ats.AtsApiStandIn [--port 8099]
 * [--transfer-setup-url URL] [--tcp-port 33001] [--udp-port 33001]
 * [--oauth-client ID:SECRET] [--api-key ID:SECRET]</code>; point the client at it with
 * <code>-Dats.api.client.config={"url":"http://127.0.0.1:8099"}</code>.
 */
public final class AtsApiStandIn {

    /** The out-of-band redirect: the page shows the result instead of redirecting. */
    static final String OOB_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

    private static final Logger LOGGER = LoggerFactory.getLogger(AtsApiStandIn.class);

    private static final String PUB = "/pub/v1/";

    private final ObjectMapper mMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private final AtsState mState;
    private final String mBaseUrl;
    private final String mOAuthClientId;
    private final String mOAuthClientSecret;
    private final HttpServer mServer;

    /**
     * @param pPort the port on 127.0.0.1 (0 for any free one).
     * @param pTransferSetupUrl the transfer setup URL the servers announce.
     * @param pTcpPort their TCP port.
     * @param pUdpPort their UDP port.
     * @param pOAuthClient "id:secret" of the OAuth client that may sign in.
     */
    AtsApiStandIn(int pPort, String pTransferSetupUrl, int pTcpPort, int pUdpPort, String pOAuthClient) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mState = new AtsState(mMapper, pTransferSetupUrl, pTcpPort, pUdpPort, mBaseUrl + "/storage");
        int colon = pOAuthClient.indexOf(':');
        mOAuthClientId = colon < 0 ? pOAuthClient : pOAuthClient.substring(0, colon);
        mOAuthClientSecret = colon < 0 ? "" : pOAuthClient.substring(colon + 1);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
    }

    /**
     * Starts the server; see the class comment for the arguments.
     */
    public static void main(String[] pArgs) throws IOException {
        Map<String, String> opts = new HashMap<String, String>();
        for (int i = 0; i < pArgs.length; i++) {
            if (!pArgs[i].startsWith("--") || i + 1 >= pArgs.length) {
                System.err.println("Usage: AtsApiStandIn [--port N] [--transfer-setup-url URL] [--tcp-port N] [--udp-port N]"
                        + " [--oauth-client ID:SECRET] [--api-key ID:SECRET]");
                System.exit(2);
            }
            opts.put(pArgs[i].substring(2), pArgs[++i]);
        }
        final AtsApiStandIn standIn = new AtsApiStandIn(Integer.parseInt(opts.getOrDefault("port", "8099")),
                opts.getOrDefault("transfer-setup-url", "https://127.0.0.1:9092"),
                Integer.parseInt(opts.getOrDefault("tcp-port", "33001")), Integer.parseInt(opts.getOrDefault("udp-port", "33001")),
                opts.getOrDefault("oauth-client", "ats-standin-client:ats-standin-secret"));
        if (opts.containsKey("api-key")) {
            String key = opts.get("api-key");
            int colon = key.indexOf(':');
            if (colon <= 0 || colon == key.length() - 1) {
                System.err.println("--api-key takes ID:SECRET");
                System.exit(2);
            }
            standIn.mState.createApiKey(key.substring(0, colon), key.substring(colon + 1), "given at start");
        }
        standIn.mServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> standIn.mServer.stop(0)));
        System.out.println("ATS web API stand-in listening on " + standIn.mBaseUrl);
        System.out.println("Client setting: -Dats.api.client.config={\"url\":\"" + standIn.mBaseUrl + "\"}");
        System.out.println("OAuth client secrets: {\"client_id\":\"" + standIn.mOAuthClientId + "\",\"client_secret\":\""
                + standIn.mOAuthClientSecret + "\",\"auth_uri\":\"" + standIn.mBaseUrl + "/oauth/authorize\",\"token_uri\":\""
                + standIn.mBaseUrl + "/oauth/token\",\"redirect_uris\":[\"" + OOB_REDIRECT_URI + "\"]}");
    }

    /**
     * Starts a stand-in in this process (a test's), with the servers, ports and OAuth client of
     * {@link #main(String[])}'s defaults.
     *
     * @param pPort the port on 127.0.0.1, 0 for any free one.
     */
    public static AtsApiStandIn start(int pPort) throws IOException {
        AtsApiStandIn standIn = new AtsApiStandIn(pPort, "https://127.0.0.1:9092", 33001, 33001,
                "ats-standin-client:ats-standin-secret");
        standIn.mServer.start();
        return standIn;
    }

    /** @return the base URL, http://127.0.0.1:PORT. */
    public String getUrl() {
        return mBaseUrl;
    }

    /** Stops serving; what it kept is lost. */
    public void stop() {
        mServer.stop(0);
        ((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange pEx) throws IOException {
        try {
            String method = pEx.getRequestMethod();
            String path = pEx.getRequestURI().getPath();
            LOGGER.info(method + " " + path);
            if (path.startsWith(PUB)) {
                handlePub(pEx, method, path.substring(PUB.length()).split("/"));
            } else if (path.equals("/signin/api_key") && method.equals("GET")) {
                apiKeySignIn(pEx);
            } else if (path.equals("/oauth/authorize") && method.equals("GET")) {
                oauthAuthorize(pEx);
            } else if (path.equals("/oauth/token") && method.equals("POST")) {
                oauthToken(pEx);
            } else if (path.equals("/oauth/token/info") && method.equals("GET")) {
                String client = mState.getAccessTokenClient(query(pEx).get("access_token"));
                if (client == null) {
                    error(pEx, 401, "unauthorized", "Unknown access token");
                } else {
                    json(pEx, 200, mState.getSubscription(client));
                }
            } else if (path.startsWith("/api/v1/users/") && method.equals("GET")) {
                if (!isBearer(pEx)) {
                    error(pEx, 401, "unauthorized", "Bearer token required");
                } else if (!path.substring("/api/v1/users/".length()).equals(AtsState.USER_ID)) {
                    error(pEx, 404, "not_found", "No such user");
                } else {
                    json(pEx, 200, mState.getUser());
                }
            } else {
                error(pEx, 404, "not_found", "No resource " + method + " " + path);
            }
        } catch (Exception e) {
            LOGGER.warn("Error answering " + pEx.getRequestURI() + ": " + e, e);
            try {
                error(pEx, 500, "internal_error", String.valueOf(e));
            } catch (IOException | RuntimeException e2) {
                // the answer was already (partly) sent
            }
        } finally {
            pEx.close();
        }
    }

    private void handlePub(HttpExchange pEx, String pMethod, String[] pSeg) throws IOException {
        String resource = pSeg[0];
        String id = pSeg.length > 1 ? pSeg[1] : null;
        if (resource.equals("servers") && pMethod.equals("GET")) {
            servers(pEx, pSeg);
        } else if (resource.equals("api_keys") && pMethod.equals("POST") && id == null) {
            Map<String, String> q = query(pEx);
            String redirect = q.get("redirect_uri");
            if (redirect == null || redirect.isEmpty()) {
                error(pEx, 400, "validation", "redirect_uri is required");
                return;
            }
            pEx.getResponseHeaders().set("Location",
                    mBaseUrl + "/signin/api_key?request=" + enc(mState.startSignIn(redirect, q.get("description"))));
            pEx.sendResponseHeaders(303, -1);
        } else if (!isAuthorized(pEx)) {
            pEx.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ats\"");
            error(pEx, 401, "unauthorized", "A valid API key or access token is required");
        } else if (resource.equals("subscriptions") && pMethod.equals("GET")) {
            json(pEx, 200, mState.getUser());
        } else if (resource.equals("api_keys") && pMethod.equals("GET") && id == null) {
            json(pEx, 200, mState.listApiKeys(intParam(pEx, "offset", 0), intParam(pEx, "max_results", 0)));
        } else if (resource.equals("api_keys") && pMethod.equals("DELETE") && id != null) {
            pEx.sendResponseHeaders(mState.deleteApiKey(id) ? 204 : 404, -1);
        } else if (resource.equals("access_keys")) {
            accessKeys(pEx, pMethod, id);
        } else {
            error(pEx, 404, "not_found", "No resource " + pMethod + " " + pEx.getRequestURI().getPath());
        }
    }

    private void servers(HttpExchange pEx, String[] pSeg) throws IOException {
        if (pSeg.length == 1) {
            // the server of the access key given as Basic credentials
            String[] idSecret = basicCredentials(pEx);
            ObjectNode key = idSecret == null ? null : mState.findAccessKey(idSecret[0], idSecret[1]);
            if (key == null) {
                error(pEx, 401, "unauthorized", "Unknown access key");
            } else {
                ObjectNode server = mState.getServerById(key.path("transfer_server_id").asText());
                if (server == null) {
                    error(pEx, 404, "not_found", "The access key's transfer server is gone");
                } else {
                    json(pEx, 200, server);
                }
            }
            return;
        }
        ArrayNode servers = mState.getServers(pSeg[1]);
        if (servers == null) {
            error(pEx, 404, "not_found", "Unknown cloud [" + pSeg[1] + "]");
        } else if (pSeg.length == 2) {
            json(pEx, 200, servers);
        } else {
            ObjectNode server = mState.getServer(pSeg[1], pSeg[2]);
            if (server == null) {
                error(pEx, 404, "not_found", "No transfer server for " + pSeg[1] + " in region [" + pSeg[2] + "]");
            } else {
                json(pEx, 200, server);
            }
        }
    }

    private void accessKeys(HttpExchange pEx, String pMethod, String pId) throws IOException {
        if (pId == null && pMethod.equals("GET")) {
            json(pEx, 200, mState.listAccessKeys(intParam(pEx, "offset", 0), intParam(pEx, "max_results", 0)));
        } else if (pId == null && pMethod.equals("POST")) {
            JsonNode body = body(pEx);
            JsonNode storage = body.get("storage");
            String serverId = field(body, "transfer_server_id", "transferServerId");
            if (storage == null || !storage.isObject() || !storage.hasNonNull("type")) {
                error(pEx, 400, "validation", "storage with its type is required");
            } else if (serverId == null || mState.getServerById(serverId) == null) {
                error(pEx, 400, "validation", "Unknown transfer_server_id [" + serverId + "]");
            } else {
                json(pEx, 201, mState.createAccessKey(storage, serverId, field(body, "name", "name"),
                        field(body, "description", "description")));
            }
        } else if (pId != null && pMethod.equals("GET")) {
            ObjectNode key = mState.getAccessKey(pId);
            if (key == null) {
                error(pEx, 404, "not_found", "No access key [" + pId + "]");
            } else {
                json(pEx, 200, key);
            }
        } else if (pId != null && pMethod.equals("PUT")) {
            JsonNode body = body(pEx);
            String serverId = field(body, "transfer_server_id", "transferServerId");
            if (serverId != null && mState.getServerById(serverId) == null) {
                error(pEx, 400, "validation", "Unknown transfer_server_id [" + serverId + "]");
                return;
            }
            ObjectNode key = mState.updateAccessKey(pId, body, serverId);
            if (key == null) {
                error(pEx, 404, "not_found", "No access key [" + pId + "]");
            } else {
                json(pEx, 200, key);
            }
        } else if (pId != null && pMethod.equals("DELETE")) {
            pEx.sendResponseHeaders(mState.deleteAccessKey(pId) ? 204 : 404, -1);
        } else {
            error(pEx, 405, "method_not_allowed", pMethod + " not allowed here");
        }
    }

    /**
     * The API key sign-in page: makes the key at once and hands it back.
     */
    private void apiKeySignIn(HttpExchange pEx) throws IOException {
        AtsState.SignIn signIn = mState.takeSignIn(query(pEx).get("request"));
        if (signIn == null) {
            html(pEx, 400, "Sign-in failed", "Unknown or already used sign-in request.");
            return;
        }
        ObjectNode key = mState.createApiKey(null, null, signIn.mDescription);
        if (OOB_REDIRECT_URI.equals(signIn.mRedirectUri)) {
            html(pEx, 200, "API key created", "Copy this API key into the program:<pre>" + escape(key.toString()) + "</pre>");
            return;
        }
        String location = signIn.mRedirectUri + (signIn.mRedirectUri.contains("?") ? "&" : "?") + "ats_id="
                + enc(key.get("id").asText()) + "&ats_secret=" + enc(key.get("secret").asText())
                + (signIn.mDescription != null ? "&ats_description=" + enc(signIn.mDescription) : "") + "&ats_auth=api_key";
        pEx.getResponseHeaders().set("Location", location);
        pEx.sendResponseHeaders(302, -1);
    }

    /**
     * The OAuth sign-in page: grants at once and sends the browser back with a code.
     */
    private void oauthAuthorize(HttpExchange pEx) throws IOException {
        Map<String, String> q = query(pEx);
        String redirect = q.get("redirect_uri");
        if (!mOAuthClientId.equals(q.get("client_id")) || redirect == null || redirect.isEmpty()) {
            html(pEx, 400, "Sign-in failed", "Unknown client or no redirect_uri.");
            return;
        }
        String code = mState.newCode(mOAuthClientId);
        if (OOB_REDIRECT_URI.equals(redirect)) {
            html(pEx, 200, "Authorization code", "Copy this code into the program:<pre>" + escape(code) + "</pre>");
            return;
        }
        String state = q.get("state");
        pEx.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (state != null ? "&state=" + enc(state) : ""));
        pEx.sendResponseHeaders(302, -1);
    }

    private void oauthToken(HttpExchange pEx) throws IOException {
        Map<String, String> form = parseForm(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = form.get("client_id");
        String clientSecret = form.get("client_secret");
        String[] basic = basicCredentials(pEx);
        if (basic != null) {
            clientId = basic[0];
            clientSecret = basic[1];
        }
        ObjectNode err = mMapper.createObjectNode();
        if (!mOAuthClientId.equals(clientId) || !mOAuthClientSecret.equals(clientSecret)) {
            json(pEx, 401, err.put("error", "invalid_client"));
        } else if ("authorization_code".equals(form.get("grant_type")) && clientId.equals(mState.takeCode(form.get("code")))) {
            json(pEx, 200, mState.newTokens(clientId, null));
        } else if ("refresh_token".equals(form.get("grant_type"))
                && clientId.equals(mState.getRefreshTokenClient(form.get("refresh_token")))) {
            json(pEx, 200, mState.newTokens(clientId, form.get("refresh_token")));
        } else {
            json(pEx, 400, err.put("error", "invalid_grant"));
        }
    }

    // ---------------------------------------------------------------------------------------------

    private boolean isAuthorized(HttpExchange pEx) {
        String[] basic = basicCredentials(pEx);
        return (basic != null && mState.isApiKey(basic[0], basic[1])) || isBearer(pEx);
    }

    private boolean isBearer(HttpExchange pEx) {
        String auth = pEx.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)
                && mState.getAccessTokenClient(auth.substring(7).trim()) != null;
    }

    /**
     * @return {id, secret} of Basic credentials (standard or URL-safe Base64), or <code>null</code>.
     */
    private static String[] basicCredentials(HttpExchange pEx) {
        String auth = pEx.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String value = auth.substring(6).trim().replace('-', '+').replace('_', '/');
            String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JsonNode body(HttpExchange pEx) throws IOException {
        byte[] bytes = pEx.getRequestBody().readAllBytes();
        JsonNode result = bytes.length == 0 ? null : mMapper.readTree(bytes);
        return result == null ? mMapper.createObjectNode() : result;
    }

    /**
     * @return the text of the first of the two field names present, or <code>null</code>.
     */
    private static String field(JsonNode pNode, String pName, String pOtherName) {
        JsonNode value = pNode.hasNonNull(pName) ? pNode.get(pName) : pNode.get(pOtherName);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static Map<String, String> query(HttpExchange pEx) {
        return parseForm(pEx.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseForm(String pRaw) {
        Map<String, String> result = new HashMap<String, String>();
        if (pRaw != null) {
            for (String pair : pRaw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static int intParam(HttpExchange pEx, String pName, int pDefault) {
        try {
            return Integer.parseInt(query(pEx).getOrDefault(pName, String.valueOf(pDefault)));
        } catch (NumberFormatException e) {
            return pDefault;
        }
    }

    private void error(HttpExchange pEx, int pStatus, String pType, String pDescription) throws IOException {
        ObjectNode error = mMapper.createObjectNode();
        error.putObject("error").put("description", pDescription).put("type", pType);
        json(pEx, pStatus, error);
    }

    private void json(HttpExchange pEx, int pStatus, JsonNode pJson) throws IOException {
        send(pEx, pStatus, "application/json; charset=UTF-8", mMapper.writeValueAsBytes(pJson));
    }

    private static void html(HttpExchange pEx, int pStatus, String pTitle, String pBody) throws IOException {
        String page = "<html><head><title>" + escape(pTitle) + "</title></head><body><h1>" + escape(pTitle) + "</h1>"
                + pBody + "</body></html>";
        send(pEx, pStatus, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange pEx, int pStatus, String pType, byte[] pBody) throws IOException {
        pEx.getResponseHeaders().set("Content-Type", pType);
        pEx.sendResponseHeaders(pStatus, pBody.length);
        try (OutputStream out = pEx.getResponseBody()) {
            out.write(pBody);
        }
    }

    private static String enc(String pValue) {
        return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
    }

    private static String escape(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
