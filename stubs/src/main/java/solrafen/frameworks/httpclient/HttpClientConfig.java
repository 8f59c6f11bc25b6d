/*
 * Stand-in for the maker's HTTP client framework (solrafen.frameworks.httpclient), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.httpclient;

import java.util.Properties;

import solrafen.frameworks.util.ConversionUtils;

/**
 * Settings of the HTTP clients that {@link HttpClientFactory} makes. The constructor takes the
 * starting values from properties (absent ones keep the defaults):
 * <ul>
 * <li>{@code solrafen.httpclient.connection-timeout-ms} (default 30000)</li>
 * <li>{@code solrafen.httpclient.socket-timeout-ms} (default 60000; 0 waits forever)</li>
 * <li>{@code solrafen.httpclient.keep-alive-ms} (default -1: as the server says)</li>
 * <li>{@code solrafen.httpclient.max-connections-per-host} (default 10)</li>
 * <li>{@code solrafen.httpclient.expect-continue} (default false)</li>
 * <li>{@code solrafen.httpclient.ssl-noauth} (default false: certificates and host names are
 * checked)</li>
 * <li>{@code solrafen.httpclient.proxy.host}, {@code .proxy.port}, {@code .proxy.user},
 * {@code .proxy.password} (default: no proxy)</li>
 * </ul>
 */
public class HttpClientConfig {

    private static final String PREFIX = "solrafen.httpclient.";

    private int mConnectionTimeoutMs;
    private int mSocketTimeoutMs;
    private long mKeepAliveStrategyDuration;
    private int mMaxConnectionsPerHost;
    private boolean mProtocolExpectContinue;
    private boolean mSslNoauth;
    private String mProxyHost;
    private int mProxyPort;
    private String mProxyUser;
    private String mProxyPassword;

    public HttpClientConfig(Properties pProps) {
        Properties p = (pProps == null) ? new Properties() : pProps;
        mConnectionTimeoutMs = ConversionUtils.intFromString(p.getProperty(PREFIX + "connection-timeout-ms"), 30000, true);
        mSocketTimeoutMs = ConversionUtils.intFromString(p.getProperty(PREFIX + "socket-timeout-ms"), 60000, true);
        mKeepAliveStrategyDuration = ConversionUtils.longFromString(p.getProperty(PREFIX + "keep-alive-ms"), -1L, true);
        mMaxConnectionsPerHost = ConversionUtils.intFromString(p.getProperty(PREFIX + "max-connections-per-host"), 10, true);
        mProtocolExpectContinue = ConversionUtils.booleanFromString(p.getProperty(PREFIX + "expect-continue"), false, true);
        mSslNoauth = ConversionUtils.booleanFromString(p.getProperty(PREFIX + "ssl-noauth"), false, true);
        mProxyHost = p.getProperty(PREFIX + "proxy.host");
        mProxyPort = ConversionUtils.intFromString(p.getProperty(PREFIX + "proxy.port"), -1, true);
        mProxyUser = p.getProperty(PREFIX + "proxy.user");
        mProxyPassword = p.getProperty(PREFIX + "proxy.password");
    }

    public int getConnectionTimeoutMs() {
        return mConnectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(int pMs) {
        mConnectionTimeoutMs = pMs;
    }

    public int getSocketTimeoutMs() {
        return mSocketTimeoutMs;
    }

    public void setSocketTimeoutMs(int pMs) {
        mSocketTimeoutMs = pMs;
    }

    /** @return how long idle connections are kept, in ms; negative: as long as the server says. */
    public long getKeepAliveStrategyDuration() {
        return mKeepAliveStrategyDuration;
    }

    public void setKeepAliveStrategyDuration(long pMs) {
        mKeepAliveStrategyDuration = pMs;
    }

    public int getMaxConnectionsPerHost() {
        return mMaxConnectionsPerHost;
    }

    public void setMaxConnectionsPerHost(int pMax) {
        mMaxConnectionsPerHost = pMax;
    }

    /** @return whether requests with a body first wait for "100 Continue". */
    public boolean isProtocolExpectContinue() {
        return mProtocolExpectContinue;
    }

    public void setProtocolExpectContinue(boolean pExpect) {
        mProtocolExpectContinue = pExpect;
    }

    /** @return whether server certificates and host names go unchecked. */
    public boolean isSslNoauth() {
        return mSslNoauth;
    }

    public void setSslNoauth(boolean pNoauth) {
        mSslNoauth = pNoauth;
    }

    public String getProxyHost() {
        return mProxyHost;
    }

    public void setProxyHost(String pHost) {
        mProxyHost = pHost;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public void setProxyPort(int pPort) {
        mProxyPort = pPort;
    }

    public String getProxyUser() {
        return mProxyUser;
    }

    public void setProxyUser(String pUser) {
        mProxyUser = pUser;
    }

    public String getProxyPassword() {
        return mProxyPassword;
    }

    public void setProxyPassword(String pPassword) {
        mProxyPassword = pPassword;
    }
}
