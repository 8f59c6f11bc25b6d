/*
 * Shows the peer connection table below a connect button and carries out connecting to, exporting,
 * importing and deleting the peers listed in it. Actions come from the application action map.
 * Each table selection change runs handleConnTableValueChanged, which enables or disables the
 * connect, export, delete and new-hot-folder actions. connectToSelectedPeer starts a Connector and
 * records its peer in mConnectorPeer. SetConnectedPeerListener clears that record on the Swing
 * thread when the connection is cancelled, fails or disconnects. setPeerManager has to run before
 * connect, export, import or delete, since each of them passes or calls mPeerManager.
 */
package calsalor;

import solrafen.frameworks.ui.view.ViewUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import connection.CxnUtils;
import connection.Peer;
import connection.PeerConnectorListener;
import connection.PeerManager;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationActionMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.Connector;
import remote.IConnector;
import remote.IRemoteHost;
import remote.RemoteHost;

import resources.Environment;

/**
 * Uses FormLayout to display ConnTable and connect button.
 */
public class ConnPanel extends JPanel {

	/**
	 * 'Dumb' listener
	 */

	private class SetConnectedPeerListener implements IConnector.ConnectorListener {

		/**
		 * Connector this listener is registered on, so finished can unregister it.
		 */
		private final Connector mConnector;
		/**
		 * Peer the connection was started for; finished reselects it when the table has no
		 * selection.
		 */
		private final Peer mPeer;

		/**
		 * Rejects a null peer or connector, so finished never dereferences null when it reselects
		 * the peer or removes itself.
		 */
		SetConnectedPeerListener(final Connector pConnector, final Peer pPeer) {
			// Ensure arguments:
			if (pPeer == null)
				throw new IllegalArgumentException("Null Peer not allowed.");
			if (pConnector == null)
				throw new IllegalArgumentException("Null PeerConnector not allowed.");
			// Save arguments to fields:
			mConnector = pConnector;
			mPeer = pPeer;
		}

		// --- ConnectorListener INTERFACE ------------------------------------

		@Override
		public void connectionCanceled(IConnector.ConnectorEvent e) {
			// Cancel, disconnect and failure all end the attempt the same way, while the starting,
			// login and established events change nothing.
			finished();
		}

		@Override
		public void connectionDisconnected(IConnector.ConnectorEvent e) {
			finished();
		}

		@Override
		public void connectionEstablished(IConnector.ConnectorEvent pE) {
			// Do nothing
		}

		@Override
		public void connectionFailed(IConnector.ConnectorEvent e) {
			finished();
		}

		@Override
		public void connectionLogin(IRemoteHost.LoginEvent pE) {
			// Do nothing
		}

		@Override
		public void connectionStarting(IConnector.ConnectorEvent pE) {
			// Do nothing
		}

		// --- PRIVATE METHODS ------------------------------------------------

		private void finished() {
			// ----- Move our anonymous thread block to Swing handler:
			final Runnable r = new Runnable() {
				// Runs on the event dispatch thread, so the table selection and the action states
				// are only changed there.
				@Override
				public void run() {
					// If the current selection is empty, set it to the connector peer:
					if (getSelectedPeer() == null) {
						// getConnectorPeer(false) returns mConnectorPeer with no fallback, so this
						// reselects the peer of the connection that just ended.
						mConnTable.setSelectedPeers(new Peer[] { getConnectorPeer(false) });
					}
					// After we call setSelectedPeers, the current selection
					// is 'connectorPeer':
					setConnectorPeer(null);
				}
			};

			// Runs the update at once when already on the Swing thread; otherwise it is queued, so
			// the listener removal below may happen before the update runs.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeLater(r);
			}
			// ----- end of anonymous thread block.

			/* Remove this listener from @mConnector */
			mConnector.removeConnectorListener(this);
		}
	}

	/**
	 * Used by exportConnections and importConnections when they log and show an error.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnPanel.class);
	private ApplicationActionMap mActionMap;
	private JButton mConnectButton;
	/**
	 * Peer of the connection now being set up or open, or null. connectToSelectedPeer sets it and
	 * SetConnectedPeerListener clears it.
	 */
	private volatile Peer mConnectorPeer;
	private ConnTable mConnTable;
	private Action mDeleteAction;
	/**
	 * Directory of the last imported or exported file, which the next file dialog starts in; it is
	 * null until a file has been picked.
	 */
	private File mLastDirectory;
	/**
	 * Stays null until setPeerManager is called.
	 */
	private PeerManager mPeerManager = null;
	private ConnPopupMenu mPopupMenu;

	public ConnPanel() {
		init();
	}

	public void addListSelectionListener(final ListSelectionListener l) {
		mConnTable.getSelectionModel().addListSelectionListener(l);
	}

	/**
	 * If enabled, connect to the peer that is selected in the table.
	 */
	@org.jdesktop.application.Action
	public void connectToSelectedPeer() {
		// Gives keyboard focus back to the table before any dialog can appear.
		mConnTable.requestFocusInWindow();

		final Peer peer = getSelectedPeer();
		if (peer == null)
			return;

		// A peer that cannot be browsed gets an error dialog and no connection attempt.
		if (!peer.canConnectForBrowse()) {
			JOptionPane.showMessageDialog(getTopLevelAncestor(),
					Messages.getString("ConnPanel.remote-host.unknown.error"),
					Messages.getString("ConnPanel.error.dialog.title"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// A null remote host ends the action without any dialog.
		final RemoteHost remoteHost = CxnUtils.createRemoteHost(peer, false);
		if (null == remoteHost) {
			return;
		}
		// The peer's effective target directory is checked before connecting; any exception has
		// its message shown and stops the connection.
		try {
			remoteHost
					.validateBrowsePath(peer.getStorage().getEffectiveTgtDir());
		} catch (final Exception e) {
			JOptionPane.showMessageDialog(getTopLevelAncestor(),
					e.getLocalizedMessage(),
					Messages.getString("ConnPanel.error.dialog.title"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Open connector:
		final Connector connector = new Connector(remoteHost);
		connector.setOwner(ConnPanel.class.toString());

		// Add internal listener for current peer
		connector.addConnectorListener(new SetConnectedPeerListener(connector, peer));
		// Both listeners are added before start is called, so they are already in place for the
		// connector's first events.
		connector.addConnectorListener(new PeerConnectorListener(connector, peer, mPeerManager));

		// Set current connection peer:
		setConnectorPeer(peer);

		// and proceed with Connector:
		connector.start();
	}

	/**
	 * If enabled, exports the selected peer(s) to a user-specified file
	 */
	@org.jdesktop.application.Action
	public void exportConnections() {
		final Peer[] peers = mConnTable.getSelectedPeers();
		// A null or empty selection exports nothing and shows nothing.
		if (peers == null || peers.length == 0) {
			return;
		}

		final Container parent = getTopLevelAncestor();

		// check for dependencies;
		// if templates or keys are used, display explanation warning
		StringBuilder depends = new StringBuilder();
		// A shared peer aborts the whole export after one error dialog when the connection
		// configuration is not writable. Otherwise each key-pair or mail-template reference adds
		// one indented line to a single warning.
		for (Peer p : peers) {
			if (!Environment.isConnWritable() && p.isShared()) {
				JOptionPane.showMessageDialog(
						parent,
						Messages.getMessage("ConnPanel.export.ssh-key.shared.error",
								p.getDisplayName()),
						Messages.getString("ConnPanel.export.ssh-key.shared.error.title"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (p.isPublicKeyAuth() && p.getKeyPair() != null) {
				depends.append("  ").append(
						Messages.getMessage("ConnPanel.export.ssh-key.warning",
								p.getDisplayName(), p.getKeyPair()
										.getPrivateKeyFile()
										.getAbsolutePath()))
						.append("\n");
			}

			if (p.isMailEnabled() && p.getMailTemplate() != null) {
				depends.append("  ").append(
						Messages.getMessage("ConnPanel.export.mail-template.warning",
								p.getDisplayName(), p.getMailTemplate()
										.getName()))
						.append("\n");
			}
		}

		// The dependency warning is informational only, and export goes on after it is closed.
		if (depends.length() > 0) {
			JOptionPane.showMessageDialog(
					parent,
					Messages.getMessage("ConnPanel.export.dependencies.warning",
							depends, Messages
									.getString("ConnPanel.export.dependencies.warning2")),
					Messages.getString("ConnPanel.export.dependencies.warning.title"),
					JOptionPane.INFORMATION_MESSAGE);
		}

		// now ask user for target filename...
		final ImportExportConnections exportConn = new ImportExportConnections(
				false, parent, this.mLastDirectory);
		// A cancelled file dialog ends the export.
		if (!exportConn.showDialog()) {
			return;
		}

		// ok file selected
		final File destFile = exportConn.getFile();
		// The destination's folder becomes the start directory for the next import or export
		// dialog.
		this.mLastDirectory = destFile.getParentFile();

		try {
			// Any exception is logged and shown together with the destination path.
			mPeerManager.exportPeers(peers, exportConn.getKeychainFactory(),
					destFile);
		} catch (final Exception e) {
			ViewUtils
					.logAndShowError(
							LOGGER,
							parent,
							Messages.getMessage("ConnPanel.export.error",
									destFile.getAbsolutePath(),
									e.getLocalizedMessage()));
		}
	}

	/**
	 * With no connection peer and pFallbackToSelected true, the selected peer is returned. For
	 * example, with no connection and peer A selected, false gives null and true gives A.
	 */
	public Peer getConnectorPeer(final boolean pFallbackToSelected) {
		return mConnectorPeer == null && pFallbackToSelected ? getSelectedPeer() : mConnectorPeer;
	}

	public Peer getSelectedPeer() {
		return mConnTable.getSelectedPeer();
	}

	public Peer[] getSelectedPeers() {
		return mConnTable.getSelectedPeers();
	}

	private void handleConnTableValueChanged(final ListSelectionEvent e) {
		// Handles a null event (the call from init) or the last event of a selection change, and
		// skips the intermediate adjusting events.
		if (e == null || !e.getValueIsAdjusting()) {
			boolean hasSelected = mConnTable.getRowCount() > 0
					&& mConnTable.getSelectedRow() >= 0;

			boolean canConnect = false;
			// Connect needs exactly one selected row whose peer can be browsed. With two rows
			// selected, connect is disabled while export stays enabled.
			if (hasSelected && mConnTable.getSelectedRows().length == 1) {
				canConnect = mConnTable.getSelectedPeer()
						.canConnectForBrowse();
			}

			mActionMap.get("connectToSelectedPeer").setEnabled(canConnect);
			mActionMap.get("exportConnections").setEnabled(hasSelected);

			Peer[] selectedPeers = null;
			// Delete needs a non-empty selected peer array, and none of those peers may be shared
			// while the UI configuration is not writable.
			if (hasSelected) {
				selectedPeers = mConnTable.getSelectedPeers();
				if (selectedPeers.length != 0) {
					for (final Peer p : selectedPeers) {
						if (p.isShared() && !Environment.isUiConfWritable()) {
							hasSelected = false;
							break;
						}
					}
				} else {
					hasSelected = false;
				}
			}

			mDeleteAction.setEnabled(hasSelected);
			// The new-hot-folder action can fall back to the selected peer, so it has to be
			// refreshed on every selection change.
			updateNewHotFolderAction();
		}
	}

	void updateNewHotFolderAction() {
		// Enabled only when hot folders are on, their configuration is writable, and there is a
		// connection peer or else a selected peer.
		final boolean enableHf = Environment.isHotFoldersEnabled() &&
				Environment.isHotFolderConfWritable() &&
				getConnectorPeer(true) != null;
		mActionMap.get("newHotFolder").setEnabled(enableHf);
	}

	@org.jdesktop.application.Action
	public void importConnections() {
		// if there are already entries, select first
		if (mConnTable.getModel().getRowCount() > 0) {
			// Selects the first existing row before the import dialog opens.
			mConnTable.getSelectionModel().setSelectionInterval(0, 0);
		}

		final Container parent = getTopLevelAncestor();

		final ImportExportConnections importConn = new ImportExportConnections(
				true, parent, this.mLastDirectory);
		if (!importConn.showDialog()) {
			return;
		}

		// ok file selected
		final File sourceFile = importConn.getFile();
		this.mLastDirectory = sourceFile.getParentFile();

		try {
			// importPeers returns warning text or null. The warning is shown only after relinking
			// succeeds, and any exception from import or linking is logged and shown instead.
			String warn = mPeerManager.importPeers(sourceFile,
					importConn.getKeychainFactory());

			// ensure all links to templates and keys are correct:
			mPeerManager.linkTemplates(Context.getTemplateList());
			mPeerManager.linkKeyPairs(Context.getKeyPairList());

			if (warn != null) {
				JOptionPane.showMessageDialog(parent, warn,
						Messages.getString("ConnPanel.import.result.warning"),
						JOptionPane.WARNING_MESSAGE);
			}
		} catch (final Exception e) {
			ViewUtils.logAndShowError(LOGGER, parent, e.getLocalizedMessage(), e);
		}
	}

	private void init() {
		// The action map has to exist before initGUI, which hands the connect action to the
		// button.
		mActionMap = Application.getInstance().getContext().getActionMap(this);
		initGUI();

		mConnTable.setConnectAction(mActionMap.get("connectToSelectedPeer"));

		// Deletes every selected peer through the peer manager, so it needs setPeerManager to have
		// run.
		mDeleteAction = new CalsalorAction(ConnPanel.class, "delete") {
			@Override
			public void actionPerformed(final ActionEvent pE) {
				Helpers.deletePeers(getTopLevelAncestor(), mPeerManager, mConnTable.getSelectedPeers());
			}
		};
		mPopupMenu = new ConnPopupMenu();
		mPopupMenu.connectMenuItem.setAction(mActionMap
				.get("connectToSelectedPeer"));
		mPopupMenu.connectMenuItem.setIcon(null);
		mPopupMenu.editMenuItem.setAction(mActionMap
				.get("showConnectionsDialog"));
		mPopupMenu.editMenuItem.setText(Messages
				.getString("ConnPanel.edit.menu"));
		// Export and import copy their name and tooltip from the popup items before being set on
		// them, so that setAction gives the items that text.
		final Action exportAction = mActionMap.get("exportConnections");
		exportAction.putValue(Action.NAME,
				mPopupMenu.exportMenuItem.getText());
		exportAction.putValue(Action.SHORT_DESCRIPTION,
				mPopupMenu.exportMenuItem.getToolTipText());
		mPopupMenu.exportMenuItem.setAction(exportAction);
		final Action importAction = mActionMap.get("importConnections");
		importAction.putValue(Action.NAME,
				mPopupMenu.importMenuItem.getText());
		importAction.putValue(Action.SHORT_DESCRIPTION,
				mPopupMenu.importMenuItem.getToolTipText());
		mPopupMenu.importMenuItem.setAction(importAction);

		mPopupMenu.editMenuItem.setIcon(null);
		mPopupMenu.deleteMenuItem.setAction(mDeleteAction);
		// The popup opens on the table, whose mouse handler first selects the row that was
		// pressed.
		mConnTable.setComponentPopupMenu(mPopupMenu);

		// No peer model is set yet at this point, so connect, export and delete start disabled.
		handleConnTableValueChanged(null);
	}

	private void initGUI() {
		// One growing column, with rows for the button, a related gap, and the growing table.
		setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec
				.decode("default:grow(1.0)") },
				new RowSpec[] { FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						RowSpec.decode("default:grow(1.0)") }));

		mConnectButton = new JButton();
		mConnectButton.putClientProperty("JButton.buttonType", "textured");
		mConnectButton.setAction(mActionMap.get("connectToSelectedPeer"));

		// The preferred size is taken from a separate button labelled with the disconnect text, so
		// the connect button reserves room for that text.
		mConnectButton.setPreferredSize((new JButton(Messages.getString("ConnPanel.disconnect.button"))).getPreferredSize());

		this.add(mConnectButton, new CellConstraints(1, 1,
				CellConstraints.RIGHT, CellConstraints.DEFAULT));
		final JScrollPane scrollPane = new JScrollPane();
		this.add(scrollPane, new CellConstraints("1, 3, 1, 1, fill, fill"));
		mConnTable = new ConnTable();
		// Every selection change in the table updates the enabled state of the actions.
		mConnTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(final ListSelectionEvent e) {
						handleConnTableValueChanged(e);
					}
				});
		scrollPane.setViewportView(mConnTable);
	}

	public void removeListSelectionListener(final ListSelectionListener l) {
		mConnTable.getSelectionModel().removeListSelectionListener(l);
	}

	private void setConnectorPeer(final Peer pPeer) {
		mConnectorPeer = pPeer;
		// The new-hot-folder action depends on the connection peer, so it is refreshed whenever
		// that peer changes.
		updateNewHotFolderAction();
	}

	public void setPeerManager(final PeerManager peerManager) {
		this.mPeerManager = peerManager;
		// Installing the model may select row 0; afterwards connect is enabled only from whether
		// any row is selected.
		this.mConnTable.setPeerTableModel(mPeerManager.getTableModel());

		mActionMap.get("connectToSelectedPeer").setEnabled(
				mConnTable.getSelectedRow() >= 0);
	}

	public void setSelectedPeers(final Peer[] pPeers) {
		mConnTable.setSelectedPeers(pPeers);
	}
}
