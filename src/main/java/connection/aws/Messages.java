package connection.aws;

import solrafen.frameworks.ui.res.ResourceManager;

/**
 * Helper class to get strings from external manager.<br>
 * <br>
 * To use, do:
 * 
 * <pre>
 *   System.out.println(Messages.getString("Key"));
 * </pre>
 */
class Messages {

	private static final String BUNDLE_NAME = "connection.aws.awsRB"; //$NON-NLS-1$

	static String getMessage(String pKey, Object... pArgs) {
		return getResources().getMessage(pKey, pArgs);
	}

	static Integer getMnemonic(String pKey) {
		return getResources().getMnemonic(pKey);
	}

	/**
	 * Looks up the resource manager keyed by this class on every call; nothing is cached here.
	 */
	private static ResourceManager getResources() {
		return ResourceManager.getDefaultResourceManager(Messages.class);
	}

	public static String getString(String pKey) {
		return getResources().getString(pKey);
	}

	/**
	 * Static access only.
	 */
	private Messages() {
	}

}
