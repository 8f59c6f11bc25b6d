package solrafen.frameworks.ui.table;

/**
 * Shared encapsulation of a String and its tool tip. Used to display values in
 * a cell and its tool tip.
 */
public class TextAndTooltip
{
    /**
     * Immutable pair; either value may be null, since the constructor does not check.
     */
    private final String mText;
    private final String mTooltip;
    
    /**
     * Build object.
     * 
     * @param pText the text
     * @param pTooltip the tooltip
     */
    public TextAndTooltip(final String pText, final String pTooltip)
    {
        mText = pText;
        mTooltip = pTooltip;
    }
    
    /**
     * @return the text.
     */
    public String getText()
    {
        return mText;
    }

    /**
     * @return the tooltip.
     */
    public String getTooltip()
    {
        return mTooltip;
    }
}
