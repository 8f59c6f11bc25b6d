/*
 * Shows drops in a single-selection sortable table with its own renderers for name, files, sizes,
 * state and date cells, plus keyboard shortcuts and a right-click menu. The constructor first
 * registers renderers, then installs the model and row sorter, then binds keys and the popup menu.
 * A model listener keeps the sorter in step with model changes on the Swing event thread. The
 * retry and copy-id actions read the selection through getSelectedDrop, which turns the view row
 * into a model row, so sorting never makes them act on a different drop.
 */
package valdelin.view;

import solrafen.frameworks.ui.icons.Icons;
import solrafen.frameworks.ui.table.AsBaseTable;
import solrafen.frameworks.ui.table.TextAndTooltip;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drop;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.DropState;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import view.MultiLineToolTip;

import valdelin.WfAction;
import valdelin.model.DropFace;
import valdelin.model.DropTableModel;
import valdelin.model.DropTableModel.DropColumn;

public class DropTable extends AsBaseTable {

	private DropTableModel mTableModel;
	private TableRowSorter<DropTableModel> mTableSorter;
	/**
	 * Kept as a field so the popup listener can enable it only when the selected drop is in
	 * RETRY_STATE.
	 */
	private final RetryAction mRetryAction;
	/**
	 * Only drops in this state may be retried; both the popup enabling and
	 * RetryAction.actionPerformed check it.
	 */
	private static final DropState RETRY_STATE = DropState.FAILED;

	public DropTable(final DropTableModel pTableModel,
			final Map<WfAction, Action> pActionMap) {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		init();
		// With a null model the table has no sorter until setDropTableModel is called, so
		// getTableSorter returns null until then.
		if (pTableModel != null) {
			setDropTableModel(pTableModel);
		}

		// These bindings fire while focus is on the table or on any component inside it, such as a
		// cell editor.
		final InputMap inputs = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputs.put(KeyStroke.getKeyStroke("F5"), "refresh-wf");
		inputs.put(KeyStroke.getKeyStroke("control R"), "refresh-wf");
		// control X maps to the copy-selection action registered below, not to a cut.
		inputs.put(KeyStroke.getKeyStroke("control X"), "copy-selection");
		// The refresh action comes from the shared action map; a null REFRESH entry leaves the
		// binding with no action.
		getActionMap().put("refresh-wf",
				pActionMap.get(WfAction.REFRESH));

		inputs.put(KeyStroke.getKeyStroke("control C"), "copy-id");
		// On a Mac, Command C is also mapped to copy-id, alongside control C.
		if (MiscUtils.isMac()) {
			inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_C,
					InputEvent.META_DOWN_MASK), "copy-id");
		}
		// One instance serves both the key binding and the popup menu item, so both share its
		// name, tooltip and enabled state.
		final CopyIdToClipboard toClipboard = new CopyIdToClipboard();
		getActionMap().put("copy-id", toClipboard);
		getActionMap().put("copy-selection", new CopySelectionToClipboard());

		final JPopupMenu popupMenu = new JPopupMenu();
		// RetryAction reads values from the RETRY_DROP action at once, so that map entry must be
		// present.
		popupMenu.add(mRetryAction = new RetryAction(
				pActionMap.get(WfAction.RETRY_DROP)));
		popupMenu.add(toClipboard);
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent event) {
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				maybeShowPopup(e);
			}

			// Called on both press and release because platforms differ on which of them is the
			// popup trigger. The menu shows only when a row is selected and column 0 of that model
			// row holds a non-null Drop. Retry is enabled only for drops in RETRY_STATE.
			private void maybeShowPopup(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					final int selected = getSelectedRow();
					if (selected >= 0) {
						final DropTableModel model = (DropTableModel) getModel();
						final Drop dr = (Drop) model.getValueAt(
								convertRowIndexToModel(selected), 0);
						if (dr != null) {
							mRetryAction.setEnabled(
									dr.getState() == RETRY_STATE);
							popupMenu.show(e.getComponent(), e.getX(),
									e.getY());
						}
					}
				}
			}
		});
	}

	/**
	 * Null until a model has been set.
	 */
	public TableRowSorter<DropTableModel> getTableSorter() {
		return mTableSorter;
	}

	/**
	 * The sorter gets its comparators before setModel and setRowSorter run. Column widths are
	 * applied last, after the table's columns come from the new model.
	 */
	void setDropTableModel(final DropTableModel pTableModel) {
		mTableModel = pTableModel;

		mTableModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(final TableModelEvent p_e) {
				final Runnable r = new Runnable() {

					@Override
					public void run() {
						// allRowsChanged re-sorts every row, so any model change, whatever rows it
						// covers, refreshes the view order.
						mTableSorter.allRowsChanged();
					}
				};

				// Model events may arrive off the event thread. The sorter is touched only on that
				// thread: directly if already there, otherwise queued.
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					SwingUtilities.invokeLater(r);
				}
			}
		});

		mTableSorter = new TableRowSorter<>(mTableModel);

		// Each column listed in NEED_COMPARATOR_COLUMNS gets a DropComparator that knows which
		// part of a Drop to compare.
		for (DropColumn column : DropTableModel.NEED_COMPARATOR_COLUMNS) {
			mTableSorter.setComparator(mTableModel.getColumnIndex(column),
					new DropComparator(column));
		}
		// sizes column holds DropFace values and needs its own comparator
		mTableSorter.setComparator(
				mTableModel.getColumnIndex(DropColumn.SIZES),
				new SizesComparator());

		setModel(mTableModel);
		setRowSorter(mTableSorter);
		// Assumes the table shows the model's getColumns entries in order: width i comes from
		// column i.
		for (int i = 0; i < getColumnCount(); i++) {
			getColumnModel().getColumn(i)
					.setPreferredWidth(mTableModel.getColumns()[i].getWidth());
		}
	}

	/**
	 * Renderers are chosen by the column class the model reports, so one DropRenderer type is set
	 * up three ways by the class it is given.
	 */
	private void init() {
		setDefaultRenderer(Drop.class, new DropRenderer(Drop.class));
		setDefaultRenderer(DropFace.Files.class,
				new DropRenderer(DropFace.Files.class));
		setDefaultRenderer(DropFace.Sizes.class,
				new DropRenderer(DropFace.Sizes.class));
		setDefaultRenderer(DropState.class, new DropStateRenderer());
		setDefaultRenderer(Date.class, new DateRenderer());
	}

	/**
	 * Returns the model's DropFace for the selected view row, converted to a model index so that
	 * sorting does not change which drop comes back. Returns null when nothing is selected.
	 */
	public DropFace getSelectedDrop() {
		final int row = getSelectedRow();
		if (row >= 0) {
			return mTableModel
					.getDropAt(convertRowIndexToModel(row));
		} else {
			return null;
		}
	}

	/**
	 * Renders the name, files and sizes cells of a drop.
	 */
	static class DropRenderer extends DefaultTableCellRenderer {

		/**
		 * Decides which of the three renderings this instance produces: name, files or sizes.
		 */
		private final Class<?> mClzz;

		DropRenderer(final Class<?> pClass) {
			mClzz = pClass;
		}

		/**
		 * Treats null, empty and whitespace-only strings as empty.
		 */
		private boolean isEmpty(final String pVal) {
			return pVal == null || pVal.trim().length() == 0;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable pTable,
				final Object pValue, final boolean pIsSelected,
				final boolean pHasFocus, final int pRow, final int pColumn) {
			// The super call sets colours and the focus border. Because setValue is overridden to
			// do nothing, text and tooltip come only from the code below.
			final Component result = super.getTableCellRendererComponent(pTable,
					pValue, pIsSelected, pHasFocus, pRow, pColumn);
			DropFace dropFace = null;
			Drop drop = null;
			// A value may be a DropFace wrapping a Drop or a bare Drop. The sizes rendering is
			// passed dropFace; the others need only the Drop.
			if (pTable != null && pValue instanceof DropFace) {
				dropFace = (DropFace) pValue;
				drop = dropFace.getDrop();
			}
			if (pTable != null && pValue instanceof Drop) {
				drop = (Drop) pValue;
			}
			// The icon is cleared on every call because one renderer component paints all cells;
			// otherwise a warning icon would carry over to other rows.
			setIcon(null);
			if (drop != null) {
				String tooltip = drop.getId();
				String text = "";
				if (mClzz == Drop.class) {
					text = DropFace.Name.render(drop);
					// A drop with a non-blank parent id gets a warning icon and a tooltip naming
					// both ids.
					if (!isEmpty(drop.getParentId())) {
						setIcon(Icons.getSmallWarningIcon());
						tooltip = Messages.getMessage("wf.drop.tooltip.parent",
								tooltip, drop.getParentId());
					}
				} else if (mClzz == DropFace.Files.class) {
					final TextAndTooltip textAndtip =
							DropFace.Files.render(drop);
					text = textAndtip.getText();
					tooltip = textAndtip.getTooltip();
				} else if (mClzz == DropFace.Sizes.class) {
					final TextAndTooltip textAndtip =
							DropFace.Sizes.render(dropFace);
					text = textAndtip.getText();
					tooltip = textAndtip.getTooltip();
				}
				setToolTipText(tooltip);
				setText(text);
			}
			return result;
		}

		@Override
		protected void setValue(final Object pValue) {
			// text is set in getTableCellRendererComponent
		}
	}

	static class DropStateRenderer extends DefaultTableCellRenderer {

		/**
		 * One progress bar ranging from 0 to 100 is shared by every processing cell; its value is
		 * set again before each cell is drawn.
		 */
		private final JProgressBar mProgressBar = new JProgressBar(0, 100);

		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setAlignmentX(0.5f);
		}

		/**
		 * Returns null when the drop has no progress to show, so the caller falls back to the text
		 * label. On a Mac the bar is wrapped in a 3-pixel empty border.
		 */
		Component renderProgress(final Drop pDrop) {
			final Integer progress = DropFace.State.renderProgress(pDrop);
			if (progress == null) {
				return null;
			}
			mProgressBar.setValue(progress);
			return MiscUtils.isMac() ? Borders.wrapWithEmptyBorder(
					mProgressBar, 3) : mProgressBar;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable pTable,
				final Object pValue, final boolean pIsSelected,
				final boolean pHasFocus, final int pRow, final int pColumn) {
			final Component result = super.getTableCellRendererComponent(pTable,
					pValue, pIsSelected, pHasFocus, pRow, pColumn);
			// Only drops in PROCESSING state are drawn as a progress bar; all others use the label
			// whose text setValue fills in.
			if (pTable != null && pValue instanceof Drop
					&& ((Drop) pValue).getState() == DropState.PROCESSING) {
				final Component progress = renderProgress((Drop) pValue);
				if (progress != null) {
					return progress;
				}
			}
			return result;
		}

		@Override
		protected void setValue(final Object pValue) {
			// A Drop shows its state text as both label and tooltip; other values fall back to
			// default string rendering.
			if (pValue instanceof Drop) {
				final String text = DropFace.State.render((Drop) pValue);
				setText(text);
				setToolTipText(text);
			} else {
				super.setValue(pValue);
			}
		}
	}

	private static class DateRenderer extends DefaultTableCellRenderer {

		@Override
		protected void setValue(final Object pValue) {
			// Dates get their text and tooltip from DropFace.Dates; other values fall back to
			// default rendering.
			if (pValue instanceof Date) {
				final TextAndTooltip tat = DropFace.Dates
						.render((Date) pValue);
				setText(tat.getText());
				setToolTipText(tat.getTooltip());
			} else {
				super.setValue(pValue);
			}
		}
	}

	private static class DropComparator implements Comparator<Drop> {

		private final DropColumn mColumn;

		DropComparator(final DropColumn pColumn) {
			mColumn = pColumn;
		}

		@Override
		public int compare(final Drop pO1, final Drop pO2) {
			// The collator follows the default locale, so names and states sort by that locale's
			// rules rather than by raw character codes.
			final Collator col = Collator.getInstance();
			switch (mColumn) {
			case NAME:
				return compares(col, DropFace.Name.render(pO1),
						DropFace.Name.render(pO2));
			case STATE:
				return compares(col, DropFace.State.render(pO1),
						DropFace.State.render(pO2));
			case FILES:
				return DropFace.Files.compare(pO1, pO2);
			// Columns other than NAME, STATE and FILES compare as equal, so this comparator puts
			// no order on them.
			default:
				return 0;
			}
		}

	}

	private static class SizesComparator implements Comparator<DropFace> {

		@Override
		public int compare(final DropFace pO1, final DropFace pO2) {
			// Registered only for the SIZES column; the comparison itself is left to
			// DropFace.Sizes.
			return DropFace.Sizes.compare(pO1, pO2);
		}
	}

	private class CopyIdToClipboard extends AbstractAction {

		CopyIdToClipboard() {
			putValue(Action.NAME, Messages
					.getString("wf.drop.id.copy-to-clipboard"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(
					"wf.drop.id.copy-to-clipboard.tooltip"));
		}

		@Override
		public void actionPerformed(final ActionEvent pE) {
			// Copies only the selected drop's id. With no selection, no drop, no id or no system
			// clipboard, it does nothing.
			final DropFace df = getSelectedDrop();
			final Drop dr = df != null && df.getDrop() != null ? df.getDrop()
					: null;
			if (dr != null && dr.getId() != null) {
				final StringSelection selection = new StringSelection(
						dr.getId());
				final Clipboard clpbrd = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				if (clpbrd != null) {
					// A null owner means no callback when another application takes over the
					// clipboard.
					clpbrd.setContents(selection, null);
				}
			}
		}
	}

	private class RetryAction extends AbstractAction {
		private final Action mWfAction;

		/**
		 * Mirrors the wrapped action: takes its icon when there is one, otherwise its name, so the
		 * menu item shows either an icon or text. It also copies the tooltip, and the rollover
		 * icon when present.
		 */
		RetryAction(final Action pWfAction) {
			mWfAction = pWfAction;
			if (mWfAction.getValue(Action.SMALL_ICON) != null) {
				putValue(Action.SMALL_ICON,
						mWfAction.getValue(Action.SMALL_ICON));
			} else {
				putValue(Action.NAME, mWfAction.getValue(Action.NAME));
			}
			putValue(Action.SHORT_DESCRIPTION,
					mWfAction.getValue(Action.SHORT_DESCRIPTION));
			if (mWfAction.getValue("RolloverIcon") != null) {
				putValue("RolloverIcon",
						mWfAction.getValue("RolloverIcon"));
			}
		}

		@Override
		public void actionPerformed(final ActionEvent pE) {
			// Checks the selection again when run and retries only a drop still in RETRY_STATE. It
			// then hands the shared action a drop event carrying the model's watch folder id and
			// the drop id.
			final DropFace selected = getSelectedDrop();
			if (selected != null) {
				final DropTableModel model = (DropTableModel) getModel();
				final Drop dr = selected.getDrop();
				if (dr != null && dr.getState() == RETRY_STATE) {
					final WfEvents.Drop ev = new WfEvents.Drop(this,
							WfAction.RETRY_DROP, model.getWatchFolderId(),
							dr.getId());
					mWfAction.actionPerformed(ev);
				}
			}
		}
	}

	@Override
	public JToolTip createToolTip() {
		return new MultiLineToolTip(this);
	}
}
