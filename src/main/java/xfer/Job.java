package xfer;

import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.Session;
import solrafen.faspmanager.TransferUnitInfo;

import com.jgoodies.binding.beans.Model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single job processed by the GUI. Job implements common functionality for transfers and hot folders and
 * communicates state up to the GUI. The <code>Job</code> class must be abstract, because the implementation must be
 * specified differently for transfers and hot folders.
 * 
 */
public abstract class Job extends Model {
  /**
   * Possible statuses of a job. A job that is queued, scheduled, or stopped is not considered "active," while a job
   * that is running, stopping, or retrying is.
   */
  public enum Status {
    /**
     * Descriptions are resolved once when the enum loads, and toString returns the localized text.
     * Compare constants, not strings.
     */
    COMPLETE(Messages.getString("Job.status.complete")), //$NON-NLS-1$
    ERROR(Messages.getString("Job.status.error")), //$NON-NLS-1$
    QUEUED(Messages.getString("Job.status.queued")), //$NON-NLS-1$
    RETRYING(Messages.getString("Job.status.retrying")), //$NON-NLS-1$
    RUNNING(Messages.getString("Job.status.transferring")), //$NON-NLS-1$
    SCHEDULED(Messages.getString("Job.status.scheduled")), //$NON-NLS-1$
    STOPPED(Messages.getString("Job.status.stopped")), //$NON-NLS-1$
    STOPPING(Messages.getString("Job.status.stopping")); //$NON-NLS-1$

    private String description;

    Status(final String description) {
      this.description = description;
    }

    @Override
    public String toString() {
      return description;
    }
  }

  /**
   * Returns the localized description of a session state.
   */
  static String getStatusStringBySessionState(final Session.State pState) {
    // The key is built from the enum constant's name, so renaming a constant breaks the lookup.
    return Messages.getString("XferJob.running." + pState.name());
  }

  /**
   * Returns the localized description of a transfer unit info state.
   */
  static String getStatusStringByInfoState(final TransferUnitInfo.State pState) {
    return Messages.getString("TransferUnitInfo." + pState.name());
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(Job.class);

  /**
   * Property corresponding to the name of a job.
   */
  public static final String PROPERTY_NAME = "name";

  /**
   * Property corresponding to the position of a job in the queue.
   */
  public static final String PROPERTY_POSITION = "position";

  /**
   * Property corresponding to whether the job is scheduled.
   */
  public static final String PROPERTY_SCHEDULED = "scheduled";

  /**
   * Property corresponding to the status of a job.
   */
  public static final String PROPERTY_STATUS = "status";

  /**
   * Property corresponding to the time, in seconds, until the next retry attempt.
   * 
   */
  public static final String PROPERTY_TIME_UNTIL_NEXT_RETRY_S = "timeUntilNextRetryS";

  /**
   * Property corresponding to the upload status of a job.
   */
  public static final String PROPERTY_UPLOAD = "upload";

  /**
   * Property corresponding to the start time of a job.
   */
  public static final String PROPERTY_START_TIME = "start_time";

  private static final long serialVersionUID = -6085393962435625004L;

  /**
   * The position that is used to indicate that a job is not in the queue.
   */
  public static final int UNQUEUED_POSITION = Integer.MAX_VALUE;

  /**
   * -1 means no interval yet; the first RETRYING sets it to retryBaseIntS.
   */
  private int currentIntervalS = -1;

  /**
   * -1 means the retry window has not started; the first RETRYING sets it.
   */
  private long mRetryStartTimeMs = -1;

  private long graphSizeKbps = -1;

  private String id;

  private long lastUpdateTimeMs = -1;

  private String name = "";

  private long nextRetryTimeMs = -1;

  private int position = UNQUEUED_POSITION;

  private boolean requeue = false;

  private boolean retry = false;

  private int retryAttempts = 0;

  private int retryBaseIntS;

  private int retryLimitS;

  private int retryMaxIntS;

  private float retryMultiplier;

  private boolean scheduled = false;

  private long startTimeMs = -1;

  private Status status = Status.STOPPED;

  private Timer timer = null;

  private int timeUntilNextRetryS;

  private boolean upload;

  /**
   * Constructs a job with a new random {@link UUID}, or with the given ID.
   */
  protected Job() {
    id = UUID.randomUUID().toString();
  }

  protected Job(final String id) {
    this.id = id;
  }

  /**
   * Calculates the amount of time remaining in the current overall retry window. A negative value indicates the retry
   * period has elapsed; -1 is returned if retrying is disabled.
   *
   * @return the remaining retry time in milliseconds.
   */
  public long calculateRetryTimeRemainingMs() {
    // Before the window starts the whole limit remains. With a 300 s limit started 120 s ago, the
    // result is 180000 ms.
    long result;
    if (!retry) {
      result = -1;
    } else if (mRetryStartTimeMs == -1) {
      result = retryLimitS * 1000;
    } else {
      result = retryLimitS * 1000 - (System.currentTimeMillis() - mRetryStartTimeMs);
    }
    LOGGER.trace("Retry time remaining: " + result + " ms");
    return result;
  }

  public abstract String getCurrentFileString();

  public abstract Xfer getCurrentXfer();

  public abstract String getDestFileString();

  public abstract String getDestNameString();

  public abstract JComponent getDetailsUI();

  /**
   * Uses the last update time, not the clock, so the value holds still between updates.
   */
  public long getElapsedMs() {
    final long start = getStartTimeMs();
    final long update = getLastUpdateTimeMs();
    // only return an elapsed time if the transfer is active and has started
    if (getCurrentXfer() == null || update == -1 || start == -1) {
      return -1;
    }
    return update - start;
  }

  public abstract String getError();

  public abstract String getEtaString();

  public abstract FileCountValue getFileCount();

  /**
   * Returns a <code>JComponent</code> containing detailed statistics on the status of the files in this job.
   *
   * @return a <code>JComponent</code> containing detailed statistics on the status of the files in this job.
   */
  public abstract JComponent getFilesUI();

  public long getGraphSizeKbps() {
    return graphSizeKbps;
  }

  public abstract Icon getIcon();

  public String getId() {
    return id;
  }

  public long getLastUpdateTimeMs() {
    return lastUpdateTimeMs;
  }

  public abstract String getLastXferStatusString();

  /**
   * Looks only on Job itself, so methods declared only in subclasses are not found.
   */
  protected Method getMethod(final String name, final Class<?>... parameterTypes) throws NoSuchMethodException {
    return Job.class.getDeclaredMethod(name, parameterTypes);
  }

  public String getName() {
    return name;
  }

  public int getPosition() {
    return position;
  }

  /**
   * Returns a percentage, from 0 to 100, indicating the overall progress of this job.
   *
   * @return a percentage, from 0 to 100, indicating the overall progress of this job.
   */
  public abstract int getProgressPct();

  public abstract RemainingValue getRemaining();

  public int getRetryAttempts() {
    return retryAttempts;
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

  /**
   * Returns the start time of the retry attempt, in milliseconds since January 1, 1970, 00:00:00 GMT, or -1 if no retry
   * has started.
   *
   * @return the start time of the retry attempt, in milliseconds since January 1, 1970, 00:00:00 GMT, or -1 if no retry
   *         has started.
   */
  public long getRetryStartTimeMs() {
    return mRetryStartTimeMs;
  }

  public abstract String getScheduledTimeString();

  /**
   * Returns a short status string. This can be overridden for more complex strings in subclasses.
   *
   * @return a short status string.
   */
  public String getShortStatusString() {
    return getStatus().toString();
  }

  public abstract SizeValue getSize();

  public abstract String getSourceFilesString();

  public abstract String getSourceNameString();

  public abstract SpeedValue getSpeed();

  public long getStartTimeMs() {
    return startTimeMs;
  }

  public Status getStatus() {
    return status;
  }

  public int getTimeUntilNextRetryS() {
    return timeUntilNextRetryS;
  }

  /**
   * Handles a new transfer in this job.
   *
   * @param xfer
   */
  protected abstract void handleNewXfer(Xfer xfer);

  /**
   * Ticks once a second. Once the retry time has passed it stops the timer, counts the attempt and
   * restarts the job. The countdown is refreshed on every tick.
   */
  protected void handleRetryTimerActionPerformed(final ActionEvent e) {
    if (System.currentTimeMillis() > nextRetryTimeMs) {
      timer.stop();
      retryAttempts++;
      start();
    }
    setTimeUntilNextRetryS((int) (nextRetryTimeMs - System.currentTimeMillis()) / 1000);
  }

  /**
   * Handles an update for the current transfer of this job.
   *
   * @param events
   */
  protected abstract void handleUpdateXfer(LinkedList<FileSessionEvent> events);

  public boolean isActive() {
    return getStatus() == Status.RETRYING || getStatus() == Status.RUNNING || getStatus() == Status.STOPPING;
  }

  public boolean isFinished() {
    return getStatus() == Status.COMPLETE || getStatus() == Status.ERROR;
  }

  /**
   * Returns whether this job should be requeued.
   *
   * @return whether this job should be requeued.
   */
  public boolean isRequeue() {
    return requeue;
  }

  public boolean isRetry() {
    return retry;
  }

  public boolean isScheduled() {
    return scheduled;
  }

  public boolean isUpload() {
    return upload;
  }

  void noRequeue() {
    requeue = false;
  }

  /**
   * Clears window start, interval and attempt count; nextRetryTimeMs is kept.
   */
  private void resetRetry() {
    if (timer != null) {
      if (timer.isRunning()) {
        timer.stop();
      }
      // no point in keeping an unused timer around
      timer = null;
    }
    mRetryStartTimeMs = -1;
    currentIntervalS = -1;
    retryAttempts = 0;
  }

  /**
   * Only a QUEUED job becomes STOPPED here. Other statuses stay while the job leaves the queue.
   */
  protected void setDequeued() {
    setPosition(UNQUEUED_POSITION);
    if (status == Status.QUEUED) {
      setStatus(Status.STOPPED);
    }
  }

  public void setGraphSizeKbps(final long graphSizeKbps) {
    this.graphSizeKbps = graphSizeKbps;
  }

  protected void setId(final String id) {
    this.id = id;
  }

  /**
   * Sets the last update time of the job, in milliseconds. No listeners are notified and no thread is locked.
   *
   * @param lastUpdateTimeMs
   */
  protected void setLastUpdateTimeMs(final long lastUpdateTimeMs) {
    this.lastUpdateTimeMs = lastUpdateTimeMs;
  }

  /**
   * A new name is assigned to this job. A <code>PropertyChangeEvent</code> is fired, notifying any listeners of the
   * change.
   *
   * @param name
   *          a new name for this job.
   */
  public void setName(final String name) {
    final String oldName = this.name;
    this.name = name;
    firePropertyChange(PROPERTY_NAME, oldName, name);
  }

  /**
   * Sets the position of this job within a queue. A <code>PropertyChangeEvent</code> is fired, notifying any listeners
   * of the change.
   *
   * @param position
   *          the position of this job within a queue.
   */
  protected void setPosition(final int position) {
    final int oldPosition = this.position;
    this.position = position;
    firePropertyChange(PROPERTY_POSITION, oldPosition, position);
  }

  protected void setQueued(final int position) {
    setPosition(position);
    setStatus(Status.QUEUED);
  }

  public abstract void setRate(long minRate, long maxRate, Policy policy, Priority priority);

  /**
   * Sets whether the job should attempt to retry a failed transfer.
   */
  public void setRetry(final boolean retry) {
    this.retry = retry;
  }

  public void setRetryBaseIntS(final int retryBaseIntS) {
    this.retryBaseIntS = retryBaseIntS;
  }

  public void setRetryLimitS(final int retryLimitS) {
    this.retryLimitS = retryLimitS;
  }

  public void setRetryMaxIntS(final int retryMaxIntS) {
    this.retryMaxIntS = retryMaxIntS;
  }

  public void setRetryMultiplier(final float retryMultiplier) {
    this.retryMultiplier = retryMultiplier;
  }

  /**
   * Sets the start time of the retry attempt, in milliseconds since January 1, 1970, 00:00:00 GMT.
   *
   * @param pRetryStartTimeMs
   */
  public void setRetryStartTimeMs(final long pRetryStartTimeMs) {
    mRetryStartTimeMs = pRetryStartTimeMs;
  }

  /**
   * Sets whether this job is scheduled. A <code>PropertyChangeEvent</code> is fired, notifying any listeners of the
   * change.
   *
   * @param scheduled
   *          whether this job is scheduled.
   */
  public void setScheduled(final boolean scheduled) {
    final boolean oldValue = this.scheduled;
    this.scheduled = scheduled;
    firePropertyChange(PROPERTY_SCHEDULED, oldValue, scheduled);
  }

  protected void setStartTimeMs(final long startTimeMs) {
    final long oldValue = this.startTimeMs;
    this.startTimeMs = startTimeMs;
    firePropertyChange(PROPERTY_START_TIME, oldValue, startTimeMs);
  }

  /**
   * Sets the status of this job. If the new status is <code>RETRYING</code> and the retry timer isn't running, gets
   * the timer running.
   *
   * @param status
   */
  protected void setStatus(Status status) {
    if (retry && timer != null && !timer.isRunning() && System.currentTimeMillis() - nextRetryTimeMs > 2 * 60 * 1000) {
      /*
       * If the timer is no longer running and the next retry time is more than two minutes ago, reset the retry
       * entirely.
       */
      resetRetry();
    }
    // The retry is only armed when the timer is idle, so a repeated RETRYING during a countdown
    // does not grow the interval.
    if (retry && status == Status.RETRYING && (timer == null || !timer.isRunning())) {
      final long currentTime = System.currentTimeMillis();
      if (mRetryStartTimeMs == -1) {
        mRetryStartTimeMs = currentTime;
      }
      // Backoff with base 10, multiplier 1.5 and max 60 gives 10, 15, 22 (the int store drops the
      // fraction), 33, 49, 60, 60.
      if (currentIntervalS == -1) {
        currentIntervalS = retryBaseIntS;
      } else if (currentIntervalS < retryMaxIntS) {
        currentIntervalS *= retryMultiplier;
        if (currentIntervalS > retryMaxIntS) {
          currentIntervalS = retryMaxIntS;
        }
      }
      // Once the window is used up, ERROR replaces RETRYING, and ERROR is the status stored and
      // fired.
      if (calculateRetryTimeRemainingMs() < 0) {
        status = Status.ERROR;
        resetRetry();
      } else {
        if (timer == null) {
          timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
              handleRetryTimerActionPerformed(e);
            }
          });
        }
        // next retry time, capped at the end of the retry window
        nextRetryTimeMs = currentTime + currentIntervalS * 1000;
        // The window start is 0, the limit 300 s, the time now 280 s and the interval 60 s. The
        // next retry falls at 300 s, not 340 s.
        if (nextRetryTimeMs - mRetryStartTimeMs > retryLimitS * 1000) {
          nextRetryTimeMs = mRetryStartTimeMs + retryLimitS * 1000;
        }
        setTimeUntilNextRetryS((int) (nextRetryTimeMs - currentTime) / 1000);
        timer.start();
      }
    }
    // Logged only on a real change.
    if (status != this.status && LOGGER.isDebugEnabled()) {
      LOGGER.debug(status.toString() + " | " + name);
    }
    final Status oldValue = this.status;
    this.status = status;
    firePropertyChange(PROPERTY_STATUS, oldValue, status);
  }

  public void setTimeUntilNextRetryS(final int timeUntilNextRetryS) {
    final int oldValue = this.timeUntilNextRetryS;
    this.timeUntilNextRetryS = timeUntilNextRetryS;
    firePropertyChange(PROPERTY_TIME_UNTIL_NEXT_RETRY_S, oldValue, timeUntilNextRetryS);
  }

  /**
   * Sets the upload status of the job.
   *
   * @param upload
   */
  public void setUpload(final boolean upload) {
    final boolean oldValue = this.upload;
    this.upload = upload;
    firePropertyChange(PROPERTY_UPLOAD, oldValue, upload);
  }

  /**
   * RUNNING and STOPPING must not start again. The start time is set only once, so retries and
   * restarts keep the first start.
   */
  protected void start() {
    switch (status) {
    case STOPPING:
    case RUNNING:
      assert false : status;
      break;
    case COMPLETE:
    case ERROR:
    case QUEUED:
    case RETRYING:
    case SCHEDULED:
    case STOPPED:
      setStatus(Status.RUNNING);
      if (getStartTimeMs() == -1) {
        setStartTimeMs(System.currentTimeMillis());
      }
      break;
    default:
      assert false : status;
      break;
    }
  }

  /**
   * Only a RUNNING job passes through STOPPING and records the requeue choice. QUEUED and
   * SCHEDULED jobs stop at once.
   */
  protected void stop(final boolean isRequeue) {
    switch (status) {
    case STOPPING:
    case COMPLETE:
    case ERROR:
    case STOPPED:
      // no need to stop - it's already stopped or stopping
      break;
    case RUNNING:
      requeue = isRequeue;
      setStatus(Status.STOPPING);
      break;
    case QUEUED:
    case SCHEDULED:
      setStatus(Status.STOPPED);
      break;
    case RETRYING:
      // The timer is cancelled first so it cannot call start() after the job is stopped.
      resetRetry();
      setStatus(Status.STOPPED);
      break;
    default:
      assert false : status;
      break;
    }
  }

  /**
   * Returns a string suitable for display in the job view table.
   */
  public abstract String getViewStatusString(boolean detailed);
}
