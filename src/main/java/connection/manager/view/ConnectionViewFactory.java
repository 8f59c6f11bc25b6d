/*
 * Supplies connection views and the text, tooltip, icon and name for the action that creates a
 * connection. Default is a lazily created shared instance that builds a new CMConnTab2 on each
 * call.
 */
package connection.manager.view;

import connection.Peer;

import javax.swing.Icon;

import resources.Icons;

public interface ConnectionViewFactory {
    static interface CreateAction {
        public String getName();
        public String getText();
        public String getToolTipText();
        public Icon getIcon();
    }

    ConnectionView<? extends Peer> getConnectionView();
    CreateAction getCreateProperties();

    public static class Default implements ConnectionViewFactory {
        private static ConnectionViewFactory sDefault;

        /**
         * Synchronized, so that concurrent first calls create only one instance.
         */
        public synchronized static ConnectionViewFactory getInstance() {
            if (sDefault == null)
                sDefault = new Default();
            return sDefault;
        }

        /**
         * Each call returns a new view, so callers never share view state.
         */
        public ConnectionView<Peer> getConnectionView() {
            return new CMConnTab2();
        }

        public CreateAction getCreateProperties() {
            // A new action descriptor on each call; the texts are looked up again in Messages each
            // time a getter runs.
            return new CreateAction() {
                public String getName() {
                    return "addButton";
                }
                public String getText() {
                    return Messages.getString("ConnManagerDialog.connection-list.add.text");
                }
                public String getToolTipText() {
                    return Messages.getString("ConnManagerDialog.connection-list.add.tooltip");
                }
                public Icon getIcon() {
                    return Icons.getIcon("toolbarAdd.png");
                }
            };
        }
    }
}
