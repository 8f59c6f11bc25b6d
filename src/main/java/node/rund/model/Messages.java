/*
 * Static lookups of localized strings, formatted messages and mnemonics, each delegated to the
 * default resource manager that ResourceManager returns for this class.
 */
package node.rund.model;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
	private static final String BUNDLE_NAME = "node.rund.model.modelRB";

	static String getMessage(String pKey, Object... pArgs) {
		return getResources().getMessage(pKey, pArgs);
	}
	static Integer getMnemonic(String pKey) {
		return getResources().getMnemonic(pKey);
	}
	private static ResourceManager getResources() {
		return ResourceManager.getDefaultResourceManager(Messages.class);
	}

	public static String getString(String pKey) {
		return getResources().getString(pKey);
	}

	/**
	 * The private constructor keeps this a static-only helper.
	 */
	private Messages() {
	}
}
