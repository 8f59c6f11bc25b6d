/*
 * Tracks a hot-folder job's transfer sessions as one running "batch" and keeps batch totals
 * (files, bytes, lost bytes, rate, loss) across those sessions. Session events arrive through
 * handleUpdateXfer and are passed one at a time to handleOneEvent. That method filters them with
 * shouldHandleMessage, opens or closes the batch, moves the job status, and calls updateStats.
 * updateStats feeds the two-level batch counters by one of two paths: push counting goes file by
 * file, and pull counting copies each session's totals. The counters and batch file list are
 * changed under mCounterLock, and the UI and status methods read them back through the getters.
 */
package xfer;

import solrafen.faspmanager.FaspError;
import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.Session;
import solrafen.faspmanager.TransferUnitInfo;
import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.util.PrintUtils;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HotFolderJob extends XferJob {

	private static final Logger LOGGER = LoggerFactory.getLogger(HotFolderJob.class);

	private static final long serialVersionUID = -3204720357218342699L;
	
	/**
	 * Each batch counter keeps the total of finished sessions plus the latest in-progress value. A
	 * new session can then report its own totals without losing what earlier sessions added.
	 */
	private final IntBatchCounter mBatchCompletedFileCount = new IntBatchCounter();
	private final IntBatchCounter mBatchErrorFileCount = new IntBatchCounter();
	/**
	 * Holds the files seen in the current batch. limitBatchFileListSize keeps it near 1000
	 * entries, and resetStats clears it when a batch starts.
	 */
	private final List<FileInfo> mBatchFileList = new ArrayList<>(1000);
	/**
	 * Goes true in handleBatchStart and false in handleBatchEnd, or in handleBatchError once the
	 * job is STOPPED. While it is true, shouldHandleMessage lets every event through.
	 */
	private volatile boolean mBatchInProgress = false;
	/**
	 * Makes sendStartMail fire at most once per batch, on the first event that shows transferred
	 * bytes.
	 */
	private volatile boolean mBatchBytesTransferred = false;
	private volatile int mBatchLossPct = 0;
	private final LongBatchCounter mBatchLostB = new LongBatchCounter();
	private volatile long mBatchRateBps = 0;
	private final LongBatchCounter mBatchSkippedFileCount = new LongBatchCounter();
	private final LongBatchCounter mBatchSourceB = new LongBatchCounter();
	private final IntBatchCounter mBatchSourceFileCount = new IntBatchCounter();
	private final LongBatchCounter mBatchWrittenB = new LongBatchCounter();
	private final LongBatchCounter mBatchXferredB = new LongBatchCounter();
	/**
	 * Counts SESSION_ERROR events in a row for an unscheduled job. It goes back to 0 as soon as
	 * any bytes are transferred, and also on a stop or a scheduled error.
	 */
	private int mRetryCount = 0;
	/**
	 * Tells updateDetailsView to refill the source, destination and initiator labels.
	 * handleNewXfer sets it, and the first refill clears it.
	 */
	private boolean mUpdateInfoForNewXferFlag = true;
	/**
	 * Guards the counters and batch file list, so that value pairs such as written/source bytes
	 * are read from the same update.
	 */
	private Lock mCounterLock = new ReentrantLock();


	protected HotFolderJob(FaspManager pFaspManager) {
		super(pFaspManager);
	}

	protected HotFolderJob(String pId, FaspManager pFaspManager) {
		super(pId, pFaspManager);
	}



	public int getBatchCompletedFileCount() {
		return mBatchCompletedFileCount.value();
	}

	public int getBatchErrorFileCount() {
		return mBatchErrorFileCount.value();
	}

	public List<FileInfo> getBatchFileList() {
		return mBatchFileList;
	}

	public int getBatchLossPct() {
		return mBatchLossPct;
	}

	public long getBatchLostB() {
		return mBatchLostB.value();
	}

	public long getBatchSkippedFileCount() {
		return mBatchSkippedFileCount.value();
	}

	public long getBatchRateBps() {
		return mBatchRateBps;
	}

	public long getBatchSourceB() {
		return mBatchSourceB.value();
	}

	public int getBatchSourceFileCount() {
		return mBatchSourceFileCount.value();
	}

	public long getBatchWrittenB() {
		return mBatchWrittenB.value();
	}

	public long getBatchXferredB() {
		return mBatchXferredB.value();
	}

	@Override
	public FileCountValue getFileCount() {
		// Returns an empty value when no transfer exists yet, so the batch counters are not
		// reported before any session.
		if (getCurrentXfer() == null) {
			return new FileCountValue();
		}

		mCounterLock.lock();
		try {
			return new FileCountValue(getBatchCompletedFileCount(), getBatchSourceFileCount());
		} finally {
			mCounterLock.unlock();
		}
	}

	/**
	 * Linear search that returns the first entry with a matching name, or null. updatePushCounters
	 * uses it to find an older version of a re-sent file.
	 */
	private FileInfo getFileInfoFromBatchFileList(String pName) {
		for (int i = 0; i < mBatchFileList.size(); i++) {
			final FileInfo fi = mBatchFileList.get(i);
			if (fi.getName().equals(pName)) {
				return fi;
			}
		}
		return null;
	}

	/**
	 * Reflection lookup searches methods declared here first, then falls back to the superclass
	 * lookup, so overrides in this class take priority.
	 */
	@Override
	protected Method getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		try {
			return HotFolderJob.class.getDeclaredMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			return super.getMethod(name, parameterTypes);
		}
	}

	@Override
	public int getProgressPct() {
		return getSize().getProgressPct();
	}

	@Override
	public RemainingValue getRemaining() {
		// Push jobs report an empty remaining value instead of the superclass estimate.
		if (isPush()) {
			return new RemainingValue();
		}
		return super.getRemaining();
	}

	public int getRetryCount() {
		return mRetryCount;
	}

	@Override
	public String getShortStatusString() {
		return getViewStatusString(false);
	}

	@Override
	public SizeValue getSize() {
		if (getCurrentXfer() == null) {
			return new SizeValue();
		}

		mCounterLock.lock();
		try {
			return new SizeValue(getBatchWrittenB(), getBatchSourceB());
		} finally {
			mCounterLock.unlock();
		}
	}

	@Override
	public SpeedValue getSpeed() {
		final Xfer xfer = getCurrentXfer();
		// Once the current transfer has finished, the batch's average rate is shown instead of the
		// live speed.
		if (xfer != null && xfer.isFinished()) {
			return new SpeedValue(getBatchRateBps());
		}
		return super.getSpeed();
	}

	@Override
	public String getViewStatusString(boolean pDetailed) {
		final Xfer xfer = getCurrentXfer();
		final Job.Status status = getStatus();
		String statusText = status.toString();
		switch (status) {
			case COMPLETE:
				statusText = Messages.getString("HotFolderJob.status.completed.idle");
				if (xfer != null) {
			        final DateFormat formatter = Messages.createDateFormat();
					// Finish time is the transfer's start time plus its total elapsed time. For
					// example, a start of 1,000,000 ms plus 30,000 ms elapsed formats as the
					// instant 1,030,000 ms.
					statusText = Messages.getMessage("HotFolderJob.status.completed.idle.finished-at", formatter.format(new Date(xfer.getStartTimeMs() + xfer.getTotalElapsedMs())));
				}
				break;
			case ERROR:
				if (xfer != null) {
					// A cancelled transfer reads as stopped. Any other error is worded as a retry,
					// and the error description is appended only in the detailed view and only
					// when it is not empty.
					if (xfer.getErrCode() == FaspError.CANCELLED) {
						statusText = Messages.getString("HotFolderJob.status.stopped");
					} else {
						statusText = Messages.getMessage("HotFolderJob.status.retrying", statusText);
						if (pDetailed && xfer.getErrDescription().length() > 0) {
							statusText = Messages.getMessage("HotFolderJob.status.retrying.detailled", statusText, xfer.getErrDescription());
						}
					}
				}
				break;
			case RUNNING:
				// A pull job whose transfer has finished counts as idle while still RUNNING. A
				// push job, or an unfinished transfer, shows the live speed in the detailed view
				// during TRANSFERRING.
				if (xfer != null && (isPush() || !xfer.isFinished())) {
					if (pDetailed && xfer.getState() == Session.State.TRANSFERRING) {
						statusText = Messages.getMessage("HotFolderJob.status.running.transferring", getSpeed().displayValue);
					}
				} else {
					statusText = Messages.getString("HotFolderJob.status.running.idle");
				}
				break;
			default:
				break;
		}
		return statusText;
	}

	protected void handleBatchEnd(FileTransferSession.Event pEvent, Xfer pXfer) {

		// Clearing both flags lets the next accepted event open a new batch through
		// handleBatchStart.
		mBatchInProgress = false;
		mBatchBytesTransferred = false;

		LOGGER.debug("hot folder batch end - name=" + getName() + " id=" + getId());
	}


	protected void handleBatchError(FileTransferSession.Event pEvent, Xfer pXfer) {
		final Job.Status status = getStatus();
		// The batch is closed only when the job was stopped. For other errors the batch stays
		// open, so a retried session keeps adding to the same totals.
		if (status == Job.Status.STOPPED) {
			mBatchInProgress = false;
			mBatchBytesTransferred = false;
			LOGGER.debug("Batch Error (Stopped)");
		} else {
			LOGGER.debug("Batch Error");
		}
	}

	/**
	 * Empty hook, called from handleOneEvent once per batch when bytes first move.
	 */
	protected void sendStartMail(FileTransferSession.Event pEvent, Xfer pXfer) {
	}

	protected void handleBatchStart(FileTransferSession.Event pEvent, Xfer pXfer) {

		mBatchInProgress = true;
		// Counters are cleared before the start time is reset, so the rate in updateStats is
		// computed against the new batch only.
		resetStats();
		setStartTimeMs(System.currentTimeMillis());

		LOGGER.debug("hot folder batch start - name=" + getName() + " id=" + getId());
	}

	@Override
	protected void handleNewXfer(Xfer pXfer) {
		mUpdateInfoForNewXferFlag = true;
		// Saves the job's start time before the superclass call and puts it back afterwards,
		// unless it was -1. A new transfer inside a running batch therefore keeps the batch's
		// elapsed time.
		final long startTimeMs = getStartTimeMs();
		super.handleNewXfer(pXfer);
		if (startTimeMs != -1) {
			setStartTimeMs(startTimeMs);
		}
	}
	
	/**
	 * Order matters here. First the filter, then the start-mail check, then opening the batch,
	 * then the counter update, then the status change. The status read before the switch comes
	 * after any RUNNING set by a batch start.
	 */
	protected void handleOneEvent(FileTransferSession.Event pEvent, Xfer pXfer, FileInfo pFi) {

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("handleUpdateXfer-1: " + getStatus() + ", mBatchInProgress:  " + mBatchInProgress);
		}

		if (!shouldHandleMessage(pEvent, pXfer, pFi)) {
			// Even a filtered-out event still publishes the transfer when a scheduled session
			// starts, so listeners see it.
			if (isScheduled() && pEvent == FileTransferSession.Event.SESSION_START) {
				// let listeners see the xfer when a scheduled session starts
				firePropertyChange("xfer", null, pXfer);
			}
			return;
		}

		// The check runs before the batch opens, so on an event that itself starts the batch the
		// mail is deferred to a later event.
		if (mBatchInProgress && !mBatchBytesTransferred && pXfer.getTotalTransferredBytes() > 0) {
			mBatchBytesTransferred = true;
			sendStartMail(pEvent, pXfer);
		}
		
		if (!mBatchInProgress) {
			handleBatchStart(pEvent, pXfer);
			setStatus(Job.Status.RUNNING);
		} else if (pXfer.getCookie().contains(":pull:")) {
			resetStats();
		}

		setLastUpdateTimeMs(System.currentTimeMillis());
		updateStats(pEvent, pXfer, pFi);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("handleUpdateXfer-2: " + getStatus() + ", mBatchInProgress:  " + mBatchInProgress);
		}


		final Job.Status status = getStatus();

		if (pXfer.getTotalTransferredBytes() > 0) {
			// reset failure count once transfer has started
			mRetryCount = 0;
		}

		// Ordinary progress events keep the job RUNNING unless a stop is pending, so a STOPPING
		// status is not overwritten.
		switch (pEvent) {
			case SESSION_START:
	     	case BANDWIDTH_MEASUREMENT:
	     	case CONNECTING:
	     	case FILE_ERROR:
	     	case RATE_MODIFICATION:
				if (status != Job.Status.STOPPING) {
					setStatus(Job.Status.RUNNING);
				}
				break;
	     	case PROGRESS:
	     	case FILE_START:
	     	case FILE_STOP:
				if (status != Job.Status.STOPPING) {
					setStatus(Job.Status.RUNNING);
				}
				break;
			case SESSION_ERROR:
				// An error during a stop finalises the stop. Otherwise a scheduled job goes back
				// to SCHEDULED without counting a retry, and an unscheduled job counts a retry and
				// goes to ERROR.
				if (status == Job.Status.STOPPING || status == Job.Status.STOPPED) {
					mRetryCount = 0;
					setStatus(Job.Status.STOPPED);
					if (mBatchInProgress) {
						handleBatchError(pEvent, pXfer);
					}
				} else {
					if (isScheduled()) {
						mRetryCount = 0;
						setStatus(Job.Status.SCHEDULED);
					} else {
						mRetryCount++;
						setStatus(Job.Status.ERROR);
					}
					if (mBatchInProgress) {
						handleBatchError(pEvent, pXfer);
					}
				}
				break;
			case SESSION_STOP:
				mRetryCount = 0;
				// A stop ends the batch only when the job was being stopped, or when the cookie
				// marks a pull or final session. Any other SESSION_STOP is a middle session, and
				// the job stays RUNNING.
				if (status == Job.Status.STOPPING || status == Job.Status.STOPPED) {
					setStatus(Job.Status.STOPPED);
					if (mBatchInProgress) {
						handleBatchEnd(pEvent, pXfer);
					}
				} else if (pXfer.getCookie().contains(":pull:") || pXfer.getCookie().contains(":final:")) {
					// batch end on last cookie stop
					if (isScheduled()) {
						setStatus(Job.Status.SCHEDULED);
					} else {
						setStatus(Job.Status.COMPLETE);
					}
					if (mBatchInProgress) {
						handleBatchEnd(pEvent, pXfer);
					}
				} else {
					setStatus(Job.Status.RUNNING);
				}
				break;
			default:
				// Any event type not listed above is treated as unexpected, and this fails only
				// when assertions are enabled.
				assert false : pEvent;
				break;
		}

		// Fired after every handled event, so views re-read status and counters once per event.
		firePropertyChange("xfer", null, getCurrentXfer());
	}

	@Override
	protected void handleUpdateXfer(LinkedList<FileSessionEvent> pEvents) {
		// Events are handled in list order. Each one can change status and counters for the next.
		for (FileSessionEvent e : pEvents) {
			handleOneEvent(e.getType(), e.getXfer(), e.getFileInfo());
		}
	}

	public boolean isBatchInProgress() {
		return mBatchInProgress;
	}

	private boolean isInBatchFileListReverse(FileInfo pFi) {
		// Uses equals via lastIndexOf, which scans from the end, so recently added files are found
		// first.
		return mBatchFileList.lastIndexOf(pFi) != -1;
	}

	public boolean isPush() {
		final Xfer xfer = getCurrentXfer();

		final boolean upload = isUpload();
		if (xfer == null) {
			return upload;
		}

		final boolean remote = xfer.isRemotelyInitiated();
		// Push means the local side sends. That is true for an upload started locally, or a
		// download started remotely, as in upload=true/remote=false or upload=false/remote=true.
		// With no transfer yet, it simply follows isUpload.
		return (upload && !remote) || (!upload && remote);
	}

	private void limitBatchFileListSize() {
		final Iterator<FileInfo> it = mBatchFileList.iterator();
		// First pass drops FINISHED entries from oldest to newest, only until the size is back to
		// 1000. Pending and failed files are kept as long as possible.
		while (it.hasNext() && mBatchFileList.size() > 1000) {
			final FileInfo fi = it.next();
			if (fi.getState() == TransferUnitInfo.State.FINISHED) {
				it.remove();
			}
		}
		// If too many unfinished entries remain, the oldest ones are dropped from the front
		// regardless of state.
		while (mBatchFileList.size() > 1000) {
			mBatchFileList.remove(0);
		}
	}

	private void logCounterValues() {

		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		LOGGER.debug("Counters for " + getName() + ":"
				+ "\n  Completed: " + mBatchCompletedFileCount.value()
				+ "\n  Skipped: "+ mBatchSkippedFileCount.value()
				+ "\n  Error: " + mBatchErrorFileCount.value()
				+ "\n  Total: " + mBatchSourceFileCount.value()
				
				+ "\n  Written: " + PrintUtils.stringFromSize(mBatchWrittenB.value())
				+ "\n  Transferred: " + PrintUtils.stringFromSize(mBatchXferredB.value())
				+ "\n  Total: " + PrintUtils.stringFromSize(mBatchSourceB.value()));
	}

	private void logCounterValuesShort(FileTransferSession.Event pEvent) {

		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		LOGGER.debug("hot folder counters -"
				+ " name=" + getName()
				+ " event=" + pEvent
				+ " files c/s/e/t=" + mBatchCompletedFileCount.value() + "/" + mBatchSkippedFileCount.value() + "/" + mBatchErrorFileCount.value() + "/" + mBatchSourceFileCount.value()
				+ " bytes w/t/t=" + mBatchWrittenB.value() + "/" + mBatchXferredB.value() + "/" + mBatchSourceB.value()
				+ " id=" + getId());
	}

	protected void resetStats() {
		mCounterLock.lock();
		try {
			mBatchCompletedFileCount.reset();
			mBatchErrorFileCount.reset();
			mBatchLostB.reset();
			mBatchSkippedFileCount.reset();
			mBatchSourceB.reset();
			mBatchSourceFileCount.reset();
			mBatchWrittenB.reset();
			mBatchXferredB.reset();
			mBatchFileList.clear();
		} finally {
			mCounterLock.unlock();
		}
	}

	/**
	 * Decides whether an event changes anything for an idle pull job. Events are always accepted
	 * during a batch, for push jobs, before the first transfer, once bytes have moved, and on
	 * errors. Otherwise an event is accepted only if its totals differ from the batch counters or
	 * it names a file not yet listed.
	 */
	private boolean shouldHandleMessage(FileTransferSession.Event pEvent, Xfer pXfer, FileInfo pFi) {

		if (mBatchInProgress) {
			return true;
		}
		if (isPush()) {
			return true;
		}
		if (getCurrentXfer() == null) {
			// first transfer
			return true;
		}
		if (pXfer.getTotalTransferredBytes() > 0) {
			return true;
		}
		if (pEvent == FileTransferSession.Event.SESSION_ERROR) {
			return true;
		}
		// A zero size or count from the transfer is treated as "not known yet" rather than as a
		// change.
		if(pXfer.getSourceSizeBytes() != 0 && getBatchSourceB() != pXfer.getSourceSizeBytes()) {
			return true;
		}
		if (pXfer.getSourceFileCount() != 0 && getBatchSourceFileCount() != pXfer.getSourceFileCount()) {
			return true;
		}
		if (pEvent == FileTransferSession.Event.SESSION_STOP
				&& (getBatchCompletedFileCount() != pXfer.getCompletedFileCount() || getBatchWrittenB() != pXfer.getTotalWrittenBytes())) {
			return true;
		}
		// file not yet in the batch list
		if (mBatchFileList.size() < 1000 && pFi != null && !isInBatchFileListReverse(pFi)) {
			return true;
		}

		return false;
	}

	private void updateBatchFileList(FileTransferSession.Event pEvent, Xfer pXfer, FileInfo pFi) {
		// Nothing is recorded until the transfer lists files and the event names one.
		final int xferFileListSize = pXfer.getFileInfoListSize();
		if (xferFileListSize == 0 || pFi == null) {
			return;
		}

		// An empty list is seeded with the transfer's whole file list. After that, only files not
		// already present are appended.
		if (mBatchFileList.size() == 0) {
			List<FileInfo> xferFileList = pXfer.getFileInfoList();
			for (FileInfo file : xferFileList) {
				mBatchFileList.add(file);
			}
		} else if (!isInBatchFileListReverse(pFi)) {
			mBatchFileList.add(pFi);
		}

		limitBatchFileListSize();
	}

	@Override
	protected void updateDetailsView(PropertyChangeEvent evt) {

		// The status label is refreshed on every call. Status and start-time property changes stop
		// there, because they do not affect the other labels.
		if (detailsUi == null) {
			return;
		}

		detailsUi.statusLabel.setText(getViewStatusString(true));

		if (evt != null &&(evt.getPropertyName() == "status" || evt.getPropertyName() == "start_time")) {
			return;
		}

		Xfer xfer = getCurrentXfer();
		String avgRateBpsStr = "-";
		String elapsedStr = "-";
		String rttMsStr = "-";
		String avgLossPctStr = "-";
		if (xfer != null) {
			// Elapsed time is shown in whole seconds, so 125,900 ms becomes 125 s, together with
			// the batch start time.
			elapsedStr = Messages.getMessage("HotFolderJob.elapsed-time.label", TimeUtils.timePeriodStringFromSeconds(getElapsedMs() / 1000), TimeUtils.timeStringFromEpoch(getStartTimeMs()));
			avgRateBpsStr = PrintUtils.stringFromRate(mBatchRateBps);
			rttMsStr = Messages.getMessage("HotFolderJob.rtt.label", xfer.getRttMs());
			avgLossPctStr = Messages.getMessage("HotFolderJob.average-loss.label", mBatchLossPct);
		}
		detailsUi.remainingLabel.setText(" ");

		detailsUi.sizeValueLabel.setText(this.getSize().getDisplayValue());
		detailsUi.fileCountValueLabel.setText(getFileCount().getDisplayValue());
		detailsUi.avgSpeedValueLabel.setText(avgRateBpsStr);
		detailsUi.elapsedValueLabel.setText(elapsedStr);
		detailsUi.rttValueLabel.setText(rttMsStr);
		detailsUi.lossValueLabel.setText(avgLossPctStr);
		detailsUi.encValueLabel.setText(xfer == null || xfer.getEncryption() == null ? NO_VALUE_TEXT : xfer.getEncryption().toString());

		// Source, destination and initiator labels are filled once per new transfer. The initiator
		// is anonymous when the user or host is empty.
		if (mUpdateInfoForNewXferFlag) {
			detailsUi.sourceNameLabel.setText(getSourceNameString());
			detailsUi.sourcePathsLabel.setText(getSourcePathsString(xfer));
			detailsUi.destNameLabel.setText(getDestNameString());
			detailsUi.destPathLabel.setText(getDestPathString(xfer));
	
			detailsUi.initiatorValueLabel.setText(
					xfer == null || (xfer.getUser().length() == 0 || xfer.getHost().length() == 0) ? 
							Messages.getString("HotFolderJob.remote-initiator.anonymous.label") : Messages.getMessage("HotFolderJob.remote-initiator.label", xfer.getUser(), xfer.getHost()));
			mUpdateInfoForNewXferFlag = false;
		}
	}

	@Override
	protected void updateFilesView() {
	}

	/**
	 * Pull counters copy the transfer's cumulative totals for the current session. Progress events
	 * only overwrite the in-progress part. SESSION_ERROR or SESSION_STOP folds those totals into
	 * the batch, so the next session starts counting on top.
	 */
	private void updatePullCounters(FileTransferSession.Event pEvent, Xfer pXfer, FileInfo pFi) {
		updateBatchFileList(pEvent, pXfer, pFi);

		if (pEvent == FileTransferSession.Event.SESSION_ERROR || pEvent == FileTransferSession.Event.SESSION_STOP) {
			mBatchCompletedFileCount.endSession(pXfer.getCompletedFileCount());
			mBatchErrorFileCount.endSession(pXfer.getErrorFileCount());
			mBatchLostB.endSession(pXfer.getTotalLostBytes());
			mBatchSkippedFileCount.endSession(pXfer.getFilesSkipped());
			mBatchSourceB.endSession(pXfer.getSourceSizeBytes());
			mBatchSourceFileCount.endSession(pXfer.getSourceFileCount());

			mBatchWrittenB.endSession(pXfer.getTotalWrittenBytes());
			mBatchXferredB.endSession(pXfer.getTotalTransferredBytes());
			logCounterValuesShort(pEvent);
		} else {
			mBatchCompletedFileCount.update(pXfer.getCompletedFileCount());
			mBatchErrorFileCount.update(pXfer.getErrorFileCount());
			mBatchLostB.update(pXfer.getTotalLostBytes());
			mBatchSkippedFileCount.update(pXfer.getFilesSkipped());
			mBatchSourceB.update(pXfer.getSourceSizeBytes());
			mBatchSourceFileCount.update(pXfer.getSourceFileCount());
			
			mBatchWrittenB.update(pXfer.getTotalWrittenBytes());
			mBatchXferredB.update(pXfer.getTotalTransferredBytes());
			logCounterValuesShort(pEvent);
		}
	}

	private void updatePushCounters(FileTransferSession.Event pEvent, Xfer pXfer, FileInfo pFi) {
		// A file with the same name but a new ID replaces its older version. The old entry's
		// completed or error count, size, file count and written bytes are taken back out before
		// the new one is counted.
		if (pFi != null) {
			FileInfo existingFi = getFileInfoFromBatchFileList(pFi.getName());
			if (existingFi != null && !existingFi.getID().equals(pFi.getID())) {
				// remove older version of file from batch stats before processing
				mBatchFileList.remove(existingFi);
	
				if (existingFi.getState() == TransferUnitInfo.State.FINISHED) {
					mBatchCompletedFileCount.endSession(-1);
				} else if (existingFi.getState() == TransferUnitInfo.State.FAILED) {
					mBatchErrorFileCount.endSession(-1);
				}
				mBatchSourceB.endSession(-1 * existingFi.getSizeBytes());
				mBatchSourceFileCount.endSession(-1);
				mBatchWrittenB.endSession(-1 * existingFi.getWrittenBytes());
			}
		}

		updateBatchFileList(pEvent, pXfer, pFi);
		// A file's own totals are folded in only when it ends. FILE_STOP adds one completed file,
		// and FILE_ERROR adds one failed file.
		if (pEvent == FileTransferSession.Event.FILE_STOP || pEvent == FileTransferSession.Event.FILE_ERROR) {
			mBatchCompletedFileCount.endSession(pEvent == FileTransferSession.Event.FILE_STOP ? 1 : 0);
			mBatchErrorFileCount.endSession(pEvent == FileTransferSession.Event.FILE_ERROR ? 1 : 0);
			mBatchSourceB.endSession(pFi.getSizeBytes());
			mBatchSourceFileCount.endSession(1);
			mBatchWrittenB.endSession(pFi.getWrittenBytes());
		} else if (pEvent == FileTransferSession.Event.SESSION_ERROR || pEvent == FileTransferSession.Event.SESSION_STOP) {
			mBatchLostB.endSession(pXfer.getTotalLostBytes());
			mBatchSkippedFileCount.endSession(pXfer.getFilesSkipped());
			mBatchXferredB.endSession(pXfer.getTotalTransferredBytes());
			logCounterValuesShort(pEvent);
		} else {
			mBatchLostB.update(pXfer.getTotalLostBytes());
			mBatchSkippedFileCount.update(pXfer.getFilesSkipped());
			// While a file is in flight, it counts as one provisional source file along with its
			// size and written bytes. The next update or endSession replaces these.
			mBatchSourceFileCount.update(1);
			mBatchXferredB.update(pXfer.getTotalTransferredBytes());
			if (pFi != null) {
				mBatchSourceB.update(pFi.getSizeBytes());
				mBatchWrittenB.update(pFi.getWrittenBytes());
			}
		}
		logCounterValuesShort(pEvent);
	}

	protected void updateStats(FileTransferSession.Event event, Xfer xfer, FileInfo fi) {

		// Counter updates take the lock. The rate and loss below are computed afterwards from the
		// getters.
		mCounterLock.lock();
		try {
			if (isPush()) {
				updatePushCounters(event, xfer, fi);
			} else {
				updatePullCounters(event, xfer, fi);
			}
		} finally {
			mCounterLock.unlock();
		}

		if (getElapsedMs() > 0) {
			// Bits per second is bytes × 8 × 1000 / elapsed ms. For example, 1,000,000 bytes in
			// 2000 ms gives 4,000,000 bps. A zero elapsed time gives 0.
			mBatchRateBps = getBatchXferredB() * 8 * 1000 / getElapsedMs();
		} else {
			mBatchRateBps = 0;
		}

		if (getBatchLostB() + getBatchXferredB() > 0) {
			// Whole-percent loss is lost / (lost + transferred). For example, 50 lost and 950
			// transferred gives 5. The division is integer, so it rounds down.
			mBatchLossPct = (int) (getBatchLostB() * 100 / (getBatchLostB() + getBatchXferredB()));
		} else {
			mBatchLossPct = 0;
		}
	}

	boolean validate() {
		return true;
	}

	public String toSyslog() {
		return "HotFolderJob - " + getId() + (isUpload() ? "upload" : "download") + ", status: " + getShortStatusString() + ", source: " + getSourceNameString() + ", dest: " + getDestNameString();
	}



	/**
	 * Two-level counter. update sets value to the finished-session total plus the current
	 * session's figure, and endSession adds its argument to that total. Example: total 10,
	 * update(3) gives 13, then endSession(5) gives total 15 and value 15. A negative endSession
	 * subtracts.
	 */
	private class IntBatchCounter {
		private int mBatch = 0;
		private int mBatchExSession = 0;

		public void endSession(int pSession) {
			mBatchExSession += pSession;
			mBatch = mBatchExSession;
		}

		public void reset() {
			mBatch = 0;
			mBatchExSession = 0;
		}

		public void update(int pSession) {
			mBatch = mBatchExSession + pSession;
		}

		public int value() {
			return mBatch;
		}
	}

	/**
	 * Same two-level scheme as IntBatchCounter, but with long values for byte counts.
	 */
	private class LongBatchCounter {
		private long mBatch = 0;
		private long mBatchExSession = 0;

		public void endSession(long pSession) {
			mBatchExSession += pSession;
			mBatch = mBatchExSession;
		}

		public void reset() {
			mBatch = 0;
			mBatchExSession = 0;
		}

		public void update(long pSession) {
			mBatch = mBatchExSession + pSession;
		}

		public long value() {
			return mBatch;
		}
	}
}
