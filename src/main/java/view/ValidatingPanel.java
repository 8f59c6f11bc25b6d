/*
 * Panel whose subclasses check their own input; the no-argument validateInput always asks them to
 * show errors.
 */
package view;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class ValidatingPanel extends JPanel {
	private static final long serialVersionUID = 9196302798887010341L;
	
	public final boolean validateInput() {
		return validateInput(true);
	}
	public abstract boolean validateInput(boolean pShowErrors);
	public JComponent getComponent() {
		return this;
	}
}
