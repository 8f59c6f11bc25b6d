/*
 * Resolves localized strings, formatted messages and mnemonics by asking ResourceManager on every
 * call for the default resource manager of Messages, or of a class the caller passes in.
 */
package view;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{
	private static final String BUNDLE_NAME = "view.viewRB";
	

	static String getMessage(String pKey, Object... pArgs)
	{
		return getResources().getMessage(pKey, pArgs);
	}
	
	static Integer getMnemonic(String pKey)
	{
		return getResources().getMnemonic(pKey);
	}


	private static ResourceManager getResources()
	{
		return ResourceManager.getDefaultResourceManager(Messages.class);
	}
	
	private static ResourceManager getResources(Class<?> pClass)
	{
		return ResourceManager.getDefaultResourceManager(pClass);
	}

	public static String getString(Class<?> pClass, String pKey) {
		return getResources(pClass).getString(pKey);
	}
	
	
	 public static String getString(String pKey) {
		return getResources().getString(pKey);
	}
	 
	 /**
	  * The lenient flag goes straight to ResourceManager, which decides how a missing key is
	  * handled.
	  */
	 public static String getString(String pKey, boolean pLenient) {
		return getResources().getString(pKey, pLenient);
	}


	private Messages()
	{
	}
}
