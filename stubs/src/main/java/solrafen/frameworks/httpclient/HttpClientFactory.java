/*
 * Stand-in for the maker's HTTP client framework (solrafen.frameworks.httpclient), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.httpclient;

import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Makes Apache HttpClient 4 clients from an {@link HttpClientConfig}. The clients are of the
 * HttpClient 4 API the callers use: settings as client parameters ({@code getParams()}) and a
 * connection manager that can be shut down.
 */
@SuppressWarnings("deprecation")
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
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        if (mConfig.isSslNoauth()) {
            try {
                schemes.register(new Scheme("https", 443,
                        new SSLSocketFactory(TrustAllStrategy.INSTANCE, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot set up SSL without authentication: " + e, e);
            }
        } else {
            schemes.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
        }
        PoolingClientConnectionManager pool = new PoolingClientConnectionManager(schemes);
        int perHost = Math.max(1, mConfig.getMaxConnectionsPerHost());
        pool.setDefaultMaxPerRoute(perHost);
        pool.setMaxTotal(Math.max(20, perHost * 2));

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, mConfig.getConnectionTimeoutMs());
        HttpConnectionParams.setSoTimeout(params, mConfig.getSocketTimeoutMs());
        params.setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, mConfig.getConnectionTimeoutMs());
        HttpProtocolParams.setUseExpectContinue(params, mConfig.isProtocolExpectContinue());

        DefaultHttpClient client = new DefaultHttpClient(pool, params);
        if (mConfig.getProxyHost() != null && !mConfig.getProxyHost().isEmpty()) {
            HttpHost proxy = new HttpHost(mConfig.getProxyHost(), mConfig.getProxyPort());
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            if (mConfig.getProxyUser() != null && !mConfig.getProxyUser().isEmpty()) {
                client.getCredentialsProvider().setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(mConfig.getProxyUser(), mConfig.getProxyPassword()));
            }
        }
        final long keepAlive = mConfig.getKeepAliveStrategyDuration();
        if (keepAlive >= 0) {
            client.setKeepAliveStrategy((response, context) -> keepAlive);
        }
        if (pRetryHandler != null) {
            client.setHttpRequestRetryHandler(pRetryHandler);
        }
        if (pCookieStore != null) {
            client.setCookieStore(pCookieStore);
        }
        return client;
    }
}
