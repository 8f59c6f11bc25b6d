package xfer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads hot folder statistics from XML files.
 * 
 */
public class HotFolderStatsReader {

	/**
	 * XML file handler that is used to parse and read the XML files produced by the Solrafen hot folder watcher.
	 */
	private class MyHandler extends DefaultHandler {

		private HotFolderFileInfo currentFile;

		private String currentValue;

		private Collection<HotFolderFileInfo> files = new LinkedList<HotFolderFileInfo>();

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			// The parser may deliver one element's text in several chunks, so chunks are appended;
			// startElement resets the buffer.
			currentValue += new String(ch, start, length);
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void endElement(final String uri, final String localName, final String name) {
			if (name.equals(FILE_TAG)) {
				// A DELETED file returns early, so it is neither counted, listed nor added to the
				// byte totals.
				switch (currentFile.getSyncState()) {
				case DELETED:
					currentFile = null;
					return;
				case DONE:
					completeFiles++;
					break;
				case FAILED:
					failedFiles++;
					// failed files are also counted as pending
				case PENDING:
					pendingFiles++;
					break;
				case QUEUED:
				case TRANSFERRING:
				case READY:
					xferringFiles++;
					break;
				default:
					break;
				}
				// The list stops growing at DEFAULT_FILE_LIMIT, but counters and byte totals still
				// cover every file: 1500 files give a 1000-entry list and counts that sum to 1500.
				if (files.size() < DEFAULT_FILE_LIMIT) {
					files.add(currentFile);
				}
				totalB += currentFile.getSizeBytes();
				writtenB += currentFile.getWrittenBytes();
				currentFile = null;
			} else if (currentFile != null) {
				currentFile.processXMLElement(name, currentValue);
			} else if (name.equals(MESSAGE_TAG)) {
				setStatusMessage(currentValue);
			}
		}

		public List<HotFolderFileInfo> getFiles() {
			// Returns a copy so the list survives the clear in the next startDocument.
			List<HotFolderFileInfo> copy = new ArrayList<HotFolderFileInfo>();
			copy.addAll(files);
			return copy;
		}

		@Override
		public void startDocument() {
			currentFile = null;
			currentValue = "";
			files.clear();
		}

		@Override
		public void startElement(final String uri, final String localName, final String name, final Attributes attributes) {
			if (name.equals(FILE_TAG)) {
				currentFile = new HotFolderFileInfo();
			}
			currentValue = "";
		}
	}

	private final int DEFAULT_FILE_LIMIT = 1000;
	private final String FILE_TAG = "FILE";
	private final String MESSAGE_TAG = "MESSAGE";
	private int completeFiles;
	private int failedFiles;
	private List<HotFolderFileInfo> files = new ArrayList<HotFolderFileInfo>();
	private MyHandler handler;
	private final Logger LOGGER = LoggerFactory.getLogger(HotFolderStatsReader.class);
	private int pendingFiles;
	private XMLReader reader;
	private String statusMessage;
	private long totalB;
	private long writtenB;
	private int xferringFiles;

	/**
	 * Locale.US lets English day and month names parse whatever the default locale.
	 */
	private final DateFormat HF_PARSE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

	private final boolean mStatsRead;

	/**
	 * Constructs a new <code>HotFolderStatsReader</code>, which parses the statistics found in the specified hot folder
	 * status file.
	 *
	 * @param hotFolder
	 *             the hot folder whose stats file is read.
	 * @throws IOException
	 *             if there is an error while reading the stats from the XML file.
	 * @throws SAXException
	 *             if there is an error while parsing the XML file.
	 */
	public HotFolderStatsReader(final MyHotFolderJob hotFolder) throws SAXException, IOException {
		reader = XMLReaderFactory.createXMLReader();
		// do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		handler = new MyHandler();
		reader.setContentHandler(handler);
		// With DefaultHandler as error handler, recoverable errors are ignored and fatal ones are
		// thrown.
		reader.setErrorHandler(handler);
		mStatsRead = readStats(hotFolder);
	}

	public boolean isStatsRead() {
		return mStatsRead;
	}

	/**
	 * Returns the number of files that have been completely synced in the folder being monitored by this hot folder.
	 *
	 * @return the number of files that have been completely synced in the monitored folder.
	 */
	public int getCompleteFiles() {
		return completeFiles;
	}

	public int getFailedFiles() {
		return failedFiles;
	}

	/**
	 * Returns a list that contains up to the first 1,000 files listed in the stats file of this hot folder.
	 *
	 * @return a list that contains up to the first 1,000 files listed in the stats file of this hot folder.
	 */
	public List<HotFolderFileInfo> getFiles() {
		return files;
	}

	/**
	 * Returns the number of files that Solrafen has not yet started to sync in the folder being monitored by this hot
	 * folder.
	 *
	 * @return the number of files that Solrafen has not yet started to sync in the folder being monitored by this hot
	 *         folder.
	 */
	public int getPendingFiles() {
		return pendingFiles;
	}

	/**
	 * Returns the hot folder status message text.
	 *
	 * @return the hot folder status message text.
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Returns the total number of bytes that Solrafen must sync in the folder being monitored. This total includes those
	 * files that have been synced and those files that have not yet been synced.
	 *
	 * @return the total number of bytes that Solrafen must sync in the folder being monitored.
	 */
	public long getTotalB() {
		return totalB;
	}

	/**
	 * Returns the total number of files that Solrafen must sync in the folder being monitored by this hot folder. This
	 * total will be the number of files that have already been synced + the number of files that have started syncing +
	 * the number of files that Solrafen has not yet started to sync in the monitored folder.
	 *
	 * @return the total number of files that Solrafen must sync in the folder being monitored by this hot folder.
	 */
	public int getTotalFiles() {
		// Failed files are already in the pending count, so failedFiles is not added again.
		return getCompleteFiles() + getPendingFiles() + getXferringFiles();
	}

	/**
	 * Returns the total number of bytes that have been synced in the folder being monitored by this hot folder. This
	 * value will always be less than or equal to the total number of bytes in the monitored folder because files that
	 * are in the process of syncing will have a written value of less than 100%. Files that have not started to sync
	 * yet will not be included in this total.
	 *
	 * @return the total number of bytes that have been synced in the folder being monitored by this hot folder.
	 */
	public long getWrittenB() {
		return writtenB;
	}

	/**
	 * Returns the number of files that Solrafen has started to sync but are incomplete in the folder being synced by this
	 * hot folder.
	 *
	 * @return the number of files that Solrafen has started to sync but are incomplete in the folder being synced by this
	 *         hot folder.
	 */
	public int getXferringFiles() {
		return xferringFiles;
	}

	public static DateFormat getOutDateFormat() {
		return Messages.createDateFormat();
	}

	private boolean readStats(final MyHotFolderJob hotFolder) throws SAXException, IOException {
		LOGGER.debug("Parsing hot folder stats from {}", hotFolder.getStatsFilePath());
		completeFiles = 0;
		totalB = writtenB = 0;
		xferringFiles = pendingFiles = failedFiles = 0;
		boolean result = false;
		try {
			reader.parse(new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(hotFolder.getStatsFilePath()), "UTF-8"))));
			result = true;
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getLocalizedMessage() + " [" + hotFolder.getStatsFilePath() + "]");
		} catch (IOException e) {
			throw new IOException("Error reading file [" + hotFolder.getStatsFilePath() + "]: " + e, e);
		} catch (SAXParseException e) {
			// A file that ends early is logged, not thrown. Counters keep what was read before the
			// cut, a FILE left open is not counted, and the method returns false.
			if ("Premature end of file.".equals(e.getLocalizedMessage())) {
				LOGGER.error(e.getLocalizedMessage(), e);
			} else {
				throw e;
			}
		}
		// This runs after a caught error too, so the files of a partial parse are kept.
		files = handler.getFiles();
		return result;
	}

	private void setStatusMessage(String pMsg) {
		LOGGER.debug("Status: {}", pMsg);
		// A MESSAGE element never leaves the status null; it stays null only when no MESSAGE is
		// read.
		if (pMsg == null) {
			pMsg = "";
		}
		String msgKey = "HotFolderStats.status.";
		// The offsets skip the matched prefix: 13, 14, 18 and 13 are the lengths of the four
		// strings. "Scheduled at Mon Jan 05 14:03:22 2015" gives key suffix "Scheduled_at" and
		// date text "Mon Jan 05 14:03:22 2015".
		int dateIndex = pMsg.indexOf("Scheduled at ");
		if (dateIndex >= 0) {
			dateIndex += 13;
			msgKey += "Scheduled_at";
		}
		if (dateIndex == -1) {
			dateIndex = pMsg.indexOf("Scheduled for ");
			if (dateIndex >= 0) {
				dateIndex += 14;
				msgKey += "Scheduled_for";
			}
		}
		if (dateIndex == -1) {
			dateIndex = pMsg.indexOf("Idle (finished at ");
			if (dateIndex >= 0) {
				dateIndex += 18;
				msgKey += "Idle_at";
			}
		}
		if (dateIndex == -1) {
			dateIndex = pMsg.indexOf("Logon failure");
			if (dateIndex >= 0) {
				dateIndex += 13;
				msgKey += "Init_hot_folder_failed_Logon_failure";
			}
		}
		if (dateIndex >= 0) {
			// convert date from hot folder format to current locale
			final DateFormat format = getOutDateFormat();
			// DateFormat instances are not synchronized, so the format is locked while it is used.
			synchronized (format) {
				try {
					pMsg = Messages.getMessage(msgKey, format.format(HF_PARSE_FORMAT.parse(pMsg.substring(dateIndex, pMsg.length()).trim())));
				} catch (Exception e) {
					// on failure the raw message is kept
					LOGGER.warn(e.getLocalizedMessage());
				}
			}
		} else if (pMsg.length() > 0) {
			// Other messages become keys with spaces turned to underscores: "Not running" looks up
			// "HotFolderStats.status.Not_running". When there is no entry, the raw text stays.
			final String messageKey = "HotFolderStats.status." + pMsg.replace(' ', '_');
			final String tempMessage = Messages.getString(messageKey, false);
			if (tempMessage != null) {
				pMsg = tempMessage;
			}
		}
		statusMessage = pMsg;
	}

}
