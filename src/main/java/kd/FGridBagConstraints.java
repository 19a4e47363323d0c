package kd;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints with setters for the insets, the cell bounds and the weights.
 */
public class FGridBagConstraints extends GridBagConstraints {
	public void setInsets(int top, int left, int bottom, int right) {
		insets = new Insets(top, left, bottom, right);
	}

	public void setBounds(int gridx, int gridy, int gridwidth, int gridheight) {
		this.gridx = gridx;
		this.gridy = gridy;
		this.gridwidth = gridwidth;
		this.gridheight = gridheight;
	}

	public void setWeight(double weightx, double weighty) {
		this.weightx = weightx;
		this.weighty = weighty;
	}
}
