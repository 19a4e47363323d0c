/*
 * A palette of 18 fixed swatches in a 2-by-9 grid, with three radio buttons on the east side that
 * pick an alpha of 0, 128 or 255. Pressing a swatch makes the panel's current color that swatch's
 * RGB combined with the chosen alpha. The press, release, move and drag events are then passed on
 * to listeners registered on the panel itself, so outside code listens to ColorPanel and reads
 * getColor. Choosing an alpha button gives every swatch the new alpha and then repaints the panel
 * once.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kd.balloonhelp.BHRadioButton;

public class ColorPanel extends JPanel {
	/**
	 * Palette colors; several differ from the java.awt.Color constants of similar name, e.g. Red
	 * here is (255,50,50) rather than (255,0,0).
	 */
	public static final Color White			= Color.white;
	public static final Color LightGray		= new Color(192, 192, 192);
	public static final Color Gray			= new Color(160, 160, 160);
	public static final Color Black			= Color.black;
	public static final Color Yellow		= new Color(240, 240, 96);
	public static final Color Gold			= new Color(255, 215, 0);
	public static final Color Orange		= new Color(255, 160, 0);
	public static final Color Red			= new Color(255, 50, 50);
	public static final Color DarkRed		= new Color(160, 50, 50);
	public static final Color Pink			= new Color(255, 192, 203);
	public static final Color Magenta		= new Color(255, 50, 255);
	public static final Color Purple		= new Color(128, 50, 128);
	public static final Color Blue			= new Color(50, 50, 255);
	public static final Color DarkBlue		= new Color(50, 50, 160);
	public static final Color SkyBlue		= new Color(153, 204, 240);
	public static final Color Cyan			= new Color(0, 205, 205);
	public static final Color Green			= new Color(50, 255, 50);
	public static final Color DarkGreen		= new Color(50, 160, 50);
	
	/**
	 * Current selection, replaced only through setColor, which builds a new Color each time.
	 */
	Color color = White;
	/**
	 * Array order is grid order: GridLayout fills rows left to right, so White through DarkRed
	 * (nine cells) form the top row and Pink through DarkGreen the bottom row.
	 */
	ColorCell[] colorCell = {
			new ColorCell(White)
			, new ColorCell(LightGray)
			, new ColorCell(Gray)
			, new ColorCell(Black)
			, new ColorCell(Yellow)
			, new ColorCell(Gold)
			, new ColorCell(Orange)
			, new ColorCell(Red)
			, new ColorCell(DarkRed)
			, new ColorCell(Pink)
			, new ColorCell(Magenta)
			, new ColorCell(Purple)
			, new ColorCell(Blue)
			, new ColorCell(DarkBlue)
			, new ColorCell(SkyBlue)
			, new ColorCell(Cyan)
			, new ColorCell(Green)
			, new ColorCell(DarkGreen)
	};
	/**
	 * Alpha applied by the next setColor; starts at 255 to match the opaque button, which is the
	 * one preselected.
	 */
	int alpha = 255;
	/**
	 * While false, calls to this panel's repaint() are dropped.
	 */
	boolean	repaintable = true;

	public ColorPanel() {
		super();

		setLayout(new BorderLayout());

		// Exactly 18 cells fit the 2x9 grid with 1-pixel gaps; the 3x1 panel holds the alpha
		// buttons top to bottom in creation order: transparent, translucent, opaque.
		JPanel cc = new JPanel(new GridLayout(2, 9, 1, 1));
		JPanel ac = new JPanel(new GridLayout(3, 1, 1, 1));
		setBackground(java.awt.Color.DARK_GRAY);
		cc.setBackground(java.awt.Color.DARK_GRAY);
		ac.setBackground(java.awt.Color.DARK_GRAY);

		for (int i=0; i<colorCell.length; i++) {
			cc.add(colorCell[i]);
		}

		add(cc, BorderLayout.CENTER);
		add(ac, BorderLayout.EAST);

		// Each AlphaButton adds itself to the east panel and to the button group in its
		// constructor, so the new instances need not be kept.
		AlphaListener al = new AlphaListener();
		new AlphaButton(0, ac, al, I18N.getString("ColorPanel.transparent"));
		new AlphaButton(128, ac, al, I18N.getString("ColorPanel.translucent"));
		new AlphaButton(255, ac, al, I18N.getString("ColorPanel.opaque"));
	}
	
	public Insets getInsets() {
		return new Insets(1, 1, 0, 1);
	}
	
	public void repaint() {
		if (repaintable) {
			super.repaint();
		}
	}

	/**
	 * Keeps the argument's RGB but always substitutes the panel's alpha, e.g. Red with translucent
	 * chosen gives (255,50,50,128).
	 */
	public void setColor(Color color) {
		this.color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}
	
	public Color getColor() {
		return color;
	}
	
	/**
	 * Field initializers run before the constructor body, so this group exists when the
	 * constructor creates the AlphaButtons; it makes the three buttons mutually exclusive.
	 */
	ButtonGroup bgrAlpha = new ButtonGroup();
	
	/**
	 * Radio button drawn entirely by two icons named after its alpha, e.g. alpha 128 loads
	 * image/btnAlpha128.gif and image/btnAlpha128on.gif, relative to the kd package.
	 */
	class AlphaButton extends BHRadioButton {
		int alpha = 255;
		Icon iconNormal;
		Icon iconSelected;

		public AlphaButton(int alpha, JPanel ac, AlphaListener al, String toolTipText) {
			super(toolTipText);

			this.alpha = alpha;
			this.addActionListener(al);
			this.setFocusPainted(false);
			ac.add(this);
			bgrAlpha.add(this);
			
			this.setPreferredSize(new Dimension(32, 9));

			iconNormal   = createIcon("image/btnAlpha" + alpha + ".gif");
			iconSelected = createIcon("image/btnAlpha" + alpha + "on.gif");

			if (alpha == 255) {
				this.setSelected(true);
			}
		}

		/**
		 * Replaces all default painting, so no text or radio indicator is drawn, only the icon for
		 * the current state.
		 */
		public void paint(Graphics g) {
			if (isSelected()) {
				iconSelected.paintIcon(this, g, 0, 0);
			}
			else {
				iconNormal.paintIcon(this, g, 0, 0);
			}
		}
	}

	/**
	 * Changes only the swatches and the alpha for later presses; a color already chosen keeps its
	 * old alpha until a swatch is pressed again.
	 */
	class AlphaListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			AlphaButton abt = (AlphaButton) e.getSource();
			alpha = abt.alpha;
			repaintable = false;
			for (int i=0; i<colorCell.length; i++) {
				colorCell[i].setAlpha(alpha);
			}
			repaintable = true;
			repaint();
		}
	}
	
	/**
	 * The event is passed on unchanged, so its source and coordinates are those of the cell, not
	 * this panel.
	 */
	void colorCellPressed(MouseEvent e) {
		for (MouseListener ml: getMouseListeners()) {
			ml.mousePressed(e);
		}
	}

	void colorCellReleased(MouseEvent e) {
		for (MouseListener ml: getMouseListeners()) {
			ml.mouseReleased(e);
		}
	}

	void colorCellMoved(MouseEvent e) {
		for (MouseMotionListener mml: getMouseMotionListeners()) {
			mml.mouseMoved(e);
		}
	}

	void colorCellDragged(MouseEvent e) {
		for (MouseMotionListener mml: getMouseMotionListeners()) {
			mml.mouseDragged(e);
		}
	}

	class ColorCell extends JLabel {
		Color cellColor;
		boolean hasAlpha = false;

		public ColorCell(Color color) {
			super();
			cellColor = color;
			// The swatch starts fully opaque regardless of the passed color's alpha.
			setBackground(new Color(cellColor.getRGB(), false));
			setOpaque(true);

			addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e) {
					// The color is set before forwarding, so a listener reacting to the press
					// reads the new color from getColor.
					setColor(cellColor);
					colorCellPressed(e);
				}

				public void mouseReleased(MouseEvent e) {
					colorCellReleased(e);
				}
			});

			addMouseMotionListener(new MouseMotionAdapter(){
				public void mouseMoved(MouseEvent e) {
					colorCellMoved(e);
				}

				public void mouseDragged(MouseEvent e) {
					colorCellDragged(e);
				}
			});
			
		}
		
		/**
		 * RGB survives both branches, so Blue at 128 becomes (50,50,255,128) and returning to 255
		 * restores plain (50,50,255).
		 */
		public void setAlpha(int alpha) {
			if (alpha == 255) {
				hasAlpha = false;
				cellColor = new Color(cellColor.getRGB(), false);
			}
			else {
				hasAlpha = true;
				cellColor = new Color(cellColor.getRed(), cellColor.getGreen(), cellColor.getBlue(), alpha);
			}
			setBackground(cellColor);
		}
		
		public void paint(Graphics g) {
			// At alpha 0 the cell shows plain white; at 128, Blue blends with white to roughly
			// (152,152,255).
			if (hasAlpha) {
				// paint over white so the translucent color shows against a plain base
				int w = getWidth();
				int h = getHeight();
				g.setColor(Color.white);
				g.fillRect(0, 0, w, h);
				g.setColor(cellColor);
				g.fillRect(0, 0, w, h);
			}
			else {
				super.paint(g);
			}
		}
	}
	
	ImageIcon createIcon(String fname) {
		return new ImageIcon(this.getClass().getResource(fname));
	}
}
