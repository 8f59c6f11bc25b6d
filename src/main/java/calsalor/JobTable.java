/*
 * Shows transfer jobs in a sortable Swing table whose cells are built from each job and refreshed
 * when the job reports a property change. JobTableModel caches one row array per job, newest
 * first, and listens both to the jobs and to an XferManager, whose added and removed events grow
 * or shrink the model. A TableSorter wraps the model, so every view row index must be mapped back
 * through it before a job is looked up. A custom renderer draws progress bars and position icons,
 * and a popup menu appears on the platform's popup trigger.
 */
package calsalor;

import solrafen.frameworks.ui.table.AsTable;
import solrafen.frameworks.ui.table.TableSorter;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.util.MiscUtils;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.application.Application;
import org.jdesktop.application.Resource;

import xfer.FileCountValue;
import xfer.HotFolderJob;
import xfer.Job;
import xfer.RemainingValue;
import xfer.SizeValue;
import xfer.SpeedValue;
import xfer.XferManager;

@SuppressWarnings("serial")
public class JobTable extends AsTable {

	private static final long serialVersionUID = -7159354275260822300L;

	/**
	 * Sort and display value for the position column, holding either a queue number or an icon; a
	 * value with neither prints as an empty cell.
	 */
	public static class PositionValue implements Comparable<PositionValue> {

		/** Default value for position field when item is not yet queued/prioritized */
		public static final int UNQUEUED_POSITION = Integer.MAX_VALUE;

		public Icon icon = null;

		/** Position of item in the queue */
		public int position = Integer.MAX_VALUE;

		public PositionValue() {
		}

		public PositionValue(final Icon icon) {
			this.icon = icon;
		}

		public PositionValue(final int value) {
			position = value;
		}

		/**
		 * Values without an icon come first, ordered by position, so numbered jobs (say 1, 2)
		 * precede unqueued ones (MAX_VALUE); values with icons come after them and are ordered by
		 * TableSorter's lexical comparator.
		 */
		@Override
		public int compareTo(final PositionValue o) {
			if (icon == null) {
				if (o.icon == null) {
					return (new Integer(position)).compareTo(o.position);
				} else {
					return -1;
				}
			} else {
				if (o.icon == null) {
					return 1;
				} else {
					return TableSorter.LEXICAL_COMPARATOR.compare(icon, o.icon);
				}
			}
		}

		/**
		 * MAX_VALUE means not queued and prints as "", while position 3 prints as "3"; an icon
		 * wins over the position.
		 */
		@Override
		public String toString() {

			if (icon == null) {
				if (position == Integer.MAX_VALUE) {
					return "";
				} else {
					return "" + position;
				}
			}

			return icon.toString();
		}
	}

	/**
	 * Status cell value: a non-null status string is shown as text, otherwise progress is a
	 * percentage that the renderer draws as a progress bar.
	 */
	public static class StatusValue implements Comparable<StatusValue> {

		public int progress = -1;
		public String status = null;

		public StatusValue(final int progress) {
			this.progress = progress;
		}

		public StatusValue(final String status) {
			this.status = status;
		}

		/**
		 * Progress values (status null) sort before text statuses and are ordered numerically;
		 * text statuses compare case-insensitively.
		 */
		@Override
		public int compareTo(final StatusValue o) {
			if (status == null) {
				if (o.status == null) {
					return (new Integer(progress)).compareTo(o.progress);
				} else {
					return -1;
				}
			} else {
				if (o.status == null) {
					return 1;
				} else {
					return status.compareToIgnoreCase(o.status);
				}
			}
		}

		@Override
		public String toString() {
			if (status != null) {
				return status;
			} else {
				return "" + progress;
			}
		}
	}

	/**
	 * Constants are declared alphabetically, but index gives each one's model column, from
	 * DIRECTION at 0 to REMAINING at 9, and width is its preferred pixel width. Only STATUS has an
	 * associated property, "status", which limits a refresh to that single column.
	 */
	private enum ColumnName {

		/*
		 * Columns, in default order.
		 *
		 * CAUTION: if you modify this list, don't forget to update
		 * JobTableModel.getColumnClass.
		 */
		DESTINATION(Messages.getString("JobTable.job-table.destination.column"), 4, 150, null), //$NON-NLS-1$
		DIRECTION(Messages.getString("JobTable.job-table.direction.column"), 0, 35, null), //$NON-NLS-1$
		FILES(Messages.getString("JobTable.job-table.files.column"), 8, 90, null), //$NON-NLS-1$
		NAME(Messages.getString("JobTable.job-table.name.column"), 2, 150, null), //$NON-NLS-1$
		POSITION(Messages.getString("JobTable.job-table.position.column"), 1, 35, null), // e.g. "1" or an icon //$NON-NLS-1$
		REMAINING(Messages.getString("JobTable.job-table.remaining.column"), 9, 90, null), //$NON-NLS-1$
		SIZE(Messages.getString("JobTable.job-table.size.column"), 7, MiscUtils.isMac() ? 110 : 90, null), //$NON-NLS-1$
		SOURCE(Messages.getString("JobTable.job-table.source.column"), 3, 150, null), //$NON-NLS-1$
		SPEED(Messages.getString("JobTable.job-table.speed.column"), 6, 90, null), //$NON-NLS-1$
		STATUS(Messages.getString("JobTable.job-table.status.column"), 5, 100, "status"), //$NON-NLS-1$
		;

		final int index;
		final String name;
		final String mAssociatedProperty;
		final int width;

		/**
		 * Linear search by model index; it returns null for any index outside 0..9, so callers
		 * such as getColumnName rely on receiving a valid index.
		 */
		static ColumnName get(final int index) {
			for (ColumnName column : ColumnName.values()) {
				if (column.index == index) {
					return column;
				}
			}
			return null;
		}

		/**
		 * Maps a property-change name to the single column it affects; null means the event gets a
		 * full-row refresh.
		 */
		static ColumnName getByAssociatedProperty(final String pAssociatedProperty) {
			for (ColumnName column : ColumnName.values()) {
				if (column.mAssociatedProperty != null
						&& column.mAssociatedProperty.equals(pAssociatedProperty)) {
					return column;
				}
			}
			return null;
		}

		ColumnName(final String name, final int index, final int width, final String associatedProperty) {
			this.name = name;
			this.index = index;
			this.width = width;
			mAssociatedProperty = associatedProperty;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Model for the job table.
	 * This class stores the actual job data shown in the table.
	 */
	private static class JobTableModel extends AbstractTableModel {

		/**
		 * One shared listener instance is attached to every job in the model, so it can later be
		 * removed from a job by the same reference.
		 */
		private class JobListener implements PropertyChangeListener {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				JobTableModel.this.handleJobPropertyChange(evt);
			}
		}

		/**
		 * Keeps a job together with its cached cell values, indexed by ColumnName.index;
		 * getValueAt reads only this cache, never the job.
		 */
		private class Pair {

			Job job;
			Object[] row;

			Pair(final Job job, final Object[] row) {
				this.job = job;
				this.row = row;
			}
		}

		private static final long serialVersionUID = 8394950822078842333L;

		private final JobListener jobListener = new JobListener();

		@Resource
		private ImageIcon downloadIcon;

		private ArrayList<Pair> rows = new ArrayList<Pair>();

		@Resource
		private ImageIcon uploadIcon;

		private ViewType viewType;

		/**
		 * Field injection fills downloadIcon and uploadIcon from the resource map; it must run
		 * before any row is built, because createRow reads those icons.
		 */
		JobTableModel(final ViewType viewType) {
			this.viewType = viewType;
			Application.getInstance().getContext().getResourceMap(JobTableModel.class).injectFields(this);
		}

		/**
		 * Starts listening to the job, then inserts its row at the top, so the newest job is model
		 * row 0. This path does not apply belongsInView.
		 */
		void addJob(final Job job) {
			job.addPropertyChangeListener(jobListener);
			rows.add(0, new Pair(job, createRow(job)));
			fireTableRowsInserted(0, 0);
		}

		/**
		 * The HOT_FOLDERS view keeps only HotFolderJob instances, the XFERS view keeps everything
		 * else, and any other view type accepts all jobs.
		 */
		private boolean belongsInView(final Job job) {
			if (viewType == ViewType.HOT_FOLDERS && !(job instanceof HotFolderJob)) {
				return false;
			} else if (viewType == ViewType.XFERS && job instanceof HotFolderJob) {
					return false;
			}

			return true;
		}

		/**
		 * Builds a full snapshot of the job's cells, one slot per column, placed at each column's
		 * model index.
		 */
		private Object[] createRow(final Job job) {

			final Object[] row = new Object[ColumnName.values().length];

			for (ColumnName column : ColumnName.values()) {
				row[column.index] = createRowHelper(column, job);
			}

			return row;

		}

		private Object createRowHelper(final ColumnName column, final Job job) {
			switch (column) {

				case DIRECTION: {
					return job.isUpload() ? uploadIcon : downloadIcon;
				}

				// A real queue position takes precedence over the job's icon; with neither, the
				// value is the empty, unqueued PositionValue.
				case POSITION: {
					if (job.getPosition() != Integer.MAX_VALUE) {
						return new PositionValue(job.getPosition());
					} else if (job.getIcon() != null) {
						return new PositionValue(job.getIcon());
					} else {
						return new PositionValue();
					}
				}

				case NAME: {
					return job.getName();
				}

				// A progress bar is used only while running, with a known size (>= 0) and below
				// 100%; for example 42% gives StatusValue(42), while 100% or an unknown size falls
				// back to the job's status text.
				case STATUS: {
					if (job.getStatus() == Job.Status.RUNNING && job.getSize().getSize() >= 0 && job.getProgressPct() < 100) {
						return new StatusValue(job.getProgressPct());
					} else {
						return new StatusValue(job.getViewStatusString(true));
					}
				}

				case SIZE: {
					return job.getSize();
				}
				case FILES: {
					return job.getFileCount();
				}
				case SPEED: {
					return job.getSpeed();
				}

				case REMAINING: {
					return job.getRemaining();
				}

				case SOURCE: {
					return Messages.getMessage("JobTable.job-table.source.renderer", //$NON-NLS-1$
							job.getSourceNameString(), job.getSourceFilesString());
				}

				case DESTINATION: {
					return Messages.getMessage("JobTable.job-table.destination.renderer", //$NON-NLS-1$
							job.getDestNameString(), job.getDestFileString());
				}

			}

			// Reached only if a column has no case in the switch; with assertions off, the cell
			// shows the placeholder text.
			assert false : column;
			return "Unknown column";
		}

		/**
		 * The classes returned here must match the value types createRowHelper produces, because
		 * the sorter and the default renderers choose their behaviour from the column class.
		 */
		@Override
		public Class<?> getColumnClass(final int columnIndex) {

			if (columnIndex == ColumnName.DIRECTION.index) {
				return ImageIcon.class;
			} else if (columnIndex == ColumnName.POSITION.index) {
				return PositionValue.class;
			} else if (columnIndex == ColumnName.NAME.index) {
				return String.class;
			} else if (columnIndex == ColumnName.STATUS.index) {
				return StatusValue.class;
			} else if (columnIndex == ColumnName.SIZE.index) {
				return SizeValue.class;
			} else if (columnIndex == ColumnName.FILES.index) {
				return FileCountValue.class;
			} else if (columnIndex == ColumnName.SPEED.index) {
				return SpeedValue.class;
			} else if (columnIndex == ColumnName.REMAINING.index) {
				return RemainingValue.class;
			} else if (columnIndex == ColumnName.SOURCE.index) {
				return String.class;
			} else if (columnIndex == ColumnName.DESTINATION.index) {
				return String.class;
			} else {
				return super.getColumnClass(columnIndex);
			}
		}

		@Override
		public int getColumnCount() {
			return ColumnName.values().length;
		}

		@Override
		public String getColumnName(final int column) {
			return ColumnName.get(column).toString();
		}

		/**
		 * Matches by identity, not equals, and scans linearly; -1 means the job is no longer in
		 * the model.
		 */
		int getIndex(final Job job) {
			for (int i = 0; i < rows.size(); ++i) {
				if (rows.get(i).job == job) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Out-of-range indices, negative ones included, yield null instead of throwing.
		 */
		Job getJob(final int index) {
			if (index >= 0 && index < rows.size()) {
				return rows.get(index).job;
			}
			return null;
		}

		Job [] getJobs() {
			Job [] jobs = new Job[rows.size()];
			for (int i = 0; i < rows.size(); ++i) {
				jobs[i] = rows.get(i).job;
			}
			return jobs;
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			return rows.get(rowIndex).row[columnIndex];
		}

		/**
		 * The new row is computed immediately from the job's current state, and only the
		 * comparison and the cell writes are deferred to the event dispatch thread.
		 */
		private void handleJobPropertyChange(final PropertyChangeEvent e) {

			final Job job = (Job) e.getSource();

			/*
			 * Update the table
			 */

			final Object[] rowData = createRow(job);

			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					// The job is looked up again inside the Runnable because it may have been
					// removed, or rows shifted, before this runs; a missing job is silently
					// ignored.
					int row = getIndex(job);
					if (row == -1) {
						return;
					}

					// A "status" event touches only the status cell; any other property re-checks
					// all ten cells, and cells whose cached value equals the new one fire no
					// update.
					ColumnName col = ColumnName.getByAssociatedProperty(e.getPropertyName());
					if (col != null) {
						Object value = getValueAt(row, col.index);
						if (value != null) {
							if (!value.equals(rowData[col.index])) {
								setValueAt(rowData[col.index], row, col.index);
								fireTableCellUpdated(row, col.index);
							}
						}
					} else {
						for (ColumnName column : ColumnName.values()) {
							Object value = getValueAt(row, column.index);
							if (value != null) {
								if (!value.equals(rowData[column.index])) {
									setValueAt(rowData[column.index], row, column.index);
									fireTableCellUpdated(row, column.index);
								}
							}
						}
					}
				}
			});
		}

		/**
		 * Jobs outside this view's type are ignored, so two tables sharing a manager each keep
		 * only their own kind.
		 */
		private void handleXferManagerJobAdded(final XferManager.XferManagerEvent e) {
			final Job job = e.getJob();

			if (!belongsInView(job)) {
				return;
			}

			addJob(job);
		}

		private void handleXferManagerJobRemoved(final XferManager.XferManagerEvent e) {
			final Job job = e.getJob();

			if (!belongsInView(job)) {
				return;
			}

			// The listener is detached before the index lookup, so it is removed even when no row
			// is found.
			job.removePropertyChangeListener(jobListener);
			int row = getIndex(job);
			if (row == -1) {
				return;
			}
			rows.remove(row);
			fireTableRowsDeleted(row, row);
		}

		@Override
		public void setValueAt(final Object value, final int rowIndex, final int columnIndex) {
			rows.get(rowIndex).row[columnIndex] = value;
		}

		/**
		 * Registers a listener that forwards the manager's added and removed events to this model.
		 */
		void setXferManager(final XferManager xferManager) {
			xferManager.addXferManagerListener(new XferManager.XferManagerListener() {
				@Override
				public void xferManagerJobAdded(final XferManager.XferManagerEvent e) {
					handleXferManagerJobAdded(e);
				}

				@Override
				public void xferManagerJobRemoved(final XferManager.XferManagerEvent e) {
					handleXferManagerJobRemoved(e);
				}
			});
		}
	}

	/**
	 * Table cell renderer for the job table.
	 */
	private class JobTableRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = -3861541577855270895L;

		/**
		 * Used only for the status and position columns; a null value falls straight back to the
		 * default label rendering.
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {

			if (value == null) {
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}

			/*
			 * Create the appropriate component for the cell
			 */

			Component c = null;

			// The renderer receives a view column index, which the user may have reordered by
			// dragging, so it is converted to the model index before identifying the column.
			ColumnName cn = ColumnName.get(convertColumnIndexToModel(column));

			// A null status means a progress value, drawn as a 0..100 bar; a status with text
			// falls through to the plain label.
			if (cn == ColumnName.STATUS
					&& ((StatusValue) value).status == null) {
				/*
				 * Display a progress bar in the status column
				 *
				 * Try to reuse the previous progress bar, if any
				 */
				Object prev = table.getValueAt(row, column);

				JProgressBar progressBar;
				if (prev.getClass() == JProgressBar.class) {
					progressBar = (JProgressBar) prev;
				} else {
					progressBar = new JProgressBar(0, 100);
				}

				progressBar.setValue(((StatusValue) value).progress);

				// On Mac the bar is wrapped in an empty border of 3 and not returned bare.
				c = (MiscUtils.isMac()) ? Borders.wrapWithEmptyBorder(progressBar, 3) : progressBar;

			} else if (cn == ColumnName.POSITION
					&& ((PositionValue) value).icon != null) {
				/*
				 * An icon instead of a position
				 */

				JLabel label = new JLabel(((PositionValue) value).icon);
				label.setOpaque(true);
				c = label;
			}

			/*
			 * Add ui if created
			 */
			if (c != null) {
				// Custom components do not get the selection colours the superclass would apply,
				// so they are set here to match the row's selected state.
				c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
				return c;
			}

			/*
			 * We're not a special case - use the superclass
			 */
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Chooses which jobs a table accepts; see belongsInView.
	 */
	public enum ViewType {
		HOT_FOLDERS,
		XFERS
	}

	private JobTableModel jobTableModel;

	private JobTablePopupMenu popupMenu;

	private TableSorter tableSorter;

	/**
	 * The model is wrapped by the sorter, and the sorter, not the model, becomes the table's
	 * model, so every row index seen by the table is a view index.
	 */
	public JobTable(final ViewType viewType) {

		jobTableModel = new JobTableModel(viewType);
		tableSorter = new TableSorter(jobTableModel);

		// Listening on the sorter means selection fixing runs after both data changes and
		// re-sorts.
		tableSorter.addTableModelListener(new TableModelListener() {

			/** {@inheritDoc} */
			@Override
			public void tableChanged(final TableModelEvent e) {
				handleTableChanged(e);
			}
		});

		setModel(tableSorter);

		JobTableRenderer renderer = new JobTableRenderer();
		// Run while view and model column order are still identical, so view index i can be looked
		// up directly as ColumnName i.
		for (int i = 0; i < getColumnCount(); ++i) {
			TableColumn column = getColumnModel().getColumn(i);
			column.setPreferredWidth(ColumnName.get(i).width);
			if (i == ColumnName.STATUS.index ||
				i == ColumnName.POSITION.index) {
				column.setCellRenderer(renderer);
			}
		}

		// Hooks the header so that clicking a column heading sorts the rows.
		tableSorter.setTableHeader(getTableHeader());

		initGUI();
	}

	void addJob(final Job job) {
		jobTableModel.addJob(job);
	}

	Job [] getJobs() {
		return jobTableModel.getJobs();
	}

	JobTablePopupMenu getPopupMenu() {
		return popupMenu;
	}

	/**
	 * Converts the selected view row through the sorter to a model row before fetching its job.
	 */
	Job getSelectedJob() {
		return jobTableModel.getJob(tableSorter.modelIndex(getSelectedRow()));
	}

	/**
	 * Each selected view row is mapped separately, since after sorting the selected model rows
	 * need not be contiguous.
	 */
	Job[] getSelectedJobs() {
		Job[] jobs = new Job[getSelectedRowCount()];
		int[] rows = getSelectedRows();
		for (int i = 0; i < jobs.length; ++i) {
			jobs[i] = jobTableModel.getJob(tableSorter.modelIndex(rows[i]));
		}
		return jobs;
	}

	/**
	 * After any change, selects the first row when rows exist but getSelectedJob yields null, so
	 * actions always have a job to work on.
	 */
	private void handleTableChanged(final TableModelEvent e) {

		if (getRowCount() > 0 && getSelectedJob() == null) {
			setRowSelectionInterval(0, 0);
		}
	}

	/**
	 * A press on a row outside the current selection selects that row alone, while a press inside
	 * a multi-row selection keeps it, so the popup then acts on all of those rows.
	 */
	private void handleThisMousePressed(final MouseEvent e) {
		final int row = rowAtPoint(e.getPoint());
		if (row != -1) {
			boolean selected = false;
			for (int r : getSelectedRows()) {
				if (r == row) {
					selected = true;
				}
			}
			if (!selected) {
				setRowSelectionInterval(row, row);
			}
		}
		// The popup check runs on both press and release because Swing platforms differ on which
		// of the two events is the popup trigger.
		maybeShowPopup(e);
	}

	private void handleThisMouseReleased(final MouseEvent e) {
		maybeShowPopup(e);
	}

	private void initGUI() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				handleThisMousePressed(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				handleThisMouseReleased(e);
			}
		});

		popupMenu = new JobTablePopupMenu();

		// Guarantees at least 16 pixels of content per row; for example a height of 15 with margin
		// 1 leaves 14, so the height becomes 17.
		if (getRowHeight() - getRowMargin() < 16) {
			// leave room for 16-pixel icons
			setRowHeight(16 + getRowMargin());
		}
	}

	/**
	 * Shows the menu at the mouse position only when the event is the platform's popup trigger.
	 */
	private void maybeShowPopup(final MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}

		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Replaces the default menu created in initGUI; the mouse handlers always read the current
	 * field, so they show the new menu.
	 */
	void setPopupMenu(final JobTablePopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	void setXferManager(final XferManager xferManager) {
		jobTableModel.setXferManager(xferManager);
	}
}
