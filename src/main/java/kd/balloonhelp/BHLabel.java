/*
 * A label, optionally with an icon from KDUtil.createIcon, whose tooltip is a BalloonHelp placed
 * at its lower-left corner. Each constructor registers the help text as the tooltip text.
 */
package kd.balloonhelp;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JToolTip;

import kd.KDUtil;

public class BHLabel extends JLabel
{
	BalloonHelp balloon;
	
	public BHLabel()
	{	this(null);
	}
	
	public BHLabel(String help)
	{	super();
		balloon = BalloonHelp.createBalloonHelp(this, help);
	}

	public BHLabel(String fname, String toolTipText)
	{	super(KDUtil.createIcon(fname));
		balloon = BalloonHelp.createBalloonHelp(this, toolTipText);
	}
	
	public JToolTip createToolTip()
	{	return balloon;
	}
	
	/**
	 * Ignores the mouse position and uses the label's height, so the balloon appears just below
	 * it.
	 */
	public Point getToolTipLocation(MouseEvent event)
	{	return BalloonHelp.getBalloonHelpLocation(event);
	}

}
