/*
 * Persistent, bindable description of one proxy: its type, host, port, enabled and secure flags,
 * username, and a password held inside a ProtectedResource. Setters fire property change events,
 * which is how bound views notice changes and how revertTo restores values. The resource reads and
 * writes its encrypted key and key id through this object's bean properties. Persistence therefore
 * runs beforeSave to assign an id and encrypt before storing, and afterLoad to decrypt after
 * loading. clone gives each copy its own resource, and copy, restoreDefaultsFrom and revertTo move
 * values between instances.
 */
package proxy;

import solrafen.frameworks.ui.presentationmodel.ModelUtils;
import solrafen.frameworks.util.persistence.PersistentClass;
import solrafen.frameworks.util.persistence.PersistentField;
import solrafen.frameworks.util.persistence.PersistentFieldDeprecated;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.ProtectedResource;

@PersistentClass( customNameInSchema = "pref.proxy" )
public class Proxy extends Model implements Cloneable
{
    /**
     * Default enabled state of a proxy.
     */
    public static final boolean DEFAULT_ENABLED = false;
    /**
     * Empty string used as default.
     */
    static final String EMPTY_STRING = "";

    /**
     * Each constant fixes a default port, a display string, a default secure flag and the four
     * validation message keys that the views attach to their fields.
     */
    public enum Type
    {
        /**
         * DNAT defaults to port 9092 with secure on; HTTP defaults to 3128 with secure off.
         */
        DNAT(9092, "DNAT", true, "vkey.proxy.dnat.host", "vkey.proxy.dnat.port", "vkey.proxy.dnat.user", "vkey.proxy.dnat.pass"),
        HTTP(3128, "HTTP", false, "vkey.proxy.http.host", "vkey.proxy.http.port", "vkey.proxy.http.user", "vkey.proxy.http.pass");

        /**
         * DEFAULT_PORT, DEFAULT_SECURE and DEFAULT_TYPE below derive from this constant, so
         * changing it changes all three.
         */
        final public static Type DEFAULT = DNAT;

        final public String VKEY_HOST;
        final public String VKEY_PORT;
        final public String VKEY_USERNAME;
        final public String VKEY_PASS;

        private Type( int pPort, String pDisplayString, boolean pDefaultSecure, String pVkeyHost, String pVkeyPort, String pVkeyUser, String pVkeyPass )
        {
            mDefaultPort = pPort;
            mDisplayString = pDisplayString;
            mDefaultSecure = pDefaultSecure;

            VKEY_HOST = pVkeyHost;
            VKEY_PORT = pVkeyPort;
            VKEY_USERNAME = pVkeyUser;
            VKEY_PASS = pVkeyPass;
        }

        public int getDefaultPort()
        {
            return mDefaultPort;
        }

        public boolean getDefaultSecure()
        {
            return mDefaultSecure;
        }

        @Override
        public String toString()
        {
            // Returns the display string. The password description uses name() instead.
            return mDisplayString;
        }

        final private int mDefaultPort;
        final private String mDisplayString;
        final private boolean mDefaultSecure;
    }

    public static final int DEFAULT_PORT = Type.DEFAULT.getDefaultPort();
    public static final boolean DEFAULT_SECURE = Type.DEFAULT.getDefaultSecure();
    public static final Type DEFAULT_TYPE = Type.DEFAULT;

    /**
     * Default user for the new proxy.
     */
    public static final String DEFAULT_USERNAME = EMPTY_STRING;

    public static final String PROPERTY_ENABLED = "enabled";

    public static final String PROPERTY_HOST = "host";

    /**
     * Property defining the proxy id.
     */
    public static final String PROPERTY_ID = "id";

    public static final String PROPERTY_PASS = "pass";
    /**
     * Property defining the password identifier.
     */
    public static final String PROPERTY_PASS_ID = "passwordId";
    public static final String PROPERTY_PASS_ENCRYPTED = "passwordEncrypted";

    public static final String PROPERTY_PORT = "port";

    public static final String PROPERTY_SECURE = "secure";

    public static final String PROPERTY_TYPE = "type";

    public static final String PROPERTY_USERNAME = "username";

    /**
     * The type argument overrides the port and secure values that the field initializers took from
     * the default type. For example, new Proxy(Type.HTTP) first gets port 9092 from DEFAULT_PORT,
     * then 3128 here.
     */
    @Inject
    public Proxy( Type pType )
    {
        mType = pType;
        mPort = pType.getDefaultPort();
        mSecure = pType.getDefaultSecure();

        // The description is the constant name plus " proxy pass", e.g. "HTTP proxy pass". The
        // anonymous subclass routes the key id and encrypted key through this instance's setters.
        // The resource's state therefore lands in mPassId and mPassEncrypted and fires their
        // change events.
        mPass = new ProtectedResource( pType.name() + mPassDescription ) {

            @Override
            public String getKeyId()
            {
                return getPassId();
            }

            @Override
            public void setKeyId( String pKeyId )
            {
                setPassId( pKeyId );
            }

            @Override
            public String getEncryptedKey()
            {
                return getPassEncrypted();
            }

            @Override
            public void setEncryptedKey( String pEncryptedKey )
            {
                setPassEncrypted( pEncryptedKey );
            }
        };

    }

    /**
     * Runs after the persistent fields are loaded. Any decryption failure is rethrown as an
     * IllegalStateException that wraps the cause.
     */
    public void afterLoad( boolean pShared )
    {
        // decrypt the stored password
        try
        {
            mPass.decryptPassword( pShared );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException(e);
        }

        // update model
        setPass( mPass.getKey() );
    }

    /**
     * Migrates the password stored in the database.
     *
     * @param pShared
     */
    public void migratePasswordsFromDb( boolean pShared )
    {
        mPass.migrateFromDb( pShared );
    }

    /**
     * Must run before each save. A proxy still holding the empty id gets a random UUID, once. The
     * id is written to the field directly, so no PROPERTY_ID event fires.
     */
    public void beforeSave( boolean pShared )
    {
        /*
         * first time Proxy was saved, persist the id
         */
        if ( EMPTY_STRING.equals( mId ) )
        {
            /*
             * use uuid as proxy id
             */
            mId = UUID.randomUUID().toString();
        }

        mPass.encryptPassword( pShared );
    }

    @Override
    public Proxy clone()
    {
        // A full copy that includes the password.
        return clone( false );
    }

    /*
     * @see java.lang.Object#clone()
     */
    public Proxy clone( boolean pExcludeCreds )
    {
        // Object.clone copies fields shallowly, so the clone would share mPass with this proxy.
        // Because mPass is final, reflection swaps in a new resource whose callbacks point at the
        // clone. Any failure is logged and null is returned.
        try
        {
            final Proxy clone = (Proxy)super.clone();

            ModelUtils.removeListeners(clone);

            Field f = Proxy.class.getDeclaredField( "mPass" );
            f.setAccessible( true );
            f.set( clone, new ProtectedResource( clone.getType().name() + mPassDescription ) {

                @Override
                public String getKeyId()
                {
                    return clone.getPassId();
                }

                @Override
                public void setKeyId( String pKeyId )
                {
                    clone.setPassId( pKeyId );
                }

                @Override
                public String getEncryptedKey()
                {
                    return clone.getPassEncrypted();
                }

                @Override
                public void setEncryptedKey( String pEncryptedKey )
                {
                    clone.setPassEncrypted( pEncryptedKey );
                }
            } );

            // The clone starts with an empty key id instead of this proxy's. Its password is
            // copied only when pExcludeCreds is false.
            clone.setPassId( EMPTY_STRING );

            if ( !pExcludeCreds )
            {
                clone.setPass( this.getPass() );
            }

            return clone;
        }
        catch ( Exception e )
        {
            LOGGER.error( e.getLocalizedMessage(), e );
        }

        return null;
    }

    /**
     * Copies all beanified fields from {@code pProxy} to this instance.
    **/
    public void copy( Proxy pProxy )
    {
        // Unlike restoreDefaultsFrom, this also copies the type. Neither method copies the id, key
        // id or encrypted password.
        this.setEnabled( pProxy.isEnabled() );
        this.setHost( pProxy.getHost() );
        this.setPass( pProxy.getPass() );
        this.setPort( pProxy.getPort() );
        this.setSecure( pProxy.isSecure() );
        this.setType( pProxy.getType() );
        this.setUsername( pProxy.getUsername() );
    }

    /**
     * Does nothing; pShared is ignored.
     */
    public void dispose( boolean pShared )
    {
    }

    public String getHost()
    {
        return mHost;
    }

    public String getId()
    {
        return mId;
    }

    public String getPass()
    {
        return mPass.getKey();
    }

    public String getPassId()
    {
        return mPassId;
    }

    public String getPassEncrypted()
    {
        return mPassEncrypted;
    }

    public int getPort()
    {
        return mPort;
    }

    /**
     * Gets the proxy type.
    **/
    public Type getType()
    {
        return mType;
    }

    public String getUsername()
    {
        return mUsername;
    }

    /**
     * Convenience method to evaluate whether this instance is the default
     * of its type.
    **/
    public boolean isDefault()
    {
        // True only for a disabled proxy with empty host, password and username, and with the port
        // and secure flag its own type starts with. For example, a disabled, empty HTTP proxy on
        // port 3128 with secure off qualifies.
        return
            !mEnabled
            && mHost.equals(EMPTY_STRING)
            && mPass.getKey().compareTo(EMPTY_STRING) == 0
            && mPort == getType().getDefaultPort()
            && mSecure == getType().getDefaultSecure()
            && mUsername.equals(EMPTY_STRING);
    }

    public boolean isDefault( Type pType )
    {
        // Runs the same test against pType's defaults, and additionally requires the proxy to be
        // of pType, so a proxy of another type never matches.
        return
            !mEnabled
            && mHost.equals(EMPTY_STRING)
            && mPass.getKey().compareTo(EMPTY_STRING) == 0
            && mPort == pType.getDefaultPort()
            && mSecure == pType.getDefaultSecure()
            && mUsername.equals(EMPTY_STRING)
            && mType.equals(pType);
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public boolean isSecure()
    {
        return mSecure;
    }

    /**
     * Convenience method to set all beanified fields to their default
     * values.  Fires appropriate property change events to all property change
     * listeners.
    **/
    public void restoreDefaults()
    {
        // Keeps the type and id. Port and secure come from the current type, so when switching
        // types, call setType first.
        setEnabled( DEFAULT_ENABLED );
        setHost( EMPTY_STRING );
        setPass( EMPTY_STRING );
        setPort( getType().getDefaultPort() );
        setSecure( getType().getDefaultSecure() );
        setUsername( EMPTY_STRING );
    }

    public void setDefaultsFromSystem()
    {
        // Temporarily enables the JDK's use of the operating system's proxy settings, then asks
        // the default selector which proxies apply to an HTTP URI.
        System.setProperty("java.net.useSystemProxies", "true");

        List<java.net.Proxy> list = null;
        list = ProxySelector.getDefault().select( URI.create( "http://www.vendor.example" ) );

        boolean foundProxy = false;
        if (list != null )
        {
            Iterator<java.net.Proxy> iter = list.iterator();
            while( iter.hasNext() )
            {
                java.net.Proxy proxy1 = iter.next();

                // Only HTTP entries are taken, each applied as enabled with secure off. If several
                // match, each overwrites the previous one and the last wins. Direct and SOCKS
                // entries are skipped.
                if ( proxy1.type() == java.net.Proxy.Type.HTTP )
                {
                    // A java.net.Proxy that is not DIRECT always holds an InetSocketAddress, so
                    // this cast holds for HTTP entries.
                    final InetSocketAddress addr = (InetSocketAddress)proxy1.address();
                    setEnabled(true);
                    setHost(addr.getHostName());
                    setPort(addr.getPort());
                    setSecure(false);
                    foundProxy = true;
                }
            }
        }

        System.setProperty("java.net.useSystemProxies", "false");

        // With no HTTP entry, the proxy returns to its type's defaults, which also disables it.
        if ( !foundProxy )
        {
            restoreDefaults();
        }
    }

    /**
     * Convenience method to set the beanified field to the specified
     * <code>pProxy</code> values.  Fires appropriate property change events to
     * all property change listeners.
    **/
    public void restoreDefaultsFrom( Proxy pProxy )
    {
        // Copies everything restoreDefaults resets, and leaves the type and id alone.
        setEnabled( pProxy.isEnabled() );
        setHost( pProxy.getHost() );
        setPass( pProxy.getPass() );
        setPort( pProxy.getPort() );
        setSecure( pProxy.isSecure() );
        setUsername( pProxy.getUsername() );
    }

    /**
     * Reverts properties to those read from the specified proxy to this proxy. This method asserts, evaluates and sets
     * the diff of properties between {@code this} and the specified {@code pProxy}.
     */
    public void revertTo( Proxy pProxy )
    {
        // A null source, such as a failed clone, leaves this proxy unchanged.
        if( pProxy == null )
        {
            return;
        }

        try
        {
            // Walks every bean property that has both a getter and a setter, such as host, port or
            // pass. Only properties whose values differ are written, so events fire only for real
            // changes.
            for ( final PropertyDescriptor pd: Introspector.getBeanInfo( getClass() ).getPropertyDescriptors() )
            {
                final Method read = pd.getReadMethod();
                final Method write = pd.getWriteMethod();
                if ( write != null && read != null ) // property bean has read and write method
                {
                    final Object oldVal = read.invoke( this );
                    final Object newVal = read.invoke( pProxy );
                    if ( !ObjectUtils.equals( oldVal, newVal ) )
                    {
                        if( LOGGER.isDebugEnabled() )
                        {
                            // The password is masked as *** in the debug line.
                            final boolean hidden = PROPERTY_PASS.equals( pd.getName() );
                            LOGGER.debug( pd.getName() +
                                            " reverting from \"" + ( hidden ? "***" : oldVal ) +
                                            "\" to \"" + ( hidden ? "***" : newVal ) + "\"" );
                        }

                        // If a later property fails, the error is logged below, and the properties
                        // already written stay in place.
                        write.invoke( this, newVal );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            LOGGER.error( e.getLocalizedMessage(), e );
        }
    }

    /**
     * Sets the {@link #PROPERTY_ENABLED} property
    **/
    public void setEnabled( boolean pEnabled )
    {
        boolean oldValue = mEnabled;
        mEnabled = pEnabled;
        firePropertyChange( PROPERTY_ENABLED, oldValue, mEnabled );
    }

    /**
     * Sets the {@link #PROPERTY_HOST} property
    **/
    public void setHost( String pHost )
    {
        String oldValue = mHost;
        mHost = pHost;
        firePropertyChange( PROPERTY_HOST, oldValue, mHost );
    }

    /**
     * Sets the {@link #PROPERTY_ID} property
    **/
    public void setId( String pId )
    {
        String oldValue = mId;
        mId = pId;
        firePropertyChange( PROPERTY_ID, oldValue, mId );
    }

    /**
     * Sets the {@link #PROPERTY_PASS} property
    **/
    public void setPass( String pPass )
    {
        String oldValue = mPass.getKey();
        mPass.setKey( pPass );

        // Property change support drops events whose old and new values are equal and non-null.
        // Setting the old value to null forces setPass to notify every time, which afterLoad
        // relies on.
        if ( oldValue.equals( pPass ) )
        {
            // fire the change event even if both values are equal
            oldValue = null;
        }

        firePropertyChange( PROPERTY_PASS, oldValue, pPass );
    }

    public void setPassId( String pPassId )
    {
        String oldValue = mPassId;
        mPassId = pPassId;
        // The resource calls this and setPassEncrypted through its callbacks, so encrypting or
        // decrypting also fires change events.
        firePropertyChange( PROPERTY_PASS_ID, oldValue, mPassId );
    }

    public void setPassEncrypted( String pPassEncrypted )
    {
        String oldValue = mPassEncrypted;
        mPassEncrypted = pPassEncrypted;
        firePropertyChange( PROPERTY_PASS_ENCRYPTED, oldValue, mPassEncrypted );
    }

    /**
     * Sets the {@link #PROPERTY_PORT} property
    **/
    public void setPort( int pPort )
    {
        int oldValue = mPort;
        mPort = pPort;
        firePropertyChange( PROPERTY_PORT, oldValue, mPort );
    }

    /**
     * Sets the {@link #PROPERTY_SECURE} property
    **/
    public void setSecure( boolean pSecure )
    {
        boolean oldValue = mSecure;
        mSecure = pSecure;
        firePropertyChange( PROPERTY_SECURE, oldValue, mSecure );
    }

    /**
     * Sets the {@link #PROPERTY_TYPE} property
    **/
    public void setType( Type pType )
    {
        Type oldValue = mType;
        mType = pType;
        firePropertyChange( PROPERTY_TYPE, oldValue, mType );
    }

    /**
     * Sets the {@link #PROPERTY_USERNAME} property
    **/
    public void setUsername( String pUsername )
    {
        String oldValue = mUsername;
        mUsername = pUsername;
        firePropertyChange( PROPERTY_USERNAME, oldValue, mUsername );
    }

    public solrafen.faspmanager.Proxy toFaspmanager()
    {
        // Returns null for a disabled proxy. Otherwise it copies host, port, secure flag, username
        // and the plain password into the separate Proxy value.
        if ( !mEnabled )
        {
            return null;
        }

        final solrafen.faspmanager.Proxy p = new solrafen.faspmanager.Proxy();

        p.host = mHost;
        p.password = mPass.getKey();
        p.port = mPort;
        p.secure = mSecure;
        p.username = mUsername;

        return p;
    }

    /**
     * Returns a debug string of this instance
    **/
    public String toDebugString()
    {
        // A null host yields a fixed message instead of a lookup.
        if ( mHost == null )
        {
            return "Proxy settings undefined (no host)";
        }

        String hostAddress;

        try
        {
            // Resolves the host through DNS, which can block. An unresolvable name is reported in
            // the text instead of being thrown.
            hostAddress = InetAddress.getByName( getHost() ).getHostAddress();
        }
        catch ( UnknownHostException e )
        {
            hostAddress = "Host address couldn't be resolved";
        }
        final StringBuilder builder
            = new StringBuilder();

        builder.append(" Type: ").append(mType);
        builder.append("Proxy settings: ");
        builder.append(" Host: ").append(mHost);
        builder.append(" IP: ").append(hostAddress);
        builder.append(" Port: ").append(mPort);

        // The username appears only when secure is set; the password is never included.
        if ( mSecure )
        {
            builder.append(" User: ").append( mUsername );
        }

        return builder.toString();
    }

    @PersistentField
    private boolean mEnabled
        = DEFAULT_ENABLED;

    @PersistentField
    private String mHost
        = EMPTY_STRING;

    /**
     * Empty until the first beforeSave assigns a UUID; this field serves as the persistence id.
     */
    @PersistentField(id = true)
    private String mId
        = EMPTY_STRING;

    /**
     * Rebuilt for each instance and each clone. Its stored state is carried by mPassId and
     * mPassEncrypted.
     */
    private final transient ProtectedResource mPass;
    private final transient String mPassDescription = " proxy pass";

    @PersistentFieldDeprecated(when = "3.8.0")
    private String mPassId = EMPTY_STRING;
    /**
     * Persisted ciphertext that the resource reads and writes through the callbacks set up in the
     * constructor and in clone.
     */
    @PersistentField
    private String mPassEncrypted = EMPTY_STRING;

    /**
     * @deprecated Use mPassEncrypted
     */
    @Deprecated
    @PersistentFieldDeprecated( customNameInSchema = "password", when = "3.6.1" )
    private String mPassScrambled
        = EMPTY_STRING;

    @PersistentField
    private int mPort
        = DEFAULT_PORT;

    @PersistentFieldDeprecated(when = "3.6.1" )
    @Deprecated
    private String mScrambler
      = EMPTY_STRING;

    @PersistentField
    private boolean mSecure
        = DEFAULT_SECURE;

    @PersistentField
    private Type mType
        = DEFAULT_TYPE;

    @PersistentField
    private String mUsername
        = EMPTY_STRING;

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER
        = LoggerFactory.getLogger( Proxy.class );

}
