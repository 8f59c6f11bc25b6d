package pref;

import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.util.persistence.PersistentClass;
import solrafen.frameworks.util.persistence.PersistentField;

import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import mail.MailConf;

import proxy.Proxy;

/**
 * Shared preferences.
 */
@PersistentClass
public abstract class SharedPref extends Model
{
    /**
     * Default transfer rate cap unit.
     * This is the unit all components will use
     * as default for rate values formatting and printing.
     */
    public static final RateUnitE DEFAULT_RATE_UNIT = RateUnitE.DEFAULT;

    /**
     * Default download/upload target rate (45000 kbps expressed
     * in the default rate unit)
     */
    public static final double DEFAULT_TARGET_RATE =
        RateUnitE.toUnit(45000.0, RateUnitE.KBPS, DEFAULT_RATE_UNIT);

    /**
     * Setting name used to store the shared preferences version
     */
    public static final String PREF_VERSION = "VERSION";

    /**
     * Property name. Indicates whether any of the properties
     * has changed since it was last saved.
     */
    public static final
    String PROPERTY_CHANGED =
    "changed";

    /**
     * Property name. Corresponds to the default cap for concurrent downloads.
     */
    public static final
    String PROPERTY_CONCURRENT_DOWN_CAP =
    "concurrentDownCap";

    /**
     * Property name. Corresponds to the default cap for concurrent uploads.
     */
    public static final
    String PROPERTY_CONCURRENT_UP_CAP =
    "concurrentUpCap";

    /**
     * Property name. Default download target rate.
     */
    public static final
    String PROPERTY_DEFAULT_TARGET_DOWN =
    "defaultTargetDown";

    /**
     * Property name. Default download target rate unit.
     */
    public static final
    String PROPERTY_DEFAULT_TARGET_DOWN_UNIT =
    "defaultTargetDownUnit";

    /**
     * Property name. Default upload target rate.
     */
    public static final
    String PROPERTY_DEFAULT_TARGET_UP =
    "defaultTargetUp";

    /**
     * Property name. Default upload target rate unit.
     */
    public static final
    String PROPERTY_DEFAULT_TARGET_UP_UNIT =
    "defaultTargetUpUnit";

    /**
     * Property name. DNAT proxy associated to these preferences.
     */
    public static final
    String PROPERTY_DNAT_PROXY =
    "dnatProxy";

    /**
     * Property name. HTTP proxy associated to these preferences.
     */
    public static final
    String PROPERTY_HTTP_PROXY =
    "httpProxy";

    /**
     * Property name. Mail configuration
     */
    public static final
    String PROPERTY_MAIL_CONF =
    "mailConf";

    /**
     * Property name. Indicates whether the shared preferences should
     * be used instead of the user preferences for sending mail messages.
     */
    public static final
    String PROPERTY_MAIL_OVERRIDE =
    "mailOverride";

    /**
     * Property name. Indicates whether the admin network preferences
     * override the user network preferences.
     */
    public static final
    String PROPERTY_NETWORK_OVERRIDE =
    "networkOverride";

    /**
     * Property name. Indicates whether the admin transfer preferences
     * override the user transfer preferences.
     */
    public static final
    String PROPERTY_XFER_OVERRIDE =
    "xferOverride";

    /**
     * Property name. Configuration version.
     */
    public static final
    String PROPERTY_VERSION =
    "version";

    /**
     * Schema name. Indicates the default download target rate.
     */
    public static final
    String SCHEMA_DEF_TGT_DOWN =
    "DEF_TGT_DOWN";

    /**
     * Schema name. Indicates the default download target rate unit.
     */
    public static final
    String SCHEMA_DEF_TGT_DOWN_UNIT =
    "DEF_TGT_DOWN_UNIT";

    /**
     * Schema name. Indicates the default upload target rate.
     */
    public static final
    String SCHEMA_DEF_TGT_UP =
    "DEF_TGT_UP";

    /**
     * Schema name. Indicates the default upload target rate unit.
     */
    public static final
    String SCHEMA_DEF_TGT_UP_UNIT =
    "DEF_TGT_UP_UNIT";

    /**
     * Default concurrent download/upload cap
     */
    public static final
    int DEFAULT_CONCURRENT_CAP =
    3;

    /**
     * Indicates whether any of the properties
     * has changed since it was last saved.
     */
    private boolean mChanged = false;

    /**
     * Listens to changes of any other property.
     */
    private final ChangeListener mChangeListener = new ChangeListener();

    /**
     * See {@link #PROPERTY_CONCURRENT_DOWN_CAP}
     */
    @PersistentField(customNameInSchema = "CONCURRENT_DOWN_CAP")
    private int mConcurrentDownCap = DEFAULT_CONCURRENT_CAP;

    /**
     * See {@link #PROPERTY_CONCURRENT_UP_CAP}
     */
    @PersistentField(customNameInSchema = "CONCURRENT_UP_CAP")
    private int mConcurrentUpCap = DEFAULT_CONCURRENT_CAP;

    /**
     * See {@link #PROPERTY_DEFAULT_TARGET_DOWN}
     */
    @PersistentField(customNameInSchema = SCHEMA_DEF_TGT_DOWN)
    private double mDefaultTargetDown = DEFAULT_TARGET_RATE;

    /**
     * See {@link #PROPERTY_DEFAULT_TARGET_DOWN_UNIT}
     */
    @PersistentField(customNameInSchema = SCHEMA_DEF_TGT_DOWN_UNIT)
    private RateUnitE mDefaultTargetDownUnit = DEFAULT_RATE_UNIT;

    /**
     * See {@link #PROPERTY_DEFAULT_TARGET_UP}
     */
    @PersistentField(customNameInSchema = SCHEMA_DEF_TGT_UP)
    private double mDefaultTargetUp = DEFAULT_TARGET_RATE;

    /**
     * See {@link #PROPERTY_DEFAULT_TARGET_UP_UNIT}
     */
    @PersistentField(customNameInSchema = SCHEMA_DEF_TGT_UP_UNIT)
    private RateUnitE mDefaultTargetUpUnit = DEFAULT_RATE_UNIT;

    /**
     * See {@link #PROPERTY_DNAT_PROXY}
     */
    private Proxy mDnatProxy;

    /**
     * See {@link #PROPERTY_HTTP_PROXY}
     */
    private Proxy mHttpProxy;

    /**
     * See {@link #PROPERTY_MAIL_CONF}
     */
    private MailConf mMailConf;

    /**
     * See {@link #PROPERTY_MAIL_OVERRIDE}
     */
    @PersistentField(customNameInSchema = "MAIL_OVERRIDE")
    private boolean mMailOverride = false;

    /**
     * See {@link #PROPERTY_NETWORK_OVERRIDE}
     */
    @PersistentField(customNameInSchema = "NETWORK_OVERRIDE")
    private boolean mNetworkOverride = false;

    /**
     * See {@link #PROPERTY_XFER_OVERRIDE}
     */
    @PersistentField(customNameInSchema = "XFER_OVERRIDE")
    private boolean mXferOverride = false;

    /**
     * See {@link #PROPERTY_VERSION}
     */
    @PersistentField(customNameInSchema = "VERSION")
    private String mVersion = "";

    /**
     * Instantiates the preference model with objects that were already loaded.
     * @param dnatProxy
     * @param httpProxy
     * @param mailConf
     * @throws NullPointerException if a
     * {@code null} parameter is passed
     */
    public SharedPref(
        final Proxy dnatProxy,
        final Proxy httpProxy,
        final MailConf mailConf)
    {
        // Fields are assigned before listeners are attached, so a null argument throws
        // NullPointerException at the first sub-object listener call, with the fields already
        // holding the arguments. The object also listens to itself, so every setter below feeds
        // ChangeListener.
        mDnatProxy = dnatProxy;
        mHttpProxy = httpProxy;
        mMailConf = mailConf;

        //Attach listener to preferences
        addPropertyChangeListener(mChangeListener);

        //Attach listener to sub-objects
        mDnatProxy.addPropertyChangeListener(mChangeListener);
        // From here on, any property change inside a proxy or the mail configuration also marks
        // these preferences changed.
        mHttpProxy.addPropertyChangeListener(mChangeListener);
        mMailConf.addPropertyChangeListener(mChangeListener);
    }

    /**
     * Forwards the after-load notification to the sub-objects.
     */
    public void afterLoad(
        final boolean sharedEnvironment)
    {
        // The proxies and mail configuration carry no @PersistentField in this class; they receive
        // the load, save and dispose notifications only through these forwards. The setters accept
        // null, but these forwards do not check, so a null sub-object throws NullPointerException.
        mDnatProxy.afterLoad(sharedEnvironment);
        mHttpProxy.afterLoad(sharedEnvironment);
        mMailConf.afterLoad(sharedEnvironment);
    }

    /**
     * Forwards the before-save notification to the sub-objects.
     */
    public void beforeSave(
        final boolean sharedEnvironment)
    {
        // Same order and null rule as afterLoad.
        mDnatProxy.beforeSave(sharedEnvironment);
        mHttpProxy.beforeSave(sharedEnvironment);
        mMailConf.beforeSave(sharedEnvironment);
    }

    /**
     * Disposes the preference model.
     */
    public void dispose(
        final boolean sharedEnvironment)
    {
        mDnatProxy.dispose(sharedEnvironment);
        mHttpProxy.dispose(sharedEnvironment);
        mMailConf.dispose(sharedEnvironment);
    }

    /**
     * Copies the transfer preferences from the provided preferences
     * object to the present object.
     * @param pref
     * preferences
     */
    public void copyXfer(
        final SharedPref pref)
    {
        // Copies only the target rates, their units and the concurrency caps; overrides, proxies
        // and mail settings are left alone. Values and units are copied as stored, without
        // conversion, so each pair keeps its meaning. Every copy goes through a setter and fires
        // an event, which can mark this object changed. A null unit in pref is ignored and the
        // current unit kept.
        setDefaultTargetDown(pref.getDefaultTargetDown());
        setDefaultTargetDownUnit(pref.getDefaultTargetDownUnit());
        setDefaultTargetUp(pref.getDefaultTargetUp());
        setDefaultTargetUpUnit(pref.getDefaultTargetUpUnit());
        setConcurrentDownCap(pref.getConcurrentDownCap());
        setConcurrentUpCap(pref.getConcurrentUpCap());
    }

    /**
     * @return default cap for concurrent downloads
     */
    public int getConcurrentDownCap()
    {
        return mConcurrentDownCap;
    }

    /**
     * @return default cap for concurrent uploads
     */
    public int getConcurrentUpCap()
    {
        return mConcurrentUpCap;
    }

    /**
     * @return default download target rate
     */
    public double getDefaultTargetDown()
    {
        return mDefaultTargetDown;
    }

    /**
     * @return default download target rate (kbps)
     */
    public long getDefaultTargetDownKbps()
    {
        // Converts the stored value from its unit to kbps, then the cast truncates toward zero: a
        // result of 44999.9999 becomes 44999. Results beyond the long range clamp to
        // Long.MAX_VALUE.
        return (long) RateUnitE.toUnit(
            getDefaultTargetDown(),
            getDefaultTargetDownUnit(),
            RateUnitE.KBPS);
    }

    /**
     * @return download target unit
     */
    public RateUnitE getDefaultTargetDownUnit()
    {
        return mDefaultTargetDownUnit;
    }

    /**
     * @return default upload target rate
     */
    public double getDefaultTargetUp()
    {
        return mDefaultTargetUp;
    }

    /**
     * @return default upload target rate (kbps)
     */
    public long getDefaultTargetUpKbps()
    {
        // Same conversion and truncation as the download variant.
        return (long) RateUnitE.toUnit(
            getDefaultTargetUp(),
            getDefaultTargetUpUnit(),
            RateUnitE.KBPS);
    }

    /**
     * @return target unit
     */
    public RateUnitE getDefaultTargetUpUnit()
    {
        return mDefaultTargetUpUnit;
    }

    /**
     * @return preferences version
     */
    public String getVersion()
    {
        return mVersion;
    }

    /**
     * @return DNAT proxy associated with these preferences.
     */
    public Proxy getDnatProxy()
    {
        return mDnatProxy;
    }

    /**
     * @return HTTP proxy associated with these preferences.
     */
    public Proxy getHttpProxy()
    {
        return mHttpProxy;
    }

    /**
     * @return Mail configuration associated with these preferences.
     */
    public MailConf getMailConf()
    {
        return mMailConf;
    }

    /**
     * @return true if any of the properties
     * was modified since it was last saved,
     * false otherwise
     */
    public boolean isChanged()
    {
        return mChanged;
    }

    /**
     * @return true if these preferences overwrite the user mail preferences,
     * false if they will be overwritten by the user mail preferences.
     */
    public boolean isMailOverride()
    {
        return mMailOverride;
    }

    /**
     * @return true if these preferences overwrite the user network preferences,
     * false if they will be overwritten by the user network preferences.
     */
    public boolean isNetworkOverride()
    {
        return mNetworkOverride;
    }

    /**
     * @return true if these preferences overwrite the user transfer preferences,
     * false if they will be overwritten by the user transfer preferences.
     */
    public boolean isXferOverride()
    {
        return mXferOverride;
    }

    /**
     * @param value
     * See {@link #PROPERTY_CHANGED}
     */
    public void setChanged(final boolean value)
    {
        // The object's own listener receives this event. It ignores setChanged(false), so clearing
        // the flag sticks. It answers setChanged(true) with another setChanged(true), which fires
        // nothing because old and new values are equal, ending the loop.
        boolean oldValue = mChanged;
        mChanged = value;
        firePropertyChange(PROPERTY_CHANGED, oldValue, value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_CONCURRENT_DOWN_CAP}
     */
    public void setConcurrentDownCap(final int value)
    {
        int oldValue = mConcurrentDownCap;
        mConcurrentDownCap = value;
        firePropertyChange(PROPERTY_CONCURRENT_DOWN_CAP, oldValue, value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_CONCURRENT_UP_CAP}
     */
    public void setConcurrentUpCap(final int value)
    {
        int oldValue = mConcurrentUpCap;
        mConcurrentUpCap = value;
        firePropertyChange(PROPERTY_CONCURRENT_UP_CAP, oldValue, value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_DEFAULT_TARGET_DOWN}
     */
    public void setDefaultTargetDown(final double value)
    {
        double oldValue = mDefaultTargetDown;
        mDefaultTargetDown = value;
        firePropertyChange(PROPERTY_DEFAULT_TARGET_DOWN, oldValue, value);
    }

    /**
     * @param pTargetDownKbps
     * default download target rate in kbps, converted to the
     * current download target unit
     */
    public void setDefaultTargetDownKbps(final double pTargetDownKbps)
    {
        // Converts into the unit currently set. When changing both, set the unit first; setting it
        // afterwards relabels the number without converting it.
        setDefaultTargetDown(RateUnitE.toUnit(pTargetDownKbps,
            RateUnitE.KBPS,
            getDefaultTargetDownUnit()));
    }

    /**
     * @param value unit; ignored if null
     * See {@link #PROPERTY_DEFAULT_TARGET_DOWN_UNIT}
     */
    public void setDefaultTargetDownUnit(final RateUnitE value)
    {
        // A null unit returns without any change or event.
        if (value == null)
        {
            return;
        }

        // Only the unit is replaced. mDefaultTargetDown keeps its number, so that number's meaning
        // changes with the new unit.
        RateUnitE oldValue = mDefaultTargetDownUnit;
        mDefaultTargetDownUnit = value;
        firePropertyChange(PROPERTY_DEFAULT_TARGET_DOWN_UNIT, oldValue, value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_DEFAULT_TARGET_UP}
     */
    public void setDefaultTargetUp(final double value)
    {
        double oldValue = mDefaultTargetUp;
        mDefaultTargetUp = value;
        firePropertyChange(PROPERTY_DEFAULT_TARGET_UP, oldValue, value);
    }

    /**
     * @param pTargetUpKbps
     * default upload target rate in kbps, converted to the
     * current upload target unit
     */
    public void setDefaultTargetUpKbps(final double pTargetUpKbps)
    {
        setDefaultTargetUp(RateUnitE.toUnit(pTargetUpKbps,
            RateUnitE.KBPS,
            getDefaultTargetUpUnit()));
    }

    /**
     * @param value unit; ignored if null
     * See {@link #PROPERTY_DEFAULT_TARGET_UP_UNIT}
     */
    public void setDefaultTargetUpUnit(final RateUnitE value)
    {
        // A null unit returns without any change or event.
        if (value == null)
        {
            return;
        }

        // Only the unit is replaced; mDefaultTargetUp keeps its number unconverted.
        RateUnitE oldValue = mDefaultTargetUpUnit;
        mDefaultTargetUpUnit = value;
        firePropertyChange(PROPERTY_DEFAULT_TARGET_UP_UNIT, oldValue, value);
    }

    /**
     * @param version
     * See {@link #PROPERTY_VERSION}
     */
    public void setVersion(
        final String version)
    {
        // Version changes also mark the preferences changed through the listener.
        String oldVersion = mVersion;
        mVersion = version;
        firePropertyChange(PROPERTY_VERSION, oldVersion, version);
    }

    /**
     * @param value
     * See {@link #PROPERTY_DNAT_PROXY}
     */
    public void setDnatProxy(final Proxy value)
    {
        // Null is accepted: the field becomes null and no listener is attached. The old object
        // loses the listener, so its later changes no longer mark these preferences changed.
        Proxy oldValue = mDnatProxy;

        //Replace the DNAT proxy
        mDnatProxy = value;

        //Detach listener from previous proxy
        if (oldValue != null)
        {
            oldValue.removePropertyChangeListener(mChangeListener);
        }

        //Attach listener to new proxy
        if (value != null)
        {
            value.addPropertyChangeListener(mChangeListener);
        }

        // Fired last, after the listener has moved, so observers see the new object already wired.
        // This event itself sets changed.
        firePropertyChange(PROPERTY_DNAT_PROXY,
            oldValue,
            value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_HTTP_PROXY}
     */
    public void setHttpProxy(final Proxy value)
    {
        // Same listener handover and null rule as setDnatProxy.
        Proxy oldValue = mHttpProxy;

        //Replace the HTTP proxy
        mHttpProxy = value;

        //Detach listener from previous proxy
        if (oldValue != null)
        {
            oldValue.removePropertyChangeListener(mChangeListener);
        }

        //Attach listener to proxy
        if (value != null)
        {
            value.addPropertyChangeListener(mChangeListener);
        }

        firePropertyChange(PROPERTY_HTTP_PROXY,
            oldValue,
            value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_MAIL_CONF}
     */
    public void setMailConf(final MailConf value)
    {
        // Same listener handover and null rule as setDnatProxy.
        MailConf oldValue = mMailConf;

        //Replace mail configuration
        mMailConf = value;

        //Detach listener from previous configuration
        if (oldValue != null)
        {
            oldValue.removePropertyChangeListener(mChangeListener);
        }

        //Attach listener to new configuration
        if (value != null)
        {
            value.addPropertyChangeListener(mChangeListener);
        }

        firePropertyChange(PROPERTY_MAIL_CONF, oldValue, value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_MAIL_OVERRIDE}
     */
    public void setMailOverride(final boolean value)
    {
        boolean oldValue = mMailOverride;
        mMailOverride = value;
        firePropertyChange(PROPERTY_MAIL_OVERRIDE, oldValue, value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_NETWORK_OVERRIDE}
     */
    public void setNetworkOverride(final boolean value)
    {
        boolean oldValue = mNetworkOverride;
        mNetworkOverride = value;
        firePropertyChange(PROPERTY_NETWORK_OVERRIDE, oldValue, value);
    }

    /**
     * @param value
     * See {@link #PROPERTY_XFER_OVERRIDE}
     */
    public void setXferOverride(final boolean value)
    {
        boolean oldValue = mXferOverride;
        mXferOverride = value;
        firePropertyChange(PROPERTY_XFER_OVERRIDE, oldValue, value);
    }

    /**
     * Marks the preferences as changed whenever another property changes.
     */
    private class ChangeListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(final PropertyChangeEvent evt)
        {
            // Events arrive both from this object and from the proxies and mail configuration, so
            // a sub-object property named changed is handled the same way.
            String prop = evt.getPropertyName();

            //If any property other than "changed" was changed,
            //then update this property as well, so that it is
            //always consistent with all other changes
            if (!PROPERTY_CHANGED.equals(prop) || (Boolean) evt.getNewValue())
            {
                // Any other property, or changed becoming true, sets the flag. Changed becoming
                // false is ignored, so that clearing the flag is not undone by its own event.
                setChanged(true);
            }
        }
    }

}
