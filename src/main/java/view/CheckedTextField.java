package view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;
import java.util.BitSet;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * TextField which validates the characters being typed, and doesn't allow any
 * 'invalid' characters; shows a tooltip on invalid characters
 */
@SuppressWarnings("serial")
public class CheckedTextField extends JTextField implements KeyListener, DocumentListener {
	/**
	 * Indexed by char code; a set bit means the character is rejected.
	 */
	protected BitSet         m_InvalidChars;                                    // bitset of invalid characters
	protected String         m_InvalidCharsString;
	protected String         m_ErrorMessage;
	private Timer            m_ResetTooltipTimer;
	private String           m_TooltipText;

	public CheckedTextField() {
		super();
		init(null);
	}

	public CheckedTextField(char[] p_InvalidChars, Document p_Doc, String p_Text, int p_Columns) {
		super(p_Doc, p_Text, p_Columns);
		init(p_InvalidChars);
	}

	public CheckedTextField(char[] p_InvalidChars, int p_Columns) {
		super(p_Columns);
		init(p_InvalidChars);
	}

	public CheckedTextField(char[] p_InvalidChars, String p_Text) {
		super(p_Text);
		init(p_InvalidChars);
	}

	/**
	 * Builds both the bit set and the character list shown in the default tooltip. Duplicates in
	 * the array are listed twice, e.g. {'-','-'} gives "--".
	 */
	private void init(char[] p_InvalidChars) {
		StringBuffer tooltip = new StringBuffer();
		m_InvalidChars = new BitSet();

		if (p_InvalidChars != null) {
			for (char c : p_InvalidChars) {
				m_InvalidChars.set(c);
				tooltip.append(c);
			}
		}
		m_InvalidCharsString = tooltip.toString();
		addKeyListener(this);
		getDocument().addDocumentListener(this);
		// Single-shot 4 second timer. While it runs, raiseInvalid does nothing, and when it fires
		// the saved tooltip comes back.
		m_ResetTooltipTimer = new Timer(4000, new ResetTooltipAction());
		m_ResetTooltipTimer.setRepeats(false);

		// Invalid characters in the initial text are stripped silently, without a tooltip.
		checkUpdate(false);
	}

	@Override
    public void replaceSelection(String content) {
		// Catches text inserted through replaceSelection, such as pastes, which keyTyped does not
		// filter.
		super.replaceSelection(content);
		checkUpdate(true);
	}

	private void checkUpdate(boolean p_RaiseIfInvalid) {
		String s = getText();
		String res = checkLine(s);

		// Compares references: an unchanged line must come back as the same String object, or
		// setText and the tooltip would run on every check.
		if (res != s) {
			setText(res);
			if (p_RaiseIfInvalid) {
				raiseInvalid();
			}
		}
	}

	/* DocumentListener methods */
	public void insertUpdate(DocumentEvent e) {
		lineChanged(e);
	}

	public void removeUpdate(DocumentEvent e) {
		lineChanged(e);
	}

	public void changedUpdate(DocumentEvent e) {
		lineChanged(e);
	}

	/* KeyListener methods */
	public void keyTyped(KeyEvent e) {
		// Consuming the event stops the character from being inserted. The whole text is then
		// rechecked, as it stands before this key.
		if (!validChar(e.getKeyChar())) {
			e.consume();
			raiseInvalid();
		}
		checkUpdate(true);
	}

	public void keyPressed(KeyEvent e) {

	}

	public void keyReleased(KeyEvent e) {

	}

	/**
	 * Can be overriden for a custom logic; takes the current line and returns
	 * the valid part
	 *
	 * @param p_Text
	 * @return resulting line
	 */
	protected String checkLine(String p_Text) {
		// Null and empty input come back as the same object, so callers comparing references see
		// no change.
		if (p_Text == null || p_Text.length() == 0) {
			return p_Text;
		}
		char[] buf = new char[p_Text.length()];
		int count = 0;

		for (int i = 0; i < p_Text.length(); i++) {
			char c = p_Text.charAt(i);
			// place is the position in the filtered output, not the input. With '-' invalid, "a-b"
			// checks 'b' at place 1.
			if (validChar(c, count)) {
				buf[count] = c;
				count++;
			}
		}

		if (count == p_Text.length()) {
			return p_Text;
		} else if (count > 0) {
			char[] res = new char[count];
			System.arraycopy(buf, 0, res, 0, count);
			return new String(res);
		} else {
			return "";
		}
	}

	public void setCharacterValid(char c) {
		m_InvalidChars.clear(c);
		// Only the first occurrence is removed from the display list.
		int pos = m_InvalidCharsString.indexOf(c);
		if (pos >= 0) {
			String end = "";
			if (pos < m_InvalidCharsString.length() - 1) {
				end = m_InvalidCharsString.substring(pos + 1, m_InvalidCharsString.length());
			}
			m_InvalidCharsString = m_InvalidCharsString.substring(0, pos) + end;
		}
	}

	public void setCharacterNotValid(char c) {
		m_InvalidChars.set(c);
		if (m_InvalidCharsString.indexOf(c) < 0) {
			m_InvalidCharsString += c;
		}
	}

	public void setPositive() {
		setCharacterNotValid('-');
	}

	/**
	 * Determine if character is valid
	 *
	 * @param c
	 * @return is character valid
	 */
	protected boolean validChar(char c) {
		// Backspace is always allowed, even if listed as invalid, so keyTyped never consumes it.
		if (c == KeyEvent.VK_BACK_SPACE) {
			return true;
		}

		return !m_InvalidChars.get(c);
	}

	/**
	 * Determine if character is valid at the given place
	 *
	 * @param c
	 * @param place
	 * @return is character valid
	 */
	protected boolean validChar(char c, int place) {
		return validChar(c);
	}

	/**
	 * Document updated; can be overriden for additional logic
	 *
	 * @param e
	 */
	protected void lineChanged(DocumentEvent e) {
	}

	/**
	 * Tooltip methods
	 */
	private void _setToolTipText(String p_Tooltip) {
		// Bypasses the override so a temporary error tooltip does not replace the saved
		// m_TooltipText.
		super.setToolTipText(p_Tooltip);
	}

	@Override
	public void setToolTipText(String p_Tooltip) {
		_setToolTipText(p_Tooltip);
		m_TooltipText = p_Tooltip;
	}

	public String getErrorMessage() {
		return m_ErrorMessage;
	}

	public void setErrorMessage(String p_ErrorMessage) {
		m_ErrorMessage = p_ErrorMessage;
	}

	protected String getDefaultTooltip() {
		return Messages.getMessage("CheckedTextField.default.tip", m_InvalidCharsString);
	}

	protected void raiseInvalid() {
		if (m_ResetTooltipTimer.isRunning()) {
			return;
		}
		ToolTipManager tpm = ToolTipManager.sharedInstance();
		String tooltip = getErrorMessage();
		if (tooltip == null) {
			tooltip = getDefaultTooltip();
		}

		_setToolTipText(tooltip);
		try {
			// Shows the tooltip at once through ToolTipManager's non-public show(JComponent).
			Method m = tpm.getClass().getDeclaredMethod("show", JComponent.class);
			m.setAccessible(true);
			m.invoke(tpm, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Timer to reset tooltip, also when the tooltip could not be shown at once
		m_ResetTooltipTimer.start();
	}

	public JToolTip createToolTip() {
		return new MultiLineToolTip(this);
	}

	protected class ResetTooltipAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Restores the tooltip last set through setToolTipText, or null if none was set.
			_setToolTipText(m_TooltipText);
			m_ResetTooltipTimer.stop();
		}
	}
}
