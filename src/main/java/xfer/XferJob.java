/*
 * Presents one file-transfer session (an Xfer) as a Job, deriving every display value (paths, peer
 * names, size, file count, speed, ETA and status text) from the current Xfer. handleNewXfer
 * installs a new Xfer and clears the cached path strings. handleUpdateXfer maps the latest session
 * event to a job status and fires an "xfer" property change. A listener registered at construction
 * reacts to every property change by queuing updateDetailsView on the Swing event thread, which
 * refreshes the lazily created details panel. setStatus starts or stops the files panel, and start
 * submits the Xfer to the FaspManager before handing off to the base Job.
 */
package xfer;

import solrafen.faspmanager.FaspError;
import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FaspManagerException;
import solrafen.faspmanager.FileTransferJobOrder;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.Session;
import solrafen.faspmanager.Utils;
import solrafen.frameworks.ui.util.FileDisplayHelper;
import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.PrintUtils;

import connection.Peer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for an individual file-transfer session. Subclasses can override and
 * extend various fields with specific implementation requirements.
 */
public abstract class XferJob extends Job
{

    /**
     * Returns the display form of only the first destination directory: the order's user
     * destination comes first, then the Xfer's plain destination, then an empty path. The result
     * is converted for the destination OS, and a null Xfer gives the placeholder.
     */
    public static String getDestPathString(Xfer xfer)
    {
        if (xfer == null)
            return NO_VALUE_TEXT;

        String destPath;
        FileTransferJobOrder order = xfer.getOrder();
        if (order != null) {
            destPath = Utils.getDestDirUnixPaths(order.getUserDestination()).get(0);
        } else if (xfer.getDestination() != null) {
            destPath = xfer.getDestination();
        } else
            destPath = "";

        return FileUtils.toDisplayPath(destPath, xfer.destinationOs());
    }

    /**
     * Returns null for a null Xfer and an empty array when neither an order nor plain sources are
     * known. Order paths are copied into a new array sized to the list.
     */
    public static String[] getUserSourcePaths(Xfer xfer)
    {
        if (xfer == null)
            return null;

        String[] sourcePaths;
        FileTransferJobOrder order = xfer.getOrder();
        if (order != null) {
            List<String> paths = order.getUserSource().getPaths();
            sourcePaths = paths.toArray(new String[paths.size()]);
        } else if (xfer.getSource() != null) {
            sourcePaths = xfer.getSource();
        } else {
            sourcePaths = new String[] {};
        }

        return sourcePaths;
    }

    public static String getSourcePathsString(Xfer xfer)
    {
        String[] filePaths = getUserSourcePaths(xfer);

        // Fall back to the source prefix when no individual source paths are known
        if (filePaths == null || filePaths.length == 0) {
            if (xfer != null && xfer.getSourcePrefix().length() > 0) {
                filePaths = new String[] { xfer.getSourcePrefix() };
            } else if (filePaths == null) {
                return NO_VALUE_TEXT;
            }
        }
        return FileDisplayHelper.toFilePathDisplayString(filePaths, 2, xfer.sourceOs());
    }

    /**
     * Property name that handleUpdateXfer fires, with the updated Xfer as the new value;
     * JobListener turns it into a details refresh.
     */
    public static final String PROPERTY_XFER = "xfer";

    private static final Logger LOGGER = LoggerFactory.getLogger(XferJob.class);

    private static final long serialVersionUID = 5129713619561142591L;
    /**
     * Placeholder shown wherever a value is unknown or no Xfer is attached yet.
     */
    static final String NO_VALUE_TEXT = "-";

    @Resource
    private ImageIcon scheduleIcon;

    private FaspManager faspManager;

    /**
     * Display caches for the source and destination strings; handleNewXfer resets both to null so
     * they are rebuilt for the new Xfer.
     */
    private String sourceFiles = null;
    private String destFile = null;

    protected JobDetailsUI detailsUi = null;
    protected JobFilesUI filesUi = null;

    /**
     * Set when a new Xfer arrives so the next details refresh also rewrites the source,
     * destination and initiator labels; cleared after that refresh.
     */
    private boolean updateAllStats = false; // for details ui
    private Xfer currentXfer = null;
    /**
     * Registered by init from both constructors, so every instance refreshes its details view on
     * property changes.
     */
    private final JobListener jobListener = new JobListener();

    /**
     * Both constructors end in init so the listener is attached before any status or Xfer event
     * can fire.
     */
    protected XferJob(FaspManager faspManager)
    {
        this.faspManager = faspManager;
        init();
    }

    protected XferJob(String id, FaspManager faspManager)
    {
        super(id);
        this.faspManager = faspManager;
        init();
    }

    /**
     * Falls back to the placeholder when there is no Xfer or it reports no current file.
     */
    @Override
    public String getCurrentFileString()
    {
        Xfer xfer = getCurrentXfer();
        String curFile = NO_VALUE_TEXT;
        if (xfer != null && xfer.getCurrentFileInfo() != null) {
            curFile = xfer.getCurrentFileInfo().getName();
        }
        return curFile;
    }

    @Override
    public Xfer getCurrentXfer()
    {
        return currentXfer;
    }

    /**
     * Cached after the first computation and kept until the next Xfer arrives. The path is
     * resolved in the same order as getDestPathString, but only the file name part is shown (limit
     * 1). Nothing is cached while no Xfer exists, so the placeholder is recomputed on later calls.
     */
    @Override
    public String getDestFileString()
    {
        if (destFile != null)
            return destFile;

        Xfer xfer = getCurrentXfer();
        if (xfer == null) {
            return NO_VALUE_TEXT;
        } else {
            String destPath;
            FileTransferJobOrder order = xfer.getOrder();
            if (order != null) {
                destPath = Utils.getDestDirUnixPaths(order.getUserDestination()).get(0);
            } else if (xfer.getDestination() != null) {
                destPath = xfer.getDestination();
            } else {
                destPath = "";
            }

            this.destFile = FileDisplayHelper.toFileNameDisplayString(
                    new String[] { destPath }, 1, xfer.destinationOs());

            return destFile;
        }
    }

    /**
     * For an upload the destination is the server side: its peer, or user@host when both are
     * non-empty, or the placeholder. Otherwise it is the client peer or the local peer's default
     * name. The Xfer is dereferenced without a null check, so a current Xfer must exist.
     */
    @Override
    public String getDestNameString()
    {
        Xfer xfer = getCurrentXfer();
        if (isUpload()) {
            if (xfer.getServerPeer() != null) {
                return xfer.getServerPeer().toString();
            } else {
                if (xfer.getUser().length() > 0 && xfer.getHost().length() > 0) {
                    return xfer.getUser() + "@" + xfer.getHost();
                } else {
                    return NO_VALUE_TEXT;
                }
            }
        } else {
            if (xfer.getClientPeer() != null) {
                return xfer.getClientPeer().toString();
            } else {
                return Peer.LOCAL_PEER_DEFAULT_NAME;
            }
        }
    }

    /**
     * Builds the panel on first request and fills it by passing a null event, which skips the
     * status-only early return and refreshes every label.
     */
    @Override
    public JComponent getDetailsUI()
    {
        if (detailsUi == null) {
            detailsUi = new JobDetailsUI();
            updateDetailsView(null);
        }
        return detailsUi;
    }

    @Override
    public String getError()
    {
        Xfer xfer = getCurrentXfer();
        if (xfer == null)
            return NO_VALUE_TEXT;
        return xfer.getErrDescription();
    }

    /**
     * Turns the remaining seconds into an absolute clock time; a negative ETA means unknown. For
     * example, an ETA of 90 s displays the time now + 90 000 ms.
     */
    @Override
    public String getEtaString()
    {
        Xfer xfer = getCurrentXfer();

        if (xfer != null && xfer.getEtaS() >= 0) {
            return TimeUtils
                    .timeStringFromEpoch(System.currentTimeMillis() + xfer.getEtaS() * 1000);
        } else {
            return NO_VALUE_TEXT;
        }
    }
    /**
     * Shows completed out of total only when the source file count is positive; otherwise only the
     * completed count is known.
     */
    @Override
    public FileCountValue getFileCount()
    {
        Xfer xfer = getCurrentXfer();
        if (xfer == null)
            return new FileCountValue();

        if (xfer.getSourceFileCount() > 0) {
            return new FileCountValue(xfer.getCompletedFileCount(), xfer.getSourceFileCount());
        } else {
            return new FileCountValue(xfer.getCompletedFileCount());
        }
    }

    /**
     * Created lazily. If the job is already running, processing starts here, because setStatus
     * only toggles an existing panel. The panel is synced to the current Xfer on every call, not
     * just on creation.
     */
    @Override
    public JComponent getFilesUI()
    {
        if (filesUi == null) {
            filesUi = new JobFilesUI();
            
            if (getStatus() == Status.RUNNING) {
                filesUi.startProcessing();
            }
        }
        updateFilesView();

        return filesUi;
    }

    /**
     * Only scheduled jobs get an icon. Others return null.
     */
    @Override
    public Icon getIcon()
    {
        if (isScheduled()) {
            if (scheduleIcon == null) {
                scheduleIcon = new ImageIcon(ClassLoader.getSystemResource("scheduleIcon.png"));
            }
            return scheduleIcon;
        } else {
            return null;
        }
    }

    /**
     * Blank when there is no Xfer or it is still idle. Otherwise it shows the trimmed session
     * status with the last update time, and for a FAILED session with a non-empty description it
     * wraps that text with the error.
     */
    @Override
    public String getLastXferStatusString()
    {
        Xfer xfer = getCurrentXfer();
        if (xfer == null || xfer.getState() == Session.State.IDLE) {
            return "";
        } else {
            String s = Messages.getMessage("XferJob.previous.status.label",
                    Job.getStatusStringBySessionState(xfer.getState()).trim(),
                    TimeUtils.timeStringFromEpoch(getLastUpdateTimeMs()));

            if (xfer.getState() == Session.State.FAILED
                    && xfer.getErrDescription().length() > 0) {
                s = Messages.getMessage("XferJob.previous.status.with-error", s, xfer.getErrDescription());
            }

            return s;
        }
    }

    /**
     * Resolves a method declared on XferJob first, private ones included, and falls back to the
     * base lookup only when XferJob does not declare it.
     */
    @Override
    protected Method getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException
    {
        try {
            return XferJob.class.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return super.getMethod(name, parameterTypes);
        }
    }

    @Override
    public int getProgressPct()
    {
        Xfer xfer = getCurrentXfer();
        if (xfer == null)
            return 0;

        return xfer.getProgressPct();
    }

    /**
     * Reports the remaining seconds only while the job is unfinished and the ETA is known
     * (non-negative); otherwise the value is empty.
     */
    @Override
    public RemainingValue getRemaining()
    {
        Xfer xfer = getCurrentXfer();
        if (xfer != null && !isFinished() && xfer.getEtaS() >= 0) {
            return new RemainingValue(xfer.getEtaS());
        } else {
            return new RemainingValue();
        }
    }

    @Override
    public String getScheduledTimeString()
    {
        return NO_VALUE_TEXT;
    }

    /**
     * While running, the base text is replaced by the session's state, or by a generic label
     * before any Xfer exists. Other statuses keep the base string.
     */
    @Override
    public String getShortStatusString()
    {
        String s = super.getShortStatusString();
        if (getStatus() == Status.RUNNING) {
            if (getCurrentXfer() == null) {
                s = Messages.getString("XferJob.short.status.label");
            } else {
                s = Job.getStatusStringBySessionState(getCurrentXfer().getState());
            }
        }

        return s;
    }

    /**
     * A known source size gives written-of-total. If the total is unknown, the written bytes alone
     * are shown once any exist or while transferring. For example, source size 0 with 500 bytes
     * written gives SizeValue(500).
     */
    @Override
    public SizeValue getSize()
    {
        Xfer xfer = getCurrentXfer();
        if (xfer == null) {
            return new SizeValue();
        } else if (xfer.getSourceSizeBytes() > 0) {
            return new SizeValue(xfer.getTotalWrittenBytes(), xfer.getSourceSizeBytes());
        } else if (xfer.getTotalWrittenBytes() > 0 || xfer.getState() == Session.State.TRANSFERRING) {
            return new SizeValue(xfer.getTotalWrittenBytes());
        } else {
            return new SizeValue();
        }
    }

    /**
     * Resolves source paths like getUserSourcePaths and falls back to the source prefix, then
     * formats at most two names for the source OS. No Xfer returns the placeholder without caching
     * it.
     */
    @Override
    public String getSourceFilesString()
    {
        // cached until a new xfer arrives
        if (this.sourceFiles != null)
            return sourceFiles;

        Xfer xfer = getCurrentXfer();
        if (xfer == null)
            return NO_VALUE_TEXT;

        String[] sourcePaths;

        FileTransferJobOrder order = xfer.getOrder();
        if (order != null) {
            List<String> paths = order.getUserSource().getPaths();
            sourcePaths = paths.toArray(new String[paths.size()]);
        } else if (xfer.getSource() != null) {
            sourcePaths = xfer.getSource();
        } else {
            sourcePaths = new String[] {};
        }

        // Fall back to the source prefix when no individual source paths are known
        if ((sourcePaths == null || sourcePaths.length == 0) && xfer.getSourcePrefix().length() > 0) {
            sourcePaths = new String[] { xfer.getSourcePrefix() };
        }
        sourceFiles = FileDisplayHelper.toFileNameDisplayString(sourcePaths, 2, xfer.sourceOs());
        return sourceFiles;
    }

    /**
     * Mirror of getDestNameString: for an upload the source is the client peer or the local
     * default; otherwise it is the server peer or user@host. It reads currentXfer directly and
     * needs it non-null.
     */
    @Override
    public String getSourceNameString()
    {
        if (isUpload()) {
            if (currentXfer.getClientPeer() != null) {
                return currentXfer.getClientPeer().toString();
            } else {
                return Peer.LOCAL_PEER_DEFAULT_NAME;
            }
        } else {
            if (currentXfer.getServerPeer() != null) {
                return currentXfer.getServerPeer().toString();
            } else {
                if (currentXfer.getUser().length() > 0 && currentXfer.getHost().length() > 0) {
                    return currentXfer.getUser() + "@" + currentXfer.getHost();
                } else {
                    return NO_VALUE_TEXT;
                }
            }
        }
    }

    /**
     * A finished session reports its average rate in bps; a live one reports the instant rate
     * converted from kbps to bps, e.g. 250 kbps gives 250 000.
     */
    @Override
    public SpeedValue getSpeed()
    {
        Xfer xfer = getCurrentXfer();
        if (xfer == null) {
            return new SpeedValue();
        } else if (xfer.isFinished()) {
            return new SpeedValue(xfer.getAvgRateBps());
        } else {
            return new SpeedValue(xfer.getInstantRateKbps() * 1000);
        }
    }

    /**
     * The start time is back-dated by the session's elapsed time, e.g. 30 000 ms elapsed puts the
     * start 30 s before now. This runs before the identity check, so a repeated call with the same
     * Xfer still refreshes it.
     */
    @Override
    protected void handleNewXfer(Xfer xfer)
    {
        setStartTimeMs(System.currentTimeMillis() - xfer.getTotalElapsedMs());

        // The same Xfer instance keeps its caches, its retry settings and the pending full-stats
        // flag.
        if (currentXfer == xfer) {
            return;
        }

        currentXfer = xfer;
        // Source and Dest Files
        this.destFile = null;
        this.sourceFiles = null;

        // details view stats
        this.updateAllStats = true;
        setRetry(xfer.isRetry());
        setRetryBaseIntS(xfer.getRetryBaseIntS());
        setRetryMaxIntS(xfer.getRetryMaxIntS());
        setRetryLimitS(xfer.getRetryLimitS());
        setRetryMultiplier(xfer.getRetryMultiplier());

        updateFilesView();
    }

    /**
     * Only the newest event in the batch decides the status. Progress-type events mark the job
     * running unless a stop is pending, so STOPPING is not overwritten. A session error while
     * stopping becomes QUEUED when requeueing, else STOPPED. Otherwise it becomes RETRYING only if
     * the Xfer retries and the error code is retryable, and ERROR in every other case.
     */
    @Override
    protected void handleUpdateXfer(LinkedList<FileSessionEvent> pEvents)
    {
        FileSessionEvent last = pEvents.getLast();
        Xfer xfer = last.getXfer();
        FileTransferSession.Event type = last.getType();

        // Stamped before the status change so that views refreshed by the change see the time of
        // this event.
        setLastUpdateTimeMs(System.currentTimeMillis());

        switch (type) {
            case SESSION_START:
            case FILE_START:
            case FILE_STOP:
            case FILE_ERROR:
            case PROGRESS:
            case BANDWIDTH_MEASUREMENT:
            case CONNECTING:
            case RATE_MODIFICATION:
                if (getStatus() != Status.STOPPING) {
                    setStatus(Status.RUNNING);
                }
                break;

            case SESSION_ERROR:

                if (getStatus() == Status.STOPPING) {
                    setStatus(isRequeue()? Status.QUEUED : Status.STOPPED);
                } else if (xfer != null && xfer.isRetry() && xfer.getErrCode().retryable) {
                    setStatus(Status.RETRYING);
                } else {
                    setStatus(Status.ERROR);
                }
                break;
            case SESSION_STOP:

                setStatus(Status.COMPLETE);
                break;
            default:
                // Any event type not listed above trips this assertion when assertions are on, and
                // leaves the status unchanged.
                assert false : type;
        }
        // Fired after the status is set, so the details refresh sees the new status.
        firePropertyChange(PROPERTY_XFER, null, xfer);
    }

    private void init()
    {
        this.addPropertyChangeListener(jobListener);
    }

    @Override
    public void setRate(long pTgtKbps, long pMinKbps, Policy pPolicy, Priority pPriority)
    {
        try {
            // A rate change applies only while running with a transfer and is otherwise dropped.
            // The kbps values are narrowed to int, so callers must keep them within int range.
            // Failures are logged and not rethrown.
            Xfer xfer = getCurrentXfer();
            if (getStatus() == Status.RUNNING && xfer != null) {
                xfer.setRate((int) pTgtKbps, (int) pMinKbps, pPolicy, pPriority);
            }
        } catch (FaspManagerException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * The files panel is touched only on a real status change and only if the panel exists.
     * RUNNING starts processing; finished, stopped, error, retrying and scheduled states stop it;
     * QUEUED and STOPPING leave it as it is.
     */
    @Override
    protected void setStatus(Status pStatus)
    {
        Status prevStatus = getStatus();
        super.setStatus(pStatus);

        if (pStatus != prevStatus && filesUi != null) {
            switch (pStatus) {
            case RUNNING:
                filesUi.startProcessing();
                break;
            case COMPLETE:
            case STOPPED:
            case ERROR:
            case RETRYING:
            case SCHEDULED:
                filesUi.stopProcessing();
                break;
            case QUEUED:
            case STOPPING:
                break;
            default:
                assert false : pStatus;
            }
        }
    }

    /**
     * Does nothing without an Xfer, for a session that already failed, was cancelled or finished,
     * or while the job is running or stopping.
     */
    @Override
    public void start()
    {
        Xfer xfer = getCurrentXfer();

        // can't start job with a xfer object that's already finished
        if (xfer == null || xfer.getState() == Session.State.FAILED
                || xfer.getState() == Session.State.CANCELED
                || xfer.getState() == Session.State.FINISHED
                || getStatus() == Status.RUNNING
                || getStatus() == Status.STOPPING) {
            return;
        }

        String error = null;
        try {
            // This may modify the xfer
            faspManager.submitSession(xfer);
            // Submission can report failure through the session state instead of an exception, so
            // both paths collect an error text.
            if (xfer.getState() == Session.State.FAILED) {
                error = xfer.getErrDescription();
            }

        } catch (FaspManagerException e) {
            error = e.getLocalizedMessage();
        }

        // The base start runs only after a successful submission; any failure is logged and the
        // job is put in ERROR instead.
        if (error != null) {
            LOGGER.error(error);
            setStatus(Status.ERROR);
        } else {
            super.start();
        }
    }

    /**
     * The base stop decides the new status; the session is cancelled only when that status is
     * STOPPING, and a current Xfer must exist then.
     */
    @Override
    protected void stop(boolean isRequeue)
    {
        super.stop(isRequeue);
        if (getStatus() == Status.STOPPING) {
            getCurrentXfer().cancel();
        }
    }

    /**
     * Always refreshes the status label first. For other events, or a null event, it rebuilds the
     * value labels from the current Xfer, with the placeholder where no Xfer exists.
     */
    protected void updateDetailsView(PropertyChangeEvent evt)
    {
        if (detailsUi == null)
            return;

        detailsUi.statusLabel.setText(getViewStatusString(true));

        // a status change only affects the status label
        if (evt != null && evt.getPropertyName() == "status")
            return;

        Xfer xfer = getCurrentXfer();
        String size = getSize().getDisplayValue();
        String avgRate = NO_VALUE_TEXT;
        String elapsed = NO_VALUE_TEXT;
        String rtt = NO_VALUE_TEXT;
        String avgLossPct = NO_VALUE_TEXT;

        if (xfer != null) {
            // resumed size
            if (!size.equals(NO_VALUE_TEXT) && xfer.getTotalStartBytes() > 0) {
                size = Messages.getMessage(
                        "XferJob.size.resumed-from.label",
                        size,
                        PrintUtils.stringFromSize(xfer.getTotalStartBytes()));
            }

            avgRate = PrintUtils.stringFromRate(xfer.getAvgRateBps());

            // Needs both timestamps set (non-negative). For example, a last update 125 000 ms
            // after the start shows a 125 s period together with the start's clock time.
            if (getStartTimeMs() >= 0 && getLastUpdateTimeMs() >= 0) {
                elapsed = Messages
                        .getMessage("XferJob.elapsed-time.label",
                                TimeUtils.timePeriodStringFromSeconds((getLastUpdateTimeMs() - getStartTimeMs()) / 1000),
                                TimeUtils.timeStringFromEpoch(getStartTimeMs()));
            }

            rtt = Messages.getMessage("XferJob.rtt.label", xfer.getRttMs());
            avgLossPct = Messages.getMessage("XferJob.average-loss.label", xfer.getAvgLossPct());
        }

        detailsUi.remainingLabel.setText(updateRemainingViewHelper());
        detailsUi.sizeValueLabel.setText(size);
        detailsUi.fileCountValueLabel.setText(updateFileCountViewHelper());
        detailsUi.avgSpeedValueLabel.setText(avgRate);
        detailsUi.elapsedValueLabel.setText(elapsed);
        detailsUi.rttValueLabel.setText(rtt);
        detailsUi.lossValueLabel.setText(avgLossPct);
        detailsUi.encValueLabel.setText(
                xfer != null && xfer.getEncryption() != null ?
                        xfer.getEncryption().toString() : NO_VALUE_TEXT);

        // server address
        if (xfer != null && xfer.getHost().length() > 0) {
            detailsUi.serverAddressLabel.setText(xfer.getHost());
        }

        // rest of the bottom screen
        if (updateAllStats) {

            detailsUi.sourceNameLabel.setText(getSourceNameString());
            detailsUi.sourcePathsLabel.setText(getSourcePathsString(xfer));

            detailsUi.destNameLabel.setText(getDestNameString());
            detailsUi.destPathLabel.setText(getDestPathString(xfer));
            String initiator;
            // A remote initiator is named as user and host when both are known; otherwise it is
            // shown as anonymous.
            if (xfer.isRemotelyInitiated()) {
                if (xfer.getUser().length() > 0 && xfer.getHost().length() > 0) {
                    initiator = Messages.getMessage("XferJob.remote-initiator.label", xfer.getUser(), xfer.getHost());
                } else {
                    initiator = Messages.getString("XferJob.remote-initiator.anonymous.label");
                }
            } else {
                initiator = Messages.getString("XferJob.local-initiator");
            }
            detailsUi.initiatorValueLabel.setText(initiator);

            updateAllStats = false;
        }
    }

    /**
     * Appends the error file count to the completed/total text when any files failed; with no Xfer
     * it returns the placeholder.
     */
    private String updateFileCountViewHelper()
    {
        Xfer xfer = getCurrentXfer();
        if (xfer == null)
            return NO_VALUE_TEXT;

        String s = getFileCount().getDisplayValue();

        if (xfer.getErrorFileCount() > 0) {
            s = Messages.getMessage("XferJob.error.file-count.label", s, xfer.getErrorFileCount());
        }
        return s;
    }

    /**
     * No-op until the files panel has been requested; after that, each new Xfer is pushed to it.
     */
    protected void updateFilesView()
    {
        if (filesUi == null)
            return;

        filesUi.setXfer(getCurrentXfer());
    }

    /**
     * Defaults to a single space. RUNNING with a known ETA shows the period and the expected clock
     * time. COMPLETE and ERROR show the last update time. RETRYING and SCHEDULED reuse the last
     * session status. STOPPED shows a stop time only if the session was cancelled. No Xfer or no
     * update time yet keeps the default.
     */
    private String updateRemainingViewHelper()
    {
        String s = " ";
        Xfer xfer = this.getCurrentXfer();
        if (xfer != null && getLastUpdateTimeMs() >= 0) {
            switch (getStatus()) {
                case RUNNING:
                    if (xfer.getEtaS() >= 0) {
                        long eta = xfer.getEtaS();
                        s = Messages.getMessage("XferJob.eta.label",
                                TimeUtils.timePeriodStringFromSeconds(eta),
                                TimeUtils.timeStringFromEpoch(System.currentTimeMillis()
                                        + eta * 1000));
                    }
                    break;

                case COMPLETE:

                    s = Messages.getMessage("XferJob.completed-at.label",
                            TimeUtils.timeStringFromEpoch(getLastUpdateTimeMs()));
                    break;
                case ERROR:
                    s = Messages.getMessage("XferJob.occurred-at.label",
                            TimeUtils.timeStringFromEpoch(getLastUpdateTimeMs()));
                    break;
                case RETRYING:
                case SCHEDULED:
                    s = getLastXferStatusString();
                    break;
                case STOPPED:

                    if (xfer.getErrCode() == FaspError.CANCELLED) {
                        s = Messages.getMessage("XferJob.stopped-by.label",
                                TimeUtils.timeStringFromEpoch(getLastUpdateTimeMs()));
                    }
                    break;
                case QUEUED:
                case STOPPING:
                    break;
                default:
                    assert false : getStatus();
            }
        }
        return s;
    }

    /**
     * Starts from the status name. RUNNING shows connecting (no Xfer), the live speed
     * (transferring) or the session phase. ERROR appends the description when one exists, and
     * RETRYING counts down to the next retry.
     */
    @Override
    public String getViewStatusString(boolean pDetailed)
    {
        Xfer xfer = getCurrentXfer();
        Status status = getStatus();
        String s = status.toString();
        switch (status) {
            case RUNNING:

                if (xfer == null) {
                    s = Messages.getString("XferJob.connecting.label");
                } else if (xfer.getState() == Session.State.TRANSFERRING) {
                    s = Messages.getMessage("XferJob.transferring-at.label",
                            getSpeed().displayValue);
                } else {
                    s = getConnectionState(xfer.getState());
                }
                break;
            case COMPLETE:
            case SCHEDULED:
            case STOPPED:
            case QUEUED:
            case STOPPING:
                break;
            case ERROR:
                if (xfer != null && xfer.getErrDescription().length() > 0) {
                    s = Messages.getMessage("XferJob.error.label", xfer.getErrDescription());
                }
                break;
            case RETRYING:
                s = Messages.getMessage("XferJob.retrying-in.label",
                        TimeUtils.timePeriodStringFromSeconds(getTimeUntilNextRetryS()));
                break;
            default:
                assert false : status;
        }

        return s;
    }

    /**
     * Maps each session state to its localized running text; a state outside these cases falls
     * back to its enum name.
     */
    private String getConnectionState(Session.State pState)
    {
        String s;
        switch (pState) {
            case AUTHENTICATING:
                s = Messages.getString("XferJob.running.AUTHENTICATING");
                break;
            case CANCELED:
                s = Messages.getString("XferJob.running.CANCELED");
                break;
            case CANCELING:
                s = Messages.getString("XferJob.running.CANCELING");
                break;
            case CONNECTING:
                s = Messages.getString("XferJob.running.CONNECTING");
                break;
            case FAILED:
                s = Messages.getString("XferJob.running.FAILED");
                break;
            case FINISHED:
                s = Messages.getString("XferJob.running.FINISHED");
                break;
            case IDLE:
                s = Messages.getString("XferJob.running.IDLE");
                break;
            case STARTING:
                s = Messages.getString("XferJob.running.STARTING");
                break;
            case TRANSFERRING:
                s = Messages.getString("XferJob.running.TRANSFERRING");
                break;
            default:
                s = pState.toString();
        }

        return s;
    }

    /**
     * Property change handler
     */
    private class JobListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(final PropertyChangeEvent evt)
        {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    updateDetailsView(evt);
                }
            });
        }
    }

}
