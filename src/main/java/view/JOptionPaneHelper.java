package view;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Class to manipulate JOptionPane pop-ups
 *
 */
public class JOptionPaneHelper {
	/**
	* Find the first button of a JOptionPane dialog
	*
	* @param pPane pane to use
	* @return first button found, or null
	*/
	public static JButton findOptionPaneButton(JOptionPane pPane) {
		// Looks only one level below the pane's direct children. The first JButton in component
		// order is returned.
		Component[] cmp = pPane.getComponents();
		for (int i = 0; i < cmp.length; ++i) {
			if (cmp[i] instanceof Container) {
				Component[] c = ((Container)cmp[i]).getComponents();
     		for (int j = 0; j < c.length; ++j) {
     			if (c[j] instanceof JButton) {
     				return (JButton)c[j];
     			}
     		}
			}
		}
		return null;
	}
}
