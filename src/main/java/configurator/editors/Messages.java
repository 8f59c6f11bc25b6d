/*
 * Static lookups of localized strings, formatted messages and mnemonics. Each call fetches the
 * default ResourceManager for this class again, so no state is held between calls.
 */
package configurator.editors;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Access to the <i>editorsRB</i> resource bundle. Not meant to be instantiated.
 */
class	Messages {
	private static final String BUNDLE_NAME = "configurator.editors.editorsRB";
	
	static String getMessage(String pKey, Object...pArgs) {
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

	private Messages() {}
}
