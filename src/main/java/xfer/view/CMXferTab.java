/*
 * Swing form tab that shows and edits a connection Peer's transfer settings: transfer name,
 * priority and policy, a per-peer speed override with target and minimum rates in both directions,
 * retry timing, and advanced MTU and size pre-calculation options. setPeer stores the peer and
 * copies its values into the controls; each control's listener then writes edits straight back
 * into that peer, on focus loss for text fields and on action for combos and check boxes. The
 * update*View methods derive visibility and enabled state from the current selections, and the
 * advanced-settings toggle is mirrored in the shared UI configuration from Context. validateInput
 * first checks the rates shown on screen against the license bandwidth limit and the
 * minimum-below-target rule, then checks the peer itself, clamping bad values and reloading the
 * view.
 */
package xfer.view;

import solrafen.faspmanager.Policy;
import solrafen.frameworks.ui.res.MessagesUtils;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.unit.TimeUnitE;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.PrintUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import connection.Peer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import resources.Environment;

import calsalor.Context;
import calsalor.Helpers;

import view.ValidatingPanel;

import xfer.PriorityE;
import xfer.XferNameE;

public class CMXferTab extends ValidatingPanel implements CMTab {
	public static final String TITLE = Messages.getString("CMXferTab.title");

	/**
	 * Labels the advanced-settings toggle while it is selected; updateAdvancedSettingsView swaps
	 * between this text and TXT_SHOW_ADVANCED.
	 */
	private static final String TXT_HIDE_ADVANCED = Messages.getString("CMXferTab.hide-advanced-settings.button");

	private static final String TXT_SHOW_ADVANCED = Messages.getString("CMXferTab.show-advanced-settings.button");

	protected JToggleButton advancedSettingsButton;

	protected JLabel bytesLabel;

	protected JTextField customXferNameField;

	protected JCheckBox disablePreCalcCheck;

	protected JLabel downRateLabel;

	/**
	 * Remembered from setEditable so that handlePriorityComboActionPerformed can pass the same
	 * flag to updatePriorityView.
	 */
	private boolean editable = true;

	protected JTextField minDownRateField;

	protected JComboBox<RateUnitE> minDownUnitCombo;

	protected JLabel minRateLabel;

	protected JTextField minUpRateField;

	protected JComboBox<RateUnitE> minUpUnitCombo;

	protected JCheckBox mtuCheck;

	protected JTextField mtuField;

	protected JPanel mtuPanel;

	protected JLabel nameLabel;

	protected JPanel namePanel;

	protected JCheckBox overrideSpeedCheck;

	/**
	 * Null until setPeer receives a peer; every handler that writes settings skips the write while
	 * it is null, so edits made before then only change the view.
	 */
	private Peer peer = null;

	protected JComboBox<PriorityE> priorityCombo;

	protected JLabel priorityInfoLabel;

	protected JLabel priorityLabel;

	protected JPanel priorityPanel;

	protected JPanel ratePanel;

	protected JCheckBox retryCheck;

	/**
	 * Created lazily by the first setPeer call with a non-null peer, owned by this panel's
	 * top-level window, and then reused and re-pointed at each later peer.
	 */
	protected RetryDialog retryDialog = null;

	protected JTextField retryField;

	protected JLabel retryForLabel;

	protected JLabel retryLabel;

	protected JButton retryOptionsButton;

	protected JPanel retryPanel;

	protected JComboBox<TimeUnitE> retryUnitCombo;

	protected JLabel speedLabel;

	protected JTextField tgtDownRateField;

	protected JComboBox<RateUnitE> tgtDownUnitCombo;

	protected JLabel tgtRateLabel;

	protected JTextField tgtUpRateField;

	protected JComboBox<RateUnitE> tgtUpUnitCombo;

	protected JLabel upRateLabel;

	protected JComboBox<XferNameE> xferNameCombo;

	public CMXferTab() {
		// The fields sized below are created in initGUI, so it has to run first.
		initGUI();

		//
		// Size the elements correctly
		//
		tgtUpRateField.setPreferredSize(new Dimension(downRateLabel
				.getPreferredSize().width, tgtUpRateField.getPreferredSize().height));
	}

	/**
	 * Accepts 296 to 10000 bytes inclusive: 1500 passes, while 200 fails, and so does -1, the
	 * value handleMtuFieldFocusLost receives when the text does not parse.
	 */
	protected boolean acceptMTU(int p_MtuValue) {
		return p_MtuValue >= 296 && p_MtuValue <= 10000;
	}

	/**
	 * Reads the field in the unit its combo currently shows and converts it to kbps, with -1
	 * passed to doubleFromString as the fallback for text it cannot use; the focus-lost handler
	 * treats any negative result as rejected input. The long cast drops the fraction, so a
	 * conversion giving 1500.7 kbps returns 1500.
	 */
	protected long getMinDownKbps() {
		return (long) RateUnitE
				.toUnit(ConversionUtils.doubleFromString(
						minDownRateField.getText(), -1, false),
						(RateUnitE) minDownUnitCombo.getSelectedItem(),
						RateUnitE.KBPS);
	}

	protected long getMinUpKbps() {
		return (long) RateUnitE
				.toUnit(ConversionUtils.doubleFromString(
						minUpRateField.getText(), -1, false),
						(RateUnitE) minUpUnitCombo.getSelectedItem(),
						RateUnitE.KBPS);
	}

	/**
	 * Converts the retry text, read in the unit chosen in retryUnitCombo, to seconds, using -1 as
	 * the fallback for unparsable text; handleRetryFieldFocusLost rejects negative results.
	 */
	protected int getRetryLimitS() {
		return (int) TimeUnitE
				.secondsFromUnit(ConversionUtils.intFromString(
						retryField.getText(), -1, false),
						(TimeUnitE) retryUnitCombo.getSelectedItem());
	}

	protected long getTgtDownKbps() {
		return (long) RateUnitE
				.toUnit(ConversionUtils.doubleFromString(
						tgtDownRateField.getText(), -1, false),
						(RateUnitE) tgtDownUnitCombo.getSelectedItem(),
						RateUnitE.KBPS);
	}

	protected long getTgtUpKbps() {
		return (long) RateUnitE
				.toUnit(ConversionUtils.doubleFromString(
						tgtUpRateField.getText(), -1, false),
						(RateUnitE) tgtUpUnitCombo.getSelectedItem(),
						RateUnitE.KBPS);
	}

	/**
	 * The show-advanced flag is stored in the shared UI configuration, not on the peer, so the
	 * choice outlives the current peer.
	 */
	protected void handleAdvancedSettingsButtonActionPerformed() {
		Context.getUiConf().setShowAdvancedSettings(
				advancedSettingsButton.isSelected());
		updateAdvancedSettingsView();
	}

	protected void handleCustomXferNameFieldFocusLost() {
		if (peer != null) {
			// Whitespace-only text is refused and the peer's stored custom name is put back;
			// otherwise the text is stored exactly as typed, without trimming.
			if (customXferNameField.getText().trim().length() == 0) {
				customXferNameField.setText(peer.getXferNameCustom());
			} else {
				peer.setXferNameCustom(customXferNameField.getText());
			}
		}
	}

	protected void handleDisablePreCalcCheckActionPerformed() {
		if (peer != null) {
			// Inverted mapping: ticking the "disable" box stores false for job-size
			// pre-calculation.
			peer.setPreCalcJobSize(!disablePreCalcCheck.isSelected());
		}
	}

	protected void handleMinDownRateFieldFocusLost() {
		if (peer == null) {
			return;
		}

		long minDownKbps = getMinDownKbps();
		// Bad input is not stored; instead the peer's current kbps value is shown again, formatted
		// in the unit selected in the combo.
		if (minDownKbps < 0) {
			minDownRateField.setText(RateUnitE
					.toUnitAsString(peer.getMinDownKbps(), RateUnitE.KBPS,
							(RateUnitE) minDownUnitCombo.getSelectedItem()));
		} else {
			peer.setMinDownKbps(minDownKbps);
		}
	}

	/**
	 * Only the unit changes here; the number in the field stays as typed and now counts in the new
	 * unit, so the kbps value stored in the peer changes along with the unit.
	 */
	protected void handleMinDownUnitComboActionPerformed() {
		if (peer != null) {
			peer.setMinDownKbps(getMinDownKbps());
			peer.setMinDownRateUnit((RateUnitE) minDownUnitCombo
					.getSelectedItem());
		}
	}

	protected void handleMinUpRateFieldFocusLost() {
		if (peer == null) {
			return;
		}

		long minUpKbps = getMinUpKbps();
		if (minUpKbps < 0) {
			minUpRateField.setText(RateUnitE
					.toUnitAsString(peer.getMinUpKbps(), RateUnitE.KBPS,
							(RateUnitE) minUpUnitCombo.getSelectedItem()));
		} else {
			peer.setMinUpKbps(minUpKbps);
		}
	}

	protected void handleMinUpUnitComboActionPerformed() {
		if (peer != null) {
			peer.setMinUpKbps(getMinUpKbps());
			peer.setMinUpRateUnit((RateUnitE) minUpUnitCombo.getSelectedItem());
		}
	}

	/**
	 * The view is refreshed even without a peer, so the MTU field still follows the check box.
	 */
	protected void handleMtuCheckActionPerformed() {
		if (peer != null) {
			peer.setSpecifyMtu(mtuCheck.isSelected());
		}
		updateMtuView();
	}

	protected void handleMtuFieldFocusLost() {
		if (peer == null) {
			return;
		}

		// Unparsable text becomes -1, which acceptMTU rejects, so the field falls back to the
		// peer's stored MTU.
		int mtu = ConversionUtils.intFromString(mtuField.getText(), -1, false);
		if (!acceptMTU(mtu)) {
			mtuField.setText("" + peer.getMtuBytes());
		} else {
			peer.setMtuBytes(mtu);
		}
	}

	protected void handleOverrideSpeedCheckActionPerformed() {
		if (peer != null) {
			peer.setOverrideGlobalSpeed(overrideSpeedCheck.isSelected());
		}

		updateSpeedView();
	}

	/**
	 * Each PriorityE entry carries both a policy and a priority, and both are copied into the peer
	 * from the single selection.
	 */
	protected void handlePriorityComboActionPerformed() {
		if (peer != null) {
			PriorityE priority = (PriorityE) priorityCombo.getSelectedItem();
			peer.setPolicy(priority.policy);
			peer.setPriority(priority.priority);
		}
		updatePriorityView(editable);
	}

	protected void handleRetryCheckActionPerformed() {
		if (peer != null) {
			peer.setRetry(retryCheck.isSelected());
		}
		updateRetryView();
	}

	protected void handleRetryFieldFocusLost() {
		if (peer == null) {
			return;
		}

		int retryLimitS = getRetryLimitS();
		// On a negative result the field is refilled with the peer's stored limit, converted from
		// seconds to the currently selected unit.
		if (retryLimitS < 0) {
			retryField
					.setText(""
							+ TimeUnitE.secondsToUnit(peer.getRetryLimitS(),
									(TimeUnitE) retryUnitCombo
											.getSelectedItem()));
		} else {
			peer.setRetryLimitS(retryLimitS);
		}
	}

	/**
	 * Needs setPeer to have run with a non-null peer first, because that is where retryDialog is
	 * created.
	 */
	protected void handleRetryOptionsButtonActionPerformed() {
		retryDialog.setLocationRelativeTo(retryDialog.getOwner());
		retryDialog.setVisible(true);
	}

	/**
	 * As with the rate unit combos, the number in the field keeps its value and is reread in the
	 * newly selected unit before the limit in seconds is stored.
	 */
	protected void handleRetryUnitComboActionPerformed() {
		if (peer != null) {
			peer.setRetryLimitS(getRetryLimitS());
			peer.setRetryLimitUnit((TimeUnitE) retryUnitCombo.getSelectedItem());
		}
	}

	protected void handleTgtDownRateFieldFocusLost() {
		if (peer == null) {
			return;
		}

		long tgtDownKbps = getTgtDownKbps();
		if (tgtDownKbps < 0) {
			tgtDownRateField.setText(RateUnitE
					.toUnitAsString(peer.getTgtDownKbps(), RateUnitE.KBPS,
							(RateUnitE) tgtDownUnitCombo.getSelectedItem()));
		} else {
			peer.setTgtDownKbps(tgtDownKbps);
		}
	}

	protected void handleTgtDownUnitComboActionPerformed() {
		if (peer != null) {
			peer.setTgtDownKbps(getTgtDownKbps());
			peer
					.setTgtDownRateUnit((RateUnitE) tgtDownUnitCombo
							.getSelectedItem());
		}
	}

	protected void handleTgtUpRateFieldFocusLost() {
		if (peer == null) {
			return;
		}

		long tgtUpKbps = getTgtUpKbps();
		if (tgtUpKbps < 0) {
			tgtUpRateField.setText(RateUnitE
					.toUnitAsString(peer.getTgtUpKbps(), RateUnitE.KBPS,
							(RateUnitE) tgtUpUnitCombo.getSelectedItem()));
		} else {
			peer.setTgtUpKbps(tgtUpKbps);
		}
	}

	protected void handleTgtUpUnitComboActionPerformed() {
		if (peer != null) {
			peer.setTgtUpKbps(getTgtUpKbps());
			peer.setTgtUpRateUnit((RateUnitE) tgtUpUnitCombo.getSelectedItem());
		}
	}

	/**
	 * Reloads the shared show-advanced flag each time the panel is shown, because that flag can be
	 * changed outside this panel while it is hidden.
	 */
	protected void handleThisComponentShown() {
		advancedSettingsButton.setSelected(Context.getUiConf()
				.isShowAdvancedSettings());
		updateAdvancedSettingsView();
	}

	protected void handleXferNameComboActionPerformed() {
		if (peer != null) {
			peer.setXferName((XferNameE) xferNameCombo.getSelectedItem());
		}
		updateNameView();
	}

	/**
	 * Builds the outer FormLayout: column 2 holds right-aligned labels and column 4 takes the
	 * spare width. Rows 2, 4, 6, 7, 9, 10, 12, 14, 15 and 17 hold content, row 11 is a fixed 15dlu
	 * spacer, and the other rows are gaps. Constraint strings read "column, row", so "2, 12, 3, 1"
	 * starts at column 2, row 12 and spans three columns.
	 */
	private void initGUI() {
		setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.UNRELATED_GAP_COLSPEC,
				ColumnSpec.decode("right:default"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.UNRELATED_GAP_COLSPEC },
				new RowSpec[] { FormFactory.UNRELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						RowSpec.decode("15dlu"),
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.UNRELATED_GAP_ROWSPEC }));
		{
			nameLabel = new JLabel();
			nameLabel.setText(Messages.getString("CMXferTab.name.label"));
			add(nameLabel, "2, 2");
		}
		{
			namePanel = new JPanel();
			add(namePanel, "4, 2, fill, fill");
			// Inner layout places the name combo in column 1 and lets the custom-name field in
			// column 3 take the remaining width.
			namePanel.setLayout(new FormLayout(new ColumnSpec[] {
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					ColumnSpec.decode("default:grow") },
					new RowSpec[] { FormFactory.DEFAULT_ROWSPEC }));
			{
				xferNameCombo = new JComboBox<XferNameE>();
				xferNameCombo.setModel(Helpers.createXferNameComboBoxModel());
				xferNameCombo.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						handleXferNameComboActionPerformed();
					}
				});
				namePanel.add(xferNameCombo, "1, 1");
			}
			{
				customXferNameField = new JTextField();
				customXferNameField.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						handleCustomXferNameFieldFocusLost();
					}
				});
				namePanel.add(customXferNameField, "3, 1");
			}
		}
		{
			priorityLabel = new JLabel();
			priorityLabel.setText(Messages.getString("CMXferTab.priority.label"));
			add(priorityLabel, "2, 4");
		}
		{
			priorityPanel = new JPanel();
			add(priorityPanel, "4, 4, fill, fill");
			priorityPanel.setLayout(new FormLayout(new ColumnSpec[] {
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC }, new RowSpec[] { FormFactory.DEFAULT_ROWSPEC }));
			{
				priorityCombo = new JComboBox<PriorityE>();
				priorityCombo.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						handlePriorityComboActionPerformed();
					}
				});
				priorityCombo.setModel(Helpers.createPriorityComboBoxModel());
				priorityPanel.add(priorityCombo, "1, 1");
			}
			{
				priorityInfoLabel = new JLabel();
				priorityInfoLabel.setForeground(SystemColor.textInactiveText);
				priorityInfoLabel.setText("");
				priorityPanel.add(priorityInfoLabel, "3, 1");
			}
		}
		{
			speedLabel = new JLabel();
			speedLabel.setText(Messages.getString("CMXferTab.speed.label"));
			add(speedLabel, "2, 6");
		}
		{
			overrideSpeedCheck = new JCheckBox();
			overrideSpeedCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					handleOverrideSpeedCheckActionPerformed();
				}
			});
			overrideSpeedCheck.setText(Messages.getString("CMXferTab.override-speed.check"));
			add(overrideSpeedCheck, "4, 6");
		}
		{
			ratePanel = new JPanel();
			// Grid of the rate panel: column 1 is a 15dlu indent, column 2 holds the row labels,
			// columns 4 and 6 hold the download field and its unit, and columns 8 and 10 hold the
			// upload field and its unit. Row 1 holds the column headers, row 3 the target rates
			// and row 5 the minimum rates.
			ratePanel.setLayout(new FormLayout(new ColumnSpec[] {
					ColumnSpec.decode("15dlu"),
					ColumnSpec.decode("right:default"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC },
					new RowSpec[] { FormFactory.DEFAULT_ROWSPEC,
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.LINE_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC }));
			{
				downRateLabel = new JLabel();
				downRateLabel.setText(Messages.getString("CMXferTab.down-rate.label"));
				ratePanel.add(downRateLabel, "4, 1");
			}
			{
				upRateLabel = new JLabel();
				upRateLabel.setText(Messages.getString("CMXferTab.up-rate.label"));
				ratePanel.add(upRateLabel, "8, 1");
			}
			{
				tgtRateLabel = new JLabel();
				tgtRateLabel.setText(Messages.getString("CMXferTab.target-rate.label"));
				ratePanel.add(tgtRateLabel, "2, 3");
			}
			{
				tgtDownRateField = new JTextField();
				tgtDownRateField.setColumns(5);
				tgtDownRateField.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						handleTgtDownRateFieldFocusLost();
					}
				});
				ratePanel.add(tgtDownRateField, "4, 3");
			}
			{
				tgtDownUnitCombo = new JComboBox<RateUnitE>();
				tgtDownUnitCombo.setModel(Helpers
						.createRateUnitComboBoxModel());
				tgtDownUnitCombo.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						handleTgtDownUnitComboActionPerformed();
					}
				});
				ratePanel.add(tgtDownUnitCombo, "6, 3");
			}
			{
				tgtUpRateField = new JTextField();
				tgtUpRateField.setColumns(5);
				tgtUpRateField.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						handleTgtUpRateFieldFocusLost();
					}
				});
				ratePanel.add(tgtUpRateField, "8, 3");
			}
			{
				tgtUpUnitCombo = new JComboBox<RateUnitE>();
				tgtUpUnitCombo.setModel(Helpers.createRateUnitComboBoxModel());
				tgtUpUnitCombo.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						handleTgtUpUnitComboActionPerformed();
					}
				});
				ratePanel.add(tgtUpUnitCombo, "10, 3");
			}
			{
				minRateLabel = new JLabel();
				minRateLabel.setText(Messages.getString("CMXferTab.min-rate.label"));
				ratePanel.add(minRateLabel, "2, 5");
			}
			{
				minDownRateField = new JTextField();
				minDownRateField.setColumns(5);
				minDownRateField.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						handleMinDownRateFieldFocusLost();
					}
				});
				ratePanel.add(minDownRateField, "4, 5");
			}
			{
				minDownUnitCombo = new JComboBox<RateUnitE>();
				minDownUnitCombo.setModel(Helpers
						.createRateUnitComboBoxModel());
				minDownUnitCombo.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						handleMinDownUnitComboActionPerformed();
					}
				});
				ratePanel.add(minDownUnitCombo, "6, 5");
			}
			{
				minUpRateField = new JTextField();
				minUpRateField.setColumns(5);
				minUpRateField.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						handleMinUpRateFieldFocusLost();
					}
				});
				ratePanel.add(minUpRateField, "8, 5");
			}
			{
				minUpUnitCombo = new JComboBox<RateUnitE>();
				minUpUnitCombo.setModel(Helpers.createRateUnitComboBoxModel());
				minUpUnitCombo.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						handleMinUpUnitComboActionPerformed();
					}
				});
				ratePanel.add(minUpUnitCombo, "10, 5");
			}
			add(ratePanel, "4, 7, fill, fill");
		}
		{
			retryLabel = new JLabel();
			retryLabel.setText(Messages.getString("CMXferTab.retry.label"));
			add(retryLabel, "2, 9");
		}
		{
			retryCheck = new JCheckBox();
			retryCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					handleRetryCheckActionPerformed();
				}
			});
			retryCheck.setText(Messages.getString("CMXferTab.retry.check"));
			add(retryCheck, "4, 9");
		}
		{
			retryPanel = new JPanel();
			add(retryPanel, "4, 10, fill, fill");
			// Indents the retry controls by 15dlu under the retry check box; the text field column
			// is at least 30dlu wide.
			retryPanel.setLayout(new FormLayout(new ColumnSpec[] {
					ColumnSpec.decode("15dlu"),
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					ColumnSpec.decode("max(30dlu;default)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC }, new RowSpec[] { FormFactory.DEFAULT_ROWSPEC }));
			{
				retryForLabel = new JLabel();
				retryForLabel.setText(Messages.getString("CMXferTab.retry-for.label"));
				retryPanel.add(retryForLabel, "2, 1");
			}
			{
				retryField = new JTextField();
				retryField.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						handleRetryFieldFocusLost();
					}
				});
				retryPanel.add(retryField, "4, 1");
			}
			{
				retryUnitCombo = new JComboBox<TimeUnitE>();
				retryUnitCombo.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						handleRetryUnitComboActionPerformed();
					}
				});
				retryUnitCombo.setModel(Helpers.createTimeUnitComboBoxModel());
				// Only the retry unit combo is given Helpers.EnumRenderer; the rate unit combos
				// keep their default renderer.
				retryUnitCombo.setRenderer(new Helpers.EnumRenderer());
				retryPanel.add(retryUnitCombo, "6, 1");
			}
			{
				retryOptionsButton = new JButton();
				retryOptionsButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						handleRetryOptionsButtonActionPerformed();
					}
				});
				retryOptionsButton.setText(Messages.getString("CMXferTab.retry.more-options.button"));
				retryPanel.add(retryOptionsButton, "8, 1");
			}
		}
		{
			advancedSettingsButton = new JToggleButton();
			advancedSettingsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					handleAdvancedSettingsButtonActionPerformed();
				}
			});
			advancedSettingsButton.setActionCommand(Messages.getString("CMXferTab.show-advanced-settings.button"));
			advancedSettingsButton.setText(Messages.getString("CMXferTab.show-advanced-settings.button"));
			// Spans columns 2 to 4 and is left-aligned, so the toggle sits apart from the label
			// column.
			add(advancedSettingsButton, "2, 12, 3, 1, left, default");
		}
		{
			mtuCheck = new JCheckBox();
			mtuCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					handleMtuCheckActionPerformed();
				}
			});
			mtuCheck.setText(Messages.getString("CMXferTab.mtu.check"));
			add(mtuCheck, "2, 14, 3, 1");
		}
		{
			mtuPanel = new JPanel();
			add(mtuPanel, "2, 15, 3, 1, fill, fill");
			// Indents the MTU field by 15dlu and gives it at least 30dlu of width, with the bytes
			// label after it.
			mtuPanel.setLayout(new FormLayout(new ColumnSpec[] {
					ColumnSpec.decode("15dlu"),
					ColumnSpec.decode("max(30dlu;default)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC }, new RowSpec[] { FormFactory.DEFAULT_ROWSPEC }));
			{
				mtuField = new JTextField();
				mtuField.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						handleMtuFieldFocusLost();
					}
				});
				mtuPanel.add(mtuField, "2, 1");
			}
			{
				bytesLabel = new JLabel();
				bytesLabel.setText(Messages.getString("CMXferTab.bytes.label"));
				mtuPanel.add(bytesLabel, "4, 1");
			}
		}
		{
			disablePreCalcCheck = new JCheckBox(Messages.getString("CMXferTab.disable-size-calculation.check"));
			disablePreCalcCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					handleDisablePreCalcCheckActionPerformed();
				}
			});
			add(disablePreCalcCheck, "2, 17, 3, 1");
		}
		// A componentShown event reaches this listener when the panel becomes visible again, for
		// example when its tab is reselected, which lets handleThisComponentShown resync the
		// advanced toggle.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				handleThisComponentShown();
			}
		});
	}

	@Override
	public void setEditable(boolean editable) {
		// Stored so that handlePriorityComboActionPerformed can reuse the same flag later.
		this.editable = editable;
		// The two buttons in the array are handed to ViewUtils apart from the rest of the panel's
		// contents.
		ViewUtils.setContentsEditable(this, editable, new Component[] {
		    advancedSettingsButton, retryOptionsButton });
		// Runs after ViewUtils so that, when editable, the priority rules (info text and disabling
		// the minimum-rate controls under CRITICAL) are applied last.
		updatePriorityView(editable);
	}

	/**
	 * Selects the units through each combo's model; a selection change there still fires the
	 * combo's action listener, which rereads the matching rate field in the new unit.
	 */
	protected void setCombosUnit(Peer pPeer) {
		if (pPeer == null) {
			return;
		}

		minUpUnitCombo.getModel().setSelectedItem(pPeer.getMinUpRateUnit());
		minDownUnitCombo.getModel().setSelectedItem(pPeer.getMinDownRateUnit());

		tgtUpUnitCombo.getModel().setSelectedItem(pPeer.getTgtUpRateUnit());
		tgtDownUnitCombo.getModel().setSelectedItem(pPeer.getTgtDownRateUnit());
	}

	@Override
	public void setPeer(Peer peer) {
		// The peer is assigned before the controls are filled because setting combo selections
		// fires their handlers, which write into this.peer; those writes then reach the new peer
		// and store values it already holds.
		this.peer = peer;
		if (peer == null) {
			return;
		}

		// Name Section
		xferNameCombo.setSelectedItem(peer.getXferName());
		customXferNameField.setText(peer.getXferNameCustom());
		// Shows or hides the custom-name field to match the name choice just loaded.
		updateNameView();

		// Priority and policy
		priorityCombo.setSelectedItem(PriorityE.valueOf(peer.getPriority(),
				peer.getPolicy()));
		// The info label is only refreshed while the tab is editable (see updatePriorityView).
		updatePriorityView(editable);

		// Rate Section
		overrideSpeedCheck.setSelected(peer.isOverrideGlobalSpeed());
		// The rate fields are filled in each peer unit before setCombosUnit switches the combos to
		// those units, so any unit handler fired by that switch reads text that is already in the
		// matching unit.
		tgtDownRateField.setText(RateUnitE.toUnitAsString(
				peer.getTgtDownKbps(), RateUnitE.KBPS, peer
						.getTgtDownRateUnit()));
		tgtUpRateField.setText(RateUnitE.toUnitAsString(peer.getTgtUpKbps(),
				RateUnitE.KBPS, peer.getTgtUpRateUnit()));
		minDownRateField.setText(RateUnitE.toUnitAsString(
				peer.getMinDownKbps(), RateUnitE.KBPS, peer
						.getMinDownRateUnit()));
		minUpRateField.setText(RateUnitE.toUnitAsString(peer.getMinUpKbps(),
				RateUnitE.KBPS, peer.getMinUpRateUnit()));
		setCombosUnit(peer);
		updateSpeedView();

		// Retry Section
		retryCheck.setSelected(peer.isRetry());
		// The text is written in the peer's retry unit before the combo switches to that unit, for
		// the same reason as the rate fields.
		retryField.setText(""
				+ TimeUnitE.secondsToUnit(peer.getRetryLimitS(), peer
						.getRetryLimitUnit()));
		retryUnitCombo.setSelectedItem(peer.getRetryLimitUnit());
		updateRetryView();

		// Mtu Section
		advancedSettingsButton.setSelected(Context.getUiConf()
				.isShowAdvancedSettings());
		updateAdvancedSettingsView();
		mtuCheck.setSelected(peer.isSpecifyMtu());
		mtuField.setText("" + peer.getMtuBytes());
		// Called again after mtuCheck is loaded because the call inside updateAdvancedSettingsView
		// used the previous check state.
		updateMtuView();
		disablePreCalcCheck.setSelected(!peer.isPreCalcJobSize());

		// Dialog
		if (retryDialog == null) {
			retryDialog = RetryDialog.getInstance((Window)getTopLevelAncestor(), true);
		}
		// Re-pointed at every peer, including a reused dialog.
		retryDialog.setPeer(peer);
	}

	/**
	 * Hiding the advanced section hides the MTU check box, the pre-calculation check box and,
	 * through updateMtuView, the MTU field; the peer's values are left untouched.
	 */
	protected void updateAdvancedSettingsView() {
		boolean show = advancedSettingsButton.isSelected();

		mtuCheck.setVisible(show);
		updateMtuView();
		disablePreCalcCheck.setVisible(show);

		if (show) {
			advancedSettingsButton.setText(TXT_HIDE_ADVANCED);
		} else {
			advancedSettingsButton.setText(TXT_SHOW_ADVANCED);
		}
	}

	protected void updateMtuView() {
		// Both toggles must be on: a ticked MTU box stays hidden while the advanced section is
		// collapsed.
		boolean show = advancedSettingsButton.isSelected()
				&& mtuCheck.isSelected();

		mtuField.setVisible(show);
		bytesLabel.setVisible(show);
	}

	protected void updateNameView() {
		// Any choice other than AUTO shows the free-text name field.
		customXferNameField.setVisible(xferNameCombo.getSelectedItem() != XferNameE.AUTO);
	}

	protected void updatePriorityView(boolean editable) {
		// When the tab is read-only the info text and the enabled state of the minimum-rate
		// controls are left as they are.
		if (!editable) {
			return;
		}

		switch ((PriorityE) priorityCombo.getSelectedItem()) {
		case CRITICAL:
			priorityInfoLabel
					.setText(Messages.getString("CMXferTab.priority-info.critical.label"));
			break;
		case HIGH:
			priorityInfoLabel
					.setText(Messages.getString("CMXferTab.priority-info.high.label"));
			break;
		case NORMAL:
			priorityInfoLabel
					.setText(Messages.getString("CMXferTab.priority-info.fair.label"));
			break;
		case LOW:
			priorityInfoLabel
					.setText(Messages.getString("CMXferTab.priority-info.low.label"));
			break;
		default:
			// Only has an effect when the JVM runs with assertions enabled; otherwise an
			// unexpected value leaves the label unchanged.
			assert (false);
		}

		// Disable the minimum rate fields when the critical mode is on.
		minDownRateField
				.setEnabled(priorityCombo.getSelectedItem() != PriorityE.CRITICAL);
		minDownUnitCombo
				.setEnabled(priorityCombo.getSelectedItem() != PriorityE.CRITICAL);
		minRateLabel
				.setEnabled(priorityCombo.getSelectedItem() != PriorityE.CRITICAL);
		minUpRateField
				.setEnabled(priorityCombo.getSelectedItem() != PriorityE.CRITICAL);
		minUpUnitCombo
				.setEnabled(priorityCombo.getSelectedItem() != PriorityE.CRITICAL);
	}

	protected void updateRetryView() {
		// The retry check box stays visible; only its four dependent controls follow it.
		boolean isRetry = retryCheck.isSelected();
		retryUnitCombo.setVisible(isRetry);
		retryField.setVisible(isRetry);
		retryForLabel.setVisible(isRetry);
		retryOptionsButton.setVisible(isRetry);
	}

	protected void updateSpeedView() {
		// Hides the whole target and minimum rate grid unless the peer overrides the global speed.
		ratePanel.setVisible(overrideSpeedCheck.isSelected());
	}

	@Override
	public boolean validateInput(boolean p_ShowToUser) {
		// Validate the displayed rates against the license first
		if (overrideSpeedCheck.isSelected() || !overrideSpeedCheck.isVisible()) {
			double licenseLimitKbps = Environment.getLicense()
					.getGreatestBwLimitKbps();
			ArrayList<String> errors = new ArrayList<String>();

			if (getTgtDownKbps() > licenseLimitKbps) {
				errors.add(Messages.getMessage(
						"CMXferTab.target-rate.download.max-license.error",
						PrintUtils.stringFromRate(1000.0 * licenseLimitKbps)));
			}

			if (getTgtUpKbps() > licenseLimitKbps) {
				errors.add(Messages.getMessage(
						"CMXferTab.target-rate.upload.max-license.error",
						PrintUtils.stringFromRate(1000.0 * licenseLimitKbps)));
			}

			// Only if adaptive, check that the minimum is met...
			if (((PriorityE) priorityCombo.getSelectedItem()).policy != Policy.FIXED) {
				if (getMinDownKbps() > getTgtDownKbps()) {
					errors.add(Messages
							.getString("CMXferTab.target-rate.download.min-rate.error"));
				}

				if (getMinUpKbps() > getTgtUpKbps()) {
					errors.add(Messages
							.getString("CMXferTab.target-rate.upload.min-rate.error"));
				}
			}

			// Every problem found is gathered into one message, and the method returns false
			// without touching the peer; the dialog is shown only when p_ShowToUser is set.
			if (errors.size() > 0) {
				String error = MessagesUtils.getMessage(errors);
				error = Messages.getMessage("CMXferTab.found.errors", error);

				if (p_ShowToUser) {
					JOptionPane.showMessageDialog(getTopLevelAncestor(), error,
							Messages.getString("CMXferTab.error.dialog.title"),
							JOptionPane.ERROR_MESSAGE);
				}

				return false;
			}
		}

		// All display validation passes, check the peer object if we are good to go
		return validateInputPeer(p_ShowToUser);
	}

	/**
	 * Checks the stored peer values rather than the text fields and fixes what it finds. Targets
	 * are clamped to the license limit before the minimums are compared, so each minimum is
	 * measured against the clamped target. Example: limit 10000, target 20000, minimum 15000 gives
	 * target 10000, then minimum 10000, and two messages.
	 */
	private boolean validateInputPeer(boolean p_ShowToUser) {
		if (peer == null) {
			// Without a peer there is nothing to check, so validation passes.
			return true;
		}

		ArrayList<String> errors = new ArrayList<String>();

		// Peers that use the global speed are not checked here, whatever their stored rates.
		if (peer.isOverrideGlobalSpeed()) {
			// Check that the license limit is not exceeded
			long licenseLimitKbps = Environment.getLicense()
					.getGreatestBwLimitKbps();

			if (peer.getTgtDownKbps() > licenseLimitKbps) {
				errors.add(Messages.getMessage(
						"CMXferTab.target-rate.download.max-license.error",
						PrintUtils.stringFromRate(1000.0 * licenseLimitKbps)));
				peer.setTgtDownKbps(licenseLimitKbps);
			}

			if (peer.getTgtUpKbps() > licenseLimitKbps) {
				errors.add(Messages.getMessage(
						"CMXferTab.target-rate.upload.max-license.error",
						PrintUtils.stringFromRate(1000.0 * licenseLimitKbps)));
				peer.setTgtUpKbps(licenseLimitKbps);
			}

			// It always has to be, minimum under target
			if (peer.getMinDownKbps() > peer.getTgtDownKbps()) {
				errors.add(Messages
						.getString("CMXferTab.target-rate.download.min-rate.error"));
				peer.setMinDownKbps(peer.getTgtDownKbps());
			}

			if (peer.getMinUpKbps() > peer.getTgtUpKbps()) {
				errors.add(Messages
						.getString("CMXferTab.target-rate.upload.min-rate.error"));
				peer.setMinUpKbps(peer.getTgtUpKbps());
			}
		}

		// If errors, we corrected the input
		if (errors.size() > 0) {
			// Update the view and warn the user
			setPeer(peer);

			String error = MessagesUtils.getMessage(errors);
			error = Messages.getMessage("CMXferTab.found-and-corrected.errors", error);

			if (p_ShowToUser) {
				JOptionPane.showMessageDialog(getTopLevelAncestor(), error,
						Messages.getString("CMXferTab.warning.dialog.title"),
						JOptionPane.WARNING_MESSAGE);
			}

			// Returns false even though the values were corrected, so the caller stops and the
			// user sees the change before going on.
			return false;
		}

		return true;
	}
}
