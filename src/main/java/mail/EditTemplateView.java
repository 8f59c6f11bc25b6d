/*
 * Provides the editor panel for one mail template: its name, HTML body, plain-text body and shared
 * flag, each bound to a buffered model of the TemplatePM. Edits stay in the buffers until the
 * owner commits them. Writability flags are read from the model once, at construction, and set
 * which controls are enabled. Default and built-in templates show a localized name and a disabled
 * shared box. The image button copies a chosen file into the template directory and inserts a cid
 * reference to it at the caret in the HTML area.
 */
package mail;

import solrafen.frameworks.ui.view.ViewUtils;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.ExtendedTextArea;
import view.StdFileNameTF;

public class EditTemplateView extends JPanel {

	private final static Logger LOGGER = LoggerFactory.getLogger(EditTemplateView.class);

	private static final long serialVersionUID = 3419330571814539561L;
	private JTextArea htmlArea;
	private JButton htmlImageBtn;
	private JLabel htmlLabel;
	private JButton htmlPreviewBtn;
	private JScrollPane htmlScroll;
	private JToolBar htmlTool;
	/**
	 * Directory of the last chosen image, used as the start directory for the next file dialog; it
	 * is null until an image is picked.
	 */
	private File lastDirectory;
	private JTextField nameField;
	private JLabel nameLabel;
	private TemplatePM pm;
	private JButton previewBtn;
	private JCheckBox shareCheck;
	private JLabel shareLabel;
	private JTextArea textArea;
	private JLabel textLabel;
	private JScrollPane textScroll;
	private JToolBar textTool;

	/**
	 * Convenience constructor that uses a fresh TemplatePM.
	 */
	public EditTemplateView() throws IOException {
		this(new TemplatePM());
	}
	
	public EditTemplateView(TemplatePM pm) {
		this.pm  = pm;
		initComponents();
		initGUI();
	}

	/**
	 * A null file means the dialog was cancelled, and nothing changes. The directory is remembered
	 * before copying, so it is kept even if the copy fails. A failed copy is logged, shown to the
	 * user, and leaves the HTML unchanged.
	 */
	protected void handleHtmlImageBtnActionPerformed(ActionEvent e) {
		final Container parent = getTopLevelAncestor();
		final File imgFile = ViewUtils.showFileDialog(parent,
				Messages.getString("EditTemplateView.select-image.dialog.title"),
				JFileChooser.FILES_ONLY,
				lastDirectory);

		if (imgFile == null) {
			return;
		}

		lastDirectory = imgFile.getParentFile();

		try {
			FileUtils.copyFileToDirectory(imgFile, pm.getTemplateDir());
		} catch (final IOException ex) {
			LOGGER.error("Error copying image: " + ex, ex);

			final String error = Messages.getMessage("EditTemplateView.image.copy.error",
					ex.getLocalizedMessage());

			JOptionPane.showMessageDialog(parent, error,
					Messages.getString("error.dialog.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The reference uses the plain file name, which matches the copied file, since
		// copyFileToDirectory keeps the name. For example, choosing logo.png inserts <img
		// src="cid:logo.png"/> at the caret.
		htmlArea.insert("<img src=\"cid:" + imgFile.getName() + "\"/>",
				htmlArea.getCaretPosition());
		htmlArea.requestFocusInWindow();
	}
	
	private void initComponents() {
		// Read once; these flags are not re-read if the model's writability changes later.
		final boolean sharedWritable = pm.isSharedWritable();
		final boolean writable = pm.isWritable();

		nameLabel = new JLabel(Messages.getString("EditTemplateView.template.name")); //$NON-NLS-1$
		// The field rejects the template name's illegal characters and limits input to the maximum
		// name length.
		nameField = new StdFileNameTF(Template.TemplateName.getIllegalChars(),
				Template.TemplateName.getMaxTemplateNameLength());

		// Default and built-in templates show a localized display name that is not bound. Their
		// name can therefore never be committed from here.
		if (pm.isDefault() || pm.isBuiltIn()) {
			nameField.setText(Messages
					.getString("Template.builtin.name." + ((Template)pm.getBean()).getName()));
		} else {
			Bindings.bind(nameField, pm.getBufferedModel("name"), true);
		}

		// Editable only when the template is writable and is neither the default nor a built-in
		// one.
		nameField.setEnabled(writable && !pm.isDefault() && !pm.isBuiltIn());

		htmlLabel = new JLabel(Messages.getString("EditTemplateView.template.text-content.html.label"));
		htmlTool = new JToolBar();
		htmlTool.setFloatable(false);
		htmlImageBtn = new JButton(Messages.getString("EditTemplateView.template.insert-image.button")); //$NON-NLS-1$
		htmlImageBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleHtmlImageBtnActionPerformed(e);
			}
		});

		htmlImageBtn.setMnemonic(Messages.getMnemonic("EditTemplateView.template.insert-image.button.mnemonic")); //$NON-NLS-1$

		htmlImageBtn.setEnabled(writable);
		htmlPreviewBtn = new JButton(pm.getPreviewHtmlAction());
		htmlScroll = new JScrollPane();
		// The preferred width of 0 lets the growing column set the width, while 100 sets the
		// starting height.
		htmlScroll.setPreferredSize(new Dimension(0, 100));
		htmlArea = new ExtendedTextArea();
		// Bound to the buffered model, so typed text reaches the template only when the owner
		// commits.
		Bindings.bind(htmlArea, pm.getBufferedModel("htmlContent"), true);
		((ExtendedTextArea) htmlArea).resetUndoManager();

		// Block all behavior while disabled.
		htmlArea.setEnabled(writable);

		htmlScroll.setViewportView(htmlArea);

		textLabel = new JLabel(Messages.getString("EditTemplateView.template.text-content.txt.label"));
		textTool = new JToolBar();
		textTool.setFloatable(false);
		previewBtn = new JButton(pm.getPreviewTextAction());
		textScroll = new JScrollPane();
		textScroll.setPreferredSize(new Dimension(0, 100));
		textArea = new ExtendedTextArea();

		Bindings.bind(textArea, pm.getBufferedModel("textContent"), true);
		((ExtendedTextArea) textArea).resetUndoManager();

		textArea.setEnabled(writable);
		textScroll.setViewportView(textArea);
		shareLabel = new JLabel(Messages.getString("EditTemplateView.template.share.label"));

		// Shared-flag checkbox bound to the buffered "shared" model, which the owning dialog also
		// reads on OK.
		shareCheck = BasicComponentFactory
				.createCheckBox(pm.getBufferedModel("shared"),
						Messages.getString("EditTemplateView.template.share-all.checkbox"));

		// Shared writability has its own flag, separate from the writable flag that governs the
		// other fields.
		shareCheck.setEnabled(sharedWritable && !pm.isDefault() && !pm.isBuiltIn());
	}

	private void initGUI() {
		// extra 0 padding for no space between tool and scroll
		setLayout(new MigLayout("", "[right][grow]", "[][]0[grow][]0[grow][]"));
		add(nameLabel, "cell 0 0,alignx trailing");
		add(nameField, "cell 1 0,growx");
		add(htmlLabel, "cell 0 1");
		add(htmlTool, "flowx,cell 1 1,growx");
		// The glue keeps the image button at the left edge and pushes the preview button to the
		// right.
		htmlTool.add(htmlImageBtn);
		htmlTool.add(Box.createHorizontalGlue());
		htmlTool.add(htmlPreviewBtn);
		add(htmlScroll, "cell 1 2,grow");
		add(textLabel, "cell 0 3");
		add(textTool, "cell 1 3,growx");
		// The plain-text toolbar has no image button, so its preview button is right-aligned
		// alone.
		textTool.add(Box.createHorizontalGlue());
		textTool.add(previewBtn);
		add(textScroll, "cell 1 4,grow");
		add(shareLabel, "cell 0 5");
		add(shareCheck, "cell 1 5");
	}
}
