/*
 * Connects the macOS About, Preferences and Quit menu events to the application. The handlers are
 * registered by method name through reflection, so renaming one breaks its registration, and such
 * failures are only logged.
 */
package calsalor;

import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.OSXAdapter;

import org.jdesktop.application.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacEventHandler {

	public static final Logger LOGGER = LoggerFactory.getLogger(MacEventHandler.class);

	private Actions actions;

	public MacEventHandler() {
	}

	/**
	 * handleAbout uses actions, so the no-argument constructor requires setActions before an About
	 * event arrives.
	 */
	public MacEventHandler(final Actions actions) {
		setActions(actions);
	}

	public void handleAbout() {
		actions.showAboutDialog();
	}

	public void handlePreferences() {
		Context.getActionMap().get(Context.ShowPrefDialogAction.class)
				.actionPerformed(null);
	}

	/**
	 * Main performs the exit itself, and false tells the adapter not to let the system quit on its
	 * own.
	 */
	public boolean handleQuit() {
		((Main) Application.getInstance(Main.class)).exit();

		/*
		 * Return false and let Main handle the exit.
		 */
		return false;
	}

	/**
	 * Does nothing except on Mac.
	 */
	public void registerForMacOSXEvents() {
		if (MiscUtils.isMac()) {
			try  {
				OSXAdapter.setQuitHandler(this,
						getClass().getDeclaredMethod("handleQuit",
								(Class[]) null));
				OSXAdapter.setAboutHandler(this,
						getClass().getDeclaredMethod("handleAbout",
								(Class[]) null));
				OSXAdapter.setPreferencesHandler(this,
						getClass().getDeclaredMethod("handlePreferences",
								(Class[]) null));
			} catch (Exception e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}
	}

	protected void setActions(final Actions actions) {
		this.actions = actions;
	}
}
