package valdelin.view;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import resources.Icons;

import valdelin.WfAction;
import valdelin.model.DropFace;
import valdelin.model.DropTableModel;
import valdelin.model.WatchFolderFace;

/**
 * Drops screen for the selected watch folder.
 */
public class ViewDrops extends ViewWatchFolder {

	private final DropTableModel mDropTableModel = new DropTableModel();

	/** Action that opens the file search for the selected Drop and WatchFolder. */
	private final ViewDropFiles mViewDropFiles;

	/** Panel placed above the Drops table. */
	private JPanel mUpperPane;
	/** Drops table. */
	private DropTable mDropTable;

	/**
	 * False until setTabSelected(true) is called, so the drop files action stays disabled at
	 * first.
	 */
	private boolean mIsTabSelected;

	/**
	 * Constructor.
	 *
	 * @param pActionMap Actions used by the Drops table and the drop files action.
	 */
	ViewDrops(Map<WfAction, Action> pActionMap) {
		super(new BorderLayout());
		// Created before initGui because the selection listener built there reads mViewDropFiles.
		mViewDropFiles = new ViewDropFiles(pActionMap.get(WfAction.OPEN_SEARCH_FILES));
		// Starts disabled since no tab or Drop is selected yet.
		mViewDropFiles.setEnabled(false);
		initGui(pActionMap);
	}

	/** Builds the components of this view. */
	private void initGui(Map<WfAction, Action> pActionMap) {
		mUpperPane = new JPanel(new BorderLayout());
		mDropTable = new DropTable(mDropTableModel, pActionMap);
		mDropTable.setBorder(new EmptyBorder(0, 0, 0, 0));

		mDropTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent pE) {
				// Same rule as setTabSelected: the action is enabled only while the Drops tab is
				// shown and a Drop is selected, so it goes off when the selection is cleared.
				mViewDropFiles.setEnabled(mIsTabSelected && getSelectedDrop() != null);
			}
		});

		add(mUpperPane, BorderLayout.NORTH);

		/** Scroll Pane for Table Drop. */
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		add(scrollPane, BorderLayout.CENTER);

		scrollPane.setViewportView(mDropTable);
		add(scrollPane, BorderLayout.CENTER);
	}

	/** @return Action that shows the Files of the selected Drop. */
	Action getViewDropFilesAction() {
		return mViewDropFiles;
	}

	/** Called when the Drops Tab is selected or deselected. */
	void setTabSelected(boolean pSelected) {
		mIsTabSelected = pSelected;
		// Re-evaluated here because the selection may have changed while the tab was hidden.
		mViewDropFiles.setEnabled(mIsTabSelected && getSelectedDrop() != null);
	}

	@Override
	void setWatchFolderSelected(WatchFolderFace pWatchFolder) {
		// The same folder selected again (the poller re-sorts a filtered list) keeps the table and
		// its selected Drop.
		boolean same = pWatchFolder != null && pWatchFolder == getWatchFolder();
		super.setWatchFolderSelected(pWatchFolder);
		// A null watch folder empties the table instead of keeping the previous Drops.
		if (!same)
			mDropTableModel.setDropList(pWatchFolder == null ? null : pWatchFolder.getDropList());
	}

	@Override
	void setWatchFolderDeleted(WatchFolderFace pWatchFolder) {
		super.setWatchFolderDeleted(pWatchFolder);
		// Clears the table so rows of the deleted watch folder are not shown.
		mDropTableModel.setDropList(null);
	}

	/** @return The Drop that is currently selected in the Table, or null. */
	DropFace getSelectedDrop() {
		return mDropTable.getSelectedDrop();
	}

	DropTableModel getDropTableModel() {
		return mDropTableModel;
	}

	TableRowSorter<DropTableModel> getTableSorter() {
		return mDropTable.getTableSorter();
	}

	/** Class for the Action that displays Files within a selected Drop. */
	class ViewDropFiles extends AbstractAction {
		private final Action mApiAction;

		ViewDropFiles(Action pApiAction) {
			mApiAction = pApiAction;
			putValue(Action.SMALL_ICON, Icons.getIcon("3lines_sm.png"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.show.drop-files"));
		}

		@Override
		public void actionPerformed(ActionEvent pE) {
			WfEvents.OpenDropSearchEvent ev =
					new WfEvents.OpenDropSearchEvent(ViewDrops.this, WfAction.OPEN_SEARCH_FILES, getWatchFolder(), getSelectedDrop());
			mApiAction.actionPerformed(ev);
		}
	}

}
