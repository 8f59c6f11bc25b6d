/*
 * Abstract Swing panel for one storage kind. Subclasses supply their first-column components and
 * their StorageE. By default updateFromValidation does nothing and getPropertyLabel returns null.
 */
package connection.storage;

import java.awt.Component;

import javax.swing.JPanel;

public abstract class StorageView extends JPanel {

    public static final String PATH_OVERLAY_SUFFIX = Messages.getString("StorageView.path.field-overlay-suffix"); //$NON-NLS-1$

    public abstract Component[] getFirstColumnComponents();

    public abstract StorageE getType();

    public void updateFromValidation() {

    }

    public static String getPropertyLabel(String pProperty) {
        return null;
    }
}
