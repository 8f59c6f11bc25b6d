/*
 * Wraps a locally defined transfer order as a job, taking its name, direction and scheduled flag
 * from the order and copying rate changes back into the order's parameters. Each new Xfer clears
 * the cached source and destination display strings and sets a flag so the details view refreshes
 * its path and initiator labels once. Incoming session events drive a pre-calculation flag, which
 * replaces the status text while the job size is computed, and may send a notification mail on
 * session start, stop or error when the job is not retrying. Starting a job whose current Xfer is
 * finished, failed or canceled first replaces that Xfer with a new one built from the same order.
 */
package xfer;

import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.Session;
import solrafen.faspmanager.Utils;
import solrafen.faspmanager.XferParams;
import solrafen.frameworks.ui.util.FileDisplayHelper;
import solrafen.frameworks.ui.util.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import mail.Mailer;

public class MyXferJob extends XferJob {

    private static final long serialVersionUID = 8145273286531397673L;
 
    /**
     * Cached destination display string; null means getDestFileString rebuilds it on its next
     * call.
     */
    private String destFile = null;
    /**
     * Null when the two-argument constructor is used, and then no notification mail is ever sent.
     */
    private final Mailer mailer;
    private final XferJobOrder order;
    /**
     * Set on a SESSION_START when job size pre-calculation is enabled, and kept until the first
     * file, progress, stop or error event arrives.
     */
    private boolean preCalculating = false;
    private String sourceFiles = null;  // cached source string, rebuilt only for each new Xfer
    /**
     * Set by handleNewXfer and cleared by updateDetailsView once it has filled the path and
     * initiator labels.
     */
    private boolean updateAllStats = false;
    

    protected MyXferJob(XferJobOrder order, FaspManager faspManager) {
        this(order, faspManager, null);
    }

    protected MyXferJob(XferJobOrder order, FaspManager faspManager, Mailer mailer) {
        super(order.getJobId(), faspManager);
        this.order = order;
        this.mailer = mailer;
        setName(order.getName());
        setUpload(order.isUpload());
        setScheduled(order.isScheduled());
        // Every change to the order is re-published as an "order" property change with a null old
        // value, so listeners never see it as an unchanged value.
        order.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // force new order notification to details UI
                firePropertyChange("order", null, getOrder());
            }
        });
        // Seeds the job with its first Xfer, which also clears both caches and sets
        // updateAllStats.
        handleNewXfer(new Xfer(order));
    }

    @Override
    public String getDestFileString() {
        if (destFile != null) {
            return destFile;
        }
        // Built lazily and cached, showing at most one destination name (the 1 argument),
        // formatted for the destination OS.
        List<String> paths = Utils.getDestDirUnixPaths(order.getUserDestination());
        destFile = FileDisplayHelper.toFileNameDisplayString(paths.toArray(new String[paths.size()]), 1,
                order.destinationOs());
        return destFile;
    }

    public XferJobOrder getOrder() {
        return order;
    }

    @Override
    public String getShortStatusString() {
        // While sizes are still being calculated, a running job reports a calculating message
        // instead of the normal status.
        if (preCalculating && getStatus() == Status.RUNNING) {
            return Messages.getString("MyXferJob.calculating-job-size.status");
        } else {
            return super.getShortStatusString();
        }
    }

    @Override
    public String getSourceFilesString() {
        if (sourceFiles != null) {
            return sourceFiles;
        }
        // Same caching as the destination string, but up to three source names, formatted for the
        // source OS.
        List<String> paths = order.getUserSource().getPaths();
        sourceFiles = FileDisplayHelper.toFileNameDisplayString(paths.toArray(new String[paths.size()]), 3,
                order.sourceOs());
        return sourceFiles;
    }

    @Override
    protected void handleNewXfer(Xfer xfer) {
        super.handleNewXfer(xfer);
        destFile = null;
        sourceFiles = null;
        updateAllStats = true;
    }

    @Override
    protected void handleUpdateXfer(LinkedList<FileSessionEvent> pEvents) {
        // Only the last event in the batch decides the pre-calculation state and whether mail goes
        // out; the whole batch still goes to the superclass.
        FileSessionEvent last = pEvents.getLast();
        Xfer xfer = last.getXfer();
        FileTransferSession.Event type = last.getType();
        if (type == FileTransferSession.Event.SESSION_START && getOrder().getXferParams().preCalculateJobSize) {
            preCalculating = true;
        }
        else if (preCalculating) {
            // Pre-calculation ends on the first event that shows file activity or the session's
            // end. Other event types leave it set, so SESSION_START followed by PROGRESS clears
            // it.
            preCalculating = type != FileTransferSession.Event.FILE_ERROR && type != FileTransferSession.Event.FILE_START
                    && type != FileTransferSession.Event.FILE_STOP && type != FileTransferSession.Event.PROGRESS
                    && type != FileTransferSession.Event.SESSION_ERROR && type != FileTransferSession.Event.SESSION_STOP;
        }

        super.handleUpdateXfer(pEvents);

        // A session counts as a retry when the job is RETRYING, or when it starts after retry
        // attempts were already made. Retries never send mail.
        boolean retrying = getStatus() == Status.RETRYING
                || (type == FileTransferSession.Event.SESSION_START && getRetryAttempts() > 0);

        // mail
        XferJobOrder order = getOrder();
        // Mail needs a mailer, the order's mail switch and the option matching the last event
        // type; for example, SESSION_STOP mails only when isMailWhenComplete is true.
        if (mailer != null && order.shouldMail()
                && !retrying
                && (type == FileTransferSession.Event.SESSION_START && order.isMailWhenStart()
                        || type == FileTransferSession.Event.SESSION_STOP && order.isMailWhenComplete()
                        || type == FileTransferSession.Event.SESSION_ERROR && order.isMailWhenError())) {

            // One string per recipient, so a name holding a comma stays whole.
            mailer.sendNotification(type, xfer, order.getMailTemplate(),
                    java.util.Arrays.stream(order.getMailTo()).map(InternetAddress::toString).toArray(String[]::new),
                    order.getMailSubject(),
                    order.getMailMessage());
        }
    }

    /**
     * The schedule has ended when the order is scheduled, the schedule gives no next start time
     * and the job itself is no longer marked scheduled.
     */
    private boolean isScheduleEnded() {
        return getOrder().isScheduled() && getOrder().getSchedule().getNextStartTime() == null
                && !isScheduled();
    }

    @Override
    public void setRate(long pTgtKbps, long pMinKbps, Policy pPolicy, Priority pPriority) {
        // Copies the new rate into the order's parameters before the superclass applies it. The
        // int casts drop the high bits of values beyond the int range.
        XferParams params = order.getXferParams();
        params.targetRateKbps = (int)pTgtKbps;
        params.minimumRateKbps = (int)pMinKbps;
        params.policy = pPolicy;
        params.priority = pPriority;
        super.setRate(pTgtKbps, pMinKbps, pPolicy, pPriority);
    }

    @Override
    public void start() {
        Xfer xfer = getCurrentXfer();
        // An Xfer that is finished, failed or canceled is replaced before starting, which also
        // resets the caches and the details refresh flag.
        if (xfer.getState() == Session.State.FAILED
                || xfer.getState() == Session.State.CANCELED
                || xfer.getState() == Session.State.FINISHED) {
            handleNewXfer(new Xfer(order)); // replace the xfer that has a completed state with a new one
        }
        long remainingMs = calculateRetryTimeRemainingMs();
        // Remaining retry time is passed on in whole seconds and clamped at zero: 4500 ms gives 4,
        // and -200 ms gives 0.
        order.getXferParams().retryTimeRemainingS = remainingMs > 0 ? remainingMs / 1000 : 0;

        super.start();
    }

    /**
     * Full path string, unlike the name-only form in getDestFileString, limited to one
     * destination.
     */
    private String updateDestPathViewHelper() {
        List<String> paths = Utils.getDestDirUnixPaths(order.getUserDestination());
        return FileDisplayHelper.toFilePathDisplayString(paths.toArray(new String[paths.size()]), 1,
                order.destinationOs());
    }

    @Override
    protected void updateDetailsView(PropertyChangeEvent evt) {
        // Without a details UI there is nothing to update, so the superclass call is skipped too.
        if (detailsUi == null) return;

        super.updateDetailsView(evt);

        // Status label precedence: pre-calculation first, then scheduled (with the next start time
        // if there is one), then an ended message that also puts the last Xfer's status into the
        // remaining label.
        if (preCalculating && getStatus() == Status.RUNNING) {
            detailsUi.statusLabel.setText(Messages.getString("MyXferJob.calculating-job-size.status.starting"));
        } else if (getStatus() == Status.SCHEDULED) {
            Date startDate = order.getSchedule().getNextStartTime();
            if (startDate == null) { // no next start time
                detailsUi.statusLabel.setText(Messages.getString("MyXferJob.scheduled.status"));
            } else {
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startDate);
                detailsUi.statusLabel.setText(Messages.getMessage("MyXferJob.scheduled-for.status",
                        TimeUtils.timeStringFromCalendar(startCal)));
            }
        } else if (isScheduleEnded() && (isFinished() || getStatus() == Status.STOPPED)) {
            detailsUi.statusLabel.setText(Messages.getString("MyXferJob.ended.status"));
            detailsUi.remainingLabel.setText(getLastXferStatusString());
        }
        // For status changes the method stops after the status labels, leaving the encryption,
        // path and initiator labels as they are.
        if (evt != null && evt.getPropertyName() == "status") return;

        // The encryption label is filled only while it still shows the "-" placeholder.
        if (detailsUi.encValueLabel.getText().equals("-")) {
            detailsUi.encValueLabel.setText(order.getXferParams().encryption.toString());
        }

        if (updateAllStats) {
            // only updated once for each new Xfer rather than on every update
            detailsUi.sourcePathsLabel.setText(updateSourcePathsViewHelper());
            detailsUi.destPathLabel.setText(updateDestPathViewHelper());
            detailsUi.initiatorValueLabel.setText(Messages.getMessage("MyXferJob.initiator.label", getOrder().getServerLocation().getUser()));
            updateAllStats = false;
        }
    }

    /**
     * Up to three full source paths, formatted for the source OS.
     */
    private String updateSourcePathsViewHelper() {
        List<String> paths = order.getUserSource().getPaths();
        return FileDisplayHelper.toFilePathDisplayString(paths.toArray(new String[paths.size()]), 3,
                order.sourceOs());
    }
}
