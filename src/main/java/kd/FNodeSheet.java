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
import java.awt.FontMetrics;
import java.io.File;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyAdapter;
import java.io.IOException;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Component;
import java.util.StringTokenizer;
import javax.swing.SwingUtilities;

//######################################################
public class FNodeSheet extends BHPanel {

//--------------------------------------------------------------
/*
 * 色指定定数
 * 編集装飾色の指定
    +static Color colorOwner
    +static Color colorOther
    +static Color colorLocked
    +static Color colorSelected
    +static Color colorHighlighted
    +static Color colorShadow

 * 固定色の指定
    +static Color colorGrid
    +static Color colorNodeFont, colorNodeBack
    +static Color colorGroupFont, colorGroupBack
    +static Color colorLink
    +static Color colorLWord
    +static Color colorSheet

 * 線指定定数
    +static BasicStroke bs1, bs2, bs3, bs4, bs5

    -static final float[] dash1, dash2, dash3, dash4
    +static BasicStroke ds1, ds2, ds3, ds3b, ds4
*/
    public static Color colorOwner = new Color(16, 16, 255);
    /**
     * Outline colour for objects whose owner UID differs from the local client's; those are drawn
     * with a 1-pixel stroke, while owned objects use colorOwner at 2 pixels.
     */
    public static Color colorOther = new Color(16, 16, 16);
    /**
     * Used for the frame and cross drawn over locked objects and for the locker's name printed
     * under them.
     */
    public static Color colorLocked = new Color(192, 16, 16);
    public static Color colorSelected = new Color(160, 160, 160);
    /**
     * Magenta used by paintHighlight for the blinking dashed frame around highlighted objects.
     */
    public static Color colorHighlighted = new Color(240, 0, 240);
    /**
     * Copies the reference held by colorSelected at class initialisation, so assigning a new
     * colour to colorSelected later does not change shadows, the rubber band or the resize-handle
     * squares.
     */
    public static Color colorShadow = colorSelected;

    /**
     * Grid lines are drawn every initGridWidth pixels in this colour when showGrid is on.
     */
    public static Color colorGrid = Color.lightGray;
        // color of default node
    public static Color colorNodeFont = new Color(60, 60, 80);
    public static Color colorNodeBack = new Color(153, 204, 240);
        // color of group node
    public static Color colorGroupFont = Color.black;
    public static Color colorGroupBack = new Color(192, 192, 192);
        // color of link and those of link type node
    public static Color colorLink = new Color(20, 20, 20);
    /**
     * Default background for a new link word, applied in the FLWord constructor.
     */
    public static Color colorLWord = ColorPanel.Yellow;
        // color of background of SheetPanel
    public static Color colorSheet = new Color(253, 253, 253);

    /**
     * Dash patterns as alternating on and off lengths in pixels; dash1 is 4 on, 4 off, and dash4
     * is 10 on, 2 off.
     */
    private static final float[] dash1 = {4.0f, 4.0f};
    private static final float[] dash2 = {2.0f, 2.0f};
    private static final float[] dash3 = {6.0f, 2.0f};
    private static final float[] dash4 = {10.0f, 2.0f};

    /**
     * Solid strokes named by their width in pixels; paint code that switches to a wider stroke
     * resets the Graphics to bs1 afterwards.
     */
    public static BasicStroke bs1 = new BasicStroke(1.0f);
    public static BasicStroke bs2 = new BasicStroke(2.0f);
    public static BasicStroke bs3 = new BasicStroke(3.0f);
    public static BasicStroke bs4 = new BasicStroke(4.0f);
    public static BasicStroke bs5 = new BasicStroke(5.0f);

    /**
     * Dashed strokes 5 pixels wide; ds1 draws the highlight frame, and ds3b, 8 pixels wide, draws
     * the drag shadows.
     */
    public static BasicStroke ds1 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
    public static BasicStroke ds2 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash2, 0.0f);
    public static BasicStroke ds3 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash3, 0.0f);
    public static BasicStroke ds3b = new BasicStroke(8.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash3, 0.0f);
    public static BasicStroke ds4 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash4, 0.0f);

	/**
	 * GID value meaning the object belongs to no group; compared with equals, so it must stay the
	 * same string text everywhere GIDs are built.
	 */
	public static String GID_nonGrouped = "-1";

	/**
	 * Self reference set in setProps, used by inner classes and threads to reach this panel.
	 */
	FNodeSheet sheet;
	ClientPanel client;
	/**
	 * Owning frame; setParent must have been called before setWorkMode, mouse-status reflection or
	 * unselecting a selected link, which all call into it.
	 */
	FNSFrame parent;
	String groupName;
	String sheetName;
	int parentGID = -1;
	int SID = -1;
	int UID = -1;
	/**
	 * Last command counter seen by checkCID, starting at 0.
	 */
	int lastCID = 0;

	int authorship = 0;

	/**
	 * Work modes: in WM_Edit presses select, move and edit; in WM_Link two successive left
	 * releases on objects create a link between them.
	 */
	public static int WM_Edit = 1;
	public static int WM_Link = 2;
	int workMode = WM_Edit;
	/**
	 * Visibility sent with each new link for its link word, so the choice applies to links created
	 * from now on.
	 */
	boolean initLWordVisible = true;
	/**
	 * Link whose word is currently offered for show or hide in the parent frame; cleared, with the
	 * frame updated, by unselectObjSelecteds.
	 */
	FLink selectedFLink = null;

	public int sheetWidth = 400;
	public int sheetHeight = 300;
	/**
	 * Kept equal to sheetWidth and sheetHeight by setSheetSize and used as the preferred size.
	 */
	public Dimension sheetSize = new Dimension(sheetWidth, sheetHeight);
	/**
	 * Press point and current drag point in sheet pixels; their difference is the drag vector used
	 * both for drawing shadows and for computing moves on release, and FObject handlers write them
	 * as well as this panel's own handlers.
	 */
	public int xPressedOnSheet;
	public int yPressedOnSheet;
	public int xDraggingOnSheet;
	public int yDraggingOnSheet;
	/**
	 * Tolerance for isMouseMoved; with the value 0 any 1-pixel difference counts as a move rather
	 * than a click.
	 */
	public int ignoreMouseMovePixels = 0;

	/**
	 * Every object created on this sheet keyed by OID, erased ones included with alive set to
	 * false, so that Create commands can revive an object instead of building a second one.
	 */
	Hashtable<String, FObject> fObjects = new Hashtable<String, FObject>();
	/**
	 * Objects whose outlines are drawn shifted by the drag vector in paintComponent; selected
	 * objects and the object under a left press are put here.
	 */
	Hashtable<String, FObject> objShadows = new Hashtable<String, FObject>();
	/**
	 * Objects selected by the local user, filled by FObject.select when a Select command for the
	 * own UID is reflected.
	 */
	Hashtable<String, FObject> objSelecteds = new Hashtable<String, FObject>();
	/**
	 * Objects with a non-zero highlight level, kept by setHighlight and painted after all other
	 * objects.
	 */
	Hashtable<String, FObject> objHighlighteds = new Hashtable<String, FObject>();
	/**
	 * Users logged into the sheet with write or read-only access, keyed by UID string with the
	 * user's name as value.
	 */
	Hashtable usersRW = new Hashtable();
	Hashtable usersRO = new Hashtable();
	/**
	 * Painting and hit-testing order: paint draws from the front of the vector, hit scans from the
	 * back, so the last element is on top.
	 */
	Vector<FObject> fObjectsZOrder = new Vector<FObject>();
	/**
	 * OIDs in creation order; copyFObjects walks it so that ends are listed before their links and
	 * children before their groups, which the reflected CreateObjects needs because it looks them
	 * up while building.
	 */
	Vector<String> fOIDsCreateOrder = new Vector<String>();

	/**
	 * First object clicked in link mode; it keeps the INFO_LinkSrc mark until a link is made,
	 * refused or cleared by clearLinkSrc.
	 */
	FObject linkSrc = null;
	/**
	 * Object found under the last press, or null for empty sheet; drags and releases are forwarded
	 * to it and the popup actions act on it.
	 */
	FObject pressedFObject = null;
	/**
	 * Per-type counts raised when objects are created; erasing does not lower them.
	 */
	int numFNode = 0;
	int numFGroup = 0;
	int numFLink = 0;
	/**
	 * When false, repaint and paint return at once; CreateObjects clears it while building many
	 * objects and restores the earlier value.
	 */
	boolean repaintable = true;
	/**
	 * True from a press on empty sheet until its release; paintComponent then draws the rubber
	 * band instead of shadows.
	 */
	boolean showDraggingBound = false;
	boolean showMyMouseCursor = false;
	/**
	 * Controls drawing of the grid lines only; snapping follows gridWidth.
	 */
	boolean showGrid = true;
	/**
	 * Set by setSheetSize when the sheet is narrower or shorter than the screen, so paint clears
	 * the whole component dark grey first.
	 */
	boolean paintBackAll = false;

	/**
	 * Rubber-band rectangle, recomputed only inside paintComponent, so the selection made on
	 * release uses the rectangle from the last paint during the drag.
	 */
	Rectangle draggingBound = new Rectangle();
	/**
	 * Created at the end of the full constructor; paint checks for null because the no-argument
	 * constructor never creates it.
	 */
	ResizeHandle rHandle = null;

	/**
	 * One shared text area that is placed over the object being edited and added to or removed
	 * from this panel as a child.
	 */
	JTextArea inputBox = new JTextArea();
	/**
	 * OID of the object being edited, or the empty string when no edit is open.
	 */
	String inputBoxOID = "";
	FObject inputBoxTarget;
	/**
	 * Text as last sent to the others; textChanged compares against it to find what changed.
	 */
	String inputBoxPrevText;
	Image bgImage = null;
	/**
	 * Image ID of the background, -1 when there is none.
	 */
	int bgIID = -1;
	int bgWidth = 0;
	int bgHeight = 0;
	/**
	 * Base for background scaling: bgScale is a percentage, so 100 means original size.
	 */
	int bgOrgnScale = 100;
	int bgScale = 0;

	/**
	 * initGridWidth is the drawn grid and the unit for default sizes and margins; gridWidth is the
	 * snapping step, which setAdjustGrid may set to 1.
	 */
	public int initGridWidth = 20;
	public int gridWidth = initGridWidth;
	/**
	 * Computed once in setProps from gridWidth; later changes of gridWidth do not update it.
	 */
	public int gridWidthHalf;
	/**
	 * Width beyond which getStringBounds wraps text when sizing the edit box.
	 */
	public int maxNodeWidth;
	public int fontSize = 12;

	/**
	 * Small font for owner and locker names drawn under objects.
	 */
	private Font fontAwareness;
	private int fontAwarenessHeight;
	private Font fontVote;
	private int fontVoteHeight;
	/**
	 * Side of one vote box in pixels, set in setProps to fontVoteHeight plus two margins.
	 */
	public int voteWidth;
	public int voteMargin;
	private String[] voteCaptions;
	private Color[] voteColors;
	/**
	 * Number of vote categories, equal to the number of comma-separated captions read by initVote.
	 */
	public int voteCategoryNum;

	/**
	 * Chooses how paintMyBody draws label text; FDT_Sandwich is a static field, so it is already
	 * set when this instance field is initialised.
	 */
	private int fontDrawType = FDT_Sandwich;
	public static int FDT_Sandwich = 2;

	/**
	 * Last known pointer position reported by getMouseStatus; FObject handlers update it during
	 * drags and moves.
	 */
	private int mx = 0;
	private int my = 0;
	/**
	 * Start at -1 so the first comparison in getMouseStatus sees the pointer as moved.
	 */
	private int prevMx = -1;
	private int prevMy = -1;
	private boolean mv = true; //Mouse Visible

	/**
	 * When true, typing can grow the edit box and send a new size for the object being edited.
	 */
	boolean doResizeInputBox = true;

	//Communication Parameter Delimiters
	static String PS = "\t"; //Parameter Separator
	static String VS = ","; //Value Separator
	static String LF = "\n"; //Line Feed
	static String CR = KDUtil.CR;

	//DispNameMethod (FObject)
	private int dispNameMethod = DNM_None;
	/**
	 * Display-name method: the low three bits choose where names appear and the DNM_DispOID bit
	 * adds the object ID.
	 */
	public static int DNM_None = 0;
	public static int DNM_OnSheet = 1;
	public static int DNM_OnToolTip = 2;
	public static int DNM_DispOID = 8;
	/**
	 * Masks out the DNM_DispOID bit, leaving only the display method in values such as 9 (OnSheet
	 * with ID), which masks to 1.
	 */
	public static int DNM_DispOIDMask = 7; //Mask for the display methods other than DNM_DispOID
	static final SimpleDateFormat DFTime = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");
	/**
	 * Formats a link-word position as at least two digits, so 0.05 times 100 becomes "05".
	 */
	static final NumberFormat NFPercent = new DecimalFormat("00");

	/**
	 * prevParams and doneCommands grow together, one entry each per logged command, so matching
	 * indexes refer to the same command.
	 */
	Vector prevParams = new Vector(100);
	StringDynamicArray doneCommands = new StringDynamicArray(100);
	/**
	 * Set only by the full constructor; while false, reflectCommand records nothing and ignores
	 * Login and Logout.
	 */
	boolean logging = false;
	/**
	 * One popup reused for all objects; displayPopupMenu clears and rebuilds it on every
	 * right-button release.
	 */
	JPopupMenu popupExternalLink = new JPopupMenu();
	ExternalLinkPopupActionListener popupExternalLinkListener = new ExternalLinkPopupActionListener();
	private String tooltip;
	FObject tooltipFo;

	/**
	 * Leaves the sheet without a client, listeners, input box setup or resize handle; the fields
	 * keep their declared defaults.
	 */
	public FNodeSheet() {
	}

	/**
	 * Builds a live sheet: properties and vote categories first, then mouse and key handlers, the
	 * drop target, the input box and finally the resize handle.
	 */
	public FNodeSheet(int UID, int SID, int w, int h, int gridWidth_in,
			int fontSize_in, ClientPanel client_in) {
		// Must run first because the steps below read client and the grid and font sizes it sets.
		setProps(UID, SID, w, h, gridWidth_in, fontSize_in, client_in);
		logging = true;
		initVote();

		// With no layout manager, the input box and resize handle keep the bounds set on them.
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

		// Ctrl+A stroke registered for the whole focused window; the variable name does not
		// describe its action.
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_A,
				InputEvent.CTRL_MASK);
		this.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectAllFObjects();
			}
		}, copy, JComponent.WHEN_IN_FOCUSED_WINDOW);

		//Drop Target
		new DropTarget(this, new DropHandler(this));
		// Configures the shared input box and its listeners once for the lifetime of the sheet.
		initInputBox();

		// Created last; its constructor reads gridWidth and adds the handle to this panel.
		rHandle = new ResizeHandle(this);
	}

	/**
	 * Reads the vote captions and gives category i the i-th of six fixed colours in the array
	 * order.
	 */
	public void initVote() {
		// Captions come from one comma-separated string; "A,B,C" gives three categories.
		voteCaptions = ClientPanel.voteCaptions.split(",");
		voteCategoryNum = voteCaptions.length;
		System.out.println("voteCategoryNum=" + voteCategoryNum);
		//----------------------------------------
		voteColors = new Color[voteCategoryNum];
		Color[] colors = new Color[] { ColorPanel.Blue, ColorPanel.Red,
				ColorPanel.Orange, ColorPanel.Green, ColorPanel.Pink,
				ColorPanel.SkyBlue };
		for (int i = 0; i < voteCategoryNum; i++) {
			voteColors[i] = colors[i];
		}
	}

	/**
	 * Stores identity and client and derives grid, width limit and font sizes; gridWidth and
	 * initGridWidth are both reset to the given grid.
	 */
	public void setProps(int UID, int SID, int w, int h, int gridWidth_in,
			int fontSize_in, ClientPanel client_in) {
		this.sheet = this;
		this.UID = UID;
		this.SID = SID;
		client = client_in;

		this.gridWidth = initGridWidth = gridWidth_in;
		this.gridWidthHalf = gridWidth / 2;
		// The added pixel matches sizes produced by adjust, which are a multiple of the grid plus
		// one.
		this.maxNodeWidth = this.initGridWidth
				* client.gridNumForMaxNodeWidth + 1;

		this.fontSize = fontSize_in;

		// Also decides whether paint must clear the area outside the sheet.
		this.setSheetSize(w, h);

		this.fontAwareness = new Font("Dialog", Font.PLAIN, 10);
		this.fontAwarenessHeight = 12;
		this.fontVote = new Font("Dialog", Font.BOLD, 12);
		this.fontVoteHeight = 14;
		this.voteMargin = 2;
		// With fontVoteHeight 14 and voteMargin 2 a vote box is 18 pixels square.
		this.voteWidth = fontVoteHeight + voteMargin * 2;
	}

	/**
	 * Keeps the raw group and sheet names for getFileName and sets the component name to the built
	 * sheet title.
	 */
	public void setName(String groupName, String sheetName) {
		this.groupName = groupName;
		this.sheetName = sheetName;
		super.setName(KDS.getSheetTitle(groupName, sheetName));
	}

	/**
	 * For group "G" and sheet "S" this gives "G-S".
	 */
	public String getFileName() {
		return this.groupName + "-" + this.sheetName;
	}

	/**
	 * Passing DNM_DispOID toggles the ID bit and keeps the method; any other value replaces the
	 * method and keeps the ID bit. From 1, passing 8 gives 9, passing 8 again gives 1, and passing
	 * 2 from 9 gives 10.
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
		// The tooltip is cleared for any call other than choosing the tooltip method, including an
		// ID toggle.
		if (method != DNM_OnToolTip) {
			this.setToolTipText(null);
		}
	}

	/**
	 * Every mode change drops the current selection and then sets the cursor; entering edit mode
	 * also tells the frame that link mode is off.
	 */
	public void setWorkMode(int mode) {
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

	/**
	 * Updates size fields and preferred size, then compares against the screen to decide on
	 * clearing the whole component when painting.
	 */
	public void setSheetSize(int w, int h) {
		this.sheetSize.setSize(w, h);
		this.sheetWidth = w;
		this.sheetHeight = h;
		this.setPreferredSize(this.sheetSize);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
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

	/**
	 * With adjust off the step becomes 1, and adjustGrid(p) returns p itself for non-negative p.
	 */
	public void setAdjustGrid(boolean adjust) {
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

	/**
	 * Scales the background image by s percent of its pixel size: a 640 by 480 image at 50 gives
	 * 320 by 240. Without an image the scale and size are set to 0.
	 */
	public void setBGScale(int s) {
		this.bgScale = bgImage == null ? 0 : s;
		this.bgWidth = bgImage == null ? 0 : bgImage.getWidth(this) * bgScale
				/ bgOrgnScale;
		this.bgHeight = bgImage == null ? 0 : bgImage.getHeight(this)
				* bgScale / bgOrgnScale;
	}

	public int getBGScale() {
		return this.bgScale;
	}

	/**
	 * IID -1 or lower removes the image; otherwise the image bytes are fetched from the client and
	 * decoded.
	 */
	public void setBGImageFile(int IID) {
		this.bgIID = IID;
		bgImage = IID > -1 ? new ImageIcon(client.getImage(bgIID)).getImage()
				: null;
	}

	/**
	 * Asks the others to release each object the local user has selected, then clears the local
	 * tables at once without waiting for the reflected commands, commits any open edit and hides
	 * the handle.
	 */
	public void unselectObjSelecteds() {
		// select sends a command; the selected flag on each object changes only when the Select
		// command is reflected back.
		for (FObject fo : this.fObjects.values())
			if (fo.isSelected()) this.select(fo.getOID(), false);

		objSelecteds.clear();
		objShadows.clear();
		// Passing null commits the edited text before the box is hidden.
		setInputBox(null);
		this.rHandle.setVisible(false);
		if (this.selectedFLink != null) {
			this.selectedFLink = null;
			// Only when a link was selected is the frame told to disable its link-word control.
			parent.setLWordVisibleState(false, null);
		}
	}

	/**
	 * Set on a press on empty sheet and cleared on the matching release, whatever the Shift key
	 * state.
	 */
	boolean shiftKeyPressing = false;

	public boolean isShiftKeyPressing() {
		return this.shiftKeyPressing;
	}

	/**
	 * Scans from the top of the z-order downward and returns the first object containing the
	 * point, or null.
	 */
	public FObject hit(int x, int y) {
		for (int i = fObjectsZOrder.size() - 1; i > -1; i--) {
			FObject fo = fObjectsZOrder.get(i);
			if (fo.containsOnSheet(x, y)) return fo;
		}
		return null;
	}

	public boolean isMouseMoved(int x1, int y1, int x2, int y2) {
		return isMouseMoved(x1 - x2, y1 - y2);
	}

	/**
	 * A move counts only when either axis differs by more than ignoreMouseMovePixels.
	 */
	public boolean isMouseMoved(int dx, int dy) {
		return !(Math.abs(dx) <= ignoreMouseMovePixels && Math.abs(dy) <= ignoreMouseMovePixels);
	}

	/**
	 * Treats Ctrl plus the left button as a right button, for one-button mice.
	 */
	public boolean isRightButtonDown(MouseEvent e) {
		return e.getButton() == MouseEvent.BUTTON3
				|| (e.getButton() == MouseEvent.BUTTON1 && e.isControlDown());
	}

	/**
	 * Remembered at press time and cleared at release; drags are ignored while it is set.
	 */
	private boolean rightButtonDown = false;

	/**
	 * While the dialog for linking to another map is open, all sheet mouse handling stops.
	 */
	private boolean isNotEditable() {
		return client.exLinkToMapDialog.isVisible();
	}

	/**
	 * Tracks the pointer for status reports and, in tooltip mode, builds an HTML tooltip naming
	 * the author, the locker when locked, and the ID when the ID bit is set.
	 */
	public void mMoved(MouseEvent e) {
		if (isNotEditable()) return;

		this.mx = e.getX();
		this.my = e.getY();
		// The last pressed object also receives moves, which updates mx and my again from its own
		// handler.
		if (pressedFObject != null) pressedFObject.fMMoved(mx, my);

		// Everything below applies only to tooltip mode; the ID bit is masked off before the
		// comparison.
		if ((dispNameMethod & DNM_DispOIDMask) != DNM_OnToolTip) return;

		FObject tooltipFo = hit(mx, my);
		if (tooltipFo != null) {
			this.setToolTipLocation(mx, my + 20);
			// With the ID bit set the text is "[ID] " plus the OID, a line break and the author;
			// otherwise only the author line.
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

	/**
	 * Right-button drags and drags outside edit mode do nothing; otherwise the drag either
	 * stretches the rubber band or is forwarded to the pressed object.
	 */
	public void mDragged(MouseEvent e) {
		if (isNotEditable()) return;
		if (rightButtonDown) return;
		if (this.workMode != WM_Edit) return;

		// On empty sheet the drag corner is updated and the repaint recomputes draggingBound.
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

	/**
	 * Finds the object under the pointer; on empty sheet a left press starts a rubber band, and on
	 * an object the selection is kept only when the object is already selected or Shift is held.
	 */
	public void mPressed(MouseEvent e) {
		if (isNotEditable()) {
			this.pressedFObject = null;
			return;
		}

		int x = e.getX();
		int y = e.getY();

		// Evaluated at press time and kept for the whole gesture, because release events may not
		// carry the same button state.
		rightButtonDown = isRightButtonDown(e);

		//--------------------------------
		this.pressedFObject = hit(x, y);

		// A right press on empty sheet starts nothing, so its release also returns early.
		if (this.pressedFObject == null) {
			if (rightButtonDown) return;

			this.shiftKeyPressing = true;

			this.xPressedOnSheet = x;
			this.yPressedOnSheet = y;
			this.xDraggingOnSheet = this.xPressedOnSheet;
			this.yDraggingOnSheet = this.yPressedOnSheet;
			this.showDraggingBound = true;
		} else {
			// Pressing an unselected object without Shift drops the old selection, so dragging it
			// moves only it.
			if (this.objSelecteds.size() > 0 && !this.pressedFObject.isSelected()
					&& !e.isShiftDown()) this.unselectObjSelecteds();
			pressedFObject.fMPressed(e);
		}
	}

	/**
	 * Ends a gesture: on empty sheet a click returns to edit mode and clears the link source, a
	 * drag selects the objects inside the rubber band; on an object the release is forwarded.
	 */
	public void mReleased(MouseEvent e) {
		// Cleared before the early return so a gesture during the dialog leaves no right-button
		// state behind.
		rightButtonDown = false;
		if (isNotEditable()) return;

		if (this.pressedFObject == null) {
			if (isRightButtonDown(e)) return;
			this.shiftKeyPressing = false;

			int xReleasedOnSheet = e.getX();
			int yReleasedOnSheet = e.getY();

			// Compares release with press, so a drag back to the start point counts as a click.
			if (!isMouseMoved(xPressedOnSheet, yPressedOnSheet, xReleasedOnSheet,
					yReleasedOnSheet)) {
				//No mouse moved
				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) // left button released
				{
					// Left click on empty sheet also leaves link mode and drops the selection
					// through setWorkMode.
					setWorkMode(WM_Edit);
					clearLinkSrc();
				}
			} else {
				//Mouse Moved
				if (this.workMode == WM_Edit) {
					rHandle.setVisible(false);

					//Select objects within the boundary
					for (FObject fo : this.fObjects.values()) {
						// Only top-level, live objects whose whole bounds lie inside the rectangle
						// are selected; partly covered objects and group members are skipped.
						if (!fo.isGrouped() && fo.isToBeTreated()
								&& draggingBound.contains(fo.getBounds()))
							select(fo.getOID(), true);
					}
				}
			}
			//-----------------------------------------------
			if (showDraggingBound) {
				// Resets the drag corner to the press point so the next paint shows no drag vector
				// for shadows.
				this.xDraggingOnSheet = this.xPressedOnSheet;
				this.yDraggingOnSheet = this.yPressedOnSheet;
			}
			this.showDraggingBound = false;
			super.repaint();
		} else {
			pressedFObject.fMReleased(e);
		}
	}

	/**
	 * Double click on a visible, unlocked object that allows direct editing opens the input box
	 * over it in edit mode.
	 */
	public void mClicked(MouseEvent e) {
		if (isNotEditable()) return;

		if (this.workMode == WM_Edit && e.getClickCount() > 1
				&& this.pressedFObject != null && this.pressedFObject.isVisible()
				&& !this.pressedFObject.isLocked() && this.pressedFObject.isDirectEditable()) {
			setInputBox(this.pressedFObject);
		}
	}

	/**
	 * Sends a select for every live object; nothing happens while the input box is shown.
	 */
	void selectAllFObjects() {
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

	/**
	 * Sets the reported pointer position directly, as an alternative to mouse events.
	 */
	public void setMousePosition(Point mp) {
		mx = mp.x;
		my = mp.y;
	}

	/**
	 * Records the current position so the next getMouseStatus can tell whether the pointer moved.
	 */
	public void setPrevMousePosition() {
		prevMx = mx;
		prevMy = my;
	}

	int countMouseNotMoved = 0;

	/**
	 * Loop counters kept as fields and reused by paint.
	 */
	int ii, nn;
	/**
	 * Returns "x<TAB>y<TAB>1or0", the last digit being the visibility flag. When the pointer has
	 * not moved since setPrevMousePosition, only the first such call returns the status; later
	 * calls return null until it moves.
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

	/**
	 * Requests are dropped while repainting is suspended, so callers must repaint after restoring
	 * it.
	 */
	public void repaint() {
		if (repaintable) super.repaint();
	}

	/**
	 * Paints from back to front: outside area when needed, sheet, grid, centred background image,
	 * objects in z-order with link words held back, link words, highlights, handle, then shadows
	 * or rubber band and finally child components.
	 */
	public void paint(Graphics g) {
		if (!repaintable) return;
		// Only when the sheet is smaller than the screen is the whole component cleared, so the
		// area beyond the sheet is dark grey.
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
			// Lines start one grid step in from the edge: a 400-pixel sheet with a 20-pixel grid
			// gets vertical lines at 20, 40, up to 380.
			for (ii = initGridWidth; ii < sheetWidth; ii += initGridWidth)
				g.drawLine(ii, 0, ii, sheetHeight);
			for (ii = initGridWidth; ii < sheetHeight; ii += initGridWidth)
				g.drawLine(0, ii, sheetWidth, ii);
		}
		if (bgImage != null) {
			// Centred by halving the free space; an image larger than the sheet gets a negative
			// offset and is cropped on both sides.
			g.drawImage(bgImage, (sheetWidth - bgWidth) / 2,
					(sheetHeight - bgHeight) / 2, bgWidth, bgHeight, this);
		}

		//----------------------------
		//Paint Start
		pc_lw = new Vector<FLWord>(30);
		// Link words are collected here and painted after all other objects so they stay above
		// links and nodes drawn later in the z-order.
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
			// Erased objects may still be in the table, so only live ones are highlighted.
			pc_fo = (FObject) pc_en.nextElement();
			if (pc_fo.isAlive()) pc_fo.paintHighlight(g);
		}

		//----------------------------------------------------
		//Resize Handle
		if (rHandle != null) rHandle.paintMe(g);

		//Paint End
		//----------------------------
		paintComponent(g);
		// Paints the input box and the resize handle component above all sheet drawing.
		paintChildren(g);
	}

	/**
	 * Lets callers paint the sheet into another Graphics, such as an image, through the same path.
	 */
	public void paintGraphics(Graphics g) {
		paint(g);
	}

	/**
	 * Working variables for paint and paintComponent, kept as fields.
	 */
	Enumeration pc_en;
	int pc_dbx, pc_dby, pc_dbw, pc_dbh, pc_vx, pc_vy, pc_tx, pc_ty;
	FObject pc_fo;
	Shape pc_s;
	Rectangle pc_sr;
	Vector<FLWord> pc_lw;

	/**
	 * Draws either the outlines of objShadows shifted by the drag vector or, during a rubber-band
	 * drag, the normalised rectangle, which it also stores in draggingBound.
	 */
	public void paintComponent(Graphics g) {
		if (!showDraggingBound) {
			//Draw Shadows
			g.setColor(colorShadow);
			pc_en = objShadows.elements();
			// With a zero vector the outlines sit on the objects themselves, which is how selected
			// objects appear marked.
			pc_vx = xDraggingOnSheet - xPressedOnSheet;
			pc_vy = yDraggingOnSheet - yPressedOnSheet;
			((Graphics2D) g).setStroke(ds3b);
			while (pc_en.hasMoreElements()) {
				pc_fo = (FObject) pc_en.nextElement();

				pc_s = pc_fo.getShape();
				pc_sr = pc_s.getBounds();
				// Links and link words follow the raw pointer vector because moving them is never
				// snapped.
				if (pc_fo instanceof FLink || pc_fo instanceof FLWord) {
					pc_tx = pc_vx;
					pc_ty = pc_vy;
				} else {
					if (pc_fo.getGID().equals(GID_nonGrouped)) {
						// Top-level objects show where the snapped move will land: at x 100 with
						// vector 27 and grid 20, adjustGrid(127) is 120, so the outline is shifted
						// by 20.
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
			// Normalises corners so width and height are non-negative whichever way the pointer
			// was dragged.
			pc_dbx = xPressedOnSheet;
			pc_dbw = xDraggingOnSheet - pc_dbx;
			if (yPressedOnSheet < yDraggingOnSheet) {
				pc_dby = yPressedOnSheet;
				pc_dbh = yDraggingOnSheet - pc_dby;
			} else {
				pc_dby = yDraggingOnSheet;
				pc_dbh = yPressedOnSheet - pc_dby;
			}
			// A new rectangle is stored on every paint; mReleased reads the latest one.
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
		// Rounds to the nearest multiple of gridWidth by adding a half step and truncating: with
		// grid 20, 29 gives 20 and 31 gives 40. The cast truncates toward zero, so -29 gives 0.
		return (int) (((float) p / gridWidth) + 0.5f) * gridWidth;
	}

	//**************************************************
	public void addCommand(String OID, String op, String params) {
		// Builds "OID<TAB>op<TAB>params" and queues it with this sheet's SID; the object changes
		// when the command is reflected.
		String command = OID + PS + op + PS + params;
		KDUtil.out("addCommand> " + command);
		client.addCommand(SID, command);
	}

	/**
	 * Returns -1 for CID below 1; otherwise stores CID and returns its distance from the previous
	 * one, so after 5 the value 6 gives 1 and 9 gives 4.
	 */
	public int checkCID(int CID) {
		if (CID < 1) return -1;
		int diff = CID - lastCID;
		lastCID = CID;
		if (diff == 1) return 1;
		return diff;
	}

   /**
    * Single-character type prefixes that begin every OID; getFObjectType reads them back with
    * substring(0,1).
    */
   public static String FOT_FNode = "n";
   public static String FOT_FGroup = "g";
   public static String FOT_FLink = "l";

   /**
    * OID used in a Select command that releases every selection and lock on the sheet.
    */
   public static String OID_All = "-9";

   /**
    * Node kinds used in copy and paste records: text label or image.
    */
   public static int FNT_Label = 0;
   public static int FNT_Image = 1;

   class GroupedObjectInfo
   {
      /**
       * One member of a group with its offset from the group's top-left corner.
       */
      public String OID = "-99";
      public int x;
      public int y;

      /**
       * x and y passed here are already offsets from the group.
       */
      public GroupedObjectInfo(String OID, int x, int y)
      {
         this.OID = OID;
         this.x = x;
         this.y = y;
      }

      /**
       * Recomputes the offset from the member's and group's current positions.
       */
      public void updateLocation(FGroup fg, FObject fo)
      {
         x = fo.getX() - fg.getX();
         y = fo.getY() - fg.getY();
      }
   }

   public void reflectCommand(String command)
   {
      // Fields are split on tab; String.split drops trailing empty fields, which the EditCaption
      // branch relies on to tell deleting from inserting.
      String[] ss = command.split(PS);

      // Field 0 is the UID of the user who issued the command, field 1 the OID and field 2 the
      // operation.
      String soUID = ss[0];
      String OID = ss[1];
      String op = ss[2];

      int oUID = toInt(soUID);

      if (op.equals(KDAction.MouseStatus))
      {
         // Pointer status from another user carries x, y and a "1" visibility flag in fields 3 to
         // 5 and is neither applied to objects nor logged.
         parent.setMouseInfo(soUID, toInt(ss[3]), toInt(ss[4]), ss[5].equals("1"));
      }
      else
      {
         // Login, Logout and Select are applied but not recorded in the command log.
         boolean isActionToBeLogged =
            (op.equals(KDAction.Login) || op.equals(KDAction.Logout) || op.equals(KDAction.Select)) ? false : true;

         KDCommand cmd = null;
         // Created before the change so the setParams calls below capture the values as they were
         // before this command.
         if (logging && isActionToBeLogged) cmd = new KDCommand(OID, op);

         // Looked up once; create branches look up again with a type prefix because their OID
         // field holds the bare numeric ID.
         FObject fo = getFObject(OID);

         if (op.equals(KDAction.Select))
         {
            if (fo != null)
            {
               // The own UID turns the local selection on or off, any other UID turns a lock by
               // that user on or off.
               boolean state = KDAction.isTrue(ss[3]);
               if (oUID == UID)
               {
                  fo.select(state);
               }
               else
               {
                  fo.lock(state, oUID);
               }
            }
            else
            {
               if (OID.equals(OID_All))
               // 強制ロック解除
               {
                  System.out.println("強制ロック解除");
                  // Own selections are dropped, other users' locks released; an object both
                  // selected and locked is only unselected.
                  Enumeration en = fObjects.elements();
                  while (en.hasMoreElements())
                  {
                     FObject unlockfo = (FObject) en.nextElement();
                     if (unlockfo.isSelected())
                     {
                        unlockfo.select(false);
                        System.out.println("--- unselect > " + unlockfo.getOID());
                     }
                     else
                     {
                        if (unlockfo.isLocked())
                        {
                           unlockfo.lock(false);
                           System.out.println("--- unlock > " + unlockfo.getOID());
                        }
                     }
                  }
                  // Closes the edit box, committing its text, and hides the handle because no
                  // selection remains.
                  setInputBox(null);
                  if (rHandle != null) rHandle.setVisible(false);
               }
            }
         }

         else if (op.equals(KDAction.ForcedSelect))
         {
            // Reconciles locks with a list of OID and UID pairs in fields 3 onward.
            System.out.println("選択状態の強制修正");
            Hashtable<String, String> forcedOID_UID = new Hashtable<String, String>();
            // Pairs are read two at a time, so "n1 5 n2 7" maps n1 to UID 5 and n2 to UID 7.
            for (int i = 3; i < ss.length; i += 2)
            {
               forcedOID_UID.put(ss[i], ss[i + 1]);
               System.out.println("   OID=" + ss[i] + ", UID=" + ss[i + 1]);
            }
            System.out.println("   ----");
            for (FObject ffo : fObjects.values())
            {
               if (!ffo.isAlive()) continue;
               System.out.println("   >> OID=" + ffo.getOID());
               // Only objects that are live and currently locked are checked; unlocked objects in
               // the list are not locked here.
               if (!ffo.isLocked()) continue;

               // A locked object missing from the list is unlocked, and one locked by a different
               // UID is relocked with the listed UID.
               String sForcedUID = forcedOID_UID.get(ffo.getOID());
               System.out.println("     >> isLocked (UID=" + sForcedUID + ")");
               if (sForcedUID == null)
               {
                  ffo.lock(false);
                  System.out.println("       >> unlock. (Nobody locked this.)");
               }
               else
               {
                  int iForcedUID = toInt(sForcedUID);
                  if (ffo.lockedUID == iForcedUID)
                     System.out.println("       >> lock is right.");
                  else
                  {
                     ffo.lock(true, iForcedUID);
                     System.out.println("       >> lock again correctly. (Another user locked this.)");
                  }
               }
            }
         }

         else if (op.equals(KDAction.Move))
         {
            if (logging && fo != null) cmd.setParams(fo.getX(), fo.getY());

            int x = toInt(ss[3]);
            int y = toInt(ss[4]);
            if (fo != null)
            {
               if (fo instanceof FNode || fo instanceof FGroup)
               // FLWord では単独移動禁止
               {
                  // Only nodes and groups take absolute moves; a group then moves its members by
                  // their stored offsets.
                  fo.setLocation(x, y);
               }

               if (rHandle != null)
               {
                  // Keeps the handle on the moved object.
                  if (rHandle.target == fo) rHandle.setHandleLocation();
               }
            }
         }

         else if (op.equals(KDAction.Arrange))
         {
            // Records the bounds stored before this arrange, which setPrevBounds below replaces.
            if (logging && fo != null) cmd.setParams(fo.prevBounds.x, fo.prevBounds.y, fo.prevBounds.width, fo.prevBounds.height);

            if (fo != null)
            {
               int x = toInt(ss[3]);
               int y = toInt(ss[4]);
               int w = toInt(ss[5]);
               int h = toInt(ss[6]);

               if (fo instanceof FNode)
               {
                  fo.setBounds(x, y, w, h);
               }
               else if (fo instanceof FGroup)
               {
                  // After a group is resized its members' offsets are recomputed from their
                  // current positions.
                  fo.setBounds(x, y, w, h);
                  ((FGroup) fo).updateGroupedObjects();
               }
               else if (fo instanceof FLWord)
               {
                  // A link word keeps its centre: the size changes first and the location is
                  // recomputed from the stored centre.
                  FLWord flw = (FLWord) fo;
                  flw.setSizeWithoutReshapeLinks(w, h);
                  flw.setLocationByCenter();

                  // An open edit box on the same word follows its new corner.
                  if (inputBox.isVisible() && inputBoxOID.equals(OID)) inputBox.setLocation(flw.getLocation());
               }
               // Stores these bounds as the previous ones for the next Arrange record.
               fo.setPrevBounds(fo.getBounds());

               if (rHandle != null)
               {
                  if (rHandle.target == fo) rHandle.setHandleLocation();
               }
            }
         }

         else if (op.equals(KDAction.SetColor))
         {
            if (logging && fo != null) cmd.setParams(fo.getBackground().getRGB());

            if (fo != null)
            {
               // The colour integer includes alpha, as produced by getRGB on the sending side.
               fo.setBackground(new Color(toInt(ss[3]), true));
            }
         }

         else if (op.equals(KDAction.CreateNode))
         {
            KDUtil.out("FNodeSheet.createNode ID = " + OID);
            // If the node already exists, for example after being erased, it is revived rather
            // than rebuilt.
            if ((fo = getFObject(FOT_FNode + OID)) == null)
            {
               // Default 4 by 3 grid cells, 80 by 60 pixels with a 20-pixel grid, when the command
               // carries no size.
               Dimension ns = getFNodeInitSize();
               int x = toInt(ss[3]);
               int y = toInt(ss[4]);
               int w = ns.width;
               int h = ns.height;
               int col = colorNodeBack.getRGB();
               // Fields 5 and 6 are the size and field 7 the colour, each optional.
               if (ss.length > 5)
               {
                  w = toInt(ss[5]);
                  h = toInt(ss[6]);
               }
               if (ss.length > 7) col = toInt(ss[7]);
               // The node registers itself with this sheet through init, so the result need not be
               // kept.
               new FNode(toInt(OID), x, y, w, h, col, oUID);
               numFNode++;
            }
            else
               fo.setAlive(true);
         }

         else if (op.equals(KDAction.CreateImageNode))
         {
            KDUtil.out("FNodeSheet.createImageNode ID = " + OID);
            if ((fo = getFObject(FOT_FNode + OID)) == null)
            {
               // Field 5 is the image ID; the node takes its size from the image.
               new FNode(toInt(OID), toInt(ss[3]), toInt(ss[4]), toInt(ss[5]), oUID);
               numFNode++;
            }
            else
               fo.setAlive(true);
         }

         else if (op.equals(KDAction.CreateLink))
         {
            KDUtil.out("FNodeSheet.createLink ID = " + OID);
            if ((fo = getFObject(FOT_FLink + OID)) == null)
            {
               // Fields 3 and 4 are full OIDs of the two ends, so a link may end on a link word as
               // well as a node or group.
               FObject src = getFObject(ss[3]);
               FObject dst = getFObject(ss[4]);
               // Field 5 is the visibility of the link word; when absent the word starts hidden.
               new FLink(toInt(OID), src, dst, oUID, ss.length > 5 ? KDAction.isTrue(ss[5]) : false);
               // Clears the link-source mark from both ends after link mode.
               src.setInfo(FObject.INFO_Normal);
               dst.setInfo(FObject.INFO_Normal);
               numFLink++;
            }
            else
               fo.setAlive(true);
         }

         else if (op.equals(KDAction.SetLWordVisible))
         {
            // The cast assumes the OID names a link word.
            FLWord flw = (FLWord) fo;

            if (logging) cmd.setParams(flw.isVisible());

            boolean visible = KDAction.isTrue(ss[3]);
            // Links that use this word as an end are reshaped because a hidden word is treated as
            // the centre point of its link.
            flw.setVisible(visible);
            flw.reshapeLinks();
         }

         else if (op.equals(KDAction.SetLWordPos))
         {
            FLWord flw = (FLWord) fo;

            if (logging) cmd.setParams((int) (flw.getPosition() * 100));

            // The position arrives as a percentage: "75" becomes 0.75 of the way from source to
            // target.
            flw.setPosition(toInt(ss[3]) / 100f);
            flw.reshapeLinks();

            FLink fl = flw.parentLink;
            // Reshaping the parent link moves the word to its new position along it.
            fl.reshape();
         }

         else if (op.equals(KDAction.SetLinkWidth))
         {
            FLink fl = (FLink) fo;

            if (logging) cmd.setParams(fl.getArrowWidth());

            // Values outside ArrowWidthMin to ArrowWidthMax leave the width unchanged, but the
            // link is reshaped anyway.
            fl.setArrowWidth(toInt(ss[3]));
            fl.reshape();
         }

         else if (op.equals(KDAction.EditCaption))
         {
            KDUtil.out("FNodeSheet.changeText ID = " + OID);

            if (logging && fo != null) cmd.setParams(fo.getText());

            if (fo != null)
            {
               // Another user's edit arriving for the object being edited here closes the local
               // edit box without committing it.
               if (OID.equals(inputBoxOID) && fo.isLocked())
               // 同じ OID の FNode に対し、自身の input box 入力中に
               // 他のユーザーの編集内容が追ってきたら、自身の input box を消す
               {
                  cancelEdit();
               }

               // 文字列の挿入
               int insertPos = toInt(ss[3]);
               // Clamps the cut position to the current text: position 10 on "abc" becomes 3.
               int targetLen = fo.getText().length();
               if (insertPos > targetLen) insertPos = targetLen;

               // With no text field the text is cut at the position; otherwise the decoded tail
               // replaces everything after it, so "hello" with 3 and "p" becomes "help".
               if (ss.length == 4)
               // 文字列の削除
               {
                  fo.setText(fo.getText().substring(0, insertPos));
               }
               else
               // 文字列の挿入
               {
                  fo.setText(fo.getText().substring(0, insertPos) + decodeTabAndCR(ss[4]));
               }
            }
         }

         else if (op.equals(KDAction.SetExLink))
         {
            if (fo != null)
            {
               // Fields 3 onward are external-link entries, passed on unchanged.
               String[] info = new String[ss.length - 3];
               for (int i = 0; i < info.length; i++)
                  info[i] = new String(ss[i + 3]);
               fo.setExLink(info);
            }
         }

         else if (op.equals(KDAction.CreateGroup))
         {
            KDUtil.out("FNodeSheet.createGroup ID = " + OID);

            // The OID field holds the bare numeric group ID.
            int i = toInt(OID);
            int x = toInt(ss[3]);
            int y = toInt(ss[4]);
            int w = toInt(ss[5]);
            int h = toInt(ss[6]);
            int index = 7;
            Vector<GroupedObjectInfo> goi = new Vector<GroupedObjectInfo>();
            String GID = FOT_FGroup + i;
            // Members follow the size as triples of OID, x offset and y offset from field 7
            // onward.
            while (ss.length > index)
            {
               String childOID = ss[index++];
               goi.add(new GroupedObjectInfo(childOID, toInt(ss[index++]), toInt(ss[index++])));
               // Members are marked as grouped before the group exists, so each member OID must
               // already be on the sheet.
               getFObject(childOID).setGID(GID);
            }

            // A revived group also takes the member list from this command.
            if ((fo = getFObject(FOT_FGroup + OID)) == null)
            {
               new FGroup(i, x, y, w, h, goi, oUID);
               numFGroup++;
            }
            else
            {
               fo.setAlive(true);
               ((FGroup) fo).setGroupedObjectInfos(goi);
            }
         }

         else if (op.equals(KDAction.ArrangeEnable))
         {
            KDUtil.out("FNodeSheet.arrangeEnable ID = " + OID);
            // The cast assumes the OID names a group.
            FGroup fg = (FGroup) fo;

            if (logging) cmd.setParams(fg.isArrangeEnabled());

            boolean enabled = KDAction.isTrue(ss[3]);
            // While disabled the group ignores moves and resizes, including those arriving as
            // commands.
            fg.setArrangeEnabled(enabled);
         }

         else if (op.equals(KDAction.Erase))
         {
            KDUtil.out("FNodeSheet.erase ID = " + OID);
            if (fo != null)
            {
               // Members of an erased group become members of the group's own parent group, or
               // top-level when it has none.
               if (fo instanceof FGroup)
               {
                  ((FGroup) fo).updateGID();
               }

               // An erased member is also taken out of its parent's member list.
               if (fo.isGrouped())
               {
                  ((FGroup) getFObject(fo.getGID())).removeGroupedObject(fo);
               }

               // Removes the shadow so no outline is drawn for the erased object.
               objShadows.remove(OID);
               // The object stays in fObjects and in the z-order but is no longer painted or hit.
               fo.setAlive(false);
               fo.setInfo(FObject.INFO_Normal);
            }
         }

         else if (op.equals(KDAction.Highlight))
         {
            if (logging && fo != null) cmd.setParams(fo.getHighlight());

            if (fo != null)
            {
               // Level 0 removes the object from objHighlighteds, any other level adds it.
               setHighlight(fo, toInt(ss[3]));
            }
         }

         else if (op.equals(KDAction.Vote))
         {
            // Stores which categories this voter had chosen before, as a bit mask.
            if (logging && fo != null) cmd.setParams(oUID, fo.getVotedByUID(oUID));

            if (fo != null)
            {
               // Fields 3 to 5 are category, voter UID and vote value; a value above 0 adds the
               // vote and anything else removes it.
               fo.vote(toInt(ss[3]), toInt(ss[4]), toInt(ss[5]));
            }
         }

         else if (op.equals(KDAction.CreateObjects))
         {
            // Objects created by the local user's own paste are selected afterwards.
            boolean myOperation = toInt(soUID) == UID;

            String version = ss[3];
            // Base IDs in fields 5 to 7 are added to the copy-relative CIDs in the records; the
            // per-type counts follow in fields 8 to 10.
            int baseCFNode = toInt(ss[5]);
            int baseCFGroup = toInt(ss[6]);
            int baseCFLink = toInt(ss[7]);

            int numCFNode = toInt(ss[8]);
            int numCFGroup = toInt(ss[9]);
            int numCFLink = toInt(ss[10]);

            if (logging) cmd.setParams(baseCFNode, baseCFGroup, baseCFLink, numCFNode, numCFGroup, numCFLink);

            System.out.println("**CreateObjects (version = " + version + ")");
            System.out.println("  baseCFNode =" + baseCFNode);
            System.out.println("  baseCFGroup=" + baseCFGroup);
            System.out.println("  baseCFLink =" + baseCFLink);
            System.out.println("  numCFNode  =" + numCFNode);
            System.out.println("  numCFGroup =" + numCFGroup);
            System.out.println("  numCFLink  =" + numCFLink);
            System.out.println("");

            System.out.println("  FNode?  > " + getFObject(FOT_FNode + baseCFNode));
            System.out.println("  FGroup? > " + getFObject(FOT_FGroup + baseCFGroup));
            System.out.println("  FLink?  > " + getFObject(FOT_FLink + baseCFLink));
            System.out.println("");

            // 生成済みのオブジェクトが無ければ初回の処理、あれば再生（alive に戻す）
            boolean done1st = (getFObject(FOT_FNode + baseCFNode) == null &&
                               getFObject(FOT_FGroup + baseCFGroup) == null &&
                               getFObject(FOT_FLink + baseCFLink) == null);
            System.out.println("初めての処理か？ " + done1st);
            System.out.println("");

            // Counts are added only on the first build; revivals reuse existing objects.
            if (done1st)
            {
               numFNode += numCFNode;
               numFGroup += numCFGroup;
               numFLink += numCFLink;
            }

            System.out.println("  numFNode   =" + numFNode);
            System.out.println("  numFGroup  =" + numFGroup);
            System.out.println("  numFLink   =" + numFLink);

            // Object records start at field 11 and are read in order, each record using as many
            // fields as its type needs.
            int index = 11;

            // Version "1" records: label text ends with a trailing character that is cut off, and
            // links carry only ends and colour.
            if (version.equals("1"))
            {
               boolean prevRepaintable = isRepaintable();
               // Suspended so the many objects added below are not repainted one by one.
               setRepaintable(false);

               Vector<FObject> createdObjects = new Vector<FObject>();

               while (ss.length > index)
               {
                  String fot = ss[index++];
                  int CID = toInt(ss[index++]);

                  if (fot.equals(FOT_FNode))
                  {
                     // CIDs in records count from 0 within the copy, so with base 10 the record
                     // CID 3 becomes node 13.
                     CID += baseCFNode;
                     int x = toInt(ss[index++]);
                     int y = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int type = toInt(ss[index++]);
                     // On the first build the node is created; otherwise only its alive flag is
                     // restored and its remaining fields skipped.
                     if (done1st)
                     {
                        FNode fn = null;
                        if (type == FNT_Label)
                        {
                           fn = new FNode(CID, x, y, w, h, toInt(ss[index++]), UID);
                           String text = decodeTabAndCR(ss[index++]);
                           // Removes the last character, the terminator appended when the record
                           // was built.
                           fn.setText(text.substring(0, text.length() - 1));
                        }
                        else if (type == FNT_Image)
                        {
                           // Image nodes read their image ID, take the recorded size, and skip the
                           // terminator field.
                           fn = new FNode(CID, x, y, toInt(ss[index++]), UID);
                           fn.setBounds(x, y, w, h);
                           // Skips the "." placeholder that keeps the image record the same length
                           // as a label record.
                           index++;
                        }
                        if (fn != null) createdObjects.add(fn);
                     }
                     else
                     {
                        // Revival skips the two type-specific fields, colour and text for labels
                        // or image ID and placeholder for images.
                        getFObject(FOT_FNode + CID).setAlive(true);
                        // Both node kinds have exactly two fields after the type, so one skip
                        // covers both.
                        index += 2;
                     }
                  }

                  else if (fot.equals(FOT_FGroup))
                  {
                     CID += baseCFGroup;
                     int x = toInt(ss[index++]);
                     int y = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int col = toInt(ss[index++]);
                     // Group text ends with a "." that trimDot removes.
                     String text = trimDot(decodeTabAndCR(ss[index++]));
                     int childrenNum = toInt(ss[index++]);
                     String GID = FOT_FGroup + CID;

                     Vector gois = new Vector();
                     for (int ci = 0; ci < childrenNum; ci++)
                     {
                        String chID = ss[index++];
                        String chFOT = getFObjectType(chID);
                        // Member references are type letter plus relative CID: "n3" with node base
                        // 10 becomes "n13".
                        int chCID = toInt(chID.substring(1));
                        if (chFOT.equals(FOT_FNode))
                           chCID += baseCFNode;
                        else if (chFOT.equals(FOT_FGroup))
                           chCID += baseCFGroup;
                        else if (chFOT.equals(FOT_FLink)) chCID += baseCFLink;
                        String chOID = chFOT + chCID;

                        gois.add(new GroupedObjectInfo(chOID, toInt(ss[index++]), toInt(ss[index++])));
                        // Each member gets this group's GID whether the group is new or revived.
                        getFObject(chOID).setGID(GID);
                     }
                     // Only a new group takes the recorded text and colour; a revived group keeps
                     // its own.
                     if (done1st)
                     {
                        FGroup fg = new FGroup(CID, x, y, w, h, gois, UID);
                        fg.setText(text);
                        fg.setBackground(new Color(col));
                        createdObjects.add(fg);
                     }
                     else
                        getFObject(FOT_FGroup + CID).setAlive(true);
                  }

                  else if (fot.equals(FOT_FLink))
                  {
                     // Link ends are type letter plus relative CID; only node and group ends are
                     // offset here.
                     String srcID = ss[index++];
                     String dstID = ss[index++];
                     String srcFOT = getFObjectType(srcID);
                     String dstFOT = getFObjectType(dstID);
                     int srcCID = toInt(srcID.substring(1));
                     int dstCID = toInt(dstID.substring(1));
                     int linkCol = toInt(ss[index++]);

                     // An end of another type keeps its relative CID without a base.
                     if (srcFOT.equals(FOT_FNode))
                        srcCID += baseCFNode;
                     else if (srcFOT.equals(FOT_FGroup)) srcCID += baseCFGroup;

                     if (dstFOT.equals(FOT_FNode))
                        dstCID += baseCFNode;
                     else if (dstFOT.equals(FOT_FGroup)) dstCID += baseCFGroup;

                     if (done1st)
                     {
                        // Here the base is added to the link's own CID when building, and the word
                        // starts hidden.
                        FLink fl = new FLink(baseCFLink + CID,
                           getFObject(srcFOT + srcCID),
                           getFObject(dstFOT + dstCID),
                           UID,
                           false);
                        fl.setBackground(new Color(linkCol));
                        createdObjects.add(fl);
                     }
                     else
                        getFObject(FOT_FLink + (baseCFLink + CID)).setAlive(true);
                  }
               }

               int n = createdObjects.size();
               // Selection follows only when repainting was on beforehand, the paste was the local
               // user's, and something was created.
               if (prevRepaintable && myOperation && n > 0)
               {
                  unselectObjSelecteds();
                  for (int i = 0; i < n; i++)
                  {
                     fo = createdObjects.get(i);
                     // Only top-level objects are selected, and a link is skipped when either end
                     // is in a group.
                     if (fo.getGID().equals(GID_nonGrouped))
                     {
                        if (fo instanceof FLink)
                        {
                           FLink fl = (FLink) fo;
                           // A link with a grouped end stays unselected even though it is itself
                           // top-level.
                           if (!fl.src.getGID().equals(GID_nonGrouped) || !fl.dst.getGID().equals(GID_nonGrouped))
                              continue;
                        }
                        select(fo.getOID(), true);
                     }
                  }
               }
               
               // Restores the earlier state before repainting, so a caller that had suspended
               // painting keeps it suspended.
               setRepaintable(prevRepaintable);
               repaint();
            }

            else if (version.equals("2"))
            {
               // Version "2" records also carry the link word's size, colour, visibility and text,
               // and objects are owned by the sender's UID.
               boolean prevRepaintable = isRepaintable();
               setRepaintable(false);

               Vector createdObjects = new Vector();

               while (ss.length > index)
               {
                  String fot = ss[index++];
                  int CID = toInt(ss[index++]);

                  if (fot.equals(FOT_FNode))
                  {
                     CID += baseCFNode;
                     int x = toInt(ss[index++]);
                     int y = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int type = toInt(ss[index++]);
                     if (done1st)
                     {
                        FNode fn = null;
                        if (type == FNT_Label)
                        {
                           // Label nodes in this version are owned by the sender rather than by
                           // the local user.
                           fn = new FNode(CID, x, y, w, h, toInt(ss[index++]), oUID);
                           fn.setText(trimDot(decodeTabAndCR(ss[index++])));
                        }
                        else if (type == FNT_Image)
                        {
                           // Same layout as version 1: image ID, recorded size, then one
                           // placeholder field skipped.
                           fn = new FNode(CID, x, y, toInt(ss[index++]), oUID);
                           fn.setBounds(x, y, w, h);
                           index++;
                        }
                        if (fn != null) createdObjects.add(fn);
                     }
                     else
                     {
                        getFObject(FOT_FNode + CID).setAlive(true);
                        // Skips colour and text for labels, or image ID and placeholder for
                        // images.
                        index += 2;
                     }
                  }

                  else if (fot.equals(FOT_FGroup))
                  {
                     CID += baseCFGroup;

                     int x = toInt(ss[index++]);
                     int y = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int col = toInt(ss[index++]);
                     String text = trimDot(decodeTabAndCR(ss[index++]));
                     int childrenNum = toInt(ss[index++]);
                     String GID = FOT_FGroup + CID;

                     Vector gois = new Vector();
                     for (int ci = 0; ci < childrenNum; ci++)
                     {
                        String chFOT_CID = ss[index++];
                        String chFOT = getFObjectType(chFOT_CID);
                        int chCID = toInt(chFOT_CID.substring(1));
                        if (chFOT.equals(FOT_FNode))
                           chCID += baseCFNode;
                        else if (chFOT.equals(FOT_FGroup))
                           chCID += baseCFGroup;
                        else if (chFOT.equals(FOT_FLink)) chCID += baseCFLink;
                        String chOID = chFOT + chCID;

                        gois.add(new GroupedObjectInfo(chOID, toInt(ss[index++]), toInt(ss[index++])));
                        getFObject(chOID).setGID(GID);
                     }
                     if (done1st)
                     {
                        FGroup fg = new FGroup(CID, x, y, w, h, gois, oUID);
                        fg.setText(text);
                        fg.setBackground(new Color(col));
                        createdObjects.add(fg);
                     }
                     else
                        getFObject(FOT_FGroup + CID).setAlive(true);
                  }

                  else if (fot.equals(FOT_FLink))
                  {
                     // Unlike version 1, the link's own CID is offset here, before building or
                     // reviving.
                     CID += baseCFLink;
                     String srcFOT_CID = ss[index++];
                     String dstFOT_CID = ss[index++];
                     String srcFOT = getFObjectType(srcFOT_CID);
                     String dstFOT = getFObjectType(dstFOT_CID);
                     int srcCID = toInt(srcFOT_CID.substring(1));
                     int dstCID = toInt(dstFOT_CID.substring(1));

                     int srcID = 0;
                     int dstID = 0;

                     int linkCol = toInt(ss[index++]);
                     // Width, height and colour of the link word, then its visibility and its text
                     // with a trailing "." removed.
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int lWordCol = toInt(ss[index++]);
                     boolean visible = KDAction.isTrue(ss[index++]);
                     // trimDot removes only one trailing "." so text that itself ends with a dot
                     // keeps it.
                     String text = trimDot(decodeTabAndCR(ss[index++]));

                     // srcID and dstID start at 0 and stay there for ends that are neither node
                     // nor group.
                     if (srcFOT.equals(FOT_FNode))
                        srcID = srcCID + baseCFNode;
                     else if (srcFOT.equals(FOT_FGroup)) srcID = srcCID + baseCFGroup;
                     System.out.println("#### srcID=" + srcID + ", srcCID=" + srcCID + ", baseCFNode=" + baseCFNode);

                     if (dstFOT.equals(FOT_FNode))
                        dstID = dstCID + baseCFNode;
                     else if (dstFOT.equals(FOT_FGroup)) dstID = dstCID + baseCFGroup;

                     if (done1st)
                     {
                        System.out.println("#### 1st CID=" + CID);
                        // The link builds its own word, which is then resized and filled without
                        // reshaping connected links.
                        FLink fl = new FLink(
                              CID,
                              getFObject(srcFOT + srcID),
                              getFObject(dstFOT + dstID), oUID, visible);
                        fl.setBackground(new Color(linkCol));
                        FLWord fw = fl.lWord;
                        // Size changes without reshaping links; the word's centre is left as
                        // reshape placed it.
                        fw.setSizeWithoutReshapeLinks(w, h);
                        fw.setBackground(new Color(lWordCol));
                        fw.setText(text);
                        createdObjects.add(fl);
                     }
                     else
                     {
                        System.out.println("#### 2nd CID=" + CID);
                        ((FLink) getFObject(FOT_FLink + CID)).setAlive(true);
                     }
                  }
               }

               int n = createdObjects.size();
               // Same rule as version 1: only the local user's paste, with painting enabled,
               // selects the created top-level objects.
               if (prevRepaintable && myOperation && n > 0)
               {
                  unselectObjSelecteds();
                  for (int i = 0; i < n; i++)
                  {
                     fo = (FObject) createdObjects.get(i);
                     if (fo.getGID().equals(GID_nonGrouped))
                     {
                        if (fo instanceof FLink)
                        {
                           FLink fl = (FLink) fo;
                           if (!fl.src.getGID().equals(GID_nonGrouped) || !fl.dst.getGID().equals(GID_nonGrouped))
                              continue;
                        }
                        select(fo.getOID(), true);
                     }
                  }
               }
               
               setRepaintable(prevRepaintable);
               repaint();
            }
         }

         else if (op.equals(KDAction.SetBGImage))
         {
            // Field 3 chooses erase, update or resize of the background.
            if (ss[3].equals(KDAction.BGImageErase))
            {
               if (logging) cmd.setParams(ss[3], bgIID, getBGScale());

               setBGImageFile(-1);

               // With no image, setBGScale sets all sizes to 0 whatever is passed.
               setBGScale(0);
            }
            else if (ss[3].equals(KDAction.BGImageUpdate))
            {
               if (logging) cmd.setParams(ss[3], bgIID, getBGScale());

               // Field 4 is the new image ID; the image starts at its original size.
               setBGImageFile(toInt(ss[4]));

               setBGScale(bgOrgnScale);
            }
            else if (ss[3].equals(KDAction.BGImageResize))
            {
               if (logging) cmd.setParams(ss[3], getBGScale());

               int s = toInt(ss[4]);
               // Scales from 25 up to 999 percent are accepted; others are ignored but still
               // logged.
               if (s >= 25 && s < 1000)
                  setBGScale(s);
            }

            repaint();
         }

         else if (op.equals(KDAction.Login))
         {
            // Without logging the user lists are not kept and nothing is recorded.
            if (!logging) return;

            // The OID field carries the access flag: 1 is read-write, anything else read-only.
            int authorship = toInt(OID);
            User u = client.getUser(soUID);

            if (authorship == 1)
               usersRW.put(soUID, u.name);
            else
               usersRO.put(soUID, u.name);

            // Other users get a pointer entry in the frame; the own UID does not.
            if (toInt(soUID) != UID) parent.addMouseInfo(soUID, u.name);

            client.getUsersInfo().login(u, this);
         }
         else if (op.equals(KDAction.Logout))
         {
            if (!logging) return;

            // Removes the pointer entry and both access entries, whichever list the user was in.
            parent.removeMouseInfo(soUID);

            usersRW.remove(soUID);
            usersRO.remove(soUID);

            client.getUsersInfo().logout(client.getUser(soUID), this);
         }

         if (logging && isActionToBeLogged)
         {
            // The raw command line and its pre-change values are stored at matching indexes.
            doneCommands.add(command);
            prevParams.add(cmd);
         }
      }
   }

    /**
     * Asks for a selection change by command; the local object changes on reflection.
     */
    public void select(String OID, boolean state) {
    	String sState = (state ? KDAction.True : KDAction.False);
    	addCommand(OID, KDAction.Select, sState);
    }


    /**
     * Clamps top-level objects so their centre stays on the sheet, then sends the move; links are
     * not moved and grouped objects are not clamped.
     */
    public void move(String OID, int x, int y) {
    	FObject fo = fObjects.get(OID);

    	// Link は移動しない
    	if(fo instanceof FLink)
    		return;

    	// With a width of 80 on a 400-wide sheet, x is limited to -40 through 360.
    	int nx = x, ny = y;
    	// grouped のときはリミットチェック無し
    	if(fo.getGID().equals(GID_nonGrouped)) {
		    int foW = fo.getWidth(),     foHalfW = foW/2;
		    int foH = fo.getHeight(),    foHalfH = foH/2;
	
		    if(x < -foHalfW)
		    	nx = -foHalfW;
		    else if(x > sheetWidth-foHalfW)
		    	nx = sheetWidth-foHalfW;
		    
		    if(y < -foHalfH)
		    	ny = -foHalfH;
		    else if(y > sheetHeight-foHalfH)
		    	ny = sheetHeight-foHalfH;
		}
	    
    	// x and y go as two separate tab-separated fields.
    	addCommand(OID, KDAction.Move, Integer.toString(nx)+PS+Integer.toString(ny));
    }


    /**
     * Sends new bounds; Arrange resizes nodes and groups and resizes link words around their
     * centre.
     */
    public void arrange(String OID, int x, int y, int w, int h) {
    	addCommand(OID, KDAction.Arrange, Integer.toString(x)+PS
    			 					 +Integer.toString(y)+PS
    			 					 +Integer.toString(w)+PS
    			 					 +Integer.toString(h));
    }


    public void revive(String OID) {
    }


    // 消滅プロセス
    class EraseObject extends Thread
    {
    	/**
    	 * Runs the erase animation off the event thread and sends the erase when done.
    	 */
    	FObject fo;
    	public EraseObject(FObject fo) {
    		this.fo = fo;
    	}

    	/**
    	 * Marks the object with a black and yellow cross, repaints four times 50 ms apart, then
    	 * sends the Erase command.
    	 */
    	public void run() {
    		fo.setInfo(FObject.INFO_ToBeErased);

    		try {
	    		// Exceptions during the pauses are ignored and the erase is still sent.
	    		for(int i=0;i<4;i++) {
	    			Thread.sleep(50L);
	    			Thread.yield();
	    			sheet.repaint();
	    		}
    		}
    		catch (Exception ex) {}

	    	// "." is a placeholder parameter so the command still has a parameter field.
	    	addCommand(fo.getOID(), KDAction.Erase, ".");
    	}
    }


    /**
     * Highlight level meaning no highlight; any other value is drawn as highlighted.
     */
    public static int FOH_NonHighlighted = 0;

    public void highlight(String OID, int h) {
    	addCommand(OID, KDAction.Highlight, Integer.toString(h));
    }




    // 消滅最上位メソッド
    public void erase(String OID) {
    	// Erases one object by OID: link words are skipped, live objects lose their highlights and
    	// start the erase animation, already erased ones are only dropped from the selection.
    	FObject fo = fObjects.get(OID);

    	// Link words are erased only together with their link.
    	if(fo == null || fo instanceof FLWord)
    		return;

    	if(fo.isAlive()) {
    		if(fo.isHighlighted())
    			highlight(OID, FOH_NonHighlighted);
    		// A link's word is unhighlighted as well, since it disappears with the link.
    		if(fo instanceof FLink)
    			highlight(((FLink)fo).lWord.getOID(), FOH_NonHighlighted);

    		(new EraseObject(fo)).start();
    	}
    	else {
    		// An object already erased may still be in the selection; removing it prevents a
    		// second erase.
    		objSelecteds.remove(fo.getOID());
    	}
    }

    
    /**
     * Counts selected objects other than link words, the ones erase() can remove.
     */
    private int countErasableFObjects() {
    	int n = 0;
        Enumeration en = objSelecteds.elements();
        while(en.hasMoreElements()) {
    		if(!(en.nextElement() instanceof FLWord))
    			n++;
    	}
        return n;
    }


    // 削除（selectedを一つずつ）
    public void erase() {
    	// Clears the link source first so no green mark is left on an erased object.
    	clearLinkSrc();

    	// With only link words selected nothing is erased.
    	int c = countErasableFObjects();
    	if(c == 0)
    		return;

        Enumeration en = objSelecteds.elements();

        // 1つだけの場合は確認しない
    	if(c == 1) {
    		// Labels are skipped, so the one erasable object is the one erased.
    		FObject fo = (FObject)en.nextElement();
    		while (fo instanceof FLWord) fo = (FObject)en.nextElement();
    		// A single erase asks for confirmation only when the object is grouped.
    		eraseFObject(fo);
    	}
    	// 複数の場合は確認する
    	else if(KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeObjects")) == KDUtil.YES_OPTION) {
	        // After one confirmation, top-level objects are erased at once and grouped ones wait
	        // for a second confirmation.
	        Vector<FObject> grouped = new Vector<FObject>();
	        Vector<FObject> nonGrouped = new Vector<FObject>();
	        while (en.hasMoreElements()) {
	        	FObject fo = (FObject)en.nextElement();
	        	if(fo.getGID().equals(GID_nonGrouped))
	        		nonGrouped.add(fo);
	        	else
	        		grouped.add(fo);
	        }
	        
	        // Link words in the selection pass through erase, which skips them.
	        int n = nonGrouped.size();
	        for (int i=0;i<n;i++) {
	            erase(nonGrouped.get(i).getOID());
	        }

	        // Declining the second question leaves the grouped objects on the sheet.
	        if(grouped.size() > 0) {
	            if(KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeGroupedObjects")) == KDUtil.YES_OPTION) {
			        int n1 = grouped.size();
			        for (int i=0;i<n1;i++) {
			            erase(grouped.get(i).getOID());
			        }
	            }
	        }
    	}
        
        // Runs whatever was chosen, so the selection is always dropped at the end.
        unselectObjSelecteds();
    }


    /**
     * Erases only the selected groups, with the same confirmation rules as erase().
     */
    public void eraseGroup() {
        Enumeration en = objSelecteds.elements();
        Vector<FGroup> group = new Vector<FGroup>();
        while (en.hasMoreElements()) {
        	FObject fo = (FObject)en.nextElement();
        	if(fo instanceof FGroup)
        		group.add((FGroup)fo);
        }

        // 選択されたGroupがない場合、処理しない
        if(group.size() == 0)
        	return;

        // 1つだけの場合は確認しない
       	if(group.size() == 1) {
       		eraseFObject(group.get(0));
    	}
    	// 複数の場合は確認する
    	else if(KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeGroups")) == KDUtil.YES_OPTION) {
	        Vector<FObject> grouped = new Vector<FObject>();
	        Vector<FObject> nonGrouped = new Vector<FObject>();
		    // Groups nested in other groups are erased only after a second confirmation.
		    int n = group.size();
		    for (int i=0;i<n;i++) {
		    	FObject fo = (FObject)group.get(i);
		    	if(fo.getGID().equals(GID_nonGrouped))
		    		nonGrouped.add(fo);
		    	else
		    		grouped.add(fo);
		    }

		    int n1 = nonGrouped.size();
		    for (int i=0;i<n1;i++) {
		        erase(nonGrouped.get(i).getOID());
		    }

		    if(grouped.size() > 0) {
		        if(KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeGroupedGroups")) == KDUtil.YES_OPTION) {
			        int n2 = grouped.size();
			        for (int i=0;i<n2;i++) {
			            erase(grouped.get(i).getOID());
			        }
		        }
		    }
    	}
	        
	    // The selection is dropped in every case except when no group is selected.
	    unselectObjSelecteds();
    }


    /**
     * Asks before erasing a grouped object and erases only on a yes.
     */
    void eraseFObject(FObject fo) {
    	// Starts as yes so an ungrouped object is erased without a dialog.
    	int res = KDUtil.YES_OPTION;

    	// グループ化されている場合は確認する
    	if(!fo.getGID().equals(GID_nonGrouped))
    		res = KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeGroupeChild"));

    	if(res == KDUtil.YES_OPTION) {
		    erase(fo.getOID());
    	}
        return;
    }
    
    /**
     * Adds a new object on top of the z-order and records its OID in creation order; the sheet
     * repaints unless repainting is suspended.
     */
    public void addFObject(FObject fo) {
        // Appended last, so the new object paints above all earlier ones.
        fObjectsZOrder.add(fo);
        // GroupedObject の ZOrder はここで再構築する
        if(fo instanceof FGroup)
        	reorderChildrenZOrder((FGroup)fo);
        // Creation order is kept separately because the z-order is rearranged for groups.
        fOIDsCreateOrder.add(fo.getOID());
        // Revived objects are not added again, so an OID appears once.
        fObjects.put(fo.getOID(), fo);

        repaint();
    }

    /**
     * Moves each member of the group to the top in member order, together with links touching it
     * and their words, recursing into nested groups, so members paint above the group body.
     */
    private void reorderChildrenZOrder(FGroup fg) {
        for(int i=0;i<fg.groupedObjectInfos.size();i++) {
        	FObject fo = getFObject(fg.groupedObjectInfos.get(i).OID);

        	// Removing first keeps each object in the vector once.
        	fObjectsZOrder.remove(fo);
        	fObjectsZOrder.add(fo);
        	// A member link brings its word along so the word stays above the link.
        	if(fo instanceof FLink) {
        		fObjectsZOrder.remove(((FLink)fo).lWord);
        		fObjectsZOrder.add(((FLink)fo).lWord);
        	}

        	// Link の ZOrder もここで再構築する
        	Vector flinks = getFLinks(fo);
            // Links touching the member are also lifted so they stay visible over the group.
            for(int j=0;j<flinks.size();j++) {
            	FLink fl = (FLink)flinks.get(j);
            	fObjectsZOrder.remove(fl);
            	fObjectsZOrder.add(fl);
            	fObjectsZOrder.remove(fl.lWord);
        		fObjectsZOrder.add(fl.lWord);
            }

            // Nested groups repeat the process for their own members.
            if(fo instanceof FGroup)
            	reorderChildrenZOrder((FGroup)fo);
        }
    }
    
    /**
     * Drops the selection and asks for a node snapped to the grid; the colour includes alpha.
     */
    public void createNode(int x, int y, int w, int h, int rgba) {
    	unselectObjSelecteds();

	    // The OID field carries "_"; the reflected CreateNode reads the new numeric ID from that
	    // field.
	    addCommand("_", KDAction.CreateNode, 
	    			  Integer.toString(adjustGrid(x)) +PS
					 +Integer.toString(adjustGrid(y))+PS
					 +Integer.toString(w)+PS
					 +Integer.toString(h)+PS
					 +Integer.toString(rgba));
    }


    /**
     * Image nodes send only position and image ID; size comes from the image.
     */
    public void createImageNode(int x, int y, int IID) {
    	unselectObjSelecteds();

    	addCommand("_", KDAction.CreateImageNode, 
					  Integer.toString(adjustGrid(x))+PS
					 +Integer.toString(adjustGrid(y))+PS
					 +Integer.toString(IID));
    }


	/**
	 * Called after each key release or menu edit: grows the edit box to fit, then sends only the
	 * changed tail of the text once no input-method composition is pending.
	 */
	public void textChanged(FObject fo, String now) {
		// Another user has locked the object, so the local edit is dropped.
		if(fo.isLocked()) {
			cancelEdit();
			return;
		}

		// RESIZE
	    if(doResizeInputBox && !fo.isGrouped()) {
	    	// getSize returns a copy, which adjust enlarges before it is applied.
	    	Dimension is = inputBox.getSize();
			// The box only grows; shrinking text leaves it as it is.
			if(adjust(getStringBounds(now), is)) {
				inputBox.setSize(is.width, is.height);
		        System.out.println("*** is.getSize()="+is.getSize());
		        System.out.println("*** fo.getSize()="+fo.getSize());
			}
	    }

        // 確定済みの変更分だけを送る
	    if(inputBox.getInputMethodRequests().getCommittedTextLength() == now.length()
	    		&& !inputBoxPrevText.equals(now)) {
			// The change is sent as a cut position and the new tail that follows it.
			String add = "";
			
			// Handles empty old or new text directly because the common prefix is then 0.
			int lenPrev = inputBoxPrevText.length(), lenNow = now.length();
			int pos = 0;
			
			// From empty text the whole new text is the tail at position 0.
			if(lenPrev == 0) {
				pos = 0;
				add = now;
			}
			else if(lenNow == 0) {
				pos = 0;
				add = "";
			}
			else if(lenPrev <= lenNow) {
				// Example: "hel" to "help" shares 3 characters, so position 3 and tail "p" are
				// sent.
				pos = compareString(inputBoxPrevText, now);
				add = now.substring(pos);
			}
			else {
				// Example: "hello" to "help" shares "hel", so position 3 and tail "p" replace
				// "lo"; "hello" to "hel" sends position 3 and an empty tail.
				pos = compareString(now, inputBoxPrevText);
				add = now.substring(pos);
			}
			
			// The object is resized, by Arrange, only when the text needs more room than it has.
			if(doResizeInputBox && !fo.isGrouped()) {
		    	// Measures against the object's own size, unlike the first resize, which used the
		    	// box.
		    	Dimension is = fo.getSize();
				if(adjust(getStringBounds(now), is)) {
					arrange(fo.getOID(), fo.getX(), fo.getY(), is.width, is.height);
				}
		    }

			// An empty tail leaves the last field empty, so split on reception yields four fields
			// and the text is cut at the position.
			addCommand(fo.getOID(), KDAction.EditCaption, 
							Integer.toString(pos)+PS
						  +encodeTabAndCR(add));
			
			// Reads the box again rather than using now, so the baseline matches the component's
			// text.
			inputBoxPrevText = inputBox.getText();
	    }
	}
	/**
	 * Enlarges dst in place to fit src, rounding up to grid steps plus one; returns whether
	 * anything grew.
	 */
	private boolean adjust(Dimension src, Dimension dst) {
		boolean resized = false;
	    if (src.width > dst.width) {
			// With grid 20 a needed width of 45 becomes ceil(44 / 20) * 20 + 1 = 61.
			dst.width = (int)Math.ceil((double)(src.width-1)/gridWidth)*gridWidth+1;
	    	resized = true;
		}
	    if (src.height > dst.height) {
			dst.height = (int)Math.ceil((double)(src.height-1)/gridWidth)*gridWidth+1;
	    	resized = true;
		}
		return resized;
    }


	/**
	 * Estimates the pixel size of the text with the edit box font and the object's margins,
	 * wrapping rows wider than the width limit.
	 */
	private Dimension getStringBounds(String s) {
		FontMetrics fm = inputBox.getGraphics().getFontMetrics();
		// Text ending in newlines loses the trailing empty rows in split, so they add no height.
		String[] rows = s.split("\n");
			
	    int w = 0, sw = 0, n = rows.length;
	    int m = 0;

	    // Reads the object being edited by inputBoxOID, so an edit must be open.
	    FObject fo = fObjects.get(inputBoxOID);
	    int marginW = fo.getMargin().left +fo.getMargin().right;
	    int marginH = fo.getMargin().top +fo.getMargin().bottom;
	    
	    int foWidth = fo.getWidth();
	    // The limit is the larger of the object's width and maxNodeWidth.
	    int maxWidth = (foWidth > maxNodeWidth ? foWidth : maxNodeWidth);
	    
	    for (int i=0;i<n;i++) {
	    	sw = fm.stringWidth(rows[i])+marginW;
	    	if(sw > w)
	    		w = sw;

	    	// Once a row reaches the limit, each row adds floor(width / limit) extra wrapped
	    	// lines: a 450-pixel row at limit 200 adds 2.
	    	if(w >= maxWidth) {
	    		w = maxWidth;
	    		m += (int)Math.floor((float)sw/maxWidth);
	    	}
	    }

	    int fh = fm.getHeight();
	    // One grid step or the font height, whichever is larger.
	    int minH = (initGridWidth > fh ? initGridWidth : fh);

	    // １行でフォント高さが最小高さに近い場合は最小高さにそろえる
	    int h = (n+m == 1 && Math.abs(fh-minH) < 6 ? minH : fh*(n+m)+marginH);
	  	
	    // Single lines whose font height is within 5 pixels of the minimum take the minimum, so a
	    // 15-pixel font on a 20-pixel grid gives height 20.
	    return new Dimension(w, h);
    }

    
	/**
	 * Returns the length of the common prefix, limited by the shorter string: "abc" and "abXd"
	 * give 2.
	 */
	private int compareString(String s1, String s2) {
	    int len = (s1.length() <= s2.length() ? s1.length() : s2.length());
	    int i = 0;
	    while(i < len) {
	    	if(s1.charAt(i) != s2.charAt(i))
	    		break;
	    	i++;
	    }
	    return i;
    }


    /**
     * Sends a link request with the current default visibility for its word; the reflected command
     * assigns the ID.
     */
    public void link(String srcOID, String dstOID) {
        addCommand("_", KDAction.CreateLink, srcOID+PS+dstOID+PS+(initLWordVisible ? KDAction.True : KDAction.False));
    }

    /**
     * Showing a word moves the selection and handle from the link to the word; hiding moves the
     * selection back to the link, hides the handle and drops the word's highlight.
     */
    public void setLWordVisible(String OID, boolean visible) {
    	FLWord lw = (FLWord)getFObject(OID);
    	
    	// The visibility itself changes only when the reflected command is applied.
    	if(visible) {
    		select(lw.parentLink.getOID(), false);
    		select(OID, true);
    		rHandle.setHandleLocation(lw);
    	}
    	else {
    		select(OID, false);
		    select(lw.parentLink.getOID(), true);
		    rHandle.setVisible(false);
		    highlight(OID, FOH_NonHighlighted);
    	}
    	// Sent last, after the selection requests.
    	addCommand(OID, KDAction.SetLWordVisible, (visible ? KDAction.True : KDAction.False));
    }

    /**
     * The receiver ignores widths outside ArrowWidthMin to ArrowWidthMax.
     */
    public void setLinkWidth(String OID, int width) {
    	addCommand(OID, KDAction.SetLinkWidth, Integer.toString(width));
    }

    /**
     * Removes the green source mark and forgets the source.
     */
    private void clearLinkSrc() {
		if(linkSrc != null) {
			linkSrc.setInfo(FObject.INFO_Normal);
			linkSrc = null;
		}
    }
	/**
	 * Level 0 removes the object from the highlight table; any other level adds or replaces it.
	 */
	public void setHighlight(FObject fo, int lv) {
		fo.setHighlight(lv);
		if(lv == 0)
			objHighlighteds.remove(fo.getOID());
		else
			objHighlighteds.put(fo.getOID(), fo);
	}

    /**
     * Blink state comes from the client's counter so all highlighted objects blink together.
     */
    public int getPaintHighlightBlinkCount() {
    	return client.highlightBlinkCount;
    }


    // 色変更
    public void setColor(Color color) {
        // Sends one SetColor per selected object, including link words and links.
        if(objSelecteds.size() > 0) {
            Enumeration en = objSelecteds.elements();
            while(en.hasMoreElements()){
            	addCommand(((FObject)en.nextElement()).getOID(), KDAction.SetColor, Integer.toString(color.getRGB()));
		    }
            
            // The edit box takes the colour at once, without waiting for reflection.
            inputBox.setBackground(color);
        }
    }
    
    
    /**
     * Sends external-link entries with a "." appended to each, so an empty entry still fills its
     * field and the receiver strips the dot with trimDot.
     */
    public void setExLink(String OID, StringDynamicArray info) {
        // The first entry is written without a separator, the rest each preceded by one.
        String tmp = String.valueOf(info.get(0))+".";
        for(int i=1;i<info.size();i++)
        	tmp += PS +String.valueOf(info.get(i))+".";
    	addCommand(OID, KDAction.SetExLink, tmp);
    }


    /**
     * Background commands use fixed OIDs; the receiver branches on the action in the parameters.
     */
    public void setBGImage(int IID) {
    	addCommand("bu", KDAction.SetBGImage, KDAction.BGImageUpdate+PS+IID); 
    }
    public void setBGImage() {
    	addCommand("be", KDAction.SetBGImage, KDAction.BGImageErase); 
    }
    public void setBGImageScale(int s) {
    	addCommand("bs", KDAction.SetBGImage, KDAction.BGImageResize+PS+s); 
    }

    /**
     * Adds every member of the group to the table, recursing into nested groups.
     */
    private void enumerateChildren(FGroup fg, Hashtable<String, FObject> allChildren) {
        for(int i=0;i<fg.groupedObjectInfos.size();i++) {
        	FObject fo = getFObject(fg.groupedObjectInfos.get(i).OID);
            allChildren.put(fo.getOID(), fo);
            if(fo instanceof FGroup) {
            	enumerateChildren((FGroup)fo, allChildren);
            }
        }
    }

    /**
     * Turns the selection into a group request: links join only when both of their ends are among
     * the collected members, members are listed in z-order, and their positions are sent relative
     * to the computed group rectangle.
     */
    public void createGroup() {
    	if(objSelecteds.size() == 0)
    		return;

     	Hashtable<String, FObject> allChildren = new Hashtable<String, FObject>();
    	Hashtable<String, FObject> objToBeGrouped = new Hashtable<String, FObject>();
    	Vector<FObject> linksToBeGrouped = new Vector<FObject>();

    	// まずLinkのみ抽出・選択除く
        Enumeration en = objSelecteds.elements();
        // Every selected object is unselected by command, and the handle and edit box on it are
        // closed.
        while (en.hasMoreElements()) {
        	FObject fo = (FObject)en.nextElement();
        	// Unselecting here does not change the iteration, which runs over the local table.
        	select(fo.getOID(), false);
        	if(rHandle != null && rHandle.target == fo)
                rHandle.setVisible(false);
        	if(inputBox.isVisible() && inputBoxOID.equals(fo.getOID()))
        		hideInputBox();
        	
        	// LWordはグループ化しない
        	if(fo instanceof FLWord)
        		continue;

        	// Linkはここではグループ化しない（Linkのsrc, dstを調べるため）
        	if(fo instanceof FLink) {
        		// Links wait until all members, nested ones included, are known, since their ends
        		// decide whether they join.
        		linksToBeGrouped.add(fo);
        		continue;
        	}

        	// allChildren collects nested members too; objToBeGrouped holds only the directly
        	// selected ones.
        	allChildren.put(fo.getOID(), fo);
        	objToBeGrouped.put(fo.getOID(), fo);
        	
        	// FGroupが含まれていたら再帰的に childを取得
        	if(fo instanceof FGroup) {
        		// Nested members count for deciding on links but are not listed in the new group
        		// themselves.
        		enumerateChildren((FGroup)fo, allChildren);
           	}
        }

        // FLinkでallChildrenの中にsrcとdstが含まれているならGroupingに含める
        int n = linksToBeGrouped.size();
        // A link whose ends lie inside a selected group also joins, because its ends are found
        // among nested members.
        for(int i=0;i<n;i++) {
        	FLink fl = (FLink)linksToBeGrouped.get(i);
        	if(allChildren.containsKey(fl.src.getOID()) &&
        	   allChildren.containsKey(fl.dst.getOID()))
        		objToBeGrouped.put(fl.getOID(), fl);
        }


        // Nothing to group when only links without both ends, or only link words, were selected.
        if(objToBeGrouped.size() == 0)
        	return;

        // Array sized to the member count and filled in z-order, so members keep their stacking.
        GroupedObjectInfo[] goi = new GroupedObjectInfo[objToBeGrouped.size()];

        // fObjectsZOrderを使う
        int i = 0;
        // Every entry is filled because each member is on the z-order.
        int n1 = fObjectsZOrder.size();
        for(int j=0;j<n1;j++) {
        	FObject fo = fObjectsZOrder.get(j);
        	// Hashtable.contains tests values, the objects themselves.
        	if(objToBeGrouped.contains(fo))
        		goi[i++] = new GroupedObjectInfo(fo.getOID(), fo.getX(), fo.getY());
        }

        // Positions are still absolute here; the rectangle is computed from them.
        Rectangle gr = calcFGroupRect(goi);
        String params = Integer.toString(gr.x)+PS
					 	+Integer.toString(gr.y)+PS
					 	+Integer.toString(gr.width)+PS
					 	+Integer.toString(gr.height);

		// Offsets are relative to the rectangle: a member at 60 in a group starting at 20 gets
		// offset 40.
		for(i=0;i<goi.length;i++) {
			goi[i].x -= gr.x;
			goi[i].y -= gr.y;
        	params += PS+goi[i].OID+PS+
										goi[i].x+PS+
										goi[i].y;
        }
        addCommand("_", KDAction.CreateGroup, params);
    }


	/**
	 * Bounding box of the non-link members with one grid step of margin on each side: members at
	 * (40,40,80,60) and (200,100,80,60) with grid 20 give (20,20,280,160).
	 */
	public Rectangle calcFGroupRect(GroupedObjectInfo[] goi) {
		// 左上と右下を求める
	    int x1 = 99999, y1 = 99999, x2 = 0, y2 = 0;
	    // margin2 is the total added to width and height, one margin on each side.
	    int margin = initGridWidth;
	    int margin2 = margin*2;
	    int margin5 = margin/2;
	    
	    for(int i=0;i<goi.length;i++) {
	        FObject fo = fObjects.get(goi[i].OID);
	        // Linkは無視
	        if(fo instanceof FLink) {
	        	continue;
	        }

	        int fx1 = fo.getX();
	        if(fx1 < x1)
	        	x1 = fx1;
	        int fy1 = fo.getY();
	        if(fy1 < y1)
	        	y1 = fy1;
	        int fx2 = fo.getX()+fo.getWidth();
	        if(fx2 > x2)
	        	x2 = fx2;
	        int fy2 = fo.getY()+fo.getHeight();
	        if(fy2 > y2)
	        	y2 = fy2;
	    }
		
	    // Width and height each grow by two margins because the corner moved out by one.
	    return new Rectangle(x1-margin, y1-margin, x2-x1+margin2, y2-y1+margin2);
	}


    /**
     * Converts a group's member list to an array for the array version.
     */
    public Rectangle calcFGroupRect(String OID) {
        Vector vgoi = ((FGroup)fObjects.get(OID)).getGroupedObjectInfos();
        GroupedObjectInfo[] goi = new GroupedObjectInfo[vgoi.size()];
        for(int i=0;i<vgoi.size();i++)
        	goi[i] = (GroupedObjectInfo)vgoi.get(i);
        return calcFGroupRect(goi);
    }


    /**
     * File drops centre the image on the drop point.
     */
    public void dropImageFile(File file, Point dropPoint) {
    	dropImageFile(file, dropPoint, true);
    }
	/**
	 * Drops given by file name keep the drop point as the top-left corner.
	 */
	public void dropImageFile(String fileName, Point dropPoint) {
    	dropImageFile(new File(fileName), dropPoint, false);
	}
    /**
     * Registers the image with the client; by the returned flags it becomes either the background
     * or a new image node.
     */
    public void dropImageFile(File file, Point dropPoint, boolean center) {
    	if(file != null) {
			// A null result means registration did not succeed and nothing is created.
			int[] ret = client.registImage(file, -1);
			if(ret != null) {
				// Element 3 equal to 1 marks the image as background; element 0 is its image ID.
				if(ret[3] == 1)
					sheet.setBGImage(ret[0]);
				else {
					// Centring shifts the drop point by half of elements 1 and 2.
					if(center)
						dropPoint.translate(-(ret[1]/2), -(ret[2]/2));
		            createImageNode(dropPoint.x, dropPoint.y, ret[0]);
				}
			}
    	}
    }

//---------------------------------------------------------
/*
 * 選択オブジェクトをユーザーの CLIPBOARD にコピーする
 *
    +void copyFObjects()
    +void copyChildren(FGroup fg, Hashtable copied)
*/
    public void copyFObjects() { System.out.println("copyFObjects()");
        // With nothing selected the client clipboard is emptied.
        if ( objSelecteds.size() == 0 ) {
            client.setClipBoard( new Vector() );
            return;
        }
        // Clipboard layout: SID, node count, group count, link count, then the objects themselves
        // in creation order.
        Vector clipBoard = new Vector();

        // Copy-relative CIDs count from 0 per type.
        int cidFNode = 0, cidFGroup = 0, cidFLink = 0;
        Hashtable objAllSelecteds = new Hashtable();

        // Groups bring all nested members along; members without any selection are included this
        // way.
        for(Enumeration en=objSelecteds.elements(); en.hasMoreElements();) {
            FObject fo = (FObject)en.nextElement();
            if ( fo instanceof FGroup ) copyChildren((FGroup)fo, objAllSelecteds);
            objAllSelecteds.put(fo.getOID(), fo);
        }
        // Walks creation order so ends precede links and members precede groups in the clipboard.
        int n = fOIDsCreateOrder.size();
        for( int i=0; i<n; i++ ) {
            String OID = fOIDsCreateOrder.get(i).toString();
            FObject fo = (FObject)objAllSelecteds.get(OID);
            if ( fo != null ) {
                if ( fo instanceof FNode ) {
                    // Overwrites the object's own CID field with its copy index, which
                    // pasteFObjects reads back.
                    fo.CID = cidFNode ++;
                    clipBoard.add(fo);
                    System.out.println(fo.getOID());
                } else if ( fo instanceof FGroup ) {
                    fo.CID = cidFGroup ++;
                    clipBoard.add(fo);
                    System.out.println(fo.getOID());
                } else if ( fo instanceof FLink ) {
                    FLink fl = (FLink)fo;
                    System.out.println("   >> src = "+fl.src.getOID()+"\n"+"  dst = "+fl.dst.getOID());
                    FObject src = (FObject)objAllSelecteds.get(fl.src.getOID());
                    FObject dst = (FObject)objAllSelecteds.get(fl.dst.getOID());
                    // A link is copied only with both ends, and not when an end is a link word.
                    if ( src != null && dst != null && (!(src instanceof FLWord)) && (!(dst instanceof FLWord)) ) {
                        fo.CID = cidFLink ++;
                        clipBoard.add(fo);
                        System.out.println(fo.getOID());
                    }
                }
            }
        }

        /* CLIPBOARD の先頭に SID と各オブジェクト数を設定 */
        clipBoard.add(0, Integer.toString(cidFLink));
        // Inserted at index 0 in reverse order, so the final head is SID, nodes, groups, links.
        clipBoard.add(0, Integer.toString(cidFGroup));
        clipBoard.add(0, Integer.toString(cidFNode));
        clipBoard.add(0, Integer.toString(SID));

        System.out.println("  SID       = "+SID);
        System.out.println("  cidFNode  = "+cidFNode);
        System.out.println("  cidFGroup = "+cidFGroup);
        System.out.println("  cidFLink  = "+cidFLink);
        System.out.println("----------");

        /* ＣＬＩＰＢＯＡＲＤ をセット */
        client.setClipBoard(clipBoard);
    }

    /**
     * Adds every member of the group, recursively, to the copied table.
     */
    public void copyChildren(FGroup fg, Hashtable copied) {
        Vector gois = fg.getGroupedObjectInfos();
        for( int i=0; i<gois.size(); i++ ) {
            String OID = ((GroupedObjectInfo)gois.get(i)).OID;
            FObject fo = fObjects.get(OID);
            copied.put(OID,fo);
            if ( fo instanceof FGroup ) copyChildren((FGroup)fo, copied);
        }
    }

//---------------------------------------------------------
/*
 * クリップボードから必要なデータを取り出す
 *  format:
 *      SID N G L
 *      N+G+L個のオブジェクト
 *
    +void pasteFObjects()
*/
    public void pasteFObjects() { System.out.println("pasteFObjects()");
        // Reads the layout written by copyFObjects: four header entries, then objects.
        Vector clipBoard = client.getClipBoard();
        if ( clipBoard.size() == 0 ) return;

        // Maps each copied OID to its copy index, used to write member and end references.
        Hashtable convOIDtoCID = new Hashtable(); // OID から CID への変換表
        Hashtable copiedFObjects = new Hashtable(); // Vector から Hashtableに変換

        // Only nodes and groups define the top-left corner of the pasted block.
        int minX = 9999, minY = 9999;
        for( int i=4, n=clipBoard.size(); i<n; i++ ) {
            FObject fo = (FObject)clipBoard.get(i);
            convOIDtoCID.put(fo.getOID(), Integer.toString(fo.CID));
            copiedFObjects.put(fo.getOID(), fo);
            if  (fo instanceof FNode || fo instanceof FGroup ) {
                if ( fo.getX() < minX ) minX = fo.getX();
                if ( fo.getY() < minY ) minY = fo.getY();
            }
        }
        // Places the block one grid step inside the snapped top-left of the visible area.
        Point vp = parent.getViewScrollBarValue();
        // With the view at (130,50), grid 20 and block corner (300,200), adjustGrid gives
        // (140,60), so offsets are (-140,-120) and the corner lands at (160,80).
        int addX = adjustGrid(vp.x) - minX + initGridWidth;
        int addY = adjustGrid(vp.y) - minY + initGridWidth;

        // Builds the CreateObjects parameters: version, source SID, three counts, then one record
        // per object.
        StringBuffer sb = new StringBuffer();
        // "2" selects the version-2 record format on reception.
        sb.append("2"); sb.append(PS); // command
        sb.append(clipBoard.get(0).toString()); sb.append(PS); // SID
        sb.append(clipBoard.get(1).toString()); sb.append(PS); // N
        sb.append(clipBoard.get(2).toString()); sb.append(PS); // G
        sb.append(clipBoard.get(3).toString()); // L
        for( int i=4, n=clipBoard.size(); i<n; i++ ) {
            FObject fo = (FObject)clipBoard.get(i);
            if ( fo instanceof FNode ) {
                FNode fn = (FNode)fo;
                sb.append(PS); sb.append(FOT_FNode);
                sb.append(PS); sb.append(fn.CID);
                sb.append(PS); sb.append(fn.getX() + addX);
                sb.append(PS); sb.append(fn.getY() + addY);
                sb.append(PS); sb.append(fn.getWidth());
                sb.append(PS); sb.append(fn.getHeight());

                sb.append(PS); sb.append(fn.getFNodeType());
                // Labels send colour and text; images send their image ID and a "." placeholder,
                // so both kinds have the same number of fields.
                if ( fn.getFNodeType() == FNT_Label ) {
                    sb.append(PS); sb.append(fn.getBackground().getRGB());
                    sb.append(PS); sb.append(encodeTabAndCR(fn.getText()));
                    // The "." keeps empty text from becoming an empty final field; the receiver
                    // removes it with trimDot.
                    sb.append(".");
                } else if ( fn.getFNodeType() == FNT_Image ) {
                    sb.append(PS); sb.append(fn.IID);
                    sb.append(PS); sb.append(".");
                }
            } else if ( fo instanceof FGroup ) {
                FGroup fg = (FGroup)fo;
                // Group records carry position, size, colour, text and the member count before the
                // member triples.
                int x = fg.getX(), y = fg.getY();
                sb.append(PS); sb.append(FOT_FGroup);
                sb.append(PS); sb.append(fg.CID);
                sb.append(PS); sb.append(x + addX);
                sb.append(PS); sb.append(y + addY);
                sb.append(PS); sb.append(fg.getWidth());
                sb.append(PS); sb.append(fg.getHeight());

                sb.append(PS); sb.append(fg.getBackground().getRGB());
                sb.append(PS); sb.append(encodeTabAndCR(fg.getText()));
                sb.append(".");

                // Members are written to a separate buffer because the count must come before
                // them.
                Vector gois = fg.getGroupedObjectInfos();
                int copiedChildrenNum = 0;
                StringBuffer gsb = new StringBuffer();
                for( int ci=0, cn=gois.size(); ci<cn; ci++ ) {
                    GroupedObjectInfo goi = (GroupedObjectInfo)gois.get(ci);
                    FObject cfo = (FObject)copiedFObjects.get(goi.OID);
                    // A member that is not on the clipboard, such as a link whose ends were not
                    // copied, is left out of the pasted group.
                    if (cfo == null) continue;
                    // A member reference is its type letter plus copy index, for example "n3".
                    gsb.append(PS); gsb.append(getFObjectType(goi.OID)+convOIDtoCID.get(goi.OID)); // 種別 + CID
                    gsb.append(PS); gsb.append(cfo.getX() - x);
                    gsb.append(PS); gsb.append(cfo.getY() - y);
                    copiedChildrenNum ++;
                }
                System.out.println("   "+"childrenNum="+copiedChildrenNum);

                // The count includes only members found on the clipboard.
                sb.append(PS); sb.append(copiedChildrenNum);
                sb.append(gsb);
            } else if ( fo instanceof FLink ) {
                FLink fl = (FLink)fo;
                sb.append(PS); sb.append(FOT_FLink);
                sb.append(PS); sb.append(fl.CID);
                // Ends are written as type letter plus copy index, so both ends must be on the
                // clipboard.
                sb.append(PS); sb.append(getFObjectType(fl.src.getOID())+convOIDtoCID.get(fl.src.getOID()));
                sb.append(PS); sb.append(getFObjectType(fl.dst.getOID())+convOIDtoCID.get(fl.dst.getOID()));
                sb.append(PS); sb.append(fl.getBackground().getRGB());
                FLWord fw = fl.lWord;
                sb.append(PS); sb.append(fw.getWidth());
                sb.append(PS); sb.append(fw.getHeight());
                sb.append(PS); sb.append(fw.getBackground().getRGB());
                sb.append(PS); sb.append(KDAction.getBoolean(fw.isVisible()));
                sb.append(PS); sb.append(encodeTabAndCR(fw.getText()));
                sb.append(".");
            }
        }

        // Sent with "_" as OID, like other create commands.
        addCommand("_", KDAction.CreateObjects, sb.toString());

        System.out.println("    > "+sb.toString());
        System.out.println("----------");
    }

//---------------------------------------------------------
/* ノードラベルの編集用 TextAreaのリスナーを定義する
 * - キーイベント: TABキーのコードを置き換える
 * - キーリリース時にテキスト変更を通知する
 * - inputBoxにポップアップメニューを設定
 *
    +void initInputBox()

    class InputBoxPopupTriggerListener extends MouseAdapter { +void mouseReleased(MouseEvent e)
    class InputBoxPopupActionListener implements ActionListener { +void actionPerformed(ActionEvent e)
        -void copySelection()
        -void insertString(String text)
    -JMenuItem addMenuItem(JComponent p, ActionListener pal, String name, String caption)
    -void addMenuItem(JComponent p, ActionListener pal, String name, JMenuItem mi)
*/
    public void initInputBox() {

        // setup inputBox
        inputBox.setWrapStyleWord(false);
        // Wraps at character boundaries, since word wrapping is off above.
        inputBox.setLineWrap(true);
        // A black line with 2 pixels of padding inside.
        inputBox.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color.black),
                        BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // key listener for input box
        inputBox.addKeyListener( new KeyAdapter() {
            // Tab presses get the VK_CANCEL key code before other handling of the event.
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode()==KeyEvent.VK_TAB) e.setKeyCode(KeyEvent.VK_CANCEL);
            }
            // Arrow and function keys do not trigger a text check.
            public void keyReleased(KeyEvent e) {
                // Skipped when no object is being edited.
                if ( inputBoxTarget != null && (!e.isActionKey()) )
                    textChanged(inputBoxTarget, inputBox.getText());
            }
        });

        // set popupTrigger to inputBox
        JPopupMenu popup = new JPopupMenu();
        // One listener serves all three menu items and tells them apart by component name.
        InputBoxPopupActionListener pal = new InputBoxPopupActionListener();
        addMenuItem(popup, pal, "cut", I18N.getString("cut") );
        addMenuItem(popup, pal, "copy", I18N.getString("copy") );
        addMenuItem(popup, pal, "paste", I18N.getString("paste") );
        // The popup opens on a right release or a Ctrl left release over the box.
        inputBox.addMouseListener(new InputBoxPopupTriggerListener(popup));
    }

    // ＜ポップアップトリガーリスナー＞
    class InputBoxPopupTriggerListener extends MouseAdapter {
        /**
         * The menu built in initInputBox, shown by this trigger.
         */
        private JPopupMenu popup = null;

        public InputBoxPopupTriggerListener(JPopupMenu popup) {
            this.popup = popup;
        }

        public void mouseReleased(MouseEvent e) {
            // Same right-button rule as isRightButtonDown.
            if ( e.getButton() == MouseEvent.BUTTON3
                 || e.getButton() == MouseEvent.BUTTON1 && e.isControlDown() ) {
                popup.show((JComponent)e.getSource(), e.getX(), e.getY());
            }
        }
    }

    // ＜アクションリスナー＞
    class InputBoxPopupActionListener implements ActionListener {
        /**
         * Acts on the JMenuItem's name; other sources are ignored.
         */
        public void actionPerformed(ActionEvent e) {
            Object o = e.getSource();
            if ( o == null || (!(o instanceof JMenuItem)) ) return;

            String name = ((JMenuItem)o).getName();
            // Cut copies the selection, removes it, and sends the resulting change.
            if ( name.equals("cut") ) {
                copySelection();
                insertString("");
                // Sent at once, because a menu action does not fire the key release that normally
                // does it.
                textChanged(inputBoxTarget, inputBox.getText());
            } else if ( name.equals("copy") ) {
                copySelection();
            } else if ( name.equals("paste") ) {
                // Pastes text from the system clipboard at the caret or over the selection.
                Clipboard clipboard = 
                        Toolkit.getDefaultToolkit().getSystemClipboard();
                // Contents that are not text throw UnsupportedFlavorException, which is ignored so
                // nothing is pasted.
                Transferable object = clipboard.getContents(null);
                try {
                    String copied = (String)object.getTransferData(DataFlavor.stringFlavor);
                    if ( copied != null && copied.length() > 0 ) {
                        insertString(copied);
                        textChanged(inputBoxTarget, inputBox.getText());
                    }
                } catch ( UnsupportedFlavorException | IOException ex ) {}
            }
        }

        /**
         * Puts the selected text on the system clipboard.
         */
        private void copySelection() {
            String str = inputBox.getSelectedText();
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection selection = new StringSelection(str);
            clipboard.setContents(selection, null);
        }

        /**
         * Replaces the selection, or inserts at the caret when nothing is selected, and places the
         * caret after the inserted text.
         */
        private void insertString(String text) {
            boolean selected = (inputBox.getSelectedText() != null);
            int startPos = selected ? inputBox.getSelectionStart() : inputBox.getCaretPosition();
            int endPos = selected ? inputBox.getSelectionEnd() : startPos;
            String prev = inputBox.getText();
            // With "abcd", selection 1 to 3 and text "X", the result is "aXd" with the caret at 2.
            inputBox.setText(prev.substring(0, startPos) + text + prev.substring(endPos));
            inputBox.setCaretPosition(startPos + text.length());
        }
    }

    /**
     * Creates a menu item with a caption and registers it under a name for the listener.
     */
    private JMenuItem addMenuItem(JComponent p, ActionListener pal, String name, String caption) {
        JMenuItem mi = new JMenuItem(caption);
        addMenuItem(p, pal, name, mi);
        return mi;
    }

    private void addMenuItem(JComponent p, ActionListener pal, String name, JMenuItem mi) {
        // The name, not the caption, identifies the action, so captions can be translated freely.
        mi.setName(name);
        mi.addActionListener(pal);
        p.add(mi);
    }

//---------------------------------------------------------
/*
 * 編集の取り消し
 *
    -void cancelEdit()
    -void hideInputBox()
*/
    private void cancelEdit() {
        // Unlike setInputBox(null), hides without committing the typed text.
        hideInputBox();
        // Shadows and handle are cleared too because the object is now locked by someone else.
        objShadows.clear();
        rHandle.setVisible(false);
    }

    /**
     * Forgets the edited object, removes the box from the panel and returns focus to the sheet.
     */
    private void hideInputBox() {
        // Cleared first so key releases arriving later find no target.
        inputBoxOID = ""; inputBoxTarget = null;
        inputBox.setVisible(false); sheet.remove(inputBox);
        // Keeps keyboard actions of the sheet working once the box is gone.
        sheet.requestFocusInWindow();
    }

//---------------------------------------------------------
/*
 * 入力ボックスの設定
 *
    +void setInputBox(FObject fo)
*/
    public void setInputBox(FObject fo) {
        // Null commits and closes; an object opens the box over it.
        if ( fo == null ) {
            // 編集中のテキストを確定して入力ボックスを閉じる
            if ( inputBoxTarget != null ) {
                // Sets the text locally at once and sends whatever has not been sent yet.
                String text = inputBox.getText();
                inputBoxTarget.setText(text);
                textChanged(inputBoxTarget, text);
            }
            hideInputBox();
        } else {
            // 生成
            inputBoxOID = fo.getOID();
            // Both OID and object are stored: the OID for comparisons with commands, the object
            // for edits.
            inputBoxTarget = fo;

            inputBox.setVisible(true);
            // One pixel inside on the top-left so the object's border stays visible.
            inputBox.setBounds(fo.getX()+1, fo.getY()+1, fo.getWidth()-1, fo.getHeight()-1);
            inputBox.setFont(fo.getFont());
            inputBox.setText(fo.getText());
            // The background drops any alpha so the box is opaque.
            inputBox.setBackground(new Color(fo.getBackground().getRGB(),false));

            // Chooses black text on light backgrounds and white on dark, by HSB brightness.
            float[] hsbBack = new float[3];
            Color.RGBtoHSB(
                fo.getBackground().getRed(),
                fo.getBackground().getGreen(),
                fo.getBackground().getBlue(),
                hsbBack
            );
            // Brightness above 0.63 gives black: white gives black text, dark navy gives white.
            Color rgbFont = ( hsbBack[2] > 0.63F ) ? Color.black : Color.white;
            inputBox.setForeground(rgbFont);
            inputBox.setCaretColor(rgbFont);
            inputBox.setTabSize(fo.getTabSize());
            // The caret goes to the end with nothing selected, so typing appends.
            int endPos = inputBox.getText().length();
            inputBox.setSelectionStart(endPos);
            inputBox.setSelectionEnd(endPos);
            inputBox.setCaretPosition(endPos);
            // Baseline for textChanged, so only later changes are sent.
            inputBoxPrevText = inputBox.getText();

            // Added as a child so paintChildren draws it above the sheet.
            add(inputBox);
            inputBox.requestFocus();
        }
    }

//---------------------------------------------------------
/*
 * リンク先のマーク付けと、同じリンクがなければリンクする
 *  - 既にリンクがある場合はマーカーを戻す
    class LinkNodes extends Thread
        +constructor(FObject dst)
        +void run()
 *
 * fo の種別チェックは行わない
 */
    class LinkNodes extends Thread {
        /**
         * Second object clicked in link mode; the source comes from linkSrc.
         */
        FObject linkDst;
        public LinkNodes( FObject dst ) { linkDst = dst; }
        /**
         * Flashes the target, makes a link only if no live link already runs from the same source
         * to the same target, then clears the source and returns to edit mode.
         */
        public void run() {
            // Uses the source mark on the target as a brief flash.
            linkDst.setInfo(FObject.INFO_LinkSrc);
            // Four repaints 25 ms apart, about 100 ms of flashing.
            try { for( int i=0; i<4; i++ ) { Thread.sleep(25); Thread.yield(); sheet.repaint(); }
            } catch( Exception ie ) {}

            boolean noDetected = true;
            // Direction matters: a live link from target to source does not stop a new one.
            for(Enumeration en=fObjects.elements(); en.hasMoreElements();) {
                Object o = en.nextElement();
                if ( !(o instanceof FLink) ) continue;
                FLink fl = (FLink)o;
                // Erased links with the same ends do not count as existing.
                if ( fl.isAlive()
                    && fl.src.getOID().equals(linkSrc.getOID())
                    && fl.dst.getOID().equals(linkDst.getOID()) ) {
                    noDetected = false;
                    break;
                }
            }
            // Both marks stay until the reflected CreateLink clears them.
            if ( noDetected )
                sheet.link(linkSrc.getOID(), linkDst.getOID());
            else {
                // Without a new link both marks are removed here.
                linkSrc.setInfo(FObject.INFO_Normal); linkDst.setInfo(FObject.INFO_Normal);
            }

            // Cleared before setWorkMode so no later release uses the old source.
            linkSrc = null;
            setWorkMode(WM_Edit);
        }
    }

//---------------------------------------------------------
/*
 * FObjectに関する操作
 *      +FObject getFObject(String OID)
 *      +String getFObjectType(String OID)
 *
 *      +FLink getFLink(String srcOID, String dstOID)
 *      +Vector getFLinks(FObject target)
 *
 *      +Dimension getDefaultFObjectSize()
*/
    public FObject getFObject(String OID) {
        // Returns null for unknown OIDs; erased objects are still returned.
        return fObjects.get(OID);
    }

    /**
     * The first character of an OID is its type letter, for example "n" for nodes.
     */
    public String getFObjectType(String OID) {
        return OID.substring(0,1);
    }

    /**
     * Finds a live link with exactly these ends in this direction, or null.
     */
    public FLink getFLink(String srcOID, String dstOID) {
        for(Enumeration en=fObjects.elements(); en.hasMoreElements();) {
            Object o = en.nextElement();
            if ( o instanceof FLink ) {
                FLink fl = (FLink)o;
                if ( fl.isAlive() &&
                     fl.src.getOID().equals(srcOID) && fl.dst.getOID().equals(dstOID) )
                    return fl;
            }
        }
        return null;
    }

    /**
     * All live links that have the target as source or destination.
     */
    public Vector getFLinks(FObject target) {
        Vector<FLink> flinks = new Vector<>(10);
        for(Enumeration en=fObjects.elements(); en.hasMoreElements();) {
            Object o = en.nextElement();
            if ( o instanceof FLink ) {
                FLink fl = (FLink)o;
                if ( fl.isAlive() &&
                     (fl.src.getOID().equals(target.getOID()) || fl.dst.getOID().equals(target.getOID())) )
                        flinks.add(fl);
            }
        }
        return flinks;
    }

    /**
     * Type letters for the base object and for link words.
     */
    public static String FOT_FObject = "o";
    public static String FOT_FLWord  = "w";
    /**
     * Highlight levels; popup highlighting uses FOH_Strong.
     */
    public static int FOH_Normal = 5;
    public static int FOH_Strong = 9;

    /**
     * Text drawing styles for paintMyBody; FDT_Normal uses plain JTextArea painting.
     */
    public static int FDT_Normal   = 0;
    public static int FDT_Shadow   = 1;
    public static int FDT_Fringe   = 3;

    /**
     * Four grid steps by two, 80 by 40 with a 20-pixel grid.
     */
    public Dimension getDefaultFObjectSize() {
        return new Dimension(initGridWidth*4, initGridWidth*2);
    }

//---------------------------------------------------------
/*
 * FNode，FGroupの基本クラス
 *
    class FObject extends JTextArea

 *
 *      alive : 消去状態のフラッグ
 *      selected : 選択ステイトのため
 *      locked : ロックステイトのため
 *
 *      linkable, stretchable, directEditable, resizable : 操作可否のフラッグ
 *      nowBeReplaying : リプレイ実行中か否か
 *
 *      links : このオブジェクトのリンク
 *      exLinkSheet : others
 *      exLinkURL : others
 */
        /////////////////////////////////////////////////////////////////////////
    /////////////////////////////// inner class: FObject
    /////////////////////////////////////////////////////////////////////////
    /**
     JTextArea + (Link to other FObjects)s.

     - FObject is given an IntID (integer ID) when created, and also has an OID (Object ID) (String)

     caution!
     - bounds.x and y is relative from underlying Panel.
     */
    class FObject extends JTextArea {

        /**
         * Reference to this object kept for inner code.
         */
        FObject me;

        /**
         * Numeric ID; getOID adds the type letter in subclasses.
         */
        public int ID;
        /**
         * UID is the creator, CID the copy index set during copy, lockedUID the user holding the
         * lock or -1.
         */
        public int UID, CID, lockedUID;
        /**
         * Group ID of the parent group, or GID_nonGrouped.
         */
        public String GID;

        /**
         * State flags; only alive decides painting and hitting, while locked and selected show in
         * drawing.
         */
        boolean
            selected = false,
            locked = false,
            alive = true,

            linkable = true,
            stretchable = true,
            directEditable = true,
            resizable = true,

            nowBeReplaying = false;

        /**
         * Links attached to this object, keyed by link OID and reshaped when it moves.
         */
        Hashtable links = new Hashtable();
        /**
         * External links as pairs of destination and caption.
         */
        Vector<String[]> exLinkSheet = new Vector<>();
        Vector<String[]> exLinkURL = new Vector<>();

        /**
         * Per category, a table of voter UIDs keyed and valued by the UID string.
         */
        Hashtable<String, Hashtable> votes = new Hashtable<>();   //votesByCategory[categoryID]=votedUID

        /**
         * Vote-box area relative to the object's top-right corner, or null when no category has
         * votes.
         */
        Rectangle rectVote = null;    //for relative position from this FObj
        /**
         * Total width of all vote boxes, one voteWidth per category with votes.
         */
        int voteAllWidth = 0;  //for all vote circle

        /**
         * Kept separately because disabled text colour is what actually paints.
         */
        Color fontColor;

        /**
         * Corner radius of the body and border.
         */
        public int cornerRadius = 10;
        public static final int textMargin = 2;

        /**
         * Values of info: normal, link source (green ring) and being erased (cross).
         */
        public static final int INFO_LinkSrc = 1;
        public static final int INFO_ToBeErased = 9;
        public static final int INFO_Normal = 0;
        public int info = INFO_Normal;
        public int highlight = FOH_NonHighlighted;
        /**
         * Distance of the highlight frame from the object on each side; the doubled value is added
         * to width and height.
         */
        public int highlightMargin = 16;
        public int highlightMargin2 = highlightMargin * 2;

        /**
         * Margin of the red frame drawn while replaying.
         */
        public int replayingMarkMargin = 8;
        public int replayingMarkMargin2 = replayingMarkMargin * 2;
        public int exLinkMargin = 4;
        /**
         * Margin of the external-link mark.
         */
        public int exLinkMargin2 = exLinkMargin * 2 + 1;
        Color colorExLink = new Color(240, 128, 128);

        String tab;

        /**
         * Bounds before the last Arrange, logged for that command.
         */
        Rectangle prevBounds = new Rectangle(0, 0, 1, 1);

        //===== constructor
        public FObject(int ID, int UID) {
            // Registration with the sheet is left to init, so subclasses can set bounds and colour
            // first.
            me = this;
            this.ID = ID;
            this.UID = UID;
            // New objects start ungrouped.
            initGID();
            lockedUID = -1;
            this.setMargin(new Insets(4, 4, 4, 4));  //T, L, B, R
            // Goes through the override, which also builds the tab string.
            this.setTabSize(this.getTabSize());
        }

        /**
         * Finishes construction: disables input, sets font and colour, registers with the sheet
         * and prepares the vote tables; subclasses call it after their own setup.
         */
        public void init() {
            // Disabled so the text area takes no focus or typing; editing uses the shared input
            // box.
            this.setEnabled(false);  //self:disable
            this.setText("");
            this.setFont(new Font("Dialog", Font.BOLD, fontSize));
            setFontColor(colorNodeFont);
            this.setWrapStyleWord(false);
            this.setLineWrap(true);
            // Registering here puts the object on top of the z-order and in fObjects.
            sheet.addFObject(this);

            // The bounds at creation become the first previous bounds.
            setPrevBounds(this.getBounds());

            // Votes can be added only after this, because vote looks up these tables.
            for (int i = 0; i < voteCategoryNum; i++) { //add vote category
                votes.put(Integer.toString(i), new Hashtable<String, String>());
            }
        }

        //===== accessor
        public int getID() {         //to discriminate from others
            return ID;
        }

        /**
         * Base form "_" plus ID; subclasses replace "_" with their type letter.
         */
        public String getOID() {         //for concrete expression
            return "_" + ID;
        }

        public String getGID() {
            return GID;
        }

        public void setGID(String GID) {
            this.GID = GID;
        }

        public void initGID() {
            this.GID = GID_nonGrouped;
        }

        //setter
        public void setSelected(boolean s) {
            selected = s;
        }

        public void setLocked(boolean l) {
            locked = l;
        }

        public void setStretchable(boolean s) {
            stretchable = s;
        }

        public void setDirectEditable(boolean e) {
            directEditable = e;
        }

        public void setResizable(boolean r) {
            resizable = r;
        }

        public void setNowBeReplaying(boolean n) {
            nowBeReplaying = n;
        }

        public void setInfo(int i) {
            info = i;
        }

        public void setHighlight(int h) {
            highlight = h;
        }

        //getter
        public boolean isSelected() {
            return selected;
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isAlive() {
            return alive;
        }

        public boolean isLinkable() {
            return linkable;
        }

        public boolean isStretchable() {
            return stretchable;
        }

        public boolean isDirectEditable() {
            return directEditable;
        }

        public boolean isResizable() {
            return resizable;
        }

        public boolean isNowBeReplaying() {
            return nowBeReplaying;
        }

        public int getHighlight() {
            return highlight;
        }

        public boolean isHighlighted() {
            if (highlight != FOH_NonHighlighted) return true;
            return false;
        }

        /**
         * True when the GID differs from GID_nonGrouped.
         */
        public boolean isGrouped() {
            return !getGID().equals(GID_nonGrouped);
        }

        /**
         * Only live objects are hit; the vote boxes, which lie outside the bounds, count too.
         */
        public boolean containsOnSheet(int mx, int my) {
            if (!isToBeTreated()) return false;
            if (getBounds().contains(mx, my)) return true;
            return isVoteBoxPressed(mx, my);
        }

        /**
         * Base rule: alive objects are hit and painted; subclasses add conditions.
         */
        public boolean isToBeTreated() {
            return alive;
        }

        public void setAlive(boolean alive) {
            this.alive = alive;
        }

        //font color is essential for some drawing type
        public void setFontColor(Color c) {
            // The field is read by paintMyBody, which swaps colours when drawing fringes.
            fontColor = c;
            // Since objects are disabled, this colour is what the text is drawn in.
            this.setDisabledTextColor(c);  //text color shown while disabled
        }

        public Color getFontColor() {
            return fontColor;
        }

        //===== overrided
        public void setLocation(int x, int y) {
            // Moving reshapes attached links so their arrows follow.
            super.setLocation(x, y);
            reshapeLinks();
        }

        /**
         * Resizing also reshapes attached links.
         */
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            reshapeLinks();
        }

        /**
         * Copies the rectangle so later changes to r do not affect it.
         */
        public void setPrevBounds(Rectangle r) {
            prevBounds.setBounds(r);
        }

        /**
         * Used by link words, whose own moves must not reshape links back into them.
         */
        public void setLocationWithoutReshapeLinks(int x, int y) {
            super.setLocation(x, y);
        }

        /**
         * Resizes without reshaping links attached to this object.
         */
        public void setSizeWithoutReshapeLinks(int w, int h) {
            super.setSize(w, h);
        }

        //===== for links
        public void reshapeLinks() {
            // Links attached to this object, including those ending on a link word.
            Enumeration en = links.elements();
            while (en.hasMoreElements()) ((FLink) en.nextElement()).reshape();
        }

        /**
         * Keyed by link OID, so adding the same link twice keeps one entry.
         */
        public void addLink(FLink fl) {
            links.put(fl.getOID(), fl);
        }

        //===== select, lock, etc.
        public void select(boolean state) {
            // Selected objects also get shadows, which outline them at rest and follow drags.
            selected = state;
            String OID = getOID();
            if (state) {
                objSelecteds.put(OID, me);
                objShadows.put(OID, me);
            } else {
                objSelecteds.remove(OID);
                objShadows.remove(OID);
            }
            sheet.repaint();
        }

        /**
         * Releasing a lock keeps lockedUID as it was.
         */
        public void lock(boolean state) {
            locked = state;
            sheet.repaint();
        }

        /**
         * Sets the lock state together with the user who holds it.
         */
        public void lock(boolean state, int lUID) {
            locked = state;
            lockedUID = lUID;
            sheet.repaint();
        }

        //vote by UID v=0/1
        //Voting mode:
        // 0: each UID can vote only one time to only one category
        // 1: each UID can vote any time to any categories
        public void vote(int categoryID, int UID, int v) {
            // Negative vote modes turn voting off.
            if (ClientPanel.voteMode < 0) return;
            // Category numbers past the last are ignored.
            if (categoryID >= voteCategoryNum) return;

            Hashtable<String, String> vote = getVote(categoryID);
            String sUID = Integer.toString(UID);
            // Mode 1 toggles this user's vote in one category without touching the others.
            if (ClientPanel.voteMode == 1) { //mode 1: individual
                if (v > 0) {
                    vote.put(sUID, sUID);
                } else {
                    vote.remove(sUID);
                }
            } else if (ClientPanel.voteMode == 0) { //mode 0: team
                //remove vote
                for (int i = 0; i < voteCategoryNum; i++) {
                    // Mode 0 first removes this user from every category, then votes in the chosen
                    // one, so each user has at most one vote.
                    getVote(i).remove(sUID);
                }
                //regist vote
                if (v > 0) {
                    vote.put(sUID, sUID);
                }
            }

            // count voted categories
            int voteNum = 0;
            // Counts categories with at least one vote, not the votes themselves.
            for (int i = 0; i < voteCategoryNum; i++) {
                Hashtable vi = votes.get(Integer.toString(i));
                voteNum += (vi != null && vi.size() > 0) ? 1 : 0;
            }
            // With voteWidth 18 and two voted categories the strip is 36 wide.
            voteAllWidth = voteNum * voteWidth;

            // The strip is centred on the top-right corner, shifted 4 left: two categories give
            // (-22,-9,36,18).
            rectVote = (voteAllWidth > 0) ? new Rectangle(-voteAllWidth / 2 - 4, -voteWidth / 2, voteAllWidth, voteWidth) : null;

            return;
        }

        /**
         * Returns null for category numbers past the last.
         */
        private Hashtable<String, String> getVote(int categoryID) {
            return votes.get(Integer.toString(categoryID));
        }

        //write function for saving
        private int getVotedByUID(int UID) {
            // Bit i is set when the user voted in category i: votes in categories 0 and 2 give 1 +
            // 4 = 5.
            int flag = 0;
            int bit = 1;
            for (int i = 0; i < voteCategoryNum; i++) {
                if (getVote(i).containsKey(Integer.toString(UID))) flag += bit;
                // Next category's bit.
                bit <<= 1;
            }
            return flag;
        }

        //for loading
        public void setVotedByUID(int UID, int flag) {
            // Each bit is passed through vote(), so the current vote mode applies to every
            // category in turn. In team mode a clear bit would remove the one vote from all
            // categories, so there only set bits are passed, or all when none is set.
            int bit = 1;
            // Flag 5 in team mode calls vote(0,UID,1) and vote(2,UID,1); the second call replaces
            // the first.
            for (int i = 0; i < voteCategoryNum; i++) {
                int vote = (flag & bit) > 0 ? 1 : 0;
                // Category i gets its bit as a vote value.
                if (vote > 0 || flag == 0 || ClientPanel.voteMode != 0) vote(i, UID, vote);
                bit <<= 1;
            }
            return;
        }

        /**
         * Checks the vote strip at its on-sheet position, measured from the right edge at x plus
         * width.
         */
        private boolean isVoteBoxPressed(int mx, int my) {
            if (rectVote == null) return false;
            // The rectangle is rebuilt from the current position on every call.
            return new Rectangle(rectVote.x + getX() + getWidth(), rectVote.y + getY(),
                    rectVote.width, rectVote.height).contains(mx, my);
        }

        //===== for tab in this
        public void setTabSize(int size) {
            // After the usual tab size, stores a string of size full-width spaces.
            super.setTabSize(size);
            StringBuffer st = new StringBuffer();
            // With size 8 the string holds eight full-width spaces.
            for (int i = 0; i < size; i++) st.append("　");
            tab = st.toString();
        }

        //for efficiency
        private Color colorFontShadow = new Color(240, 240, 240); // font fringing color
        /**
         * Drawing scratch values kept as fields and reused for every paint.
         */
        private Color prevFontColor;
        /**
         * Corners of the object used in paintObjectState.
         */
        private int x1, y1, x2, y2;    //upper left, lower right corner (for painting)
        private int w, h;
        private int ashw;
        private String awareness;
        private FontMetrics fmAwareness;
        private FontMetrics fmVote;
        Polygon linkto;
        private int voteX;
        private int voteY;
        private int voteNumX;
        String voteCategoryID;
        String voteNum;

        //for painting in the clip bounds only
        private Rectangle preClip, clip;

        /**
         * Paints only the part of the object inside the current clip, the body in local
         * coordinates, then the state marks in sheet coordinates with the original clip.
         */
        public void paintMe(Graphics g) {
            if (!alive) return;

            // A null clip means the whole sheet.
            preClip = g.getClipBounds();
            // The sheet's own size serves as clip when none is set.
            if (preClip == null) preClip = new Rectangle(sheet.getSize());
            // An empty intersection means the object is not in the repainted area and nothing is
            // drawn.
            clip = getBounds().intersection(preClip);

            if (!clip.isEmpty()) {
                g.setClip(clip);
                // JTextArea painting draws at 0,0, so the Graphics is moved to the object's
                // corner.
                g.translate(getX(), getY());
                paintMyBody(g);
                g.translate(-getX(), -getY());

                // State marks such as names, rings and vote boxes lie outside the bounds, so the
                // wider clip is restored first.
                g.setClip(preClip);
                paintObjectState(g);
            }
        }

        /**
         * FDT_Normal paints like a plain text area; other styles draw a rounded background and
         * then the text several times at offsets in the fringe colour before the real colour.
         */
        public void paintMyBody(Graphics g) {

            // Opaque for plain painting so the text area fills its own background.
            setOpaque(true);
            // FDT_Normal draws background and text in one pass.
            if (fontDrawType == FDT_Normal) {
                super.paintComponent(g);
            } else {
                prevFontColor = getFontColor();

                g.setColor(getBackground());
                // Starts one pixel up and left, matching the -1,-1 shift of the text passes below.
                g.fillRoundRect(-1, -1, getWidth(), getHeight(), cornerRadius, cornerRadius);
                // The JTextArea must not paint its background again over the fringes.
                setOpaque(false);                       // background is painted above, text only from here

                // Fringe passes use this light colour; the real colour is restored after them.
                setFontColor(colorFontShadow);
                // Fringe draws six passes at (-1,-1), (1,-1), (-1,0), (1,0), (-1,1) and (1,1).
                if (fontDrawType == FDT_Fringe) {
                    g.translate(-1, -1);
                    super.paintComponent(g);
                    g.translate(2, 0);
                    super.paintComponent(g);
                    g.translate(-2, 1);
                    super.paintComponent(g);
                    g.translate(2, 0);
                    super.paintComponent(g);
                    g.translate(-2, 1);
                    super.paintComponent(g);
                    g.translate(2, 0);
                    super.paintComponent(g);
                } else if (fontDrawType == FDT_Sandwich) {
                    // Sandwich draws four passes at the diagonal offsets (-1,-1), (1,-1), (-1,1)
                    // and (1,1); Shadow draws one at (1,1).
                    g.translate(-1, -1);
                    super.paintComponent(g);
                    g.translate(2, 0);
                    super.paintComponent(g);
                    g.translate(-2, 2);
                    super.paintComponent(g);
                    g.translate(2, 0);
                    super.paintComponent(g);
                } else if (fontDrawType == FDT_Shadow) {
                    g.translate(1, 1);
                    super.paintComponent(g);
                }

                // Restores the real colour for the last pass.
                setFontColor(prevFontColor);
                // Every style leaves the translation at (1,1), so this brings the text back to
                // (0,0).
                g.translate(-1, -1);
                super.paintComponent(g);
            }
        }

        /**
         * Draws in sheet coordinates: names, lock cross, ownership border, replay frame,
         * link-source ring, erase cross, external-link mark and vote boxes, in that order, each
         * later mark over the earlier.
         */
        public void paintObjectState(Graphics g) {  //note that this is drawn in enabled state (not in diabled)
            x1 = getX();
            // w and h are one less than the size, so the border falls on the last pixel row and
            // column.
            x2 = x1 + (w = getWidth() - 1);
            y1 = getY();
            y2 = y1 + (h = getHeight() - 1);

            //owner name (and locker name) below the object
            if ((dispNameMethod & DNM_DispOIDMask) == DNM_OnSheet) {
                g.setFont(fontAwareness);
                if (fmAwareness == null) fmAwareness = g.getFontMetrics();
                // The owner name is centred on the left edge, below the bottom; the ID is prefixed
                // when the ID bit is set.
                if ((dispNameMethod & DNM_DispOID) > 0)
                    awareness = getOID() + ":" + client.getOwnerName(UID); else
                    awareness = client.getOwnerName(UID);
                // Half the text width, used to centre the name on the edge.
                ashw = fmAwareness.stringWidth(awareness) / 2;
                g.setColor(Color.white);
                // A white copy one pixel down-right acts as a shadow for the coloured name.
                g.drawString(awareness, x1 - ashw + 1, y1 + h + fontAwarenessHeight + 1);
                g.setColor(colorOwner);
                g.drawString(awareness, x1 - ashw, y1 + h + fontAwarenessHeight);
                // The locker's name is centred on the right edge, opposite the owner's.
                if (locked) {
                    awareness = client.getOwnerName(lockedUID);
                    ashw = fmAwareness.stringWidth(awareness) / 2;
                    g.setColor(Color.white);
                    g.drawString(awareness, x1 + w - ashw + 1, y1 + h + fontAwarenessHeight + 1);
                    g.setColor(colorLocked);
                    g.drawString(awareness, x1 + w - ashw, y1 + h + fontAwarenessHeight);

                }
            }

            // Locked objects get a red box with both diagonals, then the border below is drawn 2
            // pixels inside it.
            if (locked) {
                g.setColor(colorLocked);
                ((Graphics2D) g).setStroke(bs2);
                g.drawRect(x1, y1, w, h);
                g.drawLine(x1, y1, x1 + w, y1 + h);
                g.drawLine(x1, y1 + h, x1 + w, y1);
                // Insets the following border so it does not cover the red frame.
                x1 += 2;
                y1 += 2;
                w -= 4;
                h -= 4;
            }

            // Owners see a 2-pixel blue border; other objects get a 1-pixel dark border one pixel
            // larger.
            if (client.UID == UID) {
                g.setColor(colorOwner);
                ((Graphics2D) g).setStroke(bs2);
            } else { //not owner
                g.setColor(colorOther);
                ((Graphics2D) g).setStroke(bs1);
                // Grows the rectangle so the thinner line sits just outside the object.
                x1--;
                y1--;
                w++;
                h++;
            }

            //	line round boundary
            g.drawRoundRect(x1, y1, w, h, cornerRadius, cornerRadius);

            //replaying mark
            if (nowBeReplaying) {
                ((Graphics2D) g).setStroke(bs5);
                g.setColor(Color.red);
                g.drawRoundRect(x1 - replayingMarkMargin, y1 - replayingMarkMargin,
                        w + replayingMarkMargin2, h + replayingMarkMargin2, replayingMarkMargin, replayingMarkMargin);
            }

            //colored round line: for linking source
            if (info == INFO_LinkSrc) {
                ((Graphics2D) g).setStroke(bs4);
                // Green ring half a grid step outside the object while it is the link source.
                g.setColor(new Color(50, 255, 50));
                // The ring is a full grid step wider and taller than the object.
                g.drawRoundRect(x1 - gridWidthHalf, y1 - gridWidthHalf, w + gridWidth, h + gridWidth,
                        gridWidthHalf, gridWidthHalf);
            }

            // The erase cross reaches one grid step beyond each corner.
            if (info == INFO_ToBeErased) {
                ((Graphics2D) g).setStroke(bs5);
                g.setColor(Color.black);
                // A black copy offset by one pixel outlines the yellow cross drawn after it.
                g.drawLine(x1 - 1 - gridWidth, y1 + 1 - gridWidth, x1 + w - 1 + gridWidth, y1 + h + 1 + gridWidth);  //135
                g.drawLine(x1 + 1 - gridWidth, y1 + h + 1 + gridWidth, x1 + w + 1 + gridWidth, y1 + 1 - gridWidth);  //45
                g.setColor(new Color(240, 240, 80));
                g.drawLine(x1 - gridWidth, y1 - gridWidth, x1 + w + gridWidth, y1 + h + gridWidth);  //135
                g.drawLine(x1 - gridWidth, y1 + h + gridWidth, x1 + w + gridWidth, y1 - gridWidth);  //45
            }

            //exLink
            if (exLinkSheet.size() > 0 || exLinkURL.size() > 0) {
                // A small red triangle across the bottom-right corner marks external links.
                linkto = new Polygon(new int[]{x2 + 6, x2 - 12, x2 + 6},
                        new int[]{y2 + 6, y2 + 6, y2 - 12}, 3);
                ((Graphics2D) g).setStroke(bs1);
                g.setColor(colorExLink);
                ((Graphics2D) g).fill(linkto);
                g.setColor(Color.black);
                ((Graphics2D) g).draw(linkto);
            }

            //vote
            if (rectVote != null) {
                ((Graphics2D) g).setStroke(bs1);

                // Strip position from the right edge x2, with voteX advancing one box per drawn
                // category.
                voteX = x2 + rectVote.x;
                voteY = y1 + rectVote.y;
                g.setFont(fontVote);
                if (fmVote == null) fmVote = g.getFontMetrics();
                for (int i = 0; i < voteCategoryNum; i++) {
                    voteCategoryID = Integer.toString(i);
                    // Only categories with votes get a box, in category order, matching the count
                    // in rectVote.
                    if (votes.get(voteCategoryID).size() > 0) {
                        g.setColor(voteColors[i]);
                        voteNum = Integer.toString(votes.get(voteCategoryID).size());
                        paintVote(g);
                    }
                }

                ((Graphics2D) g).setStroke(bs1);
            }
        }

        //paint vote for this category
        private void paintVote(Graphics g) {
            //voteX is advanced for the next category
            g.fillRoundRect(voteX, voteY, voteWidth, voteWidth, voteMargin, voteMargin);
            // Black border around each coloured box.
            g.setColor(Color.black);
            g.drawRoundRect(voteX, voteY, voteWidth, voteWidth, voteMargin, voteMargin);
            //to get valid position of num
            voteNumX = (voteWidth - fmVote.stringWidth(voteNum)) / 2;
            //draw num
            g.setColor(Color.black);
            // Four black copies offset diagonally by one pixel outline the white count.
            g.drawString(voteNum, voteX + voteNumX - 1, voteY + fontVoteHeight - 1);
            g.drawString(voteNum, voteX + voteNumX + 1, voteY + fontVoteHeight + 1);
            g.drawString(voteNum, voteX + voteNumX - 1, voteY + fontVoteHeight + 1);
            g.drawString(voteNum, voteX + voteNumX + 1, voteY + fontVoteHeight - 1);
            g.setColor(Color.white);
            g.drawString(voteNum, voteX + voteNumX, voteY + fontVoteHeight);
            // Moves to the next box position for the following category.
            voteX += voteWidth;
        }

        //paint blinking highlight frame
        public void paintHighlight(Graphics g) {

            //blink
            if (getPaintHighlightBlinkCount() % 2 == 0) return;

            ((Graphics2D) g).setStroke(ds1);
            // A sheet-coloured dashed frame one pixel down-right of the magenta one gives it a
            // shadow.
            g.setColor(colorSheet);
            g.drawRoundRect(getX() - highlightMargin + 1, getY() - highlightMargin + 1,
                    getWidth() + highlightMargin2, getHeight() + highlightMargin2, highlightMargin, highlightMargin);
            // Frame sits highlightMargin outside the object on each side.
            g.setColor(colorHighlighted);  //(240, 0, 240)
            g.drawRoundRect(getX() - highlightMargin, getY() - highlightMargin,
                    getWidth() + highlightMargin2, getHeight() + highlightMargin2, highlightMargin, highlightMargin);
            ((Graphics2D) g).setStroke(bs1);
        }

        public void setExLink(String[] info) {  //external links
            //info[]={URL, comment, }, trimed

            if (info[0].startsWith("sheet://*")) {
                // The clear markers return without reading further entries.
                exLinkSheet.removeAllElements();
                return;
            } else if (info[0].startsWith("url://*")) {
                exLinkURL.removeAllElements();
                return;
            }

            // New lists are built first and replace the stored ones only when not empty, so a
            // command with URL pairs only keeps the sheet links.
            Vector<String[]> tempExLinkSheet = new Vector<String[]>();
            Vector<String[]> tempExLinkURL = new Vector<String[]>();
            String dst, caption;

            // Entries are read two at a time; an odd last entry gets an empty caption.
            for (int i = 0; i < info.length; i += 2) {
                dst = trimDot(info[i]);
                // trimDot removes the dot added by the sender.
                caption = (i + 1 < info.length) ? trimDot(info[i + 1]) : "";
                if (dst.startsWith("sheet://")) {
                    tempExLinkSheet.add(new String[]{dst, caption});
                }
                if (dst.startsWith("url://")) {
                    tempExLinkURL.add(new String[]{dst, caption});
                }
            }

            // Replaces the whole list rather than merging.
            if (tempExLinkSheet.size() > 0) {
                exLinkSheet = null;
                exLinkSheet = tempExLinkSheet;
            }
            if (tempExLinkURL.size() > 0) {
                exLinkURL = null;
                exLinkURL = tempExLinkURL;
            }
        }

        public Vector getExLinkSheet() {
            return exLinkSheet;
        }

        public Vector getExLinkURL() {
            return exLinkURL;
        }

        /**
         * Objects not visible, locked by someone, or under the open dialog ignore mouse events.
         */
        public boolean isNotEditable() {
            return isVisible() && !isLocked() && !client.exLinkToMapDialog.isVisible() ? false : true;
        }

        /**
         * Starts a gesture on this object: records the press point and, for left presses, adds a
         * shadow.
         */
        public void fMPressed(MouseEvent e) {
            if (isNotEditable()) {
                return;
            }
            // Event coordinates are the sheet's, since events arrive through the sheet.
            xPressedOnSheet = e.getX();
            yPressedOnSheet = e.getY();
            xDraggingOnSheet = xPressedOnSheet;
            yDraggingOnSheet = yPressedOnSheet;

            // The pressed object gets a shadow even when not selected, so a drag shows its
            // outline.
            if (!isRightButtonDown(e)) {
                objShadows.put(getOID(), this.me);
            }
            // A new press ends the state that followed an opened popup.
            popupExternalLinkVisible = false;
        }

        /**
         * Ends a gesture: right button opens the popup, a release after a popup closes it, link
         * mode picks source and target, edit mode selects on a click or moves on a drag.
         */
        public void fMReleased(MouseEvent e) {
            if (isNotEditable()) {
                return;
            }
            int xReleasedOnSheet = e.getX();
            int yReleasedOnSheet = e.getY();

            // Drag vector for the move, then press and drag points are reset to the release point
            // so shadows return to rest.
            int vx = xReleasedOnSheet - xPressedOnSheet;
            int vy = yReleasedOnSheet - yPressedOnSheet;
            // Resetting gives a zero vector, so later paints draw shadows in place.
            xPressedOnSheet = xReleasedOnSheet;
            yPressedOnSheet = yReleasedOnSheet;
            xDraggingOnSheet = xReleasedOnSheet;
            yDraggingOnSheet = yReleasedOnSheet;

            // Selected objects that can be linked, which excludes links.
            Hashtable<String, FObject> objLinkableSelecteds = new Hashtable<String, FObject>();
            Enumeration ols = objSelecteds.elements();
            while (ols.hasMoreElements()) {
                FObject fol = (FObject) ols.nextElement();
                if (fol.isLinkable()) {
                    objLinkableSelecteds.put(fol.getOID(), fol);
                }
            }

            int selectedLinkableObjCount = objLinkableSelecteds.size();
            String OID = getOID();

            // More than one linkable selected object blocks the popup with a message.
            if (isRightButtonDown(e)) {
                System.out.println(">>> isRightButtonDown");
                if (selectedLinkableObjCount > 1) {
                    KDUtil.showConfirmOK(parent, I18N.getString("FNodeSheet.selectOnlyOne"));
                    return;
                }
                // No popup in link mode or on a link; shadows are cleared.
                if ((workMode == WM_Link) || (!isLinkable())) {
                    objShadows.clear();
                    return;
                }
                // A right drag ending on another object makes that object the popup target, with
                // the selection dropped.
                if (isMouseMoved(vx, vy)) {
                    FObject nowPressedFObject = hit(xReleasedOnSheet, yReleasedOnSheet);
                    if (nowPressedFObject == null) {
                        unselectObjSelecteds();
                        return;
                    }
                    // A right drag ending on empty sheet has already dropped the selection and
                    // returned.
                    if (nowPressedFObject != pressedFObject) {
                        unselectObjSelecteds();
                        objShadows.clear();
                        pressedFObject = nowPressedFObject;
                    }
                }
                // The popup is built for pressedFObject.
                displayPopupMenu(e);
            } else if (popupExternalLinkVisible) {
                // The first release after a popup only closes the popup state and the selection.
                popupExternalLinkVisible = false;
                unselectObjSelecteds();
            } else if (workMode == WM_Link) {
                // The first release picks the source and selects it; a later release on another
                // object starts linking.
                if (linkSrc == null) {
                    linkSrc = this;
                    linkSrc.setInfo(INFO_LinkSrc);
                    sheet.select(OID, true);
                } else if (linkSrc != this) {
                    objShadows.remove(OID);
                    // The thread checks for duplicates and sends the link request.
                    LinkNodes linkNodes = new LinkNodes(this);
                    linkNodes.start();
                }
            } else if (workMode == WM_Edit) {
                // Only a single click selects: double clicks return here and are left to mClicked.
                if (!isMouseMoved(vx, vy)) {
                    // A click count of 2 or more returns before selecting.
                    if (e.getClickCount() != 1) {
                        return;
                    }
                    // Without Shift a click replaces the selection; with Shift it adds.
                    if ((objSelecteds.size() > 0) && (!e.isShiftDown())) {
                        unselectObjSelecteds();
                    }
                    sheet.select(OID, true);
                    // The handle is placed on the object at once, before the Select is reflected.
                    rHandle.setHandleLocation(this);
                    // Selecting a link or its word tells the frame which link's word can be shown
                    // or hidden.
                    if ((this.me instanceof FLink) || (this.me instanceof FLWord)) {
                        boolean isInstanceOfFLink = this.me instanceof FLink;
                        selectedFLink = (isInstanceOfFLink ? (FLink) this.me : ((FLWord) this.me).parentLink);
                        sheet.parent.setLWordVisibleState(true, selectedFLink);
                    }
                } else if (getGID().equals(GID_nonGrouped)) {
                    // Each object moves by the same vector with its position snapped separately.
                    int x = adjustGrid(getX() + vx);
                    int y = adjustGrid(getY() + vy);
                    // With no linkable objects selected only this object moves.
                    if (selectedLinkableObjCount == 0) {
                        sheet.move(OID, x, y);
                        objShadows.remove(getOID());
                    } else if (selectedLinkableObjCount >= 1) {
                        // Every other top-level selected object moves by the same vector.
                        sheet.move(OID, x, y);
                        Enumeration en = objSelecteds.elements();
                        while (en.hasMoreElements()) {
                            FObject fo = (FObject) en.nextElement();
                            // Grouped objects move only with their group, and this object was
                            // already moved.
                            if ((fo.getGID().equals(GID_nonGrouped)) && (!fo.getOID().equals(OID))) {
                                sheet.move(fo.getOID(), adjustGrid(fo.getX() + vx), adjustGrid(fo.getY() + vy));
                            }
                        }
                        objShadows.remove(getOID());
                        return;
                    }
                } else {
                    // Grouped objects cannot be moved alone, so only the shadow is dropped.
                    objShadows.remove(OID);
                }
            }
        }

        public void displayPopupMenu(MouseEvent e) {
            // Clears entries from the last popup before building new ones.
            popupExternalLink.removeAll();
            // A right release on a vote box lists the voters of the category under the pointer.
            if ((ClientPanel.voteMode >= 0) && (pressedFObject.isVoteBoxPressed(e.getX(), e.getY()))) {
                // Box positions are computed the same way as paintObjectState places them.
                int voteX = this.rectVote.x + pressedFObject.getX() + pressedFObject.getWidth();
                int voteY = this.rectVote.y + pressedFObject.getY();
                for (int i = 0; i < voteCategoryNum; i++) {
                    Hashtable v = pressedFObject.votes.get(Integer.toString(i));
                    if (v.size() > 0) {
                        // Only the box containing the pointer adds its caption and voter names.
                        if (new Rectangle(voteX, voteY, voteWidth, voteWidth).contains(e.getX(), e.getY())) {
                            addMenuItem(popupExternalLink, popupExternalLinkListener, "", voteCaptions[i]);
                            for (Object val : v.values()) {
                                // Each voter is shown by name, looked up from the UID string.
                                addMenuItem(popupExternalLink, popupExternalLinkListener, "vote-" + i + "-" + val, client.getOwnerName(Integer.parseInt((String) val)));
                            }

                        }

                        // Advances only past categories that have a box, matching the painted
                        // boxes.
                        voteX += voteWidth;
                    }
                }

            } else if (!(sheet instanceof ReplayFNSheet)) {
                System.out.println(">>> popup vote");
                // Opening the menu also selects the object.
                sheet.select(pressedFObject.getOID(), true);
                if (workMode == WM_Edit) {
                    addMenuItem(popupExternalLink, popupExternalLinkListener, "highlight", pressedFObject.isHighlighted() ? I18N.getString("FNodeSheet.unhighlight") : I18N.getString("FNodeSheet.highlight"));
                    popupExternalLink.addSeparator();
                }
                // Each category gets an item named "voteC<i>:1" to vote or "voteC<i>:-1" to
                // withdraw, decided by the user's current vote bits.
                if (ClientPanel.voteMode >= 0) {
                    // bit i of voted is set when this user has voted in category i
                    int voted = pressedFObject.getVotedByUID(client.UID);
                    int bit = 1;
                    for (int i = 0; i < voteCategoryNum; i++) {
                        boolean vv = (voted & bit) > 0;
                        String vc = voteCaptions[i];
                        if (I18N.order == I18N.ORDER_OV) {
                            vc = vc + (vv ? I18N.getString("FNodeSheet.withdrawVote") : "");
                        } else {
                            vc = (vv ? I18N.getString("FNodeSheet.withdrawVote") : "") + vc;
                        }
                        // The value after the colon goes to the Vote command; -1 removes the vote.
                        addMenuItem(popupExternalLink, popupExternalLinkListener, "voteC" + i + ":" + (vv ? "-1" : "1"), vc);

                        bit <<= 1;
                    }
                    popupExternalLink.addSeparator();

                }

                // Menu items that open the dialogs for linking to another map or to an address.
                addMenuItem(popupExternalLink, popupExternalLinkListener, "linkToSheet", I18N.getString("FNodeSheet.linkToSheet"));

                addMenuItem(popupExternalLink, popupExternalLinkListener, "linkToURL", I18N.getString("FNodeSheet.linkToURL"));
                if (this.exLinkSheet.size() > 0) {
                    popupExternalLink.addSeparator();
                    for (String[] dst : this.exLinkSheet) {
                        String c = dst[1];
                        if (I18N.order == I18N.ORDER_OV) {
                            c = I18N.getString("FNodeSheet.openDstSheet") + " [" + c + "] " + I18N.getString("FNodeSheet.openDst");
                        } else {
                            c = I18N.getString("FNodeSheet.openDstSheet") + " [" + c + "] ";
                        }
                        addMenuItem(popupExternalLink, popupExternalLinkListener, "openSheet:" + dst[0].substring("sheet://".length()), c);
                    }
                }

                if (this.exLinkURL.size() > 0) {
                    popupExternalLink.addSeparator();
                    for (String[] dst : this.exLinkURL) {
                        // Addresses are shown with their note when one exists.
                        String url = dst[0].substring("url://".length());
                        String note = dst[1].length() == 0 ? "" : dst[1] + " : ";
                        String c = note + url;
                        if (I18N.order == I18N.ORDER_OV) {
                            c = I18N.getString("FNodeSheet.openDstURL") + " [" + c + "] " + I18N.getString("FNodeSheet.openDst");
                        } else {
                            c = I18N.getString("FNodeSheet.openDstURL") + " [" + c + "] ";
                        }
                        addMenuItem(popupExternalLink, popupExternalLinkListener, "openURL:" + url, c);
                    }
                }

                // Groups get a toggle in teacher mode; other users see only a notice when
                // arranging is disabled.
                if ((pressedFObject instanceof FGroup)) {
                    boolean ae = ((FGroup) pressedFObject).isArrangeEnabled();
                    // The item name ends with the new state, "True" or "False".
                    if (client.isTeacherMode()) {
                        popupExternalLink.addSeparator();
                        addMenuItem(popupExternalLink, popupExternalLinkListener, "arrangeEnable" + (ae ? "False" : "True"), ae ? I18N.getString("FNodeSheet.arrangeDisenable") : I18N.getString("FNodeSheet.arrangeEnable"));

                    } else if (!ae) {
                        popupExternalLink.addSeparator();
                        addMenuItem(popupExternalLink, popupExternalLinkListener, "__", I18N.getString("FNodeSheet.arrangeDisenabled"));
                    }
                }
            }

            // An empty menu is not shown and leaves the popup state unset.
            if (popupExternalLink.getComponentCount() > 0) {
                popupExternalLink.show((JComponent) e.getSource(), e.getX(), e.getY());

                popupExternalLinkVisible = true;
            }
        }

        /**
         * Updates the drag point for shadows during left drags in edit mode; ignored after a popup
         * or with the right button.
         */
        public void fMDragged(MouseEvent e) {
            if (isNotEditable()) {
                return;
            }
            if (popupExternalLinkVisible) {
                return;
            }
            if (rightButtonDown) {
                return;
            }
            if (getWorkMode() == WM_Edit) {
                // The shadow vector is the difference from the press point.
                xDraggingOnSheet = e.getX();
                yDraggingOnSheet = e.getY();

                mx = xDraggingOnSheet;
                my = yDraggingOnSheet;
                sheet.repaint();
            }
        }

        /**
         * Records the pointer position unless the object is not editable.
         */
        public void fMMoved(int mex, int mey) {
            if (isNotEditable()) {
                return;
            }
            mx = mex;
            my = mey;
        }

        /**
         * The outline drawn as a shadow; links replace it with their arrow polygon.
         */
        public Shape getShape() {
            return getBounds();
        }
} //class FObject end

    /**
     * Set when a popup opens and cleared by the next press or release on an object.
     */
    private boolean popupExternalLinkVisible = false;

    class FNode extends FObject {
        /**
         * Decoded image for image nodes; stays null for labels.
         */
        Image image = null;
        int IID = -1;
        /**
         * Label or image; image nodes cannot be edited in place.
         */
        int FNodeType = FNT_Label;

        /**
         * Label node with given bounds and a colour including alpha.
         */
        public FNode(int ID, int x, int y, int w, int h, int rgba, int UID) {
            super(ID, UID);
            setBounds(x, y, w, h);
            setBackground(new Color(rgba, true));

            setDirectEditable(true);

            // Registration with the sheet comes after bounds and colour are set.
            init();
        }

        /**
         * Image node whose size comes from the image.
         */
        public FNode(int ID, int x, int y, int IID, int UID) {
            super(ID, UID);
            this.FNodeType = FNT_Image;
            this.IID = IID;
            // Image bytes come from the client by image ID.
            setImage(client.getImage(IID));
            // The image must be decoded before its size is read.
            setBounds(x, y, this.image.getWidth(this), this.image.getHeight(this));
            // Image nodes can be resized and draw scaled to their bounds.
            setDirectEditable(false);
            setStretchable(true);

            init();
        }

        /**
         * Node OIDs are "n" plus the ID.
         */
        public String getOID() {
            return FOT_FNode + ID;
        }

        /**
         * ImageIcon decodes the bytes.
         */
        public void setImage(byte[] imageData) {
            this.image = new ImageIcon(imageData).getImage();
        }

        public int getFNodeType() {
            return this.FNodeType;
        }

        /**
         * Labels paint as text; images are drawn scaled to the bounds when stretchable, otherwise
         * at natural size.
         */
        public void paintMyBody(Graphics g) {
            if (this.FNodeType == FNT_Label) {
                super.paintMyBody(g);
            } else if (this.image != null) {
                // Scales the whole image into the node's current size.
                if (this.stretchable) {
                    g.drawImage(this.image, 0, 0, getWidth(), getHeight(), 0, 0, this.image.getWidth(this), this.image.getHeight(this), this);
                } else {
                    g.drawImage(this.image, 0, 0, this);
                }
            }
        }
    }

    class FGroup extends FObject {
        /**
         * Members with their offsets from the group's corner.
         */
        Vector<GroupedObjectInfo> groupedObjectInfos;
        /**
         * While false the group refuses moves and resizes.
         */
        private boolean arrangeEnabled = true;

        /**
         * Members are stored before setBounds so later moves can use them.
         */
        public FGroup(int ID, int x, int y, int w, int h, Vector goi, int UID) {
            super(ID, UID);
            // The vector is stored as given, not copied.
            setGroupedObjectInfos(goi);
            setBounds(x, y, w, h);
            setBackground(colorGroupBack);
            init();
        }

        public String getOID() {
            return FOT_FGroup + ID;
        }

        /**
         * Moves the group and then puts every member at the group's new corner plus its offset.
         */
        public void setLocation(int x, int y) {
            // Disabled groups ignore moves, including those from commands.
            if (!isArrangeEnabled()) {
                return;
            }
            super.setLocation(x, y);

            // Members are moved with setLocation, so nested groups move their own members as well.
            moveGroupedObjects();
        }

        /**
         * Resizes only when arranging is enabled; members stay where they are.
         */
        public void setBounds(int x, int y, int w, int h) {
            if (!isArrangeEnabled()) {
                return;
            }
            super.setBounds(x, y, w, h);
        }

        public void setGroupedObjectInfos(Vector gois) {
            this.groupedObjectInfos = gois;
        }

        public Vector<GroupedObjectInfo> getGroupedObjectInfos() {
            return this.groupedObjectInfos;
        }

        /**
         * Adds a member with an offset from the group's current corner.
         */
        public void addGroupedObject(FObject go) {
            this.groupedObjectInfos.add(new GroupedObjectInfo(go.getOID(), go.getX() - getX(), go.getY() - getY()));
        }

        /**
         * Removes the first entry with the object's OID.
         */
        public void removeGroupedObject(FObject rgo) {
            KDUtil.out("removeGroupedObject OID = " + rgo.getOID());
            // Stops at the first match, right after removing it.
            for (GroupedObjectInfo goi : this.groupedObjectInfos) {
                if (goi.OID.equals(rgo.getOID())) {
                    this.groupedObjectInfos.remove(goi);
                    break;
                }
            }
        }

        public void removeAllGroupedObject() {
            this.groupedObjectInfos.removeAllElements();
        }

        /**
         * Places each member at the group's corner plus its stored offset.
         */
        public void moveGroupedObjects() {
            for (GroupedObjectInfo goi : this.groupedObjectInfos) {
                // A member at offset (40,20) of a group at (100,100) is placed at (140,120).
                getFObject(goi.OID).setLocation(getX() + goi.x, getY() + goi.y);
            }
        }

        /**
         * Recomputes offsets from current positions when enabled, after a resize.
         */
        public void updateGroupedObjects() {
            if (!isArrangeEnabled()) {
                return;
            }
            for (GroupedObjectInfo goi : this.groupedObjectInfos) {
                // Offsets become member position minus group position.
                goi.updateLocation(this, getFObject(goi.OID));
            }
        }

        /**
         * Gives each member this group's own GID and, when this group is itself grouped, adds the
         * member to the parent group.
         */
        public void updateGID() {
            int n = this.groupedObjectInfos.size();
            for (int i = 0; i < n; i++) {
                FObject go = getFObject(this.groupedObjectInfos.get(i).OID);
                // Members of a top-level group become top-level.
                go.setGID(getGID());
                // In a nested group, members join the parent group's list.
                if (isGrouped()) {
                    ((FGroup) getFObject(getGID())).addGroupedObject(go);
                }
            }
        }

        public void setArrangeEnabled(boolean e) {
            this.arrangeEnabled = e;
        }

        public boolean isArrangeEnabled() {
            return this.arrangeEnabled;
        }
    }

    /**
     * Four by three grid steps, 80 by 60 with a 20-pixel grid.
     */
    public Dimension getFNodeInitSize() {
        return new Dimension(this.initGridWidth * 4, this.initGridWidth * 3);
    }

    /**
     * Three by one grid steps, 60 by 20 with a 20-pixel grid.
     */
    public Dimension getFLWordInitSize() {
        return new Dimension(this.initGridWidth * 3, this.initGridWidth * 1);
    }

    /**
     * Link words stay between 15 and 85 percent of the way along their link.
     */
    private static float minLWPosition = 0.15F;
    private static float maxLWPosition = 1.0F - minLWPosition;

  class FLWord extends FObject {
    /**
     * Centre of the word on the sheet; size changes keep it.
     */
    int centerX;
    int centerY;
    FLink parentLink = null;
    /**
     * Fraction of the way from source to target where the word sits.
     */
    float position = 0.66F;
    /**
     * Fraction while dragging; sent only at release.
     */
    float positionOnDragging = position;
    /**
     * Offset from the pointer to the word's centre, kept during a drag.
     */
    private int xFromMyCenter;
    private int yFromMyCenter;

    /**
     * Sets visibility before registering; the link places the word afterwards by reshaping.
     */
    public FLWord(int ID, int UID, FLink parentLink, boolean visible) {
      super(ID, UID);
      this.parentLink = parentLink;
      // The initial visibility decides whether the word is painted and hit.
      setVisible(visible);
      setBackground(colorLWord);
      setSize(getFLWordInitSize());
      init();
    }

    @Override
    public String getOID() { return FOT_FLWord + ID; }

    /**
     * Centres the word at (cx,cy) without reshaping links.
     */
    public void setLocationByCenter(int cx, int cy) {
      centerX = cx;
      centerY = cy;
      // Moving without reshaping avoids reshaping the link that placed the word.
      setLocationWithoutReshapeLinks(cx - getWidth() / 2, cy - getHeight() / 2);
    }

    public void setLocationByCenter() {
      setLocationByCenter(centerX, centerY);
    }

    /**
     * Sets both stored and drag positions.
     */
    public void setPosition(float p) {
      position = p;
      positionOnDragging = p;
    }
    public float getPosition() { return position; }

    /**
     * Hidden words and words of links that are not treated are neither hit nor painted.
     */
    @Override
    public boolean isToBeTreated() {
      if ( isVisible() && parentLink.isToBeTreated() ) { return true; } else { return false; }
    }

    /**
     * Remembers where in the word the pointer grabbed, for dragging along the link.
     */
    @Override
    public void fMPressed(MouseEvent e) {
      if ( isNotEditable() ) return;
      super.fMPressed(e);
      // Difference from word centre to pointer, reused while dragging.
      xFromMyCenter = getX() + getWidth() / 2 - e.getX();
      yFromMyCenter = getY() + getHeight() / 2 - e.getY();
    }

    /**
     * With other objects selected the word drags like any object; alone, it slides along its link.
     */
    @Override
    public void fMDragged(MouseEvent e) {
      if ( isNotEditable() ) return;
      if ( popupExternalLinkVisible ) return;
      if ( rightButtonDown ) return;
      // Several selected objects drag together with the normal shadow.
      if ( objSelecteds.size() > 1 ) {
        super.fMDragged(e);
      } else if ( getWorkMode() == WM_Edit ) {
        mx = e.getX();
        my = e.getY();
        // Link vector from its start point to its end point.
        float lw = parentLink.x2 - parentLink.x1, lh = parentLink.y2 - parentLink.y1;
        // follow the mouse along the longer axis of the link
        boolean useX = lw * lw > lh * lh;
        // On a link from (100,50) to (300,50) the x axis is longer, so a pointer at x 250 gives
        // 0.75.
        positionOnDragging = useX
            ? (float) (mx - parentLink.x1) / (parentLink.x2 - parentLink.x1)
            : (float) (my - parentLink.y1) / (parentLink.y2 - parentLink.y1);
        // Clamped to 0.15 through 0.85.
        if ( positionOnDragging < minLWPosition ) positionOnDragging = minLWPosition;
        if ( positionOnDragging > maxLWPosition ) positionOnDragging = maxLWPosition;
        // The shadow follows the link line exactly on the chosen axis and keeps the grab offset on
        // the other.
        xDraggingOnSheet = parentLink.x1 + (int) (lw * positionOnDragging) - (useX ? 0 : xFromMyCenter);
        yDraggingOnSheet = parentLink.y1 + (int) (lh * positionOnDragging) - (useX ? yFromMyCenter : 0);
        sheet.repaint();
      }
    }

    @Override
    public void fMReleased(MouseEvent e) {
      if ( isNotEditable() ) return;
      super.fMReleased(e);
      // Only changes larger than 0.02 are sent, so a small slide is not sent.
      if ( objSelecteds.size() <= 1 && Math.abs(position - positionOnDragging) > 0.02F ) {
        // 0.75 is sent as "75", which the receiver divides by 100.
        addCommand(getOID(), KDAction.SetLWordPos, NFPercent.format(positionOnDragging * 100.0F));
      }
    }

    @Override
    public void fMMoved(int mex, int mey) {
      if ( isNotEditable() ) return;
      super.fMMoved(mex, mey);
    }

    /**
     * Hidden words draw nothing.
     */
    @Override
    public void paintMe(Graphics g) {
      if ( isToBeTreated() ) {
        super.paintMe(g);
      }
    }
  }

  /**
   * Allowed arrow widths, checked in setArrowWidth.
   */
  public static int ArrowWidthMin = 1;
  public static int ArrowWidthMax = 4;

  class FLink extends FObject {
    /**
     * Ends of the link: nodes, groups or link words.
     */
    FObject src, dst;
    /**
     * Start and end points on the ends' borders, set by reshape.
     */
    int x1, y1, x2, y2;
    int aw_x, aw_y, aw_w, aw_h;
    /**
     * Filled polygon that is drawn and hit-tested.
     */
    Polygon arrow = new Polygon();
    /**
     * Shaft half-width in pixels; the head half-width is five times this.
     */
    int arrowWidth = 2;
    /**
     * Arrow head length; 30 matches the formula in setArrowWidth for width 2.
     */
    int arrowSize = arrowWidth * 15;
    Color linkColor = colorLink;
    FLWord lWord;
    int lWCenterX = 0;
    int lWCenterY = 0;
    /**
     * Bounds of the two ends and of the arrow box, from the last reshape.
     */
    int sx, sy, sw, sh, dx, dy, dw, dh;
    int bx, by, bw, bh;
    /**
     * Arrow geometry values reused by reshape.
     */
    float ar_vx, ar_vy, ar_len, ar_hr, ar_rr;
    float ar_hvx, ar_hvy, ar_rvx, ar_rvy;
    float ar_p;
    int ar_hwvx, ar_hwvy;

    /**
     * Link without ends or word.
     */
    public FLink(int ID, int UID) {
      super(ID, UID);
      init();
    }

    /**
     * Registers with both ends, joins the sheet, then creates its word and places both by
     * reshaping.
     */
    public FLink(int ID, FObject src, FObject dst, int UID, boolean lWVisible) {
      super(ID, UID);
      this.src = src;
      this.dst = dst;
      // Both ends reshape this link when they move.
      src.addLink(this);
      dst.addLink(this);
      init();
      // The word shares the link's numeric ID but has its own type letter.
      lWord = new FLWord(ID, UID, this, lWVisible);
      // Runs after the word exists, since reshape places the word.
      reshape();
    }

    /**
     * Links take no input, are not resizable in place, and cannot themselves be link ends.
     */
    @Override
    public void init() {
      setEnabled(false);
      setOpaque(false);
      setDirectEditable(false);
      setResizable(false);
      // Unlinkable, so clicking a link in link mode does not pick it as an end.
      linkable = false;
      // Registered before its word, so the word is directly above it in the z-order.
      sheet.addFObject(this);
      sheet.repaint();
    }

    @Override
    public String getOID() { return FOT_FLink + ID; }

    /**
     * Colour is kept in linkColor and painted by paintMe; field initialisers set it to colorLink
     * after the text area constructor runs.
     */
    @Override
    public void setBackground(Color color) { linkColor = color; }
    @Override
    public Color getBackground() { return linkColor; }

    public boolean isSrcOrDst(FObject fo) {
      if ( !fo.equals(src) && !fo.equals(dst) ) { return false; } else { return true; }
    }

    /**
     * Hits test the arrow polygon, not the rectangle.
     */
    @Override
    public boolean containsOnSheet(int x, int y) {
      if ( isToBeTreated() && arrow.contains(x, y) ) { return true; } else { return false; }
    }

    // an end that is a link word counts only while both ends of that word's link are treated
    @Override
    public boolean isToBeTreated() {
      if ( alive
          && (src instanceof FLWord
              ? ((FLWord) src).parentLink.src.isToBeTreated() && ((FLWord) src).parentLink.dst.isToBeTreated()
              : src.alive)
          && (dst instanceof FLWord
              ? ((FLWord) dst).parentLink.src.isToBeTreated() && ((FLWord) dst).parentLink.dst.isToBeTreated()
              : dst.alive) ) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Widths 1 to 3 give head lengths 20, 30 and 40; width 4 gives 50.
     */
    public void setArrowWidth(int w) {
      if ( (ArrowWidthMin <= w) && (w <= ArrowWidthMax) ) {
        arrowWidth = w;
        // Width 4 uses w * 5 + 30, which also gives 50.
        arrowSize = w < 4 ? w * 10 + 10 : w * 5 + 30;
      }
    }
    public int getArrowWidth() { return arrowWidth; }

    /**
     * Erasing or reviving a link does the same to its word.
     */
    @Override
    public void setAlive(boolean a) {
      alive = a;
      lWord.setAlive(a);
    }

    /**
     * Returns the squared distance, so comparing values is enough.
     */
    public int distance(int ax, int ay, int bx, int by) {
      return (int) (Math.pow(ax - bx, 2.0) + Math.pow(ay - by, 2.0));
    }

    /**
     * Recomputes end points, bounds, arrow polygon and word position from the ends.
     */
    public void reshape() {
      // a hidden link word is reduced to the center point on its link
      if ( (src instanceof FLWord) && !(src.isVisible()) ) {
        // A hidden word end stands for a point of zero size at its link's word centre.
        sx = ((FLWord) src).parentLink.lWCenterX;
        sy = ((FLWord) src).parentLink.lWCenterY;
        sw = 0;
        sh = 0;
      } else {
        sx = src.getX();	sy = src.getY();	sw = src.getWidth();	sh = src.getHeight();
      }
      if ( (dst instanceof FLWord) && !(dst.isVisible()) ) {
        dx = ((FLWord) dst).parentLink.lWCenterX;
        dy = ((FLWord) dst).parentLink.lWCenterY;
        dw = 0;
        dh = 0;
      } else {
        dx = dst.getX();	dy = dst.getY();	dw = dst.getWidth();	dh = dst.getHeight();
      }
      // When the ends are further apart vertically, the link joins bottom to top at the centres of
      // horizontal edges; otherwise it joins side to side.
      if ( Math.abs(sx - dx) < Math.abs(sy - dy) ) {
        x1 = sx + sw / 2;
        x2 = dx + dw / 2;
        if ( sy < dy ) {
          y1 = sy + sh;
          y2 = dy;
        } else {
          y1 = sy;
          y2 = dy + dh;
        }
      } else {
        y1 = sy + sh / 2;
        y2 = dy + dh / 2;
        if ( sx < dx ) {
          x1 = sx + sw;
          x2 = dx;
        } else {
          x1 = sx;
          x2 = dx + dw;
        }
      }
      // Bounds of the line, at least 1 pixel in each direction.
      if ( x1 < x2 ) { bx = x1;	bw = x2 - x1; }	else { bx = x2;	bw = x1 - x2; }
      if ( y1 < y2 ) { by = y1;	bh = y2 - y1; }	else { by = y2;	bh = y1 - y2; }
      // Zero sizes become 1 so the bounds are not empty.
      if ( bw == 0 ) bw = 1;
      if ( bh == 0 ) bh = 1;
      setBounds(bx, by, bw, bh);

      // arrow
      aw_x = bx + gridWidthHalf;
      // Box inset by half a grid on each side, used for the lock and erase crosses.
      aw_y = by + gridWidthHalf;
      aw_w = bw - gridWidth;
      aw_h = bh - gridWidth;
      // Vector from end to start, scaled to head length and to shaft half-width.
      ar_vx = x1 - x2;
      ar_vy = y1 - y2;
      ar_len = (float) Math.sqrt(ar_vx * ar_vx + ar_vy * ar_vy);
      // A link from (100,50) to (300,50) with head 30 gives a 200-pixel length and a head vector
      // of (-30,0).
      ar_hr = arrowSize / ar_len;
      ar_hvx = ar_vx * ar_hr;
      ar_hvy = ar_vy * ar_hr;
      // The perpendicular uses (vy,-vx) in effect; with width 2 it is 2 pixels.
      ar_rr = arrowWidth / ar_len;
      ar_rvx = ar_vy * ar_rr;
      ar_rvy = ar_vx * ar_rr;
      // The head's half-width is five shaft half-widths, 10 pixels for width 2.
      ar_hwvx = (int) (ar_rvx * 5.0F);
      ar_hwvy = (int) (ar_rvy * 5.0F);
      // For the link above the points are (300,50), (270,60), (270,52), (100,52), (100,48),
      // (270,48), (270,40): tip, barb, shaft, barb.
      arrow = new Polygon(
        new int[] {
          x2,
          x2 + (int) (ar_hvx + ar_hwvx),
          x2 + (int) (ar_hvx + ar_rvx),
          x1 + (int) ar_rvx,
          x1 - (int) ar_rvx,
          x2 + (int) (ar_hvx - ar_rvx),
          x2 + (int) (ar_hvx - ar_hwvx)
        },
        new int[] {
          y2,
          y2 + (int) (ar_hvy - ar_hwvy),
          y2 + (int) (ar_hvy - ar_rvy),
          y1 - (int) ar_rvy,
          y1 + (int) ar_rvy,
          y2 + (int) (ar_hvy + ar_rvy),
          y2 + (int) (ar_hvy + ar_hwvy)
        },
        7);

      // The word centre sits at the stored fraction: 0.66 of (100,50) to (300,50) gives (232,50).
      lWCenterX = x1 + (int) ((x2 - x1) * lWord.position);
      lWCenterY = y1 + (int) ((y2 - y1) * lWord.position);
      lWord.setLocationByCenter(lWCenterX, lWCenterY);
    }

    @Override
    public Shape getShape() { return arrow; }

    @Override
    public void paintMe(Graphics g) {
      if ( ! isToBeTreated() ) return;
      g.setColor(linkColor);
      // Exceptions while filling are caught and printed, and the state marks are still drawn.
      try {
        ((Graphics2D) g).setStroke(bs1);
        ((Graphics2D) g).fill(arrow);
      } catch (Exception e) {
        System.out.println("Errored in FLink.paintComponent()");
      }
      paintObjectState(g);
    }

    /**
     * Draws lock cross and outline, ownership outline, replay frame and erase cross for the arrow.
     */
    @Override
    public void paintObjectState(Graphics g) {
      if ( locked ) {
        g.setColor(colorLocked);
        ((Graphics2D) g).setStroke(bs3);
        ((Graphics2D) g).draw(arrow);
        // Cross over the inset box.
        g.drawLine(aw_x, aw_y, aw_x + aw_w, aw_y + aw_h);
        g.drawLine(aw_x, aw_y + aw_h, aw_x + aw_w, aw_y);
      }
      if ( client.UID == UID ) {
        g.setColor(colorOwner);
        ((Graphics2D) g).setStroke(bs2);
        ((Graphics2D) g).draw(arrow);
      } else {
        g.setColor(colorOther);
        ((Graphics2D) g).setStroke(bs1);
        ((Graphics2D) g).draw(arrow);
      }
      if ( nowBeReplaying ) {
        ((Graphics2D) g).setStroke(bs5);
        g.setColor(Color.red);
        g.drawRoundRect(bx - replayingMarkMargin, by - replayingMarkMargin, bw + replayingMarkMargin2,
            bh + replayingMarkMargin2, replayingMarkMargin, replayingMarkMargin);
      }
      if ( info == INFO_ToBeErased ) {
        ((Graphics2D) g).setStroke(bs5);
        g.setColor(Color.black);
        g.drawLine(aw_x - 1, aw_y - 1, aw_x - 1 + aw_w, aw_y - 1 + aw_h);
        g.drawLine(aw_x - 1, aw_y - 1 + aw_h, aw_x - 1 + aw_w, aw_y - 1);
        g.setColor(new Color(240, 240, 80));
        g.drawLine(aw_x, aw_y, aw_x + aw_w, aw_y + aw_h);
        g.drawLine(aw_x, aw_y + aw_h, aw_x + aw_w, aw_y);
      }
      ((Graphics2D) g).setStroke(bs1);
    }
  }

  class ResizeHandle extends JComponent {
    /**
     * Object being resized, set by setHandleLocation and cleared when hidden.
     */
    public FObject target;
    FNodeSheet parent;
    Dimension resizeMinimum;
    /**
     * Side of each corner square in pixels.
     */
    int handleWidth = 16;
    Rectangle
          hNW = new Rectangle(handleWidth, handleWidth),
          hNE = new Rectangle(handleWidth, handleWidth),
          hSW = new Rectangle(handleWidth, handleWidth),
          hSE = new Rectangle(handleWidth, handleWidth);
    /**
     * Corner square grabbed at the last press.
     */
    Rectangle selected = null;
    Rectangle targetRect;
    Point pPressed = null;

    /**
     * Builds a hidden handle whose minimum size is one grid step, and adds it to the sheet.
     */
    public ResizeHandle(FNodeSheet parent) {
        this.parent = parent;
        // Read at construction, so later grid changes do not update the minimum.
        setResizeMinimum(gridWidth, gridWidth);
        addMouseListener(new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent e) { mPressed(e); }
          @Override
          public void mouseReleased(MouseEvent e) { mReleased(e); }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
          @Override
          public void mouseDragged(MouseEvent e) { mDragged(e); }
        });
        // Starts hidden; setHandleLocation shows it.
        setVisible(false);
        // Added as a child so it gets mouse events before the sheet.
        parent.add(this);
    }
      
    /**
     * Hiding also forgets the target.
     */
    @Override
    public void setVisible(boolean v) {
        super.setVisible(v);
        if ( ! v ) {
          target = null;
        }
    }

    public void setResizeMinimum(int w, int h) { resizeMinimum = new Dimension(w, h); }
  
    /**
     * Sets the target and moves the handle around it.
     */
    public void setHandleLocation(FObject target) {
      this.target = target;
      setHandleLocation();
    }

    /**
     * Shows the handle with one square beyond each corner of the target.
     */
    public void setHandleLocation() {
      setVisible(true);
      System.out.println("setHandleLocation > " + target.getOID() + " on " + parent);
      int tw = target.getWidth(), th = target.getHeight();
      // Component bounds exceed the target by handleWidth on every side.
      setBounds(target.getX() - handleWidth, target.getY() - handleWidth, tw + handleWidth * 2, th + handleWidth * 2);
      hNW.setLocation(0, 0);
      // Corner squares relative to the component: (0,0), (tw+16,0), (0,th+16), (tw+16,th+16).
      hNE.setLocation(tw + handleWidth, 0);
      hSW.setLocation(0, th + handleWidth);
      hSE.setLocation(tw + handleWidth, th + handleWidth);
      System.out.println("**setHandleLocation* getBounds()=" + getBounds());
      System.out.println("**setHandleLocation* target.getSize()=" + target.getSize());
      // Lists the sheet's child components to standard output.
      Component[] cs = parent.getComponents();
      for (int i = 0; i < cs.length; i++) {
        System.out.println("  [" + i + "] " + cs[i]);
      }
    }

    // only the four corner handles respond to the mouse
    @Override
    public boolean contains(int x, int y) {
      return hNW.contains(x, y) || hNE.contains(x, y) || hSW.contains(x, y) || hSE.contains(x, y) ? true : false;
    }
    @Override
    public boolean contains(Point p) {
      return contains(p.x, p.y);
    }

    /**
     * Records the pressed point and which corner was grabbed.
     */
    public void mPressed(MouseEvent e) {
      System.out.println("mPressed > " + target.isStretchable());
      // Non-stretchable objects ignore the handle.
      if ( ! target.isStretchable() ) return;
      // The point is relative to the handle component.
      pPressed = e.getPoint();
      if ( hNW.contains(pPressed) ) {
        selected = hNW;
      } else if ( hNE.contains(pPressed) ) {
        selected = hNE;
      } else if ( hSW.contains(pPressed) ) {
        selected = hSW;
      } else if ( hSE.contains(pPressed) ) {
        selected = hSE;
      }
    }

    /**
     * Sends the final bounds and moves the handle around them.
     */
    public void mReleased(MouseEvent e) {
      if ( ! target.isStretchable() ) return;
      // The target was already resized locally while dragging; the command sends the new bounds.
      arrange(target.getOID(), target.getX(), target.getY(), target.getWidth(), target.getHeight());
      setHandleLocation(target);
    }

    /**
     * Moves the grabbed corner with the pointer, snaps, and applies the bounds locally when above
     * the minimum.
     */
    public void mDragged(MouseEvent e) {
      if ( ! target.isStretchable() ) return;
      Point pDragged = e.getPoint();
      // Current edges: x1 is the target's left, x2 its last pixel column.
      int x1 = getX() + hNW.x + handleWidth, y1 = getY() + hNW.y + handleWidth, x2 = getX() + hSE.x - 1, y2 = getY() + hSE.y - 1;
      // The new left or top edge keeps the pointer at its spot in the west or north handle.
      int X1 = pDragged.x + getX() + (handleWidth - pPressed.x) - selected.x;
      int Y1 = pDragged.y + getY() + (handleWidth - pPressed.y) - selected.y;
      // The new right or bottom edge likewise keeps the pointer at its spot in the east or south handle.
      int X2 = pDragged.x + getX() - (pPressed.x - selected.x) - 1;
      int Y2 = pDragged.y + getY() - (pPressed.y - selected.y) - 1;
      // Each corner changes the two edges that meet at it.
      if ( selected == hNW ) {
        x1 = X1; y1 = Y1;
      } else if ( selected == hNE ) {
        x2 = X2; y1 = Y1;
      } else if ( selected == hSW ) {
        x1 = X1; y2 = Y2;
      } else {
        x2 = X2; y2 = Y2;
      }

      // a link word snaps its size to the grid, other objects snap their edges
      if ( target instanceof FLWord ) {
        // Link words snap width and height; the corner is left as dragged.
        x2 = x1 + adjustGrid(x2 - x1);
        y2 = y1 + adjustGrid(y2 - y1);
      } else {
        // A target at (100,100,80,60) dragged by (25,7) from the south-east gives edges 100 and
        // 204, snapped to 200, so width 101 and height 61.
        x1 = adjustGrid(x1); x2 = adjustGrid(x2);
        y1 = adjustGrid(y1); y2 = adjustGrid(y2);
      }
      // Edges are inclusive, so width adds 1.
      int w = x2 - x1 + 1, h = y2 - y1 + 1;
      // Sizes below one grid step are ignored.
      if ( (w >= resizeMinimum.width) && (h >= resizeMinimum.height) ) {
        target.setBounds(x1, y1, w, h);
        // The edit box follows the resize.
        inputBox.setBounds(target.getBounds());
      }
    }
    
    /**
     * Draws the four squares outside the target's corners.
     */
    public void paintMe(Graphics g) {
      if ( target == null ) return;
      g.setColor(colorShadow);
      int x1 = target.getX();
      int y1 = target.getY();
      int x2 = x1 + target.getWidth() - 1;
      int y2 = y1 + target.getHeight() - 1;
      // Squares touch the corners from outside, at the last pixel row and column on the right and
      // bottom.
      g.fillRect(x1 - handleWidth, y1 - handleWidth, handleWidth, handleWidth);
      g.fillRect(x2, y1 - handleWidth, handleWidth, handleWidth);
      g.fillRect(x1 - handleWidth, y2, handleWidth, handleWidth);
      g.fillRect(x2, y2, handleWidth, handleWidth);
    }
  }
  
  /**
   * Prints this sheet's child components to standard output.
   */
  void printComponents() {
    System.out.println("printComponents()");
    int i = 0;
    for (Component c : sheet.getComponents()) {
      System.out.println("  [" + i++ + "] " + c.toString());
    }
  }

	
	/**
	 * 处理右键弹出菜单(种概念链接菜单)的hander
	 */
	class ExternalLinkPopupActionListener implements ActionListener{
		/**
		 * Handles popup items by their name, acting on pressedFObject.
		 */
		public void actionPerformed(ActionEvent e) {
			Object o=e.getSource();
			if (o==null || !(o instanceof JMenuItem))   return;
			String name = ((JMenuItem)o).getName();
			// Toggles between no highlight and strong highlight, dropping the shadow first.
			if (name.equals("highlight")){
				objShadows.remove(pressedFObject.getOID());
				// Sent by command, so the highlight appears on reflection.
				highlight(pressedFObject.getOID(),pressedFObject.getHighlight()==FOH_NonHighlighted?FOH_Strong:FOH_NonHighlighted);
			}else if (name.equals("linkToURL")){
				// Opens the dialog at the object's bounds in the client's desktop coordinates.
				client.showExLinkToURLDialog(SID,pressedFObject.getOID(),SwingUtilities.convertRectangle(FNodeSheet.this,pressedFObject.getBounds(),client.desktop));
			}else if (name.startsWith("openURL")){
				// The name holds the address after "openURL:".
				String url = name.substring("openURL:".length());
				// Anything other than an http or https address must name an existing file.
				if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://") && !KDUtil.isFileExist(url)){
					KDUtil.showConfirmOK(parent,I18N.getString("FNodeSheet.dstNotExist"));
					return;
				}
				// A path starting with "-" becomes absolute, so it no longer starts with "-".
				if (url.startsWith("-"))   url = new File(url).getAbsolutePath();
				if (url.length()>0){
					try{
						// On OS type 1 backslashes become forward slashes.
						if (ClientPanel.getOSType()==1)  url = url.replace('\\','/');
						// The browser path is split on whitespace into the command and its
						// arguments, and the address is added last.
						StringTokenizer st = new StringTokenizer(ClientPanel.getBrowserPath());
						String cmd[] = new String[st.countTokens()+1];
						for (int i=0; st.hasMoreTokens(); i++)   cmd[i] = st.nextToken();
						cmd[cmd.length-1] = url;
						// Runs the browser command; an IOException is printed and shown.
						Runtime.getRuntime().exec(cmd);
					}catch (IOException ioe){
						ioe.printStackTrace();
						KDUtil.showConfirmOK(parent, ioe.getMessage());
					}
				}
			}else if (name.equals("linkToSheet")){
				// Opens the dialog for linking the object to another map.
				client.showExLinkToMapDialog(SID,pressedFObject.getOID(),SwingUtilities.convertRectangle(FNodeSheet.this,pressedFObject.getBounds(),client.desktop));
			}else if (name.startsWith("openSheet")){
				// "openSheet:a:b" splits into a group ID in field 1 and a sheet ID in field 2.
				String ids[] = name.split(":");
				// Sheet info fetched from the client for the one sheet ID.
				String ssi[] = client.getSheets(new int[]{Integer.parseInt(ids[2])});
				SheetInfo si[] = new SheetInfo[]{new SheetInfo(ids[2]+PS+ssi[0])};
				// The group ID from the name is set on the sheet info.
				si[0].GID = Integer.parseInt(ids[1]);
				client.openSheets(si);
			}else if (name.startsWith("voteC")){
				// The name has the form "voteC<i>:<v>".
				int commaPos;
				commaPos = name.indexOf(":");
				// "voteC2:-1" gives category 2 and value -1.
				int categoryIndex = toInt(name.substring(5,commaPos));
				int v=toInt(name.substring(commaPos+1));
				vote(pressedFObject,categoryIndex,v);
			}else if (name.startsWith("arrangeEnable")){
				// Sets arranging to the state named at the end of the item name.
				arrangeEnable((FGroup)pressedFObject,name.endsWith("True"));
			}
		}
	}
	
	/**
	 * 对结点发起投票
	 * @param fo 要投票的fobject
	 * @param categoryID 投票的种类
	 * @param v 投票值
	 */
	private void vote(FObject fo,int categoryID,int v){
		// Sends category, the local UID and the value as three fields.
		addCommand(fo.getOID(),KDAction.Vote,categoryID+PS+UID+PS+v);
	}
	/**
	 * Sends the new arranging state as a true or false value.
	 */
	private void arrangeEnable(FGroup fg,boolean e){
		addCommand(fg.getOID(),KDAction.ArrangeEnable,KDAction.getBoolean(e));
	}

	/**
	 * Throws NumberFormatException for text that is not a whole number.
	 */
	public static int toInt(String i){
		return Integer.parseInt(i);
	}
	/**
	 * Decimal text of the number.
	 */
	public static String toString(int s){
		return Integer.toString(s);
	}

	/**
	 * 去掉字串末尾的句号用的
	 */
	public static String trimDot(String target){
		// Removes one trailing "." if present: "abc." gives "abc", "abc.." gives "abc.".
		return target.endsWith(".")?target.substring(0,target.length()-1):target;
	}
	/**
	 * 对一段文字编码表制符和回车用的
	 * 注意要修改下面的定义，以免和文字中的编码轧头
	 */
	public static char encodedTab = '·';
	/**
	 * Tab is written as the middle-dot character and newline as the pilcrow, so text survives the
	 * tab and newline separators.
	 */
	public static char decodedTab = '\t';
	public static char encodedCR = '¶';
	public static char decodedCR = '\n';

	/**
	 * 对一段文字编码表制符和回车用的
	 */
	public static String encodeTabAndCR(String target){
		// Newlines are replaced first, then tabs; a middle dot or pilcrow already in the text
		// decodes to a tab or newline.
		return new String(target.replace(decodedCR,encodedCR).replace(decodedTab,encodedTab));
	}

	/**
	 * 对一段文字解码表制符和回车用的
	 */
	public static String decodeTabAndCR(String target){
		// Reverses encodeTabAndCR.
		return new String(target.replace(encodedCR,decodedCR).replace(encodedTab,decodedTab));
	}
}
