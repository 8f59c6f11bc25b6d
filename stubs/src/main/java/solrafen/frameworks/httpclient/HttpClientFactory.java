/*
 * Stand-in for the maker's HTTP client framework (solrafen.frameworks.httpclient), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.httpclient;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

/** Makes Apache HttpClient 4 clients from an {@link HttpClientConfig}. */
public class HttpClientFactory {

    private final HttpClientConfig mConfig;

    public HttpClientFactory(HttpClientConfig pConfig) {
        mConfig = pConfig;
    }

    /**
     * @param pRetryHandler how failed requests are retried; null for the default (3 retries of
     *            idempotent requests)
     * @param pCookieStore where cookies are kept; null for a store of the client's own
     * @return a client with its own connection pool
     * @throws IllegalStateException if the SSL set-up for {@code sslNoauth} cannot be made
     */
    public HttpClient createHttpClient(HttpRequestRetryHandler pRetryHandler, CookieStore pCookieStore) {
        RegistryBuilder<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        if (mConfig.isSslNoauth()) {
            try {
                SSLContext ctx = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
                sockets.register("https", new SSLConnectionSocketFactory(ctx, NoopHostnameVerifier.INSTANCE));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot set up SSL without authentication: " + e, e);
            }
        } else {
            sockets.register("https", SSLConnectionSocketFactory.getSocketFactory());
        }
        Registry<ConnectionSocketFactory> registry = sockets.build();
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(registry);
        int perHost = Math.max(1, mConfig.getMaxConnectionsPerHost());
        pool.setDefaultMaxPerRoute(perHost);
        pool.setMaxTotal(Math.max(20, perHost * 2));

        RequestConfig.Builder request = RequestConfig.custom()
                .setConnectTimeout(mConfig.getConnectionTimeoutMs())
                .setConnectionRequestTimeout(mConfig.getConnectionTimeoutMs())
                .setSocketTimeout(mConfig.getSocketTimeoutMs())
                .setExpectContinueEnabled(mConfig.isProtocolExpectContinue());

        HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(pool);
        if (mConfig.getProxyHost() != null && !mConfig.getProxyHost().isEmpty()) {
            HttpHost proxy = new HttpHost(mConfig.getProxyHost(), mConfig.getProxyPort());
            request.setProxy(proxy);
            if (mConfig.getProxyUser() != null && !mConfig.getProxyUser().isEmpty()) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(mConfig.getProxyUser(), mConfig.getProxyPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        builder.setDefaultRequestConfig(request.build());
        final long keepAlive = mConfig.getKeepAliveStrategyDuration();
        if (keepAlive >= 0) {
            builder.setKeepAliveStrategy((response, context) -> keepAlive);
        }
        if (pRetryHandler != null) {
            builder.setRetryHandler(pRetryHandler);
        }
        if (pCookieStore != null) {
            builder.setDefaultCookieStore(pCookieStore);
        }
        return builder.build();
    }
}
