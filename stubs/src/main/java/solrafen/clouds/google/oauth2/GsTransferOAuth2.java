/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.google.oauth2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Packs OAuth2 client and tokens into the secret of a transfer endpoint.
 */
public final class GsTransferOAuth2 {

    /** Starts every packed value. */
    public static final String PACKED_PREFIX = "oauth2:";

    private GsTransferOAuth2() {
    }

    /**
     * @return "oauth2:" followed by the URL-safe Base64 (no padding) of the JSON object
     *         <code>{client_id, client_secret, project_id, access_token, refresh_token,
     *         token_expiration}</code>, or <code>null</code> when there is neither an access nor a
     *         refresh token.
     */
    public static String asOAuth2Packed(String pClientId, String pClientSecret, String pProjectId, String pAccessToken,
            String pRefreshToken, long pTokenExpiration) {
        if ((pAccessToken == null || pAccessToken.isEmpty()) && (pRefreshToken == null || pRefreshToken.isEmpty())) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        json.put("client_id", pClientId);
        json.put("client_secret", pClientSecret);
        json.put("project_id", pProjectId);
        json.put("access_token", pAccessToken);
        json.put("refresh_token", pRefreshToken);
        json.put("token_expiration", pTokenExpiration);
        return PACKED_PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
