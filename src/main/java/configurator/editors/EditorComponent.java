/*
 * Common contract through which every editor cell exposes its widget, its value and its enabled
 * state.
 */
package configurator.editors;

import javax.swing.JComponent;

public interface EditorComponent
{
    JComponent getCustomEditor();

    Object getValue();

    void setValue(
        Object value);

    void setEnabled(
        boolean enabled);
}
