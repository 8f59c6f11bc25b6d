package remote;

import java.util.EventListener;
import java.util.EventObject;

public interface IConnector
{
    /**
     * Add listener for connection events.
     *
     * @see #removeConnectorListener(ConnectorListener)
     */
    void addConnectorListener(ConnectorListener pListener);

    /**
     * Call this method to cancel a connection while it is being established.
     * It is slightly different than just {@link Connector#disconnect(String)} call because
     * it does not fire {@link ConnectorListener#connectionDisconnected(ConnectorEvent)} event.
     */
    void cancel();

    String getOwner();

    RemoteHost getRemoteHost();

    boolean isCanceled();

    boolean isConnected();

    void removeConnectorListener(ConnectorListener pListener);

    /**
     * Connector inherits this from Thread, so each instance can be started only once.
     */
    void start();

    public static class ConnectorEvent extends EventObject
    {
        public enum Type
        {
            CANCELED, DISCONNECTED, ESTABLISHED, FAILED, STARTING
        }

        /**
         * Null unless set. Connector sets it only for DISCONNECTED and FAILED events, and it may
         * still be null there.
         */
        private String mError;
        private final Type mType;

        /**
         * Package-private, so the source is always a Connector; getSource() exposes it as
         * IConnector.
         */
        ConnectorEvent(Type pType, Connector pSource)
        {
            super(pSource);
            mType = pType;
        }

        public String getError()
        {
            return mError;
        }

        @Override
        public IConnector getSource()
        {
            return (IConnector)super.getSource();
        }

        public Type getType()
        {
            return mType;
        }

        public void setError(String error)
        {
            mError = error;
        }
    }

    public interface ConnectorListener extends EventListener
    {
        void connectionCanceled(ConnectorEvent pEvent);

        void connectionDisconnected(ConnectorEvent pEvent);

        void connectionEstablished(ConnectorEvent pEvent);

        void connectionFailed(ConnectorEvent pEvent);

        /**
         * Called when a login event occurs while connecting.
         *
         * @see IRemoteHost.LoginObserver
         */
        void connectionLogin(IRemoteHost.LoginEvent pLoginEvent);

        void connectionStarting(ConnectorEvent pEvent);
    }
}
