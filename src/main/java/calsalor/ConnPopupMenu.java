/*
 * Builds the connection table's right-click menu in groups: connect, then advanced download and
 * the optional new hot folder, then export and import, then edit and delete. The connect, export,
 * import, edit and delete items are created with text only and get their actions in
 * ConnPanel.init. The download and hot-folder items take actions from the application action map
 * straight away.
 */
package calsalor;

import javax.swing.ActionMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jdesktop.application.Application;

import resources.Environment;

/**
 * Popup menu for connection table
 */
public class ConnPopupMenu extends JPopupMenu {
	/** Serial UID. */
	private static final long serialVersionUID = -8522872759664829666L;

	/**
	 * Package-visible so ConnPanel can attach actions to these items.
	 */
	JMenuItem connectMenuItem;
	JMenuItem deleteMenuItem;
	JMenuItem editMenuItem;
	JMenuItem exportMenuItem;
	JMenuItem importMenuItem;
	JMenuItem downloadMenuItem;
	JMenuItem hotFolderMenuItem;

	public ConnPopupMenu() {

		final ActionMap actionMap = Application.getInstance()
				.getContext().getActionMap(this);

		// connect
		connectMenuItem = new JMenuItem(
				Messages.getString("ConnPopupMenu.connect.menu"));
		this.add(connectMenuItem);
		this.addSeparator();

		// advanced transfers
		downloadMenuItem = new JMenuItem(actionMap.get("advXferLeft"));
		this.add(downloadMenuItem);

		// hotfolders
		if (Environment.isHotFoldersEnabled()) {
			// Only created when hot folders are enabled, so hotFolderMenuItem otherwise stays
			// null.
			hotFolderMenuItem = new JMenuItem(actionMap.get("newHotFolder"));
			this.add(hotFolderMenuItem);
		}

		this.addSeparator();
		// export
		exportMenuItem = new JMenuItem(
				Messages.getString("ConnPopupMenu.export-connection.menu"));
		exportMenuItem
				.setToolTipText(Messages.getString("ConnPopupMenu.export-connection.tooltip"));
		this.add(exportMenuItem);
		// import
		importMenuItem = new JMenuItem(
				Messages.getString("ConnPopupMenu.import-connection.menu"));
		importMenuItem
				.setToolTipText(Messages.getString("ConnPopupMenu.import-connection.tooltip"));
		this.add(importMenuItem);

		this.addSeparator();

		// edit
		editMenuItem = new JMenuItem(
				Messages.getString("ConnPopupMenu.edit-dialog.menu"));
		this.add(editMenuItem);

		// delete
		deleteMenuItem = new JMenuItem(
				Messages.getString("ConnPopupMenu.delete.menu"));
		this.add(deleteMenuItem);
	}
}
