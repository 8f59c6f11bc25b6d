package view;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * <p>
 * This class overrides the default {@link JToolTip} and provides a tool tip
 * with a maximum width specified either in number of columns or in pixels.
 * This class acts as a wrapper for an instance of {@link JComponent} and uses
 * the {@link MaxWidthToolTipUI} class to do the painting.
 * </p>
 */
public class MaxWidthToolTip extends JToolTip
{
	private static final String uiClassID = "MaxWidthToolTipUI";

	/**
	 * Zero means no column limit. setColumns and setMaximumWidth each clear the other, so at most
	 * one of the two limits is non-zero.
	 */
	protected int mColumns = 0;

	protected int mMaximumWidth = 0;

	protected boolean mFixedWidth;

	/**
	 * Default constructor for a MaxWidthToolTip. No column or maximum width
	 * limit is set.
	 */
	public MaxWidthToolTip()
	{
		// Installs the shared MaxWidthToolTipUI directly rather than looking a UI up from the look
		// and feel.
		updateUI();
	}

	/**
	 * Constructor for directly creating an instance of the
	 * <code>MaxWidthToolTip</code> class with a max width limit set in pixels.
	 * 
	 * @param pComponent
	 *                the component for which this tool tip applies
	 * @param pMaxWidth
	 *                the maximum width of the tool tip in pixels
	 */
	public MaxWidthToolTip(JComponent pComponent, int pMaxWidth)
	{
		// Tip text starts empty rather than null, so the UI's size calculation builds a text area
		// instead of returning 0 by 0.
		setTipText("");
		setComponent(pComponent);
		updateUI();
		// Called after updateUI, so this pixel limit is in effect and any column limit is cleared.
		setMaximumWidth(pMaxWidth);
	}

	/**
	 * Sets the UI to <code>MaxWidthToolTipUI</code>.
	 */
	@Override
	public void updateUI()
	{
		setUI(MaxWidthToolTipUI.createUI(this));
	}

	/**
	 * Sets the maximum width of the tool tip by limiting to a certain number of
	 * columns. If the columns are set to zero (default) then the max width in
	 * pixels defines the max width. By setting this value the
	 * {@link #setMaximumWidth(int)} max width is ignored. If this value is
	 * changed while the tip is being displayed it will only be applied the next
	 * time the tip is redisplayed.
	 * 
	 * @param pColumns
	 *                the number of columns used to limit the maximum width of
	 *                the tool tip
	 */
	public void setColumns(int pColumns)
	{
		mColumns = pColumns;
		// Columns become the only active limit until setMaximumWidth is called again.
		mMaximumWidth = 0;
	}

	/**
	 * Returns the number of columns used to set the maximum width of this tool
	 * tip.
	 * 
	 * @return int
	 */
	public int getColumns()
	{
		return mColumns;
	}

	/**
	 * Sets the maximum pixel width that is to be used by this tool tip. Note
	 * that if this is set to a value greater than zero then it will cause the max
	 * number of columns to be ignored. If this value is changed while the tool
	 * tip is being displayed it will only be applied the next time the tip is
	 * redisplayed.
	 * 
	 * @param pMaxWidth
	 *                the width of the tool tip in pixels
	 */
	public void setMaximumWidth(int pMaxWidth)
	{
		mMaximumWidth = pMaxWidth;
		mColumns = 0;
	}

	/**
	 * Gets the current maximum width of this tool tip in pixels.
	 * 
	 * @return int
	 */
	public int getMaximumWidth()
	{
		return mMaximumWidth;
	}

	// allows the tooltip to wrap only until the prefered size is reached
	public void setFixedWidth(boolean pValue)
	{
		// Only read when a pixel maximum is in effect. True makes the tip take the full maximum
		// width even for text that would fit in less.
		mFixedWidth = pValue;
	}

	public boolean isFixedWidth()
	{
		return mFixedWidth;
	}
}
