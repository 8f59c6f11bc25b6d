/*
 * A Swing panel for viewing and changing the target rate, minimum rate and priority of a job's
 * current transfer, shown above a rate graph whose sliders set the same rates. Job property
 * changes and transfer session events are moved onto the event dispatch thread and written into
 * the fields through updateSettings. User edits reach job.setRate in two ways: through the Set
 * button or Enter in a field, which validate the text first, and through the graph sliders, which
 * apply directly. setConfiguration must run before the conf-driven and Set-button paths, since
 * they dereference conf. The controls are enabled only while the job is running and its transfer
 * is transferring.
 */
package xfer.view;

import solrafen.faspmanager.FileTransferListener;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.Session;
import solrafen.faspmanager.XferParams;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.MiscUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import model.Configuration;

import resources.Environment;

import calsalor.Helpers;

import xfer.Job;
import xfer.MyHotFolderJob;
import xfer.MyXferJob;
import xfer.PriorityE;
import xfer.Xfer;
import xfer.view.XferGraph.XferGraphEvent;
import xfer.view.XferGraph.XferGraphListener;

/**
 * Lays out six columns and three rows: labels on row 0, the inputs and the Set button on row 1,
 * and the graph across the full width on row 2.
 */
public class XferControlAndGraph extends JPanel {

	private static final long serialVersionUID = -1819637948480446651L;

	// margins between the controls, none on the Mac
	private int controlMargin = MiscUtils.isMac() ? 0 : 6;
	/**
	 * Gap between a rate field and its unit combo, kept smaller than the gap between control
	 * groups.
	 */
	private int controlMarginSmall = MiscUtils.isMac() ? 0 : 3;
	private Configuration conf;
	private Configuration.ConfListener confListener;
	/**
	 * Both limits hold -1 until handleConfChanged copies the configured values in.
	 */
	private long downLimitKbps = -1L;
	private FileTransferListener fileTransferListener;
	private Job job;
	/**
	 * A single final instance, so setJob can remove exactly the listener it added to the previous
	 * job.
	 */
	private final JobListener jobListener = new JobListener();
	private JTextField minField;
	private JLabel minLabel;
	private JComboBox<RateUnitE> minUnitCombo;
	private JComboBox<PriorityE> priorityCombo;
	private JLabel priorityLabel;
	/**
	 * Last requested rates in kbps. Every job.setRate call sends both together, so moving one
	 * slider also resends the other stored value.
	 */
	private long reqMinKbps = 0L;
	private long reqTgtKbps = 0L;
	private JButton setButton;
	/**
	 * Set to true while code selects combo items itself, so the combo action handlers don't treat
	 * that selection as a user edit that enables Set.
	 */
	private boolean settingCombos = false;
	private JTextField tgtField;
	private JLabel tgtLabel;
	private JComboBox<RateUnitE> tgtUnitCombo;
	// up and down limits, taken from the conf and passed on to the graph
	private long upLimitKbps = -1L;
	/**
	 * The job's transfer that fileTransferListener is currently attached to, or null when there is
	 * none.
	 */
	private Xfer xfer = null;
	private XferGraph xferRateGraph;

	public XferControlAndGraph() {

		super();

		// init GUI components
		initGUI();

		// give the input components equal heights
		ViewUtils.equalizePreferredHeight(new Component[] { tgtField, tgtUnitCombo, minField, minUnitCombo,
			priorityCombo });

		// No job is set yet, so isEnableControls returns false and every control starts out
		// disabled.
		updateView();

		// conf listener to handle conf changes
		confListener = new Configuration.ConfListener() {

			@Override
			public void confChanged(Configuration.ConfEvent e) {
				handleConfChanged();
			}

			@Override
			public void confError(Configuration.ConfEvent e) {}

			@Override
			public void userConfChanged(Configuration.ConfEvent e) {
				handleUserConfChanged();
			}

			@Override
			public void userConfError(Configuration.ConfEvent e) {}
		};

		// transfer listener to handle various events in current Xfer
		fileTransferListener = new FileTransferListener() {

			@Override
			public void fileSessionEvent(FileTransferSession.Event event, FileTransferSession session) {
				handleFileSessionEvent(event, session);
			}
		};

	}

	/**
	 * An unparsable field falls back to -1, which gives a negative result that
	 * handleSetButtonActionPerformed rejects. Valid text is converted from the selected unit to
	 * kbps, and the long cast drops any fractional kbps.
	 */
	private long getMinKbpsFromFieldAndCombo() {

		return (long) RateUnitE.toUnit(ConversionUtils.doubleFromString(minField.getText(), -1d, true),
			(RateUnitE) minUnitCombo.getSelectedItem(), RateUnitE.KBPS);
	}

	/**
	 * PriorityE pairs a Priority with a Policy, so the combo's single selection supplies both
	 * values passed to job.setRate.
	 */
	private Policy getPolicy() {

		return ((PriorityE) priorityCombo.getSelectedItem()).policy;
	}

	private Priority getPriority() {

		return ((PriorityE) priorityCombo.getSelectedItem()).priority;
	}

	private long getTgtKbpsFromFieldAndCombo() {

		return (long) RateUnitE.toUnit(ConversionUtils.doubleFromString(tgtField.getText(), -1d, true),
			(RateUnitE) tgtUnitCombo.getSelectedItem(), RateUnitE.KBPS);
	}

	/**
	 * Copies each limit into the graph only when it differs from what the graph already has, which
	 * avoids redundant setter calls on every conf change.
	 */
	private void handleConfChanged() {

		upLimitKbps = conf.getUpLimitKbps();
		if (xferRateGraph.getUpLimitKbps() != upLimitKbps) xferRateGraph.setUpLimitKbps(upLimitKbps);

		if (xferRateGraph.isUpLimitEnabled() != conf.isUpLimitEnabled())
			xferRateGraph.setUpLimitEnabled(conf.isUpLimitEnabled());

		downLimitKbps = conf.getDownLimitKbps();
		if (xferRateGraph.getDownLimitKbps() != downLimitKbps) xferRateGraph.setDownLimitKbps(downLimitKbps);

		if (xferRateGraph.isDownLimitEnabled() != conf.isDownLimitEnabled())
			xferRateGraph.setDownLimitEnabled(conf.isDownLimitEnabled());
	}

	private void handleFileSessionEvent(FileTransferSession.Event event, FileTransferSession session) {

		// Session events can arrive off the event dispatch thread, so each case defers its Swing
		// work with invokeLater.
		switch (event) {

			// update the settings on session start and rate change
			case SESSION_START:
			case RATE_MODIFICATION:
				// Session start and rate changes reload the fields from the transfer, so rates
				// changed elsewhere appear in this panel.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						updateFromXfer();
					}
				});
			break;

			case SESSION_ERROR:
			case SESSION_STOP:
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// The listener is dropped from the session that stopped, so it sends no
						// more updates.
						session.removeListener(fileTransferListener);
						// Re-evaluates which controls are enabled now that the session has ended,
						// then disables Set, which discards any pending unapplied edit.
						updateView();
						setButton.setEnabled(false);
					}
				});
			break;

			default:
				// do nothing
		}
	}

	/**
	 * Acts only when the job's current transfer differs from the tracked one, or when none is
	 * tracked. It then moves the listener and loads the settings; updateView runs in every case.
	 * Transfers that are IDLE, CONNECTING or AUTHENTICATING count as not started, so their rates
	 * come from the job's own parameters rather than the session.
	 */
	private void handleJobUpdated() {

		if (null != job
			&& (null == xfer || xfer != job.getCurrentXfer())) {

			// remove listener from old Xfer
			if (null != xfer) xfer.removeListener(fileTransferListener);

			// May be null, for example when the job has no transfer yet. The job's settings below
			// are then still loaded into the fields.
			xfer = job.getCurrentXfer();

			if (null != xfer
				&& xfer.getState() != Session.State.IDLE
				&& xfer.getState() != Session.State.CONNECTING
				&& xfer.getState() != Session.State.AUTHENTICATING) {

				// if in an active state then use settings from Xfer
				updateFromXfer();
			}
			else {
				// xfer not yet started, so update settings from the job

				if (job instanceof MyHotFolderJob) {
					MyHotFolderJob hfj = (MyHotFolderJob) job;
					// Hot-folder jobs keep the rates and priority on the job itself, while
					// transfer jobs keep them in the order's XferParams. Other Job types leave the
					// fields unchanged.
					updateSettings(hfj.getTargetKbps(), hfj.getMinimumKbps(), PriorityE.valueOf(
						hfj.getPriority(), hfj.getPolicy()));
				}
				else if (job instanceof MyXferJob) {
					XferParams params = ((MyXferJob) job).getOrder().getXferParams();
					updateSettings(params.targetRateKbps, params.minimumRateKbps, PriorityE.valueOf(
						params.priority, params.policy));
				}
			}

			// add listener for new Xfer
			if (null != xfer) xfer.addListener(fileTransferListener);
		}
		updateView();
	}

	private void handleMinFieldKeyTyped(KeyEvent e) {

		// Any typed key except Enter marks an edit as pending. Enter instead applies the values
		// through the field's action listener.
		if (e.getKeyChar() != '\n') setButton.setEnabled(true);
	}

	private void handleMinUnitComboActionPerformed() {

		// Only user selections enable Set; selections made while settingCombos is true are
		// ignored.
		if (! settingCombos) setButton.setEnabled(true);
	}

	private void handlePriorityComboActionPerformed() {

		if (! settingCombos) setButton.setEnabled(true);
	}

	/**
	 * Called when a minimum slider drag finishes. A repeated value is ignored. Otherwise the value
	 * is stored, shown in the field's current unit, and sent to the job together with the stored
	 * target and the selected priority.
	 */
	private void handleRequestedMinimumChanged(XferGraphEvent e) {

		long newMinKbps = e.getValue();

		if (newMinKbps == reqMinKbps) return;

		reqMinKbps = newMinKbps;

		minField.setText(RateUnitE.toUnitAsString(reqMinKbps, RateUnitE.KBPS,
			(RateUnitE) minUnitCombo.getSelectedItem()));

		job.setRate(reqTgtKbps, reqMinKbps, getPolicy(), getPriority());
	}

	/**
	 * Called during the drag as a live preview only: the field changes, but the stored rate and
	 * the job are left alone.
	 */
	private void handleRequestedMinimumChanging(XferGraphEvent e) {

		minField.setText(RateUnitE.toUnitAsString(e.getValue(), RateUnitE.KBPS,
			(RateUnitE) minUnitCombo.getSelectedItem()));
	}

	/**
	 * Mirrors handleRequestedMinimumChanged for the target slider.
	 */
	private void handleRequestedTargetChanged(XferGraphEvent e) {

		long newTgtKbps = e.getValue();

		if (newTgtKbps == reqTgtKbps) return;

		reqTgtKbps = newTgtKbps;

		tgtField.setText(RateUnitE.toUnitAsString(reqTgtKbps, RateUnitE.KBPS,
			(RateUnitE) tgtUnitCombo.getSelectedItem()));

		job.setRate(reqTgtKbps, reqMinKbps, getPolicy(), getPriority());

	}

	private void handleRequestedTargetChanging(XferGraphEvent e) {

		tgtField.setText(RateUnitE.toUnitAsString(e.getValue(), RateUnitE.KBPS,
			(RateUnitE) tgtUnitCombo.getSelectedItem()));
	}

	private void handleSetButtonActionPerformed() {

		// Enter in either field also calls this method, so nothing is applied unless an edit is
		// pending.
		if (! setButton.isEnabled()) return;

		// Checks run in a fixed order: the minimum, then the target, then minimum ≤ target. Each
		// failure shows a dialog and returns with no state changed. For example, a minimum of 5
		// MBPS against a target of 2 MBPS fails only the last check.
		long newMinKbps = getMinKbpsFromFieldAndCombo();
		RateUnitE newMinUnit = (RateUnitE) minUnitCombo.getSelectedItem();

		if (newMinKbps < 0L) {
			JOptionPane.showMessageDialog(
				getTopLevelAncestor(),

				Messages.getMessage("XferControlAndGraph.rate.minimum.invalid.error", minField.getText(),
					newMinUnit),

				Messages.getString("XferControlAndGraph.error.dialog.title"),

				JOptionPane.ERROR_MESSAGE);

			return;
		}

		long newTgtKbps = getTgtKbpsFromFieldAndCombo();
		RateUnitE newTgtUnit = (RateUnitE) tgtUnitCombo.getSelectedItem();

		if (newTgtKbps < 0L) {
			JOptionPane.showMessageDialog(
				getTopLevelAncestor(),

				Messages.getMessage("XferControlAndGraph.rate.target.invalid.error", tgtField.getText(),
					newTgtUnit),

				Messages.getString("XferControlAndGraph.error.dialog.title"),

				JOptionPane.ERROR_MESSAGE);

			return;
		}

		// Equal rates pass this check; only a minimum strictly above the target is refused.
		if (newMinKbps > newTgtKbps) {
			JOptionPane.showMessageDialog(
				getTopLevelAncestor(),

				Messages.getString("XferControlAndGraph.rate.minimum-greater-than-target.error"),

				Messages.getString("XferControlAndGraph.error.dialog.title"),

				JOptionPane.ERROR_MESSAGE);

			return;
		}

		// re-set the graph minimum and target sliders to respect the new field and unit setting (e.g. when
		// a KBPS value is displayed as MBPS)
		reqMinKbps = newMinKbps;
		reqTgtKbps = newTgtKbps;

		xferRateGraph.moveMinSlider(reqMinKbps);
		xferRateGraph.moveTgtSlider(reqTgtKbps);

		// remember the rate units
		conf.setXferCtrlMinUnit(newMinUnit);
		conf.setXferCtrlTgtUnit(newTgtUnit);

		// Disabled before the rates are sent, marking the edit as applied.
		setButton.setEnabled(false);

		job.setRate(reqTgtKbps, reqMinKbps, getPolicy(), getPriority());
	}

	private void handleTgtFieldKeyTyped(KeyEvent e) {

		if (e.getKeyChar() != '\n') setButton.setEnabled(true);
	}

	private void handleTgtUnitComboActionPerformed() {

		if (! settingCombos) setButton.setEnabled(true);
	}

	private void handleUserConfChanged() {

		// Each rate history point spans one second. For example, 60 points give a 60,000,000 µs
		// domain.
		long domainSizeUs = conf.getRateHistoryPoints() * 1000000;
		if (xferRateGraph.getDomainSizeUs() != domainSizeUs) xferRateGraph.setDomainSizeUs(domainSizeUs);
	}

	/**
	 * This method initializes this GUI
	 * 
	 * 
	 */
	private void initGUI() {

		// A zero minimum size lets an enclosing layout shrink the panel below its preferred size.
		this.setMinimumSize(new Dimension(0, 0));

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Six columns: target field, target unit, minimum field, minimum unit, priority, Set
		// button. Three rows: labels, inputs, graph.
		gridBagLayout.columnWidths = new int[] { 7, 7, 7, 7, 7, 7 };
		gridBagLayout.rowHeights = new int[] { 7, 7, 7 };
		this.setLayout(gridBagLayout);

		// **************************************************************************

		tgtLabel = new JLabel();
		tgtLabel.setText(Messages.getString("XferControlAndGraph.target-rate.label"));

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// Each rate label spans its field and unit columns. The priority label covers only its own
		// column.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridy = 0;
		this.add(tgtLabel, gridBagConstraints);

		// **************************************************************************

		minLabel = new JLabel();
		minLabel.setText(Messages.getString("XferControlAndGraph.minimum-rate.label"));

		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new Insets(0, controlMargin, 0, 0);
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.gridx = 2;
		gridBagConstraints1.gridy = 0;
		this.add(minLabel, gridBagConstraints1);

		// **************************************************************************

		priorityLabel = new JLabel();
		priorityLabel.setText(Messages.getString("XferControlAndGraph.priority.label"));

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.insets = new Insets(0, controlMargin, 0, 0);
		gridBagConstraints2.anchor = GridBagConstraints.WEST;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.gridx = 4;
		this.add(priorityLabel, gridBagConstraints2);

		// **************************************************************************

		tgtField = new JTextField();
		tgtField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				handleTgtFieldKeyTyped(e);
			}
		});

		tgtField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleSetButtonActionPerformed();
			}
		});

		tgtField.setColumns(5);
		// Pins the five-column width as the minimum, so GridBagLayout won't collapse the field
		// when space is short.
		tgtField.setMinimumSize(tgtField.getPreferredSize());
		// Both fields start at "0", matching the initial zero requested rates.
		tgtField.setText("0");

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.gridx = 0;
		this.add(tgtField, gridBagConstraints3);

		// **************************************************************************

		tgtUnitCombo = new JComboBox<>();
		tgtUnitCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleTgtUnitComboActionPerformed();
			}
		});
		tgtUnitCombo.setModel(Helpers.createRateUnitComboBoxModel());

		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 1;
		gridBagConstraints4.insets = new Insets(0, controlMarginSmall, 0, 0);
		gridBagConstraints4.gridy = 1;
		this.add(tgtUnitCombo, gridBagConstraints4);

		// **************************************************************************

		minField = new JTextField();
		minField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				handleMinFieldKeyTyped(e);
			}
		});
		minField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleSetButtonActionPerformed();
			}
		});

		minField.setColumns(5);
		minField.setMinimumSize(minField.getPreferredSize());
		minField.setText("0");

		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.insets = new Insets(0, controlMargin, 0, 0);
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.gridy = 1;
		gridBagConstraints5.gridx = 2;
		this.add(minField, gridBagConstraints5);

		// **************************************************************************

		minUnitCombo = new JComboBox<>();
		minUnitCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleMinUnitComboActionPerformed();
			}
		});
		minUnitCombo.setModel(Helpers.createRateUnitComboBoxModel());

		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.insets = new Insets(0, controlMarginSmall, 0, 0);
		gridBagConstraints6.gridy = 1;
		gridBagConstraints6.gridx = 3;
		this.add(minUnitCombo, gridBagConstraints6);

		// **************************************************************************

		priorityCombo = new JComboBox<>();
		priorityCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handlePriorityComboActionPerformed();
			}
		});
		priorityCombo.setModel(Helpers.createPriorityComboBoxModel());

		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.anchor = GridBagConstraints.WEST;
		gridBagConstraints7.insets = new Insets(0, controlMargin, 0, 0);
		gridBagConstraints7.gridy = 1;
		gridBagConstraints7.gridx = 4;
		this.add(priorityCombo, gridBagConstraints7);

		// **************************************************************************

		setButton = new JButton();
		setButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleSetButtonActionPerformed();
			}
		});
		setButton.setText(Messages.getString("XferControlAndGraph.set.button"));
		setButton.setEnabled(false);

		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.anchor = GridBagConstraints.WEST;
		// The only row-1 component with horizontal weight, so its column takes the spare width and
		// the other controls stay packed to the left.
		gridBagConstraints8.weightx = 0.1;
		gridBagConstraints8.insets = new Insets(0, controlMargin, 0, 0);
		gridBagConstraints8.gridy = 1;
		gridBagConstraints8.gridx = 5;
		this.add(setButton, gridBagConstraints8);

		// **************************************************************************

		xferRateGraph = new XferGraph();
		xferRateGraph.setBorder(new LineBorder(SystemColor.controlShadow));
		xferRateGraph.addXferGraphListener(new XferGraphListener() {

			@Override
			public void requestedMinimumChanged(XferGraphEvent e) {
				handleRequestedMinimumChanged(e);
			}

			@Override
			public void requestedMinimumChanging(XferGraphEvent e) {
				handleRequestedMinimumChanging(e);
			}

			@Override
			public void requestedTargetChanged(XferGraphEvent e) {
				handleRequestedTargetChanged(e);
			}

			@Override
			public void requestedTargetChanging(XferGraphEvent e) {
				handleRequestedTargetChanging(e);
			}
		});

		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.insets = new Insets(6, 0, 0, 0);
		gridBagConstraints9.weighty = 0.1;
		gridBagConstraints9.weightx = 0.1;
		gridBagConstraints9.fill = GridBagConstraints.BOTH;
		// The graph spans all six columns and is the only component with vertical weight, so it
		// takes all the extra height.
		gridBagConstraints9.gridwidth = 6;
		gridBagConstraints9.gridy = 2;
		gridBagConstraints9.gridx = 0;
		this.add(xferRateGraph, gridBagConstraints9);
	}

	/**
	 * A hot-folder job also needs a writable hot-folder configuration. Other jobs need only the
	 * running job and a transferring session.
	 */
	private boolean isEnableControls() {

		// enable controls when there is a corresponding active Xfer
		return job != null && xfer != null && job.getStatus() == Job.Status.RUNNING
			&& xfer.getState() == Session.State.TRANSFERRING
			&& (Environment.isHotFolderConfWritable() || ! (job instanceof MyHotFolderJob));
	}

	public void setConfiguration(Configuration conf) {

		// Configuration is set at most once, so the conf listener is registered only once.
		assert null == this.conf;

		this.conf = conf;
		conf.addConfigurationListener(confListener);

		// NOTE suppress combo events when updating them manually so that they are only fired when user
		// edits them
		settingCombos = true;
		// Restores the rate units saved by the last successful Set.
		minUnitCombo.setSelectedItem(conf.getXferCtrlMinUnit());
		tgtUnitCombo.setSelectedItem(conf.getXferCtrlTgtUnit());
		settingCombos = false;

		// update things that might have been changed as a result of the conf
		handleConfChanged();
	}

	public void setJob(Job job) {

		// Setting the same job again is a no-op, so its listeners aren't added twice.
		if (this.job == job) return;

		// remove listener from previous job and current Xfer
		if (null != this.job) {
			this.job.removePropertyChangeListener(jobListener);
			if (null != xfer) {
				xfer.removeListener(fileTransferListener);
				// Cleared so handleJobUpdated treats the new job's transfer as new and attaches
				// the listener to it.
				xfer = null;
			}
		}

		this.job = job;
		// The graph receives the job even when it is null.
		xferRateGraph.setJob(job);

		if (null != job) {
			// listen for changes to job
			job.addPropertyChangeListener(jobListener);
			handleJobUpdated();
		}
		else updateView();

		// Any pending unapplied edit is dropped when the job changes.
		setButton.setEnabled(false);
	}

	/**
	 * Requires xfer to be non-null. Both callers reach it only after a transfer is attached.
	 */
	private void updateFromXfer() {

		updateSettings(xfer.getTargetRateKbps(), xfer.getMinimumRateKbps(), PriorityE.valueOf(xfer
			.getPriority(), xfer.getPolicy()));
	}

	/**
	 * A field is rewritten when its stored rate differs from the incoming one, or when the field
	 * text no longer converts to the incoming rate. For example, with a stored target of 1000 and
	 * unapplied text "5" in the KBPS unit, an incoming 1000 resets the field to 1000 in the
	 * selected unit. Incoming values therefore overwrite pending edits, although the Set button's
	 * state is left unchanged.
	 */
	private void updateSettings(long newTgtKbps, long newMinKbps, PriorityE newPriority) {

		// update target rate and min rate
		if (reqTgtKbps != newTgtKbps
			|| getTgtKbpsFromFieldAndCombo() != newTgtKbps) {
			reqTgtKbps = newTgtKbps;
			tgtField.setText(RateUnitE.toUnitAsString(newTgtKbps, RateUnitE.KBPS,
				(RateUnitE) tgtUnitCombo.getSelectedItem()));
		}
		if (reqMinKbps != newMinKbps
			|| getMinKbpsFromFieldAndCombo() != newMinKbps) {
			reqMinKbps = newMinKbps;
			minField.setText(RateUnitE.toUnitAsString(newMinKbps, RateUnitE.KBPS,
				(RateUnitE) minUnitCombo.getSelectedItem()));
		}

		// update priority
		if (priorityCombo.getSelectedItem() != newPriority) {
			// Selecting programmatically under settingCombos keeps this update from enabling the
			// Set button.
			settingCombos = true;
			priorityCombo.setSelectedItem(newPriority);
			settingCombos = false;
		}
	}

	private void updateView() {

		boolean enable = isEnableControls();

		// enable or disable the controls based on whether there is a transfer running
		tgtLabel.setEnabled(enable);
		tgtField.setEnabled(enable);
		tgtUnitCombo.setEnabled(enable);

		// enable doesn't imply enable for min rate - it won't be enabled for CRITICAL priority
		// because min rate doesn't apply
		minLabel.setEnabled(enable);
		// Uses the priority selection as it stands, so callers that change priority should run
		// updateView afterwards.
		minField.setEnabled(enable && priorityCombo.getSelectedItem() != PriorityE.CRITICAL);
		minUnitCombo.setEnabled(enable && priorityCombo.getSelectedItem() != PriorityE.CRITICAL);

		priorityLabel.setEnabled(enable);
		priorityCombo.setEnabled(enable);
	}

	/** Refreshes the controls on the event dispatch thread whenever the job changes */
	private class JobListener implements PropertyChangeListener {

		/**
		 * Any property change on the job triggers a full handleJobUpdated on the event dispatch
		 * thread, not only changes to the current transfer.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					handleJobUpdated();
				}
			});
		}
	}
}
