/*
 * Builds a registry of connection providers from a properties file when it is constructed. Each
 * key ending in .connection names a provider class, which is instantiated reflectively and indexed
 * under every lowercased connection type it reports and under its peer class. Lookups by scheme or
 * peer class fall back to a built-in default provider, so they never return null. getPeerClasses
 * lists the default Peer class first, then each registered peer class ordered by provider name,
 * and caches the array on the first call.
 */
package connection;

import connection.manager.view.ConnectionViewFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for dealing with the connection registry. This means offering access to peer factories.
 */
class ConnectionRegistry {
    private final static Logger sLog = LoggerFactory.getLogger(ConnectionRegistry.class);

    /** The default connection registry file */
    static final String CONNECTION_REGISTRY_PROPERTIES = "connectionRegistry.prop"; //$NON-NLS-1$

    // Property suffix for defining a connection (session factory instance in the map).
    private static final String PROP_CONNECTION_SUFFIX = ".connection"; //$NON-NLS-1$

    // Properties suffix for setting properties.
    private static final String PROP_CONNECTION_PROPS_SUFFIX = ".props"; //$NON-NLS-1$

    // The name suffix for a session factory instance in the map.
    // The name is useful for displaying proxies
    private static final String PROP_CONNECTION_NAME_SUFFIX = ".name"; //$NON-NLS-1$

    /**
     * Lowercased scheme to provider; one provider appears under several keys when it reports
     * several connection types.
     */
    private final Map<String, ConnectionProviderSpi> mProviders;
    /**
     * Peer class to provider; addConnectionProvider allows only one provider per class.
     */
    private final Map<Class<? extends Peer>, ConnectionProviderSpi> mPeer2provider;

    // The default session factory.
    private final ConnectionProviderSpi mDefaultProvider = new ConnectionProviderSpi() {
        @Override
        public String getName() {
            return ""; //$NON-NLS-1$
        }

        @Override
        public String[] getConnectionTypes() {
            // The default provider is never put in either map, so these types are not used for
            // lookup; it is only returned when a lookup misses.
            return PeerFactory.DEFAULT_CONNECTION_TYPES;
        }

        @Override
        public PeerFactory getPeerFactory() {
            return PeerFactory.DefaultPeerFactory.getInstance();
        }

        @Override
        public ConnectionViewFactory getViewFactory() {
            return ConnectionViewFactory.Default.getInstance();
        }

        @Override
        public Class<? extends Peer> getPeerClass() {
            return Peer.class;
        }
    };

    /**
     * Built on the first getPeerClasses call and reused afterwards, with no lock around the lazy
     * build.
     */
    private Class<? extends Peer>[] mPeerClasses;

    ConnectionRegistry() {
        mProviders = new HashMap<String, ConnectionProviderSpi>();
        mPeer2provider = new HashMap<Class<? extends Peer>, ConnectionProviderSpi>();

        // Must run after both maps exist, because registration writes to them. An unreadable or
        // missing registry only logs, but a duplicate scheme or a non-provider class throws out of
        // this constructor.
        findProviders();
    }

    @SuppressWarnings("unchecked")
    Class<? extends Peer>[] getPeerClasses() {
        if (mPeerClasses == null) {
            final List<Class<? extends Peer>> result;
            final ConnectionProviderSpi[] spis;

            result = new ArrayList<Class<? extends Peer>>();
            // The default Peer class is added before sorting, so it always comes first whatever
            // the provider names are.
            result.add(mDefaultProvider.getPeerClass());
            // Values of the class map, so a provider registered for several schemes is listed
            // once.
            spis = mPeer2provider.values().toArray(new ConnectionProviderSpi[mPeer2provider.size()]);
            // sort the array so it's presented nicely
            Arrays.sort(spis, new CompareProvidersByName());
            for (final ConnectionProviderSpi spi : spis) {
                final Class<? extends Peer> clzz;

                clzz = spi.getPeerClass();
                if (clzz != null) {
                    result.add(clzz);
                }
            }
            mPeerClasses = result.toArray(new Class[result.size()]);
        }
        return mPeerClasses;
    }

    /**
     * Get the connection provider registered for a peer class.
     *
     * @param pPeer
     *            A peer's class
     * @return ConnectionProviderSpi A connection provider (the default if none found)
     */
    public ConnectionProviderSpi getConnectionProvider(final Class<? extends Peer> pPeer) {
        ConnectionProviderSpi result;

        // Exact Class key match: a subclass of a registered peer class is not found and gets the
        // default provider.
        result = mPeer2provider.get(pPeer);
        if (result == null) {
            result = mDefaultProvider;
        }
        return result;
    }

    /**
     * Gets the connection registered for this protocol scheme
     *
     * @param pScheme
     *            The protocol
     * @return ConnectionProviderSpi The provider (the default if none found)
     */
    public ConnectionProviderSpi getConnectionProvider(final String pScheme) {
        ConnectionProviderSpi result;

        // Lowercased with Locale.US to match the keys stored by addConnectionProvider, so "SSH"
        // finds a provider registered as "ssh"; a fixed locale keeps case mapping independent of
        // the user's locale.
        result = pScheme == null ? null : mProviders.get(pScheme.toLowerCase(Locale.US));
        if (result == null) {
            result = mDefaultProvider;
        }
        return result;
    }

    /**
     * Add this provider to the registry.
     *
     * @param pScheme
     *            Protocol scheme to handle
     * @param pProv
     *            This provider instance to handle pScheme
     */
    private void addConnectionProvider(String pScheme, final ConnectionProviderSpi pProv) {
        ConnectionProviderSpi old;

        if (pScheme == null) {
            throw new IllegalArgumentException("Null Scheme not allowed."); //$NON-NLS-1$
        }
        if (pProv == null) {
            throw new IllegalArgumentException("Null Provider not allowed."); //$NON-NLS-1$
        }
        pScheme = pScheme.toLowerCase(Locale.US);
        old = mProviders.get(pScheme);
        // Rejects a second provider for the same scheme before either map is touched.
        if (old != null) {
            throw new IllegalArgumentException("Error adding provider <" + pProv + "> for <" //$NON-NLS-1$ //$NON-NLS-2$
                    + pScheme + ">, provider already set to: " + old); //$NON-NLS-1$
        }
        // Check again the peer classes
        do {
            final Class<? extends Peer> clzz;

            clzz = pProv.getPeerClass();
            if (clzz != null) {
                // The same provider may arrive here once per scheme it reports, so re-putting the
                // same instance is accepted; a different provider already holding this class
                // causes an IllegalStateException.
                old = mPeer2provider.put(clzz, pProv);
                if ((old != null) && (old != pProv)) {
                    throw new IllegalStateException("Error adding provider: " + pProv //$NON-NLS-1$
                            + " for class " + clzz + ", provider " + old + " already set for this class."); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        } while (false);
        // The scheme is recorded only after the peer class check has passed.
        mProviders.put(pScheme, pProv);
    }

    /**
     * Find all connection providers.
     */
    void findProviders() {
        final InputStream is;

        is = openConnectionRegistry();
        // With no registry both maps stay empty and every lookup returns the default provider.
        if (is == null) {
            sLog.warn("No connection registry found."); //$NON-NLS-1$
            return;
        }
        try {
            final ConnectionProviderSpi[] spis;

            // Only props.load inside this call throws IOException, and it runs before any
            // registration, so on that error nothing is registered.
            spis = loadConnectionRegistry(is);
            for (ConnectionProviderSpi spi : spis) {
                final String[] connNfo;

                connNfo = spi.getConnectionTypes();
                for (String nfo : connNfo) {
                    // Registration exceptions are not caught here and propagate to the
                    // constructor.
                    addConnectionProvider(nfo, spi);
                }
            }
        } catch (final IOException io) {
            sLog.error("Error reading connection: " + io, io); //$NON-NLS-1$
        } finally {
            try {
                // Closed in every case, including when registration throws.
                is.close();
            } catch (final Exception e) {
                // ignored
            }
        }
    }

    /**
     * Opens the connection registry. The system property {@value #CONNECTION_REGISTRY_PROPERTIES}
     * can point to another registry; it is looked up as a file first, then as a class resource.
     *
     * @return the input stream for the connection registry
     */
    private static InputStream openConnectionRegistry() {
        String registry;
        InputStream result;

        result = null;
        // A system property with the same name can redirect the registry, e.g.
        // -DconnectionRegistry.prop=conf/other.prop; otherwise the default name is used.
        registry = System.getProperty(CONNECTION_REGISTRY_PROPERTIES,
                CONNECTION_REGISTRY_PROPERTIES);
        if (sLog.isDebugEnabled()) {
            sLog.debug("Connection registry: " + registry); //$NON-NLS-1$
        }
        try {
            URL url;
            File f;

            url = null;
            f = new File(registry);
            // The path is checked first as a file, relative to the working directory when not
            // absolute.
            if (f.exists()) {
                url = f.toURI().toURL();
            }
            if (sLog.isDebugEnabled()) {
                sLog.debug("Proxy session factory registry (file): " + url); //$NON-NLS-1$
            }
            if (url == null) {
                // Class.getResource resolves a name without a leading slash against this class's
                // package, so the default is looked up as connection/connectionRegistry.prop on
                // the classpath.
                url = ConnectionRegistry.class.getResource(registry);
                if (sLog.isTraceEnabled()) {
                    sLog.trace("Connection registry url: " + url); //$NON-NLS-1$
                }
            }
            if (url != null) {
                result = url.openStream();
            }
        } catch (final Throwable t) {
            // Any Throwable leaves result null, which findProviders treats the same as a missing
            // registry.
            sLog.error("Error loading connection registry <" + registry + ">: " + t, t); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    private final ConnectionProviderSpi[] loadConnectionRegistry(final InputStream pIs)
            throws IOException {
        final Properties props;
        final List<ConnectionProviderSpi> result;

        result = new ArrayList<ConnectionProviderSpi>();
        props = new Properties();
        props.load(pIs);
        for (@SuppressWarnings("unchecked")
        final Enumeration<String> names = (Enumeration<String>) props.propertyNames(); names.hasMoreElements();) {
            final String name;

            name = names.nextElement();
            // Example: key "ssh.connection" gives protocol "ssh", the properties name from
            // "ssh.props" and the display name from "ssh.name", which defaults to "ssh".
            if (name.endsWith(PROP_CONNECTION_SUFFIX)) {
                Class<?> clzz;

                clzz = null;
                try {
                    // Only ClassNotFoundException is caught, and it skips this entry; linkage or
                    // initializer errors propagate.
                    clzz = Class.forName(props.getProperty(name));
                } catch (final ClassNotFoundException e) {
                    sLog.error(new StringBuilder().append("For connection '").append(name) //$NON-NLS-1$
                            .append("', class: ").append(props.getProperty(name)) //$NON-NLS-1$
                            .append(" couldn't launch ").append("because: ").append(e) //$NON-NLS-1$ //$NON-NLS-2$
                            .toString());
                    continue;
                }
                if (!(ConnectionProviderSpi.class.isAssignableFrom(clzz))) {
                    // Unlike a missing class, a class that does not implement the provider
                    // interface aborts the whole load.
                    throw new IllegalArgumentException("Not a connection provider class: " + clzz); //$NON-NLS-1$
                }
                final String protocol;
                final String properties;
                final String nameProp;

                // The protocol is passed only to the constructor; the schemes the provider is
                // registered under come from its own getConnectionTypes in findProviders.
                protocol = name.substring(0, name.length() - PROP_CONNECTION_SUFFIX.length());
                // Null when there is no .props key; a provider built on ConnectionProviderSpiImpl
                // then loads empty properties.
                properties = props.getProperty(protocol + PROP_CONNECTION_PROPS_SUFFIX);
                nameProp = props.getProperty(protocol + PROP_CONNECTION_NAME_SUFFIX, protocol);
                if (sLog.isDebugEnabled()) {
                    sLog.debug("New connection - protocol: " + protocol + //$NON-NLS-1$
                            ", properties: " + properties + ", name: " + nameProp); //$NON-NLS-1$ //$NON-NLS-2$
                }
                Constructor<?> ctor;
                ConnectionProviderSpi spi;

                ctor = null;
                spi = null;
                try {
                    // Standard constructor: protocol, properties file and name.
                    ctor = clzz.getConstructor(String.class, String.class, String.class);
                    try {
                        spi = (ConnectionProviderSpi) ctor.newInstance(new Object[] { protocol,
                                properties, nameProp });
                    } catch (final Exception ni) {
                        sLog.error("Error constructing: " + clzz + ", with: " + ctor + ", error: " + ni, //$NON-NLS-1$ //$NON-NLS-2$
                                ni);
                        continue;
                    }
                } catch (final NoSuchMethodException e) {
                    sLog.warn("Unable to find standard constructor for connection provider: " //$NON-NLS-1$
                            + clzz + ", protocol: " + protocol + ", error: " + e); //$NON-NLS-1$ //$NON-NLS-2$
                    try {
                        // A provider built this way receives none of protocol, properties or name
                        // from the registry.
                        ctor = clzz.getConstructor((Class[]) null);
                        try {
                            spi = (ConnectionProviderSpi) ctor.newInstance();
                        } catch (final Exception ni) {
                            sLog.error("Error constructing: " + clzz + ", with: " + ctor + ", error: " + ni, //$NON-NLS-1$ //$NON-NLS-2$
                                    ni);
                            continue;
                        }
                    } catch (final NoSuchMethodException ex2) {
                        sLog.error("Unable to find empty constructor for connection provider: " //$NON-NLS-1$
                                + clzz + ", protocol: " + protocol + ", error: " + ex2, ex2); //$NON-NLS-1$ //$NON-NLS-2$
                        continue;
                    }
                }
                sLog.info("Adding connection provider: " + spi.getName() + //$NON-NLS-1$
                        ", class: " + spi.getClass()); //$NON-NLS-1$
                result.add(spi);
            }
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Loaded connection providers: " + result.size()); //$NON-NLS-1$
        }
        // Order follows the enumeration of the Properties keys, which is unspecified, so the order
        // in which conflicting entries are met is not fixed.
        return result.toArray(new ConnectionProviderSpi[result.size()]);
    }

    /** Compare providers by name */
    private static class CompareProvidersByName implements Comparator<ConnectionProviderSpi> {
        @Override
        public int compare(final ConnectionProviderSpi o1, final ConnectionProviderSpi o2) {
            // Case-sensitive natural String order, so "Zeta" sorts before "alpha".
            return o1.getName().compareTo(o2.getName());
        }
    }

} // ConnectionRegistry
