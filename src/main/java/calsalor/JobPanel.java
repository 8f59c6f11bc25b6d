package calsalor;

import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationActionMap;
import org.jdesktop.application.ApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;
import resources.LF;

import xfer.Job;
import xfer.MyXferJob;
import xfer.NotMyXferJob;
import xfer.XferJob;
import xfer.XferJobOrder;
import xfer.XferManager;
import xfer.view.XferDialog;

public class JobPanel extends JPanel
{
	/** The interface for receiving events from the job panel. */
	protected interface JobPanelListener extends EventListener
	{
		/** Called when a job is double-clicked. */
		void jobDoubleClicked(JobPanelEvent e);

		/** Called when the selected job in the table changes. */
		void jobSelectionChanged(JobPanelEvent e);
	}

	/** An event representing the current job selection. */
	protected class JobPanelEvent extends EventObject
	{
		private static final long serialVersionUID = -8824330951953243133L;

		/** The primary selected job, may be null. */
		private Job selectedJob = null;

		/** The collection of all jobs selected in the table. */
		private Job[] selectedJobs = null;

		JobPanelEvent(Object p_Source, Job p_SelectedJob, Job[] p_SelectedJobs)
		{
			super(p_Source);

			selectedJob = p_SelectedJob;
			selectedJobs = p_SelectedJobs;
		}

		Job getSelectedJob()
		{
			return selectedJob;
		}

		Job[] getSelectedJobs()
		{
			return selectedJobs;
		}
	}

	/** Private class logger. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(JobPanel.class);

	/** Serialization version. */
	private static final long serialVersionUID = -3414229061613733703L;

	/**
	 * Takes a list of jobs and removes from it all jobs whose position is equal
	 * to Integer.MAX_VALUE and all jobs which are uploads. The list returned
	 * contains all the remaining jobs and is sorted in ascending order of
	 * position.
	 * @param p_Jobs to filter and sort.
	 * @return all downloads from p_Jobs sorted in ascending order of position.
	 */
	private static List<Job> extractDownloadsPositionSorted(Job[] p_Jobs)
	{
		// Jobs whose position is Integer.MAX_VALUE are left out, so the move actions never
		// reposition them. A null array throws a NullPointerException.
		List<Job> result = new LinkedList<Job>();

		for (Job j : p_Jobs)
			if (!j.isUpload() && j.getPosition() != Integer.MAX_VALUE)
			{
				// Find the insertion point that keeps the list sorted by position
				int i = 0;
				// Stepping past equal positions keeps jobs with the same position in input order.
				// For example, input positions 4, 2, 4 give 2, 4, 4.
				while (i < result.size()
						&& j.getPosition() >= result.get(i).getPosition())
					i++;

				result.add(i, j);
			}

		return result;
	}

	/**
	 * Takes a list of jobs and removes from it all jobs whose position is equal
	 * to Integer.MAX_VALUE and all jobs which are downloads. The list returned
	 * contains all the remaining jobs and is sorted in ascending order of
	 * position.
	 * @param p_Jobs to filter and sort.
	 * @return all uploads from p_Jobs sorted in ascending order of position.
	 */
	private static List<Job> extractUploadsPositionSorted(Job[] p_Jobs)
	{
		List<Job> result = new LinkedList<Job>();

		for (Job j : p_Jobs)
			if (j.isUpload() && j.getPosition() != Integer.MAX_VALUE)
			{
				// Find the insertion point that keeps the list sorted by position
				int i = 0;
				// Stepping past equal positions keeps jobs with the same position in input order,
				// as in the download variant.
				while (i < result.size()
						&& j.getPosition() >= result.get(i).getPosition())
					i++;

				result.add(i, j);
			}

		return result;
	}

	/**
	 * Test harness.
	 */
	public static void main(String args[])
	{
		LF.initialize();

		final JobPanel instance = new JobPanel();

		ComponentTester.start(instance);
	}

	/**
	 * Moves all p_Jobs one position down in the queue managed by
	 * p_XferManager.
	 * @param p_XferManager used to move the p_Jobs.
	 * @param p_Jobs to move down in position.
	 * @param p_QueueSize the size of the queue which this call will affect.
	 */
	protected static void moveJobsDown(XferManager p_XferManager,
			List<Job> p_Jobs, int p_QueueSize)
	{
		int limit = p_QueueSize;

		// Walks from the job nearest the end while limit counts down from the queue size, so a
		// block already packed at the end stays put. With queue size 5 and selected positions 3
		// and 5, the job at 5 stays (5 is not below 5) and the job at 3 goes to 4 (3 is below 4).
		for (int i = p_Jobs.size() - 1; i >= 0; i--, limit--)
		{
			Job current = p_Jobs.get(i);

			if (current.getPosition() < limit)
				p_XferManager.changeJobPosition(current,
						current.getPosition() + 1);
		}
	}

	/**
	 * Moves all p_Jobs to the end of the queue managed by p_XferManager.
	 * @param p_XferManager used to move the p_Jobs.
	 * @param p_Jobs to move to the end of the queue.
	 * @param p_QueueSize the size of the queue which this call will affect.
	 */
	protected static void moveJobsToEnd(XferManager p_XferManager,
			List<Job> p_Jobs, int p_QueueSize)
	{
		// The last selected job goes to the queue size, the one before it to one less, and so on.
		// With queue size 5 and positions 1 and 3, the job at 3 goes to 5 and the job at 1 goes to
		// 4. A job already at or past its slot is not moved.
		int limit = p_QueueSize;

		for (int i = p_Jobs.size() - 1; i >= 0; i--, limit--)
		{
			Job current = p_Jobs.get(i);

			if (current.getPosition() < limit)
				p_XferManager.changeJobPosition(current, limit);
		}
	}

	/**
	 * Moves all p_Jobs to the front of the queue managed by p_XferManager.
	 * @param p_XferManager used to move the p_Jobs.
	 * @param p_Jobs to move to front of the queue.
	 */
	protected static void moveJobsToFront(XferManager p_XferManager,
			List<Job> p_Jobs)
	{
		// Positions are 1-based. The first selected job goes to 1, the second to 2, and so on.
		// With positions 2, 4 and 5 the result is 1, 2 and 3. A job already at or above its slot
		// is not moved.
		int limit = 1;

		for (Job j : p_Jobs)
		{
			if (j.getPosition() > limit)
				p_XferManager.changeJobPosition(j, limit);

			limit++;
		}
	}

	/**
	 * Moves all p_Jobs one position up in the queue managed by p_XferManager.
	 * @param p_XferManager used to move the p_Jobs.
	 * @param p_Jobs to move up the queue position.
	 */
	protected static void moveJobsUp(XferManager p_XferManager, List<Job> p_Jobs)
	{
		// A job moves up only if it is below its 1-based slot, so a block already at the top stays
		// put. With positions 1, 2 and 4, only the job at 4 moves, to 3.
		int limit = 1;

		for (Job j : p_Jobs)
		{
			if (j.getPosition() > limit)
				p_XferManager.changeJobPosition(j, j.getPosition() - 1);

			limit++;
		}
	}

	/** The actions associated with this panel. */
	private ApplicationActionMap actionMap = null;

	/** The application context. */
	private ApplicationContext context = null;

	/** The down button. */
	protected JButton downButton = null;

	/** The selection model. */
	protected JobListSelectionModel jobListSelectionModel = new JobListSelectionModel();

	/** The job table. */
	protected JobTable jobTable = null;

	/** The job table's scroll pane. */
	protected JScrollPane jobTableScroll = null;

	/** The last known selected index. */
	private int lastSelectedIndex = -1;

	/** The remove button. */
	protected JButton removeButton = null;

	/** The selected job. */
	protected Job selectedJob = null;

	/** The selected jobs. */
	protected Job[] selectedJobs = new Job[] {};

	/** The start button. */
	protected JButton startButton = null;

	/** The stop button. */
	protected JButton stopButton = null;

	/** The tool bar of actions associated with this panel. */
	protected JToolBar toolBar = null;

	/** The up button. */
	protected JButton upButton = null;

	/** The type of jobs managed by this panel. */
	protected JobTable.ViewType viewType = null;

	/** The transfer manager. */
	protected XferManager xferManager = null;

	/**
	 * Instantiates a new job panel.
	 */
	protected JobPanel()
	{
		this(JobTable.ViewType.XFERS);
	}

	/**
	 * Instantiates a new job panel.
	 */
	protected JobPanel(final JobTable.ViewType p_ViewType)
	{
		super();

		viewType = p_ViewType;
		context = Application.getInstance().getContext();
		actionMap = context.getActionMap(this);

		// The GUI must exist before resource injection, because injectComponents matches the
		// component names set in initGUI.
		initGUI();
		context.getResourceMap(JobPanel.class).injectComponents(this);

		// Matches the viewport to the table so the area below the last row looks like part of the
		// table.
		jobTableScroll.getViewport().setBackground(jobTable.getBackground());
		jobListSelectionModel
				.addListSelectionListener(new ListSelectionListener()
				{
					@Override
					public void valueChanged(ListSelectionEvent p_Event)
					{
						handleJobTableSelectionModelValueChanged(p_Event);
					}
				});
		// The listener is attached to the model before the model is installed on the table. This
		// way selection changes on the table reach the handler.
		jobTable.setSelectionModel(jobListSelectionModel);
		jobTable.getModel().addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(TableModelEvent p_Event)
			{
				handleTableChanged(p_Event);
			}
		});

		JobTablePopupMenu popup = jobTable.getPopupMenu();

		popup.setClearAction(actionMap.get("clearEndedJobs"));
		popup.setDownAction(actionMap.get("moveSelectedJobsDown"));
		popup.setEditAction(actionMap.get("editSelectedJob"));
		popup.setRemoveAction(actionMap.get("removeSelectedJobs"));
		popup.setStartAction(actionMap.get("startSelectedJobs"));
		popup.setStopAction(actionMap.get("stopSelectedJobs"));
		popup.setToEndAction(actionMap.get("moveSelectedJobsToBottom"));
		popup.setToFrontAction(actionMap.get("moveSelectedJobsToTop"));
		popup.setUpAction(actionMap.get("moveSelectedJobsUp"));

		// The selection starts as an empty array, so this call disables every action except clear,
		// which also starts disabled.
		updateActions();
	}

	/**
	 * Registers a listener for job panel events.
	 * @param p_Listener the new listener for the receiving events.
	 */
	void addJobPanelListener(JobPanelListener p_Listener)
	{
		listenerList.add(JobPanelListener.class, p_Listener);
	}

	/**
	 * Responds to clearEndedJobs.
	 */
	@Action
	public void clearEndedJobs()
	{
		// Removes every finished job, plus stopped jobs that are NotMyXferJob instances.
		for (Job job : jobTable.getJobs())
			if (job.isFinished()
					|| (job.getStatus() == Job.Status.STOPPED && job instanceof NotMyXferJob))
				xferManager.removeJob(job);
	}

	/**
	 * Responds to editSelectedJob.
	 */
	@Action
	public void editSelectedJob()
	{
		// The primary selected job must be a MyXferJob, or this cast throws a ClassCastException.
		XferJobOrder order = ((MyXferJob) getSelectedJob()).getOrder();

		XferDialog.getInstance((Window) getTopLevelAncestor(), true)
				.showEditDialog(order);

		//If the scheduled transfer has been modified via the edit dialog, re-save the jobs to disk.
		if (order.isScheduled())
			Helpers.saveXferJobOrders(getTopLevelAncestor());
	}

	/** Notifies all registered listeners that p_Job was double-clicked. */
	private void fireJobDoubleClicked(Job p_Job)
	{
		JobPanelEvent e = new JobPanelEvent(this, getSelectedJob(),
				getSelectedJobs());
		Object[] listeners = listenerList.getListenerList();

		// EventListenerList stores class/listener pairs in one array, so it steps by two. Walking
		// backwards notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == JobPanelListener.class)
				((JobPanelListener) listeners[i + 1]).jobDoubleClicked(e);
	}

	/** Notifies all registered listeners of a job selection change. */
	private void fireJobSelectionChanged(Job p_Job, Job[] p_Jobs)
	{
		JobPanelEvent e = new JobPanelEvent(this, getSelectedJob(),
				getSelectedJobs());
		Object[] listeners = listenerList.getListenerList();

		// EventListenerList stores class/listener pairs in one array, so it steps by two. Walking
		// backwards notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == JobPanelListener.class)
				((JobPanelListener) listeners[i + 1]).jobSelectionChanged(e);
	}

	/**
	 * Convenience method for callers to get the number of rows in the job
	 * table.
	 * @return The number of rows in the job table.
	 */
	int getRowCount()
	{
		return jobTable.getRowCount();
	}

	/**
	 * Convenience method for callers to get the job that was selected in the
	 * table. The job returned will be null if there is no selection in the
	 * table. Do not confuse this with getSelectedJobs, which is more likely
	 * what you want to use.
	 * @return The job selected in the table or null.
	 */
	Job getSelectedJob()
	{
		return selectedJob;
	}

	/**
	 * Convenience method for callers to get multiple jobs that are selected in
	 * the table.
	 * @return The jobs selected in the table.
	 */
	Job[] getSelectedJobs()
	{
		return selectedJobs;
	}

	protected String toDebugString(final Job[] p_Jobs)
	{
		// A null or empty array is written as "empty" rather than as an empty string.
		if (p_Jobs == null || p_Jobs.length == 0)
			return "empty";

		StringBuffer result = new StringBuffer();

		for (int i = 0; i < p_Jobs.length; i++)
		{
			Job j = p_Jobs[i];
			result.append(j.getName());

			if (i < p_Jobs.length - 1)
				result.append(", ");
		}

		return result.toString();
	}

	protected void handleJobTableMouseClicked(MouseEvent p_Event)
	{
		// A click count above one, whether a double or a triple click, is reported as a
		// double-click on the current selection.
		if (p_Event.getClickCount() > 1)
			fireJobDoubleClicked(getSelectedJob());
	}

	/**
	 * Updates the selected job fields from the job table. If the selection was
	 * cleared while the table still has rows, the last selected row (or the
	 * last row of the table if that index is no longer valid) is selected
	 * again. Otherwise the actions are updated and listeners are notified of
	 * the selection change.
	 * @param p_Event The JobListSelectionModel firing the event.
	 */
	protected void handleJobTableSelectionModelValueChanged(
			ListSelectionEvent p_Event)
	{
		// Only the final event of an adjusting sequence is handled, so listeners see one change
		// per user gesture.
		if (p_Event.getValueIsAdjusting())
			return;

		selectedJob = jobTable.getSelectedJob();
		selectedJobs = jobTable.getSelectedJobs();

		int rowCount = jobTable.getRowCount();

		// Clearing the selection while rows remain reselects the last index, or the last row if
		// that index is gone. That call fires this handler again with a job selected, and the
		// actions and listeners are updated in that second pass. This is why it returns here.
		if (selectedJob == null && rowCount > 0)
		{
			if (lastSelectedIndex >= 0 && lastSelectedIndex < rowCount)
				jobTable.setRowSelectionInterval(lastSelectedIndex,
						lastSelectedIndex);
			else
				jobTable.setRowSelectionInterval(rowCount - 1, rowCount - 1);

			return;
		}

		// Recorded only once a job is selected or the table is empty. An empty table stores -1
		// here, which the range check above rejects.
		lastSelectedIndex = jobTable.getSelectedRow();

		updateActions();
		fireJobSelectionChanged(selectedJob, selectedJobs);
	}

	/**
	 * Called whenever the underlying job table model changes; updates the
	 * enabled state of the actions.
	 * @param p_Event table change details.
	 */
	protected void handleTableChanged(TableModelEvent p_Event)
	{
		updateActions();
	}

	/**
	 * Builds the tool bar and the job table.
	 */
	protected void initGUI()
	{
		setLayout(new GridBagLayout());

		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBorder(Borders.TOOL_BAR_BORDER);

		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.weightx = 0.1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		add(toolBar, gridBagConstraints);

		upButton = new AsToolbarButton();
		upButton.setName("upButton");
		upButton.setAction(actionMap.get("moveSelectedJobsUp"));
		// Clears the text that setAction copied from the action, so the button shows only its
		// icon.
		upButton.setText("");
		upButton.setFocusable(false);
		toolBar.add(upButton);

		downButton = new AsToolbarButton();
		downButton.setName("downButton");
		downButton.setAction(actionMap.get("moveSelectedJobsDown"));
		downButton.setText("");
		downButton.setFocusable(false);
		toolBar.add(downButton);

		toolBar.add(Box.createHorizontalStrut(LookAndFeel.MARGIN));

		startButton = new AsToolbarButton();
		startButton.setName("startButton");
		startButton.setAction(actionMap.get("startSelectedJobs"));
		startButton.setText("");
		startButton.setFocusable(false);
		toolBar.add(startButton);

		stopButton = new AsToolbarButton();
		stopButton.setName("stopButton");
		stopButton.setAction(actionMap.get("stopSelectedJobs"));
		stopButton.setText("");
		stopButton.setFocusable(false);
		toolBar.add(stopButton);

		toolBar.add(Box.createHorizontalStrut(LookAndFeel.MARGIN));

		removeButton = new AsToolbarButton();
		removeButton.setName("removeButton");
		removeButton.setAction(actionMap.get("removeSelectedJobs"));
		removeButton.setText("");
		removeButton.setFocusable(false);
		toolBar.add(removeButton);

		toolBar.add(Box.createHorizontalGlue());

		jobTableScroll = new JScrollPane();
		// The north shadow border is added only when hot folders are enabled.
		if (Environment.isHotFoldersEnabled())
			jobTableScroll.setBorder(Borders.LINE_SHADOW_BORDER_NORTH);
		GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		// The table row takes all extra vertical space, while the toolbar row only stretches
		// horizontally.
		gridBagConstraints1.weighty = 0.1;
		gridBagConstraints1.weightx = 0.1;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.gridx = 0;
		add(jobTableScroll, gridBagConstraints1);

		jobTable = new JobTable(viewType);
		jobTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent p_Event)
			{
				handleJobTableMouseClicked(p_Event);
			}
		});
		jobTableScroll.setViewportView(jobTable);
	}

	/**
	 * Responds to moveSelectedJobsDown.
	 */
	@Action
	public void moveSelectedJobsDown()
	{
		Job[] jobs = getSelectedJobs();

		if (jobs.length == 0)
			return;

		// Downloads and uploads live in separate queues with separate sizes, so each group is
		// sorted and moved on its own.
		List<Job> res = extractDownloadsPositionSorted(jobs);
		moveJobsDown(xferManager, res, xferManager.getDownQSize());

		res = extractUploadsPositionSorted(jobs);
		moveJobsDown(xferManager, res, xferManager.getUpQSize());
	}

	/**
	 * Responds to moveSelectedJobsToBottom.
	 */
	@Action
	public void moveSelectedJobsToBottom()
	{
		Job[] jobs = getSelectedJobs();

		if (jobs.length == 0)
			return;

		List<Job> res = extractDownloadsPositionSorted(jobs);
		moveJobsToEnd(xferManager, res, xferManager.getDownQSize());

		res = extractUploadsPositionSorted(jobs);
		moveJobsToEnd(xferManager, res, xferManager.getUpQSize());
	}

	/**
	 * Responds to moveSelectedJobsToTop.
	 */
	@Action
	public void moveSelectedJobsToTop()
	{
		Job[] jobs = getSelectedJobs();

		if (jobs.length == 0)
			return;

		List<Job> res = extractDownloadsPositionSorted(jobs);
		moveJobsToFront(xferManager, res);

		res = extractUploadsPositionSorted(jobs);
		moveJobsToFront(xferManager, res);
	}

	/**
	 * Responds to moveSelectedJobsUp.
	 */
	@Action
	public void moveSelectedJobsUp()
	{
		Job[] jobs = getSelectedJobs();

		if (jobs.length == 0)
			return;

		List<Job> res = extractDownloadsPositionSorted(jobs);
		moveJobsUp(xferManager, res);

		res = extractUploadsPositionSorted(jobs);
		moveJobsUp(xferManager, res);
	}

	/**
	 * Unregisters a listener for job panel events.
	 * @param p_Listener the listener to remove.
	 */
	void removeJobPanelListener(JobPanelListener p_Listener)
	{
		listenerList.remove(JobPanelListener.class, p_Listener);
	}

	/**
	 * Responds to removeSelectedJobs.
	 */
	@Action
	public void removeSelectedJobs()
	{
		Job[] jobs = getSelectedJobs();
		boolean prompt = false; // true if any selected job is not finished

		// The confirmation dialog appears only if at least one selected job has not finished. A
		// selection of only finished jobs is removed without asking.
		for (Job job : jobs)
			if (!job.isFinished())
			{
				prompt = true;
				break;
			}

		if (prompt)
		{
			String message;

			if (jobs.length == 1)
				message = Messages
						.getString("JobPanel.transfer.single.incomplete.delete.confirm");
			else
				// multiple delete
				message = Messages
						.getString("JobPanel.transfer.multiple.incomplete.delete.confirm");

			String title = (jobs.length > 1) ? Messages
					.getString("JobPanel.transfer.delete.confirm.title.multiple")
					: Messages
							.getString("JobPanel.transfer.delete.confirm.title.single");

			if (JOptionPane.showConfirmDialog(getTopLevelAncestor(), message,
					title, JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}

		// The job orders are saved once, after all removals, and only if a scheduled job was among
		// them.
		boolean containsScheduled = false;
		for (Job job : jobs)
		{
			xferManager.removeJob(job);
			if (job.isScheduled())
				containsScheduled = true;
		}

		//If this delete removed a scheduled transfer from the scheduler, re-save the jobs to disk.
		if (containsScheduled)
			Helpers.saveXferJobOrders(getTopLevelAncestor());
	}

	/**
	 * Installs the details action in the job table's popup menu.
	 */
	protected void setViewDetailsAction(javax.swing.Action p_Action)
	{
		jobTable.getPopupMenu().setDetailsAction(p_Action);
	}

	/**
	 * Sets the transfer manager used by this panel and its job table.
	 * @param p_XferManager The new transfer manager instance.
	 */
	void setXferManager(XferManager p_XferManager)
	{
		xferManager = p_XferManager;
		jobTable.setXferManager(p_XferManager);
	}

	/**
	 * Responds to startSelectedJobs
	 */
	@Action
	public void startSelectedJobs()
	{
		xferManager.resumeJobs(getSelectedJobs());
	}

	/**
	 * Responds to the stopSelectedJobs action by stopping the selected jobs.
	 */
	@Action
	public void stopSelectedJobs()
	{
		xferManager.stopJobs(getSelectedJobs());
	}

	/**
	 * Checks status on the selected jobs and queue positions to determine
	 * what actions are applicable to the current context, and enables or
	 * disables the actions accordingly.
	 */
	protected void updateActions()
	{
		Job[] jobs = getSelectedJobs();

		boolean enableStop = false;
		boolean enableStart = false;
		boolean enableDown = false;
		boolean enableUp = false;
		boolean enableEdit = false;
		boolean enableClearEnded = false;

		for (Job job : jobs)
		{
			switch (job.getStatus())
			{
			case QUEUED:
			case RETRYING:
			case RUNNING:
				enableStop = true;
				break;
			case SCHEDULED:
				enableStart = true;
				enableStop = true;
				break;
			// COMPLETE and ERROR enable clearing and then fall through into STOPPED, so they also
			// enable start unless the job is a NotMyXferJob.
			case COMPLETE:
			case ERROR:
				enableClearEnded = true;
				// falls through
			case STOPPED:
				if (!(job instanceof NotMyXferJob))
					enableStart = true;
				// falls through
			case STOPPING:
				break;
			default:
				assert (false) : job.getStatus();
				break;
			}

			// Every selected job must be an XferJob, or this cast throws a ClassCastException.
			int position = ((XferJob) job).getPosition();

			if (position != Integer.MAX_VALUE)
			{
				// Uploads and downloads are checked against their own queue sizes. A job at the
				// last position of its queue cannot move down.
				enableDown = (enableDown)
						|| (job.isUpload() && position < xferManager
								.getUpQSize())
						|| (!job.isUpload() && position < xferManager
								.getDownQSize());

				// Positions are 1-based, so only a job below position 1 can move up.
				enableUp = (enableUp) || (position > 1);
			}

			if (job == getSelectedJob() && job.isScheduled()
					&& job instanceof MyXferJob)
				enableEdit = true;
		}

		actionMap.get("startSelectedJobs").setEnabled(enableStart);
		actionMap.get("stopSelectedJobs").setEnabled(enableStop);
		// Remove is offered for any non-empty selection, whatever the job statuses are.
		actionMap.get("removeSelectedJobs").setEnabled(jobs.length > 0);

		actionMap.get("moveSelectedJobsToTop").setEnabled(enableUp);
		actionMap.get("moveSelectedJobsUp").setEnabled(enableUp);
		actionMap.get("moveSelectedJobsDown").setEnabled(enableDown);
		actionMap.get("moveSelectedJobsToBottom").setEnabled(enableDown);

		actionMap.get("editSelectedJob").setEnabled(enableEdit);
		actionMap.get("clearEndedJobs").setEnabled(enableClearEnded);
	}
}
