/*
 * Static helpers that look up localized strings, formatted messages with arguments and mnemonic
 * key codes for this package, each call going to the default ResourceManager registered for this
 * class.
 */
package node.accessControl.model;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
	private static final String BUNDLE_NAME = "node.accessControl.model.modelRB"; //$NON-NLS-1$

	static String getMessage(String pKey, Object...pArgs) {
		return getResources().getMessage(pKey, pArgs);
	}
	static Integer getMnemonic(String pKey) {
		return getResources().getMnemonic(pKey);
	}
	
	
	/**
	 * Fetched again on every lookup rather than kept in a field.
	 */
	private static ResourceManager getResources() {
		return ResourceManager.getDefaultResourceManager(Messages.class);
	}
	
	
	public static String getString(String pKey) {
		return getResources().getString(pKey);
	}
	

	/**
	 * Private so the class is only used through its static methods.
	 */
	private Messages() {}
}
