package remote;

import solrafen.frameworks.util.MiscUtils;

import java.io.File;
import java.util.EventListener;
import java.util.EventObject;

public interface IRemoteHost
{
    /**
     * Add a listener on a remote host object for remote events such as:<dl>
     * <dt>Connection Error</dt><dd>Sent when a remote error occurs relating to connectivity</dd>
     * <dt>Command Client Error</dt><dd>Sent when the internal command client has noticed an error</dd>
     * <dt>Drives Changed</dt><dd>Sent when the remote drives changed</dd>
     * </dl>
     *
     * @see #removeRemoteHostListener(RemoteHostListener)
     */
    void addRemoteHostListener(RemoteHostListener pListener);

    Exception getLastException();

    MiscUtils.Os getOs();

    boolean isBusy();

    boolean isWindows();

    /** @see #addRemoteHostListener(RemoteHostListener) */
    void removeRemoteHostListener(RemoteHostListener pListener);

    public interface AuthProvider
    {
        public String getUser();

        String getPass();

        boolean isPublicKeyAuth();

        boolean isRememberLogin();

        boolean maybePromptForPassphrase();

        boolean promptPassword();

        String getIdentity();

        /** @return path to the key file.
         * @see #getIdentity() */
        String getKeyFilePath();

        /**
         * @return null if it is possible to connect, or error message explaining the problem.
         */
        String getCriticalError();

        /**
         * Called before actual connection is established, normally it is where a password prompt appears.
         *
         * @return true if it is OK to proceed with the connection.
         * If the call returns false then connection procedure should be stopped.
         * @throws Exception if unable to validate credentials.
         */
        boolean validateCredentials(LoginObserver pObs)
            throws Exception;
    }

    public static abstract class BaseAuthProvider implements AuthProvider
    {
        @Override
        public boolean validateCredentials(LoginObserver pObs)
            throws Exception
        {
            // getUser() must not return null; an empty user name triggers the prompt.
            if (getUser().length() == 0)
            {
                // A cancel returns false without prompting.
                if (pObs != null && pObs.isCanceled())
                    return false;

                boolean result = promptPassword();

                // Notify the observer about the successful login.
                if (result && pObs != null)
                    pObs.handleLoginEvent(new LoginEvent(this, true));

                return result;
            }

            // A non-empty user name is accepted without prompting.
            return true;
        }

        @Override
        public String getCriticalError()
        {
            // Only public key authentication is checked, by the existence of the key file.
            // Password authentication never reports a critical error here.
            if (isPublicKeyAuth())
            {
                if (!new File(getKeyFilePath()).exists())
                    return Messages.getMessage("Connector.key-file-not-found.error", getKeyFilePath());
            }
            return null;
        }
    }

    public static abstract class ConnectError
    {
        protected String mMsg = "Unknown error";
        protected ConnectErrorE mType = ConnectErrorE.UNKNOWN;

        /**
         * The base ignores the exception. Subclasses fill mMsg and mType, otherwise they stay
         * "Unknown error" and UNKNOWN.
         */
        protected ConnectError(Exception e)
        {
        }

        public String getMsg()
        {
            return mMsg;
        }

        public ConnectErrorE getType()
        {
            return mType;
        }
    }

    public enum ConnectErrorE
    {
        /** Authentication failed. */
        AUTH_FAIL("Connector.auth-failed.error"),

        /** A network error occurred (end of stream). */
        NETWORK("Connector.connection.end-of-stream.error"),

        /** No route by TCP available. */
        NO_ROUTE("Connector.connection.no-route-to-host.error"),

        /** A refused TCP connection. */
        REFUSED("Connector.connection.refused.error"),

        /** A configuration error identified by the server. */
        SERVER_CONFIG("Connector.server.configuration.error"),

        /** A TCP connection timeout occurred, server may be unreachable. */
        TIMEOUT("Connector.connection.timed-out.error"),

        /** Timed out - a timeout occurred. */
        TIMEDOUT("Connector.connection.timed-out.simple.error"),

        /** An unknown error occurred. */
        UNKNOWN(""),

        /** An unknown host. */
        UNKNOWN_HOST("Connector.host.unknown-address.error"),

        /** Configuration of user account or remote resources is incorrect. */
        USER_CONFIG("Connector.server.user-configuration.error"),

        /** Configuration of Proxy. */
        PROXY_CONFIG("Connector.proxy.configuration.error");

        private final String mMessageKey; // Bundle key for the message, or empty string if there is none.

        ConnectErrorE(String pMessageKey)
        {
            mMessageKey = pMessageKey;
        }

        public String getMessage()
        {
            // A null or empty key skips the bundle lookup, as for UNKNOWN.
            return mMessageKey == null || mMessageKey.length() == 0 ? "" : Messages.getString(mMessageKey);
        }

        public String getMessage(String... pParams)
        {
            // The cast passes the parameters as separate format arguments rather than as one array
            // argument.
            return mMessageKey == null || mMessageKey.length() == 0 ? "" : Messages.getMessage(mMessageKey, (Object[])pParams);
        }
    }

    public static class LoginEvent extends EventObject
    {
        private final boolean mLoginEntered;

        public LoginEvent(AuthProvider source, boolean pLoginEntered)
        {
            super(source);
            mLoginEntered = pLoginEntered;
        }

        @Override
        public AuthProvider getSource()
        {
            return (AuthProvider)super.getSource();
        }

        public boolean hasLoggedIn()
        {
            return mLoginEntered;
        }
    }

    public static class RemoteHostEvent extends EventObject
    {
        public Exception getException()
        {
            return mException;
        }

        @Override
        public IRemoteHost getSource()
        {
            return (IRemoteHost)super.getSource();
        }

        private static final long serialVersionUID = -1949787878952536092L;
        private final Exception mException;

        /**
         * The exception may be null. Connector then disconnects without an error message.
         */
        RemoteHostEvent(RemoteHost source, Exception pEx)
        {
            super(source);
            mException = pEx;
        }
    }

    public static interface RemoteHostListener extends EventListener
    {
        /** Sent when the internal command client has noticed an error. */
        void remoteHostCmdClientError(RemoteHostEvent pEvent);

        /** Sent when a remote error occurs relating to connectivity. */
        void remoteHostConnectionError(RemoteHostEvent pEvent);

        /** Sent when the remote drives changed. */
        void remoteHostDrivesChanged(RemoteHostEvent pEvent);
    }

    public interface LoginObserver
    {
        void handleLoginEvent(LoginEvent pLoginEvent);

        /**
         * Lets a provider stop before prompting once the connection has been cancelled.
         */
        boolean isCanceled();
    }
}
