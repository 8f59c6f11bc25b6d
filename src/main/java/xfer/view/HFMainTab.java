/*
 * Builds and drives the Swing tab that edits the main settings of a hot folder job: its name,
 * source and destination peer and path, key passphrase, and when changes are sent. The selected
 * source peer sets the direction. A local source means upload, and the destination list then holds
 * hot-folder peers. A remote source means download, and the destination list then holds only the
 * local peer. setPeerManager must run once to fill the source list and subscribe to peer events.
 * setJob then copies a job into the widgets while loadingJob holds back path resets, and handleOk
 * validates and writes the widget state back into the same job.
 */
package xfer.view;

import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.unit.TimeUnitE;
import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.StringUtils;

import connection.Peer;
import connection.PeerManager;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerDateModel;

import keys.KeyPair;

import org.jdesktop.application.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.RemoteFile;

import calsalor.Context;
import calsalor.Helpers;
import calsalor.ScpFileChooser;

import utils.IllegalCharacterValidator;

import xfer.MyHotFolderJob;

/**
 * Implements the dialog tab contract: the dialog hands in a job with setJob, toggles editing with
 * setEditable, and commits with handleOk, which calls validateInput itself.
 */
public class HFMainTab
		extends JPanel
		implements HotFolderDialog.HotFolderDialogTab {

	private final static Logger LOGGER = LoggerFactory.getLogger(HFMainTab.class);

	/**
	 * True when assertions are disabled for this class; setPeerManager uses it so a second call
	 * raises AssertionError only when assertions are enabled.
	 */
	private static final boolean assertionsOff = !HFMainTab.class.desiredAssertionStatus();

	/**
	 * Property names passed to firePropertyChange: PROPERTY_UPLOAD carries the old and new
	 * direction flags, PROPERTY_PEER the peer on the far side of the transfer.
	 */
	public final static String PROPERTY_UPLOAD = "upload";
	public final static String PROPERTY_PEER = "peer";
	/**
	 * SEND_NOW_TEXT and SEND_EVERY_TEXT are swapped in as the text of the same radio button,
	 * depending on the direction.
	 */
	private final static String SEND_NOW_TEXT = Messages.getString("HFMainTab.send.now.radio-button");
	private final static String SEND_EVERY_TEXT = Messages.getString("HFMainTab.send.every.button");
	private final static String PUSH_PERIODIC = Messages.getString("HFMainTab.push.periodic.checkbox");
	private final static String PUSH_PERIODIC_HINT = Messages.getString("HFMainTab.push.periodic.checkbox.hint");

	/**
	 * Standalone launcher using the shared context's peer manager; setPeerManager is called before
	 * showing because the combos start empty.
	 */
	public static void main(String[] args) {
		PeerManager peerManager = Context.getPeerManager();
		HFMainTab hft = new HFMainTab();
		hft.setPeerManager(peerManager);
		ComponentTester.start(hft);
	}

	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JComboBox destConnCombo;
	/**
	 * Content depends on direction: in upload it holds hot-folder-capable peers, in download only
	 * localPeer.
	 */
	private final DefaultComboBoxModel destConnComboModel;
	private JTextField destPathField;
	/**
	 * Set by updatePublicKeyView and read by validateInput, which then reports
	 * passValidationLabel's current text as the error.
	 */
	private boolean invalidPassphrase = false;

	private MyHotFolderJob job;
	/**
	 * True while setJob fills the widgets, so the combo handlers record the new peer but neither
	 * overwrite the loaded paths nor fire PROPERTY_PEER.
	 */
	private boolean loadingJob = false;
	/**
	 * Compared by identity (==) throughout to tell the local side from a remote peer.
	 */
	private final Peer localPeer = Peer.UNSAVED_LOCAL_PEER;
	private JTextField nameField;
	private final ImageIcon okIcon = new ImageIcon(HFMainTab.class.getResource("/okIcon.png"));
	private JPasswordField passphraseField;
	private JLabel passphraseLabel;
	private JLabel passValidationLabel;
	private PeerManager peerManager = null;
	/**
	 * The last peers seen by the combo handlers; repeated action events for an unchanged selection
	 * are ignored, and the passphrase check uses the one for the current direction.
	 */
	private Peer previousDestPeer = null;
	private Peer previousSourcePeer = null;
	private JRadioButton sendDailyRadioButton;
	private JSpinner sendDailyTimeSpinner;
	private final SpinnerDateModel sendDailyTimeSpinnerModel;
	private JCheckBox pushIntervalTimeCheckBox;
	private JTextField pushIntervalField;
	private JComboBox pushIntervalTimeUnitCombo;
	private JLabel pushIntervalCheckboxHint = new JLabel(PUSH_PERIODIC_HINT);
	private JRadioButton pullIntervalTimeRadioButton;
	private JTextField pullIntervalField;
	private JComboBox pullIntervalTimeUnitCombo;

	private JComboBox sourceConnCombo;

	private final DefaultComboBoxModel sourceConnComboModel;

	private JTextField sourcePathField;
	/**
	 * Transfer direction, true for upload; only handleSourceConnComboActionPerformed changes it,
	 * and handleOk, getPollingIntervalS and firePeerChanged branch on it.
	 */
	private boolean upload = true;
	private final ImageIcon warningIcon = new ImageIcon(HFMainTab.class.getResource("/warningIcon.png"));

	/**
	 * initGUI must run first because it creates the combos and spinner that the models are
	 * attached to here; the final model fields can still be assigned afterwards because this is
	 * the constructor.
	 */
	public HFMainTab() {
		Application.getInstance().getContext().getResourceMap(HFMainTab.class).injectFields(this);
		initGUI();
		sourceConnComboModel = new DefaultComboBoxModel();
		sourceConnCombo.setModel(sourceConnComboModel);
		destConnComboModel = new DefaultComboBoxModel();
		destConnCombo.setModel(destConnComboModel);
		pullIntervalTimeUnitCombo.setModel(Helpers.createTimeUnitComboBoxModel());
		pullIntervalTimeUnitCombo.setRenderer(new Helpers.EnumRenderer());
		pushIntervalTimeUnitCombo.setModel(Helpers.createTimeUnitComboBoxModel());
		pushIntervalTimeUnitCombo.setRenderer(new Helpers.EnumRenderer());
		sendDailyTimeSpinnerModel = new SpinnerDateModel();
		sendDailyTimeSpinner.setModel(sendDailyTimeSpinnerModel);
		// Only the time is shown; handleOk reads just HOUR_OF_DAY and MINUTE from the model's
		// date, so the date part has no effect.
		sendDailyTimeSpinner.setEditor(new JSpinner.DateEditor(sendDailyTimeSpinner, TimeUtils.getShortTimeFormatPattern()));
		pullIntervalTimeRadioButton.setSelected(true);
	}

	String getNameField() {
		return nameField.getText();
	}

	/**
	 * Reads the interval field and unit combo for the current direction and converts the typed
	 * count to seconds with TimeUnitE; the long result is cast to int. A negative result makes
	 * handleSendIntervalFieldFocusLost restore the job's stored value.
	 */
	protected int getPollingIntervalS() {
		if (upload) {
			return (int) TimeUnitE.secondsFromUnit(
					ConversionUtils.intFromString(pushIntervalField.getText(), 0, false),
					(TimeUnitE) pushIntervalTimeUnitCombo.getSelectedItem());
		} else {
			return (int) TimeUnitE.secondsFromUnit(
					ConversionUtils.intFromString(pullIntervalField.getText(), 0, false),
					(TimeUnitE) pullIntervalTimeUnitCombo.getSelectedItem());
		}
	}

	/**
	 * For the local peer the chooser blocks and returns a File. For a remote peer the chooser
	 * reports back through selectDone, and the path is turned into display form for the remote
	 * file's OS. A null selection leaves the field unchanged in both cases.
	 */
	private void handleBrowseDestButtonActionPerformed(ActionEvent e) {
		Peer peer = (Peer) destConnCombo.getSelectedItem();
		if (peer == localPeer) {
			File selected =
					ScpFileChooser.showSelectDialog((Window) getTopLevelAncestor(), destPathField.getText(), JFileChooser.DIRECTORIES_ONLY);
			if (selected != null) {
				destPathField.setText(selected.getPath());
			}
		} else {
			ScpFileChooser.showSelectDialog((Window) getTopLevelAncestor(), destPathField.getText(), JFileChooser.DIRECTORIES_ONLY, peer,
					new ScpFileChooser.SelectDialogListener() {

						@Override
						public void selectDone(RemoteFile file) {
							if (file != null) {
								destPathField.setText(FileUtils.toDisplayPath(file.getPath(), file.getOs()));
							}
						}
					}, true);
		}
	}

	/**
	 * Mirror of the destination browse handler, writing into the source path field instead.
	 */
	private void handleBrowseSourceButtonActionPerformed(ActionEvent e) {
		Peer peer = (Peer) sourceConnCombo.getSelectedItem();
		if (peer == localPeer) {
			File selected =
					ScpFileChooser.showSelectDialog((Window) getTopLevelAncestor(), sourcePathField.getText(), JFileChooser.DIRECTORIES_ONLY);
			if (selected != null) {
				sourcePathField.setText(selected.getPath());
			}
		} else {
			ScpFileChooser.showSelectDialog((Window) getTopLevelAncestor(), sourcePathField.getText(), JFileChooser.DIRECTORIES_ONLY, peer,
					new ScpFileChooser.SelectDialogListener() {

						@Override
						public void selectDone(RemoteFile file) {
							if (file != null) {
								sourcePathField.setText(FileUtils.toDisplayPath(file.getPath(), file.getOs()));
							}
						}
					}, true);
		}
	}

	/**
	 * Acts only on a real change to a non-null peer. While a job is loading, the peer is only
	 * recorded. Otherwise the path field is reset, the passphrase row is updated for remote peers,
	 * and listeners are told the peer changed.
	 */
	private void handleDestConnComboActionPerformed(ActionEvent e) {
		Peer destPeer = (Peer) destConnCombo.getSelectedItem();
		if (destPeer != null && destPeer != previousDestPeer) {
			previousDestPeer = destPeer;
			if (!loadingJob) {
				/*
				 * If setting a different peer than originally, destination path from storage is shown. Otherwise the original
				 * (possibly edited) path is shown.
				 */
				if (job != null && destPeer == job.getPeer()) {
					// Returning to the job's own peer restores its remote path; in upload the
					// destination is the remote side.
					destPathField.setText(job.getRemotePath());
				} else {
					// For any other peer, the peer storage's effective target directory is shown
					// in display form for that peer's OS.
					destPathField.setText(FileUtils.toDisplayPath(destPeer.getStorage().getEffectiveTgtDir(), destPeer.getOs()));
				}
				if (destPeer.isRemote()) {
					updatePublicKeyView(destPeer);
				}
				firePeerChanged();
			}
		}
	}

	/**
	 * The name is derived from the source path in Unix form plus the OS of the selected source
	 * peer.
	 */
	private void handleGenerateButtonActionPerformed(ActionEvent e) {
		nameField.setText(MyHotFolderJob.generateName(FileUtils.toUnixPath(sourcePathField.getText()), ((Peer) sourceConnCombo.getSelectedItem()).getOs()));
	}

	/**
	 * An empty or whitespace-only name is replaced with the job's stored name on focus loss, so a
	 * job must already be set.
	 */
	private void handleNameFieldFocusLost(FocusEvent e) {
		if (getNameField().trim().length() == 0) {
			nameField.setText(job.getName());
		}
	}

	/**
	 * Validation comes first and may show dialogs or ask to share a key; the job is changed only
	 * when it succeeds. Paths are stored in Unix form. In upload the source field is the local
	 * path and the destination combo gives the peer. In download the fields and combos swap roles.
	 */
	@Override
	public boolean handleOk() {
		if (!validateInput()) {
			return false;
		}
		job.setName(nameField.getText());
		job.setSanitizedName(StringUtils.sanitizeFileName(nameField.getText()));
		if (upload) {
			job.setUpload(true);
			job.setLocalPath(FileUtils.toUnixPath(sourcePathField.getText()));
			job.setRemotePath(FileUtils.toUnixPath(destPathField.getText()));
			job.setPeer((Peer) destConnCombo.getSelectedItem());
		} else {
			job.setUpload(false);
			job.setLocalPath(FileUtils.toUnixPath(destPathField.getText()));
			job.setRemotePath(FileUtils.toUnixPath(sourcePathField.getText()));
			job.setPeer((Peer) sourceConnCombo.getSelectedItem());
		}

		// The passphrase is stored only when the job uses public key authentication.
		if (job.isPublicKeyAuth()) {
			job.setPublicKeyPass(new String(passphraseField.getPassword()));
		}

		// In upload, periodic pushing comes from the checkbox alone: unchecked stores an interval
		// of 0. The radio buttons then choose between sending changes now and a daily time, e.g. a
		// spinner showing 14:30 stores hour 14 and minute 30.
		if (upload) {
			if (pushIntervalTimeCheckBox.isSelected()) {
				job.setPollingIntervalS(getPollingIntervalS());
				job.setPollingIntervalUnit((TimeUnitE) pushIntervalTimeUnitCombo.getSelectedItem());
			} else {
				job.setPollingIntervalS(0);
			}
			if (pullIntervalTimeRadioButton.isSelected()) {
				job.setScheduled(false);
			} else {
				job.setScheduled(true);
				Calendar time = Calendar.getInstance();
				time.setTime(sendDailyTimeSpinnerModel.getDate());
				job.setScheduledHour(time.get(Calendar.HOUR_OF_DAY));
				job.setScheduledMinute(time.get(Calendar.MINUTE));
			}
		} else {
			// In download the same radio button means polling every interval, so the pull field's
			// seconds and unit are stored; choosing the daily time stores interval 0 plus the hour
			// and minute instead.
			if (pullIntervalTimeRadioButton.isSelected()) {
				job.setScheduled(false);
				job.setPollingIntervalS(getPollingIntervalS());
				job.setPollingIntervalUnit((TimeUnitE) pullIntervalTimeUnitCombo.getSelectedItem());
			} else {
				job.setScheduled(true);
				Calendar time = Calendar.getInstance();
				time.setTime(sendDailyTimeSpinnerModel.getDate());
				job.setPollingIntervalS(0);
				job.setScheduledHour(time.get(Calendar.HOUR_OF_DAY));
				job.setScheduledMinute(time.get(Calendar.MINUTE));
			}
		}

		return true;
	}

	/**
	 * Rechecks the typed passphrase against the remote peer for the current direction, setting
	 * invalidPassphrase and the validation label.
	 */
	private void handlePassphraseFieldFocusLost(FocusEvent e) {
		updatePublicKeyView(upload ? previousDestPeer : previousSourcePeer);
	}

	/**
	 * Peers without hot folder support are skipped. Every other new peer joins the source list,
	 * and the destination list only in upload, since in download that list must hold just
	 * localPeer.
	 */
	private void handlePeerAdded(PeerManager.PeerManagerEvent e) {
		Peer peer = e.getPeer();
		if (!Peer.TransferOption.supportHotFolder(peer)) {
			return;
		}
		sourceConnComboModel.addElement(peer);
		if (sourceConnCombo.getSelectedItem() == localPeer) {
			destConnComboModel.addElement(e.getPeer());
		}

	}

	/**
	 * Modifications need no update here.
	 */
	private void handlePeerModified(PeerManager.PeerManagerEvent e) {
	}

	/**
	 * Removing from both lists is harmless when the peer is in only one of them;
	 * DefaultComboBoxModel ignores absent elements.
	 */
	private void handlePeerRemoved(PeerManager.PeerManagerEvent e) {
		sourceConnComboModel.removeElement(e.getPeer());
		destConnComboModel.removeElement(e.getPeer());
	}

	private void handleSendModeChanged(ActionEvent e) {
		updateSendChangesView();
	}

	/**
	 * On focus loss, a negative interval in the current direction's field is replaced with the
	 * job's stored interval converted back to its stored unit.
	 */
	private void handleSendIntervalFieldFocusLost(FocusEvent e) {
		if (getPollingIntervalS() < 0) {
			if (upload) {
				pushIntervalField.setText(String.valueOf(TimeUnitE.secondsToUnit(job.getPollingIntervalS(), job.getPollingIntervalUnit())));
			} else {
				pullIntervalField.setText(String.valueOf(TimeUnitE.secondsToUnit(job.getPollingIntervalS(), job.getPollingIntervalUnit())));
			}
		}
	}

	/**
	 * Switches direction only on a real transition. If the source is local and the destination is
	 * empty or local, it switches to upload with the hot-folder peers as destinations. If the
	 * source is remote and the destination list is not exactly [localPeer], it switches to
	 * download with only localPeer. Any other state keeps the current lists. The path reset
	 * afterwards mirrors the destination handler.
	 */
	private void handleSourceConnComboActionPerformed(ActionEvent e) {
		Peer sourcePeer = (Peer) sourceConnCombo.getSelectedItem();
		Peer destPeer = (Peer) destConnCombo.getSelectedItem();
		// Switching to upload: localPeer leaves the destination list, remote hot-folder peers are
		// added, and the push widgets replace the pull widgets.
		if (sourcePeer == localPeer && (destPeer == null || destPeer == localPeer)) {
			// source local and dest null or local
			destConnComboModel.removeElement(localPeer);
			List<Peer> peers = peerManager.getPeers();
			for (Peer peer : peers) {
				if (Peer.TransferOption.supportHotFolder(peer)) {
					destConnComboModel.addElement(peer);
				}
			}
			pushIntervalTimeCheckBox.setVisible(true);
			pushIntervalField.setVisible(true);
			pushIntervalTimeUnitCombo.setVisible(true);
			pullIntervalField.setVisible(false);
			pullIntervalTimeUnitCombo.setVisible(false);
			pullIntervalTimeRadioButton.setText(SEND_NOW_TEXT);
			pushIntervalCheckboxHint.setVisible(true);
			upload = true;
			firePropertyChange(PROPERTY_UPLOAD, false, true);
		} else if (sourcePeer != localPeer
							 && (destConnComboModel.getSize() != 1 || destConnComboModel.getElementAt(0) != localPeer)) {
			// source not local and dest not only single local element
			destConnComboModel.removeAllElements();
			destConnComboModel.addElement(localPeer);
			pushIntervalTimeCheckBox.setVisible(false);
			pushIntervalField.setVisible(false);
			pushIntervalTimeUnitCombo.setVisible(false);
			pullIntervalField.setVisible(true);
			pullIntervalTimeUnitCombo.setVisible(true);
			pullIntervalTimeRadioButton.setText(SEND_EVERY_TEXT);
			pushIntervalCheckboxHint.setVisible(false);
			upload = false;
			firePropertyChange(PROPERTY_UPLOAD, true, false);
		}
		// Same change guard as the destination handler; in download the job's remote path is the
		// source, so it is restored here when the job's peer is reselected.
		if (sourcePeer != null && sourcePeer != previousSourcePeer) {
			previousSourcePeer = sourcePeer;
			if (!loadingJob) {
				/*
				 * If setting a different (source) peer than originally, source path from storage is shown. Otherwise the original
				 * (possibly edited) path is shown.
				 */
				if (job != null && sourcePeer == job.getPeer()) {
					sourcePathField.setText(job.getRemotePath());
				} else {
					sourcePathField.setText(FileUtils.toDisplayPath(sourcePeer.getStorage().getEffectiveTgtDir(), sourcePeer.getOs()));
				}
				if (sourcePeer.isRemote()) {
					updatePublicKeyView(sourcePeer);
				}
				firePeerChanged();
			}
		}
	}

	/**
	 * Reports the far-side peer: the destination in upload, the source in download. The null old
	 * value means Component.firePropertyChange notifies listeners on every call.
	 */
	private void firePeerChanged() {
		Peer peer =
				upload ? (Peer) destConnCombo.getSelectedItem()
							 : (Peer) sourceConnCombo.getSelectedItem();
		firePropertyChange(PROPERTY_PEER, null, peer);
	}

	/**
	 * Creates every widget and routes each listener to its handle method. The GroupLayout rows are
	 * name, source, destination, passphrase, pull interval, daily time, and push checkbox with its
	 * hint. Both interval rows are laid out, and the direction only toggles their visibility.
	 */
	private void initGUI() {
		final JLabel nameLabel = new JLabel();
		nameLabel.setText(Messages.getString("HFMainTab.name.label"));

		final JLabel sourceLabel = new JLabel();
		sourceLabel.setText(Messages.getString("HFMainTab.source.label"));

		final JLabel destLabel = new JLabel();
		destLabel.setText(Messages.getString("HFMainTab.destination.label"));

		nameField = new JTextField();
		nameField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				handleNameFieldFocusLost(e);
			}
		});

		sourceConnCombo = new JComboBox();
		sourceConnCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleSourceConnComboActionPerformed(e);
			}
		});

		sourcePathField = new JTextField();

		final JButton browseSourceButton = new JButton();
		browseSourceButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleBrowseSourceButtonActionPerformed(e);
			}
		});
		browseSourceButton.setText(Messages.getString("HFMainTab.browse.button"));

		destConnCombo = new JComboBox();
		destConnCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleDestConnComboActionPerformed(e);
			}
		});

		destPathField = new JTextField();

		final JButton browseDestButton = new JButton();
		browseDestButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleBrowseDestButtonActionPerformed(e);
			}
		});
		browseDestButton.setText(Messages.getString("HFMainTab.browse.button"));

		final JLabel sendChangesLabel = new JLabel();
		sendChangesLabel.setText(Messages.getString("HFMainTab.send-change.label"));

		pushIntervalTimeCheckBox = new JCheckBox(PUSH_PERIODIC);
		pushIntervalTimeCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleSendModeChanged(e);
			}
		});

		pullIntervalTimeRadioButton = new JRadioButton();
		buttonGroup.add(pullIntervalTimeRadioButton);
		pullIntervalTimeRadioButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleSendModeChanged(e);
			}
		});
		pullIntervalTimeRadioButton.setText(SEND_EVERY_TEXT);

		sendDailyRadioButton = new JRadioButton();
		buttonGroup.add(sendDailyRadioButton);
		sendDailyRadioButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleSendModeChanged(e);
			}
		});
		sendDailyRadioButton.setText(Messages.getString("HFMainTab.daily-at.radio-button"));

		pushIntervalField = new JTextField();
		pushIntervalField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				handleSendIntervalFieldFocusLost(e);
			}
		});
		pullIntervalField = new JTextField();
		pullIntervalField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				handleSendIntervalFieldFocusLost(e);
			}
		});

		pushIntervalTimeUnitCombo = new JComboBox();
		pullIntervalTimeUnitCombo = new JComboBox();
		sendDailyTimeSpinner = new JSpinner();

		passphraseLabel = new JLabel();
		passphraseLabel.setText(Messages.getString("HFMainTab.passphrase.label"));

		passphraseField = new JPasswordField();
		passphraseField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				handlePassphraseFieldFocusLost(e);
			}
		});

		passValidationLabel = new JLabel();
		passValidationLabel.setText("");

		final JButton generateButton = new JButton();
		generateButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleGenerateButtonActionPerformed(e);
			}
		});
		generateButton.setText(Messages.getString("HFMainTab.generate.button"));

		// Fixed preferred widths keep the combos, path fields and interval fields aligned in
		// columns beside the trailing-aligned labels.
		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(sendChangesLabel).addComponent(passphraseLabel).addComponent(destLabel).addComponent(sourceLabel)
										.addComponent(nameLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
						.addComponent(sendDailyRadioButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(sendDailyTimeSpinner, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup().addComponent(passphraseField, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(passValidationLabel))
						.addGroup(groupLayout.createSequentialGroup().addComponent(pullIntervalTimeRadioButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(pullIntervalField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(pullIntervalTimeUnitCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
						.addGroup(groupLayout.createSequentialGroup().addComponent(pushIntervalTimeCheckBox).addComponent(pushIntervalField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(pushIntervalTimeUnitCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(pushIntervalTimeCheckBox, pushIntervalCheckboxHint, LayoutStyle.ComponentPlacement.INDENT))
										.addComponent(pushIntervalCheckboxHint)
						.addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(destConnCombo, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
										.addComponent(sourceConnCombo, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(sourcePathField, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE).addComponent(destPathField, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(browseDestButton).addComponent(browseSourceButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 145, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup().addComponent(nameField, GroupLayout.PREFERRED_SIZE, 306, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(generateButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
						.addContainerGap(89, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(nameLabel).addComponent(nameField, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addComponent(generateButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(sourceLabel).addComponent(sourceConnCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
										.addComponent(sourcePathField, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addComponent(browseSourceButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(destLabel).addComponent(destConnCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
										.addComponent(destPathField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(browseDestButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(passphraseLabel).addComponent(passphraseField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
										.addComponent(passValidationLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(sendChangesLabel).addComponent(pullIntervalTimeRadioButton).addComponent(pullIntervalField, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
										.addComponent(pullIntervalTimeUnitCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(sendDailyRadioButton).addComponent(sendDailyTimeSpinner, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup().addComponent(pushIntervalTimeCheckBox).addComponent(pushIntervalField, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
										.addComponent(pushIntervalTimeUnitCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(pushIntervalTimeCheckBox, pushIntervalCheckboxHint, LayoutStyle.ComponentPlacement.RELATED).addComponent(pushIntervalCheckboxHint)
										.addContainerGap(203, Short.MAX_VALUE)));
		this.setLayout(groupLayout);
	}

	/**
	 * After all contents are set editable or not, updateSendChangesView reapplies the per-mode
	 * enabled state of the interval fields, unit combos and time spinner.
	 */
	@Override
	public void setEditable(boolean editable) {
		ViewUtils.setContentsEditable(this, editable, new Component[0]);
		updateSendChangesView();
	}

	/**
	 * loadingJob is raised first so that the combo selections below do not overwrite the paths set
	 * just before them. A null job returns at once and leaves the flag raised.
	 */
	@Override
	public void setJob(MyHotFolderJob job) {
		loadingJob = true;
		this.job = job;

		if (job == null) {
			return;
		}

		nameField.setText(job.getName());
		// The local side uses this machine's OS for display and the remote side uses the peer's
		// OS: source local in upload, destination local in download.
		sourcePathField.setText(FileUtils.toDisplayPath(job.getSourcePath(), (job.isUpload() ? MiscUtils.getOs() : job.getPeer().getOs())));
		destPathField.setText(FileUtils.toDisplayPath(job.getDestPath(), (job.isUpload() ? job.getPeer().getOs() : MiscUtils.getOs())));

		// The source is selected first because its handler switches direction and refills the
		// destination list, so the job's peer or localPeer is present when the destination is
		// selected.
		if (job.isUpload()) {
			sourceConnCombo.setSelectedItem(localPeer);
			destConnCombo.setSelectedItem(job.getPeer());
		} else {
			sourceConnCombo.setSelectedItem(job.getPeer());
			destConnCombo.setSelectedItem(localPeer);
		}

		if (job.getPeer().isPublicKeyAuth()) {
			passphraseField.setText(job.getPublicKeyPass());
		}
		updatePublicKeyView(job.getPeer());

		// A scheduled job selects the daily radio and leaves the checkbox as it was. Otherwise the
		// first radio is selected, and the push checkbox is ticked only for a non-zero interval.
		if (job.isScheduled()) {
			sendDailyRadioButton.setSelected(true);
		} else {
			if (job.getPollingIntervalS() == 0) {
				pullIntervalTimeRadioButton.setSelected(true);
				pushIntervalTimeCheckBox.setSelected(false);
			} else {
				pullIntervalTimeRadioButton.setSelected(true);
				pushIntervalTimeCheckBox.setSelected(true);
			}
		}

		// Negative hour or minute means no stored time, and the spinner then shows the current
		// time. E.g. hour 9 and minute 5 give 09:05 today.
		Calendar scheduledTime = Calendar.getInstance();
		if (job.getScheduledHour() >= 0 && job.getScheduledMinute() >= 0) {
			scheduledTime.set(Calendar.HOUR_OF_DAY, job.getScheduledHour());
			scheduledTime.set(Calendar.MINUTE, job.getScheduledMinute());
		}
		sendDailyTimeSpinner.setValue(scheduledTime.getTime());

		// A stored interval of 0 shows as 60 in the stored unit. For an upload with the checkbox
		// left unticked, handleOk still writes 0 back.
		long intervalFiledValue = TimeUnitE.secondsToUnit(job.getPollingIntervalS(), job.getPollingIntervalUnit());
		if (intervalFiledValue == 0) {
			intervalFiledValue = 60; // just fill the (visibly empty) field with some default number
		}
		pushIntervalField.setText(String.valueOf(intervalFiledValue));
		pushIntervalTimeUnitCombo.setSelectedItem(job.getPollingIntervalUnit());
		pullIntervalField.setText(String.valueOf(intervalFiledValue));
		pullIntervalTimeUnitCombo.setSelectedItem(job.getPollingIntervalUnit());

		updateSendChangesView();

		loadingJob = false;
	}

	/**
	 * The peer manager is stored before the source list is filled because selecting localPeer
	 * triggers the source handler, which calls peerManager.getPeers() to fill the destination list
	 * and enter upload mode.
	 */
	void setPeerManager(PeerManager peerManager) {
		if (this.peerManager != null && !assertionsOff) {
			throw new AssertionError();
		}
		this.peerManager = peerManager;

		peerManager.addPeerManagerListener(new PeerManager.PeerManagerListener() {

			@Override
			public void peerAdded(PeerManager.PeerManagerEvent e) {
				handlePeerAdded(e);
			}

			@Override
			public void peerModified(PeerManager.PeerManagerEvent e) {
				handlePeerModified(e);
			}

			@Override
			public void peerRemoved(PeerManager.PeerManagerEvent e) {
				handlePeerRemoved(e);
			}
		});
		sourceConnComboModel.addElement(localPeer);
		List<Peer> peers = peerManager.getPeers();
		for (Peer peer : peers) {
			if (Peer.TransferOption.supportHotFolder(peer)) {
				sourceConnComboModel.addElement(peer);
			}
		}
		sourceConnCombo.setSelectedItem(localPeer);
	}

	/**
	 * The passphrase row is shown only for public key authentication with either no key (warning
	 * that a key is required) or an encrypted key; an unencrypted key hides it. invalidPassphrase
	 * is cleared first so a previous peer's error does not linger.
	 */
	private void updatePublicKeyView(Peer peer) {
		boolean show = peer.isPublicKeyAuth();
		invalidPassphrase = false;
		if (show) {
			KeyPair key = peer.getKeyPair();
			if (key == null) {
				passValidationLabel.setIcon(warningIcon);
				passValidationLabel.setText(Messages.getString("HFMainTab.pass-validation.key-required.label"));
			} else {
				if (!key.isEncrypted()) {
					show = false;
				} else {
					// A matching passphrase shows the ok icon; otherwise the warning says the
					// passphrase is required when the field is empty, or invalid when it has text,
					// and validation is blocked.
					if (key.isPassphrase(new String(passphraseField.getPassword()))) {
						passValidationLabel.setIcon(okIcon);
						passValidationLabel.setText("");
					} else {
						passValidationLabel.setIcon(warningIcon);
						if (passphraseField.getPassword().length == 0) {
							passValidationLabel.setText(Messages.getString("HFMainTab.pass-validation.passphrase-required.label"));
						} else {
							passValidationLabel.setText(Messages.getString("HFMainTab.pass-validation.passphrase-invalid.label"));
						}
						invalidPassphrase = true;
					}
				}
			}
		}
		passphraseLabel.setVisible(show);
		passphraseField.setVisible(show);
		passValidationLabel.setVisible(show);
	}

	/**
	 * The pull interval field and unit combo are enabled only with the first radio selected, the
	 * daily spinner only with the daily radio, and the push field and unit follow the checkbox on
	 * their own.
	 */
	private void updateSendChangesView() {
		if (pullIntervalTimeRadioButton.isSelected()) {
			pullIntervalField.setEnabled(true);
			pullIntervalTimeUnitCombo.setEnabled(true);
			sendDailyTimeSpinner.setEnabled(false);
		} else {
			pullIntervalField.setEnabled(false);
			pullIntervalTimeUnitCombo.setEnabled(false);
			sendDailyTimeSpinner.setEnabled(true);
		}

		if (pushIntervalTimeCheckBox.isSelected()) {
			pushIntervalField.setEnabled(true);
			pushIntervalTimeUnitCombo.setEnabled(true);
		} else {
			pushIntervalField.setEnabled(false);
			pushIntervalTimeUnitCombo.setEnabled(false);
		}
	}

	/**
	 * The later checks override the illegal-character message, so it is shown only when name,
	 * paths and passphrase are all fine; e.g. an empty name reports only that the name is
	 * required. Any error is shown in a dialog and returns false.
	 */
	@Override
	public boolean validateInput() {
		String error = null;
		char illegalChar = IllegalCharacterValidator.verify(nameField.getText());
		if (illegalChar != 0) {
			error = Messages.getMessage("HFMainTab.name.required.illegal-characters", illegalChar);
		}
		if (nameField.getText().length() == 0) {
			error = Messages.getString("HFMainTab.name.required.error");
		} else if (destPathField.getText().length() == 0) {
			error = Messages.getString("HFMainTab.destination-path.required.error");
		} else if (sourcePathField.getText().length() == 0) {
			error = Messages.getString("HFMainTab.source-path.required.error");
		} else if (invalidPassphrase) {
			error = passValidationLabel.getText();
		}

		if (error != null) {
			JOptionPane.showMessageDialog(getTopLevelAncestor(),
					error,
					Messages.getString("HFMainTab.error.title"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		Peer peer;
		if (upload) {
			peer = (Peer) destConnCombo.getSelectedItem();
		} else {
			peer = (Peer) sourceConnCombo.getSelectedItem();
		}
		// A public key peer whose key is not yet shared must be confirmed by the user. OK_OPTION
		// and YES_OPTION share the same value, so only OK proceeds. A vetoed setShared is logged
		// and shown, and validation fails.
		KeyPair key = peer.getKeyPair();
		if (peer.isPublicKeyAuth() && key != null && !key.isShared()) {

			String message = Messages.getMessage("HFMainTab.share-key.confirm.question", key.getIdentity());
			int option = JOptionPane.showConfirmDialog(this, message,
					Messages.getString("HFMainTab.share-key.confirm.title"), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (option != JOptionPane.YES_OPTION) {
				return false;
			}
			try {
				key.setShared(true);
			} catch (PropertyVetoException ex) {
				ViewUtils.logAndShowError(LOGGER, this, Messages.getMessage("HFMainTab.share-key.error", ex.getLocalizedMessage()), ex);
				return false;
			}
		}

		return true;
	}

}
