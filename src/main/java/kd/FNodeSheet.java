package kd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import kd.balloonhelp.BHPanel;

//######################################################
public class FNodeSheet extends BHPanel {

	public static Color colorShadow = colorSelected;
	public static Color colorGrid = Color.lightGray;
	public static Color colorSheet = new Color(253, 253, 253);
	public static BasicStroke bs1 = new BasicStroke(1f);
	public static BasicStroke ds3b = new BasicStroke(8f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 10f, dash3, 0f);

	public static String GID_nonGrouped = "-1";

	FNodeSheet sheet;
	ClientPanel client;
	FNSFrame parent;
	String groupName;
	String sheetName;
	int parentGID = -1;
	int SID = -1;
	int UID = -1;
	int lastCID = 0;

	int authorship = 0;

	public static int WM_Edit = 1;
	public static int WM_Link = 2;
	int workMode = WM_Edit;
	boolean initLWordVisible = true;
	FLink selectedFLink = null;

	public int sheetWidth = 400;
	public int sheetHeight = 300;
	public Dimension sheetSize = new Dimension(sheetWidth, sheetHeight);
	public int xPressedOnSheet;
	public int yPressedOnSheet;
	public int xDraggingOnSheet;
	public int yDraggingOnSheet;
	public int ignoreMouseMovePixels = 0;

	Hashtable<String, FObject> fObjects = new Hashtable<String, FObject>();
	Hashtable<String, FObject> objShadows = new Hashtable<String, FObject>();
	Hashtable<String, FObject> objSelecteds = new Hashtable<String, FObject>();
	Hashtable<String, FObject> objHighlighteds = new Hashtable<String, FObject>();
	Hashtable usersRW = new Hashtable();
	Hashtable usersRO = new Hashtable();
	Vector<FObject> fObjectsZOrder = new Vector<FObject>();
	Vector<String> fOIDsCreateOrder = new Vector<String>();

	FObject linkSrc = null;
	FObject pressedFObject = null;
	int numFNode = 0;
	int numFGroup = 0;
	int numFLink = 0;
	boolean repaintable = true;
	boolean showDraggingBound = false;
	boolean showMyMouseCursor = false;
	boolean showGrid = true;
	boolean paintBackAll = false;

	Rectangle draggingBound = new Rectangle();
	ResizeHandle rHandle = null;

	JTextArea inputBox = new JTextArea();
	String inputBoxOID = "";
	FObject inputBoxTarget;
	String inputBoxPrevText;
	Image bgImage = null;
	int bgIID = -1;
	int bgWidth = 0;
	int bgHeight = 0;
	int bgOrgnScale = 100;
	int bgScale = 0;

	public int initGridWidth = 20;
	public int gridWidth = initGridWidth;
	public int gridWidthHalf;
	public int maxNodeWidth;
	public int fontSize = 12;

	private Font fontAwareness;
	private int fontAwarenessHeight;
	private Font fontVote;
	private int fontVoteHeight;
	public int voteWidth;
	public int voteMargin;
	private String[] voteCaptions;
	private Color[] voteColors;
	public int voteCategoryNum;

	private int fontDrawType = FDT_Sandwich;
	public static int FDT_Sandwich = 2;

	private int mx = 0;
	private int my = 0;
	private int prevMx = -1;
	private int prevMy = -1;
	private boolean mv = true; //Mouse Visible

	boolean doResizeInputBox = true;

	//Communication Parameter Delimiters
	static String PS = "\t"; //Parameter Separator
	static String VS = ","; //Value Separator
	static String LF = "\n"; //Line Feed
	static String CR = KDUtil.CR;

	//DispNameMethod (FObject)
	private int dispNameMethod = DNM_None;
	public static int DNM_None = 0;
	public static int DNM_OnSheet = 1;
	public static int DNM_OnToolTip = 2;
	public static int DNM_DispOID = 8;
	/**
	 * Selects the low three bits, which hold the display method apart from DNM_DispOID.
	 */
	public static int DNM_DispOIDMask = 7; //Mask for the display methods other than DNM_DispOID
	static final SimpleDateFormat DFTime = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");
	static final NumberFormat NFPercent = new DecimalFormat("00");

	Vector prevParams = new Vector(100);
	StringDynamicArray doneCommands = new StringDynamicArray(100);
	boolean logging = false;
	JPopupMenu popupExternalLink = new JPopupMenu();
	ExternalLinkPopupActionListener popupExternalLinkListner = new ExternalLinkPopupActionListener();
	private String tooltip;
	FObject tooltipFo;

	/**
	 * Leaves client and the other setup unset; setProps must run before any method that uses
	 * client.
	 */
	public FNodeSheet() {
	}

	public FNodeSheet(int UID, int SID, int w, int h, int gridWidth_in,
			int fontSize_in, ClientPanel client_in) {
		setProps(UID, SID, w, h, gridWidth_in, fontSize_in, client_in);
		// Only this constructor turns logging on.
		logging = true;
		initVote();

		this.setLayout(null);
		this.setBackground(colorSheet);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				mPressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				mReleased(e);
			}

			public void mouseClicked(MouseEvent e) {
				mClicked(e);
			}

		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				mMoved(e);
			}

			public void mouseDragged(MouseEvent e) {
				mDragged(e);
			}
		});

		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_A,
				InputEvent.CTRL_MASK);
		this.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectAllFObjects();
			}
		}, copy, JComponent.WHEN_IN_FOCUSED_WINDOW);

		//Drop Target
		new DropTarget(this, new DropHandler(this));
		initInputBox();

		rHandle = new ResizeHandle(this);
	}

	public void initVote() {
		voteCaptions = ClientPanel.voteCaptions.split(",");
		voteCategoryNum = voteCaptions.length;
		System.out.println("voteCategoryNum=" + voteCategoryNum);
		//----------------------------------------
		voteColors = new Color[voteCategoryNum];
		// Only six colours exist, so at most six comma-separated vote captions are supported.
		Color[] colors = new Color[] { ColorPanel.Blue, ColorPanel.Red,
				ColorPanel.Orange, ColorPanel.Green, ColorPanel.Pink,
				ColorPanel.SkyBlue };
		for (int i = 0; i < voteCategoryNum; i++) {
			voteColors[i] = colors[i];
		}
	}

	public void setProps(int UID, int SID, int w, int h, int gridWidth_in,
			int fontSize_in, ClientPanel client_in) {
		this.sheet = this;
		this.UID = UID;
		this.SID = SID;
		client = client_in;

		// initGridWidth becomes the snapping step restored by setAdjustGrid(true).
		this.gridWidth = initGridWidth = gridWidth_in;
		this.gridWidthHalf = gridWidth / 2;
		// With grid 20 and ten grid cells, the node width limit is 20*10+1 = 201.
		this.maxNodeWidth = this.initGridWidth
				* client.gridNumForMaxNodeWidth + 1;

		this.fontSize = fontSize_in;

		this.setSheetSize(w, h);

		this.fontAwareness = new Font("Dialog", Font.PLAIN, 10);
		this.fontAwarenessHeight = 12;
		this.fontVote = new Font("Dialog", Font.BOLD, 12);
		this.fontVoteHeight = 14;
		this.voteMargin = 2;
		// The vote box is the font height plus a margin on each side: 14+2*2 = 18.
		this.voteWidth = fontVoteHeight + voteMargin * 2;
	}

	public void setName(String groupName, String sheetName) {
		this.groupName = groupName;
		this.sheetName = sheetName;
		super.setName(KDS.getSheetTitle(groupName, sheetName));
	}

	public String getFileName() {
		// Group and sheet names are joined with a hyphen, e.g. "g-s".
		return this.groupName + "-" + this.sheetName;
	}

	/**
	 * Bit 8 (DNM_DispOID) is toggled independently of the low three bits, which hold one of None,
	 * OnSheet or OnToolTip. From 9 (OnSheet+OID), method 8 gives 1 and method 2 gives 10.
	 */
	public void setDispNameMethod(int method) {
		int prevDispOID = dispNameMethod & DNM_DispOID;
		int prevDispOthers = dispNameMethod & DNM_DispOIDMask;
		if (method >= DNM_DispOID) {
			dispNameMethod = prevDispOID >= DNM_DispOID ? 0 : DNM_DispOID;
			dispNameMethod += prevDispOthers;
		} else {
			dispNameMethod = method + prevDispOID;
		}
		// The tooltip is cleared for every call except OnToolTip, including a bare OID toggle.
		if (method != DNM_OnToolTip) {
			this.setToolTipText(null);
		}
	}

	public void setWorkMode(int mode) {
		// Any mode change clears the selection. parent must already be set, because both branches
		// use it.
		workMode = mode;
		unselectObjSelecteds();
		if (workMode == WM_Edit) {
			client.setCursorOfComponents(parent, ClientPanel.CursorDefault);
			parent.setWorkMode_Link(false);
		} else if (workMode == WM_Link) {
			client.setCursorOfComponents(parent, ClientPanel.CursorLink);
		}
	}

	public int getWorkMode() {
		return workMode;
	}

	public void setSheetSize(int w, int h) {
		this.sheetSize.setSize(w, h);
		this.sheetWidth = w;
		this.sheetHeight = h;
		this.setPreferredSize(this.sheetSize);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// A sheet narrower or shorter than the screen makes paint fill the outside area first.
		this.paintBackAll = (w < screenSize.width) || (h < screenSize.height);
	}

	public void setParent(FNSFrame parent) {
		this.parent = parent;
	}

	public void setParentGID(int parentGID) {
		this.parentGID = parentGID;
	}

	public int getParentGID() {
		return parentGID;
	}

	public void setSID(int SID) {
		this.SID = SID;
	}

	public int getSID() {
		return SID;
	}

	public void setUID(int UID) {
		this.UID = UID;
		KDUtil.out("UID=" + UID);
	}

	public int getUID() {
		return UID;
	}

	public void setShowGrid(boolean g) {
		this.showGrid = g;
	}

	public void setAdjustGrid(boolean adjust) {
		// A width of 1 makes adjustGrid return non-negative positions unchanged, which turns
		// snapping off.
		this.gridWidth = adjust ? initGridWidth : 1;
	}

	public void setDoResizeInputBox(boolean d) {
		this.doResizeInputBox = d;
	}

	public boolean isDoResizeInputBox() {
		return this.doResizeInputBox;
	}

	public void setInitLWordVisible(boolean v) {
		this.initLWordVisible = v;
	}

	public void setBGScale(int s) {
		// The scale is a percentage of bgOrgnScale (100): a 640-pixel-wide image at 50 becomes
		// 320. It reads bgImage, so call it after setBGImageFile. Without an image all three
		// values become 0.
		this.bgScale = bgImage == null ? 0 : s;
		this.bgWidth = bgImage == null ? 0 : bgImage.getWidth(this) * bgScale
				/ bgOrgnScale;
		this.bgHeight = bgImage == null ? 0 : bgImage.getHeight(this)
				* bgScale / bgOrgnScale;
	}

	public int getBGScale() {
		return this.bgScale;
	}

	public void setBGImageFile(int IID) {
		this.bgIID = IID;
		// Any IID of -1 or below clears the image. bgWidth and bgHeight keep their old values
		// until setBGScale runs.
		bgImage = IID > -1 ? new ImageIcon(client.getImage(bgIID)).getImage()
				: null;
	}

	public void unselectObjSelecteds() {
		// Each selected object is deselected through select before the maps are cleared. The input
		// box and resize handle are then hidden.
		for (FObject fo : this.fObjects.values())
			if (fo.isSelected()) this.select(fo.getOID(), false);

		objSelecteds.clear();
		objShadows.clear();
		setInputBox(null);
		this.rHandle.setVisible(false);
		if (this.selectedFLink != null) {
			this.selectedFLink = null;
			parent.setLWordVisibleState(false, null);
		}
	}

	boolean shiftKeyPressing = false;

	public boolean isShiftKeyPressing() {
		return this.shiftKeyPressing;
	}

	public FObject hit(int x, int y) {
		// Walks from the end of the z-order, so the topmost object under the point wins.
		for (int i = fObjectsZOrder.size() - 1; i > -1; i--) {
			FObject fo = fObjectsZOrder.get(i);
			if (fo.containsOnSheet(x, y)) return fo;
		}
		return null;
	}

	public boolean isMouseMoved(int x1, int y1, int x2, int y2) {
		return isMouseMoved(x1 - x2, y1 - y2);
	}

	public boolean isMouseMoved(int dx, int dy) {
		// With ignoreMouseMovePixels 0, any non-zero delta counts as movement.
		return !(Math.abs(dx) <= ignoreMouseMovePixels && Math.abs(dy) <= ignoreMouseMovePixels);
	}

	public boolean isRightButtonDown(MouseEvent e) {
		// Ctrl+left click is treated as a right click.
		return e.getButton() == MouseEvent.BUTTON3
				|| (e.getButton() == MouseEvent.BUTTON1 && e.isControlDown());
	}

	private boolean rightButtonDown = false;

	private boolean isNotEditable() {
		return client.exLinkToMapDialog.isVisible();
	}

	public void mMoved(MouseEvent e) {
		if (isNotEditable()) return;

		this.mx = e.getX();
		this.my = e.getY();
		if (pressedFObject != null) pressedFObject.fMMoved(mx, my);

		// Tooltips are built only when the low bits select OnToolTip. The ID line is added when
		// bit 8 is set.
		if ((dispNameMethod & DNM_DispOIDMask) != DNM_OnToolTip) return;

		FObject tooltipFo = hit(mx, my);
		if (tooltipFo != null) {
			// Placed 20 pixels below the pointer.
			this.setToolTipLocation(mx, my + 20);
			tooltip = (dispNameMethod & DNM_DispOID) > 0 ? "<html>[ID] "
					+ tooltipFo.getOID() + "<br>[" + I18N.getString("FNodeSheet.author")
					+ "] " + client.getOwnerName(tooltipFo.UID) : "<html>["
					+ I18N.getString("FNodeSheet.author") + "] " + client.getOwnerName(tooltipFo.UID);
			if (tooltipFo.isLocked())
				tooltip += "<br>[" + I18N.getString("FNodeSheet.locker") + "] "
						+ client.getOwnerName(tooltipFo.lockedUID);
			this.setToolTipText(tooltip += "</html>");
		} else {
			this.setToolTipText(null);
		}
	}

	public void mDragged(MouseEvent e) {
		if (isNotEditable()) return;
		if (rightButtonDown) return;
		if (this.workMode != WM_Edit) return;

		// With no object pressed, the drag only moves the rubber-band corner. The repaint then
		// recomputes draggingBound.
		if (this.pressedFObject == null) {
			this.mx = e.getX();
			this.my = e.getY();
			this.xDraggingOnSheet = this.mx = e.getX();
			this.yDraggingOnSheet = this.my = e.getY();
			super.repaint();
		} else {
			pressedFObject.fMDragged(e);
		}
	}

	public void mPressed(MouseEvent e) {
		if (isNotEditable()) {
			this.pressedFObject = null;
			return;
		}

		int x = e.getX();
		int y = e.getY();

		// Kept until release so mDragged ignores right-button drags.
		rightButtonDown = isRightButtonDown(e);

		//--------------------------------
		this.pressedFObject = hit(x, y);

		if (this.pressedFObject == null) {
			// A right press on empty sheet starts no rubber band and leaves the press coordinates
			// untouched.
			if (rightButtonDown) return;

			this.shiftKeyPressing = true;

			this.xPressedOnSheet = x;
			this.yPressedOnSheet = y;
			this.xDraggingOnSheet = this.xPressedOnSheet;
			this.yDraggingOnSheet = this.yPressedOnSheet;
			this.showDraggingBound = true;
		} else {
			// Pressing an unselected object without Shift drops the current selection first. With
			// Shift it is added to the selection.
			if (this.objSelecteds.size() > 0 && !this.pressedFObject.isSelected()
					&& !e.isShiftDown()) this.unselectObjSelecteds();
			pressedFObject.fMPressed(e);
		}
	}

	public void mReleased(MouseEvent e) {
		// Reset before the editability check, so a press made while the dialog was open cannot
		// leave the flag set.
		rightButtonDown = false;
		if (isNotEditable()) return;

		if (this.pressedFObject == null) {
			if (isRightButtonDown(e)) return;
			this.shiftKeyPressing = false;

			int xReleasedOnSheet = e.getX();
			int yReleasedOnSheet = e.getY();

			if (!isMouseMoved(xPressedOnSheet, yPressedOnSheet, xReleasedOnSheet,
					yReleasedOnSheet)) {
				//No mouse moved
				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) // left button released
				{
					// A left click on empty sheet without movement returns to edit mode and clears
					// the link source.
					setWorkMode(WM_Edit);
					clearLinkSrc();
				}
			} else {
				//Mouse Moved
				if (this.workMode == WM_Edit) {
					rHandle.setVisible(false);

					//Select objects within the boundary
					for (FObject fo : this.fObjects.values()) {
						// draggingBound is rebuilt only in paintComponent, so this selection uses
						// the rectangle from the last paint during the drag. Only ungrouped
						// objects lying wholly inside it are picked.
						if (!fo.isGrouped() && fo.isToBeTreated()
								&& draggingBound.contains(fo.getBounds()))
							select(fo.getOID(), true);
					}
				}
			}
			//-----------------------------------------------
			if (showDraggingBound) {
				this.xDraggingOnSheet = this.xPressedOnSheet;
				this.yDraggingOnSheet = this.yPressedOnSheet;
			}
			this.showDraggingBound = false;
			super.repaint();
		} else {
			pressedFObject.fMReleased(e);
		}
	}

	public void mClicked(MouseEvent e) {
		if (isNotEditable()) return;

		// Uses the object hit in mPressed. Only a double click on a visible, unlocked, directly
		// editable object opens the input box.
		if (this.workMode == WM_Edit && e.getClickCount() > 1
				&& this.pressedFObject != null && this.pressedFObject.isVisible()
				&& !this.pressedFObject.isLocked() && this.pressedFObject.isDirectEditable()) {
			setInputBox(this.pressedFObject);
		}
	}

	void selectAllFObjects() {
		// Does nothing while the input box is shown. Only alive objects are selected.
		if (!inputBox.isVisible()) {
			Enumeration en = this.fObjects.elements();
			while (en.hasMoreElements()) {
				FObject fo = (FObject) en.nextElement();
				if (fo.isAlive()) select(fo.getOID(), true);
			}
		}
	}

	public void setShowMyMouseCursor(boolean show) {
		mv = show;
	}

	public void setMousePosition(Point mp) {
		mx = mp.x;
		my = mp.y;
	}

	public void setPrevMousePosition() {
		prevMx = mx;
		prevMy = my;
	}

	int countMouseNotMoved = 0;

	int ii, nn;
	/**
	 * Reports "x\ty\tflag" once after the pointer stops, then null until it moves again. This
	 * relies on the caller running setPrevMousePosition between polls.
	 */
	public String getMouseStatus() {
		if (mx == prevMx && my == prevMy) {
			if (countMouseNotMoved > 0) return null;
			countMouseNotMoved++;
		} else {
			countMouseNotMoved = 0;
		}
		return mx + PS + my + PS + (mv ? "1" : "0");
	}

	public void setRepaintable(boolean r) {
		repaintable = r;
	}

	public boolean isRepaintable() {
		return repaintable;
	}

	public void repaint() {
		// While repaintable is false, both repaint requests and paint are skipped.
		if (repaintable) super.repaint();
	}

	public void paint(Graphics g) {
		if (!repaintable) return;
		// When the sheet is smaller than the screen, the area beyond it is filled dark grey before
		// the sheet is drawn.
		if (paintBackAll) {
			g.setColor(Color.darkGray);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}

		//Sheet Fill
		g.setColor(colorSheet);
		g.fillRect(0, 0, sheetWidth, sheetHeight);

		//Grid
		if (showGrid) {
			g.setColor(colorGrid);
			for (ii = initGridWidth; ii < sheetWidth; ii += initGridWidth)
				g.drawLine(ii, 0, ii, sheetHeight);
			for (ii = initGridWidth; ii < sheetHeight; ii += initGridWidth)
				g.drawLine(0, ii, sheetWidth, ii);
		}
		if (bgImage != null) {
			g.drawImage(bgImage, (sheetWidth - bgWidth) / 2,
					(sheetHeight - bgHeight) / 2, bgWidth, bgHeight, this);
		}

		//----------------------------
		//Paint Start
		pc_lw = new Vector<FLWord>(30);
		// FLWord objects are held back and painted after the rest, so they stay above nodes and
		// links regardless of z-order.
		for (ii = 0, nn = fObjectsZOrder.size(); ii < nn; ii++) {
			pc_fo = fObjectsZOrder.get(ii);
			if (pc_fo instanceof FLWord)
				pc_lw.add((FLWord) pc_fo);
			else
				pc_fo.paintMe(g);
		}

		//FLWord (painted above the other objects)
		for (ii = 0, nn = pc_lw.size(); ii < nn; ii++)
			pc_lw.get(ii).paintMe(g);

		//----------------------------------------------------
		//Paint Highlight
		for (pc_en = objHighlighteds.elements(); pc_en.hasMoreElements();) {
			pc_fo = (FObject) pc_en.nextElement();
			if (pc_fo.isAlive()) pc_fo.paintHighlight(g);
		}

		//----------------------------------------------------
		//Resize Handle
		if (rHandle != null) rHandle.paintMe(g);

		//Paint End
		//----------------------------
		paintComponent(g);
		paintChildren(g);
	}

	public void paintGraphics(Graphics g) {
		paint(g);
	}

	/**
	 * Scratch fields shared by paint and paintComponent, so painting must stay on one thread and
	 * not re-enter.
	 */
	Enumeration pc_en;
	int pc_dbx, pc_dby, pc_dbw, pc_dbh, pc_vx, pc_vy, pc_tx, pc_ty;
	FObject pc_fo;
	Shape pc_s;
	Rectangle pc_sr;
	Vector<FLWord> pc_lw;

	/**
	 * Shadows are drawn only when no rubber band is shown. Otherwise the band is normalised so its
	 * width and height are never negative, whichever way the drag went.
	 */
	public void paintComponent(Graphics g) {
		if (!showDraggingBound) {
			//Draw Shadows
			g.setColor(colorShadow);
			pc_en = objShadows.elements();
			pc_vx = xDraggingOnSheet - xPressedOnSheet;
			pc_vy = yDraggingOnSheet - yPressedOnSheet;
			((Graphics2D) g).setStroke(ds3b);
			while (pc_en.hasMoreElements()) {
				pc_fo = (FObject) pc_en.nextElement();

				pc_s = pc_fo.getShape();
				pc_sr = pc_s.getBounds();
				if (pc_fo instanceof FLink || pc_fo instanceof FLWord) {
					pc_tx = pc_vx;
					pc_ty = pc_vy;
				} else {
					// Ungrouped nodes preview their grid-snapped drop position. Grouped nodes,
					// links and link words follow the raw mouse delta.
					if (pc_fo.getGID().equals(GID_nonGrouped)) {
						pc_tx = adjustGrid(pc_vx + pc_fo.getX()) - pc_sr.x;
						pc_ty = adjustGrid(pc_vy + pc_fo.getY()) - pc_sr.y;
					} else {
						pc_tx = (pc_vx + pc_fo.getX()) - pc_sr.x;
						pc_ty = (pc_vy + pc_fo.getY()) - pc_sr.y;
					}
				}
				g.translate(pc_tx, pc_ty);
				((Graphics2D) g).draw(pc_s);
				g.translate(-pc_tx, -pc_ty);
			}
			((Graphics2D) g).setStroke(bs1);
		} else if (xPressedOnSheet < xDraggingOnSheet) {
			pc_dbx = xPressedOnSheet;
			pc_dbw = xDraggingOnSheet - pc_dbx;
			if (yPressedOnSheet < yDraggingOnSheet) {
				pc_dby = yPressedOnSheet;
				pc_dbh = yDraggingOnSheet - pc_dby;
			} else {
				pc_dby = yDraggingOnSheet;
				pc_dbh = yPressedOnSheet - pc_dby;
			}
			draggingBound = new Rectangle(pc_dbx, pc_dby, pc_dbw, pc_dbh);
			//Draw Dragging Bound
			g.setColor(colorShadow);
			g.drawRect(pc_dbx, pc_dby, pc_dbw, pc_dbh);
		} else {
			pc_dbx = xDraggingOnSheet;
			pc_dbw = xPressedOnSheet - pc_dbx;
			if (yPressedOnSheet < yDraggingOnSheet) {
				pc_dby = yPressedOnSheet;
				pc_dbh = yDraggingOnSheet - pc_dby;
			} else {
				pc_dby = yDraggingOnSheet;
				pc_dbh = yPressedOnSheet - pc_dby;
			}
			draggingBound = new Rectangle(pc_dbx, pc_dby, pc_dbw, pc_dbh);
			//Draw Dragging Bound
			g.setColor(colorShadow);
			g.drawRect(pc_dbx, pc_dby, pc_dbw, pc_dbh);
		}
	}

	//**************************************************
	public int adjustGrid(int p) {
		// Rounds to the nearest multiple of gridWidth: with 20, p=29 gives (int)1.95*20=20 and
		// p=30 gives 40. With gridWidth 1 a non-negative p comes back unchanged.
		return (int) (((float) p / gridWidth) + 0.5f) * gridWidth;
	}

	//**************************************************
	public void addCommand(String OID, String op, String params) {
		// Commands are tab-separated as OID, op, params and queued under this sheet's SID.
		String command = OID + PS + op + PS + params;
		KDUtil.out("addCommand> " + command);
		client.addCommand(SID, command);
	}

	/**
	 * Returns -1 for CID below 1 without recording it; otherwise returns the step from the last
	 * CID and records the new one. With lastCID 5, CID 6 gives 1, CID 9 gives 3 and CID 4 gives
	 * -1.
	 */
	public int checkCID(int CID) {
		if (CID < 1) return -1;
		int diff = CID - lastCID;
		lastCID = CID;
		if (diff == 1) return 1;
		return diff;
	}
}
