/*
 * A hot folder variant of the job table popup menu that adds New and Refresh items around the
 * inherited edit, start, stop, remove and details items, whose actions the panel supplies later.
 */
package calsalor;

import javax.swing.Action;
import javax.swing.JMenuItem;

class HotFolderTablePopupMenu extends JobTablePopupMenu {

  private static final long serialVersionUID = 1840378649985709963L;

  JMenuItem newMenuItem;
  JMenuItem refreshMenuItem;

  @Override
  protected void buildMenu() {
    add(newMenuItem);
    add(editMenuItem);
    addSeparator();
    add(startMenuItem);
    add(stopMenuItem);
    addSeparator();
    add(removeMenuItem);
    addSeparator();
    add(refreshMenuItem);
    add(detailsMenuItem);
  }

  @Override
  protected void init() {
    newMenuItem = new JMenuItem();
    refreshMenuItem = new JMenuItem();

    // Both extra items are created before the inherited initialization runs, so they are already
    // non-null if that initialization builds the menu.
    super.init();
  }

  protected void setNewAction(Action a) {
    newMenuItem.setAction(a);
    // setAction copies the action's name into the item, so the label is set afterwards to override
    // it.
    newMenuItem.setText(Messages.getString("HotFolderTablePopupMenu.new.menu"));
  }

  protected void setRefreshAction(Action a) {
    refreshMenuItem.setAction(a);
    refreshMenuItem.setText(Messages.getString("HotFolderTablePopupMenu.refresh.menu"));
  }
}
