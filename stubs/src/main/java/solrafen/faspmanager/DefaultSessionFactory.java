/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

/**
 * Makes the sessions of the manager; subclasses may make their own session types.
 */
public class DefaultSessionFactory {

    /** A session of the given type, for a transfer not started from an order here. */
    public Session createSession(Class<?> pSessionType) {
        if (pSessionType == FileTransferSession.class) {
            return new FileTransferSession();
        }
        throw new IllegalArgumentException("No session of type " + pSessionType);
    }

    /** A session that carries out the order. */
    public Session createSession(JobOrder pOrder) {
        if (pOrder instanceof FileTransferJobOrder) {
            return new FileTransferSession(pOrder);
        }
        throw new IllegalArgumentException("No session for order " + pOrder);
    }
}
