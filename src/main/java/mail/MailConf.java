package mail;

import solrafen.frameworks.util.persistence.PersistentClass;
import solrafen.frameworks.util.persistence.PersistentField;
import solrafen.frameworks.util.persistence.PersistentFieldDeprecated;

import com.valrinex.mail.MailServiceConfig;
import com.jgoodies.binding.beans.Model;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.ProtectedResource;

/**
 *<p>
 * This class contains all configuration properties related to the email sending.
 *</p>
 */
@PersistentClass(customNameInSchema="MailConfDao")
public class MailConf extends Model {
    /**
     * Default password value. isDefault compares the held password with it and restoreDefaults
     * writes it back, so both agree on what counts as unset.
     */
    static final String DEFAULT_AUTH = "";

    /**
     * Authentication mechanism enum.
     */
    public enum Auth {
        /** No authentication. */
        NONE,
        /** Password based authentication. */
        PASSWORD;
    }
    /** Default authentication type. */
    public static final Auth                    DEFAULT_AUTH_TYPE             = Auth.NONE;
    /** Default authentication type string representation. */
    public static final String                  DEFAULT_AUTH_TYPE_STR         = "NONE";
    /** Default value of the "authentication user" field. */
    public static final String                  DEFAULT_AUTH_USER             = "";
    /** Default email connection type. */
    public static final MailServiceConfig.ConnectionType DEFAULT_CONN_TYPE    = MailServiceConfig.ConnectionType.TLS__REQUIRED;
    /** Default email connection type string representation. */
    public static final String                  DEFAULT_CONN_TYPE_STR         = "TLS__REQUIRED";
    /** Default value of the "enabled" field. */
    public static final boolean                 DEFAULT_ENABLED               = false;
    /** Default value of the "enabled" field string representation. */
    public static final String                  DEFAULT_ENABLED_STR           = "false";
    /** Default value of the "From" field. */
    public static final String                  DEFAULT_FROM_ADDRESS          = "";
    /** Default value of the "From name" field. */
    public static final String                  DEFAULT_FROM_NAME             = "";
    /** Default value of the "Host" field. */
    public static final String                  DEFAULT_HOST                  = "";
    /** Default value of the "Port" field. */
    public static final int                     DEFAULT_PORT                  = 25;
    /** Default value of the "Port" field string representation. */
    public static final String                  DEFAULT_PORT_STR              = "25";
    /** Default value of the "Reply-To" field. */
    public static final String                  DEFAULT_REPLY_TO              = "";
    /** Default value of the "sendForHF" field. */
    public static final boolean                 DEFAULT_SEND_FOR_HF           = false;
    /** Default value of the "sendForHF" field string representation. */
    public static final String                  DEFAULT_SEND_FOR_HF_STR       = "false";

    private static final Logger                 LOGGER                        = LoggerFactory.getLogger (MailConf.class);

    /** Property "password". */
    public static final String                  PROPERTY_AUTH_PASS            = "authPass";

    /** Property "authentication password id". */
    public static final String                  PROPERTY_AUTH_PASS_ID         = "authPassId";

    /** Property "authentication password encrypted". */
    public static final String                  PROPERTY_AUTH_PASS_ENCRYPTED  = "authPassEncrypted";

    /** Property "authentication type". */
    public static final String                  PROPERTY_AUTH_TYPE            = "authType";

    /** Property "authentication user". */
    public static final String                  PROPERTY_AUTH_USER            = "authUser";

    /** Property "Connection Type". */
    public static final String                  PROPERTY_CONN_TYPE            = "connType";

    /** Property "Enabled". */
    public static final String                  PROPERTY_ENABLED              = "enabled";

    /** Property "From". */
    public static final String                  PROPERTY_FROM_ADDRESS         = "fromAddress";

    /** Property "From Name". */
    public static final String                  PROPERTY_FROM_NAME            = "fromName";

    /** Property "Hostname". */
    public static final String                  PROPERTY_HOST                 = "host";

    /** Property "Port". */
    public static final String                  PROPERTY_PORT                 = "port";

    /** Property "Reply-To". */
    public static final String                  PROPERTY_REPLY_TO             = "replyTo";

    /** Property "Send email for HF". */
    public static final String                  PROPERTY_SEND_FOR_HF          = "sendForHF";

    /** Protected holder for "password". */
    private final transient ProtectedResource   mAuthPass;

    /** Protected resource encrypted password description.*/
    private final transient String mAuthPassDescription = "MailConf pass";

    /** Protected resource encrypted password key ID. */
    @PersistentFieldDeprecated(customNameInSchema="authPassId", when="3.8.0")
    private String                              mAuthPassId                   = "";

    /** Protected resource encrypted password.*/
    @PersistentField
    private String mAuthPassEncrypted = "";

    /** Scrambled value of the "password". */
    @Deprecated
    @PersistentFieldDeprecated(customNameInSchema="authPass", when="3.6.1")
    private String                              mAuthPassScrambled            = "";

    /** Authentication type. */
    @PersistentField
    private Auth                                mAuthType                     = DEFAULT_AUTH_TYPE;

    /** Authentication user. */
    @PersistentField
    private String                              mAuthUser                     = "";

    /** Connection type. */
    @PersistentField
    private MailServiceConfig.ConnectionType    mConnType                     = DEFAULT_CONN_TYPE;

    /** Enabled. */
    @PersistentField
    private boolean                             mEnabled                      = false;

    /** From. */
    @PersistentField
    private String                              mFromAddress                  = "";

    /** From Name. */
    @PersistentField
    private String                              mFromName                     = "";

    /** Hostname. */
    @PersistentField
    private String                              mHost                         = "";

    /** Port. */
    @PersistentField
    private int                                 mPort                         = 25;

    /** Reply-To address. */
    @PersistentField
    private String                              mReplyTo                      = "";

    /** Seed for the password scrambler. */
    @Deprecated
    @PersistentFieldDeprecated(when="3.6.1")
    private String                              mScrambler                    = "";

    /** Send email for HF. */
    @PersistentField
    private boolean                             mSendForHF                    = false;

    /**
     * Creates an empty instance with default settings.
     */
    public MailConf () {
        // The holder keeps the plain password. Its key id and encrypted form are read and written
        // through this object's accessors, so they land in mAuthPassId and mAuthPassEncrypted and
        // fire change events like any other property.
        mAuthPass                                 = new ProtectedResource(mAuthPassDescription) {

            @Override
            public String getKeyId() {
                return getAuthPassId();
            }

            @Override
            public void setKeyId(String pKeyId) {
                setAuthPassId(pKeyId);
            }

            @Override
            public String getEncryptedKey() {
                return getAuthPassEncrypted();
            }

            @Override
            public void setEncryptedKey(String pEncryptedKey) {
                setAuthPassEncrypted(pEncryptedKey);
            }
        };
    }

    /**
     * Post-processing after load. Decrypt password and populate not-persistent fields if necessary.
     * @param pShared true if shared preferences are used.
     */
    public void afterLoad(boolean pShared){
        // Any decryption failure is rethrown unchecked, and the password is then not re-set.
        try
        {
            mAuthPass.decryptPassword(pShared);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        // Re-sets the decrypted value only to notify bound views. The key already holds it, so
        // setAuthPass sees equal values and sends null as the old one to force the event.
        setAuthPass(mAuthPass.getKey());
    }

    /**
     * Migrate password from DB to a password store
     * @param pShared true to use the shared password store.
     */
    public void migratePasswordsFromDb(boolean pShared){
        // Called by MailConfDAOImpl.migrate once the key id has been read back from its deprecated
        // field.
        mAuthPass.migrateFromDb(pShared);
    }

    /**
     * Sets not-persistent fields values ready to be written into Db.
     * @param pShared true if shared preferences are used.
     */
    public void beforeSave(boolean pShared) {
        // Has to run before the bean is written; the holder reports its key id and encrypted
        // password only through the callbacks installed in the constructor.
        mAuthPass.encryptPassword(pShared);
    }


    @Override
    public MailConf clone() {
        // Copies the credentials as well.
        return clone(false);
    }

    /**
     * Make full copy.
     *
     * @param pExcludeCreds do not clone credentials.
     * @return the copy, or null if it could not be created
     */
    public MailConf clone(boolean pExcludeCreds) {
        // super.clone is shallow: without the swap below the clone would share this holder, whose
        // callbacks write to this object's fields.
        try {
            MailConf clone = (MailConf) super.clone();
            // The password holder is final, so the clone gets its own one through reflection.
            Field f = MailConf.class.getDeclaredField("mAuthPass");
            f.setAccessible(true);
           // These callbacks must point at the clone; pointing them at this would let an
           // encryption of the clone overwrite this object's key id and encrypted password.
           ProtectedResource auth = new ProtectedResource(mAuthPassDescription) {

                @Override
                public String getKeyId() {
                    return clone.getAuthPassId();
                }

                @Override
                public void setKeyId(String pKeyId) {
                    clone.setAuthPassId(pKeyId);
                }


                @Override
                public String getEncryptedKey() {
                    return clone.getAuthPassEncrypted();
                }

                @Override
                public void setEncryptedKey(String pEncryptedKey) {
                    clone.setAuthPassEncrypted(pEncryptedKey);
                }
            };
            f.set(clone, auth);
            // Drops the key id copied by super.clone so the clone's holder does not start out with
            // this object's.
            clone.setAuthPassId("");
            // With pExcludeCreds the plain password is not placed in the new holder; the encrypted
            // value copied by super.clone is left as it is.
            if(!pExcludeCreds) {
                clone.setAuthPass(getAuthPass());
            }
            return clone;
        }
        catch (Exception e) {
            LOGGER.error (e.getLocalizedMessage (), e);
            return null;
        }
    }


    /**
     * Copy the specified MailConf settings into this one.
     * @param pConf The mail configuration to copy.
     */
    public void copy (MailConf pConf)
    {
        // Copies every user-editable setting through its setter, so listeners see each change. Key
        // id and encrypted password are not copied.
        setAuthPass (pConf.getAuthPass ());
        setAuthType (pConf.getAuthType ());
        setAuthUser (pConf.getAuthUser ());
        setConnType (pConf.getConnType ());
        setEnabled (pConf.isEnabled ());
        setFromAddress (pConf.getFromAddress ());
        setFromName (pConf.getFromName ());
        setHost (pConf.getHost ());
        setPort (pConf.getPort ());
        setReplyTo (pConf.getReplyTo ());
        setSendForHF (pConf.isSendForHF ());
    }

    public void dispose(boolean pShared) {

    }

    /**
     * Getter for the "password".
     *
     * @return the password
     */
    public String getAuthPass () {
        // The plain password lives only in the holder; it is not a persisted field.
        return mAuthPass.getKey();
    }

    public String getAuthPassId(){
        return mAuthPassId;
    }

    public String getAuthPassEncrypted() {
        return mAuthPassEncrypted;
    }

    /**
     * Getter for the "authType" field.
     *
     * @return the authType
     */
    public Auth getAuthType () {
        return mAuthType;
    }

    /**
     * Getter for the "authentication user" field.
     *
     * @return the authUser
     */
    public String getAuthUser () {
        return mAuthUser;
    }

    /**
     * Getter for the "Connection Type" field.
     *
     * @return the connType
     */
    public MailServiceConfig.ConnectionType getConnType () {
        return mConnType;
    }

    /**
     * Getter for the "From" field.
     * This is the sender email address: from@domain
     *
     * @return the from
     */
    public String getFromAddress () {
        return mFromAddress;
    }

    /**
     * Getter for the "From Name" field. This is the sender name applied to the from related between quotes
     * "from name" <from@domain>
     *
     * @return the fromName
     */
    public String getFromName () {
        return mFromName;
    }

    /**
     * Create full sender address as "from name" <from@domain>
     *
     * @return full address of the sender
     */
    public InternetAddress getFullFromAddress () {
        // The two-argument constructor takes the address as given without parsing it; only
        // encoding the name can fail, and then an empty address is returned.
        try {
            return new InternetAddress (getFromAddress (), getFromName ());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error (e.getLocalizedMessage (), e);
        }
        return new InternetAddress ();
    }

    /**
     * Getter for the "Hostname" field.
     *
     * @return the host
     */
    public String getHost () {
        return mHost;
    }

    /**
     * Getter for the "Port" field.
     *
     * @return the port
     */
    public int getPort () {
        return mPort;
    }

    /**
     * Getter for the "Reply-To" field. If a reply to is provided, then this option allow to set it to the receivers.
     *
     * @return the replyTo
     */
    public String getReplyTo () {
        return mReplyTo;
    }

    /**
     * Getter for the "Reply-To" field as an address array.
     *
     * @return the replyTo address, or an empty array if none is set or it is invalid
     */
    public InternetAddress[] getReplyToArray () {
        // No Reply-To gives an empty array, never null.
        if ((getReplyTo () == null) || (getReplyTo ().length () == 0)) {
            return new InternetAddress[0];
        }
        try {
            // The single-argument constructor parses the text, so both from@domain and "name"
            // <from@domain> are accepted; anything unparseable is logged and also yields an empty
            // array.
            return new InternetAddress[] { new InternetAddress (getReplyTo ()) };
        } catch (AddressException e) {
            LOGGER.error ("Error getting reply-To: " + getReplyTo (), e);
        }
        return new InternetAddress[0];
    }

    /**
     * Check if specified configuration contains default settings.
     *
     * @return true if all properties are default.
     */
    public boolean isDefault () {
        // All string fields must be non-null for this check. The key id and encrypted password are
        // not compared, so a bean can count as default while they still hold values.
        return  (mAuthPass.getKey().compareTo (DEFAULT_AUTH) == 0) &&
                (mAuthType == DEFAULT_AUTH_TYPE) &&
                (mAuthUser.equals (DEFAULT_AUTH_USER)) &&
                (mConnType == DEFAULT_CONN_TYPE) &&
                (mEnabled == DEFAULT_ENABLED) &&
                (mFromAddress.equals (DEFAULT_FROM_ADDRESS)) &&
                (mFromName.equals (DEFAULT_FROM_NAME)) &&
                (mHost.equals (DEFAULT_HOST)) &&
                (mPort == DEFAULT_PORT) &&
                (mReplyTo.equals (DEFAULT_REPLY_TO)) &&
                (mSendForHF == DEFAULT_SEND_FOR_HF);
    }

    /**
     * Getter for the "Enabled" field.
     * This field is to enable/disable mailing features.
     *
     * @return the enabled
     */
    public boolean isEnabled () {
        return mEnabled;
    }

    /**
     * Getter for the "Send email for HF" field.
     *
     * @return the sendForHF
     */
    public boolean isSendForHF () {
        return mSendForHF;
    }

    /**
     * Set all settings to their default values.
     */
    public void restoreDefaults () {
        // Each setter fires its own change event. The key id and encrypted password are left
        // untouched.
        setAuthPass(DEFAULT_AUTH);
        setAuthType (DEFAULT_AUTH_TYPE);
        setAuthUser (DEFAULT_AUTH_USER);
        setConnType (DEFAULT_CONN_TYPE);
        setEnabled (DEFAULT_ENABLED);
        setFromAddress (DEFAULT_FROM_ADDRESS);
        setFromName (DEFAULT_FROM_NAME);
        setHost (DEFAULT_HOST);
        setPort (DEFAULT_PORT);
        setReplyTo (DEFAULT_REPLY_TO);
        setSendForHF (DEFAULT_SEND_FOR_HF);
    }

    /**
     * Setter for the "password".
     *
     * @param pValue
     *            to set
     */
    public void setAuthPass (String pValue) {
        String old = mAuthPass.getKey();
        mAuthPass.setKey(pValue);
        // A property change is not sent when old and new are equal and non-null. Passing null as
        // the old value forces the event, e.g. when afterLoad re-sets the decrypted password.
        if(old.equals(pValue)) {
            old = null;
        }
        firePropertyChange (PROPERTY_AUTH_PASS, old, pValue);
    }

   /**
    * Also called by the password holder's callback and by MailConfDAOImpl.migrate.
    */
   public void setAuthPassId(String pValue){
        String old = mAuthPassId;
        mAuthPassId = pValue;
        firePropertyChange(PROPERTY_AUTH_PASS_ID, old, pValue);
    }

    /**
     * Written through the password holder's callback.
     */
    public void setAuthPassEncrypted(String pAuthPassEncrypted) {
        String old = mAuthPassEncrypted;
        mAuthPassEncrypted = pAuthPassEncrypted;
        firePropertyChange(PROPERTY_AUTH_PASS_ENCRYPTED, old, pAuthPassEncrypted);
    }

    /**
     * Setter for the "authType" field.
     *
     * @param pValue
     *            to set
     */
    public void setAuthType (Auth pValue) {
        Auth old = mAuthType;
        mAuthType = pValue;
        firePropertyChange (PROPERTY_AUTH_TYPE, old, pValue);
    }

    /**
     * Setter for the "authentication user" field.
     *
     * @param pValue
     *            to set
     */
    public void setAuthUser (String pValue) {
        String old = mAuthUser;
        mAuthUser = pValue;
        firePropertyChange (PROPERTY_AUTH_USER, old, pValue);
    }

    /**
     * Setter for the "Connection Type" field.
     *
     * @param pValue
     *            to set
     */
    public void setConnType (MailServiceConfig.ConnectionType pValue) {
        MailServiceConfig.ConnectionType old = mConnType;
        mConnType = pValue;
        firePropertyChange (PROPERTY_CONN_TYPE, old, pValue);
    }

    /**
     * Setter for the "Enabled" field.
     * This field is to enable/disable mailing features.
     *
     * @param pValue
     *            to set
     */
    public void setEnabled (boolean pValue) {
        boolean old = mEnabled;
        mEnabled = pValue;
        firePropertyChange (PROPERTY_ENABLED, old, pValue);
    }

    /**
     * Setter for the "From" field.
     * This is the sender email address: from@domain
     *
     * @param pValue
     *            to set
     */
    public void setFromAddress (String pValue) {
        String old = mFromAddress;
        mFromAddress = pValue;
        firePropertyChange (PROPERTY_FROM_ADDRESS, old, pValue);
    }

    /**
     * Setter for the "From Name" field.
     * This is the sender name applied to the from related between quotes:
     * "from name" <from@domain>
     *
     * @param pValue
     *            to set
     */
    public void setFromName (String pValue) {
        String old = mFromName;
        mFromName = pValue;
        firePropertyChange (PROPERTY_FROM_NAME, old, pValue);
    }

    /**
     * Setter for the "Hostname" field.
     *
     * @param pValue
     *            to set
     */
    public void setHost (String pValue) {
        String old = mHost;
        mHost = pValue;
        firePropertyChange (PROPERTY_HOST, old, pValue);
    }

    /**
     * Setter for the "Port" field.
     *
     * @param pValue
     *            to set
     */
    public void setPort (int pValue) {
        int old = mPort;
        mPort = pValue;
        // No range check here; MailConfValidator reports ports rejected by
        // ValidationUtils.isPortValid.
        firePropertyChange (PROPERTY_PORT, old, pValue);
    }

    /**
     * Setter for the "Reply-To" field.
     * If a reply to is provided, then this option allow to set it to the receivers.
     * The same rule applied as "From": email or "name" <email>.
     *
     * @param pValue
     *            to set
     */
    public void setReplyTo (String pValue) {
        String old = mReplyTo;
        mReplyTo = pValue;
        // Not parsed here; the validator and getReplyToArray parse it, the latter falling back to
        // an empty array.
        firePropertyChange (PROPERTY_REPLY_TO, old, pValue);
    }

    /**
     * Setter for the "Send email for HF" field.
     *
     * @param pValue
     *            to set
     */
    public void setSendForHF (boolean pValue) {
        boolean old = mSendForHF;
        mSendForHF = pValue;
        firePropertyChange (PROPERTY_SEND_FOR_HF, old, pValue);
    }
}
