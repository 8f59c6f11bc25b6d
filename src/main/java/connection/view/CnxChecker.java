/*
 * Tests whether a Peer can be reached, in two ways. performTestAccess may ask for a key
 * passphrase, then runs BasicConnector.canSshConnect on a worker thread while a WaitOrCancelDialog
 * shows progress. It may retry on port 22, reports the outcome in the dialog on the Swing thread,
 * and stores the access status on the peer before firing the optional refresh action.
 * performConnectorTestAccess instead builds a RemoteHost and lets a Connector report events to
 * ConnectorCheckerListener, which drives its own dialog and copies multichunk support onto the
 * peer.
 */
package connection.view;

import solrafen.frameworks.ui.view.ViewUtils;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import connection.CxnUtils;
import connection.Peer;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.AsCmdHost;
import remote.Connector;
import remote.IConnector;
import remote.IRemoteHost;
import remote.RemoteHost;

import view.PassphraseDialog;
import view.WaitOrCancelDialog;

/**
 * Performs connection checks on the associated peer.
 * 
 */
class CnxChecker {

	/**
	 * Handles events from one Connector. connectionStarting shows the dialog through invokeLater;
	 * the other callbacks update the dialog directly.
	 */
	private class ConnectorCheckerListener implements IConnector.ConnectorListener {
		private final Connector mConnector;

		private final WaitOrCancelDialog mDialog;

		public ConnectorCheckerListener(Connector pConnector) {
			mConnector = pConnector;

			// The dialog is built here but stays hidden until connectionStarting. Its cancel
			// action forwards to mConnector.cancel(), which leads to connectionCanceled hiding it.
			mDialog = new WaitOrCancelDialog(mTopLevelAncestor, Messages
					.getString("CnxChecker.host.connection.test.title"), //$NON-NLS-1$
					Messages.getString("CnxChecker.host.connection.test.message"), //$NON-NLS-1$
					new AbstractAction() {
						public void actionPerformed(ActionEvent pE) {
							mConnector.cancel();
						}
					});
		}

		public void connectionCanceled(IConnector.ConnectorEvent e) {
			mDialog.setVisible(false);
		}

		public void connectionDisconnected(IConnector.ConnectorEvent e) {
		}

		public void connectionEstablished(IConnector.ConnectorEvent e) {
			mDialog.setMessages(null, Messages
					.getMessage("CnxChecker.host.access-status.ACCESSED"), //$NON-NLS-1$
					Messages.getString("close")); //$NON-NLS-1$

			// Only reachability is being tested, so the connection is dropped as soon as it is
			// established.
			mConnector.disconnect(null);

			// Leaves the success message visible for timeOutCloseDialogOnSuccess (2000 ms), then
			// hides the dialog.
			Timer timeOutHide = new Timer(timeOutCloseDialogOnSuccess,
					new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent arg0) {
							mDialog.setVisible(false);
						}

					});
			// Without this the timer would call setVisible(false) again every 2000 ms.
			timeOutHide.setRepeats(false);
			timeOutHide.start();

			mPeer.setMultichunkSupported(mConnector.getRemoteHost()
					.isMultichunkSupported());
		}

		/**
		 * On failure the dialog stays open with the error text and a close button, so the user
		 * must dismiss it.
		 */
		public void connectionFailed(IConnector.ConnectorEvent e) {
			mDialog.setMessages(JOptionPane.ERROR_MESSAGE, e.getError(),
					Messages.getString("close")); //$NON-NLS-1$
			mConnector.disconnect(null);
		}

		public void connectionLogin(IRemoteHost.LoginEvent e) {
		}

		public void connectionStarting(IConnector.ConnectorEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					mDialog.setVisible(true);
				}
			});
		}

	}

	/**
	 * Abstraction over an SSH reachability check. pConnTimeOut is in seconds; BasicConnector
	 * multiplies it by 1000.
	 */
	public static interface InstanceConnector {
		boolean canSshConnect(String pHost, int pPort, String pUser,
				String pPassword, String pPrivateKeyPath, int pConnTimeOut)
				throws Exception;
	}

	/**
	 * mWasConnected is set on success and never cleared, and mFailure keeps the last caught
	 * exception. Both therefore describe all calls made so far on the same instance.
	 */
	public static class BasicConnector implements InstanceConnector {

		private final String mPassPhrase;

		private String mPassword;

		private final boolean mUseAsCmd;

		private boolean mWasConnected;

		private Exception mFailure;

		public BasicConnector() {
			this(null, false);
		}

		public BasicConnector(String pPassPhrase, boolean pUseAsCmd) {
			mPassPhrase = pPassPhrase;
			mUseAsCmd = pUseAsCmd;
		}

		public boolean wasSshConnected() {
			return mWasConnected;
		}

		public Exception getConnectionFailure() {
			return mFailure;
		}

		/**
		 * Loops because InputStream.read may return fewer bytes than asked. For example, with pLen
		 * 5, reads of 3 and then 2 bytes give a buffer of 5. If the stream ends first, it returns
		 * null rather than a short buffer.
		 */
		private ByteBuffer readFully(InputStream pIn, int pLen)
				throws IOException {
			int count = 0;
			byte result[] = new byte[pLen];
			int read;
			while (count < pLen) {
				read = pIn.read(result, count, pLen - count);
				if (read < 0) {
					break;
				}
				count += read;
			}
			if (count < pLen) {
				return null; // stream ended early
			}
			return ByteBuffer.wrap(result);
		}

		/**
		 * Supplies the stored credentials to the session and accepts every
		 * prompt.
		 */
		protected UserInfo getUserInfo() {
			return new UserInfo() {
				public String getPassphrase() {
					return mPassPhrase;
				}

				public String getPassword() {
					// Reads mPassword when JSch asks for it, so it returns whatever the latest
					// canSshConnect call stored.
					return mPassword;
				}

				public boolean promptYesNo(String str) {
					return true;
				}

				public boolean promptPassphrase(String str) {
					return true;
				}

				public boolean promptPassword(String str) {
					return true;
				}

				public void showMessage(String str) {
				}
			};
		}

		public boolean canSshConnect(String pHost, int pPort, String pUser,
				String pPassword, String pPrivateKeyPath, int pConnTimeOut)
				throws JSchException {
			if (sLog.isInfoEnabled()) {
				sLog.info("Attempting to ssh connect - Host: " + pHost
						+ ", port: " + pPort + ", user: " + pUser
						+ ", private-key: " + pPrivateKeyPath);
			}

			// A fresh JSch per call keeps identities added by earlier calls from piling up.
			JSch mJsch = new JSch();

			if (pPrivateKeyPath != null) {
				try {
					mJsch.addIdentity(pPrivateKeyPath);
				} catch (JSchException e) {
					// Key loading runs before the try block, so an unreadable key is thrown to the
					// caller instead of being turned into a false result.
					throw new JSchException(Messages
							.getString("CnxChecker.host.connection.invalid-key"), e); //$NON-NLS-1$
				}
			}
			// Must be set before connect, because the UserInfo supplies it during authentication.
			mPassword = pPassword;
			Session session = mJsch.getSession(pUser, pHost, pPort);
			try {
				session.setUserInfo(getUserInfo());
				long startTime = System.currentTimeMillis();
				// Every attempt gets only the time left in the budget. With pConnTimeOut 10 the
				// budget is 10000 ms; if the first attempt times out after 4000 ms, the next gets
				// about 6000 ms. Only errors whose message contains "timed out" are retried, and
				// only while the budget lasts; any other error is rethrown at once.
				int connectTimeout_ms = pConnTimeOut * 1000;
				while (true) {
					try {
						// remaining time of the overall connection timeout
						session.setTimeout(connectTimeout_ms
								- (int) (System.currentTimeMillis() - startTime));
						session.connect();
						break;
					} catch (JSchException e) {
						if ((System.currentTimeMillis() - startTime) > connectTimeout_ms
								|| !e.getMessage().contains("timed out")) {
							throw e;
						}
					}
				}
				// In ascmd mode it also runs "ascmd" and reads a 5-byte header. It skips the first
				// byte and reads a big-endian int, which becomes the number of bytes to read next.
				// If the header bytes are 0,0,0,0,12, for example, 12 more bytes are read.
				if (mUseAsCmd) {
					ChannelExec channelExec = (ChannelExec) session//
							.openChannel("exec");
					channelExec.setCommand("ascmd");
					InputStream is = channelExec.getInputStream();
					channelExec.connect();
					ByteBuffer buf = readFully(is, 5);
					buf.position(1);
					int version = buf.getInt();
					buf = readFully(is, version);
				}
				if (sLog.isInfoEnabled()) {
					sLog.info("Connected to Host: " + pHost + ", port: "
							+ pPort + ", user: " + pUser);
				}
				// Set only after the login, and the ascmd exchange if requested, have both
				// succeeded.
				mWasConnected = true;
				return true;
			} catch (Exception e) {
				sLog.error("Error while connecting: " + e, e);
				mFailure = e;
				return false;
			} finally {
				// Runs on success too, so the check never leaves a session open.
				if (session != null) {
					session.disconnect();
				}
			}
		}
	}

	private static final Logger sLog = LoggerFactory
			.getLogger(CnxChecker.class);

	private final Peer mPeer;

	private final Window mTopLevelAncestor;

	/**
	 * May be null; checked before use at the end of performTestAccess.
	 */
	private final Action mRefreshAction;

	/**
	 * Milliseconds. The connector path uses it as its timer delay, and the worker thread sleeps
	 * this long on both success and failure.
	 */
	private static final int timeOutCloseDialogOnSuccess = 2000;

	CnxChecker(Peer pPeer, Window pTopLevelAncestor, Action pRefreshAction) {
		super();
		mPeer = pPeer;
		mTopLevelAncestor = pTopLevelAncestor;
		mRefreshAction = pRefreshAction;
	}

	/**
	 * Returns null when the key pair cannot be set, after showing the error, or when the user
	 * dismisses the dialog. The caller treats null as a cancel.
	 */
	private String promptPassphrase() {
		PassphraseDialog pwdDlg = PassphraseDialog
				.getInstance(mTopLevelAncestor, null);
		try {
			pwdDlg.setKeyPair(mPeer.getKeyPair());
		} catch (Exception e) {
			ViewUtils.logAndShowError(sLog, mTopLevelAncestor, Messages
					.getMessage(
							"CnxChecker.host.connection.key-access.error", //$NON-NLS-1$
							e.getLocalizedMessage()), e);
			return null;
		}
		pwdDlg.setTitle(Messages
				.getMessage(
						"CnxChecker.host.connection.passphrase-dialog.title",//$NON-NLS-1$
						mPeer.getDisplayName(),
						PassphraseDialog.DEFAULT_TITLE));
		if (!pwdDlg.showDialog()) {
			return null;
		}
		return pwdDlg.getPassphrase();
	}

	/**
	 * Performs a synchronous connection test and updates the UI accordingly.
	 * 
	 * @param pCloseOnSuccess
	 *            whether or not to close the status dialog at the end if
	 *            successful.
	 * @param pCloseOnFailure
	 *            whether or not to close the status dialog at the end if
	 *            unsuccessful.
	 */

	void performTestAccess(final boolean pCloseOnSuccess,
			final boolean pCloseOnFailure) {
		String passPhrase = null;
		// Checks run in order: no peer, then a missing key pair for public-key auth, then a
		// passphrase for an encrypted key. Each can end the test before any dialog appears.
		if (mPeer == null) {
			return;
		}
		if (mPeer.isPublicKeyAuth()) {
			if (mPeer.getKeyPair() == null) {
				JOptionPane
						.showMessageDialog(
								mTopLevelAncestor,
								Messages.getString("CnxChecker.host.connection.key-required.error"), //$NON-NLS-1$
								Messages.getString("error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
				return;
			}

			if (mPeer.getKeyPair().isEncrypted()) {
				passPhrase = promptPassphrase();
				if (passPhrase == null) { // Encrypted yet no passphrase => cancel case
					return;
				}
			}
		}

		final WaitOrCancelDialog dialog = new WaitOrCancelDialog(
				mTopLevelAncestor,
				Messages.getString("CnxChecker.host.connection.test.title"), //$NON-NLS-1$
				Messages.getString("CnxChecker.host.connection.test.message"), //$NON-NLS-1$
				null);

		// useAsCmd is false, so this path checks only the SSH login.
		final CnxChecker.BasicConnector bam = new CnxChecker.BasicConnector(
				passPhrase, false);

		Runnable r = new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Switches the dialog button to "cancel" once the worker is running.
						dialog.setMessages(null, null, Messages
								.getString("cancel")); //$NON-NLS-1$
					}
				});
				boolean result = false;
				String err = null;
				try {
					// With public-key auth the key file path is passed and the password is empty.
					// Otherwise no key is used and the peer's password is sent.
					String keyPath = mPeer.isPublicKeyAuth()
							&& (mPeer.getKeyPair() != null)
							? mPeer.getKeyPair().getPrivateKeyFile()
									.getAbsolutePath()
							: null;
					String pass = mPeer.isPublicKeyAuth() ? ""//$NON-NLS-1$
							: mPeer.getPass();
					result = bam.canSshConnect(mPeer.getHost(),
							mPeer.getSshPort(), mPeer.getUser(), pass, keyPath,
							mPeer.getBrowseConnTimeoutS());
					// The fallback runs only when it is enabled, the configured port is 33001, and
					// a failure was recorded.
					if (!result && Connector.isEnableSshFallbackPort()
							&& mPeer.getSshPort() == 33001
							&& bam.getConnectionFailure() != null) {
						// retry on the standard SSH port when the configured one is unreachable
						IRemoteHost.ConnectError ce = new AsCmdHost.AsCmdConnectError(
								bam.getConnectionFailure(), mPeer.getHost(),
								mPeer.getBrowseConnTimeoutS());
						// Only timeout or refused errors lead to the retry, so an authentication
						// failure is not retried on port 22. If the retry succeeds, port 22 is
						// saved on the peer.
						if (ce.getType() == IRemoteHost.ConnectErrorE.TIMEOUT
								|| ce.getType() == IRemoteHost.ConnectErrorE.REFUSED) {
							result = bam.canSshConnect(mPeer.getHost(), 22,
									mPeer.getUser(), pass, keyPath,
									mPeer.getBrowseConnTimeoutS());
							if (result) {
								mPeer.setSshPort(22);
							}
						}
					}
				} catch (Exception e) { // catch everything
					String msg = "Test access to <" + mPeer.getHost() + ":" //$NON-NLS-1$
							+ mPeer.getSshPort() + "> failed: " + e; //$NON-NLS-1$
					if (sLog.isDebugEnabled()) {
						sLog.debug(msg, e);
					} else {
						sLog.info(msg);
						if (e.getCause() != null) {
							sLog.info("with cause: " + e.getCause());
						}
					}
					// Exceptions reaching here, such as an invalid key, provide the message shown
					// to the user directly.
					err = e.getMessage();
				} finally {
					final boolean wasOk = result;
					// With no exception message but a recorded failure, the text comes from
					// AsCmdConnectError.
					if (!wasOk && bam.getConnectionFailure() != null
							&& err == null) {
						AsCmdHost.AsCmdConnectError aserr = new AsCmdHost.AsCmdConnectError(
								bam.getConnectionFailure(), mPeer.getHost(),
								mPeer.getBrowseConnTimeoutS());
						err = aserr.getMsg();
					}
					final String serr = err;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Success shows the ACCESSED message with no button text. Failure adds
							// "close", and when error text exists the message is typed
							// ERROR_MESSAGE and uses the ".failure" key with that text.
							String btnText = wasOk ? null : Messages
									.getString("close");//$NON-NLS-1$
							final Peer.PeerAccessStatus status = wasOk ? Peer.PeerAccessStatus.ACCESSED
									: Peer.PeerAccessStatus.FAILED;
							String msg = null;
							Integer messageType = null;
							if (serr == null) {
								msg = Messages
										.getString("CnxChecker.host.access-status." //$NON-NLS-1$
												+ status.name());
							} else {
								messageType = JOptionPane.ERROR_MESSAGE;
								msg = Messages
										.getMessage(
												"CnxChecker.host.access-status." //$NON-NLS-1$
														+ status.name()
														+ ".failure", //$NON-NLS-1$
												serr);
							}
							dialog.setMessages(messageType, msg, btnText);
						}
					});
					try {// to give the user a chance to see the result
						Thread.sleep(timeOutCloseDialogOnSuccess);
					} catch (InterruptedException e) {
					}
					// The dialog is hidden only when the caller asked for it for this outcome;
					// otherwise it stays open for the user to close.
					if ((wasOk && pCloseOnSuccess)
							|| (!wasOk && pCloseOnFailure)) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								dialog.setVisible(false);
							}
						});
					}
				}
			}
		};

		// The worker starts before setVisible, so the test runs while the dialog is on screen.
		Thread t = new Thread(r, "srv-connector"); //$NON-NLS-1$
		t.start();
		dialog.setLocationRelativeTo(mTopLevelAncestor);
		dialog.setVisible(true);

		// Taken from bam once setVisible returns, not from the worker's local result.
		mPeer.setPeerAccessStatus(bam.wasSshConnected() ? Peer.PeerAccessStatus.ACCESSED
				: Peer.PeerAccessStatus.FAILED);
		if (mRefreshAction != null) {
			// Fired with command "peerAccessStatus" and this checker as source.
			mRefreshAction.actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, "peerAccessStatus")); //$NON-NLS-1$
		}
	}

	/**
	 * Does nothing when no RemoteHost can be built. The listener is added before start, so events
	 * raised once the connector starts reach it.
	 */
	void performConnectorTestAccess(boolean pAdminProxy) {
		RemoteHost host = CxnUtils.createRemoteHost(mPeer, pAdminProxy);
		if (host == null) {
			return;
		}

		final Connector connector = new Connector(host);
		connector.addConnectorListener(new ConnectorCheckerListener(connector));
		connector.start();
	}

}
