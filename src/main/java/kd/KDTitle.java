/*
 * Shows a borderless splash window with a title image loaded from the class resource path and a
 * grey status line along the bottom, which callers update through setMessage.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class KDTitle extends JWindow {

	/**
	 * Starts as a single space so the label keeps a line of height when pack runs.
	 */
	JLabel lblMessage = new JLabel(" ");

	public KDTitle(){
		JLabel image = new JLabel(new ImageIcon(getClass().getResource("image/title.jpg")));
		Color back = new Color(192, 192, 192);
	lblMessage.setOpaque(true);
	lblMessage.setBackground(back);
	lblMessage.setBorder(BorderFactory.createMatteBorder(4,4,4,4, back));
	lblMessage.setFont(KDUtil.getFontForItem());
		JPanel contentPane = (JPanel)this.getContentPane();
		contentPane.setBorder(BorderFactory.createLineBorder(Color.darkGray));
		contentPane.setLayout(new BorderLayout());
		contentPane.add(image, BorderLayout.CENTER);
		contentPane.add(lblMessage, BorderLayout.SOUTH);
		pack();
	}
	public void setMessage(String message){
		lblMessage.setText(message);
		repaint();
	}
}
