/*
 * Right-click menu for job tables, holding edit, a move submenu (to front, up, down, to end),
 * start, stop, remove, clear and details entries. The constructor calls init, which creates the
 * empty items and the submenu and then calls buildMenu to lay them out with separators. Each item
 * stays without an action until its setter is called; each setter assigns the Action first and
 * then sets a localized label. Setting the Action also copies its name into the item's text, so
 * the order within a setter matters.
 */
package calsalor;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
class JobTablePopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -4651624032061300652L;

	protected JMenuItem clearMenuItem;
	protected JMenuItem detailsMenuItem;
	protected JMenuItem downMenuItem;
	protected JMenuItem editMenuItem;
	protected JMenu moveMenu;
	protected JMenuItem removeMenuItem;
	protected JMenuItem startMenuItem;
	protected JMenuItem stopMenuItem;
	protected JMenuItem toEndMenuItem;
	protected JMenuItem toFrontMenuItem;

	protected JMenuItem upMenuItem;

	/**
	 * init runs from this constructor, so a subclass overriding init or buildMenu runs before the
	 * subclass's own field initializers.
	 */
	protected JobTablePopupMenu() {
		init();
	}

	/**
	 * Needs every item and moveMenu to be created first, as init does; the submenu's items are
	 * added after the submenu is added to the menu.
	 */
	protected void buildMenu() {
		add(editMenuItem);
		addSeparator();
		add(moveMenu);
		moveMenu.add(toFrontMenuItem);
		moveMenu.add(upMenuItem);
		moveMenu.add(downMenuItem);
		moveMenu.add(toEndMenuItem);
		add(startMenuItem);
		add(stopMenuItem);
		addSeparator();
		add(removeMenuItem);
		add(clearMenuItem);
		addSeparator();
		add(detailsMenuItem);
	}

	/**
	 * Items are created before buildMenu because it adds them by reference; actions and labels
	 * come later through the setters.
	 */
	protected void init() {

		moveMenu = new JMenu(Messages.getString("JobTablePopupMenu.move.menu")); //$NON-NLS-1$
		clearMenuItem = new JMenuItem();
		detailsMenuItem = new JMenuItem();
		downMenuItem = new JMenuItem();
		editMenuItem = new JMenuItem();
		startMenuItem = new JMenuItem();
		stopMenuItem = new JMenuItem();
		removeMenuItem = new JMenuItem();
		toEndMenuItem = new JMenuItem();
		toFrontMenuItem = new JMenuItem();
		upMenuItem = new JMenuItem();

		buildMenu();
	}

	/**
	 * The label is set after setAction because setAction replaces the item's text with the
	 * action's name.
	 */
	protected void setClearAction(final Action action) {
		clearMenuItem.setAction(action);
		clearMenuItem.setText(Messages.getString("JobTablePopupMenu.clear-ended.menu")); //$NON-NLS-1$
	}

	protected void setDetailsAction(final Action action) {
		detailsMenuItem.setAction(action);
		detailsMenuItem.setText(Messages.getString("JobTablePopupMenu.view-details.menu")); //$NON-NLS-1$
	}

	protected void setDownAction(final Action action) {
		downMenuItem.setAction(action);
		downMenuItem.setText(Messages.getString("JobTablePopupMenu.down.menu")); //$NON-NLS-1$
	}

	protected void setEditAction(final Action action) {
		editMenuItem.setAction(action);
		editMenuItem.setText(Messages.getString("JobTablePopupMenu.edit.menu")); //$NON-NLS-1$
	}

	protected void setRemoveAction(final Action action) {
		removeMenuItem.setAction(action);
		removeMenuItem.setText(Messages.getString("JobTablePopupMenu.remove.menu")); //$NON-NLS-1$
	}

	protected void setStartAction(final Action action) {
		startMenuItem.setAction(action);
		startMenuItem.setText(Messages.getString("JobTablePopupMenu.start.menu")); //$NON-NLS-1$
	}

	protected void setStopAction(final Action action) {
		stopMenuItem.setAction(action);
		stopMenuItem.setText(Messages.getString("JobTablePopupMenu.stop.menu")); //$NON-NLS-1$
	}

	protected void setToEndAction(final Action action) {
		toEndMenuItem.setAction(action);
		toEndMenuItem.setText(Messages.getString("JobTablePopupMenu.to-end.menu")); //$NON-NLS-1$
	}

	protected void setToFrontAction(final Action action) {
		toFrontMenuItem.setAction(action);
        toFrontMenuItem.setText(Messages.getString("JobTablePopupMenu.to-front.menu")); //$NON-NLS-1$
	}

	protected void setUpAction(final Action action) {
		upMenuItem.setAction(action);
		upMenuItem.setText(Messages.getString("JobTablePopupMenu.up.menu")); //$NON-NLS-1$
	}
}
