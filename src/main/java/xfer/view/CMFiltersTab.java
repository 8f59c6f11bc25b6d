/*
 * Shows a peer's exclude patterns in a Swing list with add and remove buttons, and keeps that list
 * in step with the peer. setPeer copies the peer's patterns into excludeListModel and keeps the
 * peer. After that, each add or remove changes both the model and peer.getExcludePatterns(), so
 * the two match only while edits go through these handlers. New patterns come from showAddDialog,
 * which refuses once 16 entries exist. The remove button's enabled state follows the list
 * selection, and validateInput always accepts.
 */
package xfer.view;

import solrafen.frameworks.ui.view.ViewUtils;

import connection.Peer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import view.ValidatingPanel;

public class CMFiltersTab extends ValidatingPanel implements CMTab {

	private JButton addExcludeButton;
	private JButton removeExcludeButton;
	private static final long serialVersionUID = -4636975890669434898L;
	public static final String TITLE = Messages.getString("CMFiltersTab.title"); //$NON-NLS-1$
	protected JList excludeList;

	/**
	 * While null, edits change only the displayed list and reach no peer.
	 */
	private Peer peer = null;
  /**
   * Backs excludeList. The add handler's duplicate check uses this model, so it is the source of
   * truth for what is shown.
   */
  protected DefaultListModel excludeListModel = new DefaultListModel();

  public CMFiltersTab() {
    initGUI();
  }

	protected void handleAddExcludeButtonActionPerformed(ActionEvent e) {
		final String pattern = showAddDialog();
		// Null comes from a cancelled dialog or from the 16-entry limit, and an empty string from
		// confirming blank input. Neither is added.
		if ((pattern == null) || (pattern.length() == 0)) {
			return;
		}

		// Duplicates are skipped, so adding "*.tmp" twice leaves one entry in both the model and
		// the peer.
		if (!excludeListModel.contains(pattern)) {
			excludeListModel.addElement(pattern);
			if (peer != null) {
				peer.getExcludePatterns().add(pattern);
			}
		}
	}

	protected void handleExcludeListValueChanged(ListSelectionEvent e) {
		// Intermediate events fire while the user is still dragging a selection, so only the
		// settled selection refreshes the button.
		if (e.getValueIsAdjusting()) {
			return;
		}

		updateButtonsView();
	}

	protected void handleRemoveExcludeButtonActionPerformed(ActionEvent e) {
		// The selection is copied before any removal, because removing elements from the model
		// changes what is selected.
		final Object[] removedObjects = excludeList.getSelectedValues();

		for (final Object object : removedObjects) {
			// removeElement drops the first equal entry, and since the add handler blocks
			// duplicates, that is the only one.
			excludeListModel.removeElement(object);
			if (peer != null) {
				peer.getExcludePatterns().remove(object);
			}
		}
	}

	private void initGUI() {
		final GroupLayout layout = new GroupLayout(this);

		JLabel excludeLabel = new JLabel();
		excludeLabel.setText(Messages.getString("CMFiltersTab.exclude-patterns.label")); //$NON-NLS-1$

		JScrollPane excludeListScroll = new JScrollPane();

		excludeList = new JList();
		excludeList.setModel(excludeListModel);
		excludeList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				handleExcludeListValueChanged(e);
			}
		});
		excludeListScroll.setViewportView(excludeList);

		addExcludeButton = new JButton();
		addExcludeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleAddExcludeButtonActionPerformed(e);
			}
		});
		addExcludeButton.setText(Messages.getString("CMFiltersTab.add-exclude-pattern.button")); //$NON-NLS-1$

		removeExcludeButton = new JButton();
		removeExcludeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleRemoveExcludeButtonActionPerformed(e);
			}
		});
		removeExcludeButton.setText(Messages.getString("CMFiltersTab.remove-exclude-pattern.button")); //$NON-NLS-1$

    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
          .addComponent(excludeListScroll, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
          .addComponent(excludeLabel))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(removeExcludeButton)
          .addComponent(addExcludeButton, 71, 71, 71))
        .addContainerGap(193, Short.MAX_VALUE))
    );
    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(excludeLabel)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addComponent(addExcludeButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(removeExcludeButton))
          .addComponent(excludeListScroll, GroupLayout.Alignment.TRAILING, 0, 333, Short.MAX_VALUE))
        .addContainerGap())
    );

    layout.linkSize(SwingConstants.HORIZONTAL, addExcludeButton, removeExcludeButton);
    // Gives the label and the list the same width, so the buttons column starts at a fixed offset.
    layout.linkSize(SwingConstants.HORIZONTAL, excludeLabel, excludeListScroll);

    setLayout(layout);
	}

	public void setEditable(boolean editable) {
		ViewUtils.setContentsEditable(this, editable, new Component[0]);
	}

	public void setPeer(Peer peer) {
		this.peer = peer;

		// The list is cleared first so that switching peers, or passing null, leaves no patterns
		// from the previous peer.
		excludeListModel.removeAllElements();

		if (peer != null) {
			for (String pattern : peer.getExcludePatterns()) {
				excludeListModel.addElement(pattern);
			}
		}

		// Clearing the model drops any selection, so the button state must be recomputed here.
		updateButtonsView();
	}

	protected String showAddDialog() {
		// With 15 entries the input dialog still opens and a 16th can be added. At 16 an
		// information message is shown, null is returned and the add handler does nothing.
		if (excludeListModel.getSize() >= 16) {
			JOptionPane.showMessageDialog(this, Messages.getString("CMFiltersTab.max-exclude-pattern.error"), Messages.getString("CMFiltersTab.max-exclude-pattern.title"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}

		return JOptionPane.showInputDialog(this, Messages.getString("CMFiltersTab.exclude-pattern.input.message"), Messages.getString("CMFiltersTab.exclude-pattern.input.title"), JOptionPane.PLAIN_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void updateButtonsView() {
		// getSelectedIndex returns -1 when nothing is selected, which disables removal.
		removeExcludeButton.setEnabled(excludeList.getSelectedIndex() != -1);
	}

	/**
	 * Patterns are limited only by the checks in the add path, so there is nothing left to check
	 * here.
	 */
	public boolean validateInput(boolean showToUser) {
		// nothing to validate
		return true;
	}
}
