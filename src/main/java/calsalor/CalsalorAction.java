/*
 * Builds Swing actions whose display properties are read from message keys of the form
 * prefix.actionName.Action.property. The two Class-based constructors turn the class into its
 * simple name and pass it on to the String-based ones, and those call initActionProperties. Each
 * property is set only when a value is found.
 */
package calsalor;

import solrafen.frameworks.util.MiscUtils;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import org.jdesktop.application.MnemonicText;

/**
 * Base action that configures itself from the resource bundle entries
 * named after the action: it calls MnemonicText.configure() with the text
 * and sets the mnemonic, short and long descriptions and action command
 * where they are specified.
 */
public abstract class CalsalorAction extends AbstractAction {

    /**
     * On a Mac, strips the html wrapper tags and turns each break into a newline, so
     * "<html>A<br>B</html>" becomes "A\nB". Elsewhere, and for null, the input is returned
     * unchanged.
     */
    static String stripHtmlForMacMenu(String s) {
        if (s != null && MiscUtils.isMac()) {
            return s.replace("<html>", "").replace("</html>", "").replace("<br>", "\n");
        }
        else {
            return s;
        }
    }
    
	/**
	 * For a class MyView and action "open", keys such as MyView.open.Action.text are read.
	 */
	public CalsalorAction(Class<?> clazz, String actionName) {
		this(clazz.getSimpleName(), actionName);
	}
	
	public CalsalorAction(Class<?> clazz, String actionName, Icon icon) {
		this(clazz.getSimpleName(), actionName, icon);
	}
	
	public CalsalorAction(String prefix, String actionName) {
		// The raw action name is the starting NAME; a text entry found later may replace it
		// through MnemonicText.
		super(actionName);
		initActionProperties(actionName, prefix + "." + actionName);
	}
	
	public CalsalorAction(String prefix, String actionName, Icon icon) {
		super(actionName, icon);
		initActionProperties(actionName, prefix + "." + actionName);
	}
    
    private static boolean nullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

	private void initActionProperties(String name, String classAndName) {
			
		String text = Messages.getString(classAndName + ".Action.text"); //$NON-NLS-1$ 
		if (!nullOrEmpty(text)) {
			MnemonicText.configure(this, text);
		}

		Integer mnemonic = Messages.getMnemonic(classAndName + ".Action.mnemonic"); //$NON-NLS-1$
		// A null result or -1 leaves MNEMONIC_KEY unset.
		if (mnemonic != null && mnemonic.intValue() != -1) {
			putValue(Action.MNEMONIC_KEY, mnemonic);
		}

		// Only the short description is passed through the Mac HTML stripping; the long
		// description is stored as read.
		String shortDescription = stripHtmlForMacMenu(
		        Messages.getString(classAndName + ".Action.shortDescription")); //$NON-NLS-1$
		if (!nullOrEmpty(shortDescription)) {
			putValue(Action.SHORT_DESCRIPTION, shortDescription);
		}

		String longDescription = Messages.getString(classAndName + ".Action.longDescription"); //$NON-NLS-1$
		if (!nullOrEmpty(longDescription)) {
			putValue(Action.LONG_DESCRIPTION, longDescription);
		}

		String command = Messages.getString(classAndName + ".Action.command"); //$NON-NLS-1$
		if (!nullOrEmpty(command)) {
			putValue(Action.ACTION_COMMAND_KEY, command);
		}
	}
}
