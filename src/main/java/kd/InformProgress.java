/*
 * An internal frame with a caption above a progress bar that runs from 0 to the given maximum.
 * setValue advances the bar, and center places the frame in the middle of a rectangle given in its
 * parent's coordinates.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * 処理の進捗を表示するプログレスバーです。
 */
public class InformProgress extends JInternalFrame {
	private JProgressBar progressBar = new JProgressBar();
	
	/**
	 *　コンストラクタです。<br>
	 * 引数で指定された最大値で作成されるメッセージとプログレスバーの複合フレームです。
	 */
	public InformProgress(int max) {
		super();
		progressBar.setMinimum(0);
		progressBar.setMaximum(max);
		progressBar.setValue(0);
		progressBar.setPreferredSize(new Dimension(320,48));
		
		JLabel lbl = new JLabel(I18N.getString("InformProgress.wait"));
		lbl.setFont(KDUtil.getFontForCaption());

		setFrameIcon(KDUtil.kdIcon);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		getContentPane().add(lbl, BorderLayout.NORTH);
		pack();
	}
	
	public void setValue(int v) {
		progressBar.setValue(v);
	}
	
	public void center(Rectangle parent) {
		// Each edge is the rectangle's origin plus half the leftover space; an 800 wide area and a
		// 340 wide frame put x at the rectangle's x plus 230.
		setLocation(parent.x + (parent.width - getWidth()) / 2, parent.y + (parent.height - getHeight()) / 2);
	}
}
