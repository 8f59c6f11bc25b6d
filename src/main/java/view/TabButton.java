/*
 * Toggle button for tab-like strips that draws its own translucent highlight in place of the
 * standard filled background. A mouse listener added at construction keeps a hover flag up to
 * date. paintComponent fills the whole button with a stronger tint when selected, or a weaker one
 * while hovered, and then lets the usual text and icon painting run on top.
 */
package view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import resources.LF;

public class TabButton extends JToggleButton
{
	/**
	 * Both highlight colors reuse the LF light base RGB; hover uses alpha 64 and selection 128, so
	 * the selected tint is twice as opaque.
	 */
	private static final Color COLOR_MOUSE_OVER = new Color(LF.LIGHT_BASE_COLOR.getRed(), LF.LIGHT_BASE_COLOR.getGreen(), LF.LIGHT_BASE_COLOR.getBlue(), 64);
	private static final Color COLOR_SELECTED = new Color(LF.LIGHT_BASE_COLOR.getRed(), LF.LIGHT_BASE_COLOR.getGreen(), LF.LIGHT_BASE_COLOR.getBlue(), 128);
	private static final long serialVersionUID = 734483047028823428L;
	private boolean isMouseOver = false;
	private boolean selectable = true;
	public TabButton()
	{
		super();
		initialize();
	}

	public TabButton(String text, Icon icon)
	{
		super(text, icon, false);
		initialize();
	}
	
	private void initialize()
	{
		setContentAreaFilled(false);
		setIconTextGap(2);
		setMargin(new Insets(2, 2, 2, 2));
		setFocusPainted(false);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		addMouseListener(new MouseAdapter(){

			@Override
			public void mouseEntered(MouseEvent e)
			{
				super.mouseEntered(e);
				isMouseOver = true;
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				super.mouseExited(e);
				isMouseOver = false;
			}});
	}
	
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Color oldColor = g.getColor();
		// Selection takes precedence over hover; after setSelectable(false) a selected button
		// shows only the hover tint.
		if(selectable && isSelected()) {
			g.setColor(COLOR_SELECTED);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		else if(isMouseOver)
		{
			g.setColor(COLOR_MOUSE_OVER);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setColor(oldColor);
		super.paintComponent(g);
	}
	
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

}
