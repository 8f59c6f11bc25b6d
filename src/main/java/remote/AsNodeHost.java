/*
 * Browses, lists and changes files on a remote node over its HTTP file API, wrapping an SDK
 * NodeClient behind the RemoteHost contract. connect() builds the client and detects a "shares2"
 * node. retrieveHostInfo() then reads the root listing to decide between one plain root and a
 * container of shares, and in shares mode schedules a timer task that re-runs checkRoots() every
 * 15 seconds. Listing, copy, move, delete, mkdir and transfer-spec calls all go through
 * manageResponseError(), which turns the first node error in a response into a NodeErrorException.
 * The mShares and mShares2 flags set during connection and root discovery steer permission checks
 * and action availability.
 */
package remote;

import solrafen.faspmanager.DeleteSource;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.NodeClient;
import com.valrinex.sdk.nodecommand.config.NodeProxySetting;
import com.valrinex.sdk.nodecommand.config.NodeSetting;
import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.exception.NodeException;
import com.valrinex.sdk.nodecommand.response.NodeError;
import com.valrinex.sdk.nodecommand.services.files.NodeResponse;
import com.valrinex.sdk.nodecommand.services.files.model.Browse;
import com.valrinex.sdk.nodecommand.services.files.model.CreateDelete;
import com.valrinex.sdk.nodecommand.services.files.model.NodeInfo;
import com.valrinex.sdk.nodecommand.services.files.model.PathInfo;
import com.valrinex.sdk.nodecommand.services.files.model.PathsInfo;
import com.valrinex.sdk.nodecommand.services.files.model.Transfer;
import com.valrinex.sdk.nodecommand.services.files.request.BrowseRequest;
import com.valrinex.sdk.nodecommand.services.files.request.CreateRequest;
import com.valrinex.sdk.nodecommand.services.files.request.FileOperationRequest;
import com.valrinex.sdk.nodecommand.services.files.request.PathRequest;
import com.valrinex.sdk.nodecommand.services.files.request.RenameRequest;
import com.valrinex.sdk.nodecommand.services.files.request.TransferRequest;
import com.valrinex.sdk.nodecommand.util.NetworkUtils;

import connection.Peer;
import connection.storage.StorageE;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import resources.Environment;

import calsalor.dnd.ScpFileTransferHandler;

/**
 * Most operations need mClient, which is set by connect() or by the protected constructor. Share
 * state (mShares, mShares2, root existence) is written both by the checker timer thread and by
 * caller threads, with no locking shown here.
 */
public class AsNodeHost extends RemoteHost {


	/**
	 * Carries the NodeError taken from a response so that isAccessDenied() can read its code.
	 * handleClientExceptionImpl() rethrows it instead of reporting a connection error.
	 */
	private class NodeErrorException extends Exception {

		private final NodeError mError;

		public NodeErrorException(NodeError pError) {
			super(pError.getUserMessage());
			mError = pError;
		}

		public NodeError getNodeError() {
			return mError;
		}
	};


	/**
	 * Exception thrown when there are insufficient permissions to do a run. Normally thrown when transfer are being started and shares 2
	 * permissions are needed for the transfer to run smoothly.
	 */
	public static class InsufficientPermissions extends Exception {

		InsufficientPermissions(String pMsg) {
			this(pMsg, null);
		}

		InsufficientPermissions(String pMsg, Throwable pT) {
			super(pMsg, pT);
		}
	}



	/**
	 * A set of six capability flags that can be combined with and(). A no-argument instance starts
	 * with every flag true, so and-ing several file permissions into it leaves only what they all
	 * allow.
	 */
	private static class Shares2Permissions implements FileInfo.Permissions {
		private boolean mCanRead = true;
		private boolean mCanWrite = false;
		private boolean mCanDelete = false;
		private boolean mCanView = false;
		private boolean mCanMkdir = false;
		private boolean mCanRename = false;

		Shares2Permissions() {
			this(true, true, true, true, true, true);
		}

		/**
		 * Flag order matters for callers: read, write, delete, view, mkdir, rename.
		 * AsNodeFile.getPermissions() passes its fields in this same order.
		 */
		Shares2Permissions(boolean pCanRead, boolean pCanWrite, boolean pCanDelete, boolean pCanView, boolean pCanMkdir, boolean pCanRename) {
			mCanRead = pCanRead;
			mCanWrite = pCanWrite;
			mCanDelete = pCanDelete;
			mCanView = pCanView;
			mCanMkdir = pCanMkdir;
			mCanRename = pCanRename;
		}

		/**
		 * Logical AND field by field, in place. A null argument leaves this set unchanged rather
		 * than clearing it.
		 */
		void and(Shares2Permissions pPerm) {
			if (pPerm == null) {
				return;
			}
			mCanRead &= pPerm.mCanRead;
			mCanWrite &= pPerm.mCanWrite;
			mCanDelete &= pPerm.mCanDelete;
			mCanView &= pPerm.mCanView;
			mCanMkdir &= pPerm.mCanMkdir;
			mCanRename &= pPerm.mCanRename;
		}

		boolean isCanRead() {
			return mCanRead;
		}

		boolean isCanWrite() {
			return mCanWrite;
		}

		@Override
		public boolean isCanDelete() {
			return mCanDelete;
		}

		boolean isCanView() {
			return mCanView;
		}

		boolean isCanMkdir() {
			return mCanMkdir;
		}

		boolean isCanRename() {
			return mCanRename;
		}

		/**
		 * Uses the same 1231/1237 constants as Boolean.hashCode, keeping it consistent with
		 * equals(), which compares all six flags.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (mCanDelete ? 1231 : 1237);
			result = prime * result + (mCanMkdir ? 1231 : 1237);
			result = prime * result + (mCanRead ? 1231 : 1237);
			result = prime * result + (mCanRename ? 1231 : 1237);
			result = prime * result + (mCanView ? 1231 : 1237);
			result = prime * result + (mCanWrite ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Shares2Permissions other = (Shares2Permissions) obj;
			if (mCanDelete != other.mCanDelete) {
				return false;
			}
			if (mCanMkdir != other.mCanMkdir) {
				return false;
			}
			if (mCanRead != other.mCanRead) {
				return false;
			}
			if (mCanRename != other.mCanRename) {
				return false;
			}
			if (mCanView != other.mCanView) {
				return false;
			}
			if (mCanWrite != other.mCanWrite) {
				return false;
			}
			return true;
		}

		/**
		 * Fixed six-character form in the order r w d v k n. A dash marks a missing right, so
		 * all-true prints "rwdvkn" and read-only prints "r-----".
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(isCanRead() ? 'r' : '-').append(isCanWrite() ? 'w' : '-').append(isCanDelete() ? 'd' : '-').append(isCanView() ? 'v' : '-')
					.append(isCanMkdir() ? 'k' : '-').append(isCanRename() ? 'n' : '-');
			return sb.toString();
		}

		public String toDebugString() {
			return "shares2-perm=" + toString();
		}
	};


	/**
	 * An immutable file entry built from one node PathInfo. mOnShares2 makes the read and view
	 * checks use the node's permission list, and mShare marks entries listed directly under a
	 * container root.
	 */
	private static class AsNodeFile implements FileInfo {



		private boolean mCanRead = false;
		private boolean mCanWrite = false;
		private boolean mCanDelete = false;
		private boolean mCanView = false;
		private boolean mCanMkdir = false;
		private boolean mCanRename = false;

		private boolean mIsDirectory = false;
		private boolean mIsRegularFile = false;
		private boolean mIsSymbolicLink = false;
		private boolean mIsContainer = false;
		private long mLastModifiedTime = 0L;
		private final String mName;
		private final String mPath;
		private final long mSize;
		private String mSymlink;
		private final boolean mOnShares2;
		private final boolean mShare;

		/**
		 * Used only for ROOT_CONTAINER. It is a synthetic "/" entry that is both directory and
		 * container, with an empty name and no permissions.
		 */
		private AsNodeFile() {
			mIsDirectory = true;
			mIsContainer = true;
			mShare = false;
			mOnShares2 = false;
			mName = "";
			mPath = "/";
			mSize = 0;
		}

		public AsNodeFile(PathInfo pPathInfo, boolean pOnShares2) {
			this(pPathInfo, pOnShares2, false);
		}

		/**
		 * Basename, path and type are expected to be present; the assertions check this only when
		 * assertions are enabled.
		 */
		AsNodeFile(PathInfo pPathInfo, boolean pOnShares2, boolean pShare) {
			mOnShares2 = pOnShares2;
			mShare = pShare;
			assert pPathInfo.getBasename() != null;
			assert pPathInfo.getBasename().length() > 0;
			mName = pPathInfo.getBasename();

			assert pPathInfo.getPath() != null;
			mPath = pPathInfo.getPath();

			mLastModifiedTime = pPathInfo.getMtime();
			assert pPathInfo.getType() != null;
			// At most one of the four type flags is set here. An unknown type is only logged and
			// leaves every flag false.
			if (pPathInfo.getType().equals(PathInfo.PathType.FILE)) {
				mIsRegularFile = true;
			}
			else if (pPathInfo.getType().equals(PathInfo.PathType.DIRECTORY)) {
				mIsDirectory = true;
			}
			else if (pPathInfo.getType().equals(PathInfo.PathType.SYMBOLIC_LINK)) {
				mIsSymbolicLink = true;
			}
			else if (pPathInfo.getType().equals(PathInfo.PathType.CONTAINER)) {
				mIsContainer = true;
			}
			else {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("node: unknown PathInfo.type [" + pPathInfo.getType() + "] for path [" + pPathInfo.getPath() + "]");
				}
			}

			// A symlink entry keeps mIsSymbolicLink and becomes a directory only when the end of
			// its target chain is a directory. Otherwise it is treated as a file.
			if (mIsSymbolicLink) {
				PathInfo target = pPathInfo.getTarget();
				if (target == null) {
					// broken symbolic link, e.g. is not FILE nor DIRECTORY
					LOGGER.warn("Broken symbolic link [" + mPath + "] assuming this is a file.");
				}
				else {
					// follow link until we find something else, for which we should stop checking -- otherwise we can loop ad-infinitum
					while (target.getTarget() != null && target.getType() == PathInfo.PathType.SYMBOLIC_LINK) {
						target = target.getTarget();
					}

					// The loop stops at the first target that is not a link or has no further
					// target. mSymlink therefore records the last path reached, which may still be
					// a link.
					mSymlink = target.getPath();
					if (target.getType() == PathInfo.PathType.SYMBOLIC_LINK) {
						// assume file for broken symlink
						LOGGER.warn("Broken symbolic link [" + target.getPath() + "] assuming it is a file.");
					}
					else if (target.getType() == PathInfo.PathType.DIRECTORY) {
						mIsDirectory = true;
						// For example, a link resolving to "/data/in" is stored as "/data/in/".
						if (mSymlink != null && !mSymlink.endsWith("/")) {
							// a link to a folder ends with a separator
							mSymlink = mSymlink + "/";
						}
					}
				}
			}

			mSize = pPathInfo.getSize();

			// Only permissions named in the list are granted; everything starts false. A null list
			// leaves all of them false.
			if (pPathInfo.getPermissions() != null) {
				for (PathInfo.Permission permission : pPathInfo.getPermissions()) {
					PathInfo.Permission.PermissionType perm = permission.getName();
					assert perm != null;
					switch (perm) {

					case MKDIR:
						mCanMkdir = true;
						break;
					case READ:
						mCanRead = true;
						break;
					case VIEW:
						mCanView = true;
						break;
					case DELETE:
						mCanDelete = true;
						break;
					case RENAME:
						mCanRename = true;
						break;
					// EDIT and WRITE both grant the same write flag; the node's separate
					// write-side rights are not kept apart.
					case EDIT:
					case WRITE:
						mCanWrite = true;
						break;
					case UNKNOWN:
						if (LOGGER.isInfoEnabled()) {
							LOGGER.info("node: bad permission name " + permission.getPermissionName());
						}
						break;
					default:
						break;
					}
				}
			}
		}

		@Override
		public long getLastModifiedTime() {
			return mLastModifiedTime;
		}

		@Override
		public String getMode() {
			return "";
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getPath() {
			return mPath;
		}

		@Override
		public long getSize() {
			return mSize;
		}



		@Override
		public String getSymlink() {
			return mSymlink;
		}

		/**
		 * Outside shares2 every entry reports readable. On shares2 only an explicit READ
		 * permission counts.
		 */
		@Override
		public boolean isCanRead() {
			if (mOnShares2) {
				return mCanRead;
			}
			return true;
		}

		/**
		 * View is granted by default only for non-share entries when not on shares2. Shares, and
		 * everything on shares2, depend on an explicit VIEW permission.
		 */
		public boolean isCanView() {
			if (!mShare && !mOnShares2) {
				return true;
			}
			return mCanView;
		}

		@Override
		public boolean isCanWrite() {
			return mCanWrite;
		}

		@Override
		public boolean isCanDelete() {
			return mCanDelete;
		}

		@Override
		public boolean isDirectory() {
			return mIsDirectory;
		}

		@Override
		public boolean isRegularFile() {
			return mIsRegularFile;
		}

		@Override
		public boolean isSpecialFile() {
			return false;
		}

		@Override
		public boolean isSymbolicLink() {
			return mIsSymbolicLink;
		}

		@Override
		public boolean isContainer() {
			return mIsContainer;
		}

		/**
		 * Used by checkRoots() to compare fresh node data with the cached root file. Outside
		 * shares2 only the view flag is compared. On shares2 the full permission sets are compared
		 * with equals(), and a cached file without permissions counts as changed.
		 */
		boolean isPermissionChanged(RemoteFile pFile) {
			if (pFile == null) {
				return true;
			}
			if (mOnShares2 && pFile.getPermissions() == null) {
				return true;
			}
			if (!mOnShares2) {
				return isCanView() != pFile.isCanView();
			}

			return !getPermissions().equals(pFile.getPermissions());
		}

		/**
		 * Returns the permissions or null in case of shares 1.x
		 * 
		 * @param pAlways if true null is never returned
		 */
		Shares2Permissions getPermissions(boolean pAlways) {
			// With pAlways true a permission object is built even outside shares2.
			// findSharesPermissions() relies on this so that and() never receives null.
			if (!pAlways && !mOnShares2) {
				return null;
			}
			return new Shares2Permissions(mCanRead, mCanWrite, mCanDelete, mCanView, mCanMkdir, mCanRename);
		}

		/**
		 * In shares 1.x returns always null
		 */
		@Override
		public Shares2Permissions getPermissions() {
			return getPermissions(false);
		}

		static List<String> toPathList(List<AsNodeFile> pNodeList) {

			ArrayList<String> paths = new ArrayList<String>(pNodeList.size());
			for (AsNodeFile f : pNodeList) {
				paths.add(f.getPath());
			}
			return paths;
		}

		/**
		 * If two entries share a path, the later one replaces the earlier in the map.
		 */
		static Map<String, AsNodeFile> toHashPath(List<AsNodeFile> pNodeList) {
			HashMap<String, AsNodeFile> hpaths = new HashMap<String, AsNodeFile>(pNodeList.size());
			for (AsNodeFile f : pNodeList) {
				hpaths.put(f.getPath(), f);
			}
			return hpaths;
		};


	} /* AsNodeFile */

	/**
	 * Passed unchanged to NodeSetting.setSocketTimeoutMs during connect().
	 */
	private final static int SOCKET_TIMEOUT = 0;

	/**
	 * Turns a connection exception into a ConnectError type and user message by matching
	 * substrings of its message.
	 */
	public static class AsNodeConnectError extends ConnectError {


		/**
		 * The timeout is given in milliseconds and is shown in seconds in the timeout message, for
		 * example 30000 becomes "30".
		 */
		public AsNodeConnectError(Exception pEx, int mConnectionTimeout) {
			super(pEx);

			String exMsg = pEx.getMessage();
			// With no message, the cause decides: URI-syntax and circular-redirect causes share
			// one message. Otherwise the cause's own localized text is used, with a generic
			// failure text as the last resort.
			if (exMsg == null) {
				if (pEx.getCause() instanceof URISyntaxException) {
					mMsg = Messages.getMessage("RemoteHost.asnodehost.error.urisyntax");
				}
				else if (pEx.getCause() instanceof CircularRedirectException) {
					mMsg = Messages.getMessage("RemoteHost.asnodehost.error.urisyntax");
				}
				else if (pEx.getCause() != null && pEx.getCause().getLocalizedMessage() != null) {
					mMsg = pEx.getCause().getLocalizedMessage();
				}
				else {
					mMsg = Messages.getMessage("RemoteHost.asnodehost.error.failed");
				}
			}
			else if (exMsg.contains("Auth fail")) {
				mType = ConnectErrorE.AUTH_FAIL;
				mMsg = ConnectErrorE.AUTH_FAIL.getMessage();
			}
			else if (exMsg.contains("Connection refused")) {
				mType = ConnectErrorE.REFUSED;
				mMsg = ConnectErrorE.REFUSED.getMessage();
			}
			else if (exMsg.contains("No route to host") || mMsg.contains("Software caused connection abort")) {
				mType = ConnectErrorE.NO_ROUTE;
				mMsg = ConnectErrorE.NO_ROUTE.getMessage();
			}
			else if (exMsg.contains("Auth cancel")) {
				mType = ConnectErrorE.AUTH_FAIL;
				mMsg = ConnectErrorE.AUTH_FAIL.getMessage();
			}
			else if (exMsg.contains("timed out") || exMsg.contains("timeout")) {
				mType = ConnectErrorE.TIMEOUT;
				mMsg = ConnectErrorE.TIMEOUT.getMessage(String.valueOf(mConnectionTimeout / 1000));
			}
			else if (exMsg.contains("Could not connect to Solrafen cmd server") || mMsg.contains("Client disconnected")) {
				mType = ConnectErrorE.SERVER_CONFIG;
				mMsg = ConnectErrorE.SERVER_CONFIG.getMessage();
			}
			else if (exMsg.contains("Command not accepted")) {
				mType = ConnectErrorE.USER_CONFIG;
				mMsg = ConnectErrorE.USER_CONFIG.getMessage();
			}
			else if (pEx instanceof UnknownHostException) {
				mType = ConnectErrorE.UNKNOWN_HOST;
				mMsg = Messages.getMessage("RemoteHost.asnodehost.error.unknownHost", pEx.getLocalizedMessage());
			}
			else if (exMsg.contains("End of IO Stream Read")) {
				mType = ConnectErrorE.NETWORK;
				mMsg = ConnectErrorE.NETWORK.getMessage();
			}
			else {
				mType = ConnectErrorE.UNKNOWN;
				mMsg = exMsg;
				String exClassStr = "Exception: ";
				int index = mMsg.indexOf(exClassStr);
				if (index != -1) {
					mMsg = mMsg.substring(index + exClassStr.length());
				}
			}
		}
	}


	/**
	 * Scheduled on the shared root-checker timer by retrieveHostInfo() and cancelled by
	 * disconnect(). Each run re-reads the node roots through checkRoots().
	 */
	class NodesCheckerTask extends TimerTask {

		@Override
		public void run() {
			checkRoots();
		}
	}


	/**
	 * Contains information on share on filsystem change compared to last time.
	 */
	public class ShareEvent extends RemoteHostEvent {
		private final boolean mSharesChanged;
		private final boolean mPermissionsChanged;

		/**
		 * No file is attached; the event only reports what kind of root change happened.
		 */
		ShareEvent(boolean pSharesChanged, boolean pPermissionsChanged) {
			super(AsNodeHost.this, null);
			mSharesChanged = pSharesChanged;
			mPermissionsChanged = pPermissionsChanged;
		}


		/**
		 * Either new shares available or existing ones have got offline.
		 */
		public boolean isSharesChanged() {
			return mSharesChanged;
		}

		/**
		 * Permissions access on shares changed in the file system.
		 */
		public boolean isPermissionsChanged() {
			return mPermissionsChanged;
		}

		@Override
		public String toString() {
			return "ShareEvent - shares-changed: " + mSharesChanged + ", permissions-changed: " + mPermissionsChanged;
		}
	}


	private static final Logger LOGGER = LoggerFactory.getLogger(AsNodeHost.class);

	/** System node level */
	private static final String ROOT_NODE = "/";

	/** Single abstract container on shares root */
	private static final AsNodeFile ROOT_CONTAINER = new AsNodeFile();

	private NodeClient mClient;
	private final AuthProvider mAuthProvider;
	private final String mStorageRoot;
	private final StorageE mStorageType;
	private final URL mUrl;
	private final Proxy mProxy;

	private boolean mConnectIssue = false;

	/** Root is a container of shares */
	private boolean mShares = false;

	private boolean mShares2 = false;

	/**
	 * Holds the task scheduled for this host so disconnect() can cancel it. The timer itself is
	 * shared and keeps running.
	 */
	private NodesCheckerTask mNodeCheckerTask;

	/**
	 * One daemon timer is shared by all instances and created lazily. Its thread will not keep the
	 * JVM alive.
	 */
	static Timer ROOT_CHECKER;

	private final int mConnectionTimeout;

	/**
	 * Page size for browse requests. Larger listings are fetched in pages by retrieveAllFiles().
	 */
	private static final int REQUEST_FILE_NUMBER = 100_000;

	/**
	 * Synchronized so that two hosts starting at the same moment cannot each create their own
	 * timer.
	 */
	private static synchronized Timer getRootCheckerTimer() {
		if (ROOT_CHECKER == null) {
			ROOT_CHECKER = new Timer("node-root-checker", true);
		}
		return ROOT_CHECKER;
	}

	/**
	 * Host and port come from the peer URL. A peer without storage gets an empty storage root and
	 * the HOST storage type.
	 */
	public AsNodeHost(Peer pPeer, AuthProvider pAuthProvider, Proxy pProxy) {
		super(pPeer.getUrl().getHost(), pPeer.getUrl().getPort(), pAuthProvider);

		mUrl = pPeer.getUrl();
		mAuthProvider = pAuthProvider;
		if (pPeer.getStorage() != null) {
			mStorageRoot = pPeer.getStorage().getStorageRootUrl();
			mStorageType = pPeer.getStorage().getType();
		}
		else {
			mStorageRoot = "";
			mStorageType = StorageE.HOST;
		}
		// Direct loopback addresses skip the proxy, so a configured proxy is ignored for localhost
		// and 127.0.0.1.
		if ("localhost".equals(mUrl.getHost()) || "127.0.0.1".equals(mUrl.getHost())) {
			pProxy = null;
		}
		mProxy = pProxy;

		// The peer gives seconds; the node settings expect milliseconds.
		mConnectionTimeout = 1000 * pPeer.getBrowseConnTimeoutS();

	}

	/**
	 * Lets a caller supply a ready NodeClient. The client stays in place until connect() replaces
	 * it.
	 */
	protected AsNodeHost(Peer pPeer, AuthProvider pAuthProvider, Proxy pProxy, NodeClient pClient) {
		this(pPeer, pAuthProvider, pProxy);
		mClient = pClient;
	}

	/**
	 * Loops only to retry after a 401. Each pass rebuilds the settings so that a newly prompted
	 * password is used. Any other HTTP status, a missing connector, or a declined prompt ends the
	 * loop by rethrowing.
	 */
	@Override
	public void connect(LoginObserver pConnector) throws Exception {
		NodeSetting nodeSetting;
		while (true) {
			nodeSetting = new NodeSetting(NetworkUtils.protocolOf(mUrl) == NetworkUtils.Protocol.HTTPS ? NodeSetting.Scheme.HTTPS
					: NodeSetting.Scheme.HTTP, mHost, mPort, mAuthProvider.getUser(),
					mAuthProvider.getPass());
			nodeSetting.setBasePath(mUrl.getPath());
			nodeSetting.setConnectionTimeoutMs(mConnectionTimeout);
			nodeSetting.setSocketTimeoutMs(SOCKET_TIMEOUT);
			if (mProxy != null && mProxy.isEnabled()) {
				NodeProxySetting pNodeProxySetting = new NodeProxySetting(mProxy.getHost(), mProxy.getPort(), mProxy.isSecure(), mProxy.getUsername(),
						mProxy.getPass());
				nodeSetting.setProxySetting(pNodeProxySetting);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(mProxy.toDebugString());
				}
			}
			nodeSetting.setUserAgentInfo(Environment.getProductInfo().getUserAgentFormattedInfo());

			try {
				try {
					// The second argument selects the API level. The level-2 client is kept only
					// if nodeInfo() succeeds; the application name "shares2" then switches on both
					// share flags.
					mClient = new NodeClient(nodeSetting, 2);
					NodeInfo info = mClient.nodeInfo();
					if (info != null && "shares2".equals(info.getApplication())) {
						mShares2 = true;
						mShares = true; // Shares2 is always shares model
					}
				}
				catch (NodeApiException ex) {
					// A level-2 API error falls back to a level-1 client without calling
					// nodeInfo(), so both share flags stay false on this path.
					mClient = new NodeClient(nodeSetting, 1);
				}
				break;
			}
			catch (HttpResponseException e) {
				if (e.getStatusCode() == 401) {
					if (pConnector == null) {
						throw e;
					}
					if (!promptPassword(pConnector)) {
						setCanceled(true);
						throw e;
					}
				}
				else {
					throw e;
				}
			}
		}
	}

	/**
	 * Connection failures are reported with the timeout so the message can mention the configured
	 * seconds.
	 */
	@Override
	protected ConnectError createConnectError(Exception pEx) {
		return new AsNodeConnectError(pEx, mConnectionTimeout);
	}

	/**
	 * Cancelling the task does not stop the shared timer, which may still serve other hosts.
	 */
	@Override
	protected void disconnect() {
		if (mClient != null) {
			mClient.disconnect();
		}
		if (mNodeCheckerTask != null) {
			mNodeCheckerTask.cancel();
		}
	}

	@Override
	public File getDefaultDirectory() {
		return super.getDefaultDirectory();
	}

	/** Returns the share (top level folder below a container) holding the file, or null. */
	public RemoteFile getShare(RemoteFile pFile) {
		// Outside shares mode there are no shares, and a container itself is never one.
		if (!mShares || pFile == null || pFile.isContainer()) {
			return null;
		}

		RemoteFile p = pFile;
		// Walks upward until the parent is a container. With "/" as the container and "/projA/x/y"
		// selected, the walk returns "/projA"; a chain with no container above returns null.
		while (p != null && !p.isContainer() && p.getParentFile() != null && !p.getParentFile().isContainer()) {
			p = p.getParentFile();
		}
		return p != null && p.getParentFile() != null && p.getParentFile().isContainer() ? p : null;
	}

	/**
	 * Run by the timer task. It re-reads the node's root listing, marks cached roots present or
	 * missing, and clears cached children of roots that vanished or whose permissions changed.
	 * When anything changed, it fires a ShareEvent on the Swing event thread. The return value is
	 * the first cached root still listed by the node.
	 */
	private RemoteFile checkRoots() {
		RemoteFile[] roots = super.getRoots();
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("check roots: " + Arrays.toString(roots));
		}
		// A failed browse is only logged inside retrieveRootNodes(), so a network error yields the
		// single synthetic root rather than an exception.
		List<AsNodeFile> lroots = retrieveRootNodes();
		List<String> sroots = AsNodeFile.toPathList(lroots);
		setDrives(sroots);
		HashSet<String> nodes = new HashSet<String>();
		nodes.addAll(sroots);
		boolean sharesChanged = false;
		boolean permissionsChanged = false;
		HashSet<String> oldNodes = new HashSet<String>();

		RemoteFile result = null;
		// First pass over the roots cached before the refresh. Listed roots are marked existing, a
		// root coming back counts as a shares change, and unlisted roots are marked missing and
		// lose their cached children.
		for (RemoteFile f : roots) {
			oldNodes.add(f.getAbsolutePath());
			if (nodes.contains(f.getAbsolutePath())) {
				if (!f.exists()) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Share available again: " + f);
					}
					sharesChanged = true;
				}
				f.setExists(true);
				if (result == null) {
					result = f;
				}
			}
			else {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Share not available: " + f);
				}
				f.setExists(false);
				deleteCachedChildrenEntry(f.getPath());
				sharesChanged = true;
			}

		}

		// Second pass over the existing roots after setDrives(). Any root whose path was not in
		// the old set is new, and every root is checked against the fresh node permissions.
		roots = getRoots();
		Map<String, AsNodeFile> hroots = AsNodeFile.toHashPath(lroots);

		// check changes
		for (RemoteFile f : roots) {
			if (!oldNodes.contains(f.getPath())) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("New share: " + f);
				}
				sharesChanged = true;
			}
			// Lookup is by path in the map built from the fresh listing.
			AsNodeFile nodeFile = hroots.get(f.getPath());
			if (nodeFile.isPermissionChanged(f)) {
				if (LOGGER.isTraceEnabled()) {
					String change = mShares2 ? " node-perm: " + nodeFile.getPermissions() + ", file-perm: " + f.getPermissions() : " node-canView: "
							+ nodeFile.isCanView() + ", file-canView: " + f.isCanView();
					LOGGER.trace("Permissions changed for: " + f + change);
				}
				// Only the view flag is copied back to the cached file; the cached children are
				// dropped so the next listing rereads them.
				f.setCanView(nodeFile.isCanView()); // just run with up-to-date node info
				deleteCachedChildrenEntry(f.getPath());
				permissionsChanged = true;
			}

		}

		// trigger fire event
		if (sharesChanged || permissionsChanged) {
			final ShareEvent shareEv = new ShareEvent(sharesChanged, permissionsChanged);
			Runnable r = new Runnable() {

				@Override
				public void run() {
					fireHostDrivesChanged(shareEv);
				}
			};

			// Listeners are notified on the Swing event thread, either directly when already on it
			// or queued with invokeLater.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			}
			else {
				SwingUtilities.invokeLater(r);
			}

		}
		return result;
	}


	/**
	 * Sends one copy request that pairs every source with the same destination path. The sources
	 * are kept, and errors are raised through manageResponseError().
	 */
	@Override
	protected void execCpImpl(final File pDest, final File... pSources) throws Exception {

		FileOperationRequest copySetting = new FileOperationRequest();
		for (File source : pSources) {
			copySetting.addPath(source.getAbsolutePath(), pDest.getAbsolutePath());
		}
		copySetting.setDeleteSourceAfterSuccess(false);
		copySetting.setStorageRoot(mStorageRoot);
		copySetting.setType(FileOperationRequest.OperationType.COPY);
		manageResponseError(mClient.copy(copySetting));
	}

	@Override
	protected DiskUsage execDuImpl(final File pPath) throws Exception
	{
		// For a single file the result is its own size, zero directories and one file. For a
		// directory the counts cover everything below it but not the directory itself.
		long bytes = 0;
		int directory = 0;
		int file = 0;
		PathRequest pathRequest = new PathRequest();
		pathRequest.addPath(pPath.getAbsolutePath(), mStorageRoot);
		PathsInfo response = mClient.getPathInfo(pathRequest);
		manageResponseError(response);
		// Only the first path in the response is read, matching the single path put in the
		// request.
		PathInfo pathResponse = response.getPaths()[0];
		if (pathResponse.getType() != PathInfo.PathType.DIRECTORY) {
			return new DiskUsage(pathResponse.getSize(), 0, 1);
		}
		// Every descendant collected by auxDuImpl() counts once, so directory entries add their
		// reported size as well.
		FileInfo[] browse  = auxDuImpl(pPath.getPath()).toArray(new FileInfo[] {});
		for (int i = 0; i < browse.length; i++) {
			bytes += browse[i].getSize();
			if (browse[i].isDirectory()) {
				directory++;
			}
			else {
				file++;
			}
		}
		return new DiskUsage(bytes, directory, file);
	}

	/**
	 * Depth-first walk returning each entry below pPath. A subdirectory's contents are added
	 * before the subdirectory's own entry. When a listing has no items, the listed path's own
	 * entry is returned instead.
	 */
	private List<AsNodeFile> auxDuImpl(String pPath) throws Exception {
		Browse response = execLsImpl(pPath, null, REQUEST_FILE_NUMBER, 0);

		// recurse into sub folders and collect every file below the path
		List<AsNodeFile> allFiles = new ArrayList<>();
		if (response.getItems() != null) {
			List<AsNodeFile> currentDirectoryFiles = retrieveAllFiles(pPath, response);
			for (AsNodeFile file : currentDirectoryFiles) {
				if (file.isDirectory()) {
					allFiles.addAll(auxDuImpl(file.getPath()));
				}
				allFiles.add(file);
			}
		}
		else {
			if (response.getSelf() != null) {
				allFiles.add(new AsNodeFile(response.getSelf(), mShares2));
			}
		}
		return allFiles;
	}


	@Override
	protected FileInfo[] execLsImpl(String pPath, RemoteFile pFile) throws Exception {

		// short-cut if pFile is a share w/o view
		if (pFile != null && !pFile.isCanView()) {
			// A share the user may not view lists as empty without any request. This applies only
			// when pFile is itself a share root.
			if (getShare(pFile) == pFile) {
				return new FileInfo[] {};
			}
		}

		Browse response = null;
		try {
			response = execLsImpl(pPath, pFile, REQUEST_FILE_NUMBER, 0);
		}
		catch (NodeErrorException e) {

			// On a node error the file is marked missing if it is a share, or if it is a root
			// directly below a container. The error is then rethrown to the caller.
			if (pFile != null) {
				// check if it was on one of main roots
				if (getShare(pFile) == pFile) {
					// now share is gone, ie maybe user is not allowed anymore
					pFile.setExists(false);
				}
			}

			if (pFile != null) {
				// exception because not accessible anymore (ie shares?)
				if (pFile.getParentFile() != null && pFile.getParentFile().isContainer()) {
					RemoteFile[] roots = getRoots();
					for (RemoteFile root : roots) {
						if (pFile != null && pFile.equals(root)) {
							pFile.setExists(false);
						}
					}

				}
			}

			throw e;
		}

		// The listing's own entry refreshes the file's cached state, such as type and permissions,
		// before the children are returned.
		if (response.getSelf() != null && pFile != null) {
			pFile.update(new AsNodeFile(response.getSelf(), mShares2));
		}
		List<AsNodeFile> files = retrieveAllFiles(pPath, response);
		return files.toArray(new AsNodeFile[] {});
	}


	/**
	 * Fetches the remaining pages after the first one using the first page's size. For example,
	 * with 100 of 250 items returned, 250/100 + 1 = 3, so pages skip 100 and 200.
	 */
	private List<AsNodeFile> retrieveAllFiles(String pPath, Browse pBrowseResponse) throws Exception {
		List<AsNodeFile> files = toFileInfo(pBrowseResponse, null);
		long itemsReturned = pBrowseResponse.getItemCount();
		long totalItems = pBrowseResponse.getTotalCount();
		if (itemsReturned < totalItems) {
			for (int i = 1; i < totalItems / itemsReturned + 1; i++) {
				pBrowseResponse = execLsImpl(pPath, null, itemsReturned, i * itemsReturned);
				files.addAll(toFileInfo(pBrowseResponse, null));
			}
		}
		return files;
	}


	/**
	 * Appends to pFiles when one is given, or to a new list. Every item in the response becomes an
	 * entry created with the current shares2 flag.
	 */
	private List<AsNodeFile> toFileInfo(Browse pBrowseResponse, List<AsNodeFile> pFiles) {
		assert pBrowseResponse.getItems() != null;
		if (pFiles == null) {
			pFiles = new ArrayList<AsNodeFile>();
		}
		for (int i = 0; i < pBrowseResponse.getItems().length; i++) {
			pFiles.add(new AsNodeFile(pBrowseResponse.getItems()[i], mShares2));
		}
		return pFiles;
	}

	/**
	 * Used with count-1 listings, where only the listed path's own entry matters.
	 */
	private List<AsNodeFile> toSelfInfo(Browse pBrowseResponse, List<AsNodeFile> pFiles) {
		if (pFiles == null) {
			pFiles = new ArrayList<AsNodeFile>();
		}
		pFiles.add(new AsNodeFile(pBrowseResponse.getSelf(), mShares2));
		return pFiles;
	}

	/**
	 * A 404 error code in the response body means the path is gone.
	 */
	private boolean isFileNotFound(Browse pBrowse) {
		return pBrowse != null && pBrowse.getNodeError() != null && pBrowse.getNodeError().getCode() == 404;
	}

	/**
	 * Both 401 and 403 count as denied here, unlike the public isAccessDenied(Exception), which
	 * checks only 403.
	 */
	private boolean isAccessDenied(Browse pBrowse) {
		return pBrowse != null && pBrowse.getNodeError() != null && (pBrowse.getNodeError().getCode() == 401 || pBrowse.getNodeError().getCode() == 403);
	}


	/**
	 * Sends one paged browse request. pItems is the page size and pSkip the number of entries to
	 * skip. Missing or denied paths are marked on pFile before manageResponseError() throws, so
	 * callers that catch the error still see the updated state.
	 */
	private Browse execLsImpl(String pPath, RemoteFile pFile, long pItems, long pSkip) throws Exception {
		BrowseRequest browseRequest = new BrowseRequest();
		browseRequest.setPath(pPath);
		browseRequest.setSkipValue(pSkip);
		browseRequest.setCountValue(pItems);
		browseRequest.setStorageRoot(mStorageRoot);
		Browse browse = mClient.browse(browseRequest);

		if (isFileNotFound(browse)) {
			if (pFile != null) {
				pFile.setExists(false);
			}
		}

		if (isAccessDenied(browse)) {
			if (pFile != null) {
				pFile.setAccessDenied();
			}
		}
		manageResponseError(browse);
		return browse;
	}


	/**
	 * Creates a single directory under the storage root; errors surface through
	 * manageResponseError().
	 */
	@Override
	protected void execMkdirImpl(String pPath, MkdirParams pParams) throws Exception {
		CreateRequest createSettings = new CreateRequest();
		createSettings.addDirectoryPath(pPath, mStorageRoot);
		CreateDelete createDelete = mClient.create(createSettings);
		manageResponseError(createDelete);
	}

	@Override
	protected void execMvImpl(final File pDest, final File... pSources) throws Exception {
		// extract common path elements
		String[] files = new String[pSources.length + 1];
		// Destination and sources are compared together so that every path shares the same prefix.
		files[0] = pDest.getAbsolutePath();
		for (int i = 0; i < pSources.length; i++) {
			files[i + 1] = pSources[i].getAbsolutePath();
		}

		// Each rename is sent as the common root plus relative source and destination paths. For
		// "/a/b/c" moved to "/a/b/d", root is "/a/b", the source is "/c" and the destination is
		// "/d".
		String root = commonPath(files);

		// remove common path from destination
		String destinationPath = pDest.getAbsolutePath().substring(root.length());
		RenameRequest renameRequest = new RenameRequest();
		for (File source : pSources) {
			String sourcePath = source.getAbsolutePath().substring(root.length());
			renameRequest.addPath(root, sourcePath, destinationPath, mStorageRoot);
		}
		manageResponseError(mClient.rename(renameRequest));
	}

	/**
	 * First order comparaison of path elements. Does not manage Windows folders.
	 */
	private String commonPath(String... paths) {
		// Splits each path on "/" and keeps the leading segments equal in all paths, dropping the
		// trailing separator. For "/a/b/c" and "/a/b/d" the segments are "", "a", "b", then a
		// mismatch, so the result is "/a/b".
		String commonPath = "";
		String[][] folders = new String[paths.length][];
		for (int i = 0; i < paths.length; i++) {
			folders[i] = paths[i].split("/"); // split on file separator
		}
		// The first path sets the number of segments compared.
		for (int j = 0; j < folders[0].length; j++) {
			String s = folders[0][j]; // first file, nth folder

			for (int i = 1; i < paths.length; i++) {
				// other files
				if (!s.equals(folders[i][j])) { // if n folder doesnt match the n folder of other files
					assert commonPath.length() != 0;
					return commonPath.substring(0, commonPath.length() - 1);
				}
			}
			commonPath += s + "/";
		}
		assert commonPath.length() != 0;
		return commonPath.substring(0, commonPath.length() - 1);
	}

	/**
	 * Deletes one path under the storage root.
	 */
	@Override
	protected void execRmImpl(File pPath) throws Exception {
		PathRequest pathSetting = new PathRequest();
		pathSetting.addPath(pPath.getPath(), mStorageRoot);
		manageResponseError(mClient.delete(pathSetting));
	}

	/**
	 * Asks the node for transfer specs in either direction; a response error becomes a
	 * NodeErrorException.
	 */
	Transfer.TransferSpec[] fetchXferSpecs(boolean pUpload, TransferRequest pRequest) throws NodeException, IOException, NodeErrorException {

		Transfer response = pUpload ? mClient.setupUpload(pRequest) : mClient.setupDownload(pRequest);

		manageResponseError(response);
		return response.getTransfersSpec();
	}


	/**
	 * Reads each path's own entry with a count-1 listing and ANDs their permissions together,
	 * starting from all-true. For example, read-write on one path and read-only on another yields
	 * read-only.
	 */
	Shares2Permissions findSharesPermissions(String... pPaths) throws Exception {
		List<AsNodeFile> files = new ArrayList<AsNodeFile>();
		for (String path : pPaths) {
			Browse br = null;
			try {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Getting permissions for [" + path + "]");
				}
				br = execLsImpl(path, null, 1, 0);
			}
			catch (Exception e) {
				LOGGER.warn("Unable to get permissions for [" + path + "], error: " + e);

				// on a server error retry on the parent folder
				String parent = FileUtils.parentFromUnixPath(path);
				// Only an HTTP 500 from the API is retried, and only once, on the parent folder.
				// Any other failure, or a path with no parent, is rethrown.
				if (parent != null
						&& (e instanceof NodeApiException && ((NodeApiException) e).getStatusCode() == 500)) {

					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Getting permissions for [" + parent + "]");
					}
					br = execLsImpl(parent, null, 1, 0);
				}
				else {
					throw e;
				}

			}
			files = toSelfInfo(br, files);

		}
		// With no paths the result keeps every right.
		Shares2Permissions result = new Shares2Permissions();
		for (AsNodeFile fi : files) {
			result.and(fi.getPermissions(true));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Returning shares2 permissions [" + result + "]");
		}
		return result;
	}


	/**
	 * Throws Insufficient Permissions exception if permissions are not sufficient to run the operation
	 * 
	 * @return Permissions or null if not on shares
	 */
	public Shares2Permissions verifyShares2Permissions(boolean pUpload, String pDestPath, String[] pSourcePaths,
			DeleteSource pDelSource, boolean pSourceHasSubdir) throws Exception {

		// Outside shares mode nothing is checked and null is returned.
		if (!mShares2 && !mShares) {
			return null;
		}

		if (LOGGER.isTraceEnabled()) {
			String dir = pUpload ? "upload" : "download";
			LOGGER.trace(new StringBuilder()
					.append("Verifying shares2 permissions for [").append(dir).append("] to [").append(pDestPath).append("] with [")
					.append(pSourcePaths.length).append("] files. ")
					.append("Delete option [").append(pDelSource).append("] ")
					.append("Source sub-dirs [").append(pSourceHasSubdir).append("]")
					.toString());
		}

		Shares2Permissions perms = null;

		// Uploads are checked only on shares2 with subfolders in the source, and then only for
		// mkdir on the destination. Other uploads return null permissions even in shares mode.
		if (pUpload) {

			if (mShares2 && pSourceHasSubdir) {
				perms = findSharesPermissions(pDestPath);
				if (!perms.isCanMkdir()) {

					throw new InsufficientPermissions(
							Messages.getMessage("AsNodeHost.permission.no-mkdir.on-path", pDestPath));
				}
			}
		}
		else {
			perms = findSharesPermissions(pSourcePaths);
			// Downloads always read the source permissions, but they fail only when the sources
			// are to be deleted and delete is not allowed.
			if (!perms.isCanDelete() && pDelSource != null && pDelSource != DeleteSource.OFF) {
				String err = pSourcePaths.length == 1
						? Messages.getMessage("AsNodeHost.permission.no-delete.on-path", pSourcePaths[0])
						: Messages.getString("AsNodeHost.permission.no-delete");

				throw new InsufficientPermissions(err);
			}
		}
		return perms;
	}
	/**
	 * Runs the shares permission check first, so InsufficientPermissions is thrown before any
	 * transfer is set up. The three arrays are expected to be non-empty, and the two path arrays
	 * must have equal length.
	 */
	public NodeTransferSpec fetchXferSpecs(boolean pUpload, String pDestPath, String[] pDestPaths, String[] pSourcePaths,
			DeleteSource pDelSrource, boolean pSourceHasSubdir) throws Exception {

		assert pDestPaths.length != 0;
		assert pSourcePaths.length != 0;
		assert pDestPaths.length == pSourcePaths.length;

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("storage root [" + mStorageRoot + "]");
			LOGGER.trace("fetching xfer Spec for " + Arrays.asList(pDestPaths));
		}

		Shares2Permissions perms = verifyShares2Permissions(pUpload, pDestPath, pSourcePaths, pDelSrource, pSourceHasSubdir);

		TransferRequest request = new TransferRequest();
		// Sources and destinations are paired by index.
		for (int i = 0; i < pSourcePaths.length; i++) {
			request.addPath(pSourcePaths[i], pDestPaths[i]);
		}
		// The storage root applies to the remote side: the destination root for uploads and the
		// source root for downloads.
		if (pUpload) {
			if (mStorageRoot != null) {
				request.setDestinationRoot(mStorageRoot);
			}
		}
		else {
			if (mStorageRoot != null) {
				request.setSourceRoot(mStorageRoot);
			}

		}
		return new NodeTransferSpec(fetchXferSpecs(pUpload, request), perms);
	}

	@Override
	public String getParentPath(String pPath) {
		return FileUtils.parentFromUnixPath(pPath);
	}

	/**
	 * Node errors go back to the caller. Any other exception is reported as a connection error,
	 * and true is returned to the caller.
	 */
	@Override
	protected boolean handleClientExceptionImpl(String pMethod, Exception e, String... parameters) throws Exception {
		if (e instanceof NodeErrorException) {
			throw e;
		}
		fireConnectionError(e);
		return true;
	}

	/**
	 * Only a 403 status counts, whether it comes from a node error or from an HTTP response.
	 */
	@Override
	public boolean isAccessDenied(Exception pEx) {

		if (pEx instanceof NodeErrorException) {
			if (((NodeErrorException) pEx).getNodeError().getCode() == 403) { // forbidden
				return true;
			}
		}
		else if (pEx instanceof HttpResponseException) {
			if (((HttpResponseException) pEx).getStatusCode() == 403) { // forbidden
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null if not managed by shares2.
	 */
	private Boolean isShares2ActionAvailable(RemoteAction pAction, RemoteFile pSelected) {
		
		if (!(pSelected.getPermissions() instanceof Shares2Permissions)) {
			return null;
		}

		Shares2Permissions perm = (Shares2Permissions) pSelected.getPermissions();
		// Creating a folder depends on the parent's rights, so with no parent or no shares2
		// permissions on it, mkdir is refused.
		if (pAction == RemoteAction.MK_DIR) {
			// mkdir permission is taken from the parent folder
			RemoteFile parent = pSelected.getParentFile();
			perm = null;
			if (parent != null && parent.getPermissions() instanceof Shares2Permissions) {
				perm = (Shares2Permissions) parent.getPermissions();
			}
		}

		// Only rename, delete and mkdir are decided here. Other actions return null and fall
		// through to the generic rules in isActionAvailable().
		switch (pAction) {

		case RENAME:
			return perm.isCanRename();
		case DELETE:
			return perm.isCanDelete();
		case MK_DIR:
			return perm != null && perm.isCanMkdir();
		default:
			break;
		}
		return null;
	}

	/**
	 * With no selection every action is offered. On shares2, explicit share permissions decide
	 * first. Otherwise the rules use the read, write and delete flags of the selection and its
	 * parent.
	 */
	@Override
	public boolean isActionAvailable(RemoteAction pAction, RemoteFile pSelected) {
		if (pSelected == null) {
			return true;
		}

		if (mShares2 && pSelected.getPermissions() != null) {
			Boolean shareAction = isShares2ActionAvailable(pAction, pSelected);
			if (shareAction != null) {
				return shareAction;
			}
		}

		RemoteFile parent = pSelected.getParentFile();
		switch (pAction) {

		// In shares mode, paste also needs local files on the clipboard; outside it, a writable
		// parent is enough.
		case PASTE:
			return parent != null && parent.canWrite() ? !mShares || ScpFileTransferHandler.isLocalFilesAvailableFromClipboard() : false;
		case CUT:
			// Cut is never offered in shares mode.
			return mShares ? false : pSelected.canWrite();
		case COPY:
			if (!pSelected.canRead()) {
				return false;
			}
			break;
		case RENAME:
			return pSelected.canWrite() && (parent == null || parent.canWrite());

		case DELETE:
			if (!pSelected.canDelete()) {
				return false;
			}
			break;
		case MK_DIR:
			return parent != null && parent.canWrite();
		}
		return true;
	}

	@Override
	public boolean isMultichunkSupported() {
		return true;
	}

	/**
	 * Does nothing on an empty error list. Otherwise it throws on the first non-null error, so
	 * later errors in the same response are not reported.
	 */
	protected void manageResponseError(NodeResponse response) throws NodeErrorException {

		List<NodeError> errors = response.getPossibleNodeErrors();
		if (errors.isEmpty()) {
			return;
		}
		// A list that holds only null entries passes without an exception.
		for (NodeError error : errors) {
			if (error != null) {
				throw new NodeErrorException(error);
			}
		}
	}

	/**
	 * Returns false when the login was already cancelled or the user declines the prompt.
	 * Otherwise the connector is told about the new credentials before connect() retries.
	 */
	private boolean promptPassword(LoginObserver pConnector) {
		assert !mAuthProvider.isPublicKeyAuth();
		if (pConnector.isCanceled()) {
			return false;
		}
		if (!mAuthProvider.promptPassword()) {
			return false;
		}
		pConnector.handleLoginEvent(new LoginEvent(mAuthProvider, true));
		return true;
	}

	@Override
	public boolean hadConnectIssue() {
		return mConnectIssue;
	}
	/**
	 * Returns share entries when "/" is a container, or for Azure storage whose root self path is
	 * "/". Otherwise it returns the single synthetic ROOT_CONTAINER, including when the browse
	 * failed. The result is empty only when a container or Azure root has no items.
	 */
	private List<AsNodeFile> retrieveRootNodes() {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Executing retrieveRootNodes ..");
		}
		BrowseRequest browseRequest = new BrowseRequest();
		browseRequest.setPath(ROOT_NODE);
		browseRequest.setStorageRoot(mStorageRoot);

		List<AsNodeFile> nodeList = new ArrayList<AsNodeFile>();
		Browse browse = null;
		// Errors are logged and not thrown, leaving browse null for the checks below.
		try {
			browse = mClient.browse(browseRequest);
			manageResponseError(browse);
		}
		catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Stack trace for " + e, e);
			}
		}

		// A container root turns on shares mode for the whole host, and each child becomes a share
		// entry with mShare set.
		if (browse != null && browse.getSelf() != null && browse.getSelf().getType() == PathInfo.PathType.CONTAINER) {
			RemoteFile slash = createRoot(ROOT_NODE);
			slash.setContainer(true);

			mShares = true;

			assert browse.getItems() != null;
			PathInfo[] paths = browse.getItems();
			for (int i = 0; i < paths.length; i++) {
				nodeList.add(new AsNodeFile(paths[i], mShares2, true));
			}
		}
		else {
			// The Azure case lists children as shares but leaves mShares unchanged, so no root
			// checker is scheduled for it.
			if (browse != null && browse.getSelf() != null && ROOT_NODE.equals(browse.getSelf().getPath()) && mStorageType.equals(StorageE.AZURE)) {
				RemoteFile slash = createRoot(ROOT_NODE);
				slash.setContainer(true);
				assert browse.getItems() != null;
				PathInfo[] paths = browse.getItems();
				for (int i = 0; i < paths.length; i++) {
					nodeList.add(new AsNodeFile(paths[i], mShares2, true));
				}
			}
			else {
				nodeList.add(ROOT_CONTAINER);
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(new StringBuilder().append("RetrieveRootNodes returning [").append(nodeList.size())
					.append("] nodes on shares[").append(mShares).append("] ")
					.append("Shares2: [").append(mShares2).append("]")
					.toString());
		}
		return nodeList;
	}

	/**
	 * Roots marked missing by checkRoots() or a failed listing are left out, keeping the order of
	 * the rest.
	 */
	@Override
	public RemoteFile[] getRoots() {
		RemoteFile[] roots = super.getRoots();
		RemoteFile[] result = new RemoteFile[roots.length];
		int count = 0;
		for (RemoteFile rf : roots) {
			if (rf.exists()) {
				result[count++] = rf;
			}
		}

		// The result array is trimmed only when some root was dropped.
		if (count < roots.length) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Some root(s) did not 'exist' anymore");
			}
			RemoteFile[] tmp = new RemoteFile[count];
			System.arraycopy(result, 0, tmp, 0, count);
			result = tmp;
		}
		return result;
	}

	/**
	 * Any non-null storage root reports an unknown OS.
	 */
	@Override
	public MiscUtils.Os getOs() {
		if (mStorageRoot != null) {
			return MiscUtils.Os.UNKNOWN;
		}
		return MiscUtils.Os.LINUX;
	}
	/**
	 * Maybe root is a container (shares)
	 */
	@Override
	protected boolean retrieveHostInfo() {
		// Once a connect issue is recorded, later calls return at once without reading the roots
		// again.
		if (mConnectIssue) {
			return true;
		}

		setOs(getOs());

		List<AsNodeFile> nodeList = retrieveRootNodes();
		// An empty root list means a container with no shares. It is reported both as a connection
		// error and as an error dialog shown on the Swing event thread.
		if (nodeList.isEmpty()) {
			mConnectIssue = true;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					ViewUtils.logAndShowError(LOGGER, ViewUtils.getActiveWindow(), Messages.getString("RemoteHost.asnodehost.error.noshare"));
				}
			};
			fireConnectionError(null);
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			}
			else {
				SwingUtilities.invokeLater(r);
			}
		}
		else {
			// Each listed node becomes a root drive. Only the view restriction is copied, and only
			// when the node denies view.
			setDrives(AsNodeFile.toPathList(nodeList));
			for (AsNodeFile node : nodeList) {
				RemoteFile drive = createRoot(node.getPath());
				if (!node.isCanView()) {
					drive.setCanView(false);
				}
			}
		}

		// The checker starts 15 seconds after connection and repeats every 15 seconds, in shares
		// mode only.
		if (mShares && !mConnectIssue) {
			Timer timer = getRootCheckerTimer();
			mNodeCheckerTask = new NodesCheckerTask();
			timer.schedule(mNodeCheckerTask, 15_000, 15_000);
		}

		return true;
	}

}
