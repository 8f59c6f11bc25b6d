/*
 * Models an Azure storage connection whose only credential is a shared access signature (SAS) URL,
 * kept encrypted when saved and parsed into a SharedAccess view whenever it changes. The URL lives
 * in a ProtectedResource that stores its key id and encrypted form in this object's own fields, so
 * property-change events fire and the persistence layer can read them. afterLoad decrypts the URL
 * and rebuilds the SharedAccess, and beforeSave encrypts it. The nested SharedAccess class parses
 * the URL, records any syntax error and reports which required SAS fields are missing, which the
 * validator turns into messages. Root URLs and Java serialization are both built from the parsed
 * or plain URL.
 */
package connection.azure;

import solrafen.frameworks.util.Constants;

import connection.storage.Storage;
import connection.storage.StorageE;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.blob.ISharedAccessUrl;
import org.soyatec.windowsazure.blob.internal.SharedAccessUrl;

import resources.ProtectedResource;

import utils.NetworkUtils;

public class AzureStorageSas extends AzureStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureStorageSas.class);

    /* Date format */
    private static final String ISO8061_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Shared with the validator so that SAS dates and the current time are both handled in UTC.
     */
    public static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * Sentinel for a null or empty URL; SharedAccess.isEmpty compares against this exact instance,
     * so any other parsed or blank instance counts as non-empty.
     */
    static final SharedAccessUrl EMPTY_SHARED_ACCESS_URL = new SharedAccessUrl();

    /** The signed version must be at least VERSION_2012_02_12 to be accepted. */
    private static final String VERSION_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Stays null only if parsing the fixed literal fails, because the catch below swallows the
     * exception.
     */
    static final Date VERSION_2012_02_12;
    static {
    	DateFormat df = new SimpleDateFormat(VERSION_DATE_FORMAT,Locale.US);	// US for fixed version string format
    	Date d = null;
    	try {
    		d = df.parse("2012-02-12");
    	} catch(Exception e) {}
    	VERSION_2012_02_12 = d;
    }
    /**
     * Parses the sv value as yyyy-MM-dd and accepts it when it falls on or after 2012-02-12; for
     * example "2015-04-05" gives true and "2011-08-18" gives false. Null, empty or unparsable
     * input gives false, and the parse failure is logged as a warning.
     */
    static boolean isAcceptedSignedVersion(String pSignedVersion) {
		//--- sv=2012-02-12, signedVersion field
    	if (nullOrEmpty(pSignedVersion))
    		return false;
    	DateFormat df = new SimpleDateFormat(VERSION_DATE_FORMAT,Locale.US);	//  US for fixed version format
    	Date d = null;
    	try {
    		d = df.parse(pSignedVersion);
    	} catch(Exception e) {
    		LOGGER.warn("Unable to parse signed version: " + pSignedVersion );
    	}
		if (d==null)
			return false;
		return d.compareTo(VERSION_2012_02_12) >= 0;
	}

    /**
     * Parsed view of the current shared URL; it is replaced on every setAzureSharedUrl, in
     * afterLoad and in clone, and stays null until one of these has run.
     */
    private SharedAccess mSharedAccess;

    public static final String PROPERTY_AZURE_SHARED_URL = "azureSharedUrl"; //$NON-NLS-1$

    /**
     * Final and bound to this instance through the anonymous subclass, which is why clone has to
     * replace it by reflection.
     */
    private final ProtectedResource mAzureSharedUrl;


    public static final String PROPERTY_AZURE_SHARED_URL_ID = "azureSharedUrlId"; //$NON-NLS-1$
    private final String mAzureSharedUrlDescription = "AzureSAS url";		//$NON-NLS-1$
    /**
     * Backing field for the ProtectedResource key id; the DAO loads it and removes its stored
     * property on save.
     */
    private String mAzureSharedUrlId = Constants.EMPTY_STR;

    public static final String PROPERTY_AZURE_SHARED_URL_ENCRYPTED  = "azureSharedUrlEncrypted"; //$NON-NLS-1$
    /**
     * Backing field for the encrypted URL, written by ProtectedResource.encryptPassword and
     * persisted by the DAO.
     */
    private String mAzureSharedUrlEncrypted = Constants.EMPTY_STR;

    /**
     * The anonymous ProtectedResource routes its key id and encrypted key through this object's
     * setters, so changes made during encryption fire property-change events.
     */
    public AzureStorageSas() {
        super();
        // Azure shared url
        mAzureSharedUrl = new ProtectedResource(mAzureSharedUrlDescription) {
            @Override
            public String getKeyId() {
                return getAzureSharedUrlId();
            }

            @Override
            public void setKeyId(String pKeyId) {
                setAzureSharedUrlId(pKeyId);
            }

            @Override
            public String getEncryptedKey() {
                return getAzureSharedUrlEncrypted();
            }

            @Override
            public void setEncryptedKey(String pEncryptedKey) {
                setAzureSharedUrlEncrypted(pEncryptedKey);
            }
        };
    }

    /**
     * Decryption has to run before the SharedAccess is rebuilt, because SharedAccess parses the
     * plain URL returned by getKey.
     */
    @Override
    public void afterLoad(boolean pIsShared) throws Exception {
        super.afterLoad(pIsShared);
        mAzureSharedUrl.decryptPassword(pIsShared);
        // rebuild shared access value object
        mSharedAccess = new SharedAccess(mAzureSharedUrl.getKey());
    }

    @Override
    public void migratePasswordsFromDb(boolean pIsShared) {
        super.migratePasswordsFromDb(pIsShared);
        mAzureSharedUrl.migrateFromDb(pIsShared);
    }

    /**
     * Runs the parent's preparation first, then encrypts the URL into mAzureSharedUrlEncrypted,
     * which the DAO writes out.
     */
    @Override
    public void beforeSave(boolean pIsShared) {
        super.beforeSave(pIsShared);
        // always scramble/encrypt the credentials
        mAzureSharedUrl.encryptPassword(pIsShared);
    }

    @Override
    public Storage clone(boolean pExcludeCreds) {
        try {
            // clone mutable field of type ProtectedResource, a reference to this is in the field but in the clone
            // the reference is not set, by just clonning the field we would be reference to the 'clone.this', this causes
            // serialization problem and a stack overflow when the clone try to serialize
            final AzureStorageSas clone = (AzureStorageSas) super.clone(pExcludeCreds);
            // Reflection is needed because the field is final and cannot be assigned on the clone
            // directly.
            Field f = AzureStorageSas.class.getDeclaredField("mAzureSharedUrl");
            f.setAccessible(true);
            f.set(clone, new ProtectedResource(mAzureSharedUrlDescription) {
                @Override
                public String getKeyId() {
                    return clone.getAzureSharedUrlId();
                }

                @Override
                public void setKeyId(String pKeyId) {
                    clone.setAzureSharedUrlId(pKeyId);
                }

                @Override
                public String getEncryptedKey() {
                    return clone.getAzureSharedUrlEncrypted();
                }

                @Override
                public void setEncryptedKey(String pEncryptedKey) {
                    clone.setAzureSharedUrlEncrypted(pEncryptedKey);
                }
            });
            // initialize id/encrypted key
            clone.setAzureSharedUrlId(Constants.EMPTY_STR);
            // With credentials, the id is copied and setAzureSharedUrl also rebuilds the clone's
            // SharedAccess. Without them, the encrypted value is blanked and SharedAccess(null)
            // makes the clone report an empty URL.
            if (!pExcludeCreds) {
                clone.setAzureSharedUrlId(getAzureSharedUrlId());
                clone.setAzureSharedUrl(this.getAzureSharedUrl());
            } else {
                clone.setAzureSharedUrlEncrypted(Constants.EMPTY_STR);
                clone.mSharedAccess = new SharedAccess(null);
            }
            return clone;
        } catch (Exception e) {
            // Any failure in cloning or reflection is logged and turns into a null result, so
            // callers must handle null.
            LOGGER.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    @Override
    public void dispose(boolean pIsShared) {
        super.dispose(pIsShared);
    }

    @Override
    public StorageE getType() {
        return StorageE.AZURE_SAS;
    }

    public String getAzureSharedUrl() {
        return mAzureSharedUrl.getKey();
    }

    public String getAzureSharedUrlId() {
        return mAzureSharedUrlId;
    }

    public String getAzureSharedUrlEncrypted() {
        return mAzureSharedUrlEncrypted;
    }

    @Override
    public String getStorageRootUrl() {
        if (mSharedAccess == null)
            throw new IllegalArgumentException("No shared access defined.");//$NON-NLS-1$
        StringBuilder storageRoot = new StringBuilder();
        storageRoot.append(getType().getScheme());
        storageRoot.append("://"); //$NON-NLS-1$
        storageRoot.append(NetworkUtils.encodeForURI(mSharedAccess.getAccountName()));
        storageRoot.append(":"); //$NON-NLS-1$
        storageRoot.append(NetworkUtils.encodeForURI(getBase64EncodedSharedAccessSignature()));
        storageRoot.append("@"); //$NON-NLS-1$
        storageRoot.append(NetworkUtils.encodeForURI(getHost()));
        if (getAzureApi() != AzureStorage.AzureApi.BLOCK)
            storageRoot.append("?solrafen.azure.api=" + getAzureApi());//$NON-NLS-1$
        return storageRoot.toString();
    }

    public SharedAccess getSharedAccess() {
        return mSharedAccess;
    }

    /**
     * Returns null when no URL has been set yet; otherwise it encodes the parsed signed string
     * through the static helper.
     */
    @Override
    String getBase64EncodedSharedAccessSignature() {
        if (mSharedAccess == null)
            return null;
        return AzureStorageSas.getBase64EncodedSharedAccessSignature(mSharedAccess.getSignedString());
    }

    /**
     * Only the plain shared URL is written; on read, setAzureSharedUrl restores it and rebuilds
     * the SharedAccess from it.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(getAzureSharedUrl());
    }

    private void readObject(ObjectInputStream in) throws IOException {
        setAzureSharedUrl(in.readUTF());
    }

    /**
     * With no stream data, the URL is cleared, and SharedAccess(null) then reports isEmpty.
     */
    private void readObjectNoData() throws ObjectStreamException {
        setAzureSharedUrl(null);
    }

    /**
     * The old value is read before setKey so the event carries the previous URL. Listeners run
     * before mSharedAccess is rebuilt, so during the event getSharedAccess still returns the old
     * parse.
     */
    public void setAzureSharedUrl(String pAzureSharedUrl) {
        String oldValue = mAzureSharedUrl.getKey();
        mAzureSharedUrl.setKey(pAzureSharedUrl);
        firePropertyChange(PROPERTY_AZURE_SHARED_URL, oldValue, pAzureSharedUrl);
        mSharedAccess = new SharedAccess(pAzureSharedUrl);
    }

    public void setAzureSharedUrlId(String pAzureSharedUrlId) {
        String oldValue = getAzureSharedUrlId();
        mAzureSharedUrlId = pAzureSharedUrlId;
        firePropertyChange(PROPERTY_AZURE_SHARED_URL_ID, oldValue, pAzureSharedUrlId);
    }

    public void setAzureSharedUrlEncrypted(String pAzureSharedUrlEncrypted) {
        String oldValue = getAzureSharedUrlEncrypted();
        mAzureSharedUrlEncrypted = pAzureSharedUrlEncrypted;
        firePropertyChange(PROPERTY_AZURE_SHARED_URL_ENCRYPTED, oldValue, pAzureSharedUrlEncrypted);
    }

    // shared access signature
    public static class SharedAccess {
        /**
         * Kept unparsed so getSharedAccessUrl and getHiddenOffsetStart work on the exact text the
         * user supplied.
         */
        private final String mSharedUrl;
        private final ISharedAccessUrl mSharedAccessUrl;
        /**
         * Stays null when the URL is null, empty or parsed without a syntax problem.
         */
        private String mSyntaxError;

        public SharedAccess(String pSharedUrl) {
            mSharedUrl = pSharedUrl;
            // Null or empty input maps to the shared sentinel without parsing, so mSyntaxError
            // stays null in that case.
            mSharedAccessUrl = (pSharedUrl == null || pSharedUrl.length() <= 0) ? EMPTY_SHARED_ACCESS_URL
                    : createURI(pSharedUrl);
        }

        boolean isEmpty() {
            return mSharedAccessUrl == EMPTY_SHARED_ACCESS_URL;
        }

        public String getSharedAccessUrl() {
            return mSharedUrl;
        }

        /**
         * When the URI constructor throws, uri stays null, so the generic invalid-URI message
         * below replaces the reason-and-index text. A URL that parses as a URI but lacks a host,
         * scheme or path gets the same message.
         */
        private ISharedAccessUrl createURI(String pSharedUrl) {
            URI uri = null;
            try {
                uri = new URI(pSharedUrl);
            } catch (URISyntaxException e) {
                // report error
                mSyntaxError = e.getReason() + " at index " + e.getIndex(); //$NON-NLS-1$
            }
            // host, scheme and path are required
            if (uri == null || Storage.nullOrEmpty(uri.getHost())
                    || nullOrEmpty(uri.getScheme()) || nullOrEmpty(uri.getPath()))
                mSyntaxError = Messages.getString("AzureStorageSasValidator.sas.invalid.uri"); //$NON-NLS-1$
            // If the SAS parser throws although the URI checks passed, the failure is only
            // debug-logged, so mSyntaxError stays null and a blank instance is returned.
            if (mSyntaxError == null) {
                try {
                    return SharedAccessUrl.parse(pSharedUrl);
                } catch (Exception e) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Error decoding shared url: " + e);//$NON-NLS-1$
                }
            } else
                LOGGER.error(mSyntaxError);
            // A fresh instance rather than the sentinel, so a malformed URL is reported through
            // getSyntaxError and not as an empty field.
            return new SharedAccessUrl();
        }

        public String getSyntaxError() {
            return mSyntaxError;
        }

        public String getAccountName() {
            return mSharedAccessUrl.getAccountName();
        }

        public String getContainerName() {
            return mSharedAccessUrl.getContainerName();
        }

        public int getHiddenOffsetStart() {
            int result = 0;
            String account = getAccountName();
            if (!Storage.nullOrEmpty(account)) {
                int pos = mSharedUrl.indexOf(account + ".");
                if (pos >= 0)
                    result = pos + account.length();
            }
            return result;
        }

        String getSignedString() {
            return mSharedAccessUrl.getSignedString();
        }

        /**
        *
		* @return null if *all* required fields are present
		*/
		String[] getMissingRequired() {
			// A missing signed string returns only "signed-string" at once; otherwise every absent
			// field is collected. The codes are sv, sr, se, sp and sig, and the validator turns
			// each into a message key.
			ArrayList<String> result = new ArrayList<String>();
			if (nullOrEmpty(getSignedString()))
				return new String[] { "signed-string" };
			// sv counts as missing not only when absent but also when it cannot be parsed or is
			// older than 2012-02-12.
			if (!isAcceptedSignedVersion(getSignedVersion()))
				result.add("sv");
			if (nullOrEmpty(getSignedResource()))
				result.add("sr");
			if (nullOrEmpty(getSignedExpiry()))
				result.add("se");
			if (nullOrEmpty(getSignedPermissions()))
				result.add("sp");
			if (nullOrEmpty(getSignature()))
				result.add("sig");
			return result.size() == 0 ? null : result.toArray(new String[0]);
		}

        /** @param pSignedDate expected date format in ISO8061 */
        private Date getDate(String pSignedDate) throws ParseException {
            // A new formatter is created on each call because SimpleDateFormat keeps mutable
            // state. The UTC zone makes the literal trailing Z read as UTC.
            DateFormat iso8061Format = new SimpleDateFormat(ISO8061_PATTERN, Locale.US);//  US for fixed calendar
            iso8061Format.setTimeZone(UTC_ZONE);
            // decode before parsing
            String date = null;
            try {
                // Query values may be percent-encoded; for example "2013-04-01T12%3A00%3A00Z"
                // decodes to "2013-04-01T12:00:00Z" before parsing.
                date = URLDecoder.decode(pSignedDate, "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                // UTF-8 charset is a requirement
                throw new IllegalStateException("UTF-8 is a required encoding."); //$NON-NLS-1$
            }
            return iso8061Format.parse(date);
        }

        /**
         * @return null if empty
         * @throws ParseException - invalid date
         */
        public Date getStartDate() throws ParseException {
            String start = getSignedStart();
            if (Storage.nullOrEmpty(start))
                return null;
            return getDate(start);
        }

        /**
         * @return null if empty
         * @throws ParseException - invalid date
         */
        public Date getExpirationDate() throws ParseException {
            String end = getSignedExpiry();
            if (Storage.nullOrEmpty(end))
                return null;
            return getDate(end);
        }

        public String getSignature() {
            return mSharedAccessUrl.getSignature();
        }

        public String getSignedExpiry() {
            return mSharedAccessUrl.getSignedExpiry();
        }

        public String getSignedIdentifier() {
            return mSharedAccessUrl.getSignedIdentifier();
        }

        public String getSignedPermissions() {
            return mSharedAccessUrl.getSignedPermissions();
        }

        public String getSignedResource() {
            return mSharedAccessUrl.getSignedResource();
        }

        public String getSignedStart() {
            return mSharedAccessUrl.getSignedStart();
        }

        public String getSignedVersion() {
            return mSharedAccessUrl.getSignedVersion();
        }

        public String getSignedIp() {
            return mSharedAccessUrl.getSignedIp();
        }

        public String getSignedProtocol() {
            return mSharedAccessUrl.getSignedProtocol();
        }
    }
}
