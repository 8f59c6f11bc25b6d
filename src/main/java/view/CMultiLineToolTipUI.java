/*
 * Tool tip UI that measures and paints through one private JTextArea per tip. getPreferredSize
 * loads the tip text into the area and chooses wrapping. paint then draws that same area through a
 * CellRendererPane, inside a one-pixel margin. paint relies on getPreferredSize having set the
 * text, and the minimum and maximum sizes always equal the preferred one.
 */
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
 * UI of {@link MultiLineToolTip}: paints the tip text through a <code>JTextArea</code>, keeping
 * its line breaks and wrapping lines longer than {@link MultiLineToolTip#WRAPPING_PATH_LENGTH}
 * characters.
 */
class CMultiLineToolTipUI extends BasicToolTipUI
{
	private final CellRendererPane mRendererPane = new CellRendererPane();

	private final JTextArea mTextArea = new JTextArea();

	/**
	 * Returns a new UI for the given tool tip; each tip gets its own text area.
	 *
	 * @param pC the tool tip
	 * @return the UI
	 */
	public static ComponentUI createUI(JComponent pC)
	{
		return new CMultiLineToolTipUI();
	}

	@Override
	public void installUI(JComponent pC)
	{
		super.installUI(pC);
		// The renderer pane has to be a child of the tip to paint the text area through it, and
		// uninstallUI removes it again.
		pC.add(mRendererPane);
		mTextArea.setWrapStyleWord(true);
		mTextArea.setOpaque(false);
	}

	@Override
	public void uninstallUI(JComponent pC)
	{
		super.uninstallUI(pC);
		pC.remove(mRendererPane);
	}

	@Override
	public void paint(Graphics pG, JComponent pC)
	{
		Dimension size = pC.getSize();
		mTextArea.setFont(pC.getFont());
		mTextArea.setForeground(pC.getForeground());
		// The offsets of 1 and the 2 taken off each side leave a one-pixel border, matching the 2
		// added in getPreferredSize.
		mRendererPane.paintComponent(pG, mTextArea, pC, 1, 1, size.width - 2, size.height - 2, true);
	}

	@Override
	public Dimension getPreferredSize(JComponent pC)
	{
		String tipText = ((JToolTip) pC).getTipText();
		if (tipText == null || tipText.isEmpty())
		{
			return new Dimension(0, 0);
		}
		mTextArea.setFont(pC.getFont());
		mTextArea.setText(tipText);
		boolean wrap = false;
		// Wrapping is turned on only if some line is longer than WRAPPING_PATH_LENGTH. Then the
		// columns fix the width at that many characters and longer lines break at words. Otherwise
		// 0 columns lets the longest line set the width.
		for (String line : tipText.split("\n"))
		{
			wrap |= line.length() > MultiLineToolTip.WRAPPING_PATH_LENGTH;
		}
		mTextArea.setLineWrap(wrap);
		mTextArea.setColumns(wrap ? MultiLineToolTip.WRAPPING_PATH_LENGTH : 0);
		// The area is first given its preferred width, so the second getPreferredSize measures the
		// height of the text as wrapped at that width.
		mTextArea.setSize(mTextArea.getPreferredSize());
		Dimension dim = mTextArea.getPreferredSize();
		dim.width += 2;
		dim.height += 2;
		return dim;
	}

	@Override
	public Dimension getMinimumSize(JComponent pC)
	{
		return getPreferredSize(pC);
	}

	@Override
	public Dimension getMaximumSize(JComponent pC)
	{
		return getPreferredSize(pC);
	}
}
