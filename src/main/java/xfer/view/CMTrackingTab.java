/*
 * Swing panel that edits one Peer's tracking settings: whether a receipt manifest is generated and
 * where, and whether notification mail is sent, when, to whom, and with which subject, template
 * and message. Each control writes straight into the current peer when it is clicked, loses focus
 * or, for the directory field, when its text changes. setPeer runs the other way, loading the
 * peer's values into the controls and listening to the peer's mailTemplate property so the
 * template combo follows template changes made elsewhere. The settingTemplateCombo flag is shared
 * state that keeps those programmatic combo selections from being written back to the peer.
 * validateInput checks the recipient list and, for shared peers, makes sure the chosen template is
 * shared too.
 */
package xfer.view;

import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.FileUtils;

import com.jgoodies.binding.adapter.BasicComponentFactory;

import connection.Peer;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import mail.Template;
import mail.TemplateListDialog;
import mail.TemplateListPM;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calsalor.Context;

import view.ValidatingPanel;

public class CMTrackingTab extends ValidatingPanel implements CMTab {
	/**
	 * Registered on the current peer for the mailTemplate property only, so a template set on the
	 * peer from any source moves the combo; updateTemplateCombo raises the guard flag so this does
	 * not loop back into the peer.
	 */
	private class PeerListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			updateTemplateCombo(peer.getMailTemplate());
		}
	}

	/**
	 * Kept as a named instance so handleTemplatesButtonAction can detach and reattach the exact
	 * same listener object.
	 */
	private class TemplateComboListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			handleTemplateComboActionPerformed(e);
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(CMTrackingTab.class);

	public static final String TITLE = Messages.getString("CMTrackingTab.title"); //$NON-NLS-1$

	protected JButton browseButton;

	protected JCheckBox completeCheck;

	protected boolean editable = true;

	protected JCheckBox errorCheck;

	protected JCheckBox mailCheck;

	protected JLabel messageLabel;

	protected JScrollPane messageScrollPane;

	protected JTextArea messageTextArea;

	/**
	 * Null until setPeer is called; every handler checks it, so the controls can be used with no
	 * peer and nothing is stored.
	 */
	private Peer peer = null;

	private PeerListener peerListener = new PeerListener();

	protected JCheckBox receiptCheck;

	protected JTextField mReceiptDirField;

	protected JLabel receiptDirLabel;

	/**
	 * True only around setSelectedItem in updateTemplateCombo, telling
	 * handleTemplateComboActionPerformed to ignore selections made by code rather than by the
	 * user.
	 */
	private boolean settingTemplateCombo = false;

	protected JCheckBox startCheck;

	protected JComboBox templateCombo;

	protected TemplateComboListener templateComboListener = new TemplateComboListener();

	protected JLabel templateLabel;

	/**
	 * Assigned in the constructor before initGUI, because initComponents builds the combo from
	 * this model's selection-in-list.
	 */
	protected final TemplateListPM templateListPM;

	protected JButton templatesButton;

	protected JLabel toLabel;

	protected JLabel subjectLabel;

	protected JScrollPane toScrollPane;

	protected JTextArea toTextArea;

	protected OverlayTextField subjectField;

	private JLabel mMailWarningLabel;

	protected JLabel whenLabel;

	private JLabel mDirWarningLabel;

	public CMTrackingTab() {
		// Falls back to a TemplateListPM built with no argument when the context has no template
		// list.
		if (Context.getTemplateList() != null) {
			templateListPM = new TemplateListPM(Context.getTemplateList());
		} else {
			templateListPM = new TemplateListPM();
		}
		initGUI();
	}

	protected String getReceiptDirectory() {
		// Returns null when receipts are switched off, even if the field still holds a path.
		return receiptCheck.isSelected() ? mReceiptDirField.getText() : null;
	}

	protected void handleBrowseButtonActionPerformed(ActionEvent e) {
		File dir = showBrowseDialog();
		// A null result leaves the field as it was; setting the text fires the document listener,
		// which pushes the new path to the peer and refreshes the warning.
		if (dir != null) {
			mReceiptDirField.setText(dir.getPath());
		}
	}

	protected void handleCompleteCheckActionPerformed(ActionEvent e) {
		if (peer != null) {
			peer.setMailWhenComplete(completeCheck.isSelected());
		}
	}

	protected void handleErrorCheckActionPerformed(ActionEvent e) {
		if (peer != null) {
			peer.setMailWhenError(errorCheck.isSelected());
		}
	}

	protected void handleMailCheckActionPerformed(ActionEvent e) {
		if (peer != null) {
			peer.setMailEnabled(mailCheck.isSelected());
		}
		// Runs even with no peer, so the mail controls always show or hide with the checkbox.
		updateMailView();
	}

	protected void handleMessageTextAreaFocusLost(FocusEvent e) {
		if (peer != null) {
			// The message text is stored only when focus leaves the area, not on each keystroke.
			peer.setMailMessage(messageTextArea.getText());
		}
	}

	protected void handleReceiptCheckActionPerformed(ActionEvent e) {
		if (peer != null) {
			peer.setGenManifest(receiptCheck.isSelected());
		}
		// Recomputes visibility and the directory warning, and may fill an empty directory field
		// from the peer.
		updateReceiptView();
	}

	protected void handleReceiptDirChanged(DocumentEvent pE) {
		if(peer != null) {
			// Reached for both insertions and removals, so typing, deleting and setText all keep
			// the peer's manifest directory in step with the field.
			peer.setManifestDir(mReceiptDirField.getText());
		}
		updateReceiptDirWarning();
	}

	protected void handleStartCheckActionPerformed(ActionEvent e) {
		if (peer != null) {
			peer.setMailWhenStart(startCheck.isSelected());
		}
	}

	protected void handleTemplateComboActionPerformed(ActionEvent e) {
		// Skips programmatic selections, a missing peer and an empty selection, so only a real
		// user choice replaces the peer's template.
		if (!settingTemplateCombo && peer != null && templateCombo.getSelectedItem() != null) {
			peer.setMailTemplate((Template) templateCombo.getSelectedItem());
		}
	}

	protected void handleTemplatesButtonAction(ActionEvent e) {
		// Detached while the template dialog is shown, so selection changes the combo receives
		// from edits to the template list are not stored as the peer's template.
		templateCombo.removeActionListener(templateComboListener);
		TemplateListDialog.construct(ViewUtils.getActiveWindow(), true, new TemplateListPM(Context.getTemplateList()))
				.setVisible(true);
		templateCombo.addActionListener(templateComboListener);
	}

	/**
	 * Growth stops at 5 rows or once the area fits its scroll pane; with 2 rows and four lines of
	 * text it goes to 3, then 4, where the heights match, and past 5 the pane scrolls instead. A
	 * zero pane height means no layout yet, so nothing grows. Rows are never reduced here.
	 */
	protected void handleToTextAreaComponentResized(ComponentEvent e) {
		// loop adding rows till the height of the text area changes
		// and the text area isn't scrollable. Arghh...
		// don't expand if the size of the scroll pane isn't set, doc size is bogus
		while (toTextArea.getRows() < 5 && toScrollPane.getHeight() > 0
				&& toTextArea.getHeight() > toScrollPane.getHeight()) {
			toTextArea.setRows(toTextArea.getRows() + 1);
			// Re-lays out after each added row so the next loop test sees the new heights.
			validate();
		}
	}

	protected void handleToTextAreaFocusLost(FocusEvent e) {
		if (peer != null) {
			try {
				// Parsed non-strictly; on failure the peer keeps its previous recipients and the
				// error is reported later by validateInput.
				peer.setMailTo(InternetAddress.parse(toTextArea.getText(), false));
			} catch (AddressException e1) {
				// ignore input, it will be validated on submit
			}
		}
	}

	protected void handleSubjectFieldFocusLost(FocusEvent e) {
		if (peer != null) {
			peer.setMailSubject(subjectField.getText());
		}
	}

	private void initComponents() {
		receiptCheck = new JCheckBox(Messages.getString("CMTrackingTab.receipt.generate.check")); //$NON-NLS-1$
		// Clicking this box does not run the input verifier of the component losing focus, so it
		// can be toggled while another field is invalid.
		receiptCheck.setVerifyInputWhenFocusTarget(false);
		receiptCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleReceiptCheckActionPerformed(e);
			}
		});

		mDirWarningLabel = new JLabel();
		mDirWarningLabel.setOpaque(true);
		mDirWarningLabel.setBackground(SystemColor.info);
		mDirWarningLabel.setBorder(new CompoundBorder(new LineBorder(new Color(255, 0, 0)), new EmptyBorder(
				5, 5, 5, 5)));
		mDirWarningLabel.setForeground(Color.RED);

		receiptDirLabel = new JLabel(Messages.getString("CMTrackingTab.receipt.directory.label")); //$NON-NLS-1$
		mReceiptDirField = new JTextField();
		mReceiptDirField.getDocument().addDocumentListener(new DocumentListener() {

			public void removeUpdate(DocumentEvent pE) {
				handleReceiptDirChanged(pE);
			}

			public void insertUpdate(DocumentEvent pE) {
				handleReceiptDirChanged(pE);
			}

			// Attribute changes do not alter the path text, so only insertions and removals
			// matter.
			public void changedUpdate(DocumentEvent pE) {
				// ignore
			}
		});
		browseButton = new JButton(Messages.getString("CMTrackingTab.receipt.directory.browse.button")); //$NON-NLS-1$
		browseButton.setVerifyInputWhenFocusTarget(false);
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleBrowseButtonActionPerformed(e);
			}
		});
		mailCheck = new JCheckBox(Messages.getString("CMTrackingTab.email.send.check")); //$NON-NLS-1$
		mailCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleMailCheckActionPerformed(e);
			}
		});
		mMailWarningLabel = new JLabel(Messages.getString("CMTrackingTab.email.not-enabled-until.label")); //$NON-NLS-1$
		mMailWarningLabel.setOpaque(true);
		mMailWarningLabel.setBackground(SystemColor.info);
		mMailWarningLabel.setBorder(new CompoundBorder(new LineBorder(new Color(255, 0, 0)), new EmptyBorder(5, 5,
				5, 5)));
		mMailWarningLabel.setForeground(Color.RED);

		whenLabel = new JLabel(Messages.getString("CMTrackingTab.email.when.label")); //$NON-NLS-1$
		startCheck = new JCheckBox(Messages.getString("CMTrackingTab.email.when.on-transfer-start.label")); //$NON-NLS-1$
		startCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleStartCheckActionPerformed(e);
			}
		});
		completeCheck = new JCheckBox(Messages.getString("CMTrackingTab.email.when.on-transfer-complete.label")); //$NON-NLS-1$
		completeCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleCompleteCheckActionPerformed(e);
			}
		});
		errorCheck = new JCheckBox(Messages.getString("CMTrackingTab.email.when.on-transfer-error.label")); //$NON-NLS-1$
		errorCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleErrorCheckActionPerformed(e);
			}
		});
		toLabel = new JLabel(Messages.getString("CMTrackingTab.email.send-to.label")); //$NON-NLS-1$
		toLabel.setToolTipText(Messages.getString("CMTrackingTab.mail-to.tooltip"));
		toScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		toTextArea = new JTextArea();
		toTextArea.setToolTipText(Messages.getString("CMTrackingTab.mail-to.tooltip"));
		toTextArea.setLineWrap(true);
		toTextArea.setWrapStyleWord(true);
		toTextArea.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				handleToTextAreaFocusLost(e);
			}
		});
		toScrollPane.setViewportView(toTextArea);
		// Starts at two rows; handleToTextAreaComponentResized adds rows when the recipient list
		// needs more space.
		toTextArea.setRows(2);
		toTextArea.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				handleToTextAreaComponentResized(e);
			}
		});
		subjectLabel = new JLabel(Messages.getString("CMTrackingTab.email.subject.label")); //$NON-NLS-1$
		subjectLabel.setToolTipText(Messages.getString("CMTrackingTab.subject.tooltip"));
		subjectField = new OverlayTextField();
		subjectField.setToolTipText(Messages.getString("CMTrackingTab.subject.tooltip"));
		subjectField.setEmptyOverlay(Messages.getString("CMTrackingTab.subject.overlay"));
		subjectField.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
				handleSubjectFieldFocusLost(e);
			}

		});
		templateLabel = new JLabel(Messages.getString("CMTrackingTab.email.template.label")); //$NON-NLS-1$
		// The combo takes its items and selection from templateListPM, so the model's list decides
		// which templates can be chosen.
		templateCombo = BasicComponentFactory.createComboBox(templateListPM.getSelectionInListModel());
		templateCombo.addActionListener(templateComboListener);
		templatesButton = new JButton();
		templatesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleTemplatesButtonAction(e);
			}
		});
		templatesButton.setText(Messages.getString("CMTrackingTab.email.template.manage.button")); //$NON-NLS-1$
		messageLabel = new JLabel(Messages.getString("CMTrackingTab.email.message.label")); //$NON-NLS-1$
		messageScrollPane = new JScrollPane();
		messageTextArea = new JTextArea();
		messageTextArea.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				handleMessageTextAreaFocusLost(e);
			}
		});
		messageScrollPane.setViewportView(messageTextArea);
		messageTextArea.setRows(5);
	}

	private void initGUI() {
		initComponents();
		// Hidemode 3 makes hidden components take no space, so rows collapse when updateMailView
		// or updateReceiptView hide them; column one is right-aligned labels and column two grows.
		setLayout(new MigLayout("hidemode 3", "[right][grow]", "[][][][][][][][][]"));
		add(receiptCheck, "cell 0 0 2 1,alignx left");
		add(mDirWarningLabel, "cell 0 1 2 1,alignx left,gapx 30lp");
		// Flowx puts the label, field and button side by side in one cell spanning both columns.
		add(receiptDirLabel, "flowx,cell 0 2 2 1,alignx left,gapx 30lp");
		add(mReceiptDirField, "cell 0 2 2 1,growx");
		add(browseButton, "cell 0 2 2 1");
		add(mailCheck, "cell 0 3 2 1,alignx left");
		add(mMailWarningLabel, "cell 0 4 2 1,alignx left,gapx 30lp");
		add(whenLabel, "cell 0 5");
		add(startCheck, "flowx,cell 1 5");
		add(completeCheck, "cell 1 5");
		add(errorCheck, "cell 1 5");
		add(subjectLabel, "flowx,cell 0 6");
		add(subjectField, "cell 1 6,growx");
		add(toLabel, "flowx,cell 0 7");
		add(toScrollPane, "cell 1 7,growx");
		add(templateLabel, "cell 0 8,gapx 30lp");
		add(templateCombo, "flowx,cell 1 8");
		add(templatesButton, "cell 1 8");
		add(messageLabel, "cell 0 9");
		add(messageScrollPane, "cell 1 9,growx");
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		ViewUtils.setContentsEditable(this, editable, new Component[0]);
	}

	public void setPeer(Peer peer) {
		// Detach from the old peer first so its later template changes no longer move this combo.
		if (this.peer != null) {
			this.peer.removePropertyChangeListener("mailTemplate", peerListener); //$NON-NLS-1$
		}

		this.peer = peer;
		if (peer == null) {
			// With a null peer the controls keep showing the previous values but write to nothing.
			return;
		}

		peer.addPropertyChangeListener("mailTemplate", peerListener); //$NON-NLS-1$

		// setSelected fires no ActionEvent, so loading values does not call the check handlers and
		// write them back.
		receiptCheck.setSelected(peer.isGenManifest());
		// This setText triggers handleReceiptDirChanged, which stores the same value back into the
		// peer now that this.peer is set.
		mReceiptDirField.setText(peer.getManifestDir());
		updateReceiptView();

		// resize to cope with large number of recipients
		toTextArea.setRows(2);
		// Passing null is allowed because the handler never reads the event.
		handleToTextAreaComponentResized(null); // force in case we're not shown

		mailCheck.setSelected(peer.isMailEnabled());
		updateMailView();

		startCheck.setSelected(peer.isMailWhenStart());
		completeCheck.setSelected(peer.isMailWhenComplete());
		errorCheck.setSelected(peer.isMailWhenError());

		// A peer with no template gets the default one; the listener registered above then updates
		// the combo through PeerListener.
		if (peer.getMailTemplate() == null) {
			// set peer's template if not set, e.g., it is a new peer
			peer.setMailTemplate(templateListPM.getDefaultTemplate());
		}

		// update GUI template combo box, covers new peers, updates
		updateTemplateCombo(peer.getMailTemplate());

		toTextArea.setText(InternetAddress.toString(peer.getMailTo()));
		// A null subject clears the field.
		subjectField.setText(peer.getMailSubject() != null ? peer.getMailSubject() : "");

		messageTextArea.setText(peer.getMailMessage());
	}

	protected File showBrowseDialog() {
		return ViewUtils.showDirectoryDialog(getTopLevelAncestor(), Messages
				.getString("CMTrackingTab.receipt.directory.browse.dialog.title"), JFileChooser.OPEN_DIALOG);
	}

	protected void updateMailView() {
		boolean visible = mailCheck.isSelected();

		// The warning shows only when mail is switched on here but mail is disabled in the user's
		// mail configuration.
		mMailWarningLabel.setVisible(visible && !Context.getUserPrefs().getMailConf().isEnabled());
		whenLabel.setVisible(visible);
		startCheck.setVisible(visible);
		completeCheck.setVisible(visible);
		errorCheck.setVisible(visible);
		toLabel.setVisible(visible);
		subjectLabel.setVisible(visible);
		subjectField.setVisible(visible);
		toScrollPane.setVisible(visible);
		templateLabel.setVisible(visible);
		templatesButton.setVisible(visible);
		templateCombo.setVisible(visible);
		messageLabel.setVisible(visible);
		messageScrollPane.setVisible(visible);
	}

	protected void updateReceiptView() {
		boolean visible = receiptCheck.isSelected();

		receiptDirLabel.setVisible(visible);
		mReceiptDirField.setVisible(visible);
		browseButton.setVisible(visible);

		// Fills the directory from the peer only if the field is blank, then re-evaluates the
		// warning for the current text.
		updateReceiptDirField();
		updateReceiptDirWarning();
	}

	protected void updateTemplateCombo(Template template) {
		// A null template, such as an unset peer template, selects the default instead of clearing
		// the combo.
		if (template == null) {
			template = templateListPM.getDefaultTemplate();
		}
		settingTemplateCombo = true;
		templateCombo.setSelectedItem(template);
		settingTemplateCombo = false;
	}

	public boolean validateInput(boolean p_ShowToUser) {
		try {
			// Uses the same non-strict parsing as handleToTextAreaFocusLost, so text accepted
			// there is accepted here.
			InternetAddress.parse(toTextArea.getText(), false);
		} catch (AddressException ex) {
			if (p_ShowToUser) {
				JOptionPane.showMessageDialog(
						this,
						peer != null ? Messages.getMessage("CMTrackingTab.email.address-to.error", peer.getDisplayName(), //$NON-NLS-1$
								ex.getLocalizedMessage()) : Messages.getMessage("CMTrackingTab.email.address.error", //$NON-NLS-1$
								ex.getLocalizedMessage()), Messages.getString("CMTrackingTab.error.dialog.title"), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
			}
			// Fails whether or not the dialog is shown; p_ShowToUser only controls the message.
			return false;
		}

		// prompt to share template if for shared transfer
		if (peer != null && peer.isShared()) {
			Template template = (Template) templateCombo.getSelectedItem();

			if (!template.isShared()) {
				// user has either enabled email and/or changed selected
				// template from unshared
				if (peer.isMailEnabled()) {
					// Silent validation cannot ask the user, so an unshared template on a shared,
					// mail-enabled peer simply fails.
					if (!p_ShowToUser) {
						return false;
					}

					String message = Messages.getMessage("CMTrackingTab.email.template.confirm-share.message",
							template.getName());
					int option = JOptionPane.showConfirmDialog(getTopLevelAncestor(), message, Messages
							.getString("CMTrackingTab.email.template.confirm-share.title"),
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

					if (option == JOptionPane.OK_OPTION) {
						try {
							// Sharing the template can be vetoed; the veto is logged and shown,
							// and validation fails.
							template.setShared(true);
						} catch (PropertyVetoException e) {
							ViewUtils.logAndShowError(LOGGER, getTopLevelAncestor(), Messages.getMessage(
									"CMTrackingTab.email.template.share.error", e.getLocalizedMessage()), e);
							return false;
						}
					} else {
						return false;
					}
				} else {
					// not enabling email; force to default
					updateTemplateCombo(templateListPM.getDefaultTemplate());
				}
			}
		}

		return true;
	}

	protected boolean updateReceiptDirWarning() {
		String path = mReceiptDirField.getText();

		// Receipts off or an empty path count as valid and hide the warning.
		if (!receiptCheck.isSelected() || path == null || path.length() == 0) {
			mDirWarningLabel.setVisible(false);
			return true;
		}

		// render a warning message and report whether the directory is usable
		boolean result = true;
		File dir = new File(path);

		// Checks run in order (exists, writable, not a plain file), so only the first failing
		// message is shown; an existing writable file fails only the last test.
		if (!dir.exists()) {
			result = false;
			mDirWarningLabel.setText(Messages.getString("CMTrackingTab.receipt.directory.invalid.error")); //$NON-NLS-1$
		} else if (!FileUtils.canWrite(dir.getAbsolutePath())) {
			result = false;
			mDirWarningLabel.setText(Messages.getString("CMTrackingTab.receipt.directory.permission.error")); //$NON-NLS-1$
		} else if (dir.isFile()) {
			result = false;
			mDirWarningLabel.setText(Messages.getString("CMTrackingTab.receipt.directory.not-a-folder.error")); //$NON-NLS-1$
		}

		mDirWarningLabel.setVisible(!result);

		return result;
	}
	
	protected void updateReceiptDirField() {		
		// A blank or whitespace-only field such as "  " is replaced with the peer's manifest
		// directory; any other text is kept.
		if(peer != null && mReceiptDirField.getText().trim().length() == 0) {
			mReceiptDirField.setText(peer.getManifestDir());
		}
	}
}
