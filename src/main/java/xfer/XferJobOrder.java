/*
 * Describes one file transfer between a local and a remote location, adding a name, client and
 * server peers, mail notification settings, retry settings and an optional schedule to the base
 * job order. The constructors copy mail and retry settings from the server peer. Several setters
 * write straight into the transfer parameters: setName rebuilds the cookie and retry id, and
 * setRetry and setRetryLimitS rewrite the retry timeout. buildOptionString appends extra
 * command-line options taken from system properties, the scheduled flag and the log level.
 * Replacing or mutating the schedule reaches listeners as a PROPERTY_SCHEDULE event, and
 * readObject restores that wiring after deserialization.
 */
package xfer;

import solrafen.faspmanager.FileTransferJobOrder;
import solrafen.faspmanager.LocalFileTransferLocation;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.faspmanager.XferParams;
import solrafen.frameworks.util.MiscUtils;

import connection.Peer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.mail.internet.InternetAddress;

import mail.Template;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.FileInfo;

import resources.Environment;
import resources.LoggerHelper;

public class XferJobOrder extends FileTransferJobOrder {

	/**
	 * Relays each change inside the current Schedule object to this order's listeners; the single
	 * instance is attached to whichever schedule setSchedule or readObject installs.
	 */
	private class ScheduleListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			handleSchedulePropertyChange();
		}
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(XferJobOrder.class);

	public static final String PROPERTY_SCHEDULE = "schedule";
	
	private static final long serialVersionUID = -7286374392954682812L;
	private static final String XFER_ASCP_OPTIONS = "xfer.ascp.options";
	private static final String ASCP_DEBUG_PARAM = "-DDDD";
	/**
	 * Peers, the mail template and node permissions are transient and come back null after
	 * deserialization; of these, only the peer uuids and the template name survive it.
	 */
	private transient Peer clientPeer;
	private String clientPeerUuid;
	/**
	 * Deserialization restores this from the stream instead of running the initializer, so a saved
	 * order keeps its id.
	 */
	private final String jobId = UUID.randomUUID().toString();
	private boolean mailEnabled;
	private String mailMessage;
	private String mailSubject;
	private transient Template mailTemplate;
	private String mailTemplateName;
	private boolean mailTemplateShared;
	private InternetAddress mailTo[];
	private boolean mailWhenComplete;
	private boolean mailWhenError;
	private boolean mailWhenStart;
	private String name;

	private transient PropertyChangeSupport propertyChangeSupport;
	private boolean retry;
	private int retryBaseIntS;
	private int retryLimitS;
	private int retryMaxIntS;
	private float retryMultiplier;
	private Schedule schedule;
	private boolean scheduled;

	private transient ScheduleListener scheduleListener;
	private transient Peer serverPeer;
	private String serverPeerUuid;

	private transient FileInfo.Permissions mNodePermissions;

	/**
	 * Upload form: local source, remote destination. Both constructors require a non-null
	 * serverPeer, because init reads mail and retry settings from it.
	 */
	public XferJobOrder(String name, LocalFileTransferLocation source, RemoteFileTransferLocation destination, XferParams xferParams, Peer clientPeer, Peer serverPeer) {
		super(source, destination, xferParams);
		init(name, clientPeer, serverPeer);
	}

	public XferJobOrder(String name, RemoteFileTransferLocation source, LocalFileTransferLocation destination, XferParams xferParams, Peer clientPeer, Peer serverPeer) {
		super(source, destination, xferParams);
		init(name, clientPeer, serverPeer);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Each extra option is added as one array element, so a property holding several options is
	 * passed unsplit. Example: for user bob, xfer.ascp.options.bob set to " -l 100M " adds "-l
	 * 100M". A user property of only blanks is non-null, so the general property is then ignored
	 * and nothing is added.
	 */
	@Override
	protected String[] buildOptionString() {
		String[] result = super.buildOptionString();
		List<String> resultList = (result == null) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(result));
		// A per-user system property takes precedence over the general one
		final String userKey = XFER_ASCP_OPTIONS + "." + Environment.getUserName();
		String opts = System.getProperty(userKey);
		if (opts == null) {
			opts = System.getProperty(XFER_ASCP_OPTIONS);
		}
		if (opts != null) {
			opts = opts.trim();
			if (opts.length() > 0) {
				resultList.add(opts);
			}
		}
		if (scheduled) {
			// Skip files modified within the last 60 seconds
			resultList.add("--exclude-newer-than=-60");
		}
		if ((LoggerHelper.getLoggingLevel() == LoggerHelper.LogLevel.DEBUG) || (LoggerHelper.getLoggingLevel() == LoggerHelper.LogLevel.TRACE)) {
			resultList.add(ASCP_DEBUG_PARAM);
		}
		return resultList.toArray(new String[resultList.size()]);
	}

	/**
	 * For an upload the destination is the server peer, taken as LINUX when none is set; for a
	 * download it is the local machine. sourceOs mirrors this.
	 */
	public MiscUtils.Os destinationOs() {
		return isUpload() ? ((serverPeer != null) ? serverPeer.getOs() : MiscUtils.Os.LINUX) : MiscUtils.getOs();
	}

	/**
	 * Unscheduled orders reuse jobId as retryId, so every retry shares one id. Scheduled orders
	 * get a fresh retryId on each call. Example: "solrafen.scp:<jobId>:<name>". Calling setScheduled
	 * later does not rebuild the cookie.
	 */
	public void generateCookie() {
		if (getXferParams() == null) {
			return;
		}
		if (scheduled) {
			getXferParams().retryId = UUID.randomUUID().toString();
			getXferParams().cookie = "solrafen.scp.scheduled:" + jobId + ":" + getXferParams().retryId + ":" + name;
		} else {
			getXferParams().retryId = jobId;
			getXferParams().cookie = "solrafen.scp:" + jobId + ":" + name;
		}
	}

	public Peer getClientPeer() {
		return clientPeer;
	}

	public String getClientPeerUuid() {
		return clientPeerUuid;
	}

	public String getJobId() {
		return jobId;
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

	public InternetAddress[] getMailTo() {
		return mailTo;
	}

	public String getName() {
		return name;
	}

	public int getRetryBaseIntS() {
		return retryBaseIntS;
	}

	public int getRetryLimitS() {
		return retryLimitS;
	}

	public int getRetryMaxIntS() {
		return retryMaxIntS;
	}

	public float getRetryMultiplier() {
		return retryMultiplier;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public Peer getServerPeer() {
		return serverPeer;
	}

	public String getServerPeerUuid() {
		return serverPeerUuid;
	}

	/**
	 * Passing null as the old value makes PropertyChangeSupport deliver the event even though the
	 * same schedule object is reported as the new value.
	 */
	private void handleSchedulePropertyChange() {
		propertyChangeSupport.firePropertyChange(PROPERTY_SCHEDULE, null, getSchedule());
	}

	/**
	 * initAll must run first so propertyChangeSupport exists before the peer values replace the
	 * defaults. setName runs while scheduled is still false, so the cookie takes the unscheduled
	 * form. setRetry runs before setRetryLimitS, so retryTimeoutS ends at the peer's limit when
	 * retry is on.
	 */
	private void init(String name, Peer clientPeer, Peer serverPeer) {
		initAll();
		setName(name);
		setClientPeer(clientPeer);
		setServerPeer(serverPeer);
		setMailEnabled(serverPeer.isMailEnabled());
		setMailMessage(serverPeer.getMailMessage());
		setMailSubject(serverPeer.getMailSubject());
		setMailTemplate(serverPeer.getMailTemplate());
		setMailTo(serverPeer.getMailTo());
		setMailWhenComplete(serverPeer.isMailWhenComplete());
		setMailWhenError(serverPeer.isMailWhenError());
		setMailWhenStart(serverPeer.isMailWhenStart());
		setRetry(serverPeer.isRetry());
		setRetryLimitS(serverPeer.getRetryLimitS());
		setRetryBaseIntS(serverPeer.getRetryBaseIntS());
		setRetryMaxIntS(serverPeer.getRetryMaxIntS());
		setRetryMultiplier(serverPeer.getRetryMultiplier());
	}

	private void initAll() {
		initMemberPrimitives();
		initMemberObjects();
	}

	private void initMemberObjects() {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		if (scheduleListener == null) {
			scheduleListener = new ScheduleListener();
		}
	}

	/**
	 * Defaults of 10, 120 and 3600 seconds, a multiplier of 2.0 and all three mail triggers on;
	 * they hold only until init copies the peer's values or the stream overwrites them.
	 */
	private void initMemberPrimitives() {
		mailWhenComplete = true;
		mailWhenError = true;
		mailWhenStart = true;
		retry = true;
		retryBaseIntS = 10;
		retryLimitS = 120;
		retryMaxIntS = 3600;
		retryMultiplier = 2.0F;
	}

	public void setNodePermissions(FileInfo.Permissions permissions) {
		mNodePermissions = permissions;
		
	}
    
	public FileInfo.Permissions getNodePermissions() {
		return mNodePermissions;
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

	public boolean isRetry() {
		return retry;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	/**
	 * initAll runs before defaultReadObject, so the transient helpers exist, and the stream then
	 * overwrites only the serialized fields. scheduleListener is a new object, so it must be
	 * registered on the restored schedule again.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		initAll();
		in.defaultReadObject();
		initMemberObjects();
		if (schedule != null) {
			schedule.addPropertyChangeListener(scheduleListener);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * A null peer clears the reference but keeps the previous uuid; setServerPeer behaves the same
	 * way.
	 */
	public void setClientPeer(Peer clientPeer) {
		this.clientPeer = clientPeer;
		if (clientPeer == null) {
			return;
		}
		this.clientPeerUuid = clientPeer.getUuid();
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
	 * A null template resets the shared flag but leaves the last template name in place.
	 */
	public void setMailTemplate(Template mailTemplate) {
		this.mailTemplate = mailTemplate;
		if (mailTemplate == null) {
			mailTemplateShared = false;
			return;
		}
		mailTemplateName = mailTemplate.getName();
		mailTemplateShared = mailTemplate.isShared();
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

	/**
	 * For a scheduled order, each rename also draws a new retryId.
	 */
	public void setName(String name) {
		this.name = name;
		generateCookie();
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
		updateRetryParam();
	}

	public void setRetryBaseIntS(int retryBaseIntS) {
		this.retryBaseIntS = retryBaseIntS;
	}

	public void setRetryLimitS(int retryLimitS) {
		this.retryLimitS = retryLimitS;
		updateRetryParam();
	}

	public void setRetryMaxIntS(int retryMaxIntS) {
		this.retryMaxIntS = retryMaxIntS;
	}

	public void setRetryMultiplier(float retryMultiplier) {
		this.retryMultiplier = retryMultiplier;
	}

	/**
	 * Setting the same non-null instance again returns early. Otherwise the relay listener moves
	 * from the old schedule to the new one and the change is fired. For two distinct but equal
	 * schedules, PropertyChangeSupport suppresses the event even though the listener still moves.
	 */
	public void setSchedule(Schedule value) {
		Schedule oldValue = schedule;
		if (value == oldValue) {
			if ((value!=null) && (oldValue!=null) && value.equals(oldValue)) {
				return;
			}
		}
		if (oldValue != null) {
			oldValue.removePropertyChangeListener(scheduleListener);
		}
		schedule = value;
		if (value != null) {
			value.addPropertyChangeListener(scheduleListener);
		}
		propertyChangeSupport.firePropertyChange(PROPERTY_SCHEDULE, oldValue, value);
	}

	/**
	 * Fires only on an actual change, and then as PROPERTY_SCHEDULE carrying the schedule object
	 * rather than the boolean.
	 */
	public void setScheduled(boolean scheduled) {
		boolean oldValue = this.scheduled;
		this.scheduled = scheduled;
		if (oldValue != scheduled) {
			handleSchedulePropertyChange();
		}
	}

	public void setServerPeer(Peer serverPeer) {
		this.serverPeer = serverPeer;
		if (serverPeer == null) {
			return;
		}
		this.serverPeerUuid = serverPeer.getUuid();
	}

	/**
	 * True only with mail enabled, at least one recipient, a template, and at least one of the
	 * three triggers set.
	 */
	public boolean shouldMail() {
		return isMailEnabled() && (mailTo != null) && (mailTo.length > 0) && (mailTemplate != null) && (mailWhenComplete || mailWhenError || mailWhenStart);
	}

	public MiscUtils.Os sourceOs() {
		return isUpload() ? MiscUtils.getOs() : ((serverPeer != null) ? serverPeer.getOs() : MiscUtils.Os.LINUX);
	}

	/**
	 * With retry off the timeout is 0; otherwise it equals retryLimitS, so a limit of 120 gives a
	 * retryTimeoutS of 120.
	 */
	private void updateRetryParam() {
		if (getXferParams() == null) {
			return;
		}
		if (isRetry()) {
			getXferParams().retryTimeoutS = getRetryLimitS();
		} else {
			getXferParams().retryTimeoutS = 0;
		}
	}
}
