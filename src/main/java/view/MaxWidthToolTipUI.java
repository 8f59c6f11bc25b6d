package view;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * <p>
 * This class provides the UI for the {@link MaxWidthToolTip} class. It is based
 * on the {@link BasicToolTipUI}. It simply builds a <code>JTextArea</code> to
 * do the painting. The <code>JTextArea</code> is rebuilt each time
 * <code>getPreferredSize()</code> is called; <code>getMinimumSize()</code>
 * and <code>getMaximumSize()</code> delegate to it.
 * </p>
 * <p>
 * The painting is done using the {@link javax.swing.CellRendererPane}.
 * </p>
 */
class MaxWidthToolTipUI extends BasicToolTipUI
{
	/**
	 * One instance serves every MaxWidthToolTip. The renderer pane and text area fields therefore
	 * hold whatever the most recent install or size call left in them.
	 */
	static MaxWidthToolTipUI sSharedInstance = new MaxWidthToolTipUI();

	static JToolTip sTip;

	protected CellRendererPane mRendererPane;

	private static JTextArea sTextArea;

	/**
	 * Returns the shared instance of this class.
	 * 
	 * @param pC
	 * @return the shared instance of this class.
	 */
	public static ComponentUI createUI(JComponent pC)
	{
		return sSharedInstance;
	}

	public MaxWidthToolTipUI()
	{
		super();
	}

	/**
	 * Called when the UI is installed into use. Adds the renderer pane to the
	 * component.
	 */
	@Override
	public void installUI(JComponent pC)
	{
		super.installUI(pC);
		sTip = (JToolTip) pC;
		mRendererPane = new CellRendererPane();
		pC.add(mRendererPane);
	}

	/**
	 * Called when the UI is uninstalled.
	 */
	@Override
	public void uninstallUI(JComponent pC)
	{
		super.uninstallUI(pC);
		pC.remove(mRendererPane);
		mRendererPane = null;
	}

	/**
	 * Paints the component to the graphics area. This is used to paint into the
	 * renderer pane.
	 * 
	 * @param pG
	 *                the graphics area
	 * @param pC
	 *                the <code>JToolTip</code> component
	 */
	@Override
	public void paint(Graphics pG, JComponent pC)
	{
		Dimension size = pC.getSize();
		sTextArea.setBackground(pC.getBackground());
		// Paints the text area built by the last getPreferredSize call, so that call must have run
		// first because sTextArea starts out null. The one-pixel inset matches the pixel added on
		// each axis there.
		mRendererPane.paintComponent(pG, sTextArea, pC, 1, 1, size.width - 1, size.height - 1, true);
	}

	/**
	 * Returns the preferred size for the passed component. In this case it simply
	 * returns the size of the underlying <code>JTextArea</code>.
	 * 
	 * @param pC
	 *                the <code>JToolTip</code> for which the size is needed.
	 * @return the <code>Dimension</code> needed
	 */
	@Override
	public Dimension getPreferredSize(JComponent pC)
	{
		String tipText = ((JToolTip) pC).getTipText();
		if (tipText == null)
		{
			// Null tip text gives an empty size and leaves the previous text area in place.
			return new Dimension(0, 0);
		}

		sTextArea = new JTextArea(tipText);
		// The pane holds only the text area just built.
		mRendererPane.removeAll();
		mRendererPane.add(sTextArea);
		sTextArea.setWrapStyleWord(true);
		MaxWidthToolTip jMulti = (MaxWidthToolTip) pC;
		int width = jMulti.getMaximumWidth();
		int columns = jMulti.getColumns();
		if (columns > 0)
		{
			sTextArea.setColumns(columns);
			sTextArea.setSize(0, 0);
			sTextArea.setLineWrap(true);
			// With wrapping on, the height depends on the current width. The area is therefore
			// sized to its column-based preferred size before the final measurement below.
			sTextArea.setSize(sTextArea.getPreferredSize());
		}
		else if (width > 0)
		{
			// unless a fixed width has been requested, measure the unwrapped size
			// so the text is only wrapped if it is wider than the maximum width
			Dimension noWrap = null;
			if (!jMulti.isFixedWidth())
			{
				sTextArea.setLineWrap(false);
				noWrap = sTextArea.getPreferredSize();
			}
			sTextArea.setLineWrap(true);
			// The wrapped measurement supplies the height, and the width is then replaced by the
			// limit.
			Dimension d = sTextArea.getPreferredSize();
			d.width = width;
			// this will prevent the wrapping from using a larger fixed width than the
			// preferred size.
			if (noWrap != null && noWrap.width < width)
			{
				// For example, with a maximum of 300 and unwrapped text 180 wide, the area gets
				// width 180 and does not wrap.
				d.width = noWrap.width;
			}
			d.height++;
			sTextArea.setSize(d);
		}
		else
		{
			sTextArea.setLineWrap(false);
		}
		Dimension dim = sTextArea.getPreferredSize();
		// Adds one pixel on each axis for the paint offset, so the text area keeps its full
		// measured size inside the tip.
		dim.height = dim.height + 1;
		dim.width = dim.width + 1;
		return dim;
	}

	/**
	 * Returns the minimum size for the passed component. In this case it simply
	 * returns the size of the underlying <code>JTextArea</code>.
	 * 
	 * @param pC
	 *                the <code>JToolTip</code> for which the size is needed.
	 * @return the <code>Dimension</code> needed
	 */
	@Override
	public Dimension getMinimumSize(JComponent pC)
	{
		// Minimum and maximum both equal the preferred size, so the tip never stretches. Each call
		// rebuilds the text area.
		return getPreferredSize(pC);
	}

	/**
	 * Returns the maximum size for the passed component. In this case it simply
	 * returns the size of the underlying <code>JTextArea</code>.
	 * 
	 * @param pC
	 *                the <code>JToolTip</code> for which the size is needed.
	 * @return the <code>Dimension</code> needed
	 */
	@Override
	public Dimension getMaximumSize(JComponent pC)
	{
		return getPreferredSize(pC);
	}
}
