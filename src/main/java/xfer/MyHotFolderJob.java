/*
 * Runs one hot-folder job: it keeps the settings for an upload or a download between a local path
 * and a remote path, reads and writes those settings as XML tags, and reacts to the transfer
 * events its superclass delivers. Loading goes through processXMLElement, which maps each tag to a
 * Key and then calls a setter found by reflection. Saving goes through toStringBuilder, which
 * walks the same Keys and calls the matching getters. Connection settings come from the attached
 * Peer when there is one, and otherwise from raw values kept from the configuration. Five
 * credentials live in separate ProtectedResource objects, which afterLoad, beforeSave and migrate
 * decrypt, encrypt or move. For uploads, progress, size and ETA come from a stats file read by
 * readStats; for downloads the superclass values are used.
 */
package xfer;

import solrafen.faspmanager.DeleteSource;
import solrafen.faspmanager.Encryption;
import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.faspmanager.Resume;
import solrafen.faspmanager.Session;
import solrafen.frameworks.ui.unit.TimeUnitE;
import solrafen.frameworks.ui.util.FileDisplayHelper;
import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.PrintUtils;
import solrafen.frameworks.util.ProductInfo;
import solrafen.frameworks.util.StringUtils;
import solrafen.frameworks.util.XMLUtils;

import com.valrinex.sdk.nodecommand.util.NetworkUtils;

import connection.Peer;
import connection.clouds.CloudTransferLocation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.SwingUtilities;

import mail.Mailer;
import mail.Template;
import mail.XferEventType;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import proxy.Proxy;

import resources.Environment;
import resources.ProtectedResource;

import calsalor.Context;

import utils.FaspVersion;

/** Hot folder job */
public class MyHotFolderJob extends HotFolderJob {

   /**
    * Each persisted setting, with the Java type its setter and getter use and its XML tag. When
    * usePeerSettings is true, processXMLElement keeps the raw string in peerSettingsFromConf
    * instead of calling a setter, and the getter falls back to that string only when no peer is
    * attached.
    */
   protected static enum Key {

      ADDITIONAL_OPTIONS(String.class, "EXTRAOPTS", false),
      CAPABILITY_MULTICHUNK(boolean.class, "CAPABILITY_MULTICHUNK", false),
      DELETE_SOURCE_DIRS(boolean.class, "CLEANUP_DIR", false),
      DELETE_SOURCE_FILES(boolean.class, "CLEANUP_ENABLE", false),
      DISABLED(boolean.class, "DISABLE", false),
      DNAT_PROXY_PASS_ID(String.class, "DNAT_PROXY_PASS_ID", false),
      DNAT_PROXY_PASS_ENCRYPTED(String.class, "DNAT_PROXY_PASS_ENCRYPTED", false),
      DNAT_PROXY_URL(String.class, "DNAT_PROXY_URL", false),
      ENC_AT_REST(boolean.class, "ENC_AT_REST", false),
      ENC_AT_REST_PASS_ENCRYPTED(String.class, "FILE_PASSPHRASE_ENCRYPTED", false),
      ENC_AT_REST_PASS_ID(String.class, "FILE_PASSPHRASE_ID", false),
      ENCRYPTION(Encryption.class, "ENCRYPTION", false),
      /**
       * EXCLUDE may appear many times; processXMLElement appends each occurrence to
       * excludePatterns, and toStringBuilder writes one tag per list element.
       */
      EXCLUDE_PATTERNS(List.class, "EXCLUDE", false),
      FASP_PORT(int.class, "PORT", true),
      HOST(String.class, "RHOST", true),
      HTTP_PROXY(String.class, "HTTP_PROXY", false),
      HTTP_PROXY_PASS_ID(String.class, "HTTP_PROXY_PASS_ID", false),
      HTTP_PROXY_PASS_ENCRYPTED(String.class, "HTTP_PROXY_PASS_ENCRYPTED", false),
      HTTP_PROXY_USERNAME(String.class, "HTTP_PROXY_USERNAME", false),
      KEYCHAIN_PATH(String.class, "KEYCHAIN_PATH", false),
      ID(String.class, "ID", false),
      LOCAL_PATH(String.class, "LDIR", false),
      MAIL_ENABLED(boolean.class, "MAIL_ENABLED", false),
      MAIL_MESSAGE(String.class, "MAIL_MESSAGE", false),
      MAIL_SUBJECT(String.class, "MAIL_SUBJECT", false),
      MAIL_TEMPLATE_NAME(String.class, "MAIL_TEMPLATE_NAME", false),
      MAIL_TEMPLATE_SHARED(boolean.class, "MAIL_TEMPLATE_SHARED", false),
      /**
       * Parsed with InternetAddress.parse when read and joined with InternetAddress.toString when
       * written, so one tag holds a comma-separated list.
       */
      MAIL_TO(InternetAddress[].class, "MAIL_TO", false),
      MAIL_WHEN_COMPLETE(boolean.class, "MAIL_WHEN_COMPLETE", false),
      MAIL_WHEN_ERROR(boolean.class, "MAIL_WHEN_ERROR", false),
      MAIL_WHEN_START(boolean.class, "MAIL_WHEN_START", false),
      MINIMUM_KBPS(long.class, "MINRATE", false),
      MOVE_AFTER_TRANSFER(boolean.class, "ARCHIVE_DIR_ENABLED", false),
      MOVE_AFTER_TRANSFER_PATH(String.class, "ARCHIVE_DIR", false),
      MTU_BYTES(int.class, "MTU_BYTES", false),
      NAME(String.class, "DISPLAY_NAME", false),
      NODE_URL(String.class, "NODE_URL", false),
      OWNER(String.class, "OWNER", false),
      OVERWRITE(Overwrite.class, "OVERWRITE", false),
      PASS_ID(String.class, "RPASS_ID", false),
      PASS_ENCRYPTED(String.class, "RPASS_ENCRYPTED", false),
      PEER_ID(String.class, "CONNECTION_ID", false),
      /**
       * The tag named ADAPTIVE carries both policy and priority in one code; processXMLElement
       * hands it to setPolicyAndPriorityFromConf, and toConfValue(Policy, Priority) builds it when
       * writing.
       */
      POLICY(Policy.class, "ADAPTIVE", false),
      POLLING_INTERVAL_S(int.class, "POLLING_INTERVAL", false),
      POLLING_INTERVAL_UNIT(TimeUnitE.class, "POLLING_INTERVAL_UNIT", false),
      PRESERVE_ACCESS_TIME(boolean.class, "PRESERVE_ACCESS_TIME", false),
      PRESERVE_DATE_ATTRS(boolean.class, "PRESERVE_DATE", false),
      PRESERVE_MODIFICATION_TIME(boolean.class, "PRESERVE_MODIFICATION_TIME", false),
      PRESERVE_SOURCE_ACCESS_TIME(boolean.class, "PRESERVE_SOURCE_ACCESS_TIME", false),
      PRIORITY(Priority.class, "PRIORITY", false),
      PUBLIC_KEY_AUTH(boolean.class, "USEKEY", true),
      PUBLIC_KEY_IDENTITY(String.class, "IDENTITY", true),
      PUBLIC_KEY_PASS_ENCRYPTED(String.class, "IDENTITY_PASSPHRASE_ENCRYPTED", false),
      PUBLIC_KEY_PASS_ID(String.class, "IDENTITY_PASSPHRASE_ID", false),
      REMOTE_PATH(String.class, "RDIR", false),
      RESUME_CHECK(Resume.class, "RESUME", false),
      SANITIZED_NAME(String.class, "PAIRNAME", false),
      SCHEDULED(boolean.class, "SCHEDULED", false),
      SCHEDULED_HOUR(int.class, "SCHEDULED_HRS", false),
      SCHEDULED_MINUTE(int.class, "SCHEDULED_MINS", false),
      SPECIFY_MTU(boolean.class, "SPECIFY_MTU", false),
      SSH_PORT(int.class, "SSHPORT", true),
      STORAGE_PASS_ENCRYPTED(String.class, "STORAGE_PASS_ENCRYPTED", false),
      STORAGE_PASS_ID(String.class, "STORAGE_PASS_ID", false),
      STORAGE_URI(String.class, "STORAGE_URI", true),
      STORAGE_URI_QUERY(String.class, "STORAGE_URI_QUERY", true),
      STORAGE_ROOT_ENCRYPTED(String.class, "STORAGE_ROOT_ENCRYPTED", false),
      STORAGE_ROOT_ID(String.class, "STORAGE_ROOT_ID", false),
      TARGET_KBPS(long.class, "RATE", false),
      USER(String.class, "RLOGIN", true),
      PRODUCT_VERSION(String.class, "PRODUCT_VERSION", false),
      USE_SRC_BASE(boolean.class, "USE_SRC_BASE", false);

      /**
       * Linear, case-sensitive search over all constants; returns null for any unknown tag, which
       * processXMLElement treats as a setting to keep verbatim.
       */
      public static final Key fromXMLTag(String xmlTag) {
         for (Key k : Key.values()) {
            if (k.xmlTag.equals(xmlTag))
               return k;
         }
         return null;
      }

      /**
       * Selects the string conversion in both processXMLElement and toStringBuilder, and serves as
       * the parameter type when the setter is looked up reflectively.
       */
      public final Class<?> type;

      /**
       * True for connection settings (host, user, ports, key identity, storage URI) that belong to
       * the peer rather than to the job.
       */
      public final boolean usePeerSettings;

      /**
       * Tag name used in the configuration XML, matched exactly by fromXMLTag.
       */
      public final String xmlTag;

      Key(Class<?> type, String xmlTag, boolean usePeerSettings) {
         this.type = type;
         this.xmlTag = xmlTag;
         this.usePeerSettings = usePeerSettings;
      }

   }

   /**
    * Drops the job's mail template once that template stops existing or stops being shared, so
    * mail is not sent with a template that is no longer usable.
    */
   private class TemplateListener implements PropertyChangeListener {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
         // Identity comparison with Boolean.FALSE matches the cached instance produced by
         // autoboxing and Boolean.valueOf. The source check makes sure only the current template
         // is cleared; setMailTemplate(null) then detaches this listener and fires the
         // mailTemplate change.
         if (evt.getNewValue() == Boolean.FALSE
               && (evt.getPropertyName().equals("exists") || evt.getPropertyName().equals("shared")))
            if (getMailTemplate() == evt.getSource())
               setMailTemplate(null);
      }

   }

   /**
    * Keys that toStringBuilder skips when writing. processXMLElement still accepts them when
    * reading, so older files keep loading.
    */
   private static final Key[] DEPRECATED_KEYS = { Key.PRESERVE_DATE_ATTRS, Key.KEYCHAIN_PATH,
         Key.ENC_AT_REST_PASS_ID, Key.PASS_ID, Key.PUBLIC_KEY_PASS_ID, Key.STORAGE_PASS_ID,
         Key.STORAGE_ROOT_ID, Key.DNAT_PROXY_PASS_ID, Key.HTTP_PROXY_PASS_ID };

   private static final Logger LOGGER = LoggerFactory.getLogger(MyHotFolderJob.class);

   /** Name of property that holds local-path. */
   public static final String PROPERTY_LOCAL_PATH = "localPath";

   /** Name of property that holds mail-template. */
   public static final String PROPERTY_MAIL_TEMPLATE = "mailTemplate";

   /** Name of property that holds peer. */
   public static final String PROPERTY_PEER = "peer";

   /** Name of property that holds remote-path. */
   public static final String PROPERTY_REMOTE_PATH = "remotePath";

   /** Name of property that holds scheduled-hour. */
   public static final String PROPERTY_SCHEDULED_HOUR = "scheduledHour";

   /** Name of property that holds scheduled-minute. */
   public static final String PROPERTY_SCHEDULED_MINUTE = "scheduledMinute";

   /** Name of property that holds statistics. */
   public static final String PROPERTY_STATS = "stats";

   /**
    * Resume values as written in the configuration; resumeFromXMLValue and toConfValue(Resume)
    * convert between these and the Resume constants.
    */
   private static final String RESUME_ATTRIBUTES = "attributes";

   private static final String RESUME_FULL = "full";

   private static final String RESUME_OFF = "none";

   private static final String RESUME_SPARSE = "sparse";

   /**
    * Overwrite values as written in the configuration; overwriteFromXMLValue and
    * toConfValue(Overwrite) map them to and from Overwrite constants.
    */
   private static final String OVERWRITE_NEVER = "never";

   private static final String OVERWRITE_ALWAYS = "always";

   private static final String OVERWRITE_OLDER = "older";

   private static final String OVERWRITE_DIFF = "diff";

   private static final String OVERWRITE_DIFF_AND_OLDER = "diff+older";

   private static final long serialVersionUID = 5325725972790066440L;

   /** Generates default name for this job from source-path. */
   public static String generateName(String sourcePath, MiscUtils.Os os) {
      // The result is passed through StringUtils.sanitizeFileName by getSanitizedName, which makes
      // it the default job name and part of the stats file name.
      return FileDisplayHelper.toFileNameDisplayString(new String[] { sourcePath }, 1, os);
   }

   /**
    * Used for the raw PUBLIC_KEY_AUTH value; s must be non-null. It is trimmed first, so " 1 "
    * gives true and every other value gives false.
    */
   private static boolean toBooleanFromConfValue(String s) {
      return s.trim().equals("1");
   }

   /** Convert bool confvalue */
   private static String toConfValue(boolean value) {
      // Boolean settings are stored as "1" or "0", matching what booleanFromXMLValue reads back.
      return value ? "1" : "0";
   }

   /**
    * Every encryption other than NONE is written as "1", and encryptionFromXMLValue reads "1" back
    * as AES128, so any non-NONE value reloads as AES128.
    */
   private static String toConfValue(Encryption encryption) {
      switch (encryption) {
         case NONE:
            return "0";
         default:
            return "1";
      }
   }

   /** Convert policy+priority confvalue **/
   private static String toConfValue(Policy pPolicy, Priority pPriority) {
      // Codes: FIXED gives "0", TRICKLE gives "2", ADAPTIVE with HIGH gives "10", and ADAPTIVE
      // with any other priority gives "1". setPolicyAndPriorityFromConf reverses these codes.
      switch (pPolicy) {
         case FIXED:
            return "0";
         case TRICKLE:
            return "2";
         case ADAPTIVE:
            // When priority is not HIGH this case falls through to default and yields "1".
            if (pPriority == Priority.HIGH)
               return "10";
         default:
            return "1";
      }
   }

   /**
    * DIFFERENT and any constant not listed are written as "diff".
    */
   private static String toConfValue(Overwrite value) {
      switch (value) {
         case ALWAYS:
            return OVERWRITE_ALWAYS;
         case NEVER:
            return OVERWRITE_NEVER;
         case DIFFERENT_AND_OLDER:
            return OVERWRITE_DIFF_AND_OLDER;
         case OLDER:
            return OVERWRITE_OLDER;
         default:
            return OVERWRITE_DIFF;
      }
   }

   /**
    * Unlisted constants are written as "sparse", the same value resumeFromXMLValue falls back to
    * when reading.
    */
   private static String toConfValue(Resume value) {
      switch (value) {
         case FILE_ATTRIBUTES:
            return RESUME_ATTRIBUTES;
         case FULL_CHECKSUM:
            return RESUME_FULL;
         case OFF:
            return RESUME_OFF;
         case SPARSE_CHECKSUM:
            return RESUME_SPARSE;
         default:
            return RESUME_SPARSE;
      }
   }

   /**
    * Text of the EXTRAOPTS tag; empty unless the configuration sets it.
    */
   private String additionalOptions = "";

   /**
    * This flag and deleteSourceFiles split DeleteSource.DEFAULT in two; getDeleteSource recombines
    * them. For example, a FILES_AND_DIRECTORIES default sets both to true.
    */
   private boolean deleteSourceDirs = DeleteSource.DEFAULT == DeleteSource.FILES_AND_DIRECTORIES
         || DeleteSource.DEFAULT == DeleteSource.EMPTY_DIRECTORIES;

   private boolean deleteSourceFiles = DeleteSource.DEFAULT == DeleteSource.FILES
         || DeleteSource.DEFAULT == DeleteSource.FILES_AND_DIRECTORIES;

   private boolean disabled = false;

   /**
    * Stays -1 until handleStatsUpdated copies getElapsedMs(); updateDetailsView shows elapsed time
    * only for values of 0 or more.
    */
   private long elapsedMs = -1;

   private boolean encAtRest = false;

   private Encryption encryption = Encryption.DEFAULT;

   /** ETA String. Set only for hotfolders in push direction. **/
   private String etaString = "-";

   /**
    * Mutable list so that processXMLElement can append one entry per EXCLUDE tag.
    */
   private List<String> excludePatterns = new LinkedList<String>();

   /** Files count. Set only for hotfolders in push direction. **/
   private FileCountValue fileCount = new FileCountValue();

   /**
    * Used by setRate to write the configuration as soon as the rate changes.
    */
   private final HotFolderManager hotFolderManager;

   private String localPath = Environment.getDesktopDirPath();

   private boolean mailEnabled = false;

   /**
    * May be null; shouldMail then returns false and sendMail does nothing.
    */
   private final Mailer mailer;

   private String mailMessage = "";

   private String mailSubject = "";

   /**
    * While set, templateListener is registered on its "exists" and "shared" properties;
    * setMailTemplate and dispose keep that registration paired.
    */
   private Template mailTemplate = null;

   private String mailTemplateName = "";

   private boolean mailTemplateShared = false;

   /**
    * Empty by default; shouldMail requires at least one address.
    */
   private InternetAddress[] mailTo = new InternetAddress[0];

   private boolean mailWhenComplete = true;

   private boolean mailWhenError = true;

   private boolean mailWhenStart = true;

   /**
    * Each of the five credentials sits in its own ProtectedResource, which holds the plain key, a
    * key id and an encrypted form. All five are created per instance by
    * createLocalProtectedResource, and clone swaps in new ones.
    */
   private final ProtectedResource mEncAtRestPass;

   /**
    * Description passed to the ProtectedResource constructor; clone reuses it when it builds the
    * replacement resource.
    */
   private final String mEncAtRestPassDescription = "HF EAR pass";

   private final ProtectedResource mPass;

   private final String mPassDescription = "HF pass";

   private final ProtectedResource mPublicKeyPass;

   private final String mPublicKeyPassDescription = "HF Public Key pass";

   private final ProtectedResource mStoragePass;

   private final String mStoragePassDescription = "HF Storage pass";

   private final ProtectedResource mStorageRoot;

   private final String mStorageRootDescription = "HF Storage root";

   /** Minimum rate */
   private long minimumKbps = 0;

   private int mtuBytes = 1492;

   /**
    * With no peer this is the value set from the NODE_URL tag; with a peer getNodeUrl may
    * overwrite it from the peer URL.
    */
   private String nodeUrl;

   private String owner;

   /** Peer may be null, if it is for "remote" peer... */
   private Peer peer = null;

   /** Peer uuid, if this.peer not null, or something else. */
   private String peerId = "";

   /**
    * Raw strings for keys whose usePeerSettings is true, filled by processXMLElement and written
    * back by toStringBuilder only while peer is null.
    */
   private final HashMap<Key, String> peerSettingsFromConf = new HashMap<Key, String>();

   private Policy policy = Policy.DEFAULT;

   private int pollingIntervalS = 60;

   private TimeUnitE pollingIntervalUnit = TimeUnitE.SECONDS;

   private boolean preserveAccessTime = true;

   @Deprecated
   private boolean preserveDateAttrs = false;

   private boolean preserveModificationTime = true;

   private boolean preserveSourceAccessTime = false;

   private Priority priority = Priority.DEFAULT;

   /** Progress. Set only for hotfolders in push direction. **/
   private int progressPct = 0;

   /** Remaining time. Set only for hotfolders in push direction. **/
   private RemainingValue remaining = new RemainingValue();

   private String remotePath = "/";

   private Overwrite overwrite = Overwrite.DEFAULT;

   private Resume resumeCheck = Resume.DEFAULT;

   private String sanitizedName = "";

   /**
    * -1 means no time has been chosen; setScheduled resets both hour and minute to -1.
    */
   private int scheduledHour = -1;

   private int scheduledMinute = -1;

   /** Size. Set only for hotfolders in push direction. **/
   private SizeValue size = new SizeValue();

   private boolean specifyMtu = false;

   /**
    * Declared volatile; readStats updates the object in its caller's thread and handleStatsUpdated
    * reads it later on the Swing event thread.
    */
   private volatile HotFolderStats stats = new HotFolderStats();

   private long targetKbps = 45000L;

   /**
    * A single instance, so the remove calls in setMailTemplate and dispose match the add calls.
    */
   private final TemplateListener templateListener = new TemplateListener();

   /**
    * Tags that match no Key, kept as read. toStringBuilder writes them back unchanged, and migrate
    * reads older credential entries from here.
    */
   private final Map<String, String> unknownSettingsFromConf = new HashMap<String, String>();

   /**
    * Set by handleNewXfer; updateDetailsView refreshes the path and initiator labels once while it
    * is true and then clears it.
    */
   private boolean updateAllStats = true;

   private boolean mIsMoveAfterTransfer = false;

   private String mMoveAfterTransferPath = null;

   private boolean mUseSourceBase = false;

   /**
    * Version read from the PRODUCT_VERSION tag and used only by migrate. getProductVersion returns
    * the running product's version instead, so a save writes the current version.
    */
   private String mProductVersion = "";

   /**
    * Creates hot-folder job without a peer.
    */
   public MyHotFolderJob(HotFolderManager hotFolderManager, FaspManager faspManager, boolean upload, Mailer mailer) {
      // Passes a null peer, so connection settings must later come from peerSettingsFromConf.
      this(hotFolderManager, faspManager, null, upload, mailer);
   }

   /**
    * Creates hot-folder job for the given peer.
    */
   public MyHotFolderJob(HotFolderManager hotFolderManager, FaspManager faspManager, Peer peer, boolean upload,
         Mailer mailer) {
      // Order matters: the five protected resources must exist before setPeer, which stores
      // passwords in them, and setUpload must run before setPeer and copyPeerParams, which use
      // isUpload to choose between upload and download values.
      super(faspManager);
      this.hotFolderManager = hotFolderManager;
      this.mailer = mailer;

      mEncAtRestPass = createLocalProtectedResource(mEncAtRestPassDescription);
      mPass = createLocalProtectedResource(mPassDescription);
      mPublicKeyPass = createLocalProtectedResource(mPublicKeyPassDescription);
      mStoragePass = createLocalProtectedResource(mStoragePassDescription);
      mStorageRoot = createLocalProtectedResource(mStorageRootDescription);

      // peerSettingsFromConf is still empty at this point, so the current user name is always
      // taken as owner during construction.
      setOwner(Environment.getUserName());
      setUpload(upload);
      setPeer(peer);
      // Copies the peer's transfer defaults over the field initializers; this does nothing when
      // peer is null.
      copyPeerParams();

      // A new job starts as SCHEDULED when the superclass reports it scheduled, and otherwise as
      // RUNNING.
      if (isScheduled())
         setStatus(Status.SCHEDULED);
      else
         setStatus(Status.RUNNING);
   }

   /**
    * After Load from storage load passwords from the storage
    *
    * @throws Exception
    */
   public void afterLoad() throws Exception {
      // Restores the plain keys of all five credentials after the settings are read; pairs with
      // beforeSave.
      mEncAtRestPass.decryptPassword(true);
      mPass.decryptPassword(true);
      mPublicKeyPass.decryptPassword(true);
      mStoragePass.decryptPassword(true);
      mStorageRoot.decryptPassword(true);
   }

   /**
    * Fills the stored form of all five credentials before writing; migrate calls this after it
    * restores older passwords.
    */
   public void beforeSave() {
      mEncAtRestPass.encryptPassword(true);
      mPass.encryptPassword(true);
      mPublicKeyPass.encryptPassword(true);
      mStoragePass.encryptPassword(true);
      mStorageRoot.encryptPassword(true);
   }

   /**
    * Called by migrate for settings written before version 3.8.0.
    */
   public void migratePasswordsFromDb() {
      mEncAtRestPass.migrateFromDb(true);
      mPass.migrateFromDb(true);
      mPublicKeyPass.migrateFromDb(true);
      mStoragePass.migrateFromDb(true);
      mStorageRoot.migrateFromDb(true);
   }

   /**
    * Null-safe and not trimmed: only the exact string "1" is true, so the configuration text
    * "true" reads as false.
    */
   private boolean booleanFromXMLValue(String value) {
      if ("1".equals(value))
         return true;
      return false;
   }

   @Override
   public MyHotFolderJob clone() {
      // Keeps the credentials; clone(true) leaves them empty.
      return clone(false);
   }

   /**
    * Clones job. Credentials are copied unless excluded.
    * @param pExcludeCreds true to leave the credentials of the clone empty
    * @return the clone, or null on failure
    */
   public MyHotFolderJob clone(boolean pExcludeCreds) {
      try {
         // The five ProtectedResource fields are final, so reflection is needed to give the clone
         // its own instances; without that, the original and the clone would change the same
         // credential objects.
         MyHotFolderJob clone = (MyHotFolderJob)super.clone();
         Field f = MyHotFolderJob.class.getDeclaredField("mEncAtRestPass");
         f.setAccessible(true);
         f.set(clone, createLocalProtectedResource(mEncAtRestPassDescription));
         f = MyHotFolderJob.class.getDeclaredField("mPass");
         f.setAccessible(true);
         f.set(clone, createLocalProtectedResource(mPassDescription));
         f = MyHotFolderJob.class.getDeclaredField("mPublicKeyPass");
         f.setAccessible(true);
         f.set(clone, createLocalProtectedResource(mPublicKeyPassDescription));
         f = MyHotFolderJob.class.getDeclaredField("mStoragePass");
         f.setAccessible(true);
         f.set(clone, createLocalProtectedResource(mStoragePassDescription));
         f = MyHotFolderJob.class.getDeclaredField("mStorageRoot");
         f.setAccessible(true);
         f.set(clone, createLocalProtectedResource(mStorageRootDescription));
         // Key ids are cleared so the clone does not point at the original's stored entries; with
         // pExcludeCreds false, only the plain keys are copied below.
         clone.setEncAtRestPassId("");
         clone.setPassId("");
         clone.setPublicKeyPassId("");
         clone.setStoragePassId("");
         clone.setStorageRootId("");
         if (!pExcludeCreds) {
            clone.setEncAtRestPass(getEncAtRestPass());
            clone.setPass(getPass());
            clone.setPublicKeyPass(getPublicKeyPass());
            clone.setStoragePass(getStoragePass());
            clone.setStorageRoot(getStorageRoot());
         }
         return clone;
      } catch (Exception e) {
         LOGGER.error(e.getLocalizedMessage(), e);
      }
      return null;
   }

   /**
    * Overwrites the job's transfer settings with the peer's defaults. For upload jobs the up
    * values are used (encrypt at rest, upload rates); for download jobs the down values are used.
    * The exclude list is copied into a new LinkedList, so later edits to the job's list do not
    * change the peer's list.
    */
   private void copyPeerParams() {
      if (peer == null)
         return;
      setDeleteSource(peer.getDeleteSource());
      setMoveAfterTransferPath(peer.getMoveAfterTransferPath());
      setEncAtRest(isUpload() ? peer.isEncAtRestUp() : peer.isDecAtRestDown());
      setEncAtRestPass(isUpload() ? peer.getEncAtRestUpPass() : peer.getDecAtRestDownPass());
      setEncryption(peer.getEnc());
      setExcludePatterns(new LinkedList<String>(peer.getExcludePatterns()));
      setMailEnabled(peer.isMailEnabled());
      setMailMessage(peer.getMailMessage());
      setMailSubject(peer.getMailSubject());
      setMailTemplate(peer.getMailTemplate());
      setMailTo(peer.getMailTo());
      setMailWhenComplete(peer.isMailWhenComplete());
      setMailWhenError(peer.isMailWhenError());
      setMailWhenStart(peer.isMailWhenStart());
      setMinimumKbps(isUpload() ? peer.getMinUpKbps() : peer.getMinDownKbps());
      setTargetKbps(isUpload() ? peer.getTgtUpKbps() : peer.getTgtDownKbps());
      setMtuBytes(peer.getMtuBytes());
      setOverwrite(peer.getOverwrite());
      setPolicy(peer.getPolicy());
      setPreserveAccessTime(peer.isPreserveAccessTime());
      setPreserveModificationTime(peer.isPreserveModificationTime());
      setPreserveSourceAccessTime(peer.isPreserveSourceAccessTime());
      setPriority(peer.getPriority());
      setResumeCheck(peer.getResumeCheck());
      setRetry(peer.isRetry());
      setRetryBaseIntS(peer.getRetryBaseIntS());
      setRetryLimitS(peer.getRetryLimitS());
      setRetryMaxIntS(peer.getRetryMaxIntS());
      setRetryMultiplier(peer.getRetryMultiplier());
      setSpecifyMtu(peer.isSpecifyMtu());
   }

   /**
    * Creates a cloud transfer location
    *
    * @return cloud transfer location, or null if the peer's location is not a cloud one
    */
   public CloudTransferLocation createCloudTransferLocation() {
      // Requires a non-null peer; getStorageUri and getStorageUriQuery check for one before
      // calling.
      RemoteFileTransferLocation loc = peer.createTransferLocation(isUpload());
      if (loc instanceof CloudTransferLocation)
         return (CloudTransferLocation)loc;
      return null;
   }

   /**
    * Anonymous ProtectedResource that keeps its key id and encrypted key in its own fields, both
    * starting as empty strings.
    */
   private ProtectedResource createLocalProtectedResource(String pDescription) {
      return new ProtectedResource(pDescription) {

         private String mKeyId = "";

         private String mEncryptedKey = "";

         /**
          * @see resources.ProtectedResource#getKeyId()
          */
         @Override
         public String getKeyId() {
            return mKeyId;
         }

         /**
          * @see resources.ProtectedResource#setKeyId(java.lang.String)
          */
         @Override
         public void setKeyId(String pKeyId) {
            mKeyId = pKeyId;
         }

         /**
          * @see resources.ProtectedResource#getEncryptedKey()
          */
         @Override
         public String getEncryptedKey() {
            return mEncryptedKey;
         }

         /**
          * @see resources.ProtectedResource#setEncryptedKey(java.lang.String)
          */
         @Override
         public void setEncryptedKey(String pEncryptedKey) {
            mEncryptedKey = pEncryptedKey;
         }

      };
   }

   /**
    * Detaches templateListener from the current template so the template stops calling into this
    * job.
    */
   public void dispose() {
      if (mailTemplate != null) {
         mailTemplate.removePropertyChangeListener("exists", templateListener);
         mailTemplate.removePropertyChangeListener("shared", templateListener);
      }
   }

   /**
    * Returns an Encryption constant name for processXMLElement to pass to Enum.valueOf: "1" gives
    * AES128 and anything else gives NONE.
    */
   private String encryptionFromXMLValue(String value) {
      if ("1".equals(value))
         return Encryption.AES128.name();
      return Encryption.NONE.name();
   }

   public String getAdditionalOptions() {
      return additionalOptions;
   }

   /**
    * Recombines the two flags: files and dirs give FILES_AND_DIRECTORIES, files only give FILES,
    * dirs only give EMPTY_DIRECTORIES, and neither gives OFF.
    */
   public DeleteSource getDeleteSource() {
      if (isDeleteSourceFiles() && isDeleteSourceDirs())
         return DeleteSource.FILES_AND_DIRECTORIES;
      if (isDeleteSourceFiles())
         return DeleteSource.FILES;
      if (isDeleteSourceDirs())
         return DeleteSource.EMPTY_DIRECTORIES;
      return DeleteSource.OFF;
   }

   @Override
   public String getDestFileString() {
      // For an upload the destination is remote, so the peer's OS is used, or LINUX when there is
      // no peer; for a download the destination is local, so the local OS is used.
      MiscUtils.Os os = isUpload() ? (peer != null ? peer.getOs() : MiscUtils.Os.LINUX) : MiscUtils.getOs();
      return FileDisplayHelper.toFileNameDisplayString(new String[] { getDestPath() }, 1, os);
   }

   @Override
   public String getDestNameString() {
      // The remote side is shown as the peer, or as the raw host when there is no peer; a
      // download's destination is the local peer name.
      if (isUpload())
         return peer == null ? peerSettingsFromConf.get(Key.HOST) : peer.toString();
      return Peer.LOCAL_PEER_DEFAULT_NAME;
   }

   /**
    * Returns the destination path.
    *
    * @return destination path
    */
   public String getDestPath() {
      // Uploads write to the remote path and downloads write to the local path; getSourcePath is
      // the reverse.
      return isUpload() ? getRemotePath() : getLocalPath();
   }

   public String getEncAtRestPass() {
      return mEncAtRestPass.getKey();
   }

   protected String getEncAtRestPassId() {
      return mEncAtRestPass.getKeyId();
   }

   protected String getEncAtRestPassEncrypted() {
      return mEncAtRestPass.getEncryptedKey();
   }

   public Encryption getEncryption() {
      return encryption;
   }

   @Override
   public String getEtaString() {
      // For uploads the value computed by handleStatsUpdated from the stats file is returned; for
      // downloads the superclass value is returned.
      return isPush() ? etaString : super.getEtaString();
   }

   public List<String> getExcludePatterns() {
      return excludePatterns;
   }

   public int getFaspPort() {
      // Without a peer the raw PORT string is converted, falling back to -1 when it is missing or
      // not a number.
      return peer == null ? ConversionUtils.toIntLogErrors(peerSettingsFromConf.get(Key.FASP_PORT), -1)
            : peer.getFaspPort();
   }

   /**
    * Returns the number of files.
    *
    * @return number of files
    */
   @Override
   public FileCountValue getFileCount() {
      return isPush() ? fileCount : super.getFileCount();
   }

   public String getHost() {
      return peer == null ? peerSettingsFromConf.get(Key.HOST) : peer.getHost();
   }

   /** With a peer, whether it supports the node API; without one, whether the job has a node URL. */
   private boolean isNodeSupported() {
      // Gates the HTTP proxy getters, so the admin proxy applies only to node-capable connections.
      return peer == null ? getNodeUrl() != null : NetworkUtils.isNodeSupported(peer.getUrl());
   }

   /** Taken from admin prefs. */
   public String getHttpProxy() {
      // Returns "host:port" only when the admin proxy is enabled and the peer supports the node
      // API, or without a peer when the job has a node URL, and null otherwise.
      Proxy proxy = Context.getAdminPrefs().getHttpProxy();
      String url = null;
      if (proxy.isEnabled() && isNodeSupported()) {
         // For example, host "proxy" and port 8080 give "proxy:8080".
         url = proxy.getHost().concat(":");
         url = url.concat(String.valueOf(proxy.getPort()));
      }
      return url;
   }

   /** Taken from admin prefs. Returns NULL if the secure HTTP proxy is not used. */
   protected String getHttpProxyPassId() {
      // The password is only checked for emptiness and logged; the id is returned even when the
      // password is empty.
      Proxy proxy = Context.getAdminPrefs().getHttpProxy();
      if (proxy.isEnabled() && proxy.isSecure() && isNodeSupported()) {
         String password = proxy.getPass();
         if (password == null || password.length() == 0)
            LOGGER.error("Secure HTTP proxy is selected but password is empty");
         return proxy.getPassId();
      }
      return null;
   }

   /** Taken from admin prefs. Returns NULL if the secure HTTP proxy is not used. */
   protected String getHttpProxyPassEncrypted() {
      Proxy proxy = Context.getAdminPrefs().getHttpProxy();
      if (proxy.isEnabled() && proxy.isSecure() && isNodeSupported()) {
         String password = proxy.getPass();
         if (password == null || password.length() == 0)
            LOGGER.error("Secure HTTP proxy is selected but password is empty");
         return proxy.getPassEncrypted();
      }
      return null;
   }

   /** Taken from admin prefs. Returns NULL if the secure HTTP proxy is not used. */
   public String getHttpProxyUsername() {
      // An empty username is logged but still returned, so callers get "" rather than null in that
      // case.
      Proxy proxy = Context.getAdminPrefs().getHttpProxy();
      if (proxy.isEnabled() && proxy.isSecure() && isNodeSupported()) {
         String username = proxy.getUsername();
         if (username == null || username.length() == 0)
            LOGGER.error("Secure HTTP proxy is selected but username is empty");
         return username;
      }
      return null;
   }

   public String getKeychainPath() {
      // Always the settings directory; the stored KEYCHAIN_PATH value is ignored because
      // setKeychainPath does nothing.
      return Environment.getSettingsDirPath();
   }

   public String getLocalPath() {
      return localPath;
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

   /** Name of the mail template. */
   public String getMailTemplateName() {
      return mailTemplateName;
   }

   public InternetAddress[] getMailTo() {
      return mailTo;
   }

   @Override
   protected Method getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
      try {
         return MyHotFolderJob.class.getDeclaredMethod(name, parameterTypes);
      } catch (NoSuchMethodException e) {
         return super.getMethod(name, parameterTypes);
      }
   }

   public long getMinimumKbps() {
      return minimumKbps;
   }

   public String getMoveAfterTransferPath() {
      // Returns null while the move flag is off, even if a path is stored.
      return mIsMoveAfterTransfer ? mMoveAfterTransferPath : null;
   }

   /**
    * Get hot folder move path
    * @param pOverride ignore flag
    * @return path files are moved to after transfer
    */
   public String getMoveAfterTransferPath(boolean pOverride) {
      // pOverride true returns the stored path whatever the flag, which lets callers see the path
      // while moving is disabled.
      return pOverride ? mMoveAfterTransferPath : getMoveAfterTransferPath();
   }

   public int getMtuBytes() {
      return mtuBytes;
   }

   @Override
   public String getName() {
      // An empty name is replaced on first read by the sanitized name, and that value is stored so
      // later calls return it.
      if (super.getName().length() == 0)
         setName(getSanitizedName());
      return super.getName();
   }

   /**
    * With a peer whose URL supports the node API, the URL is rebuilt as lowercase protocol, host
    * and port, using the protocol's default port when the URL has none, and cached in nodeUrl.
    * Otherwise the last value held in nodeUrl is returned.
    */
   public String getNodeUrl() {
      if (peer == null) {
         return nodeUrl;
      }
      if (NetworkUtils.isNodeSupported(peer.getUrl())) {
         NetworkUtils.Protocol protocol = NetworkUtils.protocolOf(peer.getUrl());
         String host = peer.getUrl().getHost();
         int port = peer.getUrl().getPort();

         if (port == -1)
            port = protocol.getProtocolDefaultPort();

         nodeUrl = protocol.name().toLowerCase(Locale.US) + "://" + host + ":" + port;
      }
      return nodeUrl;
   }

   /** From preferences username. */
   public String getOwner() {
      return owner;
   }

   protected String getPass() {
      return mPass.getKey();
   }

   protected String getPassId() {
      return mPass.getKeyId();
   }

   protected String getPassEncrypted() {
      return mPass.getEncryptedKey();
   }

   /** May be NULL for remote peer. */
   public Peer getPeer() {
      return peer;
   }

   /** UUID. Contains uuid, even if this job doesn't strictly speaking uses the peer. */
   public String getPeerId() {
      return peerId;
   }

   public Policy getPolicy() {
      return policy;
   }

   public int getPollingIntervalS() {
      return pollingIntervalS;
   }

   public TimeUnitE getPollingIntervalUnit() {
      return pollingIntervalUnit;
   }

   public Priority getPriority() {
      return priority;
   }

   /** Progress. */
   @Override
   public int getProgressPct() {
      // Uploads report the percentage computed by handleStatsUpdated; downloads use the superclass
      // value.
      if (isPush())
         return progressPct;
      return super.getProgressPct();
   }

   /** Retrieve from admin prefs. */
   protected String getDnatProxyPassId() {
      // Returns "" rather than null when the admin DNAT proxy is disabled.
      Proxy proxy = Context.getAdminPrefs().getDnatProxy();
      return proxy.isEnabled() ? proxy.getPassId() : "";
   }

   /** Retrieve from admin prefs. */
   protected String getDnatProxyPassEncrypted() {
      Proxy proxy = Context.getAdminPrefs().getDnatProxy();
      return proxy.isEnabled() ? proxy.getPassEncrypted() : "";
   }

   /** Retrieve from admin prefs. */
   public String getDnatProxyUrl() {
      // Returns "" when the admin proxy yields no proxy object to build a URL from.
      Proxy proxy = Context.getAdminPrefs().getDnatProxy();
      solrafen.faspmanager.Proxy faspProxy = proxy.toFaspmanager();
      return faspProxy == null ? "" : faspProxy.buildUrl();
   }

   public Overwrite getOverwrite() {
      return overwrite;
   }

   /** From Product Info. */
   public String getProductVersion() {
      // Returns the running product's version, not the version read from the configuration.
      return Environment.getProductInfo().getVersion();
   }

   /**
    * Without a peer the raw IDENTITY value is returned; with a peer using password login the
    * result is null.
    */
   public String getPublicKeyIdentity() {
      if (peer == null)
         return peerSettingsFromConf.get(Key.PUBLIC_KEY_IDENTITY);
      if (peer.isPublicKeyAuth())
         return peer.getKeyPair().getPrivateKeyFile().getAbsolutePath();
      return null;
   }

   public String getPublicKeyPass() {
      return mPublicKeyPass.getKey();
   }

   protected String getPublicKeyPassEncrypted() {
      return mPublicKeyPass.getEncryptedKey();
   }

   protected String getPublicKeyPassId() {
      return mPublicKeyPass.getKeyId();
   }

   /** Remaining time. */
   @Override
   public RemainingValue getRemaining() {
      return isPush() ? remaining : super.getRemaining();
   }

   public String getRemotePath() {
      return remotePath;
   }

   public Resume getResumeCheck() {
      return resumeCheck;
   }

   /**
    * The name is computed once and stored. The OS is that of the source side: local for uploads,
    * and the peer's OS or LINUX for downloads. Because the value is kept, the stats file path
    * stays the same across calls.
    */
   public String getSanitizedName() {
      if (sanitizedName.length() == 0) {
         MiscUtils.Os os = isUpload() ? MiscUtils.getOs() : (peer != null ? peer.getOs() : MiscUtils.Os.LINUX);
         setSanitizedName(StringUtils.sanitizeFileName(generateName(getSourcePath(), os)));
      }
      return sanitizedName;
   }

   /**
    * Next occurrence of the scheduled time: for example, at 14:30 with 09:00 scheduled, today's
    * 09:00 has passed, so one day is added and tomorrow 09:00 is returned.
    */
   public Calendar getScheduledCalendar() {
      Calendar time = Calendar.getInstance();
      time.set(Calendar.HOUR_OF_DAY, getScheduledHour());
      time.set(Calendar.MINUTE, getScheduledMinute());
      time.set(Calendar.SECOND, 0);
      if (time.before(Calendar.getInstance()))
         time.add(Calendar.DATE, 1);
      return time;
   }

   public int getScheduledHour() {
      return scheduledHour;
   }

   public int getScheduledMinute() {
      return scheduledMinute;
   }

   @Override
   public String getScheduledTimeString() {
      return Messages.getMessage("MyHotFolderJob.transfer.next-scheduled.calendar",
            TimeUtils.timeStringFromCalendar(getScheduledCalendar()));
   }

   /** Size. */
   @Override
   public SizeValue getSize() {
      // Uploads report written and total bytes from the stats file; downloads use the superclass
      // value.
      return isPush() ? size : super.getSize();
   }

   @Override
   public String getSourceFilesString() {
      // The source is local for uploads, so the local OS is used; for downloads it is the peer's
      // OS, or LINUX without a peer.
      MiscUtils.Os os = isUpload() ? MiscUtils.getOs() : (peer != null ? peer.getOs() : MiscUtils.Os.LINUX);
      return FileDisplayHelper.toFileNameDisplayString(new String[] { getSourcePath() }, 1, os);
   }

   @Override
   public String getSourceNameString() {
      // Mirrors getDestNameString: the remote side is the source only for downloads.
      if (isUpload())
         return Peer.LOCAL_PEER_DEFAULT_NAME;
      return peer == null ? peerSettingsFromConf.get(Key.HOST) : peer.toString();
   }

   /**
    * Returns the source path.
    *
    * @return source path
    */
   public String getSourcePath() {
      return isUpload() ? getLocalPath() : getRemotePath();
   }

   public int getSshPort() {
      // Same fallback as getFaspPort: the raw SSHPORT string, or -1 when it is missing or
      // unparsable.
      return peer == null ? ConversionUtils.toIntLogErrors(peerSettingsFromConf.get(Key.SSH_PORT), -1)
            : peer.getSshPort();
   }

   /** May return default stats obj, but not null. */
   public HotFolderStats getStats() {
      return stats;
   }

   public String getStatsFilePath() {
      // For example, a sanitized name of "Docs" gives "syncpair-Docs.xml" inside the hot-folder
      // stats directory.
      return FileUtils.unixPathFromParts(new String[] { Environment.getHotFolderStatsDirPath(),
            "syncpair-" + getSanitizedName() + ".xml" });
   }

   @Override
   public String getViewStatusString(boolean detailed) {
      // The superclass message is replaced in priority order: the stats status message, then a
      // waiting message, then a scheduled-time message.
      String message = super.getViewStatusString(detailed);
      Xfer xfer = getCurrentXfer();
      Status status = getStatus();

      // The stats message is used unless the job has failed or stopped, or is running with a
      // transfer in the TRANSFERRING state. A COMPLETE job with pending files shows "waiting", and
      // a scheduled download shows the next run time.
      if (status != Status.ERROR && status != Status.STOPPED && status != Status.STOPPING
            && (status != Status.RUNNING || xfer == null || xfer.getState() != Session.State.TRANSFERRING)
            && stats != null && stats.getStatusMessage() != null && stats.getStatusMessage().length() > 0)
         message = stats.getStatusMessage();
      else if (status == Status.COMPLETE && stats != null && stats.getPendingFiles() > 0)
         message = Messages.getString("MyHotFolderJob.waiting.status");
      else if (!isPush() && isScheduled() && (status == Status.RUNNING || status == Status.SCHEDULED))
         message = Messages.getMessage("HotFolderStats.status.Scheduled_for",
               HotFolderStats.getOutDateFormat().format(this.getScheduledCalendar().getTime()));

      return message;
   }

   public String getStoragePass() {
      return mStoragePass.getKey();
   }

   protected String getStoragePassId() {
      return mStoragePass.getKeyId();
   }

   protected String getStoragePassEncrypted() {
      return mStoragePass.getEncryptedKey();
   }

   protected String getStorageRoot() {
      return mStorageRoot.getKey();
   }

   protected String getStorageRootId() {
      return mStorageRoot.getKeyId();
   }

   protected String getStorageRootEncrypted() {
      return mStorageRoot.getEncryptedKey();
   }

   /**
    * Without a peer the raw STORAGE_URI is returned. A peer that supports the node API gives null,
    * and otherwise the URI of the peer's cloud location is returned, or null when that location is
    * not a cloud one.
    */
   public String getStorageUri() {
      if (peer == null)
         return peerSettingsFromConf.get(Key.STORAGE_URI);
      if (!NetworkUtils.isNodeSupported(peer.getUrl())) {
         CloudTransferLocation cloudLocation = createCloudTransferLocation();
         return cloudLocation == null ? null : cloudLocation.createUri();
      }
      return null;
   }

   /**
    * Same branching as getStorageUri, but returns the cloud location's query options.
    */
   public String getStorageUriQuery() {
      if (peer == null)
         return peerSettingsFromConf.get(Key.STORAGE_URI_QUERY);
      if (!NetworkUtils.isNodeSupported(peer.getUrl())) {
         CloudTransferLocation cloudLocation = createCloudTransferLocation();
         return cloudLocation == null ? null : cloudLocation.createQueryOptions();
      }
      return null;
   }

   public long getTargetKbps() {
      return targetKbps;
   }

   public String getUser() {
      return peer == null ? peerSettingsFromConf.get(Key.USER) : peer.getUser();
   }

   @Override
   protected void handleBatchEnd(FileTransferSession.Event event, Xfer xfer) {
      super.handleBatchEnd(event, xfer);
      if (LOGGER.isTraceEnabled()) {
         String shouldMail = "Batch End: " + event;
         shouldMail = shouldMail + ((getBatchXferredB() > 0) ? ". Mail!" : ". Don't Mail!");
         LOGGER.trace(shouldMail + " (transferred size: " + getBatchXferredB() + ").");
      }
      if (isMailWhenComplete() && getBatchXferredB() > 0)
         sendMail(XferEventType.COMPLETED, xfer);
      // Uploads take their figures from the stats file, so a refresh is requested after each batch
      // event.
      if (isPush())
         sendWriteStatsCommand();
   }

   @Override
   protected void handleBatchError(FileTransferSession.Event event, Xfer xfer) {
      super.handleBatchError(event, xfer);
      // The failure mail is sent only when getRetryCount() is 1, so retries at other counts send
      // no further failure mail.
      if (getRetryCount() == 1 && isMailWhenError())
         sendMail(XferEventType.FAILED, xfer);
      if (isPush())
         sendWriteStatsCommand();
   }

   @Override
   protected void handleBatchStart(FileTransferSession.Event event, Xfer xfer) {
      super.handleBatchStart(event, xfer);
      if (isPush())
         sendWriteStatsCommand();
   }

   @Override
   protected void handleNewXfer(Xfer xfer) {
      // Set before the superclass handles the transfer, so the next details refresh rewrites the
      // path and initiator labels.
      updateAllStats = true;
      super.handleNewXfer(xfer);
   }

   /**
    * Runs on the Swing event thread after readStats and turns the stats into the upload-side
    * display values: file count, progress, remaining time, ETA, size, elapsed time, status and
    * file list.
    */
   private void handleStatsUpdated() {

      Xfer xfer = getCurrentXfer();

      fileCount = new FileCountValue(stats.getCompleteFiles(), stats.getTotalFiles());
      // A total of 0 bytes counts as 100% and avoids dividing by zero; otherwise, for example, 250
      // of 1000 bytes written gives 25.
      if (stats.getTotalB() == 0)
         progressPct = 100;
      else
         progressPct = (int)(stats.getWrittenB() * 100L / stats.getTotalB());
      if (xfer != null && !isFinished() && xfer.getInstantRateKbps() > 0) {
         // Remaining bits divided by bits per second: 10,000,000 bytes left at 8000 kbps gives
         // 80,000,000 / 8,000,000 = 10 seconds, and the ETA is now plus 10,000 ms.
         long remainingS = 8 * (stats.getTotalB() - stats.getWrittenB()) / (xfer.getInstantRateKbps() * 1000);
         remaining = new RemainingValue(remainingS);
         etaString = TimeUtils.timeStringFromEpoch(System.currentTimeMillis() + remainingS * 1000);

      }
      else {
         remaining = new RemainingValue();
         etaString = "-";
      }
      size = new SizeValue(stats.getWrittenB(), stats.getTotalB());
      elapsedMs = getElapsedMs();

      // The status is derived here only when no transfer is active and the job is not disabled:
      // SCHEDULED when scheduled, COMPLETE when all files are done, and RUNNING otherwise.
      if (xfer == null && !isDisabled())
         if (isScheduled())
            setStatus(Status.SCHEDULED);
         else if (stats.getCompleteFiles() == stats.getTotalFiles())
            setStatus(Status.COMPLETE);
         else
            setStatus(Status.RUNNING);

      // The stats files are copied into a new list before they are handed to the files view.
      Collection<FileInfo> files = new ArrayList<FileInfo>();
      files.addAll(stats.getFiles());
      ((JobFilesUI)getFilesUI()).setFiles(files);

      // A null old value makes the event fire even though the job object is unchanged, so
      // listeners always see the stats update.
      this.firePropertyChange(PROPERTY_STATS, null, this);
   }

   @Override
   protected void handleUpdateXfer(LinkedList<FileSessionEvent> pEvents) {
      // Updates that arrive after the job was stopped are dropped without reaching the superclass.
      if (getStatus() == Status.STOPPED)
         return;
      super.handleUpdateXfer(pEvents);
   }

   public boolean isCapabilityMultichunk() {
      // Taken only from the peer; with no peer this is false, and setCapabilityMultichunk does not
      // change it.
      return peer == null ? false : peer.isMultichunkSupported();
   }

   protected boolean isDeleteSourceDirs() {
      return deleteSourceDirs;
   }

   protected boolean isDeleteSourceFiles() {
      return deleteSourceFiles;
   }

   /** At least, if disabled, then stopped. */
   public boolean isDisabled() {
      return disabled;
   }

   public boolean isEncAtRest() {
      return encAtRest;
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

   public boolean isMoveAfterTransfer() {
      return mIsMoveAfterTransfer;
   }

   public boolean isPreserveAccessTime() {
      return preserveAccessTime;
   }

   @Deprecated
   public boolean isPreserveDateAttrs() {
      return preserveDateAttrs;
   }

   public boolean isPreserveModificationTime() {
      return preserveModificationTime;
   }

   public boolean isPreserveSourceAccessTime() {
      return preserveSourceAccessTime;
   }

   public boolean isPublicKeyAuth() {
      // Without a peer the raw USEKEY string is read; that entry must be present, because
      // toBooleanFromConfValue trims its argument.
      return peer == null ? toBooleanFromConfValue(peerSettingsFromConf.get(Key.PUBLIC_KEY_AUTH))
            : peer.isPublicKeyAuth();
   }

   /** Returns true if transfer is upload. */
   @Override
   public boolean isPush() {
      // Push and upload are the same here, so every isPush branch also follows the transfer
      // direction.
      return isUpload();
   }

   public boolean isSpecifyMtu() {
      return specifyMtu;
   }

   public boolean isUseSrcBase() {
      return mUseSourceBase;
   }

   /**
    * Applies one configuration tag. Unknown tags are kept verbatim, peer-level keys are stored
    * raw, and EXCLUDE is appended. Other values are first turned into enum constant names or
    * "true"/"false", and then passed to the setter found by reflection.
    */
   public void processXMLElement(String name, String value) {
      Key key = Key.fromXMLTag(name);
      if (key == null) {
         unknownSettingsFromConf.put(name, value);
         return;
      }
      // Values for peer-level keys are kept raw and not applied; getters use them only when the
      // job has no peer.
      if (key.usePeerSettings) {
         peerSettingsFromConf.put(key, value);
         return;
      }
      if (key == Key.EXCLUDE_PATTERNS) {
         excludePatterns.add(value);
         return;
      }

      // Each conversion yields text that the typed dispatch below can parse, for example "1" for a
      // boolean key becomes "true".
      if (key.type == Encryption.class)
         value = encryptionFromXMLValue(value);
      else if (key.type == FaspVersion.class)
         value = FaspVersion.fromString(value).name();
      else if (key.type == Policy.class) {
         // Policy and priority share one code, so both setters are called here and the reflective
         // path is skipped.
         setPolicyAndPriorityFromConf(value); // special case
         return;
      }
      else if (key.type == Resume.class)
         value = resumeFromXMLValue(value);
      else if (key.type == Overwrite.class)
         value = overwriteFromXMLValue(value);
      else if (key.type == boolean.class)
         value = "" + booleanFromXMLValue(value);

      try {
         // The setter name is built from the key name with the key type as parameter type; for
         // example, TARGET_KBPS is expected to resolve to setTargetKbps(long).
         Method method = getMethod(StringUtils.camelizeUnderscored("SET_" + key.name(), false), key.type);
         // A non-numeric value for an int or long key throws NumberFormatException from valueOf,
         // and none of the catches below handles it, so it reaches the caller.
         if (key.type == boolean.class)
            method.invoke(this, Boolean.valueOf(value));
         else if (key.type == int.class)
            method.invoke(this, Integer.valueOf(value));
         else if (key.type == long.class)
            method.invoke(this, Long.valueOf(value));
         else if (key.type == String.class)
            method.invoke(this, value);
         else if (Enum.class.isAssignableFrom(key.type)) {
            /* raw cast lets Enum.valueOf accept the key's unbounded type */
            method.invoke(this, Enum.valueOf((Class)key.type, value));
         }
         else if (key == Key.MAIL_TO)
            method.invoke(this, new Object[] { InternetAddress.parse(value) });
         else {
            assert false : key;
            LOGGER.debug("Key not found: " + key);
         }
      } catch (InvocationTargetException e) {
         LOGGER.error(e.getLocalizedMessage(), e);
      } catch (IllegalAccessException e) {
         assert false : key;
      } catch (NoSuchMethodException e) {
         assert false : key;
      } catch (AddressException e) {
         LOGGER.error(e.getLocalizedMessage());
      }
      // A DISABLE value of "1" also puts the job in the STOPPED status.
      if (key == Key.DISABLED && isDisabled())
         setStatus(Status.STOPPED);
   }

   /**
    * Migrates scrambled passwords of older versions to protected resources
    * @return true if settings were migrated
    */
   protected boolean migrate() {
      // Moves credentials from older settings into the protected resources. Before 3.6.1, legacy
      // entries held in unknownSettingsFromConf are unscrambled, using SCRAMBLER for the at-rest
      // and storage secrets and the user name for the login and key passwords. Before 3.8.0,
      // passwords are migrated from the database. compareVersion returning -1 is taken to mean
      // older.
      boolean migrated = false;

      if (ProductInfo.compareVersion(mProductVersion, "3.6.1") == -1) {

         String scrambler = unknownSettingsFromConf.get("SCRAMBLER");
         String user = getUser();

         String encAtRestPassScrambled = unknownSettingsFromConf.get("FILE_PASSPHRASE");
         String rpassPassScrambled = unknownSettingsFromConf.get("RPASS");
         String publicKeyPassScrambled = unknownSettingsFromConf.get("IDENTITY_PASSPHRASE");
         String storagePassScrambled = unknownSettingsFromConf.get("STORAGE_PASS_SCRAMBLED");
         String storageRootScrambled = unknownSettingsFromConf.get("STORAGE_ROOT");

         if (scrambler != null && !scrambler.isEmpty()) {
            if (encAtRestPassScrambled != null && !encAtRestPassScrambled.isEmpty()) {
               setEncAtRestPass(MiscUtils.unscramble(encAtRestPassScrambled, scrambler));
               migrated = true;
            }
            if (storagePassScrambled != null && !storagePassScrambled.isEmpty()) {
               setStoragePass(MiscUtils.unscramble(storagePassScrambled, scrambler));
               migrated = true;
            }
            if (storageRootScrambled != null && !storageRootScrambled.isEmpty()) {
               setStorageRoot(MiscUtils.unscramble(storageRootScrambled, scrambler));
               migrated = true;
            }
         }

         // Without a peer getUser reads the raw RLOGIN value, so this step needs that tag already
         // loaded.
         if (user != null && !user.isEmpty()) {
            if (publicKeyPassScrambled != null && !publicKeyPassScrambled.isEmpty()) {
               setPublicKeyPass(MiscUtils.unscramble(publicKeyPassScrambled, user));
               migrated = true;
            }
            if (rpassPassScrambled != null && !rpassPassScrambled.isEmpty()) {
               setPass(MiscUtils.unscramble(rpassPassScrambled, user));
               migrated = true;
            }
         }

         migrated |= unknownSettingsFromConf.remove("PROXY_PASS") == null;
         migrated |= unknownSettingsFromConf.remove("PROXY_URL") == null;
         migrated |= unknownSettingsFromConf.remove("FILE_PASSPHRASE") == null;
         migrated |= unknownSettingsFromConf.remove("HTTP_PASSWORD") == null;
         migrated |= unknownSettingsFromConf.remove("HTTP_USERNAME") == null;
         migrated |= unknownSettingsFromConf.remove("RPASS") == null;
         migrated |= unknownSettingsFromConf.remove("IDENTITY_PASSPHRASE") == null;
         migrated |= unknownSettingsFromConf.remove("SCRAMBLER") == null;
         migrated |= unknownSettingsFromConf.remove("STORAGE_PASS_SCRAMBLED") == null;
         migrated |= unknownSettingsFromConf.remove("STORAGE_ROOT") == null;

         // Encrypts the restored plain keys so the next save writes them in protected form.
         beforeSave();
      }

      if (ProductInfo.compareVersion(mProductVersion, "3.8.0") == -1) {
         migratePasswordsFromDb();
         migrated = true;
      }

      return migrated;
   }

   /**
    * Reads the stats file in the caller's thread and applies the result on the Swing event thread;
    * a file that could not be read leaves the stats and the display unchanged.
    */
   public void readStats() throws SAXException, IOException {
      // stats are never null
      HotFolderStatsReader reader = new HotFolderStatsReader(this);
      if (!reader.isStatsRead())
         return;
      stats.updateHotFolderStats(reader);
      SwingUtilities.invokeLater(new Runnable() {

         @Override
         public void run() {
            handleStatsUpdated();
         }

      });
   }

   /**
    * Parses resume value
    *
    */
   private String resumeFromXMLValue(String value) {
      // Anything not listed, including null, reads as SPARSE_CHECKSUM.
      if (RESUME_ATTRIBUTES.equals(value))
         return Resume.FILE_ATTRIBUTES.name();
      if (RESUME_FULL.equals(value))
         return Resume.FULL_CHECKSUM.name();
      if (RESUME_OFF.equals(value))
         return Resume.OFF.name();
      return Resume.SPARSE_CHECKSUM.name();
   }

   /** Parse overwrite value */
   private String overwriteFromXMLValue(String value) {
      // Unknown values, including null, read as DIFFERENT, the same result as "diff".
      if (OVERWRITE_ALWAYS.equals(value))
         return Overwrite.ALWAYS.name();
      if (OVERWRITE_NEVER.equals(value))
         return Overwrite.NEVER.name();
      if (OVERWRITE_DIFF_AND_OLDER.equals(value))
         return Overwrite.DIFFERENT_AND_OLDER.name();
      if (OVERWRITE_OLDER.equals(value))
         return Overwrite.OLDER.name();
      if (OVERWRITE_DIFF.equals(value))
         return Overwrite.DIFFERENT.name();
      return Overwrite.DIFFERENT.name();
   }

   /** Sends notifications. */
   private void sendMail(XferEventType event, Xfer xfer) {
      // The address array is joined with commas by InternetAddress.toString and then split on
      // commas, giving one string per recipient.
      if (!shouldMail())
         return;
      mailer.sendHFNotification(event, this, getMailTemplate(), InternetAddress.toString(getMailTo()).split(","),
            getMailSubject(), getMailMessage());
   }

   @Override
   protected void sendStartMail(FileTransferSession.Event pEvent, Xfer pXfer) {
      // The trace message is built only when trace logging is on, because it reads the transfer's
      // byte counts.
      if (isMailWhenStart()) {
         if (LOGGER.isTraceEnabled()) {
            String msg = "sendStartMail: " + pEvent;
            msg = msg + ". Source bytes size: " + pXfer.getSourceSizeBytes();
            msg = msg + ". Transferred bytes: " + pXfer.getTotalTransferredBytes();
            LOGGER.trace(msg);
         }
         sendMail(XferEventType.STARTED, pXfer);
      }
   }

   /**
    * Requests a refresh of the hot folder stats
    *
    */
   private void sendWriteStatsCommand() {
      // Asks the application context to refresh this job's stats, which leads to readStats.
      Context.doRefreshHotFolderStatsAction(this, 4000L);
   }

   public void setAdditionalOptions(String additionalOptions) {
      this.additionalOptions = additionalOptions;
   }

   public void setCapabilityMultichunk(boolean pIsMultichunkSupported) {
      // detected right from peer's capabilities
   }

   /**
    * For example, FILES_AND_DIRECTORIES sets both flags, FILES sets only files, EMPTY_DIRECTORIES
    * sets only dirs, and OFF or null clears both.
    */
   public void setDeleteSource(DeleteSource ds) {
      setDeleteSourceFiles(ds == DeleteSource.FILES || ds == DeleteSource.FILES_AND_DIRECTORIES);
      setDeleteSourceDirs(ds == DeleteSource.EMPTY_DIRECTORIES || ds == DeleteSource.FILES_AND_DIRECTORIES);
   }

   protected void setDeleteSourceDirs(boolean deleteSourceDirs) {
      this.deleteSourceDirs = deleteSourceDirs;
   }

   protected void setDeleteSourceFiles(boolean deleteSourceFiles) {
      this.deleteSourceFiles = deleteSourceFiles;
   }

   /** At least, if disabled, then stopped. */
   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   public void setEncAtRest(boolean encAtRest) {
      this.encAtRest = encAtRest;
   }

   public void setEncAtRestPass(String pEncAtRestPass) {
      mEncAtRestPass.setKey(pEncAtRestPass);
   }

   protected void setEncAtRestPassId(String pEncAtRestPassId) {
      mEncAtRestPass.setKeyId(pEncAtRestPassId);
   }

   protected void setEncAtRestPassEncrypted(String pEncAtRestPassEncrypted) {
      mEncAtRestPass.setEncryptedKey(pEncAtRestPassEncrypted);
   }

   public void setEncryption(Encryption encryption) {
      this.encryption = encryption;
   }

   /**
    * Keeps the given list itself, so processXMLElement appends to it and later outside changes
    * show through.
    */
   public void setExcludePatterns(List<String> excludePatterns) {
      this.excludePatterns = excludePatterns;
   }

   /** Do nothing. Instead value is taken from preferences. */
   public void setHttpProxy(String httpProxy) {}

   /**
    * Ignored, like setHttpProxy: the id always comes from the admin preferences.
    */
   protected void setHttpProxyPassId(String passId) {}

   /**
    * Ignored; the encrypted password is read from the admin preferences.
    */
   protected void setHttpProxyPassEncrypted(String passEncrypted) {}

   /** Do nothing. Instead value is taken from preferences. */
   public void setHttpProxyUsername(String username) {}

   /** Do nothing. Instead value is taken from settings directory. */
   public void setKeychainPath(String keychainPath) {}

   /**
    * Fires localPath so views bound to the job path update.
    */
   public void setLocalPath(String localPath) {
      String oldValue = this.localPath;
      this.localPath = localPath;
      firePropertyChange(PROPERTY_LOCAL_PATH, oldValue, localPath);
   }

   public void setMailEnabled(boolean mailEnabled) {
      this.mailEnabled = mailEnabled;
   }

   public void setMailMessage(String mailMessage) {
      this.mailMessage = mailMessage;
   }

   public void setMailSubject(String mailSubject) {
      this.mailSubject = mailSubject;
   }

   /**
    * Moves templateListener from the old template to the new one, copies the new template's name
    * and shared flag, and fires mailTemplate. Setting the same instance again returns early, so
    * the listener is not registered twice.
    */
   public void setMailTemplate(Template mailTemplate) {
      if (this.mailTemplate == mailTemplate)
         return;
      Template oldValue = this.mailTemplate;
      if (oldValue != null) {
         oldValue.removePropertyChangeListener("exists", templateListener);
         oldValue.removePropertyChangeListener("shared", templateListener);
      }

      this.mailTemplate = mailTemplate;

      if (mailTemplate != null) {
         mailTemplate.addPropertyChangeListener("exists", templateListener);
         mailTemplate.addPropertyChangeListener("shared", templateListener);
         setMailTemplateName(mailTemplate.getName());
         setMailTemplateShared(mailTemplate.isShared());
      }
      else {
         // The template name is left unchanged when the template is removed, so toStringBuilder
         // still writes the previous name.
         setMailTemplateShared(false);
      }

      firePropertyChange(PROPERTY_MAIL_TEMPLATE, oldValue, mailTemplate);
   }

   public void setMailTemplateName(String mailTemplateName) {
      this.mailTemplateName = mailTemplateName;
   }

   public void setMailTemplateShared(boolean mailTemplateShared) {
      this.mailTemplateShared = mailTemplateShared;
   }

   public void setMailTo(InternetAddress[] mailTo) {
      this.mailTo = mailTo;
   }

   public void setMailWhenComplete(boolean mailWhenComplete) {
      this.mailWhenComplete = mailWhenComplete;
   }

   public void setMailWhenError(boolean mailWhenError) {
      this.mailWhenError = mailWhenError;
   }

   public void setMailWhenStart(boolean mailWhenStart) {
      this.mailWhenStart = mailWhenStart;
   }

   public void setMinimumKbps(long minimumKbps) {
      this.minimumKbps = minimumKbps;
   }

   public void setMoveAfterTransfer(boolean pIsMoveAfterTransfer) {
      mIsMoveAfterTransfer = pIsMoveAfterTransfer;
   }

   public void setMoveAfterTransferPath(String pMoveAfterTransferPath) {
      mMoveAfterTransferPath = pMoveAfterTransferPath;
   }

   public void setMtuBytes(int mtuBytes) {
      this.mtuBytes = mtuBytes;
   }

   public void setNodeUrl(String nodeUrl) {
      this.nodeUrl = nodeUrl;
   }

   public void setOverwrite(Overwrite overwrite) {
      this.overwrite = overwrite;
   }

   /** Don't overwrite existing owner value. */
   public void setOwner(String actualUser) {
      // Assigns only when peerSettingsFromConf holds no non-empty OWNER entry.
      if (peerSettingsFromConf.get(Key.OWNER) == null || peerSettingsFromConf.get(Key.OWNER).length() == 0)
         owner = actualUser;
   }

   protected void setPass(String pPass) {
      mPass.setKey(pPass);
   }

   protected void setPassId(String pPassId) {
      mPass.setKeyId(pPassId);
   }

   protected void setPassEncrypted(String pPassEncrypted) {
      mPass.setEncryptedKey(pPassEncrypted);
   }

   /**
    * Set peer. May be null for remote peer, in which case the peer id is cleared.
    *
    * @param peer
    */
   public void setPeer(Peer peer) {
      // Attaches a peer and copies its credentials into the protected resources, then fires peer.
      // With null the peer id is cleared and no credential or property change follows.
      Peer oldPeer = this.peer;
      this.peer = peer;
      if (peer == null) {
         setPeerId("");
         return;
      }
      setPeerId(peer.getUuid());
      // The login password is copied only for password authentication; its key id is copied only
      // when the peer is shared.
      if (!peer.isPublicKeyAuth()) {
         setPass(peer.getPass());
         if (peer.isShared())
            setPassId(peer.getPassId());
      }
      setEncAtRestPass(isUpload() ? peer.getEncAtRestUpPass() : peer.getDecAtRestDownPass());
      if (peer.isShared())
         setEncAtRestPassId(isUpload() ? peer.getEncAtRestUpPassId() : peer.getDecAtRestDownPassId());
      // For a cloud location, node-capable peers store the location's URI as the storage root;
      // other peers store the location's secret key as the storage password.
      CloudTransferLocation cloudLocation = createCloudTransferLocation();
      if (cloudLocation != null)
         if (NetworkUtils.isNodeSupported(peer.getUrl()))
            setStorageRoot(cloudLocation.createUri(true));
         else
            setStoragePass(cloudLocation.getSecretKey());
      firePropertyChange(PROPERTY_PEER, oldPeer, peer);
   }

   /** Uuid of peer; empty when there is no peer. */
   public void setPeerId(String peerId) {
      this.peerId = peerId;
   }

   public void setPolicy(Policy policy) {
      this.policy = policy;
   }

   /**
    * For example, "10" gives ADAPTIVE with HIGH, "0" gives FIXED with NORMAL, and any unknown code
    * gives ADAPTIVE with NORMAL.
    */
   private void setPolicyAndPriorityFromConf(String value) {
      if ("0".equals(value))
         setPolicy(Policy.FIXED);
      else if ("2".equals(value))
         setPolicy(Policy.TRICKLE);
      else
         setPolicy(Policy.ADAPTIVE);
      if ("10".equals(value))
         setPriority(Priority.HIGH);
      else
         setPriority(Priority.NORMAL);
   }

   public void setPollingIntervalS(int pollingIntervalS) {
      this.pollingIntervalS = pollingIntervalS;
   }

   public void setPollingIntervalUnit(TimeUnitE pollingIntervalUnit) {
      this.pollingIntervalUnit = pollingIntervalUnit;
   }

   public void setPreserveAccessTime(boolean pPreserveAccessTime) {
      preserveAccessTime = pPreserveAccessTime;
   }

   @Deprecated
   public void setPreserveDateAttrs(boolean pPreserveDateAttrs) {
      preserveDateAttrs = pPreserveDateAttrs;
      preserveAccessTime = pPreserveDateAttrs;
      preserveModificationTime = pPreserveDateAttrs;
   }

   public void setPreserveModificationTime(boolean pPreserveModificationTime) {
      preserveModificationTime = pPreserveModificationTime;
   }

   public void setPreserveSourceAccessTime(boolean pPreserveSourceAccessTime) {
      preserveSourceAccessTime = pPreserveSourceAccessTime;
   }

   public void setPriority(Priority priority) {
      this.priority = priority;
   }

   /** No-op as computed from admin preferences. */
   public void setDnatProxyPassId(String passId) {}

   /** No-op as computed from admin preferences. */
   public void setDnatProxyPassEncrypted(String passEncrypted) {}

   /** No-op as it's built from the DNAT proxy in admin preferences. */
   public void setDnatProxyUrl(String url) {}

   /** Set from imported hot-folder xml file. */
   public void setProductVersion(String pProductVersion) {
      mProductVersion = pProductVersion;
   }

   public void setPublicKeyPass(String pPublicKeyPass) {
      mPublicKeyPass.setKey(pPublicKeyPass);
   }

   protected void setPublicKeyPassEncrypted(String pPublicKeyPassEncrypted) {
      mPublicKeyPass.setEncryptedKey(pPublicKeyPassEncrypted);
   }

   protected void setPublicKeyPassId(String pPublicKeyPassId) {
      mPublicKeyPass.setKeyId(pPublicKeyPassId);
   }

   @Override
   public void setRate(long pTgtKbps, long pMinKbps, Policy pPolicy, Priority pPriority) {
      super.setRate(pTgtKbps, pMinKbps, pPolicy, pPriority);
      setTargetKbps(pTgtKbps);
      setMinimumKbps(pMinKbps);
      setPolicy(pPolicy);
      setPriority(pPriority);
      hotFolderManager.writeConfQuiet();
   }

   public void setRemotePath(String remotePath) {
      String oldValue = this.remotePath;
      this.remotePath = remotePath;
      firePropertyChange(PROPERTY_REMOTE_PATH, oldValue, remotePath);
   }

   public void setResumeCheck(Resume resumeCheck) {
      this.resumeCheck = resumeCheck;
   }

   public void setSanitizedName(String sanitizedName) {
      this.sanitizedName = sanitizedName;
   }

   @Override
   public void setScheduled(boolean scheduled) {
      if (!isDisabled() && getStatus() != Status.RUNNING)
         if (scheduled)
            setStatus(Status.SCHEDULED);
         else if (getCurrentXfer() == null)
            Context.doRefreshHotFolderStatsAction(this, 0L);
         else if (getCurrentXfer().getState() == Session.State.FAILED)
            setStatus(Status.ERROR);
         else
            setStatus(Status.COMPLETE);
      setScheduledMinute(-1);
      setScheduledHour(-1);
      super.setScheduled(scheduled);
   }

   public void setScheduledHour(int scheduledHour) {
      int oldValue = this.scheduledHour;
      this.scheduledHour = scheduledHour;
      firePropertyChange(PROPERTY_SCHEDULED_HOUR, oldValue, scheduledHour);
   }

   public void setScheduledMinute(int scheduledMinute) {
      int oldValue = this.scheduledMinute;
      this.scheduledMinute = scheduledMinute;
      firePropertyChange(PROPERTY_SCHEDULED_MINUTE, oldValue, scheduledMinute);
   }

   public void setSpecifyMtu(boolean specifyMtu) {
      this.specifyMtu = specifyMtu;
   }

   protected void setStoragePass(String pStoragePass) {
      mStoragePass.setKey(pStoragePass);
   }

   protected void setStoragePassEncrypted(String pStoragePassEncrypted) {
      mStoragePass.setEncryptedKey(pStoragePassEncrypted);
   }

   protected void setStoragePassId(String pStoragePassId) {
      mStoragePass.setKeyId(pStoragePassId);
   }

   protected void setStorageRoot(String pStorageRoot) {
      mStorageRoot.setKey(pStorageRoot);
   }

   protected void setStorageRootEncrypted(String pStorageRootEncrypted) {
      mStorageRoot.setEncryptedKey(pStorageRootEncrypted);
   }

   protected void setStorageRootId(String pStorageRootId) {
      mStorageRoot.setKeyId(pStorageRootId);
   }

   public void setTargetKbps(long targetKbps) {
      this.targetKbps = targetKbps;
   }

   public void setUseSrcBase(boolean pUseSourceBase) {
      mUseSourceBase = pUseSourceBase;
   }

   public boolean shouldMail() {
      // All conditions must hold: a mailer, mail enabled, at least one recipient, a template, and
      // at least one event chosen.
      return mailer != null && isMailEnabled() && mailTo != null && mailTo.length > 0 && mailTemplate != null
            && (mailWhenComplete || mailWhenError || mailWhenStart);
   }

   @Override
   public void start() {
      if (!isDisabled())
         return;
      setDisabled(false);
      if (isScheduled())
         setStatus(Status.SCHEDULED);
      else if (Status.STOPPING == getStatus())
         setStatus(Status.RUNNING);
      else
         setStatus(Status.COMPLETE);
   }

   @Override
   protected void stop(boolean isRequeue) {
      if (isDisabled())
         return;
      setDisabled(true);
      if (getCurrentXfer() != null && !getCurrentXfer().isFinished() && isBatchInProgress())
         setStatus(Status.STOPPING);
      else {
         setStatus(Status.STOPPED);
         if (isBatchInProgress())
            handleBatchError(FileTransferSession.Event.SESSION_ERROR, getCurrentXfer());
      }
   }

   @Override
   public String toString() {
      return getName();
   }

   /**
    * Writes every non-deprecated Key through its getter, turned back into configuration text. Raw
    * peer settings follow when no peer is attached, and then the unknown tags, so settings this
    * class does not understand are kept.
    */
   public StringBuilder toStringBuilder() {
      final StringBuilder sb = new StringBuilder();
      for (Key key : Key.values()) {
         if (!ArrayUtils.contains(DEPRECATED_KEYS, key)) {
            Object value = null;
            try {
               // Boolean keys use an "is" getter and all others a "get" getter; for example,
               // MAIL_ENABLED is expected to resolve to isMailEnabled.
               Method method = getMethod(StringUtils.camelizeUnderscored(
                     (key.type == boolean.class ? "IS_" : "GET_") + key.name(), false));
               value = method.invoke(this);
            } catch (InvocationTargetException e) {
               LOGGER.error(e.getLocalizedMessage(), e);
            } catch (IllegalAccessException e) {
               assert false : key;
            } catch (NoSuchMethodException e) {
               assert false : key;
            }
            if (value != null) {
               // With a template attached, its current name is written instead of the stored name.
               if (key == Key.MAIL_TEMPLATE_NAME && this.mailTemplate != null)
                  value = this.mailTemplate.getName();
               else if (List.class.isAssignableFrom(key.type)) {
                  for (Object o : (List<?>)value)
                     sb.append(XMLUtils.wrapWithTag(key.xmlTag, o.toString(), 2));
                  continue;
               }
               else if (key.type == boolean.class)
                  value = toConfValue((Boolean)value);
               else if (key.type == Encryption.class)
                  value = toConfValue((Encryption)value);
               else if (key.type == Overwrite.class)
                  value = toConfValue((Overwrite)value);
               else if (key.type == Policy.class)
                  value = toConfValue((Policy)value, getPriority());
               else if (key.type == Resume.class)
                  value = toConfValue((Resume)value);
               else if (Enum.class.isAssignableFrom(key.type))
                  value = ((Enum<?>)value).name();
               else if (key == Key.MAIL_TO) {
                  // Addresses are joined into one comma-separated tag; nothing is written when the
                  // join yields null.
                  value = InternetAddress.toString(this.getMailTo());
                  if (value == null)
                     continue;
               }
               sb.append(XMLUtils.wrapWithTag(key.xmlTag, value.toString(), 2));
            }
         }
      }
      // Only in the case peer does not exist
      if (peer == null) {
         for (Key key : peerSettingsFromConf.keySet())
            sb.append(XMLUtils.wrapWithTag(key.xmlTag, peerSettingsFromConf.get(key), 2));
      }
      // Unknown tags go out under their original names, including legacy entries that migrate did
      // not remove.
      for (String key : unknownSettingsFromConf.keySet())
         sb.append(XMLUtils.wrapWithTag(key, unknownSettingsFromConf.get(key), 2));
      return sb;
   }

   @Override
   protected void updateDetailsView(PropertyChangeEvent evt) {
      // Returns before the superclass call when there is no details view.
      if (detailsUi == null)
         return;
      super.updateDetailsView(evt);
      // Status and start-time events need nothing beyond the superclass update.
      if (evt != null && (evt.getPropertyName() == "status" || evt.getPropertyName() == "start_time"))
         return; // nothing to do
      if (updateAllStats) {
         detailsUi.sourcePathsLabel.setText(getSourcePath());
         detailsUi.destPathLabel.setText(getDestPath());
         detailsUi.initiatorValueLabel.setText(Messages.getMessage("MyHotFolderJob.initiator.label", getUser()));
         updateAllStats = false;
      }
      // The encryption label is filled only while it still shows the "-" placeholder.
      if (detailsUi.encValueLabel.getText().equals("-"))
         detailsUi.encValueLabel.setText(getEncryption().toString());
      // The remaining steps use the stats-based upload values, so downloads stop here.
      if (!isPush())
         return;
      Xfer xfer = getCurrentXfer();
      Status status = getStatus();
      // Updates time information
      if (status == Status.RUNNING && xfer != null && xfer.getState() == Session.State.TRANSFERRING
            && !getRemaining().toString().equals("-")) {
         detailsUi.remainingLabel.setText(Messages.getMessage("MyHotFolderJob.remaining-eta.label", getRemaining(),
               getEtaString()));
      }

      // Updates file count
      if (!getFileCount().toString().equals("-")) {
         detailsUi.fileCountValueLabel.setText(Messages.getMessage("MyHotFolderJob.file-count.label", getFileCount(),
               stats.getXferringFiles(), stats.getPendingFiles()));
      }

      // Updates average speed values
      if (getBatchRateBps() >= 0) {
         detailsUi.avgSpeedValueLabel.setText(PrintUtils.stringFromRate(getBatchRateBps()));
      }

      if (elapsedMs >= 0) {
         detailsUi.elapsedValueLabel.setText(Messages.getMessage("MyHotFolderJob.elapsed-time.label",
               TimeUtils.timePeriodStringFromSeconds(elapsedMs / 1000), TimeUtils.timeStringFromEpoch(getStartTimeMs())));
      }
   }

   @Override
   protected void updateFilesView() {
      // Upload file lists come from the stats file through handleStatsUpdated, so the superclass
      // update is skipped for them.
      if (isPush())
         return; // need used stats for this
      else
         super.updateFilesView();
   }

   @Override
   protected void updateStats(FileTransferSession.Event event, Xfer xfer, FileInfo fi) {
      // Download file lists follow the current batch after each transfer event.
      super.updateStats(event, xfer, fi);
      if (!isPush())
         ((JobFilesUI)getFilesUI()).setFiles(getBatchFileList());
   }

   @Override
   boolean validate() {
      if (!Peer.TransferOption.supportHotFolder(peer))
         return false;
      return super.validate();
   }

}
