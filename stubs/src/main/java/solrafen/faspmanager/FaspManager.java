/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs transfer sessions and tells listeners what happens in them. Each submitted session runs on
 * a worker thread of its own: it copies between this machine's paths, or uploads to and downloads
 * from an SSH server over SFTP (see {@link XferParams} for what is honoured). Sessions with a
 * token (set up by a node) find their remote paths in the node's files folder on this machine,
 * the system property {@value #NODE_ROOT_PROPERTY} (default
 * {@code ${user.home}/.solrafen-standins/node/files}).
 */
public class FaspManager {

    /** System property naming the node stand-in's files folder. */
    public static final String NODE_ROOT_PROPERTY = "nodestandin.root";

    private static final Logger LOGGER = LoggerFactory.getLogger(FaspManager.class);

    private final List<FileTransferListener> mListeners = new CopyOnWriteArrayList<FileTransferListener>();
    private final AtomicInteger mThreadCount = new AtomicInteger();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fasp-session-" + mThreadCount.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile DefaultSessionFactory mSessionFactory = new DefaultSessionFactory();
    private volatile boolean mManagementPortPublic;

    public FaspManager() {
    }

    /**
     * Ready to run sessions once listeners and the factory are set. With a public management port
     * it also listens for the sessions of other programs (see {@link ManagementPort}).
     */
    public void init() throws FaspManagerException {
        LOGGER.debug("Transfer manager ready (management port public: {})", mManagementPortPublic);
        if (mManagementPortPublic && Environment.getPortFilePath() != null) {
            try {
                ManagementPort.open(this, Environment.getPortFilePath());
            } catch (IOException e) {
                throw new FaspManagerException("Cannot open the management port: " + e.getMessage());
            }
        }
    }

    /**
     * Whether transfers started by other programs may report here, through a port on 127.0.0.1
     * whose number {@link #init()} writes to {@link Environment#getPortFilePath()}.
     */
    public void setManagementPortPublic(boolean pPublic) {
        mManagementPortPublic = pPublic;
    }

    public void setSessionFactory(DefaultSessionFactory pFactory) {
        mSessionFactory = pFactory;
    }

    public DefaultSessionFactory getSessionFactory() {
        return mSessionFactory;
    }

    public void addListener(FileTransferListener pListener) {
        mListeners.add(pListener);
    }

    public void removeListener(FileTransferListener pListener) {
        mListeners.remove(pListener);
    }

    /**
     * Starts the session on a worker thread, with the options its order has now. Events follow:
     * CONNECTING, SESSION_START, FILE_START / PROGRESS / FILE_STOP or FILE_ERROR for each file,
     * then SESSION_STOP, or SESSION_ERROR with the session's error code and description.
     */
    public void submitSession(FileTransferSession pSession) throws FaspManagerException {
        if (pSession.getOrder() == null) {
            throw new FaspManagerException("Only sessions built from an order can be submitted");
        }
        synchronized (pSession) {
            if (pSession.getState() != Session.State.IDLE) {
                throw new FaspManagerException("The session has been submitted already: " + pSession);
            }
            pSession.readOrder();
            pSession.setManager(this);
            SessionRunner runner = new SessionRunner(pSession);
            pSession.setRunner(runner);
            pSession.setState(Session.State.CONNECTING);
            mExecutor.execute(runner);
        }
    }

    void fire(FileTransferSession.Event pEvent, FileTransferSession pSession) {
        for (FileTransferListener l : mListeners) {
            try {
                l.fileSessionEvent(pEvent, pSession);
            } catch (RuntimeException e) {
                LOGGER.error("Listener failed on " + pEvent, e);
            }
        }
    }
}
