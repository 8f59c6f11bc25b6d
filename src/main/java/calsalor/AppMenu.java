/*
 * Builds the application's menu bar from a fixed set of keyed Swing entries. The constructor first
 * creates one component for every enum key and stores it in a map, then attaches those components
 * to the bar and to their parent menus in display order. Some entries are left unattached
 * depending on the platform and on the hot-folder setting. Actions come from the supplied
 * ActionMap, from Context's class-keyed action map, or later from the public setters and
 * handleChooserChanged, which rebinds file, edit and view entries to the currently active chooser.
 */
package calsalor;

import solrafen.frameworks.util.MiscUtils;

import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import keys.KeyPairListDialogAction;

import resources.Environment;

class AppMenu extends JMenuBar {
	/**
	 * Keys for every menu and item; whether a key becomes a JMenu, a plain item or a radio item is
	 * decided only in createMenuItems, and only JMenu keys may be used as parents or given
	 * separators.
	 */
	public enum MenuItem {
		FILE, FILE_NEW, FILE_NEW_FOLDER, FILE_NEW_HOTFOLDER, FILE_TRANSFER, FILE_DECRYPT, FILE_DELETE, FILE_RENAME, FILE_PROPERTIES, FILE_EXIT, EDIT, EDIT_CUT, EDIT_COPY, EDIT_PASTE, VIEW, VIEW_LIST, VIEW_DETAILS, VIEW_REFRESH, TOOLS, TOOLS_VIEWLOG, TOOLS_OPENLOGFOLDER, TOOLS_MANAGEKEYS, TOOLS_LICENSE, TOOLS_ATS_KEYS, TOOLS_MAILTEMPLATES, TOOLS_PREFERENCES, TOOLS_GLOBALPREFERENCES, HELP, HELP_MANUAL, HELP_TROUBLESHOOT, HELP_ABOUT
	}

	/**
	 * Holds exactly one component per enum key once createMenuItems has run, including entries
	 * that addMenuItems never attaches, so later lookups by key do not return null.
	 */
	private HashMap<MenuItem, JMenuItem> mMenuHashMap = new HashMap<MenuItem, JMenuItem>();

	AppMenu(ActionMap pActionMap) {
		super();

		// Must run before addMenuItems, because the add helpers look every key up in the map and
		// would pass null components otherwise.
		createMenuItems(pActionMap);

		addMenuItems();
	}

	private void add(MenuItem pMenuItem) {
		// The looked-up value is typed JMenuItem, so this resolves to Container.add(Component)
		// rather than JMenuBar.add(JMenu).
		add(mMenuHashMap.get(pMenuItem));
	}

	private void add(MenuItem pChildMenuItem, MenuItem pParentMenuItem) {
		// Places the child component inside the parent's container; the parent is expected to be a
		// JMenu created by createJMenu.
		mMenuHashMap.get(pParentMenuItem).add(mMenuHashMap.get(pChildMenuItem));
	}

	private void addMenuItems() {
		add(MenuItem.FILE);

		// With hot folders enabled, File gets a New submenu holding both folder items; otherwise
		// New Folder sits directly under File, and FILE_NEW and FILE_NEW_HOTFOLDER stay
		// unattached.
		if (Environment.isHotFoldersEnabled()) {
			add(MenuItem.FILE_NEW, MenuItem.FILE);
			add(MenuItem.FILE_NEW_FOLDER, MenuItem.FILE_NEW);
			add(MenuItem.FILE_NEW_HOTFOLDER, MenuItem.FILE_NEW);
		}
		else {
			add(MenuItem.FILE_NEW_FOLDER, MenuItem.FILE);
		}

		add(MenuItem.FILE_TRANSFER, MenuItem.FILE);
		add(MenuItem.FILE_DECRYPT, MenuItem.FILE);
		addSeparator(MenuItem.FILE);
		add(MenuItem.FILE_DELETE, MenuItem.FILE);
		add(MenuItem.FILE_RENAME, MenuItem.FILE);
		addSeparator(MenuItem.FILE);
		add(MenuItem.FILE_PROPERTIES, MenuItem.FILE);
		// On Mac the separator and Exit are skipped, but FILE_EXIT still exists in the map, so
		// addExitListener works on an item that is not shown.
		if (!MiscUtils.isMac()) {
			addSeparator(MenuItem.FILE);
			add(MenuItem.FILE_EXIT, MenuItem.FILE);
		}

		add(MenuItem.EDIT);
		add(MenuItem.EDIT_CUT, MenuItem.EDIT);
		add(MenuItem.EDIT_COPY, MenuItem.EDIT);
		add(MenuItem.EDIT_PASTE, MenuItem.EDIT);

		add(MenuItem.VIEW);
		add(MenuItem.VIEW_LIST, MenuItem.VIEW);
		add(MenuItem.VIEW_DETAILS, MenuItem.VIEW);
		add(MenuItem.VIEW_REFRESH, MenuItem.VIEW);

		// Create a group for the list and details view
		ButtonGroup buttonGroup = new ButtonGroup();
		// The group is built over the radio items as created here; handleChooserChanged later
		// swaps in the chooser's own button models.
		buttonGroup.add(getMenuItem(MenuItem.VIEW_LIST));
		buttonGroup.add(getMenuItem(MenuItem.VIEW_DETAILS));

		add(MenuItem.TOOLS);
		add(MenuItem.TOOLS_VIEWLOG, MenuItem.TOOLS);
		if (!MiscUtils.isLinux()) {	// This menu item is not shown on Linux
			add(MenuItem.TOOLS_OPENLOGFOLDER, MenuItem.TOOLS);
		}
		addSeparator(MenuItem.TOOLS);
		add(MenuItem.TOOLS_MANAGEKEYS, MenuItem.TOOLS);
		add(MenuItem.TOOLS_ATS_KEYS, MenuItem.TOOLS);
		add(MenuItem.TOOLS_LICENSE, MenuItem.TOOLS);
		add(MenuItem.TOOLS_MAILTEMPLATES, MenuItem.TOOLS);
		addSeparator(MenuItem.TOOLS);
		add(MenuItem.TOOLS_PREFERENCES, MenuItem.TOOLS);
		add(MenuItem.TOOLS_GLOBALPREFERENCES, MenuItem.TOOLS);

		add(MenuItem.HELP);
		add(MenuItem.HELP_MANUAL, MenuItem.HELP);
		add(MenuItem.HELP_TROUBLESHOOT, MenuItem.HELP);
		if (!MiscUtils.isMac()) {
			addSeparator(MenuItem.HELP);
			add(MenuItem.HELP_ABOUT, MenuItem.HELP);
		}
	}

	private void addSeparator(MenuItem pMenuItem) {
		((JMenu) mMenuHashMap.get(pMenuItem)).addSeparator();
	}

	private void createMenuItems(ActionMap pActionMap) {
		// Entries created with null text take their label from their Action. Entries with neither
		// text nor action, such as FILE_TRANSFER, stay blank and inert until handleChooserChanged
		// or a setter binds one.
		createJMenu(MenuItem.FILE, Messages.getString("AppMenu.file.menu"));
		createJMenu(MenuItem.FILE_NEW, Messages.getString("AppMenu.new.menu"));
		createJMenuItem(MenuItem.FILE_NEW_FOLDER, Messages.getString("newFolder.Action.text"), null);
		createJMenuItem(MenuItem.FILE_NEW_HOTFOLDER, null, pActionMap.get("newHotFolder"));
		createJMenuItem(MenuItem.FILE_TRANSFER, null, null);
		createJMenuItem(MenuItem.FILE_DECRYPT, null, pActionMap.get("decryptSelectedFiles"));
		createJMenuItem(MenuItem.FILE_DELETE, Messages.getString("AppMenu.delete.menu"), null);
		createJMenuItem(MenuItem.FILE_RENAME, Messages.getString("AppMenu.rename.menu"), null);
		createJMenuItem(MenuItem.FILE_PROPERTIES, Messages.getString("AppMenu.properties.menu"), null);
		createJMenuItem(MenuItem.FILE_EXIT, Messages.getString("AppMenu.exit.menu"), null);

		createJMenu(MenuItem.EDIT, Messages.getString("AppMenu.edit.menu"));
		createJMenuItem(MenuItem.EDIT_CUT, Messages.getString("AppMenu.cut.menu"), null);
		createJMenuItem(MenuItem.EDIT_COPY, Messages.getString("AppMenu.copy.menu"), null);
		createJMenuItem(MenuItem.EDIT_PASTE, Messages.getString("AppMenu.paste.menu"), null);

		createJMenu(MenuItem.VIEW, Messages.getString("AppMenu.view.menu"));
		createJRadioButtonMenuItem(MenuItem.VIEW_LIST, Messages.getString("AppMenu.list.menu"));
		createJRadioButtonMenuItem(MenuItem.VIEW_DETAILS, Messages.getString("AppMenu.details.menu"));
		createJMenuItem(MenuItem.VIEW_REFRESH, Messages.getString("AppMenu.refresh.menu"), null);

		createJMenu(MenuItem.TOOLS, Messages.getString("AppMenu.tools.menu"));
		createJMenuItem(MenuItem.TOOLS_VIEWLOG, Messages.getString("AppMenu.view-logs.menu"), null);
		createJMenuItem(MenuItem.TOOLS_OPENLOGFOLDER, null, pActionMap.get("openLogsFolder"));
		createJMenuItem(MenuItem.TOOLS_MANAGEKEYS, Messages.getString("AppMenu.public-keys.menu"),
				Context.getActionMap().get(KeyPairListDialogAction.class));
		createJMenuItem(MenuItem.TOOLS_ATS_KEYS, null, pActionMap.get("showAtsAccessKeyDialog"));
		createJMenuItem(MenuItem.TOOLS_LICENSE, null, pActionMap.get("showLicenseDialog"));
		createJMenuItem(MenuItem.TOOLS_MAILTEMPLATES, null,
				pActionMap.get("showMailTemplatesDialog"));
		createJMenuItem(MenuItem.TOOLS_PREFERENCES, null,
				Context.getActionMap().get(Context.ShowPrefDialogAction.class));
		createJMenuItem(MenuItem.TOOLS_GLOBALPREFERENCES, null,
				Context.getActionMap().get(Context.ShowAdminPrefDialogAction.class));

		createJMenu(MenuItem.HELP, Messages.getString("AppMenu.help.menu"));
		createJMenuItem(MenuItem.HELP_MANUAL, Messages.getString("AppMenu.manual.menu"), null);
		createJMenuItem(MenuItem.HELP_TROUBLESHOOT, Messages.getString("AppMenu.troubleshoot.menu"), null);
		createJMenuItem(MenuItem.HELP_ABOUT, null, pActionMap.get("showAboutDialog"));
	}

	// Creates a new JMenu and puts it into the mMenuHashMap
	private void createJMenu(MenuItem pmenuItem, String pMenuName) {
		JMenu menu = new JMenu(pMenuName);
		mMenuHashMap.put(pmenuItem, menu);
	}

	private void createJMenuItem(MenuItem pmenuItem, String pMenuName, Action pAction) {
		// When an action is given, setAction replaces the constructor text with the action's own
		// name and properties.
		JMenuItem menu = new JMenuItem(pMenuName);
		if (pAction != null) {
			menu.setAction(pAction);
		}
		mMenuHashMap.put(pmenuItem, menu);
	}

	private void createJRadioButtonMenuItem(MenuItem pmenuItem, String pMenuName) {
		// Created without an action; selection state comes from the model that
		// handleChooserChanged installs.
		JRadioButtonMenuItem radioButton = new JRadioButtonMenuItem(pMenuName);
		mMenuHashMap.put(pmenuItem, radioButton);
	}

	private JMenuItem getMenuItem(MenuItem pMenuItem) {
		return mMenuHashMap.get(pMenuItem);
	}

	// Binds the menu items to the actions of the given chooser
	public void handleChooserChanged(final ScpFileChooser pChooser, Action transferAction) {
		getMenuItem(MenuItem.EDIT_CUT).setAction(pChooser.getCutAction());
		getMenuItem(MenuItem.EDIT_COPY).setAction(pChooser.getCopyAction());
		// Decrypt is shown only while the chooser is local and hidden for a remote chooser.
		getMenuItem(MenuItem.FILE_DECRYPT).setVisible(!pChooser.isRemote());
		getMenuItem(MenuItem.FILE_DELETE).setAction(pChooser.getDeleteAction());
		// Sharing the chooser's button models keeps the menu's list and details selection in step
		// with the chooser's own view toggles.
		getMenuItem(MenuItem.VIEW_DETAILS).setModel(pChooser.getDetailsViewButtonModel());
		getMenuItem(MenuItem.VIEW_LIST).setModel(pChooser.getListViewButtonModel());
		getMenuItem(MenuItem.FILE_NEW_FOLDER).setAction(pChooser.getNewFolderAction());
		// Must follow setAction on the line above, because setAction overwrites the label with the
		// action's name; resetting it restores the fixed New Folder text.
		getMenuItem(MenuItem.FILE_NEW_FOLDER).setText(Messages.getString("newFolder.Action.text"));

		getMenuItem(MenuItem.EDIT_PASTE).setAction(pChooser.getPasteAction());
		getMenuItem(MenuItem.FILE_PROPERTIES).setAction(pChooser.getPropertiesAction());
		getMenuItem(MenuItem.VIEW_REFRESH).setAction(pChooser.getRescanAction());
		getMenuItem(MenuItem.FILE_RENAME).setAction(pChooser.getRenameAction());
		// The transfer item has no action of its own, so its label and behaviour come entirely
		// from the caller's transferAction.
		getMenuItem(MenuItem.FILE_TRANSFER).setAction(transferAction);
	}

	public void addExitListener(ActionListener pActionListener) {
		// A listener is used here because FILE_EXIT is created without an action.
		getMenuItem(MenuItem.FILE_EXIT).addActionListener(pActionListener);
	}

	public void setViewLogAction(Action pViewLogAction) {
		getMenuItem(MenuItem.TOOLS_VIEWLOG).setAction(pViewLogAction);
	}

	public void setHelpManualAction(Action pManualAction) {
		getMenuItem(MenuItem.HELP_MANUAL).setAction(pManualAction);
	}

	public void setHelpTroubleshootAction(Action pTroubleshootAction) {
		getMenuItem(MenuItem.HELP_TROUBLESHOOT).setAction(pTroubleshootAction);
	}

	public void setClient(boolean visible) {
		// Only the Troubleshoot entry under Help is affected; every other item keeps its
		// visibility.
		getMenuItem(MenuItem.HELP_TROUBLESHOOT).setVisible(visible);
	}
}
