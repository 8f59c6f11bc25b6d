/*
 * Session factory that substitutes Xfer sessions for file transfers and defers every other case to
 * the default factory.
 */
package xfer;

import solrafen.faspmanager.DefaultSessionFactory;
import solrafen.faspmanager.FileTransferJobOrder;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.JobOrder;
import solrafen.faspmanager.Session;

public class XferSessionFactory extends DefaultSessionFactory {

	@Override
	public Session createSession(Class<?> sessionType) {
		if (sessionType == FileTransferSession.class) {
			return new Xfer();
		}
		return super.createSession(sessionType);
	}

	@Override
	public Session createSession(JobOrder order) {
		if (!(order instanceof FileTransferJobOrder)) {
			return super.createSession(order);
		}
		// Any FileTransferJobOrder is cast to XferJobOrder, so passing another subclass throws
		// ClassCastException.
		Xfer xfer = new Xfer((XferJobOrder)order);
		return xfer;
	}

}
