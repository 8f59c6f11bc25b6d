package view;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class MultiLineToolTip
	extends JToolTip
{
	/** Default wrapping path length. */
	final static int WRAPPING_PATH_LENGTH = 70;

	/**
	 * Construct multi-line tool tip for the given component.
	 * 
	 * @param p_Component
	 *                Component with which this tool tip will be associated.
	 */
	public MultiLineToolTip(JComponent p_Component)
	{
		setTipText("");
		setComponent(p_Component);
		// Installs the UI directly without a look-and-feel lookup. The tip text starts empty
		// rather than null.
		setUI(CMultiLineToolTipUI.createUI(this));
	}
}
