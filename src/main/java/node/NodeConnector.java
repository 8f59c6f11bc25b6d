/*
 * Opens and holds a node API client connection to a scheme, host and port that either come from
 * system properties at class load (two-argument constructor) or are passed in directly. connect
 * builds a NodeSetting from the root URL and the auth provider's credentials, tries API version 2
 * and then version 1, and on an HTTP 401 asks the user for a password and retries. Once mClient is
 * set, the service getters hand out client services; before connect or after disconnect they throw
 * IllegalStateException. The single ConnectorContext passed to every NodeClient reports
 * long-running requests either to the WaitOrCancelDialog stored for the current thread through
 * setWaitDialog or to a lazily created Waiting4Requests window.
 */
package node;

import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.NodeClient;
import com.valrinex.sdk.nodecommand.NodeContext;
import com.valrinex.sdk.nodecommand.config.NodeSetting;
import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.files.model.NodeInfo;
import com.valrinex.sdk.nodecommand.services.rund.Rund;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;
import com.valrinex.sdk.nodecommand.util.NetworkUtils;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import node.view.Waiting4Requests;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.IRemoteHost;
import remote.ScpPassListener;

import resources.Environment;

import view.WaitOrCancelDialog;

public class NodeConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeConnector.class);

    /**
     * Applied to every NodeSetting; the connect timeout below is only the default for the
     * two-argument constructor.
     */
    private static final int SOCKET_TIMEOUT_MS = 20000;
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final String NODE_HOST_PROTOCOL_PROP = "asperascp.node.protocol";
    private static final String NODE_HOST_PROP = "asperascp.node.host";
    private static final String NODE_HOST_PORT_PROP = "asperascp.node.port";

    private static final String NODE_HOST;
    private static final int NODE_HOST_PORT;
    private static final String NODE_HOST_PROTOCOL;
    static {
        String host = "localhost";
        if (System.getProperty(NODE_HOST_PROP) != null && System.getProperty(NODE_HOST_PROP).length() > 0) {
            host = System.getProperty(NODE_HOST_PROP);
        }
        NODE_HOST = host;
        int port = 9092;
        if (System.getProperty(NODE_HOST_PORT_PROP) != null) {
            try {
                port = Integer.parseInt(System.getProperty(NODE_HOST_PORT_PROP));
            } catch (Exception e) {
                LOGGER.warn("Unable to parse [" + System.getProperty(NODE_HOST_PORT_PROP) + "] as an int. Using 9092");
            }
        }

        NODE_HOST_PORT = port;
        String protocol = "https";
        if (System.getProperty(NODE_HOST_PROTOCOL_PROP) != null
                && System.getProperty(NODE_HOST_PROTOCOL_PROP).length() > 0) {
            protocol = System.getProperty(NODE_HOST_PROTOCOL_PROP);
        }
        NODE_HOST_PROTOCOL = protocol;
    }

    private final String mScheme;
    private final String mHost;
    private final int mPort;
    private final int mConnectTimeout;
    private final IRemoteHost.AuthProvider mAuthProvider;
    /**
     * True only when the provider is a ScpPassListener that already holds a non-empty user and
     * password; otherwise connect clears the listener before the first attempt.
     */
    private boolean mAuthProvided;

    /**
     * Non-null means connected: set by a successful connect and reset to null by disconnect.
     */
    private NodeClient mClient;
    /**
     * One context per connector, reused by every NodeClient this connector creates, so reconnects
     * share its executor and waiting window.
     */
    private NodeContext mNodeContext;

    /**
     * Wraps the given user and password in a password listener whose prompt title comes from the
     * node resource bundle, then uses the defaults from the system properties.
     */
    public NodeConnector(String pUser, String pPassword) {
        this(NODE_HOST_PROTOCOL, NODE_HOST, NODE_HOST_PORT, ScpPassListener.createPassListener(Messages.getString(
                "node-api.auth-pass.dialog.title"),
                pUser,
                pPassword,
                false,
                true), CONNECT_TIMEOUT_MS);
    }

    public NodeConnector(String pScheme, String pHost, int pPort, IRemoteHost.AuthProvider pAuthProvider,
            int pConnTimeout) {
        mScheme = pScheme;
        mHost = pHost;
        mPort = pPort;
        mAuthProvider = pAuthProvider;
        if (mAuthProvider instanceof ScpPassListener) {
            final ScpPassListener scp = (ScpPassListener) mAuthProvider;
            if (scp.getUser() != null && scp.getUser().length() > 0 && scp.getPass() != null
                    && scp.getPass().length() > 0) {
                mAuthProvided = true;
            }
        }
        mConnectTimeout = pConnTimeout;
        mNodeContext = new ConnectorContext();
    }

    /**
     * @return the authProvider
     */
    public IRemoteHost.AuthProvider getAuthProvider() {
        return mAuthProvider;
    }

    /**
     * @return the node root URL
     * @throws MalformedURLException
     */
    public URL buildUrl() throws MalformedURLException {
        return new URL(mScheme, mHost, mPort, "/");
    }

    public boolean isConnected() {
        return mClient != null;
    }

    public void disconnect() {
        if (mClient != null) {
            mClient.disconnect();
            mClient = null;
        }
    }

    /**
     * Returns null when not connected, unlike the service getters below, which throw.
     */
    public NodeInfo getNodeInfo() {
        if (!isConnected()) {
            return null;
        }
        return mClient.nodeInfo();
    }

    public ValdeLin getValdeLin() throws NodeApiException {
        if (mClient == null) {
            throw new IllegalStateException("Not connected!");
        }
        return mClient.getValdeLin();
    }

    public Rund getRund() throws NodeApiException {
        if (mClient == null) {
            throw new IllegalStateException("Not connected!");
        }
        return mClient.getRund();
    }

    public AccessControl getAccessControl() throws NodeApiException {
        if (mClient == null) {
            throw new IllegalStateException("Not connected!");
        }
        return mClient.getAccessControl();
    }

    /**
     * @return true if connected ok, <b>false</b> if login canceled
     */
    public boolean connect(IRemoteHost.LoginObserver pConnector) throws Exception {
        final URL url = buildUrl();

        // Without credentials supplied up front, the listener is cleared so the first attempt and
        // any prompt start from an empty state.
        if (mAuthProvider instanceof ScpPassListener) {
            final ScpPassListener spl = (ScpPassListener) mAuthProvider;
            if (!mAuthProvided) {
                spl.clear();
            }
        }

        // Each pass rebuilds the settings and reads the user and password again, so a password
        // entered at the 401 prompt is used on the next attempt.
        while (true) {
            // Only a URL that NetworkUtils reports as HTTPS gives the HTTPS scheme; every other
            // protocol is sent as HTTP.
            final NodeSetting nodeSetting = new NodeSetting(NetworkUtils.protocolOf(url) == NetworkUtils.Protocol.HTTPS
                    ? NodeSetting.Scheme.HTTPS
                    : NodeSetting.Scheme.HTTP, mHost, mPort, mAuthProvider.getUser(), mAuthProvider.getPass());
            nodeSetting.setBasePath(url.getPath());
            nodeSetting.setConnectionTimeoutMs(mConnectTimeout);
            nodeSetting.setSocketTimeoutMs(SOCKET_TIMEOUT_MS);
            if (Environment.getProductInfo() != null) {
                nodeSetting.setUserAgentInfo(Environment.getProductInfo().getUserAgentFormattedInfo());
            }

            try {
                // try API version 2 first, fall back to version 1
                try {
                    mClient = new NodeClient(nodeSetting, 2, mNodeContext);
                } catch (final NodeApiException ex) {
                    mClient = new NodeClient(nodeSetting, 1, mNodeContext);
                }
                return true;
            } catch (final HttpResponseException e) {
                if (e.getStatusCode() == 401) {
                    if (pConnector == null) {
                        throw e;
                    }
                    if (!promptPassword(pConnector)) {
                        return false;
                    }
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Returns false when the observer is already cancelled or the provider's prompt is declined;
     * otherwise tells the observer about the new credentials and lets connect retry. The assertion
     * limits this to password authentication.
     */
    private boolean promptPassword(IRemoteHost.LoginObserver pConnector) {
        assert !mAuthProvider.isPublicKeyAuth();
        if (pConnector.isCanceled()) {
            return false;
        }
        if (!mAuthProvider.promptPassword()) {
            return false;
        }
        pConnector.handleLoginEvent(new IRemoteHost.LoginEvent(mAuthProvider, true));
        return true;
    }

    private static class ConnectorContext implements NodeContext {
        /**
         * Executor handed to NodeClient through getExecutorService; a cached pool creates threads
         * as requests need them.
         */
        private final ExecutorService mExecutorService = Executors.newCachedThreadPool();
        /**
         * Created on the first request that has no dialog for its thread, then reused for all
         * later ones.
         */
        private Waiting4Requests mWaitingRequest;

        ConnectorContext() {
        }

        @Override
        public ExecutorService getExecutorService() {
            return mExecutorService;
        }

        @Override
        public int getSilentPeriod() {
            return 1000;
        }

        /**
         * A dialog set for the calling thread takes priority: DONT_WAIT skips any waiting UI, and
         * any other dialog gets a cancel action that aborts this request. Because the dialog is
         * held in a ThreadLocal, only calls made on the thread that set it see it.
         */
        @Override
        public void waitingFor(final NodeCall pRequest) {
            LOGGER.trace("waiting for: " + pRequest);
            WaitOrCancelDialog w = getWaitDialog();
            if (w != null) {
                // we actually do not wanna wait on it...
                if (w == WaitOrCancelDialog.DONT_WAIT) {
                    return;
                }
                w.setCancelAction(new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent pE) {
                        pRequest.abort();
                    }
                });
                return;
            }

            if (mWaitingRequest == null) {
                // On macOS no parent window is passed.
                mWaitingRequest = new Waiting4Requests(MiscUtils.isMac() ? null : ViewUtils.getActiveWindow());
            }
            mWaitingRequest.addRequest(pRequest);
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    mWaitingRequest.setVisible(true);
                }
            };
            // Showing the window must happen on the event dispatch thread, so it runs directly
            // there and is queued from any other thread.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        }

        @Override
        public void doneWith(NodeCall pRequest) {
            LOGGER.trace("doneWith: " + pRequest);
            // Nothing to remove when every request went to a thread's dialog and the window was
            // never created.
            if (mWaitingRequest == null) {
                return;
            }
            mWaitingRequest.removeRequest(pRequest);
        }
    }

    /**
     * Each thread sees only its own dialog; ApiAction.run sets it for the length of doApiAction
     * and clears it afterwards.
     */
    static final ThreadLocal<WaitOrCancelDialog> WAIT = new ThreadLocal<WaitOrCancelDialog>();
    public static void setWaitDialog(WaitOrCancelDialog pDlg) {
        WAIT.set(pDlg);
    }
    static WaitOrCancelDialog getWaitDialog() {
        return WAIT.get();
    }

}
