/*
 * Checked exception carrying an asconfigurator error, either as text, as a cause, or as an
 * ErrorFieldList turned into its string form.
 */
package configurator;

import solrafen.frameworks.asconfigurator.ErrorFieldList;

/**
 * This exception reports an error occurred during the interaction with asconfigurator
 */
public class ConfiguratorException extends Exception
{
	public ConfiguratorException()
	{
		super();
	}
	/**
	 * Uses the list's toString as the message, matching the error text Configurator stores.
	 */
	public ConfiguratorException( ErrorFieldList pErrors )
	{
		this( pErrors.toString() );
	}
	public ConfiguratorException( String pMessage)
	{
		super( pMessage );
	}
	public ConfiguratorException( String pMessage, Throwable pCause)
	{
		super( pMessage, pCause );
	}
	public ConfiguratorException( Throwable pCause )
	{
		super( pCause );
	}
}
