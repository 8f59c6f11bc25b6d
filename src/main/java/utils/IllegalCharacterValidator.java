/*
 * Reports the first character of a text that belongs to a fixed set of forbidden characters, or
 * the NUL character when the text contains none of them.
 */
package utils;

/**
 * This class checks if given text contains illegal characters: [/ ` ? * \ < > | " : %].
 */
public class IllegalCharacterValidator
{

    /**
     * The list of the illegal characters
     */
    private static final char[] ILLEGAL_CHARACTERS =
            {'/', '`', '?', '*', '\\', '<', '>', '|', '"', ':', '%'};

    /**
     * Checks if the given text contains one of the illegal characters listed above.
     *
     * @param pText The text to parse. Must not be <code>null</code> or empty.
     * @return <code>'\000'</code> if no illegal character found, illegal character which found in text otherwise.
     * @throws IllegalArgumentException if <code>pText</code> is <code>null</code> or empty.
     */
    public static char verify(String pText)
    {
        // Null and empty text are rejected before the scan, so the NUL result always means a
        // non-empty text with no illegal character.
        if (((null == pText) || (0 == pText.length())))
        {
            throw new IllegalArgumentException("Text can't be empty"); //$NON-NLS-1$
        }

        char[] characters = pText.toCharArray();

        // The text is walked from left to right and each character is compared against all eleven
        // illegal ones, so the first illegal character by position wins: "a:b/c" yields ':' and
        // not '/'.
        for (char character : characters)
        {
            for (char illegalChar : ILLEGAL_CHARACTERS)
            {
                if (character == illegalChar)
                {
                    return character;
                }
            }
        }

        // No illegal character found on our behalf
        return '\000';
    }
}
