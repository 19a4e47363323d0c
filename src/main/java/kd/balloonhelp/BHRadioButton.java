/*
 * A borderless, non-focusable radio button whose tooltip is a BalloonHelp shown just below it.
 * While pressed, it shifts two pixels right and down to look pushed in.
 */
package kd.balloonhelp;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JRadioButton;
import javax.swing.JToolTip;

public class BHRadioButton extends JRadioButton
{
	BalloonHelp balloon;
	int ox=-1, oy=-1;
	
	public BHRadioButton()
	{	this(null);
		customize();
	}

	public BHRadioButton(String help)
	{	super();
		balloon = BalloonHelp.createBalloonHelp(this, help);
		customize();
	}

	private void customize()
	{	setContentAreaFilled(false);
		setBorder(null);
		
		// borderPainted=trueでもボタンのボーダーを表示しないようにする。
		setFocusable(false);
		
		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e)
			{	if (ox < 0)
				{	ox = getX();
					oy = getY();
				}
				setLocation(ox+2, oy+2);
			}
			public void mouseReleased(MouseEvent e)
			{	setLocation(ox, oy);
			}
		});
	}
	
	public JToolTip createToolTip()
	{	return balloon;
	}
	
	/**
	 * The balloon is anchored at this button's lower-left corner.
	 */
	public Point getToolTipLocation(MouseEvent event)
	{	return BalloonHelp.getBalloonHelpLocation(event);
	}

}
