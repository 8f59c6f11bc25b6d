/*
 * Stand-in for the transfer service's web API (the host AtsApiClient talks to), which can't be
 * reached here: what the stand-in server keeps in memory.
 */
package standins.ats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one user of the stand-in with its subscription, the transfer servers by cloud and region,
 * and what clients make: access keys, API keys, OAuth codes and tokens, pending API-key sign-ins.
 * All JSON is kept as Jackson trees with snake_case names. Thread-safe (every method is
 * synchronized).
 */
class AtsState {

    /** A pending API-key sign-in: where the browser goes back and the key's description. */
    static final class SignIn {
        final String mRedirectUri;
        final String mDescription;

        SignIn(String pRedirectUri, String pDescription) {
            mRedirectUri = pRedirectUri;
            mDescription = pDescription;
        }
    }

    static final String USER_ID = "standin-user";
    static final String USER_NAME = "Stand-in User";
    static final String USER_EMAIL = "standin-user@localhost";
    static final String SUBSCRIPTION_ID = "standin-subscription";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ObjectMapper mMapper;
    private final long mCreatedAt = System.currentTimeMillis();
    private final Map<String, List<ObjectNode>> mServersByCloud = new LinkedHashMap<String, List<ObjectNode>>();
    private final Map<String, ObjectNode> mAccessKeys = new LinkedHashMap<String, ObjectNode>();
    /** API key id to {secret, description}. */
    private final Map<String, ObjectNode> mApiKeys = new LinkedHashMap<String, ObjectNode>();
    private final Map<String, SignIn> mSignIns = new LinkedHashMap<String, SignIn>();
    /** OAuth authorization code to the client id it was given to. */
    private final Map<String, String> mCodes = new LinkedHashMap<String, String>();
    private final Map<String, String> mAccessTokens = new LinkedHashMap<String, String>();
    private final Map<String, String> mRefreshTokens = new LinkedHashMap<String, String>();

    /**
     * @param pMapper makes the JSON trees.
     * @param pTransferSetupUrl the transfer setup URL of every server.
     * @param pTcpPort their TCP port.
     * @param pUdpPort their UDP port.
     * @param pEndpointBase base of the storage authentication endpoints the servers announce (the
     *            S3 endpoint is its host).
     */
    AtsState(ObjectMapper pMapper, String pTransferSetupUrl, int pTcpPort, int pUdpPort, String pEndpointBase) {
        mMapper = pMapper;
        addServer("AWS", "us-east-1", pTransferSetupUrl, pTcpPort, pUdpPort, null);
        addServer("AWS", "us-west-2", pTransferSetupUrl, pTcpPort, pUdpPort, null);
        addServer("AWS", "eu-west-1", pTransferSetupUrl, pTcpPort, pUdpPort, null);
        addServer("AZURE", "eastus", pTransferSetupUrl, pTcpPort, pUdpPort, null);
        addServer("AZURE", "westeurope", pTransferSetupUrl, pTcpPort, pUdpPort, null);
        addServer("GOOGLE", "us-central1", pTransferSetupUrl, pTcpPort, pUdpPort, null);
        addServer("GOOGLE", "europe-west1", pTransferSetupUrl, pTcpPort, pUdpPort, null);
        addServer("SOFTLAYER", "dal05", pTransferSetupUrl, pTcpPort, pUdpPort, pEndpointBase + "/dal05");
        addServer("SOFTLAYER", "fra02", pTransferSetupUrl, pTcpPort, pUdpPort, pEndpointBase + "/fra02");
        for (String cloud : new String[] { "LOCAL", "AKAMAI", "LIMELIGHT", "RACKSPACE" }) {
            mServersByCloud.put(cloud, new ArrayList<ObjectNode>());
        }
    }

    private void addServer(String pCloud, String pRegion, String pSetupUrl, int pTcpPort, int pUdpPort, String pEndpoints) {
        ObjectNode server = mMapper.createObjectNode();
        server.put("cloud", pCloud);
        server.put("id", pCloud.toLowerCase() + "-" + pRegion);
        server.put("region", pRegion);
        server.put("transfer_setup_url", pSetupUrl);
        server.put("tcp_port", pTcpPort);
        server.put("udp_port", pUdpPort);
        if (pEndpoints != null) {
            server.put("swift_authentication_endpoint", pEndpoints + "/auth/v1.0");
            // a host name, as the program reads it
            server.put("s3_authentication_endpoint", URI.create(pEndpoints).getHost());
            server.put("swift_v3_authentication_endpoint", pEndpoints + "/v3");
        }
        mServersByCloud.computeIfAbsent(pCloud, k -> new ArrayList<ObjectNode>()).add(server);
    }

    /**
     * @return the servers of a cloud (by its name, e.g. "AWS"), or <code>null</code> for an
     *         unknown cloud.
     */
    synchronized ArrayNode getServers(String pCloud) {
        List<ObjectNode> servers = mServersByCloud.get(pCloud);
        if (servers == null) {
            return null;
        }
        ArrayNode result = mMapper.createArrayNode();
        servers.forEach(s -> result.add(s.deepCopy()));
        return result;
    }

    /**
     * @return the server of a cloud in a region, or <code>null</code>.
     */
    synchronized ObjectNode getServer(String pCloud, String pRegion) {
        for (ObjectNode s : mServersByCloud.getOrDefault(pCloud, new ArrayList<ObjectNode>())) {
            if (s.path("region").asText().equals(pRegion)) {
                return s.deepCopy();
            }
        }
        return null;
    }

    /**
     * @return the server with this id, or <code>null</code>.
     */
    synchronized ObjectNode getServerById(String pId) {
        for (List<ObjectNode> servers : mServersByCloud.values()) {
            for (ObjectNode s : servers) {
                if (s.path("id").asText().equals(pId)) {
                    return s.deepCopy();
                }
            }
        }
        return null;
    }

    /** The user as the subscriptions call answers it. */
    ObjectNode getUser() {
        ObjectNode user = mMapper.createObjectNode();
        user.put("id", USER_ID);
        user.put("name", USER_NAME);
        user.put("email", USER_EMAIL);
        user.put("subscription_id", SUBSCRIPTION_ID);
        return user;
    }

    /** The subscription as the token information call answers it. */
    ObjectNode getSubscription(String pApplicationId) {
        ObjectNode sub = getUser();
        sub.put("application_id", pApplicationId);
        sub.put("created_at", mCreatedAt);
        return sub;
    }

    // ---------------------------------------------------------------------------------------------
    // Access keys

    /**
     * Makes an access key for a storage on a server.
     * 
     * @param pStorage the storage spec as given.
     * @param pServerId the transfer server.
     * @param pName its name, or <code>null</code>.
     * @param pDescription its description, or <code>null</code>.
     * @return the new key with its id and secret.
     */
    synchronized ObjectNode createAccessKey(JsonNode pStorage, String pServerId, String pName, String pDescription) {
        ObjectNode key = mMapper.createObjectNode();
        key.put("id", newId("ak"));
        key.put("secret", newSecret());
        key.put("subscription_id", SUBSCRIPTION_ID);
        key.put("transfer_server_id", pServerId);
        if (pName != null) {
            key.put("name", pName);
        }
        if (pDescription != null) {
            key.put("description", pDescription);
        }
        key.set("storage", pStorage.deepCopy());
        key.put("version", 1);
        key.set("created", changeInfo());
        key.set("modified", changeInfo());
        mAccessKeys.put(key.get("id").asText(), key);
        return key.deepCopy();
    }

    /**
     * @return the keys from offset on, at most pMax, as a paged result.
     */
    synchronized ObjectNode listAccessKeys(int pOffset, int pMax) {
        return page(new ArrayList<JsonNode>(mAccessKeys.values()), pOffset, pMax);
    }

    synchronized ObjectNode getAccessKey(String pId) {
        ObjectNode key = mAccessKeys.get(pId);
        return key == null ? null : key.deepCopy();
    }

    /**
     * @return the key with this id and secret, or <code>null</code>.
     */
    synchronized ObjectNode findAccessKey(String pId, String pSecret) {
        ObjectNode key = mAccessKeys.get(pId);
        return key != null && key.path("secret").asText().equals(pSecret) ? key.deepCopy() : null;
    }

    /**
     * Takes name, description, storage and server from the given key; keeps id, secret and
     * creation.
     * 
     * @return the updated key, or <code>null</code> when there is none with this id.
     */
    synchronized ObjectNode updateAccessKey(String pId, JsonNode pGiven, String pServerId) {
        ObjectNode key = mAccessKeys.get(pId);
        if (key == null) {
            return null;
        }
        for (String field : new String[] { "name", "description", "storage" }) {
            if (pGiven.hasNonNull(field)) {
                key.set(field, pGiven.get(field).deepCopy());
            }
        }
        if (pServerId != null) {
            key.put("transfer_server_id", pServerId);
        }
        key.put("version", key.path("version").asLong() + 1);
        key.set("modified", changeInfo());
        return key.deepCopy();
    }

    synchronized boolean deleteAccessKey(String pId) {
        return mAccessKeys.remove(pId) != null;
    }

    // ---------------------------------------------------------------------------------------------
    // API keys and sign-ins

    /**
     * @return a new API key {id, secret, description}.
     */
    synchronized ObjectNode createApiKey(String pId, String pSecret, String pDescription) {
        ObjectNode key = mMapper.createObjectNode();
        key.put("id", pId != null ? pId : newId("apik"));
        key.put("secret", pSecret != null ? pSecret : newSecret());
        if (pDescription != null) {
            key.put("description", pDescription);
        }
        mApiKeys.put(key.get("id").asText(), key);
        return key.deepCopy();
    }

    synchronized boolean isApiKey(String pId, String pSecret) {
        ObjectNode key = mApiKeys.get(pId);
        return key != null && key.path("secret").asText().equals(pSecret);
    }

    /**
     * @return the API key ids from offset on, at most pMax, as a paged result.
     */
    synchronized ObjectNode listApiKeys(int pOffset, int pMax) {
        List<JsonNode> ids = new ArrayList<JsonNode>();
        mApiKeys.keySet().forEach(id -> ids.add(mMapper.getNodeFactory().textNode(id)));
        return page(ids, pOffset, pMax);
    }

    synchronized boolean deleteApiKey(String pId) {
        return mApiKeys.remove(pId) != null;
    }

    /**
     * @return the id of the new pending sign-in.
     */
    synchronized String startSignIn(String pRedirectUri, String pDescription) {
        String id = newId("signin");
        mSignIns.put(id, new SignIn(pRedirectUri, pDescription));
        return id;
    }

    /**
     * @return the pending sign-in, removed, or <code>null</code>.
     */
    synchronized SignIn takeSignIn(String pId) {
        return pId == null ? null : mSignIns.remove(pId);
    }

    // ---------------------------------------------------------------------------------------------
    // OAuth

    synchronized String newCode(String pClientId) {
        String code = newSecret();
        mCodes.put(code, pClientId);
        return code;
    }

    /**
     * @return the client id the code was given to, the code removed; <code>null</code> when unknown.
     */
    synchronized String takeCode(String pCode) {
        return pCode == null ? null : mCodes.remove(pCode);
    }

    /**
     * @return a new token response {access_token, token_type, expires_in, refresh_token, scope};
     *         the refresh token is a new one unless given.
     */
    synchronized ObjectNode newTokens(String pClientId, String pRefreshToken) {
        String access = newSecret();
        String refresh = pRefreshToken != null ? pRefreshToken : newSecret();
        mAccessTokens.put(access, pClientId);
        mRefreshTokens.put(refresh, pClientId);
        ObjectNode result = mMapper.createObjectNode();
        result.put("access_token", access);
        result.put("token_type", "bearer");
        result.put("expires_in", 7200);
        result.put("refresh_token", refresh);
        result.put("scope", "user");
        return result;
    }

    /**
     * @return the client id of the refresh token, or <code>null</code>.
     */
    synchronized String getRefreshTokenClient(String pRefreshToken) {
        return pRefreshToken == null ? null : mRefreshTokens.get(pRefreshToken);
    }

    /**
     * @return the client id of the access token, or <code>null</code>.
     */
    synchronized String getAccessTokenClient(String pAccessToken) {
        return pAccessToken == null ? null : mAccessTokens.get(pAccessToken);
    }

    // ---------------------------------------------------------------------------------------------

    private ObjectNode page(List<JsonNode> pAll, int pOffset, int pMax) {
        int from = Math.min(Math.max(pOffset, 0), pAll.size());
        int to = pMax > 0 ? Math.min(pAll.size(), from + pMax) : pAll.size();
        ArrayNode data = mMapper.createArrayNode();
        pAll.subList(from, to).forEach(n -> data.add(n.deepCopy()));
        ObjectNode result = mMapper.createObjectNode();
        result.set("data", data);
        result.put("next_offset", to);
        result.put("total", pAll.size());
        return result;
    }

    private ObjectNode changeInfo() {
        ObjectNode info = mMapper.createObjectNode();
        info.put("at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        info.put("by", USER_EMAIL);
        return info;
    }

    private static String newId(String pPrefix) {
        return pPrefix + "-" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static String newSecret() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
