package com.valrinex.ats.client.apikeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.client.AtsApiClient;

import standins.ats.AtsApiStandIn;

/**
 * The API key sign-in in a browser: the local callback server receives the key the sign-in page
 * sends the browser back with, and a refused sign-in is an error, not a key.
 */
public class ApiKeyServerReceiverTest {

    private static AtsApiStandIn sStandIn;

    @BeforeClass
    public static void startService() throws Exception {
        // waitForKey hands the page to the desktop's browser first; without a desktop it fails at once
        Assume.assumeTrue(Desktop.isDesktopSupported());
        sStandIn = AtsApiStandIn.start(0);
        System.setProperty("ats.api.client.config", "{\"url\":\"" + sStandIn.getUrl() + "\"}");
    }

    @AfterClass
    public static void stopService() {
        // sStandIn stays null when the desktop assumption skipped the setup, and the class-level
        // teardown still runs in that case.
        if (sStandIn != null) {
            sStandIn.stop();
        }
    }

    @Test
    public void keyFromTheBrowserReachesTheProgramAndARefusalIsAnError() throws Exception {
        final AtsApiClient client = new AtsApiClient(null);
        ApiKeyServerReceiver receiver = new ApiKeyServerReceiver();
        final String redirect = receiver.getRedirectUri();
        assertTrue(redirect, redirect.startsWith("http://localhost:") && redirect.endsWith("/callback"));
        final URI page = client.pub().createApiKey(redirect, "from the browser");
        // A one-slot array lets the browser lambda hand back the page it landed on, since a lambda
        // can only capture effectively final locals.
        final String[] landing = new String[1];
        // The browser thread starts before waitForKey but holds back until the receiver is blocked
        // waiting, or until about 30 seconds pass.
        browseWhenWaiting(receiver, () -> landing[0] = get(page.toURL()));
        receiver.setAuthorizationUrl(page.toASCIIString());
        final ApiKey key = receiver.waitForKey();
        receiver.stop();
        assertEquals("from the browser", key.getDescription());
        assertTrue(landing[0], landing[0].contains(Messages.getString("ApiKeyServerReceiver.api-key.received.message.thanks")));

        // the user refuses: the sign-in page sends the browser back with an error
        receiver = new ApiKeyServerReceiver();
        // Plays the sign-in page's redirect after a refusal: the callback URL with only an error
        // parameter and no key.
        final URL refused = new URL(receiver.getRedirectUri() + "?error=access_denied");
        browseWhenWaiting(receiver, () -> get(refused));
        try {
            receiver.waitForKey();
            fail("A refused sign-in gave a key");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("access_denied"));
        } finally {
            receiver.stop();
        }
    }

    /** Plays the browser once the receiver waits for the callback. */
    private static void browseWhenWaiting(final ApiKeyServerReceiver pReceiver, final Browser pBrowser) {
        final Thread browser = new Thread(() -> {
            try {
                // At most 600 polls 50 ms apart, about 30 seconds; the browse step runs even if
                // the receiver never got to wait.
                for (int i = 0; i < 600 && !isWaiting(pReceiver); i++) {
                    Thread.sleep(50);
                }
                pBrowser.browse();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "test-browser");
        browser.setDaemon(true);
        browser.start();
    }

    private static boolean isWaiting(final ApiKeyServerReceiver pReceiver) {
        // Reads the receiver's package-visible lock and condition directly; hasWaiters throws
        // IllegalMonitorStateException unless the lock is held, hence the lock around it.
        final ReentrantLock lock = (ReentrantLock) pReceiver.mLock;
        lock.lock();
        try {
            return lock.hasWaiters(pReceiver.mGotResponse);
        } finally {
            lock.unlock();
        }
    }

    /** GETs the page, following redirects as a browser does; returns the page shown. */
    private static String get(final URL pUrl) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) pUrl.openConnection();
        // HttpURLConnection.getInputStream throws for status codes of 400 and up, so those pages
        // are read from the error stream and still returned.
        final InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private interface Browser {
        void browse() throws Exception;
    }
}
