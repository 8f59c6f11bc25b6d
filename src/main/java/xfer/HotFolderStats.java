/*
 * Holds one snapshot of a hot folder's transfer counts, byte totals, file list and status message,
 * replaced all at once by updateHotFolderStats from a HotFolderStatsReader. Every instance method
 * is synchronized on the object, so an update and a getter never interleave.
 */
package xfer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class HotFolderStats {
	private int completeFiles;
	private int failedFiles;
	private List<HotFolderFileInfo> files = new ArrayList<HotFolderFileInfo>();
	private int pendingFiles;
	private String statusMessage;
	private long totalB;
	private long writtenB;
	private int xferringFiles;
	
	/**
	 * Static, so every instance shares the one date format; each update refreshes it from
	 * HotFolderStatsReader.
	 */
	private static DateFormat sOutDateFormat = HotFolderStatsReader.getOutDateFormat();
	
	
	public synchronized int getCompleteFiles() {
		return completeFiles;
	}

	public synchronized int getFailedFiles() {
		return failedFiles;
	}

	/**
	 * Returns the list object itself, which after an update is whatever list the reader returned.
	 */
	public synchronized List<HotFolderFileInfo> getFiles() {
		return files;
	}

	public synchronized int getPendingFiles() {
		return pendingFiles;
	}

	public synchronized String getStatusMessage() {
		return statusMessage;
	}	
	
	public static DateFormat getOutDateFormat() {
		return sOutDateFormat;
	}

	public synchronized long getTotalB() {
		return totalB;
	}
	
	/**
	 * Failed files are not counted: 3 complete, 2 pending and 1 transferring give 6 whatever the
	 * failed count is.
	 */
	public synchronized int getTotalFiles() {
		return getCompleteFiles() + getPendingFiles() + getXferringFiles();
	}

	public synchronized long getWrittenB() {
		return writtenB;
	}

	public synchronized int getXferringFiles() {
		return xferringFiles;
	}

	public synchronized void updateHotFolderStats(
		HotFolderStatsReader reader) {
		completeFiles = reader.getCompleteFiles();
		failedFiles = reader.getFailedFiles();
		files = reader.getFiles();
		sOutDateFormat = HotFolderStatsReader.getOutDateFormat();
		pendingFiles = reader.getPendingFiles();
		statusMessage = reader.getStatusMessage();
		totalB = reader.getTotalB();
		writtenB = reader.getWrittenB();
		xferringFiles = reader.getXferringFiles();
	}

}
