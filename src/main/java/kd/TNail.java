package kd;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The thumbnail of one open sheet in {@link TNailPanel}: a scaled, live copy of the sheet with the
 * sheet window's visible area drawn on it. A click brings the sheet window to the front and the
 * thumbnail to the top; dragging the drawn area scrolls the sheet window.
 */
public class TNail extends JComponent {
	/** Width of every thumbnail; TNailPanel resets it to its own width before setScale(). */
	public static int TNailWidth = 160;

	int SID;
	ClientPanel client;
	TNailPanel tNPanel;
	SheetInfo info;
	/** A non-editing copy of the sheet, built as ReplayFNSheet builds one, never shown itself. */
	FNodeSheet sheet;
	double scale = 1.0;
	/** The sheet window's visible area, in sheet pixels. */
	Rectangle view = new Rectangle();
	/** Where in the visible area the pointer was pressed, or null outside it. */
	Point grab = null;

	public TNail(ClientPanel client, TNailPanel tNPanel, int UID, SheetInfo info) {
		this.client = client;
		this.tNPanel = tNPanel;
		this.info = info;
		SID = info.SID;

		sheet = new FNodeSheet() {
			// The copy follows the commands the sheet gets and sends none of its own.
			public void addCommand(String OID, String op, String params) {}
			public void repaint() { if (isRepaintable()) TNail.this.repaint(); }
		};
		sheet.setProps(UID, info.SID, info.width, info.height, info.gridWidth,
				KDUtil.getPreferredFontSize(info.fontSize), client);
		sheet.initVote();
		sheet.setLayout(null);
		sheet.setSize(info.width, info.height);
		sheet.setShowGrid(false);
		sheet.rHandle = sheet.new ResizeHandle(sheet);

		setToolTipText(info.name);
		setScale();

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				Point p = toSheet(e.getPoint());
				grab = view.contains(p) ? new Point(p.x - view.x, p.y - view.y) : null;
				TNail.this.client.toFrontFNSFrame(SID);
				TNail.this.tNPanel.toTop(TNail.this);
			}
		});
		addMouseMotionListener(new MouseAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (grab == null) return;
				Point p = toSheet(e.getPoint());
				setViewPoint(Math.max(0, Math.min(p.x - grab.x, info.width - view.width)),
						Math.max(0, Math.min(p.y - grab.y, info.height - view.height)));
				TNail.this.client.dragSheet(SID, view.x, view.y);
			}
		});
	}

	Point toSheet(Point p) {
		return new Point((int) (p.x / scale), (int) (p.y / scale));
	}

	/** Fits the thumbnail to TNailWidth, keeping the sheet's proportions. */
	public void setScale() {
		scale = (double) TNailWidth / info.width;
		setSize(TNailWidth, (int) Math.round(info.height * scale));
		repaint();
	}

	/** Applies a command body (UID, OID, op, ...) of this sheet to the copy. */
	public void reflectCommand(String command) {
		// Mouse pointers are shown by the sheet window, which the copy does not have.
		if (command.split(FNodeSheet.PS)[2].equals(KDAction.MouseStatus)) return;
		sheet.reflectCommand(command);
	}

	public void setViewPoint(int x, int y) {
		view.setLocation(x, y);
		repaint();
	}

	public void setViewSize(int w, int h) {
		view.setSize(w, h);
		repaint();
	}

	public void setRepaintable(boolean r) {
		sheet.setRepaintable(r);
		if (r) repaint();
	}

	protected void paintComponent(Graphics g) {
		if (!sheet.isRepaintable()) return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(scale, scale);
		sheet.paint(g2);
		g2.dispose();

		g.setColor(Color.red);
		g.drawRect((int) (view.x * scale), (int) (view.y * scale),
				(int) (view.width * scale) - 1, (int) (view.height * scale) - 1);
		g.setColor(Color.darkGray);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.setFont(KDUtil.getFontForTNail());
		g.drawString(info.name, 4, g.getFontMetrics().getAscent() + 2);
	}
}
