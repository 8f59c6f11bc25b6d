/*
 * Holds the settings for one transfer endpoint as a bindable bean: host, user and ports, password
 * or key pair login, encryption-at-rest passwords, bandwidth, retry, mail and storage options,
 * with one facade per storage type kept in mStorageMap. Persisted values live in annotated fields,
 * while the three passwords sit in ProtectedResource holders that read and write the peer's key id
 * and encrypted-string fields through callbacks. Persistence code is expected to call afterLoad
 * after reading a peer and beforeSave before writing one; both pass the shared flag to the holders
 * and storages and mark the peer saved. Inner listeners keep the persisted mirrors (public key
 * identity, key pair shared flag, template name and shared flag) in step with the linked KeyPair
 * and Template, and keep the display name in step with name, host and user. Identity is the uuid
 * alone, and clone builds a deep copy with a fresh uuid whose listeners, holders and storages
 * belong to the copy.
 */
package connection;

import solrafen.faspmanager.DeleteSource;
import solrafen.faspmanager.Encryption;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.faspmanager.Resume;
import solrafen.frameworks.ui.presentationmodel.ModelUtils;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.unit.TimeUnitE;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.persistence.PersistentField;
import solrafen.frameworks.util.persistence.PersistentFieldDeprecated;

import com.valrinex.ats.client.model.AtsSubscription;
import com.jgoodies.binding.beans.Model;

import connection.storage.Storage;
import connection.storage.StorageE;

import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.mail.internet.InternetAddress;

import keys.KeyPair;

import mail.Template;

import model.AuditField;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;
import resources.ProtectedResource;

import xfer.XferNameE;

/**
 * Change events come from Model's firePropertyChange, and only thirteen setters use it: browse
 * timeout, display name, fasp port, host, key pair, mail template, name, pass, public key auth,
 * shared, ssh port, storage type and user. Every other setter assigns the field without notifying
 * anyone, so bound views see those values only when they read them again.
 */
public class Peer extends Model implements Cloneable {
	/**
	 * This class removes the key pair when it is deleted, follows changes
	 * of the key pair identity, and masters shared status (a non-shared key
	 * pair is dropped from a shared peer).
	 */
	private class KeyPairListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			boolean modified = false;

			// Property names are compared as plain strings, and these three are exactly the names
			// connectKeyPairListener registers, so no other event reaches this method.
			if (evt.getPropertyName().equals("exists")) {
				// A key pair that stops existing is detached; setKeyPair(null) also releases this
				// listener from it, turns public key auth off and clears keyPairShared.
				if (evt.getNewValue() == Boolean.FALSE) {
					setKeyPair(null);
					modified = true;
				}
			} else if (evt.getPropertyName().equals("shared")) {
				// The unboxing expects the event to carry a non-null Boolean.
				final boolean keyShared = (Boolean) evt.getNewValue();
				// A shared peer may reference only a shared key pair, so a key turning private on
				// a shared peer cuts the link; in every other case the persisted flag simply
				// mirrors the key's new state.
				if (isShared() && !keyShared) {
					// delete non-shared keys if host is shared
					setKeyPair(null);
				} else {
					setKeyPairShared(keyShared);
				}
				modified = true;
			} else if (evt.getPropertyName().equals("identity")) {
				// publicKeyIdentity is the stored copy of the identity, because the keyPair field
				// itself carries no persistent annotation.
				setPublicKeyIdentity((String) evt.getNewValue());
				modified = true;
			}
		}
	}

	/**
	 * Listens for name changes that should trigger regeneration of default name.
	 */
	private class NameChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent pEvt) {
			// ObjectUtils.notEqual treats two nulls as equal, so only a real change recomputes the
			// name; the listener is registered for name, host and user, each of which can change
			// the derived display name.
			if (ObjectUtils.notEqual(pEvt.getNewValue(), pEvt.getOldValue())) {
				updateDisplayName();
			}
		}
	}

	/**
	 * Held in mPeerAccessStatus, which starts as null rather than UNKNOWN.
	 */
	public enum PeerAccessStatus {
		ACCESSED, FAILED, UNKNOWN;
	}

	/**
	 * This class falls back to the default template when the template is deleted,
	 * and follows changes of the template name and shared status.
	 */
	private class TemplateListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			boolean modified = false;
			// Works like the key pair case: a shared peer falls back to the default template when
			// its template turns private, and otherwise the stored flag is written only when it
			// differs from the new value.
			if (evt.getPropertyName().equals("shared")) {
				final Boolean newVal = (Boolean) evt.getNewValue();
				if (newVal == Boolean.FALSE && isShared()) {
					// if peer is shared and template is no longer shared, use default template
					setMailTemplate(sDefaultTemplate);
					modified = true;
				} else if (newVal.booleanValue() != isMailTemplateShared()) {
					setMailTemplateShared(newVal);
					modified = true;
				}
			} else if (evt.getPropertyName().equals("exists")) {
				// A deleted template is replaced by the default; setMailTemplate moves this
				// listener off the old template and onto the new one.
				if (evt.getNewValue() == Boolean.FALSE) {
					setMailTemplate(sDefaultTemplate);
					modified = true;
				}
			} else if (evt.getPropertyName().equals("name")) {
				// Keeps the persisted mailTemplateName current, since the Template reference
				// itself is not a persistent field.
				setMailTemplateName((String) evt.getNewValue());
				modified = true;
			}
		}
	}

	/**
	 * An option counts as supported by a peer unless it appears in that peer's excluded array.
	 */
	public enum TransferOption {
		FILE_ATTR_PRESERVE_OWNER,
		FILE_ATTR_PRESERVE_TS,
		HOT_FOLDER,
		RESUME_CHECKSUM,
		RESUME_FILE_ATTRIBUTES,
		RESUME_INCOMPLETE_FILE;

		/**
		 * A null or empty exclusion list supports everything; otherwise a linear identity scan
		 * decides. Example: against CLOUD_DOCROOT_EXCLUDED_TRANSFER_OPTIONS, HOT_FOLDER is not
		 * found and yields true, while RESUME_CHECKSUM matches and yields false.
		 */
		public static boolean isSupported(final TransferOption[] pExcluded, final TransferOption pOption) {
			if (pExcluded == null || pExcluded.length == 0) {
				return true;
			}
			for (final TransferOption opt : pExcluded) {
				if (opt == pOption) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Unlike isSupported, a missing peer or option answers false rather than true.
		 */
		private static boolean support(final Peer pPeer, final TransferOption pOption) {
			if (pPeer == null || pOption == null) {
				return false;
			}
			return isSupported(pPeer.getExcludedTransferOptions(), pOption);
		}

		public static boolean supportHotFolder(final Peer pPeer) {
			return support(pPeer, HOT_FOLDER);
		}

		public static boolean supportPreserveTimestamp(final Peer pPeer) {
			return support(pPeer, FILE_ATTR_PRESERVE_TS);
		}

		public static boolean supportResumeIncompleteFile(final Peer pPeer) {
			return support(pPeer, RESUME_INCOMPLETE_FILE);
		}
	}

	/**
	 * Local peer with default values that has not been saved yet.
	 */
	private static class UnsavedLocalPeer extends Peer {
		/**
		 * Runs after the Peer constructor, so the storages already exist and getStorage() must
		 * find one for the default storage type. setName and setHost fire events that the name
		 * listener turns into a fresh display name.
		 */
		UnsavedLocalPeer() {
			setRemote(false);
			setName(LOCAL_PEER_DEFAULT_NAME);
			setHost(TXT_HOST);
			setOs(MiscUtils.getOs());
			getStorage().setLastVisitedDir(Environment.getDesktopDirPath());
		}
	}

	/**
	 * Passed to TransferOption.isSupported, this list rejects owner preservation and checksum
	 * resume and accepts the other four options.
	 */
	public static final TransferOption[] CLOUD_DOCROOT_EXCLUDED_TRANSFER_OPTIONS = {
		TransferOption.FILE_ATTR_PRESERVE_OWNER,
		TransferOption.RESUME_CHECKSUM
	};

	static final String DEFAULT_CONNECTION_TYPE = "SSH";

	public static final String EMPTY_STRING = "";

	/**
	 * Zero-length, so a single shared instance can be handed out without copying;
	 * getExcludedTransferOptions returns it.
	 */
	public static final TransferOption[] EMPTY_TRANSFER_OPTIONS = {};

	public static final String LOCAL_PEER_DEFAULT_NAME = Messages.getString("UnsavedLocalPeer.default.name");

	private static final Logger LOGGER = LoggerFactory.getLogger(Peer.class);

	public static final String PROPERTY_BROWSE_CONN_TIMEOUT_S = "browseConnTimeoutS";

	public static final String PROPERTY_DISPLAY_NAME = "displayName";

	public static final String PROPERTY_FASP_PORT = "faspPort";

	public static final String PROPERTY_HOST = "host";

	public static final String PROPERTY_KEY_PAIR = "keyPair";

	public static final String PROPERTY_MAIL_TEMPLATE = "mailTemplate";

	public static final String PROPERTY_NAME = "name";

	public static final String PROPERTY_PASS = "pass";

	public static final String PROPERTY_PUBLIC_KEY_AUTH = "publicKeyAuth";

	public static final String PROPERTY_SHARED = "shared";

	public static final String PROPERTY_SSH_PORT = "sshPort";

	public static final String PROPERTY_STORAGE_TYPE = "storageType";

	public static final String PROPERTY_USER = "user";

	/**
	 * Peers constructed before this is set, UNSAVED_LOCAL_PEER included, start without a mail
	 * template. Class initialization builds that peer before any call to setDefaultTemplate can
	 * run.
	 */
	private static Template sDefaultTemplate = null;

	/**
	 * SimpleDateFormat keeps mutable internal state, so in this class the shared instance is used
	 * only through the synchronized formatNewDate.
	 */
	static DateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

	/**
	 * Static initializers run in textual order, so this field, LOCAL_PEER_DEFAULT_NAME, LOGGER and
	 * sFormatter must be declared before UNSAVED_LOCAL_PEER, whose constructor reads them.
	 */
	private static final String TXT_HOST = Messages.getString("UnsavedLocalPeer.default.host");

	/**
	 * To be used as global static singleton for the local peer values that have not yet been saved.
	 */
	public static final Peer UNSAVED_LOCAL_PEER = new UnsavedLocalPeer();

	/**
	 * Synchronizing on the class keeps concurrent callers from sharing the formatter's calendar
	 * while a date is formatted.
	 */
	static synchronized String formatNewDate() {
		return sFormatter.format(new Date());
	}

	/**
	 * afterLoad uses this to fill xferNameCustom when it was stored empty; the message is
	 * parameterized with Environment's user name.
	 */
	static String genDefaultXferName() {
		return Messages.getMessage("Peer.default.xfer.name", Environment.getUserName());
	}

	/**
	 * Host is checked first, so a user without a host is ignored; neither argument may be null
	 * once it is reached. Example: ("u", "") gives the generic connection-name message, ("", "h")
	 * gives "h", and ("u", "h") gives "u@h".
	 */
	public static String generateDefaultName(final String user, final String host) {
		if (host.length() == 0) {
			return Messages.getString("Peer.default.connection.name");
		}

		if (user.length() == 0) {
			return host;
		}

		return user + "@" + host;
	}

	public static Template getDefaultTemplate() {
		return sDefaultTemplate;
	}

	/**
	 * Affects only peers built, and templates replaced, after the call; peers that already exist
	 * keep their current template.
	 */
	public static void setDefaultTemplate(final Template pDefaultTemplate) {
		sDefaultTemplate = pDefaultTemplate;
	}

	@PersistentField(customNameInSchema = "AUTO_DETECT_CAPACITY")
	private boolean autoDetectCapacity = false;

	@PersistentField(customNameInSchema = "BROWSE_CONN_TIMEOUT_S")
	private int browseConnTimeoutS = 20;

	@PersistentField(customNameInSchema = "CONNECTABLE")
	private boolean connectable = false;

	@PersistentField(customNameInSchema = "CONNECTION_TYPE")
	private String connectionType = DEFAULT_CONNECTION_TYPE;

	/**
	 * The audit fields start empty and are filled by setupCreationFields, which every constructor
	 * and clone call runs.
	 */
	@AuditField
	@PersistentField(customNameInSchema = "CREATED_BY")
	private String createdBy = EMPTY_STRING;

	@AuditField
	@PersistentField(customNameInSchema = "CREATION_TIME")
	private String creationTime = EMPTY_STRING;

	@PersistentField(customNameInSchema = "DEC_AT_REST_DOWN")
	private boolean decAtRestDown = false;

	/**
	 * This holder has no persistent annotation of its own. The callbacks wired in the constructor
	 * route its state through decAtRestDownPassId and decAtRestDownPassEncrypted, so saving those
	 * strings is what stores this password.
	 */
	private final ProtectedResource mDecAtRestDownPass;

	private final String mDecAtRestDownPassDescription = "Peer EAR download password";

	@Deprecated
	@PersistentFieldDeprecated(customNameInSchema = "DEC_AT_REST_DOWN_PASS_SCRAMBLED", when = "3.6.1")
	private String decAtRestDownPassScrambled = EMPTY_STRING;

	/**
	 * Reached by the holder through setDecAtRestDownPassEncrypted, and cleared in clones made
	 * without credentials.
	 */
	@PersistentField(customNameInSchema = "DEC_AT_REST_DOWN_PASS_ENCRYPTED")
	private String decAtRestDownPassEncrypted = EMPTY_STRING;

	@PersistentFieldDeprecated(customNameInSchema = "DEC_AT_REST_DOWN_PASS_ID", when = "3.8.0")
	private String decAtRestDownPassId = EMPTY_STRING;

	@PersistentField(customNameInSchema = "DELETE_SOURCE")
	private DeleteSource deleteSource = DeleteSource.DEFAULT;

	@PersistentField(customNameInSchema = "DOWN_BW_KBPS")
	private long downBwKbps = 100000;

	@PersistentField(customNameInSchema = "DOWN_BW_UNIT")
	private RateUnitE downBwUnit = RateUnitE.DEFAULT;

	@PersistentField(customNameInSchema = "ENC")
	private Encryption enc = Encryption.AES128;

	@PersistentField(customNameInSchema = "ENC_AT_REST_UP")
	private boolean encAtRestUp = false;

	private final ProtectedResource mEncAtRestUpPass;

	private final String mEncAtRestUpPassDescription = "Peer EAR upload password";

	@Deprecated
	@PersistentFieldDeprecated(customNameInSchema = "ENC_AT_REST_UP_PASS_SCRAMBLED", when = "3.6.1")
	private String encAtRestUpPassScrambled = EMPTY_STRING;

	@PersistentField(customNameInSchema = "ENC_AT_REST_UP_PASS_ENCRYPTED")
	private String encAtRestUpPassEncrypted = EMPTY_STRING;

	@PersistentFieldDeprecated(customNameInSchema = "ENC_AT_REST_UP_PASS_ID", when = "3.8.0")
	private String encAtRestUpPassId = EMPTY_STRING;

	/**
	 * clone and revertTo copy this list into a fresh LinkedList so that two peers never share it.
	 * getExcludePatterns and setExcludePatterns, however, hand over the reference itself.
	 */
	@PersistentField(customNameInSchema = "EXCLUDE_PATTERNS")
	private List<String> excludePatterns = new LinkedList<String>();

	@PersistentField(customNameInSchema = "FASP_PORT")
	private int faspPort = 33001;

	@PersistentField(customNameInSchema = "GEN_MANIFEST")
	private boolean genManifest = false;

	@PersistentField(customNameInSchema = "HOST")
	private String host = EMPTY_STRING;

	/**
	 * The {@link KeyPair} independently maintains the identity value in {@link KeyPair#getIdentity()}.
	 */
	private KeyPair keyPair = null;

	/**
	 * The persisted mirror of the linked key pair's shared flag, written by setKeyPair and
	 * KeyPairListener.
	 */
	@PersistentField(customNameInSchema = "KEY_PAIR_SHARED")
	private boolean keyPairShared = false;

	@Deprecated
	@PersistentFieldDeprecated(customNameInSchema = "LAST_DIR", when = "2.7.6")
	private String lastDir = "/";

	/**
	 * Its persistent mapping is marked non-writable; within this class it changes only in
	 * updateLastModifiedFields.
	 */
	@AuditField
	@PersistentField(writable = false, customNameInSchema = "LAST_MODIFIED_BY")
	private String lastModifiedBy = EMPTY_STRING;

	@AuditField
	@PersistentField(customNameInSchema = "LAST_MODIFIED_TIME")
	private String lastModifiedTime = EMPTY_STRING;

	@PersistentField(customNameInSchema = "MAIL_ENABLED")
	private boolean mailEnabled = false;

	@PersistentField(customNameInSchema = "MAIL_MESSAGE")
	private String mailMessage = EMPTY_STRING;

	@PersistentField(customNameInSchema = "MAIL_SUBJECT")
	private String mailSubject = EMPTY_STRING;

	/**
	 * Not persisted. mailTemplateName and mailTemplateShared are the stored mirrors, and
	 * setMailTemplate and TemplateListener keep them current.
	 */
	private Template mailTemplate;

	@PersistentField(customNameInSchema = "MAIL_TEMPLATE_NAME")
	private String mailTemplateName;


	@PersistentField(customNameInSchema = "MAIL_TEMPLATE_SHARED")
	private boolean mailTemplateShared;

	/**
	 * Starts as an empty array rather than null.
	 */
	@PersistentField(customNameInSchema = "MAIL_TO")
	private InternetAddress[] mailTo = new InternetAddress[0];

	@PersistentField(customNameInSchema = "MAIL_WHEN_COMPLETE")
	private boolean mailWhenComplete = true;

	@PersistentField(customNameInSchema = "MAIL_WHEN_ERROR")
	private boolean mailWhenError = true;

	@PersistentField(customNameInSchema = "MAIL_WHEN_START")
	private boolean mailWhenStart = true;

	@PersistentField(customNameInSchema = "MANIFEST_DIR")
	private String manifestDir = Environment.getDesktopDirPath();

	/**
	 * Not persisted: derived from name, or from user and host when name is empty, and recomputed
	 * by updateDisplayName.
	 */
	private String mDisplayName = EMPTY_STRING;

	@PersistentField(customNameInSchema = "MIN_DOWN_KBPS")
	private long minDownKbps = 0;

	@PersistentField(customNameInSchema = "MIN_DOWN_PCT")
	private int minDownPct = 0;

	@PersistentField(customNameInSchema = "MIN_UP_KBPS")
	private long minUpKbps = 0;

	@PersistentField(customNameInSchema = "MIN_UP_PCT")
	private int minUpPct = 0;

	/**
	 * The three listener fields are final, yet each listener is bound to the peer that created it;
	 * clone therefore replaces them by reflection with instances bound to the copy.
	 */
	private final KeyPairListener mKeyPairListener = new KeyPairListener();

	private final NameChangeListener mNameChangeListener = new NameChangeListener();

	/**
	 * Starts null, not UNKNOWN.
	 */
	private PeerAccessStatus mPeerAccessStatus;

	// facades to storage objects
	private final HashMap<StorageE, Storage> mStorageMap = new HashMap<StorageE, Storage>();

	private final TemplateListener mTemplateListener = new TemplateListener();

	@PersistentField(customNameInSchema = "MTU_BYTES")
	private int mtuBytes = 1492;

	/**
	 * Parsed lazily from host by getUrl and reset to null by setHost; it also stays null while
	 * host does not parse as a URL.
	 */
	private URL mUrl = null;


	@PersistentField(customNameInSchema = "NAME")
	private String name = EMPTY_STRING;

	@PersistentField(customNameInSchema = "OS")
	private MiscUtils.Os os = MiscUtils.Os.LINUX;

	@PersistentField(customNameInSchema = "OVERRIDE_GLOBAL_SPEED")
	private boolean overrideGlobalSpeed = false;

	@PersistentField(customNameInSchema = "OVERWRITE")
	private Overwrite overwrite = Overwrite.DEFAULT;

	private final ProtectedResource mPass;

	private final String mPassDescription = "Peer pass";

	@Deprecated
	@PersistentFieldDeprecated(customNameInSchema = "PASS_SCRAMBLED", when = "3.6.1")
	private String passScrambled = EMPTY_STRING;

	@PersistentFieldDeprecated(customNameInSchema = "PASS_ID", when = "3.8.0")
	private String passId = EMPTY_STRING;

	@PersistentField(customNameInSchema = "PASS_ENCRYPTED")
	private String passEncrypted = EMPTY_STRING;

	@PersistentField(customNameInSchema = "POLICY")
	private Policy policy = Policy.DEFAULT;

	@PersistentField(customNameInSchema = "PRE_CALC_JOB_SIZE")
	private boolean preCalcJobSize = true;

	@PersistentField(customNameInSchema = "PRESERVE_ACCESS_TIME")
	private boolean preserveAccessTime = true;

	@Deprecated
	@PersistentFieldDeprecated(customNameInSchema = "PRESERVE_DATE_ATTRS", when = "2.7.6")
	private boolean preserveDateAttrs = false;

	@PersistentField(customNameInSchema = "PRESERVE_MODIFICATION_TIME")
	private boolean preserveModificationTime = true;

	@PersistentField(customNameInSchema = "PRESERVE_OWNER_ATTRS")
	private boolean preserveOwnerAttrs = false;

	@PersistentField(customNameInSchema = "PRESERVE_SOURCE_ACCESS_TIME")
	private boolean preserveSourceAccessTime = false;

	@PersistentField(customNameInSchema = "PRIORITY")
	private Priority priority = Priority.DEFAULT;

	@PersistentField(customNameInSchema = "PUBLIC_KEY_AUTH")
	private boolean publicKeyAuth = false;

	@PersistentField(customNameInSchema = "PUBLIC_KEY_IDENTITY")
	private String publicKeyIdentity = EMPTY_STRING;

	/**
	 * Deprecated from 3.8.0.
	 */
	@PersistentFieldDeprecated(customNameInSchema = "RATE_UNIT", when = "3.8.0")
	private RateUnitE rateUnit = RateUnitE.DEFAULT;

	@PersistentField(customNameInSchema = "MIN_DOWN_RATE_UNIT")
	private RateUnitE minDownRateUnit = RateUnitE.DEFAULT;

	@PersistentField(customNameInSchema = "MIN_UP_RATE_UNIT")
	private RateUnitE minUpRateUnit = RateUnitE.DEFAULT;

	@PersistentField(customNameInSchema = "TGT_DOWN_RATE_UNIT")
	private RateUnitE tgtDownRateUnit = RateUnitE.DEFAULT;

	@PersistentField(customNameInSchema = "TGT_UP_RATE_UNIT")
	private RateUnitE tgtUpRateUnit = RateUnitE.DEFAULT;

	@PersistentField(customNameInSchema = "REMOTE")
	private boolean remote = true;

	@PersistentField(customNameInSchema = "RESUME_CHECK")
	private Resume resumeCheck = Resume.DEFAULT;

	@PersistentField(customNameInSchema = "RETRY")
	private boolean retry = true;

	@PersistentField(customNameInSchema = "RETRY_BASE_INT_S")
	private int retryBaseIntS = 10;

	@PersistentField(customNameInSchema = "RETRY_BASE_INT_UNIT")
	private TimeUnitE retryBaseIntUnit = TimeUnitE.SECONDS;

	/**
	 * Each numeric retry value has its own unit field, stored separately; the defaults pair 10
	 * with SECONDS, 2 * 60 = 120 with MINUTES, and 3600 with HOURS.
	 */
	@PersistentField(customNameInSchema = "RETRY_LIMIT_S")
	private int retryLimitS = 2 * 60;

	@PersistentField(customNameInSchema = "RETRY_LIMIT_UNIT")
	private TimeUnitE retryLimitUnit = TimeUnitE.MINUTES;

	@PersistentField(customNameInSchema = "RETRY_MAX_INT_S")
	private int retryMaxIntS = 3600;

	@PersistentField(customNameInSchema = "RETRY_MAX_INT_UNIT")
	private TimeUnitE retryMaxIntUnit = TimeUnitE.HOURS;

	@PersistentField(customNameInSchema = "RETRY_MULTIPLIER")
	private float retryMultiplier = 2.0f;

	@Deprecated
	@PersistentFieldDeprecated(customNameInSchema = "SCRAMBLER", when = "3.6.1")
	private String scrambler = EMPTY_STRING;

	@PersistentField(customNameInSchema = "SHARED")
	private boolean shared = false;


	@PersistentField(customNameInSchema = "SPECIFY_MTU")
	private boolean specifyMtu = false;


	/**
	 * Starts at the same number as faspPort; setConnectedPort may later overwrite it with the port
	 * actually used.
	 */
	@PersistentField(customNameInSchema = "SSH_PORT")
	private int sshPort = 33001;


	/**
	 * Selects which entry of mStorageMap getStorage returns, and with it how browsing logs in.
	 */
	@PersistentField(customNameInSchema = "STORAGE_TYPE")
	private StorageE storageType = StorageE.DEFAULT;


	@Deprecated
	@PersistentFieldDeprecated(customNameInSchema = "TGT_DIR", when = "2.7.6")
	private String tgtDir = EMPTY_STRING;


	@PersistentField(customNameInSchema = "TGT_DOWN_KBPS")
	private long tgtDownKbps = 45000;


	@PersistentField(customNameInSchema = "TGT_DOWN_PCT")
	private int tgtDownPct = 100;


	@PersistentField(customNameInSchema = "TGT_UP_KBPS")
	private long tgtUpKbps = 45000;


	@PersistentField(customNameInSchema = "TGT_UP_PCT")
	private int tgtUpPct = 100;


	@PersistentField(customNameInSchema = "UP_BW_KBPS")
	private long upBwKbps = 100000;


	@PersistentField(customNameInSchema = "UP_BW_UNIT")
	private RateUnitE upBwUnit = RateUnitE.DEFAULT;

	@PersistentField(customNameInSchema = "USER")
	private String user = EMPTY_STRING;

	/**
	 * The peer's identity: equals and hashCode use only this value, clone replaces it, and
	 * revertTo skips it.
	 */
	private String uuid = EMPTY_STRING;

	@PersistentField(customNameInSchema = "XFER_NAME")
	private XferNameE xferName = XferNameE.DEFAULT;

	@PersistentField(customNameInSchema = "XFER_NAME_CUSTOM")
	private String xferNameCustom = EMPTY_STRING;

	@PersistentField(customNameInSchema = "CAPABILITY_MULTICHUNK")
	private boolean mIsMultichunkSupported = false;

	@PersistentField(customNameInSchema = "MOVE_AFTER_TRANSFER")
	private boolean mIsMoveAfterTransfer = false;

	@PersistentField(customNameInSchema = "MOVE_AFTER_TRANSFER_PATH")
	private String mMoveAfterTransferPath = null;

	/** The version of this product that last saved this peer. */
	@PersistentField(customNameInSchema = "PRODUCT_VERSION")
	private String mProductVersion = "";

	@PersistentField(customNameInSchema = "ATS_SERVER_INFO")
	private String atsServerInfo = "";

	@PersistentField(customNameInSchema = "ATS_SUBSCRIPTION_ID")
	private String atsSubscriptionId = "";

	@PersistentField(customNameInSchema = "ATS_USER_ID")
	private String atsUserId = "";

	// cache the saved state. newly instantiated peers are unsaved
	private boolean mSaved;

	/**
	 * Not persisted, and only settable before the peer has been loaded or saved.
	 */
	private AtsSubscription mAtsSubscription;

	public Peer() {
		// Each no-argument peer gets a random UUID, so two freshly built peers never compare
		// equal.
		this(UUID.randomUUID().toString());
	}

	public Peer(final String pUuid) {
		uuid = pUuid;

		// startup all storages here in constructor
		final Storage[] ss = CxnUtils.createStorages();
		// Null entries are skipped, and storages are keyed by their own type, so a later storage
		// of the same type would replace an earlier one.
		for (final Storage s : ss) {
			if (s != null) {
				mStorageMap.put(s.getType(), s);
			}
		}

		// The display name is computed once directly because the name listener is not connected
		// yet; from then on name, host and user events keep it current.
		updateDisplayName();
		connectNameChangeListener();
		// Creation fields copy the last-modified user and time just recorded, so a new peer is
		// created and last modified at the same moment.
		setupCreationFields();
		// initDefaults runs before the password holders below are assigned, so nothing reached up
		// to this point may use the password accessors.
		initDefaults();

		// Each anonymous holder reaches back into this peer's key id and encrypted-string fields
		// rather than keeping that state itself; clone rebuilds all three holders so they point at
		// the copy instead.
		mDecAtRestDownPass = new ProtectedResource(mDecAtRestDownPassDescription) {
			@Override
			public String getKeyId() {
				return getDecAtRestDownPassId();
			}

			@Override
			public void setKeyId(final String pKeyId) {
				setDecAtRestDownPassId(pKeyId);
			}

			@Override
			public String getEncryptedKey() {
				return getDecAtRestDownPassEncrypted();
			}

			@Override
			public void setEncryptedKey(final String pEncryptedKey) {
				setDecAtRestDownPassEncrypted(pEncryptedKey);
			}
		};

		mEncAtRestUpPass = new ProtectedResource(mEncAtRestUpPassDescription) {
			@Override
			public String getKeyId() {
				return getEncAtRestUpPassId();
			}

			@Override
			public void setKeyId(final String pKeyId) {
				setEncAtRestUpPassId(pKeyId);
			}

			@Override
			public String getEncryptedKey() {
				return getEncAtRestUpPassEncrypted();
			}

			@Override
			public void setEncryptedKey(final String pEncryptedKey) {
				setEncAtRestUpPassEncrypted(pEncryptedKey);
			}
		};

		mPass = new ProtectedResource(mPassDescription) {
			@Override
			public String getKeyId() {
				return getPassId();
			}

			@Override
			public void setKeyId(final String pKeyId) {
				setPassId(pKeyId);
			}

			@Override
			public String getEncryptedKey() {
				return getPassEncrypted();
			}

			@Override
			public void setEncryptedKey(final String pEncryptedKey) {
				setPassEncrypted(pEncryptedKey);
			}
		};

	}

	/**
	 * Migrates the passwords of this peer and its storages from the database.
	 */
	protected void migratePasswordsFromDb() {
		// The three peer passwords are migrated first, then each storage's, and every call
		// receives the peer's current shared flag.
		mDecAtRestDownPass.migrateFromDb(isShared());
		mEncAtRestUpPass.migrateFromDb(isShared());
		mPass.migrateFromDb(isShared());
		for (final Storage s : mStorageMap.values()) {
			s.migratePasswordsFromDb(isShared());
		}
	}

	protected void afterLoad() throws Exception {

		//Decrypt password before returning them to GUI.
		mDecAtRestDownPass.decryptPassword(isShared());
		// The holders are handled in the same order as in beforeSave, and every call uses the
		// shared flag that was read from storage.
		mEncAtRestUpPass.decryptPassword(isShared());
		mPass.decryptPassword(isShared());

		// Storages finish their own loading with the same shared flag before the peer repairs its
		// derived values below.
		for (final Storage s : mStorageMap.values()) {
			s.afterLoad(isShared());
		}

		// initialize default file name logic in case it was set to empty
		if (getXferNameCustom().length() == 0) {
			// An empty custom transfer name is replaced by the generated default, so the field is
			// not left empty after a load.
			setXferNameCustom(genDefaultXferName());
		}

		// Preserve owner attribute only supported on Mac/Linux
		if (getOs() != MiscUtils.Os.MAC && getOs() != MiscUtils.Os.LINUX) {
			// Any OS other than MAC or LINUX forces owner preservation off, whatever value was
			// stored.
			setPreserveOwnerAttrs(false);
		}

		// Recomputed from the loaded name, user and host.
		updateDisplayName();

		// From here on setAtsSubscription throws IllegalStateException.
		mSaved = true;
	}

	protected void beforeSave() {
		//Encrypt passwords before saving them to App DataBase.
		mDecAtRestDownPass.encryptPassword(isShared());
		mEncAtRestUpPass.encryptPassword(isShared());
		mPass.encryptPassword(isShared());

		// Storages receive the same shared flag for their own save preparation after the peer's
		// three holders.
		for (final Storage s : mStorageMap.values()) {
			s.beforeSave(isShared());
		}

		// Stamps the running product version into the persisted field, then marks the peer saved
		// just as afterLoad does.
		setProductVersion(Environment.getProductInfo().getVersion());

		mSaved = true;
	}

	/**
	 * @return <code>true</code> after this peer was loaded from or saved to the database; <code>false</code> otherwise.
	 */
	public boolean isSaved() {
		return mSaved;
	}

	public AtsSubscription getAtsSubscription() {
		return mAtsSubscription;
	}

	/**
	 * @param pAtsSubscription
	 */
	public void setAtsSubscription(final AtsSubscription pAtsSubscription) {
		// A subscription can be attached only to a peer that has not gone through afterLoad or
		// beforeSave; after either, the call throws.
		if (isSaved()) {
			throw new IllegalStateException("Peer was already saved.");
		}
		mAtsSubscription = pAtsSubscription;
		// A null subscription clears the reference but leaves atsUserId unchanged; otherwise
		// atsUserId takes the subscription's id.
		if (mAtsSubscription != null) {
			setAtsUserId(mAtsSubscription.getId());
		}
	}

	public String getAtsServerInfo() {
		return atsServerInfo;
	}

	/**
	 * @param pTransferServerInfo
	 */
	public void setAtsServerInfo(final String pTransferServerInfo) {
		atsServerInfo = pTransferServerInfo;
	}

	public String getAtsSubscriptionId() {
		return atsSubscriptionId;
	}

	/**
	 * @param pAtsSubscriptionId the atsSubscriptionId to set
	 */
	public void setAtsSubscriptionId(final String pAtsSubscriptionId) {
		atsSubscriptionId = pAtsSubscriptionId;
	}

	public String getAtsUserId() {
		return atsUserId;
	}

	/**
	 * @param pAtsUserId the atsUserId to set
	 */
	public void setAtsUserId(final String pAtsUserId) {
		atsUserId = pAtsUserId;
	}

	public boolean canConnectForBrowse() {
		// Without a storage the answer is false. Storage types that browse over SSH need only a
		// host, while the others defer to the storage's own canBrowse.
		final Storage stor = getStorage();
		if (stor == null) {
			return false;
		}

		// if not browsing via ssh, is storage able to browse?
		if (stor.getType().isBrowsingViaSsh()) {
			return canConnectForTransfer();
		} else {
			return stor.canBrowse();
		}
	}

	public boolean canConnectForTransfer() {
		// setHost trims its input, so a host made only of spaces counts as empty here.
		return getHost() != null && getHost().length() > 0;
	}

	@Override
	protected Peer clone() {
		// Keeps credentials; clone(true) drops them.
		return clone(false);
	}

	/**
	 * Returns a deep clone of this host.
	 */
	@SuppressWarnings("unchecked")
	public Peer clone(final boolean pExcludeCreds) {

		// Object.clone copies every field shallowly, final fields included. Below, each final
		// field that refers back to this peer or holds mutable state is therefore replaced by
		// reflection with one belonging to the copy.
		try {
			// our clone
			final Peer clone = (Peer) super.clone();

			// remove all listeners in clone
			ModelUtils.removeListeners(clone);

			// new exclude patterns instance
			clone.excludePatterns = new LinkedList<String>();
			// A separate list, so edits on either peer do not show up on the other.
			clone.excludePatterns.addAll(excludePatterns);

			// deeply cloned KeyPairListener to clone
			Field f = Peer.class.getDeclaredField("mKeyPairListener");
			// setAccessible allows overwriting the final field. The new listener's outer instance
			// is the clone, so key pair events update the clone and not this peer. The KeyPair
			// object itself stays shared, and both peers now listen to it.
			f.setAccessible(true);
			f.set(clone, clone.new KeyPairListener());
			clone.connectKeyPairListener();

			// deeply cloned NameChangeListener to clone
			f = Peer.class.getDeclaredField("mNameChangeListener");
			f.setAccessible(true);
			f.set(clone, clone.new NameChangeListener());
			// Registered after ModelUtils.removeListeners, so the clone recomputes its own display
			// name on name, host or user changes.
			clone.connectNameChangeListener();

			// deeply cloned TemplateListener to clone
			f = Peer.class.getDeclaredField("mTemplateListener");
			f.setAccessible(true);
			f.set(clone, clone.new TemplateListener());
			// The mailTemplate reference is shared with this peer; the clone's listener is added
			// alongside this peer's on the same template.
			clone.connectTemplateListener();

			// clone storage map
			f = Peer.class.getDeclaredField("mStorageMap");
			f.setAccessible(true);
			// A fresh map replaces the copied reference, and each storage is cloned with the same
			// credential flag and keyed by its type, as in the constructor.
			f.set(clone, new HashMap<StorageE, Storage>());
			for (final Storage s : mStorageMap.values()) {
				clone.mStorageMap.put(s.getType(), s.clone(pExcludeCreds));
			}

			f = Peer.class.getDeclaredField("mDecAtRestDownPass");
			f.setAccessible(true);
			// A new holder bound to the clone; the copied holder would otherwise keep reading and
			// writing this peer's id and encrypted fields. The next two holders are rebuilt for
			// the same reason.
			f.set(clone, new ProtectedResource(mDecAtRestDownPassDescription) {
				@Override
				public String getKeyId() {
					return clone.getDecAtRestDownPassId();
				}

				@Override
				public void setKeyId(final String pKeyId) {
					clone.setDecAtRestDownPassId(pKeyId);
				}

				@Override
				public String getEncryptedKey() {
					return clone.getDecAtRestDownPassEncrypted();
				}

				@Override
				public void setEncryptedKey(final String pEncryptedKey) {
					clone.setDecAtRestDownPassEncrypted(pEncryptedKey);
				}
			});

			f = Peer.class.getDeclaredField("mEncAtRestUpPass");
			f.setAccessible(true);
			f.set(clone, new ProtectedResource(mEncAtRestUpPassDescription) {
				@Override
				public String getKeyId() {
					return clone.getEncAtRestUpPassId();
				}

				@Override
				public void setKeyId(final String pKeyId) {
					clone.setEncAtRestUpPassId(pKeyId);
				}

				@Override
				public String getEncryptedKey() {
					return clone.getEncAtRestUpPassEncrypted();
				}

				@Override
				public void setEncryptedKey(final String pEncryptedKey) {
					clone.setEncAtRestUpPassEncrypted(pEncryptedKey);
				}
			});

			f = Peer.class.getDeclaredField("mPass");
			f.setAccessible(true);
			f.set(clone, new ProtectedResource(mPassDescription) {
				@Override
				public String getKeyId() {
					return clone.getPassId();
				}

				@Override
				public void setKeyId(final String pKeyId) {
					clone.setPassId(pKeyId);
				}

				@Override
				public String getEncryptedKey() {
					return clone.getPassEncrypted();
				}

				@Override
				public void setEncryptedKey(final String pEncryptedKey) {
					clone.setPassEncrypted(pEncryptedKey);
				}
			});

			// new uuid in clone
			clone.uuid = UUID.randomUUID().toString();
			// Key ids are cleared first. With pExcludeCreds they and the encrypted passwords stay
			// empty; otherwise they and the plain passwords are copied back in through the clone's
			// new holders.
			clone.setDecAtRestDownPassId(EMPTY_STRING);
			clone.setEncAtRestUpPassId(EMPTY_STRING);
			clone.setPassId(EMPTY_STRING);

			// Without credentials the clone also has no key pair; setKeyPair(null) releases the
			// clone's key pair listener, clears keyPairShared and turns public key auth off before
			// the explicit call repeats it.
			if (pExcludeCreds) {
				clone.setDecAtRestDownPassEncrypted(EMPTY_STRING);
				clone.setEncAtRestUpPassEncrypted(EMPTY_STRING);
				clone.setPassEncrypted(EMPTY_STRING);
				clone.setKeyPair(null);
				clone.setPublicKeyAuth(false);
			} else {
				// Plain passwords are read from this peer's holders and stored into the clone's
				// new ones; setPass also fires a pass event on the clone.
				clone.setDecAtRestDownPassId(getDecAtRestDownPassId());
				clone.setDecAtRestDownPass(getDecAtRestDownPass());
				clone.setEncAtRestUpPassId(getEncAtRestUpPassId());
				clone.setEncAtRestUpPass(getEncAtRestUpPass());
				clone.setPassId(getPassId());
				clone.setPass(getPass());
			}

			// The clone is stamped as created now by the current user, whatever the source's audit
			// fields said.
			clone.setupCreationFields();
			return clone;
		} catch (final Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
			// Any reflection or cloning failure is logged and yields null, so callers must check
			// the result.
			return null;
		}
	}

	private void connectKeyPairListener() {
		// Does nothing without a key pair; it registers for exactly the three names
		// KeyPairListener handles.
		if (keyPair == null) {
			return;
		}
		keyPair.addPropertyChangeListener("exists", mKeyPairListener);
		keyPair.addPropertyChangeListener("shared", mKeyPairListener);
		keyPair.addPropertyChangeListener("identity", mKeyPairListener);
	}

	private void connectNameChangeListener() {
		// Called from the constructor, and again from clone on the copy after its listeners are
		// cleared.
		addPropertyChangeListener(PROPERTY_NAME, mNameChangeListener);
		addPropertyChangeListener(PROPERTY_HOST, mNameChangeListener);
		addPropertyChangeListener(PROPERTY_USER, mNameChangeListener);
	}

	private void connectTemplateListener() {
		// Does nothing without a template; it registers for exactly the three names
		// TemplateListener handles.
		if (mailTemplate == null) {
			return;
		}
		mailTemplate.addPropertyChangeListener("exists", mTemplateListener);
		mailTemplate.addPropertyChangeListener("shared", mTemplateListener);
		mailTemplate.addPropertyChangeListener("name", mTemplateListener);
	}

	/**
	 * Constructs a RemoteFileTransferLocation from this connection, using either the key pair or the password
	 * for authentication.
	 * 
	 * @param pIsUpload
	 * @return
	 */
	public RemoteFileTransferLocation createTransferLocation(final boolean pIsUpload) {
		String hostAddress;
		// The cached URL is used only if getUrl has already parsed one, and then only its host
		// part is passed; otherwise the host string goes through unchanged.
		if (mUrl == null) {
			hostAddress = host;
		} else {
			hostAddress = mUrl.getHost();
		}

		if (isPublicKeyAuth()) {
			String identityPath = "";
			if (getKeyPair() != null) {
				identityPath = getKeyPair().getPrivateKeyFile().getAbsolutePath();
			}

			// A missing key is only logged, and the location is still built with an empty identity
			// path.
			if (identityPath.length() == 0) {
				LOGGER.error("SSH key required for public key authentication");
			}
			return CxnUtils.createRemoteLocation(hostAddress, getUser(), identityPath, "", pIsUpload, getStorage());
		} else {
			// Password login passes the plain password held by mPass.
			return CxnUtils.createRemoteLocation(hostAddress, getUser(), getPass(), pIsUpload, getStorage());
		}
	}

	protected void dispose() {
		// Storages are disposed first with the shared flag; then the three listener sets are
		// detached from the key pair, the template and this peer's own change support.
		for (final Storage s : mStorageMap.values()) {
			s.dispose(isShared());
		}

		releaseKeyPairListener();
		releaseTemplateListener();
		releaseNameChangeListener();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		// Peers with matching uuids are equal whatever their other fields hold, and a subclass
		// instance with the same uuid also compares equal.
		if (obj instanceof Peer) {
			return getUuid().equals(((Peer) obj).getUuid());
		}
		return false;
	}

	/**
	 * @return the browseConnTimeoutS
	 */
	public int getBrowseConnTimeoutS() {
		return browseConnTimeoutS;
	}

	/**
	 * Browsing uses the same key pair as transfers.
	 */
	public KeyPair getBrowseKeyPair() {
		return getKeyPair();
	}

	public String getBrowsePassword() {
		final Storage s = getStorage();
		// Expects a storage for the current type. SSH-browsing storage uses the peer's own
		// password, and other storage types use the storage's login key.
		if (s.getType().isBrowsingViaSsh()) {
			return getPass();
		} else {
			return getStorage().getLoginKey();
		}
	}

	public String getBrowseUser() {
		final Storage s = getStorage();
		// Chosen the same way as getBrowsePassword: the peer's user for SSH browsing, otherwise
		// the storage's login id.
		if (s.getType().isBrowsingViaSsh()) {
			return getUser();
		} else {
			return s.getLoginId();
		}
	}

	public String getConnectionType() {
		return connectionType;
	}

	public String getDecAtRestDownPass() {
		return mDecAtRestDownPass.getKey();
	}

	public String getDecAtRestDownPassId() {
		return decAtRestDownPassId;
	}

	/**
	 * Used for name when user leaves name blank.
	 */
	public String getDefaultName() {
		// Recomputed on every call from the current user and host.
		return generateDefaultName(getUser(), getHost());
	}

	public DeleteSource getDeleteSource() {
		return deleteSource;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public long getDownBwKbps() {
		return downBwKbps;
	}

	public RateUnitE getDownBwUnit() {
		return downBwUnit;
	}

	/**
	 * Returns implied or explicit destination directory.
	 */
	@Deprecated
	public String getEffectiveTgtDir() {
		// Delegates to the active storage, which must exist.
		return getStorage().getEffectiveTgtDir();
	}

	public Encryption getEnc() {
		return enc;
	}

	public String getEncAtRestUpPass() {
		return mEncAtRestUpPass.getKey();
	}

	public String getEncAtRestUpPassId() {
		return encAtRestUpPassId;
	}

	public String getEncAtRestUpPassEncrypted() {
		return encAtRestUpPassEncrypted;
	}

	/**
	 * Used for cloning.
	 * 
	 * @param pEncAtRestUpPassEncrypted
	 */
	public void setEncAtRestUpPassEncrypted(final String pEncAtRestUpPassEncrypted) {
		this.encAtRestUpPassEncrypted = pEncAtRestUpPassEncrypted;
	}

	public String getDecAtRestDownPassEncrypted() {
		return decAtRestDownPassEncrypted;
	}

	/**
	 * Used for cloning.
	 * 
	 * @param pDecAtRestDownPassEncrypted
	 */
	public void setDecAtRestDownPassEncrypted(final String pDecAtRestDownPassEncrypted) {
		this.decAtRestDownPassEncrypted = pDecAtRestDownPassEncrypted;
	}

	/**
	 * @return the excludedTransferOptions
	 */
	public TransferOption[] getExcludedTransferOptions() {
		// A plain Peer returns the shared empty array, so TransferOption.isSupported and its
		// helpers report every option as supported.
		return EMPTY_TRANSFER_OPTIONS;
	}

	public List<String> getExcludePatterns() {
		return excludePatterns;
	}

	public int getFaspPort() {
		return faspPort;
	}

	public String getHost() {
		return host;
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	String getLastModifiedBy() {
		return lastModifiedBy;
	}

	String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public String getMailMessage() {
		return mailMessage;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public Template getMailTemplate() {
		return mailTemplate;
	}

	public String getMailTemplateName() {
		return mailTemplateName;
	}

	/**
	 * Returns the stored array itself, so changes to its elements reach this peer.
	 */
	public InternetAddress[] getMailTo() {
		return mailTo;
	}

	public String getManifestDir() {
		return manifestDir;
	}

	public long getMinDownKbps() {
		return minDownKbps;
	}

	public int getMinDownPct() {
		return minDownPct;
	}

	public long getMinUpKbps() {
		return minUpKbps;
	}

	public int getMinUpPct() {
		return minUpPct;
	}

	/**
	 * @return the path to move files to after transfer
	 */
	public String getMoveAfterTransferPath() {
		return mMoveAfterTransferPath;
	}

	public int getMtuBytes() {
		return mtuBytes;
	}

	public String getName() {
		return name;
	}

	public MiscUtils.Os getOs() {
		return os;
	}

	public Overwrite getOverwrite() {
		return overwrite;
	}

	public String getPass() {
		// The plain password held by the holder, not the persisted encrypted string.
		return mPass.getKey();
	}

	public String getPassId() {
		return passId;
	}

	public String getPassEncrypted() {
		return passEncrypted;
	}

	/**
	 * Used for cloning.
	 * 
	 * @param pPassEncrypted
	 */
	public void setPassEncrypted(final String pPassEncrypted) {
		this.passEncrypted = pPassEncrypted;
	}

	public PeerAccessStatus getPeerAccessStatus() {
		return mPeerAccessStatus;
	}

	public Policy getPolicy() {
		return policy;
	}

	public String getProductVersion() {
		return mProductVersion;
	}

	public Priority getPriority() {
		return priority;
	}

	public String getPublicKeyIdentity() {
		return publicKeyIdentity;
	}

	public RateUnitE getRateUnit() {
		return rateUnit;
	}

	public RateUnitE getMinDownRateUnit() {
		return minDownRateUnit;
	}

	public RateUnitE getMinUpRateUnit() {
		return minUpRateUnit;
	}

	public RateUnitE getTgtDownRateUnit() {
		return tgtDownRateUnit;
	}

	public RateUnitE getTgtUpRateUnit() {
		return tgtUpRateUnit;
	}

	public Resume getResumeCheck() {
		return resumeCheck;
	}

	public int getRetryBaseIntS() {
		return retryBaseIntS;
	}

	public TimeUnitE getRetryBaseIntUnit() {
		return retryBaseIntUnit;
	}

	public int getRetryLimitS() {
		return retryLimitS;
	}

	public TimeUnitE getRetryLimitUnit() {
		return retryLimitUnit;
	}

	public int getRetryMaxIntS() {
		return retryMaxIntS;
	}

	public TimeUnitE getRetryMaxIntUnit() {
		return retryMaxIntUnit;
	}

	public float getRetryMultiplier() {
		return retryMultiplier;
	}

	public int getSshPort() {
		return sshPort;
	}

	public Storage getStorage() {
		// Null when the constructor created no storage of the current type.
		return mStorageMap.get(storageType);
	}

	public HashMap<StorageE, Storage> getStorageMap() {
		// The live map, so changes made by callers affect this peer.
		return mStorageMap;
	}

	public StorageE getStorageType() {
		return storageType;
	}

	public long getTgtDownKbps() {
		return tgtDownKbps;
	}

	public int getTgtDownPct() {
		return tgtDownPct;
	}

	public long getTgtUpKbps() {
		return tgtUpKbps;
	}

	public int getTgtUpPct() {
		return tgtUpPct;
	}

	public long getUpBwKbps() {
		return upBwKbps;
	}

	public RateUnitE getUpBwUnit() {
		return upBwUnit;
	}

	public URL getUrl() {
		// If no URL is specified, try to create one using the remote host address
		if (mUrl == null) {
			// Parsing is retried on each call while mUrl stays null. A bare host name without a
			// scheme throws MalformedURLException and leaves null; a host that starts with a
			// scheme is parsed and cached until setHost resets it.
			try {
				mUrl = new URL(host);
			} catch (final MalformedURLException e) {
				// Never mind
			}
		}

		return mUrl;
	}

	public String getUser() {
		return user;
	}

	public String getUuid() {
		return uuid;
	}

	public XferNameE getXferName() {
		return xferName;
	}

	public String getXferNameCustom() {
		return xferNameCustom;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both use only the uuid.
		return getUuid().hashCode();
	}

	protected void initDefaults() {
		// Called from the constructor. With no default template set, mailTemplate is already null,
		// so setMailTemplate returns early and mailTemplateName stays null.
		setMailTemplate(sDefaultTemplate);
	}

	public boolean isAutoDetectCapacity() {
		return autoDetectCapacity;
	}

	public boolean isBrowsePublicKeyAuth() {
		// True only when public key auth is on and the storage type browses over SSH; other
		// storage types log in with their own credentials.
		return isPublicKeyAuth() && getStorageType().isBrowsingViaSsh();
	}

	/**
	 * @return <code>true</code> if the server is known to be reachable
	 */
	public boolean isConnectable() {
		return connectable;
	}

	public boolean isDecAtRestDown() {
		return decAtRestDown;
	}

	public boolean isEncAtRestUp() {
		return encAtRestUp;
	}

	public boolean isGenManifest() {
		return genManifest;
	}

	public boolean isKeyPairShared() {
		return keyPairShared;
	}

	public boolean isMailEnabled() {
		return mailEnabled;
	}

	public boolean isMailTemplateShared() {
		return mailTemplateShared;
	}

	public boolean isMailWhenComplete() {
		return mailWhenComplete;
	}

	public boolean isMailWhenError() {
		return mailWhenError;
	}

	public boolean isMailWhenStart() {
		return mailWhenStart;
	}

	/**
	 * @return whether files are moved after transfer
	 */
	public boolean isMoveAfterTransfer() {
		return mIsMoveAfterTransfer;
	}

	/**
	 * @return whether or not the peer supports multi chunk or not.
	 */
	public boolean isMultichunkSupported() {
		return mIsMultichunkSupported;
	}

	public boolean isOverrideGlobalSpeed() {
		return overrideGlobalSpeed;
	}

	public boolean isPreCalcJobSize() {
		return preCalcJobSize;
	}

	public boolean isPreserveAccessTime() {
		return preserveAccessTime;
	}

	public boolean isPreserveModificationTime() {
		return preserveModificationTime;
	}

	public boolean isPreserveOwnerAttrs() {
		return preserveOwnerAttrs;
	}

	public boolean isPreserveSourceAccessTime() {
		return preserveSourceAccessTime;
	}

	public boolean isPublicKeyAuth() {
		return publicKeyAuth;
	}

	public boolean isRemote() {
		return remote;
	}

	public boolean isRetry() {
		return retry;
	}

	public boolean isShared() {
		return shared;
	}

	public boolean isSpecifyMtu() {
		return specifyMtu;
	}

	private void releaseKeyPairListener() {
		// The counterpart of connectKeyPairListener; setKeyPair calls it before replacing the
		// field, so the old key pair stops notifying this peer.
		if (keyPair == null) {
			return;
		}
		keyPair.removePropertyChangeListener("exists", mKeyPairListener);
		keyPair.removePropertyChangeListener("shared", mKeyPairListener);
		keyPair.removePropertyChangeListener("identity", mKeyPairListener);
	}

	private void releaseNameChangeListener() {
		// Loops over the same three names that connectNameChangeListener registers.
		for (final String prop : new String[] {
			PROPERTY_NAME,
			PROPERTY_HOST,
			PROPERTY_USER
		}) {
			removePropertyChangeListener(prop, mNameChangeListener);
		}
	}

	private void releaseTemplateListener() {
		// The counterpart of connectTemplateListener; setMailTemplate calls it while the field
		// still refers to the old template.
		if (mailTemplate == null) {
			return;
		}
		mailTemplate.removePropertyChangeListener("exists", mTemplateListener);
		mailTemplate.removePropertyChangeListener("shared", mTemplateListener);
		mailTemplate.removePropertyChangeListener("name", mTemplateListener);
	}

	/** Changes the attributes on this object back to the values in the given thing. */
	public void revertTo(final Peer pPeer) {
		// A null source leaves this peer unchanged.
		if (pPeer == null) {
			return;
		}

		// Properties come from getClass(), so a subclass's properties are reverted too. Values are
		// written through the setters, which fire their events and run their side effects, such as
		// setKeyPair moving listeners or setHost clearing the URL.
		try {
			// for anything writable that differs, revert it
			for (final PropertyDescriptor pd : Introspector.getBeanInfo(getClass()).getPropertyDescriptors()) {

				final Method read = pd.getReadMethod();
				final Method write = pd.getWriteMethod();

				// Read-only properties such as storageMap, url and defaultName are skipped; uuid
				// keeps the identity, and excludePatterns is copied separately below.
				if (write == null || read == null || pd.getName().equals("uuid") || pd.getName().equals(
						"excludePatterns")) {
					// skip read-only PD's, uuid and exclude patterns
					continue;
				}

				final Object oldVal = read.invoke(this);
				final Object newVal = read.invoke(pPeer);
				// ObjectUtils.equals treats two nulls as equal, so only differing values are
				// written.
				if (!ObjectUtils.equals(oldVal, newVal)) {
					// Any property whose name contains pass in any letter case, such as pass or
					// encAtRestUpPassEncrypted, is logged without its values.
					if (LOGGER.isDebugEnabled()) {
						// never log password values
						if (pd.getName().toLowerCase().contains("pass")) {
							LOGGER.debug(pd.getName() + " reverting");
						} else {
							LOGGER.debug(pd.getName() + " reverting from \"" + oldVal + "\" to \"" + newVal + "\"");
						}
					}
					write.invoke(this, newVal);
				}
			}
		} catch (final Exception e) {
			// An exception stops the property loop partway, yet the exclude patterns and storages
			// below are still reverted.
			LOGGER.error(e.getLocalizedMessage(), e);
		}

		// revert exclude patterns
		final LinkedList<String> excludePatterns = new LinkedList<String>();
		// A fresh list, so this peer does not share the source's list.
		excludePatterns.addAll(pPeer.getExcludePatterns());
		setExcludePatterns(excludePatterns);

		// Revert Storages
		for (final StorageE key : mStorageMap.keySet()) {
			// Iterates this peer's storage types and hands each storage its counterpart from the
			// source's map, which is null for a type the source lacks.
			mStorageMap.get(key).revertTo(pPeer.mStorageMap.get(key));
		}
	}

	public void setAutoDetectCapacity(final boolean autoDetectCapacity) {
		this.autoDetectCapacity = autoDetectCapacity;
	}

	/**
	 * @param pBrowseConnTimeoutS the browseConnTimeoutS to set
	 */
	public void setBrowseConnTimeoutS(final int pBrowseConnTimeoutS) {
		final int oldValue = browseConnTimeoutS;
		this.browseConnTimeoutS = pBrowseConnTimeoutS;
		firePropertyChange(PROPERTY_BROWSE_CONN_TIMEOUT_S, oldValue, pBrowseConnTimeoutS);
	}

	public void setConnectable(final boolean connectable) {
		this.connectable = connectable;
	}

	public void setConnectedPort(final int sshPort) {
		final Storage stor = getStorage();
		// The reported port is kept only for SSH-browsing storage and when the host does not parse
		// as a URL; calling getUrl here may also parse and cache that URL.
		if (stor != null && stor.getType().isBrowsingViaSsh() && getUrl() == null) {
			setSshPort(sshPort);
		}
	}

	public void setConnectionType(final String pConnectionType) {
		this.connectionType = pConnectionType;
	}

	/**
	 * @param decAtRestDown
	 *          the decAtRestDown to set
	 */
	public void setDecAtRestDown(final boolean decAtRestDown) {
		this.decAtRestDown = decAtRestDown;
	}

	/**
	 * @param pDecAtRestDownPass
	 *          the decAtRestDownPass to set
	 */
	public void setDecAtRestDownPass(final String pDecAtRestDownPass) {
		mDecAtRestDownPass.setKey(pDecAtRestDownPass);
	}

	public void setDeleteSource(final DeleteSource deleteSource) {
		this.deleteSource = deleteSource;
	}

	public void setDisplayName(final String pDisplayName) {
		final String oldValue = this.mDisplayName;
		this.mDisplayName = pDisplayName;

		firePropertyChange(PROPERTY_DISPLAY_NAME, oldValue, pDisplayName);
	}

	public void setDownBwKbps(final long downBwKbps) {
		this.downBwKbps = downBwKbps;
	}

	public void setDownBwUnit(final RateUnitE downBwUnit) {
		this.downBwUnit = downBwUnit;
	}

	public void setEnc(final Encryption enc) {
		this.enc = enc;
	}

	/**
	 * @param encAtRestUp
	 *          the encAtRestUp to set
	 */
	public void setEncAtRestUp(final boolean encAtRestUp) {
		this.encAtRestUp = encAtRestUp;
	}

	/**
	 * @param pEncAtRestUpPass
	 *          the encAtRestUpPass to set
	 */
	public void setEncAtRestUpPass(final String pEncAtRestUpPass) {
		mEncAtRestUpPass.setKey(pEncAtRestUpPass);
	}

	public void setEncAtRestUpPassId(final String pEncAtRestUpPassId) {
		this.encAtRestUpPassId = pEncAtRestUpPassId;
	}

	public void setDecAtRestDownPassId(final String pDecAtRestDownPassId) {
		this.decAtRestDownPassId = pDecAtRestDownPassId;
	}

	public void setExcludePatterns(final List<String> excludePatterns) {
		this.excludePatterns = excludePatterns;
	}

	public void setFaspPort(final int pFaspPort) {
		final int oldValue = faspPort;
		this.faspPort = pFaspPort;

		firePropertyChange(PROPERTY_FASP_PORT, oldValue, pFaspPort);
	}

	/**
	 * @param genManifest
	 *          the genManifest to set
	 */
	public void setGenManifest(final boolean genManifest) {
		this.genManifest = genManifest;
	}

	public void setHost(final String pHost) {
		final String oldValue = this.host;
		// host must not be null. Change events carry the trimmed value, and clearing mUrl makes
		// getUrl parse the new host on its next call.
		this.host = pHost.trim();
		this.mUrl = null;

		firePropertyChange(PROPERTY_HOST, oldValue, this.host);
	}

	public void setKeyPair(final KeyPair keyPair) {
		// Passing the current instance again does nothing, so no listener is added twice and no
		// event fires.
		if (this.keyPair == keyPair) {
			return;
		}

		// Listeners are removed from the old key pair while the field still refers to it.
		releaseKeyPairListener();

		final KeyPair oldValue = this.keyPair;
		this.keyPair = keyPair;

		// A new key pair copies its identity and shared flag into the persisted mirrors. Clearing
		// it turns public key auth off but leaves publicKeyIdentity as it was.
		if (keyPair != null) {
			connectKeyPairListener();
			setPublicKeyIdentity(keyPair.getIdentity());
			setKeyPairShared(keyPair.isShared());
		} else {
			setPublicKeyAuth(false);
			setKeyPairShared(false);
		}

		firePropertyChange(PROPERTY_KEY_PAIR, oldValue, keyPair);
	}

	/**
	 *  @param keyPairShared the keyPairShared to set
	 */
	public void setKeyPairShared(final boolean keyPairShared) {
		this.keyPairShared = keyPairShared;
	}

	public void setMailEnabled(final boolean mailEnabled) {
		this.mailEnabled = mailEnabled;
	}

	public void setMailMessage(final String mailMessage) {
		this.mailMessage = mailMessage;
	}

	public void setMailSubject(final String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public void setMailTemplate(final Template pMailTemplate) {

		// The comparison is by identity against the field, so passing null while the default is
		// already set still proceeds and assigns the default again.
		if (mailTemplate == pMailTemplate) {
			return;
		}

		releaseTemplateListener();
		final Template oldValue = mailTemplate;
		mailTemplate = pMailTemplate;

		// put default in when null is attempted to be set
		if (mailTemplate == null) {
			mailTemplate = sDefaultTemplate;
		}

		// This tests the field, so a null argument takes the default template's name and shared
		// flag. Only without a default does the shared flag become false.
		if (mailTemplate != null) {
			connectTemplateListener();
			setMailTemplateName(mailTemplate.getName());
			setMailTemplateShared(mailTemplate.isShared());
		} else {
			setMailTemplateShared(false);
		}

		firePropertyChange(PROPERTY_MAIL_TEMPLATE, oldValue, mailTemplate);
	}

	/**
	 * Private, so outside code changes the name only by changing the template.
	 */
	private void setMailTemplateName(final String mailTemplateName) {
		this.mailTemplateName = mailTemplateName;
	}

	public void setMailTemplateShared(final boolean mailTemplateShared) {
		this.mailTemplateShared = mailTemplateShared;
	}

	public void setMailTo(final InternetAddress[] mailTo) {
		this.mailTo = mailTo;
	}

	public void setMailWhenComplete(final boolean mailWhenComplete) {
		this.mailWhenComplete = mailWhenComplete;
	}

	public void setMailWhenError(final boolean mailWhenError) {
		this.mailWhenError = mailWhenError;
	}

	public void setMailWhenStart(final boolean mailWhenStart) {
		this.mailWhenStart = mailWhenStart;
	}

	public void setManifestDir(final String manifestDir) {
		this.manifestDir = manifestDir;
	}

	public void setMinDownKbps(final long minDownKbps) {
		this.minDownKbps = minDownKbps;
	}

	public void setMinDownPct(final int minDownPct) {
		this.minDownPct = minDownPct;
	}

	public void setMinUpKbps(final long minUpKbps) {
		this.minUpKbps = minUpKbps;
	}

	public void setMinUpPct(final int minUpPct) {
		this.minUpPct = minUpPct;
	}

	/**
	 * @param pIsMoveAfterTransfer
	 *          whether files are moved after transfer
	 */
	public void setMoveAfterTransfer(final boolean pIsMoveAfterTransfer) {
		mIsMoveAfterTransfer = pIsMoveAfterTransfer;
	}

	/**
	 * @param pMoveAfterTransferPath
	 *          the path to move files to after transfer
	 */
	public void setMoveAfterTransferPath(final String pMoveAfterTransferPath) {
		mMoveAfterTransferPath = pMoveAfterTransferPath;
	}

	public void setMtuBytes(final int mtuBytes) {
		this.mtuBytes = mtuBytes;
	}

	/**
	 * @param pIsMultichunkSupported
	 *          New value for isMultichunkSupported.
	 */
	public void setMultichunkSupported(final boolean pIsMultichunkSupported) {
		mIsMultichunkSupported = pIsMultichunkSupported;
	}

	public void setName(final String pName) {
		final String oldValue = name;
		name = pName;

		// The name listener reacts to this event and recomputes the display name when the value
		// differs.
		firePropertyChange(PROPERTY_NAME, oldValue, pName);
	}

	public void setOs(final MiscUtils.Os os) {
		this.os = os;
	}

	/**
	 * @param overrideGlobalSpeed
	 *          the overrideGlobalSpeed to set
	 */
	public void setOverrideGlobalSpeed(final boolean overrideGlobalSpeed) {
		this.overrideGlobalSpeed = overrideGlobalSpeed;
	}

	public void setOverwrite(final Overwrite overwrite) {
		this.overwrite = overwrite;
	}

	public void setPass(final String pPass) {
		// The old and new plain passwords are both carried in the change event.
		final String oldValue = mPass.getKey();
		mPass.setKey(pPass);

		firePropertyChange(PROPERTY_PASS, oldValue, pPass);
	}

	public void setPassId(final String pPassId) {
		this.passId = pPassId;
	}

	public void setPeerAccessStatus(final PeerAccessStatus pPeerAccessStatus) {
		this.mPeerAccessStatus = pPeerAccessStatus;
	}

	public void setPolicy(final Policy policy) {
		this.policy = policy;
	}

	public void setPreCalcJobSize(final boolean preCalcJobSize) {
		this.preCalcJobSize = preCalcJobSize;
	}

	/**
	 * @param pPreserveAccessTime
	 *          the preserveAccessTime to set
	 */
	public void setPreserveAccessTime(final boolean pPreserveAccessTime) {
		this.preserveAccessTime = pPreserveAccessTime;
	}

	/**
	 * @param pPreserveModificationTime
	 *          the preserveModificationTime to set
	 */
	public void setPreserveModificationTime(final boolean pPreserveModificationTime) {
		this.preserveModificationTime = pPreserveModificationTime;
	}

	/**
	 * @param pPreserveOwnerAttrs
	 *          the preserveOwnerAttrs to set
	 */
	public void setPreserveOwnerAttrs(final boolean pPreserveOwnerAttrs) {
		this.preserveOwnerAttrs = pPreserveOwnerAttrs;
	}

	public void setPreserveSourceAccessTime(final boolean pPreserveSourceAccessTime) {
		this.preserveSourceAccessTime = pPreserveSourceAccessTime;
	}

	public void setPriority(final Priority priority) {
		this.priority = priority;
	}

	/**
	 * @param pProductVersion
	 *          New value for productVersion.
	 */
	public void setProductVersion(final String pProductVersion) {
		this.mProductVersion = pProductVersion;
	}

	public void setPublicKeyAuth(final boolean pPublicKeyAuth) {
		final boolean oldValue = publicKeyAuth;
		this.publicKeyAuth = pPublicKeyAuth;

		firePropertyChange(PROPERTY_PUBLIC_KEY_AUTH, oldValue, publicKeyAuth);
	}

	public void setPublicKeyIdentity(final String publicKeyIdentity) {
		this.publicKeyIdentity = publicKeyIdentity;
	}

	public void setRateUnit(final RateUnitE rateUnit) {
		this.rateUnit = rateUnit;
	}

	public void setMinDownRateUnit(final RateUnitE pMinDownRateUnit) {
		this.minDownRateUnit = pMinDownRateUnit;
	}

	public void setMinUpRateUnit(final RateUnitE pMinUpRateUnit) {
		this.minUpRateUnit = pMinUpRateUnit;
	}

	public void setTgtDownRateUnit(final RateUnitE pTgtDownRateUnit) {
		this.tgtDownRateUnit = pTgtDownRateUnit;
	}

	public void setTgtUpRateUnit(final RateUnitE pTgtUpRateUnit) {
		this.tgtUpRateUnit = pTgtUpRateUnit;
	}

	public void setRemote(final boolean remote) {
		this.remote = remote;
	}

	public void setResumeCheck(final Resume resumeCheck) {
		this.resumeCheck = resumeCheck;
	}

	/**
	 * @param retry
	 *          the retry to set
	 */
	public void setRetry(final boolean retry) {
		this.retry = retry;
	}

	/**
	 * @param retryBaseIntS
	 *          the retryBaseIntS to set
	 */
	public void setRetryBaseIntS(final int retryBaseIntS) {
		this.retryBaseIntS = retryBaseIntS;
	}

	public void setRetryBaseIntUnit(final TimeUnitE retryBaseIntUnit) {
		this.retryBaseIntUnit = retryBaseIntUnit;
	}

	/**
	 * @param retryLimitS
	 *          the retryLimitS to set
	 */
	public void setRetryLimitS(final int retryLimitS) {
		this.retryLimitS = retryLimitS;
	}

	public void setRetryLimitUnit(final TimeUnitE retryLimitUnit) {
		this.retryLimitUnit = retryLimitUnit;
	}

	/**
	 * @param retryMaxIntS
	 *          the retryMaxIntS to set
	 */
	public void setRetryMaxIntS(final int retryMaxIntS) {
		this.retryMaxIntS = retryMaxIntS;
	}

	public void setRetryMaxIntUnit(final TimeUnitE retryMaxIntUnit) {
		this.retryMaxIntUnit = retryMaxIntUnit;
	}

	public void setRetryMultiplier(final float retryMultiplier) {
		this.retryMultiplier = retryMultiplier;
	}

	public void setShared(final boolean pShared) {
		final boolean oldValue = shared;
		this.shared = pShared;

		// Only fires the event. Dropping a non-shared key pair or template happens only when that
		// object reports its own shared change.
		firePropertyChange(PROPERTY_SHARED, oldValue, pShared);
	}

	/**
	 * @param specifyMtu
	 *          the specifyMtu to set
	 */
	public void setSpecifyMtu(final boolean specifyMtu) {
		this.specifyMtu = specifyMtu;
	}

	public void setSshPort(final int pSshPort) {
		final int oldValue = sshPort;
		this.sshPort = pSshPort;

		firePropertyChange(PROPERTY_SSH_PORT, oldValue, pSshPort);
	}

	public void setStorageType(final StorageE pStorageType) {
		final StorageE oldValue = storageType;
		this.storageType = pStorageType;

		// Switching the type changes which storage getStorage returns, and with it browsing,
		// credentials and transfer locations.
		firePropertyChange(PROPERTY_STORAGE_TYPE, oldValue, pStorageType);
	}

	public void setTgtDownKbps(final long tgtDownKbps) {
		this.tgtDownKbps = tgtDownKbps;
	}

	public void setTgtDownPct(final int tgtDownPct) {
		this.tgtDownPct = tgtDownPct;
	}

	public void setTgtUpKbps(final long tgtUpKbps) {
		this.tgtUpKbps = tgtUpKbps;
	}

	public void setTgtUpPct(final int tgtUpPct) {
		this.tgtUpPct = tgtUpPct;
	}

	public void setUpBwKbps(final long upBwKbps) {
		this.upBwKbps = upBwKbps;
	}

	public void setUpBwUnit(final RateUnitE upBwUnit) {
		this.upBwUnit = upBwUnit;
	}

	private void setupCreationFields() {
		// The creation fields copy the values just recorded, so creator and modifier match at this
		// point.
		updateLastModifiedFields();
		createdBy = lastModifiedBy;
		creationTime = lastModifiedTime;
	}

	public void setUser(final String pUser) {
		final String oldValue = user;
		// user must not be null; the trimmed value is what is stored and announced.
		this.user = pUser.trim();
		firePropertyChange(PROPERTY_USER, oldValue, this.user);
	}

	/**
	 * Sets the uuid without touching the timestamp or last modifier information.
	 */
	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public void setXferName(final XferNameE xferName) {
		this.xferName = xferName;
	}

	public void setXferNameCustom(final String xferNameCustom) {
		this.xferNameCustom = xferNameCustom;
	}

	@Override
	public String toString() {
		// Shared peers show their display name through a message format, and others show it as is.
		if (isShared()) {
			return Messages.getMessage("Peer.shared-name", getDisplayName());
		} else {
			return getDisplayName();
		}
	}

	/**
	 * @return A single-line string that identifies this peer, along with its creation and modification
	 *         information.
	 */
	public String toSyslog() {
		// Built only from identifying and audit fields, so no password value appears in it.
		return "peer: " + getUuid() + ", user@host: " + getDefaultName() + ", name: " + getName() + ", type: "
				+ getConnectionType() + ", created-by: " + createdBy + ", creation-time: " + creationTime
				+ ", last-modified-by: " + lastModifiedBy + ", last-modification: " + lastModifiedTime;
	}

	private void updateDisplayName() {
		// A non-empty name is used as it stands. Example: name "" with user "u" and host "h" gives
		// "u@h".
		setDisplayName(name.length() != 0 ? name : getDefaultName());
	}

	/**
	 * Records the current user and time as the last modification.
	 */
	void updateLastModifiedFields() {
		// Package-visible; in this class it runs only through setupCreationFields, from the
		// constructor and from clone.
		lastModifiedBy = Environment.getUserName();
		lastModifiedTime = formatNewDate();
	}

}
