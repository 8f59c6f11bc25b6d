package connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of a {@linkplain ConnectionProviderSpi}. This implementation loads
 * properties from a resource or file and keeps the registry protocol it was created with.
 */
public abstract class ConnectionProviderSpiImpl implements ConnectionProviderSpi {
    private static final Logger sLog = LoggerFactory.getLogger(ConnectionProviderSpiImpl.class);

    // protocol scheme this provider was registered for.
    private final String mRegistryProtocol;

    // The name (file path) of the properties to load default values
    protected final String mPropsName;

    // The presentable name for this provider
    private final String mName;

    // The properties (key -> value) loaded from the properties file.
    private Properties mProperties;

    /**
     * Builds an instance with all needed values.
     *
     * @param pProtocol
     *            The registry protocol to register
     * @param pProperties
     *            The properties file
     * @param pName
     *            The provider's name
     */
    protected ConnectionProviderSpiImpl(final String pProtocol, final String pProperties,
            final String pName) {
        mRegistryProtocol = pProtocol;
        mPropsName = pProperties;
        mName = pName;
    }

    @Override
	public final String getName() {
        return mName;
    }

    /**
     * This is the key prefix from the registry file, passed in at construction.
     */
    protected String getRegistryProtocol() {
        return mRegistryProtocol;
    }

    /**
     * Get the properties to set in the default connection settings. The properties are loaded
     * lazily from the properties file.
     *
     * @return java.util.Properties Configuration properties
     */
    protected Properties getProperties() {
        // Properties are loaded once and then cached. An empty result is cached too, so a missing
        // file is not looked up again.
        if (mProperties == null) {
            mProperties = loadProperties();
        }
        return mProperties;
    }

    /**
     * Loads the properties of this provider from the resource or file named by the properties
     * name.
     *
     * @return Properties loaded values
     */
    protected Properties loadProperties() {
        // The concrete subclass is used for the lookup, so the resource is searched through that
        // class's loader.
        return staticLoadProperties(getClass(), mPropsName);
    } // loadProperties.

    /**
     * Simpler properties loading implementation.
     *
     * @param pClass
     *            Class to use properties
     * @param pProperties
     *            The resource name
     */
    protected static Properties staticLoadProperties(final Class<?> pClass, final String pProperties) {
        final String resource;
        final Properties result;

        if ((pProperties == null) || (pClass == null)) {
            return new Properties();
        }
        // A system property named after the resource overrides the path. For example, with
        // pProperties "a.prop" and -Da.prop=b.prop, "b.prop" is loaded instead.
        resource = System.getProperty(pProperties, pProperties);
        result = new Properties();
        // The single-pass loop lets "break" jump to the summary logging with whatever has been
        // loaded so far.
        do {
            InputStream cpIS;

            // The leading "/" makes the lookup start at the classpath root. If that fails, the
            // same name is tried as a file path relative to the working directory.
            cpIS = pClass.getResourceAsStream("/" + resource); //$NON-NLS-1$
            if (cpIS == null) {
                // A file that cannot be opened is treated the same as a missing one.
                try {
                    cpIS = new FileInputStream(resource);
                } catch (final Exception e) {
                    // ignored
                }
            }
            if (cpIS != null) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Loading properties from resource <" + resource + ">."); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                if (sLog.isInfoEnabled()) {
                    sLog.info("No resource properties <" + resource + "> found for this provider."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                break;
            }
            try {
                try {
                    result.load(cpIS);
                } catch (final IOException e) {
                    final String err = "Failed to load properties from resource " + resource + ": " + e; //$NON-NLS-1$ //$NON-NLS-2$
                    if (sLog.isErrorEnabled()) {
                        sLog.error(err, e);
                    }
                    // On a read error, any keys parsed before the failure stay in the result, and
                    // the summary logging is skipped.
                    return result;
                }
            } finally {
                // Closing in finally releases the stream after both a successful and a failed
                // load.
                try {
                    cpIS.close();
                } catch (final Exception e) {
                    // Ignored
                }
            }
            break;
        } while (false);
        if (sLog.isDebugEnabled()) {
            sLog.debug("== Loaded properties from: " + resource + ", props-count: " + result.size()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (sLog.isTraceEnabled()) {
            final Enumeration<?> all;
            final StringBuffer buf;

            all = result.propertyNames();
            buf = new StringBuffer();
            while (all.hasMoreElements()) {
                buf.append((String) all.nextElement());
                if (all.hasMoreElements()) {
                    buf.append(", "); //$NON-NLS-1$
                }
            }
            sLog.trace("keys: " + buf.toString()); //$NON-NLS-1$
        }
        return result;
    }
}
