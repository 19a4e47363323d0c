/*
 * Two stacked image buttons step an integer down or up by one inside [min, max] and notify one
 * listener when the value actually changes. setValue clamps every change, whether it comes from
 * the buttons or from callers.
 */
package kd;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import kd.balloonhelp.BHButton;

public class Volume extends JPanel
{
	VolumeButton    btnNarrower = new VolumeButton("image/vlmNarrower.gif", -1, I18N.getString("Volume.thin"));
	VolumeButton    btnWider	= new VolumeButton("image/vlmWider.gif", 1, I18N.getString("Volume.thicken"));
	
	ActionListener al = null;

	int max = 10;
	int min = 0;
	int value = min;
	
	public Volume(int max, int min, int value)
	{	super();
		this.max = max;
		this.min = min;
		// max and min must be set before this clamp; no listener exists yet, so no event fires
		// from the constructor.
		setValue(value);
		setLayout(new GridLayout(2, 1));
		add(btnNarrower);
		add(btnWider);
	}

	public void setValue(int v)
	{
		if (v < min)
		{	v = min;
		}
		if (v > max)
		{	v = max;
		}
		// For example, with max 10 and value 10, the wider button asks for 11, which is clamped to
		// 10, so no event is sent.
		if (value != v)
		{	value = v;
			if (al != null)
			{	ActionEvent ae = new ActionEvent(this, value, "ValueChanged");
				al.actionPerformed(ae);
			}
		}
	}
	
	public int getValue()
	{	return value;
	}

	/**
	 * super is not called, so only the two buttons are disabled and the panel's own enabled state
	 * is unchanged.
	 */
	@Override
	public void setEnabled(boolean e)
	{	btnNarrower.setEnabled(e);
		btnWider.setEnabled(e);
	}

	/**
	 * Only one listener is kept, and a later call replaces the earlier one.
	 */
	public void addActionListener(ActionListener al)
	{	this.al = al;
	}
	

	class VolumeButton extends BHButton
	{	int diff;
		public VolumeButton(String fname, int diff, String toolTipText)
		{	super(fname, toolTipText);
			setMargin(new Insets(0, 0, 0, 0));
			this.diff = diff;
			addActionListener(new ActionListener()
			{	public void actionPerformed(ActionEvent e)
				{	setValue(value+VolumeButton.this.diff);
				}
			});
		}
	}
}
