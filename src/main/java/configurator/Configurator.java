/*
 * Wraps an Asconfigurator back end as a bindable bean that fires property-change events for three
 * properties: the last error text, the domain-login-format flag and the converting flag. Each
 * back-end call collects failures in an ErrorFieldList. On failure it logs the error with the
 * syslog marker, stores a localized message through setLastError, and returns null or false. The
 * domain-login flag is read from the back end once at construction. setRequireDomainLoginFormat
 * changes only the local value until saveRequireDomainLoginFormat or convertLoginFormat sends it
 * back.
 */
package configurator;

import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.asconfigurator.NamePair;
import solrafen.frameworks.asconfigurator.UserFields;

import com.jgoodies.binding.beans.Model;

import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

public class Configurator extends Model
{
	public static final String PROPERTY_CONVERTING_LOGIN_FORMATS = "convertingLoginFormats";
	public static final String PROPERTY_LAST_ERROR = "lastError";
	public static final String PROPERTY_REQUIRE_DOMAIN_LOGIN_FORMAT = "requireDomainLoginFormat";

	private static final Logger LOGGER;
	static
	{
		LOGGER	= LoggerFactory.getLogger( Configurator.class );
	}
	
	private static final long serialVersionUID = 5861139274625749567L;
	
	private final Asconfigurator mConfigurator;
	/** Flag set when converting login formats */
	private boolean mConvertingLoginFormats = false;
	/** A user friendly error string describing the last configurator error */
	private String mLastError;

	/**
	 * Flag set when the domain login format will be required<br>
	 * @see #mConfigurator 
	 * @see Asconfigurator#get_domain_name_mode()
	 */
	private boolean mRequireDomainLoginFormat;
	
	public Configurator()
	{
		this( new AscpConfigurator("asconfigurator") );
	}
	
	public Configurator( Asconfigurator pConfigurator )
	{
		this.mConfigurator = pConfigurator;
		
		// Retrieve initial state
		mRequireDomainLoginFormat = mConfigurator.get_domain_name_mode();
	}
		
	
	/**
	 * Fills a map from string keys to shell status for the given name; returns null on failure
	 * rather than a partial map.
	 */
	public HashMap< String, Asconfigurator.as_user_shell_status > checkUserShells( String pName )
	{
		HashMap< String, Asconfigurator.as_user_shell_status > result = new HashMap<>();
		ErrorFieldList errors = new ErrorFieldList();
		boolean success = mConfigurator.check_user_shells( pName, result, errors );
		
		if( ! success )
		{
			final String msg = Messages.getMessage( "Configurator.shell-check.error", pName, errors.toString() );
			LOGGER.error( Environment.getSyslogMarker(), msg );
			setLastError( msg );
			return null;
		}
		
		return result;
	}
	
	
	/**
	 * Saves the local domain-login flag and asks the back end to convert existing login formats at
	 * the same time.
	 */
	public boolean convertLoginFormat()
	{
		return saveRequireDomainLoginFormat( true );
	}
	
		
	/**
	 * The user is built in two steps: defaults are fetched for the name, then saved. The save uses
	 * the domain-name mode queried fresh from the back end, not the cached
	 * mRequireDomainLoginFormat.
	 */
	public boolean createUser( String pName )
	{
		UserFields userFields = new UserFields( true );
		ErrorFieldList errors = new ErrorFieldList();
		if ( Environment.getSyslogger().isInfoEnabled() ) Environment.getSyslogger().info( "User: " + Environment.getUserName() + " creating user: " + pName );
		
		// 1: Retrieve default values
		if ( !mConfigurator.get_user( pName, userFields, errors ) )
		{
			final String msg = Messages.getMessage( "Configurator.create-user.error", pName, errors.toString() );
			LOGGER.error( Environment.getSyslogMarker(), msg );
			setLastError( msg );
			return false;
		}
		
		// 2: Save user
		if ( !mConfigurator.save_user( userFields, mConfigurator.get_domain_name_mode(), errors ) )
		{
			final String msg = Messages.getMessage( "Configurator.create-user.error", pName, errors.toString() );
			LOGGER.error( Environment.getSyslogMarker(), msg );
			setLastError( msg );
			return false;
		}

		return true;
	}
	

	public boolean deleteUser( String pName )
	{
		ErrorFieldList errors = new ErrorFieldList();
		if ( Environment.getSyslogger().isInfoEnabled() ) Environment.getSyslogger().info( "User: " + Environment.getUserName() + " deleting user: " + pName );
		boolean success = mConfigurator.delete_user( pName, errors );
		if ( !success )
		{
			final String msg = Messages.getMessage( "Configurator.delete-user.error", pName, errors.toString() );
			LOGGER.error( Environment.getSyslogMarker(), msg );
			setLastError( msg );
		}
		return success;
	}
	

	public String getLastError()
	{
		return mLastError;
	}
	
	
	/**
	 * Returns null on failure, so callers must tell a failed lookup apart from an empty user list.
	 */
	public Vector< NamePair > getNamePairs()
	{
		Vector< NamePair > namePairs = new Vector< NamePair >();
		ErrorFieldList errors = new ErrorFieldList();
		boolean success = mConfigurator.get_user_list( namePairs, "default", null, errors );
		if ( ! success )
		{
			final String msg = Messages.getMessage( "Configurator.get-user-list.error", errors.toString() );
			LOGGER.error( Environment.getSyslogMarker(), msg );
			setLastError( msg );
			return null;
		}
		return namePairs;
	}
	
	
	public boolean isConvertingLoginFormats()
	{
		return mConvertingLoginFormats;
	}
	
	
	public boolean isRequireDomainLoginFormat()
	{
		return mRequireDomainLoginFormat;
	}
		
	
	public boolean saveRequireDomainLoginFormat()
	{
		return saveRequireDomainLoginFormat( false );
	}

	
	/**
	 * The converting property is raised only around the conversion call, so listeners see true,
	 * then false. lastError is overwritten with the error list's text even when the call succeeds.
	 */
	private boolean saveRequireDomainLoginFormat( boolean pConvert )
	{
		if ( pConvert )
			setConvertingLoginFormats( true );
					
		ErrorFieldList errors = new ErrorFieldList();
		boolean success = mConfigurator.set_domain_name_mode( mRequireDomainLoginFormat, pConvert, errors );
		setLastError( errors.toString() );
		
		if ( pConvert )
			setConvertingLoginFormats( false );
		
		return success;
	}
	
	
	public void setConvertingLoginFormats( boolean pConvertingLoginFormats )
	{
		final boolean oldValue = mConvertingLoginFormats;
		this.mConvertingLoginFormats = pConvertingLoginFormats;
		firePropertyChange( PROPERTY_CONVERTING_LOGIN_FORMATS, oldValue, pConvertingLoginFormats );
	}
	
	
	public void setLastError( String pLastError )
	{
		final String oldValue = mLastError;
		this.mLastError = pLastError;
		firePropertyChange( PROPERTY_LAST_ERROR, oldValue, pLastError );
	}
	
	
	public void setRequireDomainLoginFormat( boolean pRequireDomainLoginFormat )
	{
		final boolean oldValue = mRequireDomainLoginFormat;
		this.mRequireDomainLoginFormat = pRequireDomainLoginFormat;
		firePropertyChange( PROPERTY_REQUIRE_DOMAIN_LOGIN_FORMAT, oldValue,	pRequireDomainLoginFormat );
	}
	
	
}
