/*
 * Panel whose margins come from fixed insets given at construction rather than from a border;
 * layout managers place children inside getInsets.
 */
package kd;

import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class FPanel extends JPanel {

	/**
	 * Zero margins until a constructor or setInsets replaces them.
	 */
	Insets insets = new Insets(0, 0, 0, 0);

	public FPanel()
	{
	}
	
	public FPanel(LayoutManager lm) {
		this.setLayout(lm);
	}
	
	public FPanel(int top, int left, int bottom, int right) {
		setInsets(top, left, bottom, right);
	}
	
	public FPanel(int top, int left, int bottom, int right, LayoutManager lm) {
		setInsets(top, left, bottom, right);
		this.setLayout(lm);
	}
	
	/**
	 * The same margin on all four sides.
	 */
	public FPanel(int margin, LayoutManager lm) {
		setInsets(margin, margin, margin, margin);
		this.setLayout(lm);
	}

	public void setInsets(int top, int left, int bottom, int right) {
		this.insets = new Insets(top, left, bottom, right);
	}
	
	public Insets getInsets() { return insets; }
}
