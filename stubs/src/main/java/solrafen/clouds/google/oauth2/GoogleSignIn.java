/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.google.oauth2;

import solrafen.clouds.storage.LocalFolderSession;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in's Google sign-in: answers token requests on this machine from a secrets file
 * instead of calling Google. The file is named by the system property
 * {@value #SECRETS_FILE_PROPERTY} (default <code>google-signin.json</code> in the stand-in's base
 * folder, see {@link LocalFolderSession#getBaseFolder()}) and holds
 * <code>{"client_id", "client_secret", "code", "refresh_token", "access_token", "expires_in"}</code>.
 * A request of that client for its authorization code (the code the user is given on signing in)
 * gets the refresh and access tokens, a refresh request with the refresh token gets the access
 * token, and the token information of that access token names the client as its audience;
 * anything else is refused as Google would refuse it. Without the file no token is given and any
 * client is taken.
 */
public final class GoogleSignIn {

    /** System property naming the secrets file. */
    public static final String SECRETS_FILE_PROPERTY = "solrafen.clouds.google.standin.secrets";

    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleSignIn.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private GoogleSignIn() {
    }

    /**
     * @return the secrets file (which may not exist).
     */
    public static Path getSecretsFile() {
        String prop = System.getProperty(SECRETS_FILE_PROPERTY);
        return prop != null && !prop.trim().isEmpty() ? Paths.get(prop.trim())
                : LocalFolderSession.getBaseFolder().resolve("google-signin.json");
    }

    /**
     * @return <code>true</code> when no secrets file exists or it names this client and secret.
     */
    public static boolean isKnownClient(String pClientId, String pClientSecret) {
        JsonNode secrets = readSecrets();
        return secrets == null || (text(secrets, "client_id").equals(pClientId) && text(secrets, "client_secret").equals(pClientSecret));
    }

    /**
     * @return a transport that answers every request as the token server of the stand-in sign-in.
     */
    public static HttpTransport createTokenTransport() {
        return new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String pMethod, String pUrl) {
                return new MockLowLevelHttpRequest(pUrl) {
                    @Override
                    public LowLevelHttpResponse execute() throws IOException {
                        return answer(pMethod, pUrl, getContentAsString());
                    }
                };
            }
        };
    }

    /**
     * Answers a token request (form-encoded body) or a token information request (the token in the
     * URL's query).
     */
    static MockLowLevelHttpResponse answer(String pMethod, String pUrl, String pBody) {
        Map<String, String> form = new HashMap<String, String>();
        String query = pUrl.indexOf('?') < 0 ? "" : pUrl.substring(pUrl.indexOf('?') + 1);
        for (String pair : ((pBody == null ? "" : pBody) + "&" + query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonNode secrets = readSecrets();
        if (!"POST".equals(pMethod)) {
            return error(405, "invalid_request", "Token requests are POSTs");
        }
        if (secrets == null) {
            return error(401, "invalid_client", "No stand-in secrets file at " + getSecretsFile());
        }
        if (pUrl.contains("/tokeninfo")) {
            if (text(secrets, "access_token").isEmpty() || !text(secrets, "access_token").equals(form.get("access_token"))) {
                return error(400, "invalid_token", "Unknown access token");
            }
            ObjectNode info = MAPPER.createObjectNode();
            info.put("audience", text(secrets, "client_id"));
            info.put("issued_to", text(secrets, "client_id"));
            info.put("expires_in", secrets.path("expires_in").asInt(3600));
            return json(200, info);
        }
        if (!text(secrets, "client_id").equals(form.get("client_id"))
                || !text(secrets, "client_secret").equals(form.get("client_secret"))) {
            return error(401, "invalid_client", "Unknown client");
        }
        String grant = form.get("grant_type");
        String given = "authorization_code".equals(grant) ? "code" : "refresh_token".equals(grant) ? "refresh_token" : null;
        if (given == null) {
            return error(400, "unsupported_grant_type", "Only authorization_code and refresh_token are supported by the stand-in");
        }
        if (text(secrets, given).isEmpty() || !text(secrets, given).equals(form.get(given))) {
            return error(400, "invalid_grant", "Bad " + given.replace('_', ' '));
        }
        ObjectNode token = MAPPER.createObjectNode();
        if (given.equals("code")) {
            token.put("refresh_token", text(secrets, "refresh_token"));
        }
        token.put("access_token", text(secrets, "access_token"));
        token.put("token_type", "Bearer");
        token.put("expires_in", secrets.path("expires_in").asLong(3600));
        return json(200, token);
    }

    private static MockLowLevelHttpResponse error(int pStatus, String pError, String pDescription) {
        ObjectNode err = MAPPER.createObjectNode();
        err.put("error", pError);
        err.put("error_description", pDescription);
        return json(pStatus, err);
    }

    private static MockLowLevelHttpResponse json(int pStatus, JsonNode pJson) {
        return new MockLowLevelHttpResponse().setStatusCode(pStatus).setContentType("application/json; charset=UTF-8")
                .setContent(pJson.toString());
    }

    private static String text(JsonNode pNode, String pField) {
        return pNode.path(pField).asText("");
    }

    private static JsonNode readSecrets() {
        Path file = getSecretsFile();
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return MAPPER.readTree(file.toFile());
        } catch (IOException e) {
            LOGGER.warn("Cannot read stand-in secrets file [" + file + "]: " + e);
            return MAPPER.createObjectNode();
        }
    }
}
