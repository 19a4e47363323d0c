/*
 * A panel whose BalloonHelp tooltip appears at a fixed point set by setToolTipLocation, (0, 0) by
 * default, wherever the mouse is.
 */
package kd.balloonhelp;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JToolTip;

public class BHPanel extends JPanel
{
	
	BalloonHelp balloon;
	
	int balloonX = 0;
	int balloonY = 0;
	
	public BHPanel()
	{	this(null);
	}
	
	public BHPanel(String help)
	{	super();
		balloon = BalloonHelp.createBalloonHelp(this, help);
	}
	
	public JToolTip createToolTip()
	{	return balloon;
	}
	
	public void setToolTipLocation(int x, int y)
	{	balloonX = x;
		balloonY = y;
	}

	/**
	 * The point is in this panel's coordinates and does not follow the mouse.
	 */
	public Point getToolTipLocation(MouseEvent event)
	{	return new Point(balloonX, balloonY);
	}

}
