package view;

public class StdFileNameTF
	extends CheckedTextField
{
	/**
	 * Constructor
	 */
	public StdFileNameTF()
	{
		// Defaults to the standard illegal character set and at most 50 characters.
		this(ILLEGAL_CHARACTERS, 50);
	}

	/**
	 * Constructor
	 * 
	 * @param p_IllegalsChars
	 *            Characters not allowed for a file name
	 * @param p_MaxLen
	 *            Maximum length of the file name, must be positive
	 */
	public StdFileNameTF(char[] p_IllegalsChars, int p_MaxLen)
	{
		super(p_IllegalsChars, 15);
		// Rejects zero or negative limits before m_MaxLen is used in the error message.
		if (p_MaxLen <= 0)
			throw new IllegalArgumentException("Minimum lenght is 1.");
		m_MaxLen = p_MaxLen;
		setErrorMessage(Messages.getMessage("StdFileNameTF.limited-length.error", getDefaultTooltip(), m_MaxLen));
	}

	/**
	 * Truncates the text to the maximum length and strips leading dots.
	 * 
	 * @see CheckedTextField#checkLine(java.lang.String)
	 */
	@Override
	protected String checkLine(String p_Text)
	{
		String result = super.checkLine(p_Text);
		// Truncation happens before dots are stripped. For example, "..abc" with a limit of 4
		// becomes "..ab" and then "ab".
		if (null != result && result.length() > m_MaxLen)
			result = result.substring(0, m_MaxLen);
		// Every leading dot goes, so "..." becomes empty.
		while ((null != result) && (result.length() > 0) && (result.charAt(0) == DOT))
		{
			result = result.substring(1);
		}
		return (result);
	}

	/**
	 * Returns the trimmed text without trailing dots.
	 * 
	 * @see CheckedTextField#getText()
	 */
	@Override
	public String getText()
	{
		String result = super.getText();
		if (null != result)
		{
			// Trimmed before trailing dots are removed, so "name. " yields "name". Trailing dots
			// are removed only here, not in checkLine.
			result = result.trim();
		}
		while ((null != result) && (result.length() > 0) && (result.charAt(result.length() - 1) == DOT))
		{
			result = result.substring(0, result.length() - 1);
		}
		return (result);
	}

	/**
	 * Illegal file name characters
	 */
	public static final char[] ILLEGAL_CHARACTERS = { '*', '?', '|', ':', '"', '<', '>', '\\', '/' };

	/**
	 * Dot
	 */
	private static final char DOT = '.';

	/**
	 * Maximum lenght of file name
	 */
	private int m_MaxLen;
}
