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
 * <code>{"client_id", "client_secret", "refresh_token", "access_token", "expires_in"}</code>. A
 * refresh request with that client and refresh token gets the access token; anything else is
 * refused as Google would refuse it. Without the file no token is given and any client is taken.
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
                        return answer(pMethod, getContentAsString());
                    }
                };
            }
        };
    }

    /**
     * Answers a token request (form-encoded body).
     */
    static MockLowLevelHttpResponse answer(String pMethod, String pBody) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : (pBody == null ? "" : pBody).split("&")) {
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
        if (!text(secrets, "client_id").equals(form.get("client_id"))
                || !text(secrets, "client_secret").equals(form.get("client_secret"))) {
            return error(401, "invalid_client", "Unknown client");
        }
        if (!"refresh_token".equals(form.get("grant_type"))) {
            return error(400, "unsupported_grant_type", "Only refresh_token is supported by the stand-in");
        }
        if (text(secrets, "refresh_token").isEmpty() || !text(secrets, "refresh_token").equals(form.get("refresh_token"))) {
            return error(400, "invalid_grant", "Bad refresh token");
        }
        ObjectNode token = MAPPER.createObjectNode();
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
