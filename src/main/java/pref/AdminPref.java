package pref;

import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.util.persistence.PersistentClass;
import solrafen.frameworks.util.persistence.PersistentField;

import mail.MailConf;

import proxy.Proxy;

/**
 * Admin preferences, including download and upload bandwidth limits
 *
 */
@PersistentClass
public class AdminPref extends SharedPref {

    /**
     * Default value of the limit enabled properties
     */
    public static final boolean DEFAULT_LIMIT_ENABLED = false;

    /**
     * Default string equivalent for limit enabled properties
     */
    public static final String DEFAULT_LIMIT_ENABLED_STR = "false";

    /**
     * Property name for a download limit expressed in {@link #getDownLimitUnit()}.
     */
    public static final String PROPERTY_DOWN_LIMIT = "downLimit";

    /**
     * Property name representing if the download limit is enabled.
     */
    public static final String PROPERTY_DOWN_LIMIT_ENABLED = "downLimitEnabled";

    /**
     * Property name representing the download limit in kbps.
     */
    public static final String PROPERTY_DOWN_LIMIT_KBPS = "downLimitKbps";

    /**
     * Property name for the unit of measure of download limit.
     */
    public static final String PROPERTY_DOWN_LIMIT_UNIT = "downLimitUnit";

    /**
     * Property name for a upload limit expressed in {@link #getUpLimitUnit()}.
     */
    public static final String PROPERTY_UP_LIMIT = "upLimit";

    /**
     * Property name representing if the upload limit is enabled.
     */
    public static final String PROPERTY_UP_LIMIT_ENABLED = "upLimitEnabled";

    /**
     * Property name representing the upload limit in kbps.
     */
    public static final String PROPERTY_UP_LIMIT_KBPS = "upLimitKbps";

    /**
     * Property name for the unit of measure of upload limit.
     */
    public static final String PROPERTY_UP_LIMIT_UNIT = "upLimitUnit";

    /**
     * Default download bandwidth limit, in Kbps
     */
    private double mDefaultDownLimit;

    /**
     * Download bandwidth limit, expressed in {@link #mDownLimitUnit}
     */
    private double mDownLimit;

    /**
     * Flag name indicating whether download limit is in effect
     * The default value is taken from value of {@link #DEFAULT_LIMIT_ENABLED}
     */
    private boolean mDownLimitEnabled = DEFAULT_LIMIT_ENABLED;

    /**
     * Rate unit corresponding to bandwidth limit value
     */
    @PersistentField(customNameInSchema = "DOWN_LIMIT_UNIT")
    private RateUnitE mDownLimitUnit = DEFAULT_RATE_UNIT;

    /**
     * Default upload bandwidth limit, in Kbps
     */
    private double mDefaultUpLimit;

    /**
     * Upload bandwidth limit, expressed in {@link #mUpLimitUnit}
     */
    private double mUpLimit;

    /**
     * Flag name indicating whether upload limit is in effect
     * The default value is taken from value of {@link #DEFAULT_LIMIT_ENABLED}
     */
    private boolean mUpLimitEnabled = DEFAULT_LIMIT_ENABLED;

    /**
     * Rate unit corresponding to bandwidth limit value
     */
    @PersistentField(customNameInSchema = "UP_LIMIT_UNIT")
    private RateUnitE mUpLimitUnit = DEFAULT_RATE_UNIT;

    /**
     * Constructor
     * @param pDnatProxy DNAT proxy
     * @param pHttpProxy HTTP proxy
     * @param pMailConf mail configuration
     */
    public AdminPref(Proxy pDnatProxy, Proxy pHttpProxy, MailConf pMailConf) {
        // Default limits stay 0 and both limits start disabled until the DAO loads values from the
        // configuration.
        super(pDnatProxy, pHttpProxy, pMailConf);
    }

    /**
     * @return Default download bandwidth limit
     */
    public double getDefaultDownLimit() {
        return mDefaultDownLimit;
    }

    /**
     * Get download limit expressed in {@link #getDownLimitUnit()}. See also {@link #getDownLimitKbps()}.
     * @return download limit
     */
    public double getDownLimit() {
        return mDownLimit;
    }

    /**
     * @return download limit in Kbps
     */
    public long getDownLimitKbps() {
        // The long cast drops the fraction, so a limit that converts to 1536.7 Kbps is reported as
        // 1536. Comparisons and Kbps change events see the truncated value.
        return (long)RateUnitE.toUnit(getDownLimit(), getDownLimitUnit(), RateUnitE.KBPS);
    }

    /**
     * @return download limit unit
     */
    public RateUnitE getDownLimitUnit() {
        return mDownLimitUnit;
    }

    /**
     * @return download limit unit
     */
    public RateUnitE getPropertyDownLimitUnit() {
        // Returns the same field as getDownLimitUnit().
        return mDownLimitUnit;
    }

    /**
     * @return upload limit unit
     */
    public RateUnitE getPropertyUpLimitUnit() {
        return mUpLimitUnit;
    }

    /**
     * @return Default upload bandwidth limit
     */
    public double getDefaultUpLimit() {
        return mDefaultUpLimit;
    }

    /**
     * Get upload limit expressed in {@link #getUpLimitUnit()}. See also {@link #getUpLimitKbps()}.
     * @return upload limit
     */
    public double getUpLimit() {
        return mUpLimit;
    }

    /**
     * @return upload limit in Kbps
     */
    public long getUpLimitKbps() {
        return (long)RateUnitE.toUnit(getUpLimit(), getUpLimitUnit(), RateUnitE.KBPS);
    }

    /**
     * @return upload limit unit
     */
    public RateUnitE getUpLimitUnit() {
        return mUpLimitUnit;
    }

    /**
     * @return <code>true</code> if download limit is enabled
     */
    public boolean isDownLimitEnabled() {
        return mDownLimitEnabled;
    }

    /**
     * @return <code>true</code> if upload limit is enabled
     */
    public boolean isUpLimitEnabled() {
        return mUpLimitEnabled;
    }

    /**
     * @param pDefaultDownLimit Default download bandwidth limit, in Kbps
     */
    public void setDefaultDownLimit(double pDefaultDownLimit) {
        // The default is given in Kbps and also replaces the current limit, converted into the
        // current unit. Calling this overwrites any edited limit and fires both limit change
        // events.
        mDefaultDownLimit = pDefaultDownLimit;
        setDownLimitKbps(pDefaultDownLimit);
    }

    /**
     * Set download limit
     * @param pValue value to set
     */
    public void setDownLimit(double pValue) {
        double oldValue = mDownLimit;
        // The old Kbps value is read before the assignment so the Kbps change event carries the
        // real previous value.
        double oldKbps = getDownLimitKbps();
        mDownLimit = pValue;
        firePropertyChange(PROPERTY_DOWN_LIMIT, oldValue, pValue);
        firePropertyChange(PROPERTY_DOWN_LIMIT_KBPS, oldKbps, getDownLimitKbps());
    }

    /**
     * Set whether download limit is in effect
     * @param pValue the value to set
     */
    public void setDownLimitEnabled(boolean pValue) {
        boolean oldValue = mDownLimitEnabled;
        mDownLimitEnabled = pValue;
        firePropertyChange(PROPERTY_DOWN_LIMIT_ENABLED, oldValue, pValue);
    }

    /**
     * Set download limit
     * @param pValue value, in Kbps.
     */
    public void setDownLimitKbps(double pValue) {
        // Only the number is converted. The unit stays as it is, so the Kbps equivalent matches
        // pValue up to truncation.
        setDownLimit(RateUnitE.toUnit(pValue, RateUnitE.KBPS, getDownLimitUnit()));
    }

    /**
     * Set unit of download limit
     * @param pValue the value to set
     */
    public void setDownLimitUnit(RateUnitE pValue) {
        // A null unit is ignored without firing any event, so the unit is never null.
        if (pValue == null) {
            return;
        }
        RateUnitE oldValue = mDownLimitUnit;
        // The stored number is not rescaled when the unit changes. A limit of 10 stays 10 in the
        // new unit, so its Kbps value changes, and the second event reports that change.
        double oldKbps = getDownLimitKbps();
        mDownLimitUnit = pValue;
        firePropertyChange(PROPERTY_DOWN_LIMIT_UNIT, oldValue, pValue);
        firePropertyChange(PROPERTY_DOWN_LIMIT_KBPS, oldKbps, getDownLimitKbps());
    }

    /**
     * @param pDefaultUpLimit Default upload bandwidth limit, in Kbps
     */
    public void setDefaultUpLimit(double pDefaultUpLimit) {
        // The default is given in Kbps and also replaces the current upload limit, converted into
        // the current unit.
        mDefaultUpLimit = pDefaultUpLimit;
        setUpLimitKbps(pDefaultUpLimit);
    }
    
    /**
     * Set upload limit
     * @param pValue value to set.
     */
    public void setUpLimit(double pValue) {
        double oldValue = mUpLimit;
        // The old Kbps value is read before the assignment so the Kbps change event carries the
        // real previous value.
        double oldKbps = getUpLimitKbps();
        mUpLimit = pValue;
        firePropertyChange(PROPERTY_UP_LIMIT, oldValue, pValue);
        firePropertyChange(PROPERTY_UP_LIMIT_KBPS, oldKbps, getUpLimitKbps());
    }

    /**
     * Set whether upload limit is in effect
     * @param pValue the value to set
     */
    public void setUpLimitEnabled(boolean pValue) {
        boolean oldValue = mUpLimitEnabled;
        mUpLimitEnabled = pValue;
        firePropertyChange(PROPERTY_UP_LIMIT_ENABLED, oldValue, pValue);
    }

    /**
     * Set upload limit
     * @param pValue value, in Kbps.
     */
    public void setUpLimitKbps(double pValue) {
        // Only the number is converted into the current upload unit. The unit itself is unchanged.
        setUpLimit(RateUnitE.toUnit(pValue, RateUnitE.KBPS, getUpLimitUnit()));
    }

    /**
     * Set unit of upload limit
     * @param pValue the value to set
     */
    public void setUpLimitUnit(RateUnitE pValue) {
        // A null unit is ignored without firing any event.
        if (pValue == null) {
            return;
        }
        RateUnitE oldValue = mUpLimitUnit;
        // The number is kept, not rescaled, so the Kbps equivalent changes with the unit, and the
        // second event reports it.
        double oldKbps = getUpLimitKbps();
        mUpLimitUnit = pValue;
        firePropertyChange(PROPERTY_UP_LIMIT_UNIT, oldValue, pValue);
        firePropertyChange(PROPERTY_UP_LIMIT_KBPS, oldKbps, getUpLimitKbps());
    }

}
