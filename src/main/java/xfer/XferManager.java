package xfer;

import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FaspManagerException;
import solrafen.faspmanager.FileTransferListener;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.FileUtils;

import connection.Peer;
import connection.PeerManager;
import connection.clouds.CloudStorage;
import connection.clouds.CloudTransferLocation;
import connection.storage.Storage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import mail.Mailer;
import mail.Template;
import mail.TemplateList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

/**
 * Provides functionality for scheduling, running and managing file transfers.
 * <p>
 * Jobs are submitted with {@link #submitJobOrder(XferJobOrder)} and are placed either in the download or in the
 * upload queue, or scheduled for later. Each queue runs at most a configurable number of jobs concurrently, see
 * {@link #setConcurrentDownCap(int)} and {@link #setConcurrentUpCap(int)}.
 * <p>
 * Finally, scheduled transfers can be stored and loaded from a file. The location of the file can be set with
 * {@link #setScheduledXfersFilePath(String)}.
 */
public class XferManager
{
    /**
     * Interval in ms between reports on transfer event queue processing.
     */
    private final static long TICK_TIMER_REPORT_PERIOD = Long.getLong("xfer.tick-timer.period", 10000);


    private final static DateFormat DEBUG_DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    private static final String SOLRAFEN_HOTFOLDER_COOKIE_PREFIX = "solrafen.sync";
    private static final String SOLRAFEN_WATCHFOLDER_COOKIE_PREFIX = "solrafen:watchfolder";

    private final static Logger LOGGER = LoggerFactory.getLogger(XferManager.class);

    //limit of jobs to maintain before begining to discard them
    private static int sMaxMyJobs = 1000;
    private static int sMaxOthersJobs = 1000;

    /**
     * Maintains job queue concurrency.
     */
    private class XferQ
    {
        // Inner classes -----------------------------------------------------------------------------------------------

        private class JobListener implements PropertyChangeListener
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                handleJobStatusChange(evt);
            }
        }

        // Data members ------------------------------------------------------------------------------------------------

        private static final int DEFAULT_CONCURRENT_CAP = 3;

        // concurrent capacity
        private int concurrentCap = DEFAULT_CONCURRENT_CAP;

        // our job listener
        private final JobListener jobListener = new JobListener();

        // queued XferJobs
        private final ArrayList<Job> queue = new ArrayList<Job>();


        // Public  -----------------------------------------------------------------------------------------------------

        /**
         * Adds a new job to the end of the queue and marks it as queued.
         *
         * @param  pJob  To be pushed into the queue.
         */
        void add(Job pJob)
        {
            assert queue.indexOf(pJob) == -1;

            LOGGER.debug("Adding transfer job " + pJob.getName() + " to queue");

            queue.add(pJob);

            // The listener is attached before setQueued so that a status change fired by it
            // reaches handleJobStatusChange, which is what calls process(). add itself never calls
            // process().
            pJob.addPropertyChangeListener("status", jobListener);

            // Positions are 1-based: the appended job's position equals the new queue size.
            pJob.setQueued(queue.size());
        }


        /**
         * Gets the current concurrent cap.
         *
         * @return  Concurrent cap
         */
        int getConcurrentCap()
        {
            return concurrentCap;
        }


        /**
         * Removes the specified job from the queue.
         *
         * @param  pJob  To be removed
         *
         * @return  <tt>true</tt> If the job was queued
         *          <tt>false</tt> Otherwise
         */
        boolean remove(Job pJob)
        {
            int index = queue.indexOf(pJob);

            if (index < 0) {
                return false;
            }

            queue.remove(index);

            // The listener is detached first, so the status change made by setDequeued is not
            // handled by this queue.
            pJob.removePropertyChangeListener("status", jobListener);

            pJob.setDequeued();

            // Fix queue positions.

            for (int i = index; i < queue.size(); i++) {
                Job j = queue.get(i);
                j.setPosition(i + 1);
            }

            // Removing a job may free a slot, so the next queued job can start.
            process();

            return true;
        }


        /**
         * Sets the concurrent cap.
         *
         * @param  pConcurrentCap  to be set
         */
        void setConcurrentCap(int pConcurrentCap)
        {
            // Applying a new cap reprocesses the queue at once, starting or stopping jobs to fit
            // it. The value is not range-checked.
            concurrentCap = pConcurrentCap;

            process();
        }


        /**
         * Returns the queue's size.
         *
         * @return  int queue size.
         */
        int size()
        {
            return queue.size();
        }


        // Non-Public  -------------------------------------------------------------------------------------------------

        void changeJobPosition(Job job, int newPosition)
        {
            // newPosition is 1-based and must lie between 1 and the queue size. Anything else
            // makes the insert below throw.
            int index = queue.indexOf(job);

            if (index < 0) {
                return;
            }

            queue.remove(index);
            queue.add(newPosition-1, job);

            for (int i = 0; i < queue.size(); i++) {
                Job j = queue.get(i);
                int position = i+1;

                if (j.getPosition() != position) {
                    j.setPosition(position);
                }
            }

            // Reordering can move a queued job ahead of running ones and swap who holds a slot.
            // Example: cap 1 and [RUNNING A, QUEUED B] with B moved to position 1 starts B and
            // then stops A.
            process();
        }


        /**
         * Only statuses that free a slot or end queue membership trigger work. RUNNING and
         * RETRYING need no action.
         */
        private void handleJobStatusChange(PropertyChangeEvent pEvent)
        {
            Job job = (Job) pEvent.getSource();

            if (queue.indexOf(job) == -1) {
                return;
            }

            switch(job.getStatus()) {
                case RETRYING:
                case RUNNING:

                    break;

                case QUEUED:
                case STOPPED:
                case STOPPING:

                    process();

                    break;

                case SCHEDULED:
                case COMPLETE:
                case ERROR:

                    // remove() also reprocesses the queue, so the slot is refilled.
                    remove(job);

                    break;

                default:

                    assert false: job.getStatus();

                    break;
            }
        }


        /**
         * Walks the queue in order. The first concurrentCap running or retrying jobs keep running,
         * any beyond them are stopped, and queued jobs start while slots remain. Example: cap 2
         * and [RUNNING, RUNNING, RUNNING, QUEUED] stops the third job and leaves the fourth
         * queued. A cap of 0 stops every running job and starts none.
         */
        private void process()
        {
            int active = 0;

            for(int i = 0; i < queue.size(); i++) {
                Job job = queue.get(i);

                switch(job.getStatus()) {
                    case RETRYING:
                    case RUNNING:

                        // active never exceeds concurrentCap here, so equality means every slot is
                        // taken by a job earlier in the queue.
                        if (active == concurrentCap) {
                            job.stop(true);
                        } else {
                            active++;
                        }

                        break;

                    case QUEUED:

                        if (active < concurrentCap) {
                            job.start();

                            active++;
                        }

                        break;

                    case SCHEDULED:
                    case COMPLETE:
                    case ERROR:
                    case STOPPED:
                    case STOPPING:

                        break;

                    default:

                        assert false: job.getStatus();

                        break;
                }
            }
        }
    }

    /**
     * Buffers FaspManager callbacks per job and hands them to handleFileSessionEvent on a
     * javax.swing.Timer. That timer fires on the Swing event thread, which keeps all job
     * bookkeeping on the same thread as the scheduled-job handoff.
     */
    private class ThrottledFileTransferListener implements FileTransferListener
    {
        /**
         * How long (in milliseconds) to wait before processing next batch of accumulated call backs.
         */
        private long mFaspEventProcessingIntervalMs;

        /**
         * This only feeds the dropped-event count that processQueue logs and then resets to zero.
         */
        private volatile int mEventsDropped = 0;

        /**
         * Keep track of events we have queued for each job id and process the queue at regular intervals.
         */
        private HashMap<String, LinkedList<FileSessionEvent>> mJobIdToEventQueue = new HashMap<String, LinkedList<FileSessionEvent>>();

        /**
         * Controls how often we process queued messages
         */
        private javax.swing.Timer mQueueProcessingTimer;

        /**
         * Maximum number of queued events per job before file and progress events are dropped.
         */
        private int mQueueSize;

        /**
         * Create listener that queues call back events.
         */
        public ThrottledFileTransferListener()
        {
            String sInterval = System.getProperty("solrafen.fasp-events.processing-interval-ms");

            mFaspEventProcessingIntervalMs = ConversionUtils.longFromString(sInterval,
                                                                            1000); // Default to proc interval of 1s.

            sInterval = System.getProperty("solrafen.fasp-events.queue-size");

            mQueueSize = ConversionUtils.intFromString(sInterval,
                                                        1000); // Default to a maximum of 1000 queued events.

            LOGGER.debug("Transfer event queue processed every " + mFaspEventProcessingIntervalMs +
                         " ms, with a maximum size of " + mQueueSize + " elements");

            // The interval is cast to int for the Swing timer. The value comes from a system
            // property, with a default of 1000 ms.
            mQueueProcessingTimer = new javax.swing.Timer((int)mFaspEventProcessingIntervalMs,
                                                          new ActionListener(){
                                                              @Override
                                                              public void actionPerformed(ActionEvent pE)
                                                              {
                                                                  // We must catch exceptions from our own code, otherwise they
                                                                  // are thrown out of our action listener method, and we loose
                                                                  // the timer event in the Swing event queue as a result, which
                                                                  // then prevents additional timer events from being
                                                                  // generated.

                                                                  try {
                                                                      processQueue();
                                                                  } catch (Throwable t) {
                                                                      LOGGER.error("Unexpected error processing transfer event queue", t);
                                                                  }
                                                              }
                                                          });

            // Should not be single shot, fires continuously at specified interval.

            mQueueProcessingTimer.start();
        }

        /**
         * FaspManager callback (with session event information).
         *
         * @param  pEvent    Event being reported
         * @param  pSession  File transfer session the event refers to
         */
        public void fileSessionEvent(FileTransferSession.Event pEvent, FileTransferSession pSession)
        {
            assert pEvent   != null;
            assert pSession != null;

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("File session event: " + pEvent +
                             ", session: " + pSession +
                             ", src-count: " + pSession.getSourceFileCount() +
                             ", completed: " + pSession.getCompletedFileCount() +
                             ", source-size-bytes: " + pSession.getSourceSizeBytes() +
                             ", transferred bytes: " + pSession.getTotalTransferredBytes() +
                             ", writen bytes: " + pSession.getTotalWrittenBytes());

                if (pEvent == FileTransferSession.Event.SESSION_START || pEvent == FileTransferSession.Event.SESSION_STOP) {
                    LOGGER.debug("src : " + Arrays.toString(pSession.getSource()));
                }
            }

            // This cast relies on every session coming from the XferSessionFactory installed in
            // the constructor.
            final Xfer xfer = (Xfer) pSession;

            final String jobId = xfer.getJobId();

            // Add message to end of queue for that job.

            synchronized (mJobIdToEventQueue) {
                // Lists are keyed by the transfer's job id. A list is created on the first event
                // for that id and exists until the next processQueue clears the map.
                LinkedList<FileSessionEvent> queue = mJobIdToEventQueue.get(jobId);

                if (queue == null) {
                    queue = new LinkedList<FileSessionEvent>();
                    mJobIdToEventQueue.put(jobId, queue);
                }

                // Once a job has mQueueSize events waiting, only file and progress events are
                // dropped. Session events are still appended, so a list can grow past the limit.
                // Below the limit, a new FILE_START or PROGRESS is dropped when the newest queued
                // event is already a file or progress event.
                if (queue.size() >= mQueueSize) {
                    // Only drop file and progress events; other events are always kept.

                    if (isFileOrProgressEvent(pEvent)) {
                        mEventsDropped++;

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Dropped event (over limit) " + pEvent);
                        }

                        return;
                    }
                } else if (queue.size() > 0 && isSkippableEvent(pEvent) && isFileOrProgressEvent(queue.getLast().getType())) {
                    mEventsDropped++;

                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Dropped event (too recent) " + pEvent);
                    }

                    return;
                }

                // Delete duplicates of a few types of messages that only matter
                // if they are the last message received.

                if (queue.size() > 0 && isFileOrProgressEvent(pEvent) && isSkippableEvent(queue.getLast().getType())) {
                    mEventsDropped++;

                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Dropped stats (superceded) " + queue.getLast().getType());
                    }

                    // This is reached only below the limit, with a new FILE_STOP or FILE_ERROR. It
                    // replaces a pending FILE_START or PROGRESS, because that older event only
                    // mattered while it was the latest one.
                    queue.removeLast();
                }

                FileSessionEvent e = new FileSessionEvent();

                e.setType(pEvent);
                e.setXfer(xfer);
                e.setFileInfo(pSession.getCurrentFileInfo());

                queue.add(e);
            }
        }

        /**
         * Drains every job's queued events once per timer tick. Each job's list is read from
         * newest to oldest. A FILE_START or PROGRESS followed by another file or progress event
         * is dropped, and every other event gets a batch of its own, so each FILE_STOP and
         * FILE_ERROR is handled. Every batch therefore holds exactly one event, which
         * handleFileSessionEvent asserts. Example: [SESSION_START, FILE_START, PROGRESS, FILE_STOP,
         * FILE_STOP, SESSION_STOP] becomes four batches, [SESSION_START], [FILE_STOP], [FILE_STOP]
         * and [SESSION_STOP], in that order.
         */
        private void processQueue()
        {
            if (LOGGER.isTraceEnabled() && System.currentTimeMillis() > mTickTimerReport) {
                LOGGER.trace("Processing transfer event queue .. ");

                mTickTimerReport = System.currentTimeMillis() + TICK_TIMER_REPORT_PERIOD;
            }

            if (mEventsDropped > 0) {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug(mEventsDropped + " events dropped");
                }

                mEventsDropped = 0;
            }

            // Copy list of events to process for later processing outside of sync block to avoid risk of
            // deadlocking if queue is held when call handleFileSessionEvent.

            LinkedList<String> jobIds = new LinkedList<String>();
            LinkedList<LinkedList<FileSessionEvent>> eventLists = new LinkedList<LinkedList<FileSessionEvent>>();

            synchronized (mJobIdToEventQueue) {
                Set<String> keys = mJobIdToEventQueue.keySet();

                for (String jobId : keys) {
                    LinkedList<FileSessionEvent> queue = mJobIdToEventQueue.get(jobId);

                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(queue.size() + " queued management messages for " + jobId);
                    }

                    LinkedList<FileSessionEvent> batch = new LinkedList<FileSessionEvent>();

                    while (queue.size() > 0) {
                        // Walking backwards means the first event seen in a file or progress run
                        // is the newest. Older starts and progress events in it are skipped by the
                        // continue.
                        FileSessionEvent event = queue.removeLast();

                        if (batch.size() > 0) {
                            if (isFileOrProgressEvent(batch.getFirst().getType()) && isSkippableEvent(event.getType())) {
                                continue;
                            } else {
                                // addFirst while walking backwards restores oldest-first order
                                // within one job. Batches of different jobs end up in the reverse
                                // of the map's iteration order, so they are not in arrival order
                                // relative to each other.
                                jobIds.addFirst(jobId);
                                eventLists.addFirst(batch);

                                batch = new LinkedList<FileSessionEvent>();
                                batch.addFirst(event);
                            }
                        } else {
                            batch.addFirst(event);
                        }
                    }

                    if (batch.size() > 0) {
                        jobIds.addFirst(jobId);
                        eventLists.addFirst(batch);
                    }
                }

                // Clearing inside the lock discards the now-empty per-job lists. The next callback
                // for a job starts a fresh list.
                mJobIdToEventQueue.clear();
            }

            // The handlers run outside the lock. This lets fileSessionEvent keep queueing from the
            // transfer thread while listeners and job updates run here on the Swing thread. One
            // failing event is logged and does not stop the remaining ones.
            while (jobIds.size() > 0) {
                try {
                    handleFileSessionEvent(jobIds.removeFirst(), eventLists.removeFirst());
                } catch (Throwable t) {
                    LOGGER.error("Unexpected error processing transfer event", t);
                }
            }
        }
    }

    private static boolean isFileOrProgressEvent(FileTransferSession.Event pEvent)
    {
        return pEvent == FileTransferSession.Event.FILE_ERROR ||
                pEvent == FileTransferSession.Event.FILE_START ||
                pEvent == FileTransferSession.Event.FILE_STOP ||
                pEvent == FileTransferSession.Event.PROGRESS;
    }

    private static boolean isSkippableEvent(FileTransferSession.Event pEvent)
    {
        return pEvent == FileTransferSession.Event.FILE_START || pEvent == FileTransferSession.Event.PROGRESS;
    }

    private class JobListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            handleJobStatusChanged(evt);
        }
    }

    private class OrderListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            handleOrderScheduleChanged(evt);
        }
    }

    // Data members ----------------------------------------------------------------------------------------

    // File download queue
    private final XferQ downQ = new XferQ();

    // File transfer manager
    private final FaspManager faspManager;

    // job uuid to XferJob hash-map
    private final Map<String, Job> idToJobHash = new HashMap<String, Job>();

    private final JobListener jobListener = new JobListener();

    // job uuid to TimerTask hash-map
    private final Map<String, TimerTask> jobToTimerHash = new HashMap<String, TimerTask>();

    private final EventListenerList listenerList = new EventListenerList();

    private final Mailer mailer;

    private final OrderListener orderListener = new OrderListener();

    private final PeerManager peerManager;

    private final LinkedList<String> pendingRemovedList = new LinkedList<String>();

    // File transfer scheduler
    private final Timer scheduledTaskTimer = new Timer("scheduled-transfer-timer");

    // Path to peristence file, for loading and saving job orders
    private String scheduledXfersFilePath = Environment.getUserSchedXfersFilePath();

    // global template list
    private final TemplateList templateList;

    // File upload queue
    private final XferQ upQ = new XferQ();

    /**
     * Next time the trace line in processQueue may be logged. It is advanced by
     * TICK_TIMER_REPORT_PERIOD, which defaults to 10000 ms.
     */
    private long mTickTimerReport = 0;

    // Constructor/destructors -------------------------------------------------------------------------------------------------------

    public static int getMaxMyJobs()
    {
        return sMaxMyJobs;
    }

    public static int getMaxOthersJobs()
    {
        return sMaxOthersJobs;
    }

    public static void setMaxMyJobs(int pMaxMyJobs)
    {
        sMaxMyJobs = pMaxMyJobs;
    }
    public static void setMaxOthersJobs(int pMaxOthersJobs)
    {
        sMaxOthersJobs = pMaxOthersJobs;
    }

    /**
     * The management port is made public only if listening is enabled and the port file directory
     * is writable.
     */
    XferManager(PeerManager pPeerManager, TemplateList pTemplateList, boolean pListenEnabled, Mailer pMailer)
        throws FaspManagerException
    {
        peerManager = pPeerManager;
        templateList = pTemplateList;
        mailer = pMailer;
        faspManager = new FaspManager();

        // Determine whether or not we can write to the port file dir.
        // The management port is only made public if listening is enabled and we can.

        boolean portFileDirWritable = FileUtils.canWrite(Environment.getPortFileDirPath());

        LOGGER.trace("XferManager - portFileDirWritable: " + portFileDirWritable + ", listenEnabled: " + pListenEnabled);

        if (pListenEnabled && !portFileDirWritable) {
            LOGGER.warn("Unable to monitor remote transfers because port file cannot be written: " + Environment.getPortFileDirPath());
        }

        faspManager.setManagementPortPublic(pListenEnabled && portFileDirWritable);

        // The factory and the throttled listener are installed before init(). fileSessionEvent
        // depends on sessions being created by this factory.
        faspManager.setSessionFactory(new XferSessionFactory());

        faspManager.addListener( new ThrottledFileTransferListener() );

        solrafen.faspmanager.Environment.setFileInfoLimit(1000);

        faspManager.init();
    }

    public XferManager(PeerManager pPeerManager, TemplateList pTemplateList, Mailer pMailer)
        throws FaspManagerException
    {
        this(pPeerManager, pTemplateList, true, pMailer);
    }

    // Public ------------------------------------------------------------------------------------------------------------------------

    /**
     * Adds a validated HotFolderJob for management by this manager.
     * 
     * @param job to be added.
     * @return  <tt>true</tt> If the job was added.
     *          <tt>false</tt> Otherwise.
     */
    public boolean addHotFolderJob(HotFolderJob job)
    {
        if (job != null && job.validate()) {
            idToJobHash.put(job.getId(), job);
            fireJobAdded(job);
            return true;
        }
        LOGGER.error("Invalid HotFolderJob not added: " + job);
        return false;
    }

    /**
     * Adds a job to the appropriate queue.
     * 
     * @param job to be added to the appropriate queue.
     */
    private void addJobToQueue(Job job)
    {
        if (job.isUpload()) {
            upQ.add(job);
        } else {
            downQ.add(job);
        }
    }

    /**
     * Adds a XferManagerListener to the list.
     * 
     * @param    l {@link XferManagerListener} to be added
     */
    public void addXferManagerListener(XferManagerListener l)
    {
        listenerList.add(XferManagerListener.class, l);
    }

    /**
     * Adds a XferSessionEventListener to the list.
     * 
     * @param    l {@link XferSessionEventListener} to be added
     */
    public void addXferSessionEventListener(XferSessionEventListener l)
    {
        listenerList.add(XferSessionEventListener.class, l);
    }

    public void changeJobPosition(Job job, int index)
    {
        if (idToJobHash.get(job.getId()) == null) {
            return;
        }

        if (job.isUpload()) {
            upQ.changeJobPosition(job, index);
        } else {
            downQ.changeJobPosition(job, index);
        }
    }

    private void fireFileSessionEvent(Job pJob)
    {
        if (pJob == null) {
            return;
        }

        XferManagerEvent e = new XferManagerEvent(this, pJob);

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == XferSessionEventListener.class) {
                ((XferSessionEventListener) listeners[i+1]).xferStatusChanged(e);
            }
        }
    }

    /**
     * Notifies component listeners that a new job has been added, then removes the oldest finished job
     * of a kind if the limit of jobs of that kind is exceeded.
     * 
     */
    private void fireJobAdded(Job job)
    {
        // Notifies listeners, then keeps the manager's job count within sMaxMyJobs and
        // sMaxOthersJobs. The count includes the job just added.
        XferManagerEvent e = new XferManagerEvent(this, job);

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == XferManagerListener.class) {
                ((XferManagerListener) listeners[i+1]).xferManagerJobAdded(e);
            }
        }

        // Only finished jobs are candidates, and the oldest is the one with the earliest start
        // time. Jobs that are neither MyXferJob nor NotMyXferJob are not counted.
        Job myOldestJob = null;
        Job othersOldestJob = null;
        int myJobs = 0;
        int othersJobs = 0;

        for (Job curJob : idToJobHash.values()) {
            if (curJob instanceof MyXferJob) {
                myJobs++;
                if (curJob.isFinished()) {
                    if ( myOldestJob == null || curJob.getStartTimeMs() < myOldestJob.getStartTimeMs()) {
                        myOldestJob = curJob;
                    }
                }

            } else if (curJob instanceof NotMyXferJob){
                othersJobs++;
                if (curJob.isFinished()) {
                    if (othersOldestJob == null || curJob.getStartTimeMs() < othersOldestJob.getStartTimeMs()) {
                        othersOldestJob = curJob;
                    }
                }
            }
        }

        // At most one job of each kind is removed per call. If none has finished, the count stays
        // above the limit.
        if (myJobs > getMaxMyJobs() && myOldestJob != null) {
            removeJob(myOldestJob);
        }
        if (othersJobs > getMaxOthersJobs() && othersOldestJob != null) {
            removeJob(othersOldestJob);
        }
    }

    /**
     * Notifies component listeners that the designated job has been removed.
     * 
     * @param    job self-explanatory
     */
    private void fireJobRemoved(Job job)
    {
        XferManagerEvent e = new XferManagerEvent(this, job);

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == XferManagerListener.class) {
                ((XferManagerListener) listeners[i+1]).xferManagerJobRemoved(e);
            }
        }
    }

    /**
     * Returns the download queue size. This not only includes queued downloads but
     * running ones as well.
     * 
     * @return  download queue size.
     */
    public int getDownQSize()
    {
        return downQ.size();
    }

    /**
     * Returns the active {@link FaspManager}.
     * 
     * @return  the active {@link FaspManager}.
     */
    public FaspManager getFaspManager()
    {
        return faspManager;
    }

    /**
     * Returns a Collection of the current {@link Job}s.
     * 
     * @return   a Collection of the current {@link Job}s.
     */
    public Collection<Job> getJobs()
    {
        // This is the map's live values view. It changes as jobs are added or removed, including
        // through the pruning in fireJobAdded.
        return idToJobHash.values();
    }

    /**
     * Returns the upload queue size. This not only includes queued uploads but
     * running ones as well.
     * 
     * @return  upload queue size.
     */
    public int getUpQSize()
    {
        return upQ.size();
    }

    /**
     * Applies one batched event to its job. Events for unknown ids create a job only on
     * SESSION_START, and any other event for an unknown id is ignored.
     */
    private void handleFileSessionEvent(String pJobId, LinkedList<FileSessionEvent> pEvents)
    {
        assert pJobId != null;
        // processQueue builds single-event batches, so the size check below only matters if that
        // batching changes.
        assert pEvents.size() == 1;

        final FileSessionEvent last = pEvents.getLast();

        final Xfer xfer                      = last.getXfer();
        final FileTransferSession.Event type = last.getType();

        assert xfer != null;
        assert type != null;

        if ( LOGGER.isTraceEnabled() ) {
            StringBuilder sb = new StringBuilder("Handling events: ");

            for (FileSessionEvent event : pEvents) {
                sb.append(event.getType()).append(" ");
            }

            sb.append("| job: ").append(pJobId);

            LOGGER.trace(sb.toString());
        }

        if (pEvents.size() > 1) {
            assert isFileOrProgressEvent(type);
        }

        Job job = idToJobHash.get(pJobId);

        boolean jobAdded = false;

        if (job == null) {
            // new job

            assert xfer.getCookie() != null;

            // Hot folder sessions are grouped under the job id carried in the cookie rather than
            // under the session's own job id. This way many sessions map to one job.
            if (xfer.getCookie().startsWith(SOLRAFEN_HOTFOLDER_COOKIE_PREFIX)) {
                // handle hot folders.

                assert xfer.getXferCookie().jobId != null;

                String cookieJobId = xfer.getXferCookie().jobId;

                job = idToJobHash.get(cookieJobId);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Hot folder job: " + job);
                }

                if (job == null) {
                    // Do we have this job waiting for pending removal?

                    int index = pendingRemovedList.indexOf(cookieJobId);

                    // The hot folder was removed while still running. Its first later event clears
                    // the pending entry and is dropped, so the folder is not recreated as a
                    // NotMyHotFolderJob.
                    if (index >= 0) {
                        // Ignore.

                        processPendingRemoved(cookieJobId);

                        LOGGER.debug("Ignoring event for cancelled hot folder: " + xfer.toString());

                        return;
                    }

                    if (type != FileTransferSession.Event.SESSION_START) {
                        return;
                    }

                    job = new NotMyHotFolderJob(cookieJobId, getFaspManager(), xfer.isUpload());

                    idToJobHash.put(cookieJobId, job);

                    jobAdded = true;
                }

            } else {
                // not a hotfolder.

                if (type != FileTransferSession.Event.SESSION_START) {
                    LOGGER.debug("Ignoring event: " + xfer.toString());

                    return;
                }

                // Watch folder cookies carry the watch folder name in their fourth colon-separated field.

                String wfName = null;

                // For example, a cookie split on ":" into four or more fields names the job after
                // the fourth field. A cookie with fewer fields leaves the default name.
                if (xfer.getCookie().startsWith(SOLRAFEN_WATCHFOLDER_COOKIE_PREFIX)) {
                    String[] splits = xfer.getCookie().split(":");

                    if (splits.length > 3){
                        wfName = splits[3];
                    }
                }

                job = new NotMyXferJob(xfer.getJobId(), faspManager, xfer.isUpload());

                if (wfName != null){
                    job.setName(wfName);
                }

                idToJobHash.put(job.getId(), job);

                jobAdded = true;
            }
        }

        // At this point job is always assigned, returned from or exiting this method, or an exception is thrown

        if (type == FileTransferSession.Event.SESSION_START) {
            // handleNewXfer runs before handleUpdateXfer so that the update is applied to a job
            // that already knows this session.
            job.handleNewXfer(xfer);
        }

        // CONNECTING events never reach handleUpdateXfer. They still trigger the session-event
        // notification below.
        if (type != FileTransferSession.Event.CONNECTING) {
            job.handleUpdateXfer(pEvents);
        }

        // Listeners are told about a new job only after its first session and update are applied,
        // so they see a populated job.
        if (jobAdded) {
            jobAdded = false;
            fireJobAdded(job);
        }

        // A job parked in pendingRemovedList by removeJob leaves the map only when its session
        // ends. For jobs that are not pending this is a no-op.
        if (type == FileTransferSession.Event.SESSION_ERROR || type == FileTransferSession.Event.SESSION_STOP) {
            processPendingRemoved(job.getId());
        }

        fireFileSessionEvent(job);
    }

    private void handleJobStatusChanged(PropertyChangeEvent pEvent)
    {
        MyXferJob job = (MyXferJob) pEvent.getSource();

        // A scheduled job that finishes or fails moves its start date on by one period and is
        // rearmed. A job that is no longer in the map is not rescheduled.
        if (job.isScheduled() && idToJobHash.containsKey(job.getId()) && (job.getStatus() == Job.Status.ERROR || job.getStatus() == Job.Status.COMPLETE)) {
            job.getOrder().getSchedule().resetStartDateToPeriod();

            scheduleJob(job);
        }
    }

    /**
     * Maps the changed order back to its MyXferJob by a linear scan. An order no longer scheduled
     * disarms its job (a job waiting for its time stops); a scheduled order rearms a job that is
     * waiting or stopped.
     */
    private void handleOrderScheduleChanged(PropertyChangeEvent pEvent)
    {
        MyXferJob job = null;

        for (Job j : idToJobHash.values()) {
            if ((j instanceof MyXferJob) && ((MyXferJob) j).getOrder() == pEvent.getSource()) {
                job = (MyXferJob) j;
                break;
            }
        }

        if (!job.getOrder().isScheduled()) {
            job.setScheduled(false);
            job.getOrder().generateCookie();
            if (job.getStatus() == Job.Status.SCHEDULED) {
                stopJob(job);
            }
        } else if (job.getStatus() == Job.Status.SCHEDULED || job.getStatus() == Job.Status.STOPPED) {
            job.setScheduled(true);
            scheduleJob(job);
        }
    }

    /**
     * The timer entry is removed before queueing so that resumeJob or stopJob does not cancel a
     * task that has already fired.
     */
    private void handleScheduledJobTimer(final MyXferJob pJob)
    {
        stopScheduledJobTimer(pJob);

        addJobToQueue(pJob);

        // A schedule with no further start time becomes a one-off job once it has been queued.
        if (pJob.getOrder().getSchedule().getNextStartTime() == null) {
            pJob.setScheduled(false);
        }
    }

    /**
     * Loads and then submits job orders from the specified file.
     * 
     * @return Collection of XferJobOrders
     * @throws IOException file access problem
     * @throws ClassNotFoundException class loading problem
     * 
     * @see #loadJobOrders()
     * @see #submitJobOrders(Collection)
     */
    public Collection<XferJobOrder> loadAndSubmitJobOrders() throws ClassNotFoundException, IOException, LoadJobOrderException
    {
        // Holds the XferJobOrders we retrieved from our the persisted state file.

        Collection<XferJobOrder> orders = loadJobOrders();

        submitJobOrders(orders);

        return orders;
    }

    /**
     * Reads one object and reattaches it to live peers, storage, keys and templates. A null object
     * is skipped, and only the exact XferJobOrder class is accepted, not subclasses.
     */
    private XferJobOrder loadHelper(ObjectInputStream pInputStream) throws IOException, ClassNotFoundException, LoadJobOrderException
    {
        // Read the next object; only XferJobOrder objects are accepted.

        Object obj = pInputStream.readObject();

        if (obj == null) {
            LOGGER.warn("readObject() returned null");

            return null;
        }

        if (obj.getClass() != XferJobOrder.class) {
            throw new ClassNotFoundException("Unexpected object type " + obj.getClass());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("readObject(): " + obj.getClass().toString() + " " + obj.hashCode());
        }

        XferJobOrder order = (XferJobOrder) obj;

        Peer clientPeer = peerManager.getPeerByUuid(order.getClientPeerUuid());
        Peer serverPeer = peerManager.getPeerByUuid(order.getServerPeerUuid());

        // At least one peer must still exist. The missing side, if any, becomes
        // Peer.UNSAVED_LOCAL_PEER.
        if (clientPeer == null && serverPeer == null) {
            throw new LoadJobOrderException("Connection not found for scheduled transfer \"" + order.getName() + "\"");
        }

        order.setClientPeer(clientPeer == null ? Peer.UNSAVED_LOCAL_PEER : clientPeer);
        order.setServerPeer(serverPeer == null ? Peer.UNSAVED_LOCAL_PEER : serverPeer);

        // For restoring server information when dealing with cloud-based connections.

        CloudTransferLocation cloudLoc = null;

        if (order.getSource() instanceof CloudTransferLocation) {
            cloudLoc = (CloudTransferLocation) order.getSource();
        } else if (order.getDestination() instanceof CloudTransferLocation) {
            cloudLoc = (CloudTransferLocation) order.getDestination();
        }

        if (cloudLoc != null) {
            // Cloud storage is always taken from the server peer, whichever of source or
            // destination is the cloud location.
            Storage storage = serverPeer == null ? null : serverPeer.getStorage();

            if (storage == null || !(storage instanceof CloudStorage)) {
                // We expect the cloud storage information to have been saved as part of the connection deserialization.
                // If we don't find it, then something is very wrong.

                throw new LoadJobOrderException("Missing storage information for scheduled " + "transfer \"" + order.getName() + "\"");
            }

            cloudLoc.setStorage((CloudStorage) storage);
        }

        // Replace token authentication private keys that no longer exist with the one found in the product's var directory.
        RemoteFileTransferLocation server = null;

        if (order.getSource() instanceof RemoteFileTransferLocation) {
            server = (RemoteFileTransferLocation) order.getSource();
        } else if (order.getDestination() instanceof RemoteFileTransferLocation) {
            server = (RemoteFileTransferLocation) order.getDestination();
        }

        // I may or may not have a server.

        if (server != null) {
            // The list holds the primary identity first, followed by the additional ones. The same
            // layout is written back below when a key has been replaced.
            List<String> identities = new ArrayList<String>();

            if (server.getIdentity() != null) {
                identities.add(server.getIdentity());
            }

            for (String s : server.getIdentities()) {
                if (s != null) {
                    identities.add(s);
                }
            }

            boolean mod = false;

            for (int i = 0; i < identities.size(); i++) {
                String s = identities.get(i);

                // We are looking for token authentication private keys.

                if (s.contains("solrafen_tokenauth_id_")) {
                    File f = new File(s);

                    // Example: a missing "/somewhere/solrafen_tokenauth_id_x" is looked for as
                    // "<product dir>/var/solrafen_tokenauth_id_x", keeping only its file name.
                    if ( !f.exists() ) {
                        // Get the product dir/var directory. Append the basename.

                        String ns = FileUtils.unixPathFromParts(new String[] {Environment.getProductDirPath(), "var", f.getName()});

                        f = new File(ns);

                        if (f.exists()) {
                            // Replace the key with what exists.

                            identities.set(i, ns);

                            mod = true;

                            LOGGER.info("For [" + order.getName() + "], private key [" + s + "] did not exist anymore and was replaced by key [" + ns + "]");
                        } else {
                            LOGGER.warn("For [" + order.getName() + "], private key [" + s + "] did not exist anymore and replacement key [" + ns + "] was not found");
                        }
                    }
                }
            }

            if (mod) {
                // Reconstitute the server with all the (possibly modified) identities.
                //
                // identity = identities[0]
                // rest of identities = identities[1..]

                server.setIdentity(identities.get(0));

                if (identities.size() > 1) {
                    server.setIdentities(identities.subList(1, identities.size()).toArray(new String[identities.size() - 1]));
                }
            }
        }

        Template template = templateList.get(order.getMailTemplateName(), order.isMailTemplateShared());

        // An unknown mail template name falls back to the default template rather than failing the
        // load.
        if (template == null) {
            LOGGER.error("Error loading scheduled transfer: Template \"" + order.getMailTemplateName() + "\" not found. Using default template.");

            template = templateList.getDefaultTemplate();
        }

        order.setMailTemplate(template);

        return order;
    }

    /**
     * Attempts to load XferJobOrder objects from the scheduledXfersFilePath.
     * 
     * @return  collection of restored XferJobOrders
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws LoadJobOrderException 
     * 
     * @see #saveXferJobOrders()
     * @see #loadAndSubmitJobOrders()
     */
    public Collection<XferJobOrder> loadJobOrders() throws IOException, ClassNotFoundException, LoadJobOrderException
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading XferJobOrders...");
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        Collection<XferJobOrder> orders = new LinkedList<XferJobOrder>();

        try {
            // The stream is read until EOFException. A missing or empty file yields an empty collection,
            // while any other read error or a single unloadable order aborts the whole load.
            fis = new FileInputStream(scheduledXfersFilePath);
            ois = new ObjectInputStream(fis);

            while (true) {
                try {
                    XferJobOrder order = loadHelper(ois);

                    if (order != null) {
                        orders.add(order);
                    }
                } catch (EOFException eof) {
                    break;
                }
            }
        } catch (FileNotFoundException | EOFException fnf) {
            LOGGER.warn(fnf.getLocalizedMessage());
        } finally {
            IOUtils.closeQuietly(ois);
            IOUtils.closeQuietly(fis);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loaded " + orders.size() + " XferJobOrders");
        }

        return orders;
    }

    /**
     * A no-op unless the id was parked by removeJob, so ordinary session ends keep their jobs.
     */
    private void processPendingRemoved(String pJobId)
    {
        int index = pendingRemovedList.indexOf(pJobId);

        if (index >= 0) {
            pendingRemovedList.remove(index);
            idToJobHash.remove(pJobId);
        }
    }

    /**
     * Removes a job from the manager. If it is queued then removes it from the appropriate queue.
     * Stops if it is running. Also issues JobRemoved events.
     * 
     * @param  pJob to be removed.
     */
    public void removeJob(Job pJob)
    {
        // Removes listeners first so the stop below does not trigger rescheduling through
        // handleJobStatusChanged.
        if (idToJobHash.get(pJob.getId()) == null) {
            return;
        }

        // Remove our event handlers for MyXferJob's.

        if (pJob instanceof MyXferJob) {
            ((MyXferJob) pJob).getOrder().removePropertyChangeListener("schedule", orderListener);
            pJob.removePropertyChangeListener("status", jobListener);
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Stop job: " + pJob.getId() + ", status: " + pJob.getStatus());
        }

        stopJob(pJob);

        if (pJob.isUpload()) {
            upQ.remove(pJob);
        } else {
            downQ.remove(pJob);
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Removing job: " + pJob.getId() + ", status: " + pJob.getStatus());
        }

        // The status is read after stopJob. A job still winding down stays in idToJobHash until
        // its SESSION_STOP or SESSION_ERROR event. Anything else leaves the map immediately.
        switch(pJob.getStatus()) {
            case STOPPING:
            case RETRYING:
            case RUNNING:

                pendingRemovedList.add(pJob.getId());

                break;

            case SCHEDULED:
            case COMPLETE:
            case ERROR:
            case QUEUED:
            case STOPPED:

                idToJobHash.remove(pJob.getId());

                // A stopped hot folder can still emit events for its cookie id. The pending entry
                // makes handleFileSessionEvent drop the next one instead of recreating the job.
                if (pJob instanceof MyHotFolderJob && pJob.getStatus() == Job.Status.STOPPED) {
                    // We have to wait for this out-of-band of stopJob because all this is asynchronous.

                    pendingRemovedList.add(pJob.getId());
                }

                break;

            default:

                assert false: pJob.getStatus();

                break;
        }

        fireJobRemoved(pJob);
    }

    /**
     * Removes an XferManagerListener from the list
     * 
     * @param    l {@link XferManagerListener} to be removed
     */
    public void removeXferManagerListener(XferManagerListener l)
    {
        listenerList.remove(XferManagerListener.class, l);
    }

    /**
     * Removes a XferSessionEventListener from the list.
     * 
     * @param    l {@link XferSessionEventListener} to be removed
     */
    public void removeXferSessionEventListener(XferSessionEventListener l)
    {
        listenerList.remove(XferSessionEventListener.class, l);
    }

    /**
     * Does nothing for jobs not in the map and for NotMyXferJob. Hot folder jobs are started
     * directly without any queue.
     */
    public void resumeJob(Job pJob)
    {
        if (idToJobHash.get(pJob.getId()) == null) {
            return;
        }

        // NotMyXferJobs are created for transfers started elsewhere and cannot be started from here,
        // so attempts to resume them are ignored.

        if (pJob instanceof NotMyXferJob) {
            return;
        }

        if (pJob instanceof MyHotFolderJob) {
            pJob.start();

            return;
        }

        switch(pJob.getStatus()) {
            case QUEUED:
            case STOPPING:
            case RETRYING:
            case RUNNING:

                break;

            case SCHEDULED:

                stopScheduledJobTimer(pJob);

                addJobToQueue(pJob);

                break;

            case COMPLETE:
            case ERROR:

                addJobToQueue(pJob);

                break;

            case STOPPED:

                if (pJob.isScheduled()) {
                    scheduleJob((MyXferJob) pJob);

                    break;
                }

                // A job still holding its queue slot only needs its status set back to QUEUED. A
                // position of Integer.MAX_VALUE is treated as not being in a queue, so such a job
                // is appended.
                if (pJob.getPosition() == Integer.MAX_VALUE) {
                    addJobToQueue(pJob);
                } else {
                    pJob.setStatus(Job.Status.QUEUED);
                }

                break;

            default:

               assert false: pJob.getStatus();

               break;
        }
    }

    /**
     * Resumes the specified jobs one by one.
     * 
     * @param  pJobs to be resumed.
     */
    public void resumeJobs(Job[] pJobs)
    {
        if (pJobs == null) {
            return;
        }

        for (Job job : pJobs) {
            resumeJob(job);
        }
    }

    /**
     * Call this to save all scheduled XferJob orders in our collection into the transfers file.
     * @throws IOException file access problem
     * 
     * @see #loadJobOrders()
     * @see #loadAndSubmitJobOrders()
     */
    public void saveXferJobOrders() throws IOException
    {
        Collection<XferJobOrder> orders = new LinkedList<XferJobOrder>();

        // Create a collection that includes only scheduled jobs

        for (Job job : idToJobHash.values()) {
            // Only save MyXferJob's.

            if (job instanceof MyXferJob && ((MyXferJob) job).getOrder().isScheduled()) {
                orders.add(((MyXferJob) job).getOrder());
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Saving " + orders.size() + " xfer job orders..");
        }

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // Overwrites the file with only the scheduled MyXferJob orders. With none, an empty
            // stream is written, which later loads as no orders.
            fos = new FileOutputStream(scheduledXfersFilePath);
            oos = new ObjectOutputStream(fos);

            for (XferJobOrder order : orders) {
                oos.writeObject(order);
            }
        } catch (IOException ioe) {
            LOGGER.error(ioe.getLocalizedMessage(), ioe);

            throw ioe;
        } finally {
            IOUtils.closeQuietly(oos);
            IOUtils.closeQuietly(fos);
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Xfer job orders saved.");
        }
    }

    /**
     * Arms a timer for the order's next start time, or clears the scheduled flag when there is
     * none. A new cookie is generated on every call, including when the timer is left as it is.
     */
    private void scheduleJob(MyXferJob pJob)
    {
        pJob.getOrder().generateCookie();

        Date startTime = pJob.getOrder().getSchedule().getNextStartTime();

        TimerTask existingTimerTask = jobToTimerHash.get(pJob.getId());

        // An existing timer for the same start time is kept, so repeated schedule notifications do
        // not cancel and recreate it.
        if (existingTimerTask != null && startTime != null && existingTimerTask.scheduledExecutionTime() == startTime.getTime()) {
            return;
        }

        // Could potentially be a rescheduling.

        stopScheduledJobTimer(pJob);

        if (startTime == null) {
            pJob.setScheduled(false);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Scheduled transfer " + pJob.getOrder().getName() + " has ended");
            }

            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(jobToTimerHash.size() + " scheduled transfers | Scheduling " + pJob.getOrder().getName() + " for " + DEBUG_DATE_FORMAT.format(startTime) + ". Files: " + pJob.getSourceFilesString());
        }

        // Setting SCHEDULED also makes the job's queue drop it, via XferQ.handleJobStatusChange.
        pJob.setStatus(Job.Status.SCHEDULED);

        final MyXferJob job = pJob;

        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Timer tasks run on the scheduled-transfer-timer thread. Queueing is handed to
                // the Swing thread, where the rest of the job state is changed.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleScheduledJobTimer(job);
                    }
                });
            }
        };

        jobToTimerHash.put(pJob.getId(), timerTask);

        scheduledTaskTimer.schedule(timerTask, startTime);
    }

    /**
     * Sets the concurrent download cap. If the number is decreased, running downloads beyond the
     * new cap are stopped.
     * 
     * @param  newCap new concurrent cap value.
     */
    public void setConcurrentDownCap(int newCap)
    {
        if (newCap != downQ.getConcurrentCap()) {
            downQ.setConcurrentCap(newCap);
        }
    }

    /**
     * Sets the concurrent upload cap. If the number is decreased, running uploads beyond the
     * new cap are stopped.
     * 
     * @param  newCap new concurrent cap value.
     */
    public void setConcurrentUpCap(int newCap)
    {
        if (newCap != upQ.getConcurrentCap()) {
            upQ.setConcurrentCap(newCap);
        }
    }

    /**
     * Sets the absolute path to use for Fasp1 downloads.
     * 
     * @param  fasp1ScpPath Absolute path to use for Fasp1 downloads
     */
    public void setFasp1ScpPath(String fasp1ScpPath)
    {
        // These paths are process-wide FaspManager settings, expected to change only while both
        // queues are empty.
        assert downQ.size() == 0 && upQ.size() == 0;

        solrafen.faspmanager.Environment.setFasp1ScpPath(fasp1ScpPath);
    }

    /**
     * Sets the absolute path to use for Fasp1 authentications.
     * 
     * @param  fasp1SshPath Absolute path to use for Fasp1 authentications
     */
    public void setFasp1SshPath(String fasp1SshPath)
    {
        assert downQ.size() == 0 && upQ.size() == 0;

        solrafen.faspmanager.Environment.setFasp1SshPath(fasp1SshPath);
    }

    /**
     * Sets the absolute path to use for Fasp2 downloads.
     * 
     * @param  fasp2ScpPath Absolute path to use for Fasp2 downloads
     */
    public void setFasp2ScpPath(String fasp2ScpPath)
    {
        assert downQ.size() == 0 && upQ.size() == 0;

        solrafen.faspmanager.Environment.setFasp2ScpPath(fasp2ScpPath);
    }

    /**
     * Sets the path to the file where saved XferJobs will be restored from/to.
     * 
     * @param pScheduledXfersFilePath to be set
     */
    public void setScheduledXfersFilePath(String pScheduledXfersFilePath)
    {
        scheduledXfersFilePath = pScheduledXfersFilePath;
    }

    public void stopJob(Job pJob)
    {
        if (idToJobHash.get(pJob.getId()) == null) {
            return;
        }

        stopScheduledJobTimer(pJob);

        pJob.stop(false);
    }

    /**
     * Stop the specified jobs. The jobs will not be requeued.
     * 
     * @param  pJobs to be stopped
     */
    public void stopJobs(Job[] pJobs)
    {
        if (pJobs == null) {
            return;
        }

        // indicate that jobs should not be requeued

        for (Job job : pJobs) {
            // Every job is marked before any is stopped, because stopping one changes its status
            // and can trigger queue processing while the others are still unmarked.
            job.noRequeue();
        }

        // stop

        for (Job job : pJobs) {
            stopJob(job);
        }
    }

    private void stopScheduledJobTimer(Job pJob)
    {
        TimerTask timerTask = jobToTimerHash.remove(pJob.getId());

        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    /**
     * Submits a new job order. This creates a Job object and either schedules it or adds it to
     * the appropriate queue.
     * 
     * @param  order to be submitted
     * @return new Job
     */
    public Job submitJobOrder(XferJobOrder order)
    {
        // The job is put in the map before it is scheduled or queued, because the status and
        // schedule handlers ignore jobs that are not in idToJobHash.
        order.addPropertyChangeListener("schedule", orderListener);

        MyXferJob job = new MyXferJob(order, faspManager, mailer);

        job.addPropertyChangeListener("status", jobListener);

        idToJobHash.put(job.getId(), job);

        if (job.isScheduled()) {
            scheduleJob(job);
        } else {
            addJobToQueue(job);
        }

        fireJobAdded(job);

        return job;
    }

    /**
     * Submits job orders immediately, one by one.
     * 
     * @param  orders Collection of XferJobOrder objects to submit
     * @return Collection of all current Jobs
     */
    public Collection<Job> submitJobOrders(Collection<XferJobOrder> orders)
    {
        for (XferJobOrder order : orders) {
            submitJobOrder(order);
        }

        return getJobs();
    }

    /**
     * Submits job orders immediately.
     * 
     * @param   orders XferJobOrder objects to submit
     * @return  Collection of all current Jobs
     * 
     * @see  #submitJobOrders(Collection)
     */
    public Collection<Job> submitJobOrders(XferJobOrder[] orders)
    {
        return submitJobOrders(Arrays.asList(orders));
    }

    // INNER CLASSES ------------------------------------------------------------------------------

    /**
     * Listener for XferManagerEvent
     */
    public interface XferManagerListener extends EventListener
    {
        // METHODS --------------------------------------------------------------------------------------------------------------------

        /**
         * A new job was added.
         */
        public void xferManagerJobAdded(XferManagerEvent e);

        /**
         * A job has been removed from being managed.
         * 
         * @param  e XferManagerEvent
         */
        public void xferManagerJobRemoved(XferManagerEvent e);
    }

    /**
     * Event created by XferManager.
     */
    public class XferManagerEvent extends EventObject
    {
        // DATA MEMBERS ---------------------------------------------------------------------------------------------------------------
       
        // associated job
        private final Job job;
       
        // CONSTRUCTORS ---------------------------------------------------------------------------------------------------------------
        
        public XferManagerEvent(XferManager source, Job job)
        {
            super(source);
       
            this.job = job;
        }
       
        // METHODS --------------------------------------------------------------------------------------------------------------------
        
        public Job getJob()
        {
            return job;
        }
    }

    /**
     * Listener for XferSessionEvents
     */
    public interface XferSessionEventListener extends EventListener
    {
        void xferStatusChanged(XferManagerEvent e);
    }

    public class LoadJobOrderException extends Exception
    {
        public LoadJobOrderException()
        {
            super();
        }


        public LoadJobOrderException(String pMessage)
        {
            super(pMessage);
        }


        public LoadJobOrderException(String pMessage, Throwable pCause)
        {
            super(pMessage, pCause);
        }


        public LoadJobOrderException(Throwable pCause)
        {
            super(pCause);
        }
    }
}
