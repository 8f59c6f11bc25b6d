/*
 * Wraps one WfTable in a borderless scroll pane that fills the panel. It passes on the table's
 * sorter, selection model and selected watch folders, so callers never reach the table directly.
 * The table is built once in the constructor from the given model and action map, and every
 * accessor relies on that.
 */
package valdelin.view;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableRowSorter;

import valdelin.WfAction;
import valdelin.model.WatchFolderFace;
import valdelin.model.WfTableModel;

public class AllValdeLinView extends JPanel {


	private WfTable mWfTable;

	public AllValdeLinView(final Map<WfAction, Action> pActionMap, final WfTableModel pTableModel) {
		super(new BorderLayout());
		initGui(pTableModel, pActionMap);
	}

	private void initGui(final WfTableModel pTableModel, final Map<WfAction, Action> pActionMap) {
		mWfTable = new WfTable(pTableModel, pActionMap);
		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		add(scrollPane, BorderLayout.CENTER);
		scrollPane.setViewportView(mWfTable);
	}

	public TableRowSorter<WfTableModel> getTableSorter() {
		return mWfTable.getTableSorter();
	}

	public ListSelectionModel getSelectionModel() {
		return mWfTable.getSelectionModel();
	}

	public WatchFolderFace getSelectedWatchFolder() {
		return mWfTable.getSelectedWatchFolder();
	}

	public WatchFolderFace[] getSelectedValdeLin() {
		return mWfTable.getSelectedValdeLin();
	}

	/**
	 * Selects the first view row only when the model has rows; with an empty model it leaves the
	 * selection as it was instead of passing an out-of-range index.
	 */
	public void selectFirst() {
		if (mWfTable.getModel().getRowCount() > 0) {
			mWfTable.getSelectionModel().setSelectionInterval(0, 0);
		}
	}

}
