/*
 * Tab pane that keeps the current tab selected while its component's input verifier rejects the
 * content, so a switch through setSelectedIndex waits until the content passes.
 */
package view;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * JTabbedPane which validates inputs
 */
public class AsTabbedPane extends JTabbedPane {
	public AsTabbedPane() {
		super();
	}

	public AsTabbedPane(int p_TabPlacement) {
		super(p_TabPlacement);
	}

	public AsTabbedPane(int p_TabPlacement, int p_TabLayoutPolicy) {
		super(p_TabPlacement, p_TabLayoutPolicy);
	}

	@Override
    public void setSelectedIndex(int p_Index) {
		// Validate tab before switching
		int curr = getSelectedIndex();
		// Index is -1 when no tab exists, and a component that isn't a JComponent has no verifier
		// to ask.
		if (curr >= 0 && getComponentAt(curr) instanceof JComponent) {
			JComponent comp = (JComponent)getComponentAt(curr);
			InputVerifier ver = comp.getInputVerifier();
			if (ver != null) {
				if (!ver.shouldYieldFocus(comp)) {
					return;
				}
			}
		}
		super.setSelectedIndex(p_Index);
	}
}
