/*
 * Supplies login credentials for a remote host by extending IRemoteHost.BaseAuthProvider. Static
 * factories build an instance from a user, password, optional account or title, or from a Peer's
 * browse settings, and the getters hand those values to the caller. When the credentials are
 * incomplete, validateCredentials opens a password dialog through PassDialogTask. For key-based
 * login, maybePromptForPassphrase opens a passphrase dialog instead. Both dialogs run on the Swing
 * event thread, block the caller until they close, and write their results back into the same
 * fields the getters read.
 */
package remote;

import solrafen.frameworks.ui.view.ViewUtils;

import connection.Peer;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import keys.KeyPair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.PassDialog;
import view.PassphraseDialog;

public class ScpPassListener extends IRemoteHost.BaseAuthProvider {

	/**
	 * Shows the password dialog and copies what the user entered back into the outer listener's
	 * fields; mOk records whether the dialog was confirmed.
	 */
	private class PassDialogTask {

		boolean mOk = false;
		private final boolean mShowRememberLogin;

		PassDialogTask(boolean pShowRememberLogin) {
			mShowRememberLogin = pShowRememberLogin;
		}

		/**
		 * Builds the dialog from the outer fields and reads back the user, password and remember
		 * flag, and the account only when mRequestAccount is set. On the event thread it runs
		 * directly, because invokeAndWait throws when called there; from any other thread,
		 * invokeAndWait blocks until the dialog closes. If invokeAndWait fails, the error is
		 * logged and mOk stays false, so promptPassword reports a cancel.
		 */
		public void run() {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					final PassDialog pwd = PassDialog.createInstance(ViewUtils.getActiveWindow(), mTitle, mRequestAccount);
					pwd.setUserLabel(mUserLabel);
					pwd.setPasswordLabel(mPasswordLabel);
					pwd.setRememberCheckVisible(mShowRememberLogin);
					pwd.setUserEditable(mUserEditable);
					// A null user is shown as an empty field; the account and password are passed
					// as they are.
					pwd.showDialog(mAccount, mUser == null ? "" : mUser, mPass, mRememberLogin); //$NON-NLS-1$
					mUser = pwd.getUser();
					mPass = pwd.getPassword();
					if (mRequestAccount) {
						mAccount = pwd.getAccount();
					}
					mRememberLogin = pwd.isRememberLogin();
					mOk = pwd.isOK();
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (Exception e) {
					LOGGER.error(e.getLocalizedMessage(), e);
				}
			}
		}

	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ScpPassListener.class);

	/**
	 * Account variant: it has no title, and the dialog also asks for an account and returns it.
	 */
	public static ScpPassListener createPassListener(String pAccount, String pUser, String pPassword) {
		ScpPassListener result = new ScpPassListener(null, pAccount, pUser, pPassword);
		result.mRequestAccount = true;
		return result;
	}

	/**
	 * The shorter overloads below all end here; createPassListener(user, pass) gives no title, a
	 * visible remember checkbox and a user field that cannot be edited.
	 */
	public static ScpPassListener createPassListener(String pTitle, String pUser, String pPassword, boolean pShowRememberLogin, boolean pEditableUser) {
		ScpPassListener result = new ScpPassListener(pTitle, pUser, pPassword);
		result.setShowRememberLogin(pShowRememberLogin);
		result.setUserEditable(pEditableUser);
		return result;
	}


	public static ScpPassListener createPassListener(String pUser, String pPassword, boolean pShowRememberLogin, boolean pEditableUser) {
		return createPassListener(null, pUser, pPassword, pShowRememberLogin, pEditableUser);
	}


	public static ScpPassListener createPassListener(String pUser, String pPassword, boolean pShowRememberLogin) {
		return createPassListener(pUser, pPassword, pShowRememberLogin, false);
	}

	public static ScpPassListener createPassListener(String pUser, String pPassword) {
		return createPassListener(pUser, pPassword, true);
	}

	/**
	 * For public-key login a key pair is required: without one it shows an error and returns null.
	 * With one, it asks for the passphrase (and for the user if that is blank) at once and returns
	 * null if that fails or is cancelled. Otherwise it uses the stored browse user and password,
	 * so callers must handle null.
	 */
	public static ScpPassListener createPassListener(Peer pPeer) {
		ScpPassListener result = null;
		if (pPeer.isBrowsePublicKeyAuth()) {
			if (pPeer.getBrowseKeyPair() == null) {
				JOptionPane.showMessageDialog(
						ViewUtils.getActiveWindow(),
						Messages.getString("ScpPassListener.ssh-key.required.error"), //$NON-NLS-1$
						Messages.getString("ScpPassListener.error.dialog.title"), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE
				);
				return null;
			}
			result = new ScpPassListener(null, pPeer.getBrowseUser(), pPeer.getBrowseKeyPair(), pPeer.getBrowsePassword());
			if (!result.maybePromptForPassphrase()) {
				result = null;
			}
		} else {
			result = new ScpPassListener(null, pPeer.getBrowseUser(), pPeer.getBrowsePassword());
		}
		return result;
	}

	private KeyPair mKeyPair;
	private String mPass;
	private boolean mRememberLogin;
	/**
	 * True exactly when a key pair was given; it switches validation and prompting from password
	 * to passphrase handling.
	 */
	private boolean mSshKeyAuth;
	private String mUser;
	private String mAccount;
	private boolean mRequestAccount;
	private final String mTitle;
	private String mUserLabel;
	private String mPasswordLabel;
	private boolean mShowRememberLogin;
	private boolean mUserEditable;

	private ScpPassListener(String pTitle, String pUser, KeyPair pKeyPair, String pPassphrase) {
		mTitle = pTitle;
		init(null, pUser, pPassphrase, pKeyPair);
	}

	private ScpPassListener(String pTitle, String pUser, String pPassword) {
		mTitle = pTitle;
		init(null, pUser, pPassword, null);
	}

	private ScpPassListener(String pTitle, String pAccount, String pUser, String pPassword) {
		mTitle = pTitle;
		init(pAccount, pUser, pPassword, null);
	}

	@Override
	public String getIdentity() {
		if (mKeyPair != null) {
			return mKeyPair.getIdentity();
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Dereferences mKeyPair unchecked, so it applies only when isPublicKeyAuth returns true.
	 */
	@Override
	public String getKeyFilePath() {
		return mKeyPair.getPrivateKeyFile().getAbsolutePath();
	}

	@Override
	public String getPass() {
		return mPass;
	}

	@Override
	public String getUser() {
		return mUser;
	}

	/**
	 * Uses empty strings rather than null, so getPass stays non-null for the length checks in
	 * validateCredentials, which will prompt again on its next call.
	 */
	public void clear() {
		mUser = ""; //$NON-NLS-1$
		mPass = ""; //$NON-NLS-1$
	}

	public String getAccount() {
		return mAccount;
	}

	/**
	 * A null password becomes "" so later length checks work. Remember-login starts on only for a
	 * non-empty password: "secret" gives true, while null or "" gives false.
	 */
	private void init(String pAccount, String user, String pass, KeyPair keyPair) {
		if (pass == null) {
			pass = ""; //$NON-NLS-1$
		}
		mAccount = pAccount;
		mUser = user;
		mPass = pass;
		mKeyPair = keyPair;
		mSshKeyAuth = keyPair != null;
		mRememberLogin = pass.length() != 0;
		mShowRememberLogin = true;
	}

	public void setShowRememberLogin(boolean pValue) {
		mShowRememberLogin = pValue;
	}

	public void setUserEditable(boolean pValue) {
		mUserEditable = pValue;
	}

	public void setUserLabel(String pUserLabel) {
		mUserLabel = pUserLabel;
	}

	public void setPasswordLabel(String pPasswordLabel) {
		mPasswordLabel = pPasswordLabel;
	}

	@Override
	public boolean isPublicKeyAuth() {
		return mSshKeyAuth;
	}

	@Override
	public boolean isRememberLogin() {
		return mRememberLogin;
	}

	/**
	 * Passes without prompting when the user is non-empty and either key login is used or the
	 * password is non-empty. Otherwise, unless the observer reports a cancel, it opens the
	 * password dialog and notifies the observer with a login event only on confirmation.
	 */
	@Override
	public boolean validateCredentials(IRemoteHost.LoginObserver pObs) {
		if ((getUser() != null && getUser().length() != 0)
				&& (isPublicKeyAuth() || (getPass().length() != 0))) {
			return true;
		} else {
			if (pObs != null && pObs.isCanceled()) {
				return false;
			}
			boolean result = promptPassword();
			if (result && pObs != null) {
				pObs.handleLoginEvent(new IRemoteHost.LoginEvent(this, true));

			}
			return result;
		}
	}

	/**
	 * Returns true at once unless key login is used. The dialog appears only when the key needs a
	 * passphrase or the user is blank, and a failure to load the key shows an error and returns
	 * false. mPass is always replaced by the dialog's passphrase, even when no dialog was shown,
	 * but the user is taken over only when it was blank.
	 */
	@Override
	public boolean maybePromptForPassphrase() {
		if (!isPublicKeyAuth()) {
			return true;
		}
		boolean needUser = getUser() == null || getUser().length() == 0;
		final Window parent = ViewUtils.getActiveWindow();
		final PassphraseDialog ppd = PassphraseDialog.getInstance(parent, mTitle, needUser);
		try {
			ppd.setKeyPair(mKeyPair);
		} catch (Exception e) {
			ViewUtils.logAndShowError(LOGGER, parent, Messages.getMessage("ScpPassListener.key-file-access.error", e.getLocalizedMessage()), e);
			return false;
		}
		if (ppd.needPassphrase() || needUser) {
			// A one-element array lets the anonymous Runnable hand back its result, since captured
			// locals must be effectively final.
			final boolean[] ok = new boolean[1];
			Runnable r = new Runnable() {
				@Override
				public void run() {
					ok[0] = ppd.showDialog();
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (Exception e) {
					LOGGER.error(e.getLocalizedMessage(), e);
				}
			}
			if (!ok[0]) {
				return false;
			}
		}
		if (needUser) {
			mUser = ppd.getUser();
		}

		mPass = ppd.getPassphrase();
		return true;
	}

	@Override
	public boolean promptPassword() {
		PassDialogTask task = new PassDialogTask(mShowRememberLogin);
		task.run();
		return task.mOk;
	}
}
