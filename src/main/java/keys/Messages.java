/*
 * Static accessors to strings, formatted messages and mnemonics for the keys package; each call
 * asks ResourceManager for the default manager of this class.
 */
package keys;

import solrafen.frameworks.ui.res.ResourceManager;

class Messages
{

	private static final String BUNDLE_NAME = "keys.keysRB"; //$NON-NLS-1$

	/**
	 * Convenience accessor for {@link ResourceManager#getMessage(String, Object[])}.
	 */
	static String getMessage( final String pKey, final Object... pArgs )
	{
		// pArgs are filled into the message stored under pKey.
		return getResources().getMessage( pKey, pArgs );
	}


	static Integer getMnemonic( final String pKey )
	{
		return getResources().getMnemonic( pKey );
	}	
	private static ResourceManager getResources()
	{
		return ResourceManager.getDefaultResourceManager( Messages.class );
	}


	/**
	 * Convenience accessor for {@link ResourceManager#getString(String)}.
	 */
	public static String getString( final String pKey )
	{

		return getResources().getString( pKey );
	}

	/**
	 * The private constructor keeps the class static-only.
	 */
	private Messages()
	{
		//nop
	}
}
