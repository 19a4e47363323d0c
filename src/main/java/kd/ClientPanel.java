/*
 * Builds the collaborative client's window: a split pane with a thumbnail panel on the left and a
 * desktop of internal frames on the right, one frame per opened sheet. Settings come from
 * kbProperties. Sheets picked in a chooser are logged in to the server one by one. A background
 * CommandSender polls the server every mouseInterval ms, sending queued local commands and each
 * sheet's mouse status and applying the returned commands to sheets and thumbnails. It is paused
 * while openSheets runs. An optional ImageFileMonitor drops new image files onto the selected
 * sheet. All parts share the sheets and tnails tables, selectedSID and loggedinSheetNum.
 */
package kd;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

import org.apache.soap.rpc.Parameter;

public class ClientPanel extends ClientCore {

    /**
     * Holds every FNSFrame and, while commands are being applied, the InformProgress panel on the
     * palette layer.
     */
    JDesktopPane desktop = new JDesktopPane();

    /**
     * Keyed by the decimal string of the SID, never by an Integer, so every lookup must go through
     * Integer.toString as getSheet(int) does.
     */
    Hashtable sheets = new Hashtable();
    /**
     * Same string-SID keying as sheets; openSheets uses this table to decide whether a sheet is
     * new.
     */
    Hashtable tnails = new Hashtable();
    Vector clipBoard = new Vector();
    /**
     * -1 means no sheet is selected; ImageFileMonitor drops images only when this is 0 or more.
     */
    int selectedSID = -1;
    /**
     * Entries are "SID + PS + command"; CommandSender drains them with copyAndClear on each cycle.
     */
    StringDynamicArray localCommands = new StringDynamicArray(100);
    /**
     * While true, the next reflectCommands batch shows a wait cursor and a progress panel; it
     * starts true so the first batch does, and reflectCommands clears it.
     */
    boolean needToInformProcess = true;
    CommandSender cs;
    ImageFileMonitor ifm;
    UsersInfo usersInfo;
    /**
     * Incremented by loginSheet and decremented by logoutSheet; CommandSender polls the server
     * only while it is above zero.
     */
    int loggedinSheetNum = 0;

    /**
     * Sleep between CommandSender cycles in milliseconds; replaced by the mouseInterval property.
     */
    int mouseInterval = 500;
    int gridNumForMaxNodeWidth = 6;
    boolean otherMouseCursorVisible = true;
    boolean createJpegEnabled = false;
    boolean teacherMode = false;
    boolean initLWordVisible = true;
    /**
     * Static, so the value read by the latest getClientInfo applies to every instance.
     */
    public static boolean scrollArrowsGrouped = true;
    ExLinkToURLDialog exLinkToURLDialog;
    ExLinkToMapDialog exLinkToMapDialog;
    public static String browserPath = "";
    /**
     * Assigned only for Windows and Mac in getClientInfo, so on other systems it keeps its earlier
     * value, initially null.
     */
    public static String browserDefault;

    public static int voteMode = 0;
    public static String voteCaptions = I18N.getString("ClientPanel.defaultVoteCaption");

    /**
     * An empty value disables ImageFileMonitor; otherwise getClientInfo guarantees a trailing
     * slash.
     */
    public static String imageMonitorDir = "";


    /**
     * Each constructor passes its connection arguments to ClientCore and then runs the same init.
     */
    public ClientPanel(Container parent) {
	super(parent);
	init(parent);
    }
    public ClientPanel(Container parent, String url, String port) {
	super(parent, url, port);
	init(parent);
    }
    public ClientPanel(Container parent, String url, String port,
		       String proxyHost, String proxyPort) {
	super(parent, url, port, proxyHost, proxyPort);
	init(parent);
    }

    /**
     * The order matters here: initOSType must run before getClientInfo, which chooses
     * browserDefault by osType. getClientInfo must run before the imageMonitorDir check.
     * selectSheets runs while cs is still null, so openSheets skips its pause and resume calls.
     * The parent must be a KDS, or the cast to show the message fails.
     */
    private void init(Container parent) {

	initOSType();

	((KDS) parent).setMessage(I18N.getString("ClientPanel.loadingSheetChooser"));

	getClientInfo();
	
	setLayout(new BorderLayout());
	desktop.setBackground(Color.gray);
	
	JSplitPane spp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	spp.setDividerSize(8);
	add(spp);
	if (parent instanceof Frame) {
	    ((Frame) parent).setTitle(KDS.SystemName + " ["+getUser(Integer.toString(UID))+"]");
	}
	
	tNPanel = new TNailPanel(this, desktop);
	spp.setLeftComponent(tNPanel);
	spp.setRightComponent(desktop);

	// Rescales the thumbnails whenever the left pane changes size, for example when the divider is
	// dragged.
	tNPanel.addComponentListener(new ComponentAdapter() {
	    public void componentResized(ComponentEvent e) {
		tNPanel.setScale();
	    }
	});

	exLinkToMapDialog = new ExLinkToMapDialog(this);
	exLinkToURLDialog = new ExLinkToURLDialog(this);
	
	selectSheets();
	
	// Registered with the toolkit, so every mouse event in the application reaches
	// SetMouseEntered, not only events on this panel.
	getToolkit().
	    addAWTEventListener(new SetMouseEntered(), AWTEvent.MOUSE_EVENT_MASK);
	// The custom manager forwards the SID of each activated sheet frame to setFocusedSID.
	desktop.setDesktopManager(new KDDesktopManager());
	prepareCursor();

	if (!imageMonitorDir.equals("")) {
	    ifm = new ImageFileMonitor();
	    ifm.start();
	}

	// Started last; from here its loop reads sheets and calls reflectCommands on its own thread,
	// concurrently with the UI thread.
	cs = new CommandSender();
	cs.start();

	((KDS) parent).setMessage(I18N.getString("ClientPanel.loadingKBClient"));

    }

    private void setTNailsScale() {
	tNPanel.setScale();
    }

    int resizedCount = 0;

    /**
     * Each setting falls back to a default when absent. The booleans are true only for the exact
     * text "true", so "TRUE" or "yes" gives false. A non-numeric integer property throws
     * NumberFormatException. voteMode and voteCaptions use their current static values as
     * defaults.
     */
    void getClientInfo() {

	// Properties are loaded once and cached in kbProperties for later calls.
	if (kbProperties == null) kbProperties = getKBProperties();
	Properties props = kbProperties;

	mouseInterval = Integer.parseInt(props.getProperty("mouseInterval", "500"));
	System.out.println("mouseInterval="+mouseInterval);

	otherMouseCursorVisible = (props.getProperty("otherMouseCursorVisible",
						     "true").equals("true")) ? true : false;
	System.out.println("otherMouseCursorVisible="+otherMouseCursorVisible);

	createJpegEnabled = (props.getProperty("createJpegEnabled",
					       "false").equals("true")) ? true : false;
	System.out.println("createJpegEnabled="+createJpegEnabled);

	gridNumForMaxNodeWidth = Integer.parseInt(props.getProperty("gridNumForMaxNodeWidth",
								    "6"));
	System.out.println("gridNumForMaxNodeWidth="+gridNumForMaxNodeWidth);

	teacherMode = (props.getProperty("teacherMode",
					 "false").equals("true")) ? true : false;
	System.out.println("teacherMode="+teacherMode);

	initLWordVisible = (props.getProperty("initLWordVisible",
					      "true").equals("true")) ? true : false;
	System.out.println("initLWordVisible="+initLWordVisible);

	voteMode = Integer.parseInt(props.getProperty("voteMode", Integer.toString(voteMode)));
	System.out.println("voteMode="+voteMode);
	voteCaptions = props.getProperty("voteCaptions", voteCaptions);
	System.out.println("voteCaptions="+voteCaptions);

	imageMonitorDir = props.getProperty("imageMonitorDir", "");
	// The slash is needed because ImageFileMonitor builds paths by plain concatenation; for
	// example "C:/img" becomes "C:/img/".
	if (!imageMonitorDir.equals("")) {
	    if (!imageMonitorDir.endsWith("/")) imageMonitorDir += "/";
	}
	System.out.println("imageMonitorDir="+imageMonitorDir);

	scrollArrowsGrouped = (props.getProperty("scrollArrowsGrouped", "true").equals("true")) ? true : false;
	System.out.println("scrollArrowsGrouped="+scrollArrowsGrouped);

	if (osType == OS_WINDOWS) {
	    browserDefault = "\"c:/Program Files/Internet Explorer/iexplore.exe\"";
	} else if (osType == OS_MAC) {
	    browserDefault = "open /Applications/Safari.app";
	}
	// ブラウザのパスやコマンド(絶対パスである必要はない)
	browserPath = props.getProperty("browserPath",
					browserDefault);

    }

    public boolean isOtherMouseCursorVisible() { return otherMouseCursorVisible; }
    public boolean isCreateJpegEnabled() { return createJpegEnabled; }
    public boolean isTeacherMode() { return teacherMode; }
    public boolean isInitLWordVisible() { return initLWordVisible; }
    public boolean areScrollArrowsGrouped() { return scrollArrowsGrouped; }
    public static String getBrowserPath() { return browserPath; }
    public static String getBrowserDefault() { return browserDefault; }
    public static int getOSType() { return osType; }

    /**
     * Matches substrings of the lower-cased os.name in the order win, mac, linux. For example,
     * "Windows 10" contains "win" and gives OS_WINDOWS. Only the Windows branch widens
     * bannedChars.
     */
    private void initOSType() {
	String os = System.getProperty("os.name");
	String lcos = os.toLowerCase();
	System.out.println("getOSType()");
	System.out.println(" > os.name=["+os+"] ("+lcos+")");
	System.out.println("win: "+lcos.indexOf("win"));
	System.out.println("mac: "+lcos.indexOf("mac"));
	System.out.println("linux: "+lcos.indexOf("linux"));

	if (lcos.indexOf("win") > -1) {
	    osType = OS_WINDOWS;
	    bannedChars = "\\/:,;*?<>|\" ";
	}
	else if (lcos.indexOf("mac") > -1) {
	    osType = OS_MAC;
	}
	else if (lcos.indexOf("linux") > -1) {
	    osType = OS_LINUX;
	}
	else {
	    osType = OS_OTHERS;
	}
    }

    public static final int OS_WINDOWS = 1;
    public static final int OS_MAC = 2;
    public static final int OS_LINUX = 3;
    public static final int OS_OTHERS = 4;
    /**
     * Static and OS_OTHERS until initOSType runs.
     */
    public static int osType = OS_OTHERS;

    public static String bannedChars = ":/";


    /**
     * Returns null for a SID that is not open.
     */
    public FNodeSheet getSheet(String SID) {
        return (FNodeSheet) sheets.get(SID);
    }

    public FNodeSheet getSheet(int SID) {
        return (FNodeSheet) sheets.get(Integer.toString(SID));
    }

    TNail getTNail(String SID) {
        return (TNail) tnails.get(SID);
    }



    /**
     * The chooser gets the groups and the currently open sheets; a null selection opens nothing.
     */
    public void selectSheets() {
        SheetChooser sc = new SheetChooser(this, getGroups(0), sheets);
        sc.setVisible(true);
        SheetInfo[] selectedSheets = sc.getSelectedSheets();
        sc.dispose();
        if (selectedSheets != null) openSheets(selectedSheets);
    }

    /**
     * Pauses CommandSender so no poll runs while sheets and thumbnails are being added. When
     * several sheets are chosen or any is new, the next reflected batch shows progress. Each new
     * frame is cascaded by fnsGap: the first at (0,0), the next at (16,16), and so on. The offsets
     * are never reset between calls.
     */
    public void openSheets(SheetInfo[] selectedSheets) {

        StringDynamicArray s = new StringDynamicArray();

        if (cs != null) cs.setDoNext(false);

        for (int i = 0; i < selectedSheets.length; i++) {

            String SID = Integer.toString(selectedSheets[i].SID);
            // Tested before addSheetAndTnail, which would otherwise insert the thumbnail and make
            // every sheet look existing.
            boolean exists = (tnails.containsKey(SID));
            if (selectedSheets.length > 1 || (!exists)) {
                needToInformProcess = true;
            }

            addSheetAndTnail(selectedSheets[i]);
            if (!exists) {
                tNPanel.relocateTNails();

                FNodeSheet fns = (FNodeSheet) sheets.get(SID);
                fns.parent.setLocation(fnsX, fnsY);
                fnsX += fnsGap;
                fnsY += fnsGap;

                fns.setVisible(true);
            }
        }
        if (cs != null) cs.setDoNext(true);
    }

    /**
     * Cascade position for the next new sheet frame and its step in pixels.
     */
    int fnsX = 0, fnsY = 0, fnsGap = 16;

    /**
     * For a sheet not yet in sheets, it adds its thumbnail at index 0, logs in with authorship 1
     * and makes it the selected sheet. An already open sheet is only brought to the front.
     */
    void addSheetAndTnail(SheetInfo s) {

        if (getSheet(s.SID) == null) {
            String SID = Integer.toString(s.SID);

            TNail tn = new TNail(this, tNPanel, UID, s);
            tnails.put(SID, tn);
            tNPanel.addTNail(tn, 0);

            loginSheet(s, 1);


            setSelectedSID(s.SID);

        } else {
            toFrontFNSFrame(s.SID);
        }
    }


    /**
     * logoutSheet drops the sheet from sheets and tells the server; the thumbnail is removed here
     * afterwards.
     */
    public void removeSheetAndTNail(int SID) {
        logoutSheet(SID);
        tnails.remove(Integer.toString(SID));
        tNPanel.removeTNail(SID);
    }

    /**
     * Restores an iconified frame before raising and selecting it. Vetoes are ignored, so the
     * frame may stay iconified or unselected. An unknown SID does nothing.
     */
    public void toFrontFNSFrame(int SID) {
        FNodeSheet fns = (FNodeSheet) sheets.get(Integer.toString(SID));

        if (fns != null) {
            FNSFrame p = fns.parent;
            if (p.isIcon()) {
                try {
                    p.setIcon(false);
                } catch (PropertyVetoException e) {
                }
            }
            p.toFront();
            try {
                p.setSelected(true);
            } catch (PropertyVetoException e) {
            }
        }
    }

    /**
     * Acts only while the map-link dialog is shown. The log line calls getSheet(sid).getName(), so
     * sid must be an open sheet.
     */
    public void setFocusedSID(int sid) {
	if ((exLinkToMapDialog != null) && (exLinkToMapDialog.isVisible())) {
	    System.out.println("@@@ setFocusedSID = "+sid+" ["+getSheet(sid).getName()+"]");
	    exLinkToMapDialog.setSelectedMap(sid);
	}
    }


    /**
     * The selected SID is the sheet ImageFileMonitor drops images onto.
     */
    public void setSelectedSID(int sid) {
        selectedSID = sid;
System.out.println(">>>> setSelectedSID: "+selectedSID);
    }

    public int getSelectedSID() {
        return selectedSID;
    }

    /**
     * Stores the caller's Vector itself, so later changes by the caller are visible through
     * getClipBoard.
     */
    public void setClipBoard(Vector clipBoard) {
	this.clipBoard = clipBoard;
    }

    public Vector getClipBoard() {
	return clipBoard;
    }

    class KDDesktopManager extends DefaultDesktopManager {
	public void maximizeFrame(JInternalFrame f) {
	    super.maximizeFrame(f);
	}
	/**
	 * After normal activation, a sheet frame reports its SID so an open map-link dialog can follow
	 * the focused sheet.
	 */
	public void activateFrame(JInternalFrame f) {
	    super.activateFrame(f);
	    if (f instanceof FNSFrame) {
		setFocusedSID(((FNSFrame) f).sheet.SID);
	    }
	}
    }

    /**
     * The frame last found under the pointer, kept so setMouseEntered is toggled only when the
     * frame changes.
     */
    private FNSFrame prevMouseEntered = null;
    public static Cursor CursorWaitMoment, CursorDefault, CursorLink;
    public Cursor prevCursor;
    long timeStart;

    /**
     * On each enter or exit event, it converts the point to desktop coordinates and takes the
     * first FNSFrame in the desktop's child order whose bounds contain it. It clears the flag on
     * the previous frame and sets it on the new one. A null hit means the pointer is over no
     * sheet.
     */
    class SetMouseEntered implements AWTEventListener {
	public void eventDispatched(AWTEvent ae) {

	    // Split-pane dividers get a resize cursor back, since setCursorOfComponents puts the
	    // custom default cursor on every component.
	    if (ae.getSource() instanceof BasicSplitPaneDivider) {
		((Component) ae.getSource()).
		    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
	    }
	    int eid = ae.getID();
	    if (eid == MouseEvent.MOUSE_ENTERED ||
		eid == MouseEvent.MOUSE_EXITED) {
		
		Component[] c = desktop.getComponents();
		FNSFrame hit = null;

		Point mp = SwingUtilities.
		    convertPoint((Component) ae.getSource(),
				 ((MouseEvent) ae).getPoint(),
				 desktop);
		for (int i = 0; i < c.length; i++) {
		    if (c[i] instanceof FNSFrame) {
			FNSFrame examined =
			    (FNSFrame) c[i];
			if (examined.getBounds().contains(mp)) {
			    hit = examined;
			    break;
			}
		    }
		}
		if (hit != prevMouseEntered) {
		    if (prevMouseEntered != null) prevMouseEntered.setMouseEntered(false);
		    if (hit != null) hit.setMouseEntered(true);
		}
		prevMouseEntered = hit;
	    }
	}
    }

/////////////// Cursors

    void prepareCursor() {
	// The wait cursor's hot spot is (15,15); the default and link cursors use the image's
	// top-left. The default cursor is then applied to the whole tree.
	CursorWaitMoment = createCursor("image/cursorWait.gif", 15, 15, "wait");
	CursorDefault = createCursor("image/cursorDefault.gif", 0, 0, "default");
	CursorLink = createCursor("image/cursorLink.gif", 0, 0, "link");


	setCursorOfComponents(this, CursorDefault);
    }

    Cursor createCursor(String gif, int hotSpotX, int hotSpotY, String name) {
	return Toolkit.getDefaultToolkit().
	    createCustomCursor((new ImageIcon(getClass().getResource(gif))).getImage(),
			       new Point(hotSpotX, hotSpotY), name);
    }

    /**
     * Recurses through every child that is a Container, which covers each Swing component, so the
     * whole subtree gets the cursor.
     */
    public void setCursorOfComponents(Container c, Cursor cursor) {
	c.setCursor(cursor);
	Component[] cs = c.getComponents();
	for (int i = 0; i < cs.length; i++) {
	    cs[i].setCursor(cursor);
	    if (cs[i] instanceof Container) {
		setCursorOfComponents((Container) cs[i], cursor);
	    }
	}
    }


    /**
     * Switches repainting for all sheets and thumbnails together; reflectCommands turns it off
     * during a progress batch and back on afterwards.
     */
    void setRepaintable(boolean r) {
	Enumeration en = sheets.elements();
	while (en.hasMoreElements()) {
	    ((FNodeSheet) en.nextElement()).setRepaintable(r);
	}
	en = tnails.elements();
	while (en.hasMoreElements()) {
	    ((TNail) en.nextElement()).setRepaintable(r);
	}
    }



    /**
     * Does nothing when UID is -1. Both threads are told to stop first, and they exit at their
     * next loop check; then every sheet is logged out before the core logout.
     */
    void logout() {
	if (UID != -1) {

	    if (cs != null) cs.setAlive(false);
	    if (ifm != null) ifm.setAlive(false);

	    logoutSheets();
	    super.logout();
	}
    }

    /**
     * The sheet is added to sheets before the server call, so the sender can already see it. The
     * counter rises only after the call returns, and CommandSender starts polling once the count
     * is above zero.
     */
    public void loginSheet(SheetInfo s, int authorship) {

	String groupName = getGroup(Integer.toString(s.GID)).name;
System.out.println("CP.loginSheet() SID="+s.SID);

        FNodeSheet fns = new FNodeSheet(UID, s.SID, s.width, s.height,
            			        s.gridWidth, KDUtil.getPreferredFontSize(s.fontSize), this);
	fns.setName(getGroup(Integer.toString(s.GID)).name,
		    s.name);
	fns.setParentGID(s.GID);
        FNSFrame fnsf = new FNSFrame(this, desktop, fns);
	desktop.add(fnsf, JLayeredPane.DEFAULT_LAYER);
	fnsf.toFront();
	fnsf.setSheetSize();
        // Uses the string key form so getSheet and getTNail find it.
        sheets.put(Integer.toString(fns.SID), fns);
	Parameter[] params = {
	    new Parameter("UID", int.class, new Integer(UID), null),
	    new Parameter("SID", int.class, new Integer(fns.SID), null),
	    new Parameter("authorship", int.class, new Integer(authorship), null),
	};
        callServerMethod("loginSheet", params);
	loggedinSheetNum++;
    }

    /**
     * Removes the sheet locally before telling the server. When the count returns to zero,
     * CommandSender stops polling.
     */
    public void logoutSheet(int SID) {
	sheets.remove(Integer.toString(SID));
	Parameter[] params = {
	    new Parameter("UID", int.class, new Integer(UID), null),
	    new Parameter("SID", int.class, new Integer(SID), null),
	};
        callServerMethod("logoutSheet", params);
	loggedinSheetNum--;

	System.out.println("@@@@@@ logoutSheet SID = "+SID);
    }

    public void logoutSheets() {
	Enumeration en = sheets.elements();
	while (en.hasMoreElements()) {
	    logoutSheet(((FNodeSheet) en.nextElement()).SID);
	}
    }

            public void setUsersInfo(UsersInfo ui) {
		usersInfo = ui;
	    }

            public UsersInfo getUsersInfo() {
		return usersInfo;
	    }

            /**
             * Moves the thumbnail's view marker; a SID without a thumbnail is ignored.
             */
            public void setSheetPoint(int SID, int x, int y) {
		TNail tn = getTNail(Integer.toString(SID));
		if (tn != null) tn.setViewPoint(x, y);
	    }
            public void setSheetSize(int SID, int w, int h) {
		TNail tn = getTNail(Integer.toString(SID));
		if (tn != null) tn.setViewSize(w, h);
	    }

    /**
     * Assumes the sheet is open; an unknown SID makes fns null.
     */
    public void dragSheet(int SID, int x, int y) {
	FNodeSheet fns = getSheet(Integer.toString(SID));
	fns.parent.dragSheet(x, y);
    }


    /**
     * The dialog goes at the pressed node's bottom-right corner. It flips to the left or above
     * when it would overflow the desktop, then is clamped to 0. For example, with a desktop 800
     * wide, a dialog 200 wide and a node at x=700, width 50: 750 > 600, so x = 700 - 200 = 500.
     */
    public void showExLinkToURLDialog(int sid, String oid, Rectangle pressedFNode) {

	int dw =  exLinkToURLDialog.getWidth();
	int dh =  exLinkToURLDialog.getHeight();

	int x = pressedFNode.x + pressedFNode.width;
	int y = pressedFNode.y + pressedFNode.height;
	if (x > desktop.getWidth() - dw) x = pressedFNode.x - dw;
	if (y > desktop.getHeight() - dh) y = pressedFNode.y - dh;
	if (x < 0) x = 0;
	if (y < 0) y = 0;

	exLinkToURLDialog.show(sid, oid, x, y);
    }

    /**
     * Uses the same placement rules as showExLinkToURLDialog, for the map-link dialog.
     */
    public void showExLinkToMapDialog(int sid, String oid, Rectangle pressedFNode) {

	int dw =  exLinkToMapDialog.getWidth();
	int dh =  exLinkToMapDialog.getHeight();

	int x = pressedFNode.x + pressedFNode.width;
	int y = pressedFNode.y + pressedFNode.height;
	if (x > desktop.getWidth() - dw) x = pressedFNode.x - dw;
	if (y > desktop.getHeight() - dh) y = pressedFNode.y - dh;
	if (x < 0) x = 0;
	if (y < 0) y = 0;

	exLinkToMapDialog.show(sid, oid, x, y);
    }

    public void addCommand(int SID, String command) {
	localCommands.add(SID + PS + command);
    }

    /**
     * These fields are reflectCommands' loop variables; it runs on the CommandSender thread.
     */
    InformProgress ip = null;
    int i;
    String[] p;
    String[] p2;
    FNodeSheet fns;
    TNail tn;

    /**
     * Each command is "SID PS CID PS body". The SID picks the sheet and the thumbnail, the CID is
     * skipped, and the body goes to both. A missing sheet or thumbnail is simply not updated. A
     * null batch is logged and ignored.
     */
    public void reflectCommands(String[] commands) {
	if (commands == null) {
	    System.out.println("ClientPanel.reflectCommands() commands == null  ("
			       + KDUtil.getTimeString() + ")");
	    return;
	}
	boolean waitMoment = false;
	if (needToInformProcess) {
	    // show progress while the sheets are being rebuilt
	    waitMoment = true;
	    setCursorOfComponents(this, CursorWaitMoment);
	    setRepaintable(false);
	    timeStart = KDUtil.getTime();
	    // The progress maximum is length - 1 because setValue receives the zero-based index; a
	    // batch of 5 ends at value 4.
	    ip = new InformProgress(commands.length - 1);
	    desktop.add(ip, JLayeredPane.PALETTE_LAYER);
	    ip.center(getBounds());
	    ip.setVisible(true);
	}
	for (i = 0; i < commands.length; i++) {
	    // command layout: SID, CID, body
	    p = KDUtil.getFirstToken(commands[i]);
	    p2 = KDUtil.getFirstToken(p[1]);
	    fns = getSheet(p[0]);
	    if (fns != null) fns.reflectCommand(p2[1]);
	    tn = getTNail(p[0]);
	    if (tn != null) tn.reflectCommand(p2[1]);
	    if (ip != null) ip.setValue(i);
	}
	// Repainting comes back and the flag is cleared, so later batches are applied without the
	// progress panel.
	if (waitMoment) {
	    setRepaintable(true);
	    needToInformProcess = false;
	    ip.setVisible(false);
	    ip.dispose();
	}
	repaint();
	if (waitMoment) {
	    setCursorOfComponents(this, CursorDefault);
	}
    }


    // ****************************************************************
    // MouseStatus stuff (MouseStatus, MouseStatusあれこれ)
    // ****************************************************************

    class CommandSender extends Thread {

        private Enumeration en;
        private FNodeSheet fns;
        private Parameter[] params;
        private StringBuffer sb;
        private StringDynamicArray toBeSent;
        private String[] commands;
        private int i;
        /**
         * volatile so a setAlive call from another thread is seen by the loop.
         */
        private volatile boolean alive = true;
	private volatile boolean doNext = true;

	public CommandSender() {
	}

        public void setAlive(boolean alive) {
            this.alive = alive;
        }
	public void setDoNext(boolean doNext) {
            this.doNext = doNext;
        }

        /**
         * Each cycle sleeps, advances the blink counter and, if a sheet is logged in and the loop
         * is not paused, sends and receives commands. A null reply makes it query getCommands per
         * sheet, log the results and skip the rest of the cycle. Otherwise the reply is applied
         * and checked for missing command IDs.
         */
        public void run() {
         while (alive) {
	     try {
		Thread.sleep(mouseInterval);
	    } catch (InterruptedException e) { }

	    // Runs even while paused and cycles through 0 to 11.
	    highlightBlinkCount = ++highlightBlinkCount % 12;

	    if (loggedinSheetNum > 0 && doNext) {

            // Takes the queued commands and empties the queue, so commands added later go out in
            // the next cycle.
            toBeSent = localCommands.copyAndClear();

            en = sheets.elements();
            while (en.hasMoreElements()) {
                fns = (FNodeSheet) en.nextElement();

                String mouseStatus = fns.getMouseStatus();
                if (mouseStatus != null) {
                    sb = new StringBuffer();
                    sb.append(fns.getSID());
                    sb.append(PS);
                    // "." fills the command-ID slot, giving mouse status the same "SID PS id PS
                    // action PS data" shape as other commands.
                    sb.append(".");
                    sb.append(PS);
                    sb.append(KDAction.MouseStatus);
                    sb.append(PS);
                    sb.append(mouseStatus);
                    toBeSent.add(sb.toString());
		    fns.setPrevMousePosition();
                }
            }
	    if (toBeSent.size() > 0) {
		System.out.println("\n[toBeSent]　"+KDUtil.getTimeString());
		for (int i=0;i<toBeSent.size();i++) {
		    System.out.println("  ["+i+"] "+toBeSent.get(i));
		}
	    }

            params = new Parameter[] {
                new Parameter("UID", int.class, new Integer(UID), null),
                new Parameter("executedCommands", String[].class,
                              toBeSent.getArray(), null),
            };
            commands = (String[])
                callServerMethod("getCommands", params);
	    if (commands == null) {
		System.out.println("### Null > " + KDUtil.getTimeString());
		Enumeration en = sheets.elements();
		while (en.hasMoreElements()) {
		    FNodeSheet fns = (FNodeSheet) en.nextElement();
		    Parameter[] params = {
			new Parameter("UID", int.class, new Integer(UID), null),
			new Parameter("SID", int.class, new Integer(fns.SID), null),
		    };
		    Object obj = callServerMethod("getCommands", params);
		    if (obj != null) System.out.println(" -> " + (String) obj);
		}
		continue;
	    }

            // Reflects the commands of all the other clients.
            reflectCommands(commands);


	    // checkCID returns the step from the sheet's last command ID. A step above 1 means IDs
	    // were skipped, and those are reported. For example, CID=10 with diff=3 lists ii=8 and 9,
	    // giving "E1 SID=.., UID=.., CID=8,9,".
	    if (commands.length > 0) {
		System.out.println("\n[toBeReflected] " + KDUtil.getTimeString());
		for (i = 0; i < commands.length; i++) {
		    String[] IDs = KDUtil.getFirstAndSecondToken(commands[i]);
		    int SID = Integer.parseInt(IDs[0]);
		    int CID = Integer.parseInt(IDs[1]);
		    System.out.println("  SID=" + SID + ", CID=" + CID + " : " + commands[i]);
		    // 中間のコマンドが来ていないとき、報告
		    FNodeSheet fns = getSheet(SID);
		    if (fns != null) {
			int diff = fns.checkCID(CID);
			if (diff > 1) {
			    String error = "E1 SID=" + SID + ", UID=" + UID + ", CID=";
			    for (int ii = CID - diff + 1; ii < CID; ii++) {
				error += (ii + ",");
			    }
			    Parameter[] params = {
				new Parameter("error", String.class, error, null),
			    };
			    callServerMethod("postError", params);
			    System.out.println("XXXXXX" + error);
			}
		    }
		}
	    }


	    } // if doNext
        }
    }

    }

    public int highlightBlinkCount = 0;

    /**
     * Every 3 seconds it scans imageDir for image files. A file is new when
     * "name_length_lastModified" is not yet recorded, so a changed file counts again. Keys are
     * appended to sentFiles.lst in that directory, so a restart does not resend them.
     */
    class ImageFileMonitor extends Thread {

	private boolean alive = true;
	private boolean isNowProcessing = false;
        private Hashtable sentFiles = new Hashtable();
	/**
	 * The directory is copied when the monitor is constructed; later changes to imageMonitorDir do
	 * not affect it.
	 */
	private String imageDir = imageMonitorDir;
	private String sentFilesList = null;

        public void setAlive(boolean alive) {
            this.alive = alive;
        }

        /**
         * Loads the list before the thread starts. If the list file cannot be created, alive is
         * cleared and the thread is never started.
         */
        public void start() {
	    sentFilesList = imageDir + "sentFiles.lst";
	    File filesList = new File(sentFilesList);
	    if (!filesList.exists()) {
		try {
		    filesList.createNewFile();
		} catch(IOException e) {
		    System.out.println("ImageFileMonitor >> imageDir\u3092\u4f5c\u6210\u3067\u304d\u306a\u3044\u305f\u3081\u3001\u30e2\u30cb\u30bf\u3057\u307e\u305b\u3093\u3002");
		    alive = false;
		    return;
		}
	    }

            FileReader fr = null;
            BufferedReader br = null;
            try {

                fr = new FileReader(sentFilesList);
                br = new BufferedReader(fr);
                String line;

                // Each line is a key written by run, stored as both key and value.
                while ((line = br.readLine()) != null) {
		    System.out.println(line);
                    sentFiles.put(line, line);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) br.close();
                    if (fr != null) fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.start();
	}

	public void run() {
	    while (alive) {
		try {
		 sleep(3000L);
		} catch (InterruptedException e) { }
		if (isNowProcessing) continue;
		File dir = new File(imageDir);
		String files[] = dir.list();
		String key;
		for (int i=0;i<files.length;i++) {
		    if (KDUtil.isImage(files[i])) {
			File file = new File(imageDir+files[i]);
			// For example, "a.png" of 1024 bytes becomes "a.png_1024_" followed by its
			// modification time in milliseconds.
			key = files[i]+"_"+file.length()+"_"+file.lastModified();
			// The key is recorded before the drop, so a file is handled once even if no sheet
			// takes it.
			if (sentFiles.get(key) == null) {
			    // 送信準備中
			    isNowProcessing = true;

			    // 担当ファイルリスト(ハッシュ)にファイルを追加
			    sentFiles.put(key, key);
			    // 担当ファイル名一覧に追加

			    try (FileWriter fileWr =
				    new FileWriter(sentFilesList, true)) {
				// Append mode, so the list keeps every key from earlier runs.
				fileWr.write(key + KDUtil.CR);
			    } catch(Exception e) {
				e.printStackTrace();
			    }

			    // drop the file onto the selected sheet
			    System.out.println("ImageFileMonitor");
			    System.out.println("Detect File: "+key);
			    System.out.println("   >> Sent -> ["+getSelectedSID()+"]");

			    // The image goes to the selected sheet at (0,0), only when that sheet is open and
			    // visible; otherwise the file is skipped but still counted as sent.
			    if (getSelectedSID() >= 0) {
				FNodeSheet fns = getSheet(getSelectedSID());
				if (fns != null && fns.isVisible()) {
				    fns.dropImageFile(file.getAbsolutePath(),
						      new Point(0,0));
				}
			    }

			    // 送信準備完了
			    isNowProcessing = false;

			}
		    }
		}
	    }
	}

    }


}
