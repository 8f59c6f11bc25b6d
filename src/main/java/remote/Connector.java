package remote;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calsalor.Context;

/**
 * Establishes a connection with a server.<br>
 * This thread allows a user interface object (via fireXXX methods) to track the progress of the connection.<br>
 * Listeners are kept by a strong reference in the listener list.
 */
public class Connector extends Thread implements IConnector
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Connector.class);

    /**
     * Shared by every Connector. It is read only in run(), after the first connect attempt fails,
     * so a change affects connectors whose attempt has not yet failed.
     */
    private static boolean sEnableSshFallbackPort = true;

    /**
     * If connecting on port 33001 fails with a timeout or a refused connection,
     * the connection is tried again on SSH port 22.
     *
     * @return true if SSH connection should be retried.
     */
    public static boolean isEnableSshFallbackPort()
    {
        return sEnableSshFallbackPort;
    }

    /**
     * @see #isEnableSshFallbackPort()
     */
    public static void setEnableSshFallbackPort(boolean pEnableSshFallbackPort)
    {
        Connector.sEnableSshFallbackPort = pEnableSshFallbackPort;
    }

    /**
     * Listeners are stored strongly, so a listener stays reachable until removeConnectorListener()
     * is called.
     */
    private final EventListenerList listenerList = new EventListenerList();
    private String mOwner = "";
    private final RemoteHost mRemoteHost;
    /**
     * Kept in a field so that disconnect() can unregister the same instance it registered in the
     * constructor.
     */
    private final IRemoteHost.RemoteHostListener mRemoteHostListener;

    /**
     * @param pRemoteHost remote host to establish connection.
     */
    public Connector(RemoteHost pRemoteHost)
    {
        mRemoteHost = pRemoteHost;
        // getHostString() reads mRemoteHost, so the host must be assigned before the thread is
        // named, e.g. "Connector thread to u@h:33001".
        setName("Connector thread to " + getHostString());

        // Only connection errors are acted on; they end in disconnect() with the exception
        // message. Command client and drive events are ignored.
        mRemoteHostListener = new IRemoteHost.RemoteHostListener()
        {
            @Override
            public void remoteHostCmdClientError(IRemoteHost.RemoteHostEvent e)
            {
            }

            @Override
            public void remoteHostConnectionError(IRemoteHost.RemoteHostEvent e)
            {
                Connector.this.handleConnectionError(e);
            }

            @Override
            public void remoteHostDrivesChanged(IRemoteHost.RemoteHostEvent e)
            {
            }
        };
        // The listener is active from construction, before start(). Only disconnect() removes it.
        getRemoteHost().addRemoteHostListener(mRemoteHostListener);
    }

    /**
     * Add listener for connection events.
     *
     * @see #removeConnectorListener(ConnectorListener)
     */
    @Override
    public void addConnectorListener(ConnectorListener pListener)
    {
        listenerList.add(ConnectorListener.class, pListener);
    }

    /**
     * Call this method to cancel a connection while it is being established.
     * It is slightly different than just {@link #disconnect(String)} call because
     * it does not fire {@link ConnectorListener#connectionDisconnected(ConnectorEvent)} event.
     */
    @Override
    public synchronized void cancel()
    {
        // The flag is set before anything else. run() checks it after connecting, and disconnect()
        // checks it to suppress the disconnected event.
        getRemoteHost().setCanceled(true);

        LOGGER.debug("Cancel requested for connection to " + getHostString());

        // When no connection is open yet, run() sees the canceled flag and reacts to it once
        // connect returns.
        if (isConnected())
        {
            disconnect(null);
        }

        LOGGER.debug("Connection to " + getHostString() + " canceled");
        fireConnectionCanceled();
    }

    /**
     * Terminate the connection.
     *
     * @param error error message why connection was closed.
     */
    public synchronized void disconnect(String error)
    {
        // This method is synchronized with cancel(), which calls it while holding the same lock.
        try
        {
            // disconnect if connected (and fire disconnect event)
            if (isConnected())
            {
                // The flag is cleared before teardown. A connection error raised during teardown
                // re-enters disconnect() through handleConnectionError() and takes the else
                // branch, so no second disconnected event is fired.
                getRemoteHost().setConnected(false); // make sure setting flag goes first!
                getRemoteHost().disconnect();
                // disconnect(null) and a cancelled connection are both silent: no disconnected
                // event is fired.
                LOGGER.info("Disconnected from " + getHostString() + (isCanceled() ? " (cancel requested)" : ""));

                // no event if there is no error or the user cancelled
                if (error != null && !isCanceled())
                {
                    fireConnectionDisconnected(error);
                }
            }
            else
            {
                // still disconnect to release resources
                getRemoteHost().disconnect();
                LOGGER.info("Already disconnected from " + getHostString());
            }
        }
        finally
        {
            // This runs on every path, even if the remote disconnect throws. Nothing re-registers
            // the listener, so later connection errors no longer reach this connector.
            getRemoteHost().removeRemoteHostListener(mRemoteHostListener);
        }
    }

    /**
     * EventListenerList keeps class/listener pairs in one flat array, hence the step of 2 from
     * length-2. With two listeners the array has length 4 and i takes 2 then 0, so the last one
     * added is notified first. The event bus gets the event only after every direct listener has
     * returned. Listeners may receive more than one canceled event per run.
     */
    protected void fireConnectionCanceled()
    {
        ConnectorEvent e = new ConnectorEvent(ConnectorEvent.Type.CANCELED, this);
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying their interest.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ConnectorListener.class)
            {
                ((ConnectorListener)listeners[i + 1]).connectionCanceled(e);
            }
        }

        Context.getEventBus().post(e);
    }

    protected void fireConnectionDisconnected(String error)
    {
        ConnectorEvent e = new ConnectorEvent(ConnectorEvent.Type.DISCONNECTED, this);
        e.setError(error);
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying their interest.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ConnectorListener.class)
            {
                ((ConnectorListener)listeners[i + 1]).connectionDisconnected(e);
            }
        }

        Context.getEventBus().post(e);
    }

    protected void fireConnectionEstablished()
    {
        ConnectorEvent e = new ConnectorEvent(ConnectorEvent.Type.ESTABLISHED, this);
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying their interest.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ConnectorListener.class)
            {
                ((ConnectorListener)listeners[i + 1]).connectionEstablished(e);
            }
        }

        Context.getEventBus().post(e);
    }

    protected void fireConnectionFailed(String error)
    {
        ConnectorEvent e = new ConnectorEvent(ConnectorEvent.Type.FAILED, this);
        e.setError(error);
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying their interest.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ConnectorListener.class)
            {
                ((ConnectorListener)listeners[i + 1]).connectionFailed(e);
            }
        }

        Context.getEventBus().post(e);
    }

    /**
     * Login events go only to direct listeners and are never posted to the event bus.
     */
    protected void fireConnectionLogin(IRemoteHost.LoginEvent e)
    {
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying their interest.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ConnectorListener.class)
            {
                ((ConnectorListener)listeners[i + 1]).connectionLogin(e);
            }
        }
    }

    protected void fireConnectionStarting()
    {
        ConnectorEvent e = new ConnectorEvent(ConnectorEvent.Type.STARTING, this);
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying their interest.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ConnectorListener.class)
            {
                ((ConnectorListener)listeners[i + 1]).connectionStarting(e);
            }
        }

        Context.getEventBus().post(e);
    }

    public String getHost()
    {
        return getRemoteHost().getHost();
    }

    private String getHostString()
    {
        // A null or empty user is omitted: "u@h:22" with a user, "h:22" without.
        String user = getUser();
        if (user != null && user.length() != 0)
        {
            user += '@';
        }
        else
        {
            user = "";
        }
        return user + getHost() + ':' + getPort();
    }

    @Override
    public String getOwner()
    {
        return mOwner;
    }

    public String getPassword()
    {
        return getRemoteHost().getAuthProvider().getPass();
    }

    public int getPort()
    {
        return getRemoteHost().getPort();
    }

    @Override
    public RemoteHost getRemoteHost()
    {
        return mRemoteHost;
    }

    public String getUser()
    {
        return getRemoteHost().getAuthProvider().getUser();
    }

    private void handleConnectionError(IRemoteHost.RemoteHostEvent e)
    {
        // An event without an exception becomes disconnect(null), which fires no event.
        disconnect(e.getException() == null ? null : e.getException().getLocalizedMessage());
    }

    /**
     * Listeners see the login event before a login that was not entered triggers cancel().
     */
    protected void handleLoginEvent(IRemoteHost.LoginEvent pLoginEvent)
    {
        fireConnectionLogin(pLoginEvent);
        if (!pLoginEvent.hasLoggedIn())
        {
            cancel();
        }
    }

    @Override
    public boolean isCanceled()
    {
        return getRemoteHost().isCanceled();
    }

    @Override
    public boolean isConnected()
    {
        return getRemoteHost().isConnected();
    }

    @Override
    public void removeConnectorListener(ConnectorListener pListener)
    {
        listenerList.remove(ConnectorListener.class, pListener);
    }

    @Override
    public void run()
    {
        // The flags live on the RemoteHost, not on this thread. Resetting the cancel flag keeps a
        // cancel from an earlier run from aborting this one.
        getRemoteHost().setCanceled(false);

        IRemoteHost.AuthProvider authProvider = getRemoteHost().getAuthProvider();

        // log a "marker" in the log to make it easy to see what was done in case of errors
        if (LOGGER.isDebugEnabled()) {
            String log = "Starting connector: host=" + getHostString() + ", authentication=" +
                    (authProvider.isPublicKeyAuth() ? "public key, identity=" + authProvider.getIdentity() : "password");
            try {
                // InetAddress.getByName may block on name resolution. It runs only when debug
                // logging is enabled.
                String hostAddress = InetAddress.getByName(getHost()).getHostAddress();
                log += ", host address: " + hostAddress;
            } catch (UnknownHostException e) {
                log += ", host address couldn't be resolved";
            }
            LOGGER.debug(log);
        }

        fireConnectionStarting();

        // An already connected host gets STARTING and then ESTABLISHED, with no credential check.
        if (isConnected()) // maybe we are already connected?
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Already connected");
            }

            fireConnectionEstablished();
            return;
        }

        // This checks before any prompt appears, for example a key file that does not exist.
        String error = authProvider.getCriticalError();
        if (error != null)
        {
            fireConnectionFailed(error);
            return;
        }

        // create observer to sniff the login events while the credentials are validated and the connection is made

        IRemoteHost.LoginObserver thisObs = new IRemoteHost.LoginObserver()
        {
            @Override
            public void handleLoginEvent(IRemoteHost.LoginEvent pLoginEvent)
            {
                Connector.this.handleLoginEvent(pLoginEvent);
            }

            @Override
            public boolean isCanceled()
            {
                return Connector.this.isCanceled();
            }
        };

        try
        {
            // Validate credentials. This will prompt dialog if needed
            if (!authProvider.validateCredentials(thisObs))
            {
                LOGGER.warn("Auth provider did not validate credentials.");

                // User did cancel
                handleLoginEvent(new IRemoteHost.LoginEvent(authProvider, false));
                // handleLoginEvent(false) above has already called cancel(), which fired one
                // canceled event. This fires another.
                fireConnectionCanceled();
                return;
            }
        }
        catch (Exception e)
        {
            // Validation exceptions are mapped to a connect error so that listeners get a message,
            // not the exception.
            IRemoteHost.ConnectError ce = getRemoteHost().createConnectError(e);
            LOGGER.error("Failed to validate credentials: " + ce.getMsg());
            fireConnectionFailed(ce.getMsg());
            return;
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Establishing connection to " + getHostString() + "...");
        }

        // the main part: connect to the remote host

        Exception ex = null;
        try
        {
            getRemoteHost().connect(thisObs);
        }
        catch (Exception e)
        {
            ex = e;
            // log the most relevant parts of the exception
            String detail = "";
            if (e.getCause() != null)
            {
                detail = e.getCause().getMessage();
                // The cause is appended as ", caused by: <class>" or ", caused by: <class>:
                // <message>".
                detail = ", caused by: " + e.getCause().getClass().getName() + (detail == null ? "" : ": " + detail);
            }
            LOGGER.info("connect() failed: " + e.getLocalizedMessage() + detail);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Failed to connect - exception: " + e + ", with class: " + e.getClass(), e);
            }
        }

        if (ex != null)
        {
            // Cancellation takes precedence: an attempt aborted by cancel() reports canceled, not
            // failed.
            if (isCanceled())
            {
                fireConnectionCanceled();
                return;
            }

            IRemoteHost.ConnectError ce = getRemoteHost().createConnectError(ex);
            // The fallback applies only from port 33001 and only for TIMEOUT or REFUSED. TIMEDOUT
            // and every other type fail directly.
            if (isEnableSshFallbackPort() && getRemoteHost().getPort() == 33001
                && (ce.getType() == IRemoteHost.ConnectErrorE.TIMEOUT
                    || ce.getType() == IRemoteHost.ConnectErrorE.REFUSED))
            {
                LOGGER.warn("Failed to connect: " + ce.getMsg());
                LOGGER.info("Trying to connect again on port 22");

                // try again with port 22
                try
                {
                    // The port change stays on the RemoteHost even if the retry fails, so later
                    // host strings and connections use 22. STARTING is fired again so that
                    // listeners see the second attempt.
                    getRemoteHost().setPort(22);
                    fireConnectionStarting();

                    getRemoteHost().connect(thisObs);
                    // Both are cleared so that the check below falls through to the success path.
                    ex = null; // error is resolved
                    ce = null;
                }
                catch (Exception e)
                {
                    // If the retry fails without a cancel, the reported error is still the one
                    // from port 33001.
                    LOGGER.info("connect() failed: " + e.getLocalizedMessage());
                    if (isCanceled())
                    {
                        fireConnectionCanceled();
                        return;
                    }
                }
            }

            // error still unresolved? show it in log first
            if (ce != null)
            {
                LOGGER.error("Failed to connect: " + ce.getMsg());
                fireConnectionFailed(ce.getMsg());
                return;
            }
        }

        // finalize authentication
        if (isCanceled())
        {
            // make sure we don't set connected flags (and call listeners for disconnect functions)
            disconnect(null);
        }
        else
        {
            LOGGER.info("Connected to " + getHostString() + " successfully");
            // The flag is set before the event so that listeners calling isConnected() see true.
            getRemoteHost().setConnected(true); // make sure setting flag goes first!
            fireConnectionEstablished();
        }
    }

    public void setOwner(String pOwner)
    {
        mOwner = pOwner;
    }
}
