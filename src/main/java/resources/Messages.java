/*
 * Looks up localized strings, message texts with arguments and mnemonics by key, through the
 * default ResourceManager for this class; the class cannot be instantiated.
 */
package resources;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages {
	private static final String BUNDLE_NAME = "resources.resourcesRB";

	static String getMessage(final String pKey, final Object... pArgs) {
		return getResources().getMessage(pKey, pArgs);
	}

	static Integer getMnemonic(final String pKey) {
		return getResources().getMnemonic(pKey);
	}

	private static ResourceManager getResources() {
		return ResourceManager.getDefaultResourceManager(Messages.class);
	}

	public static String getString(final String pKey) {
		return getResources().getString(pKey);
	}

	private Messages() {
		// private constructor
	}
}
