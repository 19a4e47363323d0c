/*
 * A tooltip drawn as a translucent rounded rectangle with an orange border, with the normal
 * tooltip text on top. createBalloonHelp binds a balloon to a component and sets its help text.
 * The BH components return that balloon from createToolTip and place it through
 * getBalloonHelpLocation. getPreferredSize adds 20 pixels to each side length, and paint shifts
 * the text by 10, so the text sits inside that margin.
 */
package kd.balloonhelp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class BalloonHelp extends JToolTip
{

	/**
	 * An alpha of 208 out of 255 makes these colours partly see-through.
	 */
	public static final Color COLOR_TEXT = new Color(0, 0, 0, 208);
	public static final Color COLOR_BORDER = new Color(255, 160, 0, 208);
	public static final Color COLOR_BACKGROUND = new Color(255, 255, 225, 208);

	static final int margin = 10;
	static final int margin2 = 20;
	
	static final float BORDER_POS = 4f;
	static final float BORDER_DIFF = -9f;
	static final float BORDER_ARCH = 25f;

	public static final BasicStroke STROKE_BORDER = new BasicStroke(2f);

	Shape round;
	
	public BalloonHelp()
	{	super();
		setOpaque(false);
	}
	
	public void paint(Graphics g)
	{
		// With no tooltip text, nothing is painted.
		String text = getComponent().getToolTipText();
		if (text == null)
		{	return;
		}
		
		Graphics2D g2 = (Graphics2D)g;
		
		Component parent = getParent();
		// Clearing the parent's opacity lets the area outside the rounded corners show what lies
		// beneath, not the parent's background.
		if (parent != null && parent instanceof JComponent)
		{	JComponent jp = (JComponent)parent;
			if (jp.isOpaque())
			{	jp.setOpaque(false);
			}
		}
		
		// The shape spans from 4 to size minus 5; for a width of 120 it runs from x 4 to 115, and
		// the 2-pixel stroke stays within the bounds.
		round = new RoundRectangle2D.Float(
			 BORDER_POS, BORDER_POS,
			 (float)getWidth() + BORDER_DIFF, (float)getHeight() + BORDER_DIFF,
			 BORDER_ARCH, BORDER_ARCH);
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(COLOR_BACKGROUND);
		g2.fill(round);
		g2.setColor(COLOR_BORDER);
		g2.setStroke(STROKE_BORDER);
		g2.draw(round);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
		
		g.translate(margin, margin);
		
		// Only the look and feel's component painting runs, over the balloon; opaque is false, so
		// no background is filled over it.
		super.paintComponent(g);
	}
	
	public Dimension getPreferredSize()
	{	Dimension d = super.getPreferredSize();
		return new Dimension((int)d.getWidth()+margin2, (int)d.getHeight()+margin2);
	}

	
	public static BalloonHelp createBalloonHelp(JComponent c, String help)
	{	BalloonHelp balloon = new BalloonHelp();
		balloon.setComponent(c);
		// A null help leaves the component with no tooltip text, and paint then draws nothing.
		c.setToolTipText(help);
		return balloon;
	}

	public static Point getBalloonHelpLocation(MouseEvent event)
	{	Dimension d = ((Component)event.getSource()).getSize();
		// In the source component's coordinates, so the balloon's top-left meets the component's
		// lower-left corner.
		return new Point(0, d.height);
	}

}
