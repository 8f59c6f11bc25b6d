package configurator;

import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.asconfigurator.UIDropdown;
import solrafen.frameworks.asconfigurator.UITable;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.util.MiscUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.LF;

/**
 * Shows all available settings to configure. Users can choose settings by their sections.
 */
public class ConfPanel extends JPanel {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfPanel.class);
	private JLabel mNoItemLabel;
	private GridBagConstraints mNoItemLabelGbc;
	private JTabbedPane mSettingsTabs;
	private GridBagConstraints mSettingsTabsGbc;
	private UITable mUiTable = null;

	public ConfPanel() {
		initGUI();
	}

	/**
	 * With no tabs the selected index is -1, and getTitleAt then throws.
	 */
	public String getSelectedTabName() {
		int index = mSettingsTabs.getSelectedIndex();
		return mSettingsTabs.getTitleAt(index);
	}

	public UITable getUiTable() {
		return mUiTable;
	}

	/**
	 * The tabs and the label share cell (0,0), and only one is added at a time. Neither is added
	 * here, so the panel stays empty until setUiTable.
	 */
	private void initGUI() {
		final GridBagLayout layout = new GridBagLayout();
		setLayout(layout);

		mSettingsTabs = new JTabbedPane();
		mSettingsTabs.setName("mSettingsTabs"); //$NON-NLS-1$
		mSettingsTabsGbc = new GridBagConstraints();
		mSettingsTabsGbc.fill = GridBagConstraints.BOTH;
		mSettingsTabsGbc.weighty = 0.1;
		mSettingsTabsGbc.weightx = 0.1;
		mSettingsTabsGbc.gridy = 0;
		mSettingsTabsGbc.gridx = 0;
		mNoItemLabel = new JLabel();
		mNoItemLabel.setName("mNoItemLabel"); //$NON-NLS-1$
		LF.applyHeaderStyle(mNoItemLabel);
		mNoItemLabelGbc = new GridBagConstraints();
		mNoItemLabelGbc.gridy = 0;
		mNoItemLabelGbc.gridx = 0;
	}

	/** Indicates whether the information shown has been changed by user or not. */
	boolean isEditing() {
		// Assumes every tab component is a ConfPanelTab.
		ConfPanelTab tab = (ConfPanelTab) mSettingsTabs.getSelectedComponent();
		if ((tab != null) && (mUiTable != null)) {
			return tab.hasChanges();
		} else {
			return false;
		}
	}

	/** Updates the input of new UITable. */
	void setUiTable(SectionE pSection, UITable pUiTable, TableModelListener pTableModelListener, ErrorFieldList pErrors) {
		// The selected title is kept so the same tab can be reselected after the tabs are rebuilt.
		int selected = mSettingsTabs.getSelectedIndex();
		String currTitle = null;
		if (selected >= 0) {
			currTitle = mSettingsTabs.getTitleAt(selected);
		}

		mUiTable = pUiTable;

		if ((pUiTable == null) || (pUiTable.size() == 0)) {
			// show a message in place of the tabs
			if ((pErrors != null) && !pErrors.isEmpty()) {
				mNoItemLabel.setText(pErrors.toString());
			} else if ((pSection != SectionE.SERVER) && ((pUiTable == null) || (pUiTable.size() != 0))) {
				mNoItemLabel.setText(Messages.getMessage("ConfPanel.no-item.selected", pSection.toString() //$NON-NLS-1$
						.toLowerCase(Locale.US)));
			} else {
				mNoItemLabel.setText(Messages.getString("ConfPanel.no-item.label")); //$NON-NLS-1$
			}
			// Swaps components only when the label is not already shown.
			if (!isAncestorOf(mNoItemLabel)) {
				remove(mSettingsTabs);
				add(mNoItemLabel, mNoItemLabelGbc);
				// need to trigger a revalidate for the gridbag layout
				revalidate();
			}
		} else {
			if (pErrors != null && !pErrors.isEmpty()) {
				// show warning to user
				Helpers.handleError(this, Messages.getString("ServerConfDialog.conf.loading.error.title"), //$NON-NLS-1$
						pErrors);
			}
			if (!isAncestorOf(mSettingsTabs)) {
				remove(mNoItemLabel);
				add(mSettingsTabs, mSettingsTabsGbc);
				// need to trigger a revalidate for the gridbag layout
				revalidate();
			}
			// Detaches the given listener from the old tabs before they are discarded, so they
			// stop notifying it.
			for (Component tab : mSettingsTabs.getComponents()) {
				((ConfPanelTab) tab).removeTableModelListener(pTableModelListener);
			}
			mSettingsTabs.removeAll();
			for (UIDropdown uiDropdown : pUiTable) {
				ConfPanelTab tab = new ConfPanelTab(uiDropdown);
				tab.addTableModelListener(pTableModelListener);

				if (MiscUtils.isMac()) {
					tab.setBorder(Borders.LINE_SHADOW_BORDER_NORTH);
				}

				mSettingsTabs.addTab(uiDropdown.m_name, null, tab, null);
			}
			// Reselects only if the old index still exists and carries the same title. currTitle
			// is non-null whenever selected >= 0.
			if ((selected >= 0) && (selected < mSettingsTabs.getTabCount()) && currTitle.equals(mSettingsTabs.getTitleAt(selected))) {
				mSettingsTabs.setSelectedIndex(selected);
			}
		}
	}

	/**
	 * Stops editing the info it is showing.
	 */
	void stopEditing() {
		// Every tab is covered, not just the selected one. stopCellEditing commits a pending cell
		// value to the model.
		for (Component c : mSettingsTabs.getComponents()) {
			// To stop editing of the properties, the cell editor must be stopped.
			ConfPanelTab tab = (ConfPanelTab) c;
			TableCellEditor editor = tab.getTable().getCellEditor();
			if (editor != null) {
				editor.stopCellEditing();
			}
		}
	}
}
