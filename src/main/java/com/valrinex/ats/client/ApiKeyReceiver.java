package com.valrinex.ats.client;

import com.valrinex.ats.api.model.v1.ApiKey;

import java.io.IOException;

/**
 * Handles actual API key receiving from server.
 */
public interface ApiKeyReceiver {
    /**
     * Sets the authorization URL to open when waiting for API key response.
     */
    void setAuthorizationUrl(String authorizationUrl);

    /**
     * Returns redirect URL for API key response drop.
     */
    String getRedirectUri() throws IOException;

    /**
     * Waits for server response and returns the API key.
     */
    ApiKey waitForKey() throws IOException;

    /**
     * Stops this receiver.
     */
    void stop() throws IOException;
}
