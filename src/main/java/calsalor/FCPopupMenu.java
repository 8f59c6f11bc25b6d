/*
 * Builds the file browser's context menu: a New submenu, transfer and decrypt entries, a View
 * submenu with two exclusive radio items, refresh, clipboard, delete and rename, and properties,
 * in groups split by separators. Only the decrypt item is bound to an action here, taken by name
 * from the application's action map for this menu. Most other items are created without text and
 * exposed as package fields for callers to configure.
 */
package calsalor;

import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.jdesktop.application.Application;

import resources.Environment;

class FCPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -4959022320412901893L;
	JMenuItem copyMenuItem;
	JMenuItem cutMenuItem;
	JMenuItem decryptMenuItem;
	JMenuItem deleteMenuItem;
	JRadioButtonMenuItem detailsViewMenuItem;
	JRadioButtonMenuItem listViewMenuItem;
	JMenuItem newFolderMenuItem;
	JMenuItem newHotFolderMenuItem;
	JMenu newMenu;
	JMenuItem pasteMenuItem;
	JMenuItem propertiesMenuItem;
	JMenuItem renameMenuItem;
	JMenuItem rescanMenuItem;
	JMenu viewMenu;
	JMenuItem xferMenuItem;

	FCPopupMenu() {
		// The action map is looked up for this object, so "decryptSelectedFiles" must name an
		// action there; a missing name makes get return null.
		ActionMap actionMap = Application.getInstance().getContext().getActionMap(this);

		newMenu = new JMenu(Messages.getString("FCPopupMenu.new.menu")); //$NON-NLS-1$
		add(newMenu);

		newFolderMenuItem = new JMenuItem();
		newMenu.add(newFolderMenuItem);

		newHotFolderMenuItem = new JMenuItem();
		// The item is always created, so the field is non-null even when hot folders are disabled
		// and it is not shown.
		if (Environment.isHotFoldersEnabled()) {
			newMenu.add(newHotFolderMenuItem);
		}

		xferMenuItem = new JMenuItem();
		add(xferMenuItem);

		decryptMenuItem = new JMenuItem(actionMap.get("decryptSelectedFiles")); //$NON-NLS-1$
		add(decryptMenuItem);

		addSeparator();

		viewMenu = new JMenu(Messages.getString("FCPopupMenu.view.menu")); //$NON-NLS-1$
		add(viewMenu);

		// Groups the list and details items so that selecting one deselects the other; neither is
		// selected initially.
		ButtonGroup buttonGroup = new ButtonGroup();

		listViewMenuItem = new JRadioButtonMenuItem(Messages.getString("FCPopupMenu.list.radio-menu")); //$NON-NLS-1$
		buttonGroup.add(listViewMenuItem);
		viewMenu.add(listViewMenuItem);

		detailsViewMenuItem = new JRadioButtonMenuItem(Messages.getString("FCPopupMenu.details.radio-menu")); //$NON-NLS-1$
		buttonGroup.add(detailsViewMenuItem);
		viewMenu.add(detailsViewMenuItem);

		rescanMenuItem = new JMenuItem(Messages.getString("FCPopupMenu.refresh.menu")); //$NON-NLS-1$
		add(rescanMenuItem);

		addSeparator();

		cutMenuItem = new JMenuItem();
		add(cutMenuItem);

		copyMenuItem = new JMenuItem();
		add(copyMenuItem);

		pasteMenuItem = new JMenuItem();
		add(pasteMenuItem);

		addSeparator();

		deleteMenuItem = new JMenuItem();
		add(deleteMenuItem);

		renameMenuItem = new JMenuItem();
		add(renameMenuItem);
		addSeparator();

		propertiesMenuItem = new JMenuItem(Messages.getString("FCPopupMenu.properties.menu")); //$NON-NLS-1$
		add(propertiesMenuItem);
	}
}
