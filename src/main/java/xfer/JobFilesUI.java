/*
 * Shows the files of one transfer in a sortable table with name, progress and size columns.
 * FileTableModel subscribes to the Xfer given by setXfer. Its listener callbacks only push ADDED,
 * REMOVED or UPDATED events into a bounded, synchronized queue. A Swing Timer drains that queue,
 * applying small batches one event at a time and reloading the whole list from the Xfer for larger
 * ones. The timer runs only between startProcessing and stopProcessing, and the table reads the
 * model through a TableSorter.
 */
package xfer;

import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.FileInfoListListener;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.TransferUnitInfo;
import solrafen.frameworks.ui.table.AsTable;
import solrafen.frameworks.ui.table.TableSorter;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.MiscUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobFilesUI extends AsTable {

	/**
	 * Each constant carries header text, model column position and preferred width; index is what
	 * getValueAt and getColumnClass match on.
	 */
	private enum Columns {
		FILE_NAME(Messages.getString("JobFilesUI.file-name.column"), 0, //$NON-NLS-1$
				100), PROGRESS(
						Messages.getString("JobFilesUI.progress.column"), 1, //$NON-NLS-1$
						50), SIZE(Messages.getString("JobFilesUI.size.column"), 2, //$NON-NLS-1$
								50);

		/**
		 * Linear search by index; returns null when no constant has that index.
		 */
		public static Columns get(int index) {
			for (Columns column : Columns.values()) {
				if (column.index == index) {
					return column;
				}
			}
			return null;
		}

		public int index;
		private String name;

		public int width;

		Columns(String name, int index, int width) {
			this.name = name;
			this.index = index;
			this.width = width;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	private static class FileTableModel extends AbstractTableModel {

		private class Event {
			FileInfo mFile;
			EventType mType;
		}

		enum EventType {
			ADDED, REMOVED, UPDATED
		}

		private List<FileInfo> fileList = new ArrayList<FileInfo>();

		private FileInfoListListener listener;

		private long mFaspEventProcessingIntervalMs;
		private LinkedList<Event> mQueuedEvents = new LinkedList<Event>();
		private Timer mQueueProcessingTimer;
		private int mQueueSize;

		private Xfer xfer;

		public FileTableModel() {
			// Drain interval and queue cap come from system properties, with defaults of 200 ms
			// and 1000 events.
			mFaspEventProcessingIntervalMs = ConversionUtils.longFromString(
					System.getProperty("solrafen.fasp-events.files.processing-interval-ms"), 200L);
			mQueueSize = ConversionUtils.intFromString(System.getProperty("solrafen.fasp-events.queue-size"), 1000);
			listener = new FileInfoListListener() {
				@Override
				public void fileAdded(FileTransferSession pSession, FileInfo pFileInfo) {
					addToQueue(EventType.ADDED, pFileInfo);
				}

				@Override
				public void fileRemoved(FileTransferSession pSession, FileInfo pFileInfo) {
					addToQueue(EventType.REMOVED, pFileInfo);
				}

				@Override
				public void fileUpdated(FileTransferSession pSession, FileInfo pFileInfo) {
					addToQueue(EventType.UPDATED, pFileInfo);
				}
			};
			// The timer is created stopped, so nothing is drained until startProcessing; Swing
			// timers fire on the event dispatch thread, so processQueue changes the table there.
			mQueueProcessingTimer = new Timer((int) mFaspEventProcessingIntervalMs, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent pE) {
					processQueue();
				}
			});
		}

		/**
		 * Once the queue holds mQueueSize events, new ones are dropped and logged only at trace
		 * level; a full queue exceeds ten events, so its drain reloads the list when an Xfer is
		 * set.
		 */
		private void addToQueue(EventType pType, FileInfo pFile) {
			synchronized (mQueuedEvents) {
				if (mQueuedEvents.size() >= mQueueSize) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("File event dropped: " + pType);
					}
					return;
				}
				Event e = new Event();
				e.mType = pType;
				e.mFile = pFile;
				mQueuedEvents.add(e);
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == Columns.PROGRESS.index) {
				return ProgressValue.class;
			} else if (columnIndex == Columns.SIZE.index) {
				return SizeValue.class;
			} else if (columnIndex == Columns.FILE_NAME.index) {
				return String.class;
			}
			return super.getColumnClass(columnIndex);
		}

		@Override
		public int getColumnCount() {
			return Columns.values().length;
		}

		@Override
		public String getColumnName(int column) {
			return Columns.get(column).toString();
		}

		@Override
		public int getRowCount() {
			if (fileList == null) {
				return 0;
			}
			return fileList.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			FileInfo file = fileList.get(rowIndex);
			if (Columns.get(columnIndex) == Columns.FILE_NAME) {
				return file.getName();
			}
			if (Columns.get(columnIndex) == Columns.PROGRESS) {
				if (file.getState() == TransferUnitInfo.State.FAILED) {
					String msg = file.getErrDescription().length() > 0 ? Messages.getMessage(
							"JobFilesUI.progress.error.message.with-detail", file.getErrDescription())
							: Messages.getString("JobFilesUI.progress.error.message");
					return new ProgressValue(msg);
				} else if (file.getState() == TransferUnitInfo.State.TRANSFERRING) {
					return new ProgressValue(file.getProgressPct());
				} else {
					if (file instanceof HotFolderFileInfo) {
						return new ProgressValue(((HotFolderFileInfo) file).getSyncState().toString());
					}
					return new ProgressValue(Job.getStatusStringByInfoState(file.getState()));
				}
			}
			if (Columns.get(columnIndex) == Columns.SIZE) {
				return new SizeValue(file.getWrittenBytes(), file.getSizeBytes());
			}
			assert (false) : "row=" + rowIndex + " col=" + columnIndex;
			return "";
		}

		private void handleFileAdded(FileInfo file) {
			// Inserts at index 0, so the newest file comes first in model order.
			fileList.add(0, file);
			fireTableRowsInserted(0, 0);
		}

		private void handleFileRemoved(FileInfo file) {
			// Matches by equals; a remove for a file not in the list is ignored.
			int index = fileList.indexOf(file);
			if (index >= 0) {
				fileList.remove(index);
				fireTableRowsDeleted(index, index);
			}
		}

		private void handleFileUpdated(FileInfo file) {
			// Only the first equal row is refreshed; an update for a file not in the list does not
			// add it.
			for (int i = 0; i < fileList.size(); i++) {
				if (fileList.get(i).equals(file)) {
					fireTableRowsUpdated(i, i);
					return;
				}
			}
		}

		private void processQueue() {
			LinkedList<Event> eventsCopy;
			// Copies and clears under the lock, then applies the events outside it, so callbacks
			// adding events are not blocked while table events fire.
			synchronized (mQueuedEvents) {
				if (mQueuedEvents.isEmpty()) {
					return;
				}
				eventsCopy = (new LinkedList<Event>(mQueuedEvents));
				mQueuedEvents.clear();
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(eventsCopy.size() + " queued file events | " + this);
			}
			// With many pending events, reload the whole list instead of applying each one
			if (eventsCopy.size() > 10) {
				// Example: 11 queued events trigger one reload, while 10 are applied one by one;
				// with no Xfer set, a large batch is discarded.
				if(xfer != null) {
					setFiles(xfer.getFileInfoList());
				}
			} else {
				while (eventsCopy.size() > 0) {
					// pop takes from the head, so events are applied in arrival order.
					Event e = eventsCopy.pop();
					switch(e.mType) {
						case ADDED:
							handleFileAdded(e.mFile);
							break;
						case REMOVED:
							handleFileRemoved(e.mFile);
							break;
						case UPDATED:
							handleFileUpdated(e.mFile);
							break;
						default:
							assert false : e.mType;
							break;
					}
				}
			}
		}

		private void setFiles(Collection<FileInfo> files) {
			fileList.clear();
			if (files != null) {
				fileList.addAll(files);
			}
			fireTableDataChanged();
		}

		private void setXfer(Xfer newXfer) {
			// The same reference is a no-op, so the listener is never registered twice; otherwise
			// the old Xfer is unsubscribed before the new one is subscribed and its current list
			// loaded.
			if (xfer == newXfer) {
				return;
			}
			if (xfer != null) {
				xfer.removeListener(listener);
			}
			xfer = newXfer;
			if (newXfer != null) {
				newXfer.addListener(listener);
				setFiles(newXfer.getFileInfoList());
			}
		}

		public void startProcessing() {
			if (!mQueueProcessingTimer.isRunning()) {
				LOGGER.debug(toString());
				mQueueProcessingTimer.start();
			}
		}

		public void stopProcessing() {
			if (mQueueProcessingTimer.isRunning()) {
				LOGGER.debug(toString());
				mQueueProcessingTimer.stop();
				// Drains what arrived before stopping so queued events are still applied; this
				// does nothing if the timer was not running.
				processQueue();
			}
		}

	}

	/**
	 * Cell value for the progress column: either a percentage with status null, or a status text
	 * with progress left at -1.
	 */
	public static class ProgressValue implements Comparable<ProgressValue> {
		public int progress = -1;
		public String status = null;

		public ProgressValue(int progress) {
			this.progress = progress;
		}

		public ProgressValue(String status) {
			this.status = status;
		}

		@Override
		public int compareTo(ProgressValue o) {
			// Percentages sort before any text; percentages compare numerically and texts
			// case-insensitively, for example 40 against "Done" gives -1.
			if (status == null) {
				if (o.status == null) {
					return new Integer(this.progress).compareTo(o.progress);
				} else {
					return -1;
				}
			} else {
				if (o.status == null) {
					return 1;
				} else {
					return this.status.compareToIgnoreCase(o.status);
				}
			}
		}

		@Override
		public String toString() {
			return status != null ? status : "" + progress;
		}

	}

	private static final Logger LOGGER = LoggerFactory.getLogger(JobFilesUI.class);

	private FileTableModel fileTableModel = new FileTableModel();

	/**
	 * The table's model is this sorter wrapping fileTableModel, so view rows may be in a different
	 * order from model rows.
	 */
	private TableSorter fileTableSorter = new TableSorter(fileTableModel, this.getTableHeader());

	public JobFilesUI() {
		this.setModel(fileTableSorter);
		this.setCellSelectionEnabled(false);
		for (Columns column : Columns.values()) {
			// Widths are looked up by header name, which matches the model columns because the
			// view order is still unchanged at construction.
			this.getColumn(this.getColumnName(column.index)).setPreferredWidth(column.width);
		}

		this.getColumn(fileTableModel.getColumnName(Columns.PROGRESS.index)).setCellRenderer(new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				ProgressValue v = (ProgressValue) value;
				Component c;
				// A progress of -1 marks status text, shown as a plain label; otherwise a 0 to 100
				// progress bar shows the percentage, wrapped in a 3-pixel empty border when
				// MiscUtils.isMac() is true.
				if (v.progress == -1) {
					c = new JLabel(v.status);
				} else {
					Object prev = table.getValueAt(row, column);
					JProgressBar progressBar;
					if (prev.getClass() == JProgressBar.class) {
						progressBar = (JProgressBar) prev;
					} else {
						progressBar = new JProgressBar(0, 100);
					}
					progressBar.setValue(v.progress);
					c = MiscUtils.isMac() ? Borders.wrapWithEmptyBorder(progressBar, 3) : progressBar;
				}
				// Colours follow the selection so the custom component matches the row highlight.
				c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
				return c;
			}
		});
	}

	public void setFiles(Collection<FileInfo> files) {
		fileTableModel.setFiles(files);
	}

	public void setXfer(Xfer newXfer) {
		fileTableModel.setXfer(newXfer);
	}

	public void startProcessing() {
		fileTableModel.startProcessing();
	}

	public void stopProcessing() {
		fileTableModel.stopProcessing();
	}

}
