/*
 * Shows peers from a PeerManager table model through a sorting wrapper and translates between view
 * rows and peers. setPeerTableModel installs both models, and it has to run before
 * getSelectedPeers or setSelectedPeers is used. A mouse press on a row that is not selected makes
 * that row the only selection. A left double-click runs the connect action when it is set and
 * enabled.
 */
package calsalor;

import solrafen.frameworks.ui.table.AsTable;
import solrafen.frameworks.ui.table.TableSorter;

import connection.Peer;
import connection.PeerManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ConnTable extends AsTable {

	/**
	 * The unsorted peer model; model wraps it and maps view rows to its indices.
	 */
	private PeerManager.PeerTableModel baseModel;
	private Action connectAction = null;

	private TableSorter model;

	public ConnTable() {
		init();
	}

	public Peer getSelectedPeer() {
		// Returns null until setPeerTableModel has been called.
		if (this.model == null) {
			return null;
		}
		return this.baseModel.getPeer(this.model
				.modelIndex(this.getSelectedRow()));
	}

	@Override
	public Object getValueAt(final int row, final int column) {
		// A read outside the current rows or columns gives null instead of an exception.
		try {
			return super.getValueAt(row, column);
		} catch (final IndexOutOfBoundsException e) {
			return null;
		}
	}

	public Peer[] getSelectedPeers() {
		final int[] rows = getSelectedRows();
		Peer[] peers = new Peer[rows.length];
		int count = 0;
		for (int i = 0; i < rows.length; i++) {
			final Peer p = this.baseModel.getPeer(this.model
					.modelIndex(rows[i]));
			if (p != null) {
				peers[count++] = p;
			}

		}
		// Rows with a null peer are dropped and the array is trimmed. For example, three selected
		// rows with one null peer give a two-element array.
		if (count < rows.length) {
			Peer[] tmp = new Peer[count];
			System.arraycopy(peers, 0, tmp, 0, count);
			peers = tmp;
		}
		return peers;
	}

	public void setSelectedPeers(final Peer[] pPeers) {
		if (pPeers == null) {
			return;
		}
		final int[] idx = new int[pPeers.length];
		for (int i = 0; i < pPeers.length; i++) {
			// Each peer's model index is converted to its row in the sorted view.
			idx[i] = this.model.viewIndex(this.baseModel.getIndex(pPeers[i]));
		}
		this.clearSelection();

		for (int i = 0; i < idx.length; i++) {
			// Only indexes within the row count are selected. Each is added later on the Swing
			// thread, after clearSelection has already run.
			if (idx[i] >= 0 && idx[i] < this.baseModel.getRowCount()) {
				// final copy captured by the Runnable below
				final int x = idx[i];
				javax.swing.SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getSelectionModel().addSelectionInterval(x, x);
					}
				});
			}
		}
	}

	private void handleThisMousePressed(final MouseEvent e) {
		final int row = this.rowAtPoint(e.getPoint());
		if (row != -1) {
			boolean selected = false;
			// A press inside an existing multi-row selection keeps that selection.
			for (final int r : this.getSelectedRows()) {
				if (r == row) {
					selected = true;
				}
			}
			if (!selected) {
				this.setRowSelectionInterval(row, row);
			}
		}
	}

	private void init() {
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					if (connectAction != null && connectAction.isEnabled()) {
						connectAction.actionPerformed(null);
					}
				}
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				handleThisMousePressed(e);
			}
		});
	}

	void setConnectAction(final Action connectAction) {
		this.connectAction = connectAction;
	}

	void setPeerTableModel(
			final PeerManager.PeerTableModel peerTableModel) {
		this.baseModel = peerTableModel;
		this.baseModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent p_e) {
				// Re-sorts after every change to the base model; model is created just below, and
				// this relies on it being set by then.
				model.resort();
			}
		});

		this.model = new TableSorter(this.baseModel, this.getTableHeader());

		this.setModel(this.model);

		// Column widths come from the base model's column definitions, matched by position.
		for (int i = 0; i < this.getColumnCount(); i++) {
			this.getColumnModel().getColumn(i)
					.setPreferredWidth(this.baseModel.getColumns()[i].getWidth());
		}

		// Selects the first row when there is data, which triggers ConnPanel's selection listener.
		if (this.model.getRowCount() > 0) {
			this.setRowSelectionInterval(0, 0);
		}

	}
}
