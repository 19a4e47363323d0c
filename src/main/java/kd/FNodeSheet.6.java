package kd;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import kd.balloonhelp.BHPanel;

/**
 * Sheet panel holding nodes, groups and links. Objects are keyed by OID strings in the tables
 * below, and mouse handling is shared through the press/drag fields.
 */
public class FNodeSheet extends BHPanel {
    FNodeSheet sheet;
    ClientPanel client;
    FNSFrame parent;
    int UID = -1;

    /**
     * Work modes: in edit mode releases select and move objects; in link mode two successive
     * releases pick the ends of a new link.
     */
    public static int WM_Edit = 1;
    public static int WM_Link = 2;
    int workMode = WM_Edit;

    FLink selectedFLink = null;

    public int xPressedOnSheet;
    public int yPressedOnSheet;
    public int xDraggingOnSheet;
    public int yDraggingOnSheet;

    /**
     * Objects being dragged, keyed by OID. A left press adds the pressed object, and each branch
     * of fMReleased removes or clears it again.
     */
    Hashtable<String, FObject> objShadows = new Hashtable<String, FObject>();
    Hashtable<String, FObject> objSelecteds = new Hashtable<String, FObject>();
    FObject linkSrc = null;
    FObject pressedFObject = null;

    ResizeHandle rHandle = null;

    public int initGridWidth = 20;
    public int voteWidth;
    private String [] voteCaptions;
    public int voteCategoryNum;

    /**
     * Last pointer position on the sheet, updated by both moves and edit-mode drags.
     */
    private int mx = 0;
    private int my = 0;

    JPopupMenu popupExternalLink = new JPopupMenu();
    ExternalLinkPopupActionListener popupExternalLinkListner = new ExternalLinkPopupActionListener();

    private boolean rightButtonDown = false;

    public static Color colorGroupBack = new Color(192, 192, 192);

    public static String FOT_FNode = "n";
    public static String FOT_FGroup = "g";
    /**
     * GID of an object that belongs to no group. Only objects with this GID are moved directly;
     * grouped ones follow their group.
     */
    public static String GID_nonGrouped = "-1";

    public static int FNT_Label = 0;
    public static int FNT_Image = 1;

    /**
     * Set once the popup is shown. The next release only clears it and unselects, and drags are
     * ignored while it is set.
     */
    private boolean popupExternalLinkVisible = false;

    /**
     * Base class for everything on the sheet. Its mouse handlers drive selection, moving, linking
     * and the context menu for the owning sheet.
     */
    class FObject extends JTextArea {
        FObject me;
        public int UID;
        Vector<String[]> exLinkSheet = new Vector<String[]>();
        Vector<String[]> exLinkURL = new Vector<String[]>();
        Hashtable<String, Hashtable> votes = new Hashtable<String, Hashtable>();
        Rectangle rectVote = null;

        private int voteX;
        private int voteY;

        /**
         * Records the press point and resets the drag point to it. Only a left press registers a
         * shadow, so right-click menus never start a drag.
         */
        public void fMPressed(MouseEvent e) {
            if (isNotEditable()) {
                return;
            }
            FNodeSheet.this.xPressedOnSheet = e.getX();
            FNodeSheet.this.yPressedOnSheet = e.getY();
            FNodeSheet.this.xDraggingOnSheet = FNodeSheet.this.xPressedOnSheet;
            FNodeSheet.this.yDraggingOnSheet = FNodeSheet.this.yPressedOnSheet;

            if (!FNodeSheet.this.isRightButtonDown(e)) {
                FNodeSheet.this.objShadows.put(getOID(), this.me);
            }
            FNodeSheet.this.popupExternalLinkVisible = false;
        }

        /**
         * Decides on release from the button, popup state, work mode and press-to-release offset.
         */
        public void fMReleased(MouseEvent e) {
            if (isNotEditable()) {
                return;
            }
            int xReleasedOnSheet = e.getX();
            int yReleasedOnSheet = e.getY();

            // Offset of the whole gesture, e.g. pressed at (30,40) and released at (75,40) gives
            // vx=45, vy=0.
            int vx = xReleasedOnSheet - FNodeSheet.this.xPressedOnSheet;
            int vy = yReleasedOnSheet - FNodeSheet.this.yPressedOnSheet;
            // The release point becomes the new press point, so a later gesture measures its
            // offset from here.
            FNodeSheet.this.xPressedOnSheet = xReleasedOnSheet;
            FNodeSheet.this.yPressedOnSheet = yReleasedOnSheet;
            FNodeSheet.this.xDraggingOnSheet = xReleasedOnSheet;
            FNodeSheet.this.yDraggingOnSheet = yReleasedOnSheet;

            // Only linkable selections count towards the right-click and group-move rules below.
            Hashtable<String, FObject> objLinkableSelecteds = new Hashtable<String, FObject>();
            Enumeration ols = FNodeSheet.this.objSelecteds.elements();
            while (ols.hasMoreElements()) {
                FObject fol = (FObject) ols.nextElement();
                if (fol.isLinkable()) {
                    objLinkableSelecteds.put(fol.getOID(), fol);
                }
            }

            int selectedLinkableObjCount = objLinkableSelecteds.size();
            String OID = getOID();

            if (FNodeSheet.this.isRightButtonDown(e)) {
                System.out.println(">>> isRightButtonDown");
                // The context menu acts on a single object, so several linkable selections are
                // refused.
                if (selectedLinkableObjCount > 1) {
                    KDUtil.showConfirmOK(FNodeSheet.this.parent, I18N.getString("FNodeSheet.selectOnlyOne"));
                    return;
                }
                if ((FNodeSheet.this.workMode == FNodeSheet.WM_Link) || (!isLinkable())) {
                    FNodeSheet.this.objShadows.clear();
                    return;
                }
                // If a right-drag ends on empty sheet, selection is dropped and no menu appears.
                // If it ends on another object, that object becomes the menu target.
                if (FNodeSheet.this.isMouseMoved(vx, vy)) {
                    FObject nowPressedFObject = FNodeSheet.this.hit(xReleasedOnSheet, yReleasedOnSheet);
                    if (nowPressedFObject == null) {
                        FNodeSheet.this.unselectObjSelecteds();
                        return;
                    }
                    if (nowPressedFObject != FNodeSheet.this.pressedFObject) {
                        FNodeSheet.this.unselectObjSelecteds();
                        FNodeSheet.this.objShadows.clear();
                        FNodeSheet.this.pressedFObject = nowPressedFObject;
                    }
                }
                displayPopupMenu(e);
            } else if (FNodeSheet.this.popupExternalLinkVisible) {
                FNodeSheet.this.popupExternalLinkVisible = false;
                FNodeSheet.this.unselectObjSelecteds();
            } else if (FNodeSheet.this.workMode == FNodeSheet.WM_Link) {
                // The first release picks the link source and selects it. A release on any other
                // object starts LinkNodes in its own thread. A second release on the source does
                // nothing.
                if (FNodeSheet.this.linkSrc == null) {
                    FNodeSheet.this.linkSrc = this;
                    FNodeSheet.this.linkSrc.setInfo(1);
                    FNodeSheet.this.sheet.select(OID, true);
                } else if (FNodeSheet.this.linkSrc != this) {
                    FNodeSheet.this.objShadows.remove(OID);
                    FNodeSheet.LinkNodes linkNodes = new FNodeSheet.LinkNodes(this);
                    linkNodes.start();
                }
            } else if (FNodeSheet.this.workMode == FNodeSheet.WM_Edit) {
                if (!FNodeSheet.this.isMouseMoved(vx, vy)) {
                    // Only single clicks select; other click counts return early.
                    if (e.getClickCount() != 1) {
                        return;
                    }
                    // Shift keeps the current selection so objects can be added to it.
                    if ((FNodeSheet.this.objSelecteds.size() > 0) && (!e.isShiftDown())) {
                        FNodeSheet.this.unselectObjSelecteds();
                    }
                    FNodeSheet.this.sheet.select(OID, true);
                    FNodeSheet.this.rHandle.setHandleLocation(this);
                    // A link word resolves to its parent link, so either one selects the same
                    // link.
                    if ((this.me instanceof FNodeSheet.FLink) || (this.me instanceof FNodeSheet.FLWord)) {
                        boolean isInstanceOfFLink = this.me instanceof FNodeSheet.FLink;
                        FNodeSheet.this.selectedFLink = (isInstanceOfFLink ? (FNodeSheet.FLink) this.me : ((FNodeSheet.FLWord) this.me).parentLink);
                        ((FNodeSheet) FNodeSheet.this.sheet).parent.setLWordVisibleState(true, FNodeSheet.this.selectedFLink);
                    }
                } else if (getGID().equals(GID_nonGrouped)) {
                    // The new position is snapped to the grid from the current location plus the
                    // gesture offset.
                    int x = FNodeSheet.this.adjustGrid(getX() + vx);
                    int y = FNodeSheet.this.adjustGrid(getY() + vy);
                    if (selectedLinkableObjCount == 0) {
                        FNodeSheet.this.sheet.move(OID, x, y);
                        FNodeSheet.this.objShadows.remove(getOID());
                    } else if (selectedLinkableObjCount >= 1) {
                        FNodeSheet.this.sheet.move(OID, x, y);
                        Enumeration en = FNodeSheet.this.objSelecteds.elements();
                        while (en.hasMoreElements()) {
                            FObject fo = (FObject) en.nextElement();
                            if ((fo.getGID().equals(GID_nonGrouped)) && (!fo.getOID().equals(OID))) {
                                FNodeSheet.this.sheet.move(fo.getOID(), FNodeSheet.this.adjustGrid(fo.getX() + vx), FNodeSheet.this.adjustGrid(fo.getY() + vy));
                            }
                        }
                        return;
                    }
                } else {
                    // Grouped objects are not moved on their own; only the shadow is dropped.
                    FNodeSheet.this.objShadows.remove(OID);
                }
            }
        }

        /**
         * Rebuilds the context menu from scratch each time; removeAll stops items piling up from
         * earlier popups.
         */
        public void displayPopupMenu(MouseEvent e) {
            FNodeSheet.this.popupExternalLink.removeAll();
            if ((ClientPanel.voteMode >= 0) && (FNodeSheet.this.pressedFObject.isVoteBoxPressed(e.getX(), e.getY()))) {
                // Vote boxes start at the right edge of the pressed object plus the rectVote
                // offset. Each category with votes takes one square of voteWidth. Empty categories
                // take no slot, so later boxes shift left.
                int voteX = this.rectVote.x + FNodeSheet.this.pressedFObject.getX() + FNodeSheet.this.pressedFObject.getWidth();
                int voteY = this.rectVote.y + FNodeSheet.this.pressedFObject.getY();
                for (int i = 0; i < FNodeSheet.this.voteCategoryNum; i++) {
                    // Votes are stored per category under the key "0", "1", and so on. Each value
                    // is a voter UID as a string.
                    Hashtable v = (Hashtable) FNodeSheet.this.pressedFObject.votes.get(new StringBuilder().append("").append(i).toString());
                    if (v.size() > 0) {
                        if (new Rectangle(voteX, voteY, FNodeSheet.this.voteWidth, FNodeSheet.this.voteWidth).contains(e.getX(), e.getY())) {
                            FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, "", FNodeSheet.this.voteCaptions[i]);
                            for (Object val : v.values()) {
                                // Command "vote-<category>-<uid>". The caption is the voter's
                                // owner name.
                                FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, "vote-" + i + "-" + val, FNodeSheet.this.client.getOwnerName(Integer.parseInt((String) val)));
                            }

                        }

                        voteX += FNodeSheet.this.voteWidth;
                    }
                }

            } else if (!(FNodeSheet.this.sheet instanceof ReplayFNSheet)) {
                System.out.println(">>> popup vote");
                FNodeSheet.this.sheet.select(FNodeSheet.this.pressedFObject.getOID(), true);
                if (FNodeSheet.this.workMode == FNodeSheet.WM_Edit) {
                    FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, "highlight", FNodeSheet.this.pressedFObject.isHighlighted() ? I18N.getString("FNodeSheet.unhighlight") : I18N.getString("FNodeSheet.highlight"));
                    FNodeSheet.this.popupExternalLink.addSeparator();
                }
                if (ClientPanel.voteMode >= 0) {
                    // bit i of voted is set when this user has voted in category i
                    int voted = FNodeSheet.this.pressedFObject.getVotedByUID(FNodeSheet.this.client.UID);
                    // The mask doubles per category, e.g. category 2 tests bit value 4.
                    int bit = 1;
                    for (int i = 0; i < FNodeSheet.this.voteCategoryNum; i++) {
                        boolean vv = (voted & bit) > 0;
                        String vc = FNodeSheet.this.voteCaptions[i];
                        // Word order differs by locale: with order 2 the withdraw text follows the
                        // caption, otherwise it precedes it.
                        if (I18N.order == 2) {
                            vc = new StringBuilder().append(vc).append(vv ? I18N.getString("FNodeSheet.withdrawVote") : "").toString();
                        } else {
                            vc = new StringBuilder().append(vv ? I18N.getString("FNodeSheet.withdrawVote") : "").append(vc).toString();
                        }
                        // Command "voteC<i>:1" casts a vote and "voteC<i>:-1" withdraws it.
                        FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, new StringBuilder().append("voteC").append(i).append(":").append(vv ? "-1" : "1").toString(), vc);

                        bit <<= 1;
                    }
                    FNodeSheet.this.popupExternalLink.addSeparator();

                }

                FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, "linkToSheet", I18N.getString("FNodeSheet.linkToSheet"));

                FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, "linkToURL", I18N.getString("FNodeSheet.linkToURL"));
                if (this.exLinkSheet.size() > 0) {
                    FNodeSheet.this.popupExternalLink.addSeparator();
                    for (String[] dst : this.exLinkSheet) {
                        String c = dst[1];
                        if (I18N.order == 2) {
                            c = new StringBuilder().append(I18N.getString("FNodeSheet.openDstSheet")).append(" [").append(c).append("] ").append(I18N.getString("FNodeSheet.openDst")).toString();
                        } else {
                            c = new StringBuilder().append(I18N.getString("FNodeSheet.openDstSheet")).append(" [").append(c).append("] ").toString();
                        }
                        FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, new StringBuilder().append("openSheet:").append(dst[0].substring("sheet://".length())).toString(), c);
                    }
                }

                if (this.exLinkURL.size() > 0) {
                    FNodeSheet.this.popupExternalLink.addSeparator();
                    for (String[] dst : this.exLinkURL) {
                        String url = dst[0].substring("url://".length());
                        // An empty note leaves only the URL in the caption; otherwise the result
                        // is "note : url".
                        String note = dst[1].length() == 0 ? "" : new StringBuilder().append(dst[1]).append(" : ").toString();
                        String c = new StringBuilder().append(note).append(url).toString();
                        if (I18N.order == 2) {
                            c = new StringBuilder().append(I18N.getString("FNodeSheet.openDstURL")).append(" [").append(c).append("] ").append(I18N.getString("FNodeSheet.openDst")).toString();
                        } else {
                            c = new StringBuilder().append(I18N.getString("FNodeSheet.openDstURL")).append(" [").append(c).append("] ").toString();
                        }
                        FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, new StringBuilder().append("openURL:").append(url).toString(), c);
                    }
                }

                if ((FNodeSheet.this.pressedFObject instanceof FNodeSheet.FGroup)) {
                    boolean ae = ((FNodeSheet.FGroup) FNodeSheet.this.pressedFObject).isArrangeEnabled();
                    // Teachers can toggle arranging on a group. Other users only see an inert "__"
                    // item when arranging is off.
                    if (FNodeSheet.this.client.isTeacherMode()) {
                        FNodeSheet.this.popupExternalLink.addSeparator();
                        FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, new StringBuilder().append("arrangeEnable").append(ae ? "False" : "True").toString(), ae ? I18N.getString("FNodeSheet.arrangeDisenable") : I18N.getString("FNodeSheet.arrangeEnable"));

                    } else if (!ae) {
                        FNodeSheet.this.popupExternalLink.addSeparator();
                        FNodeSheet.this.addMenuItem(FNodeSheet.this.popupExternalLink, FNodeSheet.this.popupExternalLinkListner, "__", I18N.getString("FNodeSheet.arrangeDisenabled"));
                    }
                }
            }

            // The popup is shown only when it has items; the flag then makes the following release
            // just close the state.
            if (FNodeSheet.this.popupExternalLink.getComponentCount() > 0) {
                FNodeSheet.this.popupExternalLink.show((JComponent) e.getSource(), e.getX(), e.getY());

                FNodeSheet.this.popupExternalLinkVisible = true;
            }
        }

        /**
         * Tracks the drag point for repainting shadows in edit mode only. Nothing is tracked
         * during a right-button drag or while the popup is up.
         */
        public void fMDragged(MouseEvent e) {
            if (isNotEditable()) {
                return;
            }
            if (FNodeSheet.this.popupExternalLinkVisible) {
                return;
            }
            if (FNodeSheet.this.rightButtonDown) {
                return;
            }
            if (FNodeSheet.this.getWorkMode() == FNodeSheet.WM_Edit) {
                FNodeSheet.this.xDraggingOnSheet = e.getX();
                FNodeSheet.this.yDraggingOnSheet = e.getY();

                FNodeSheet.this.mx = FNodeSheet.this.xDraggingOnSheet;
                FNodeSheet.this.my = FNodeSheet.this.yDraggingOnSheet;
                FNodeSheet.this.sheet.repaint();
            }
        }

        public void fMMoved(int mex, int mey) {
            if (isNotEditable()) {
                return;
            }
            FNodeSheet.this.mx = mex;
            FNodeSheet.this.my = mey;
        }

        public Shape getShape() {
            return getBounds();
        }
    }

    class FNode extends FObject {
        Image image = null;
        int IID = -1;
        int FNodeType = FNodeSheet.FNT_Label;

        public FNode(int ID, int x, int y, int w, int h, int rgba, int UID) {
            super(ID, UID);
            setBounds(x, y, w, h);
            // The alpha bits of rgba are used, so nodes can be translucent.
            setBackground(new Color(rgba, true));

            setDirectEditable(true);

            init();
        }

        /**
         * Image node. Its size comes from the image, and the image can be stretched afterwards.
         */
        public FNode(int ID, int x, int y, int IID, int UID) {
            super(ID, UID);
            this.FNodeType = FNodeSheet.FNT_Image;
            this.IID = IID;
            setImage(FNodeSheet.this.client.getImage(IID));
            setBounds(x, y, this.image.getWidth(this), this.image.getHeight(this));
            setDirectEditable(false);
            setStretchable(true);

            init();
        }

        /**
         * Nodes and groups get different OID prefixes, so equal numeric IDs never share a key.
         */
        public String getOID() {
            return new StringBuilder().append(FNodeSheet.FOT_FNode).append(this.ID).toString();
        }

        public void setImage(byte[] imageData) {
            this.image = new ImageIcon(imageData).getImage();
        }

        public int getFNodeType() {
            return this.FNodeType;
        }

        public void paintMyBody(Graphics g) {
            if (this.FNodeType == FNodeSheet.FNT_Label) {
                super.paintMyBody(g);
            } else if (this.image != null) {
                // A stretched image is scaled from its full source size to the current bounds.
                if (this.stretchable) {
                    g.drawImage(this.image, 0, 0, getWidth(), getHeight(), 0, 0, this.image.getWidth(this), this.image.getHeight(this), this);
                } else {
                    g.drawImage(this.image, 0, 0, this);
                }
            }
        }
    }

    /**
     * Group of objects whose members keep fixed offsets from the group origin. While arranging is
     * disabled the group cannot be moved or resized.
     */
    class FGroup extends FNodeSheet.FObject {
        Vector<FNodeSheet.GroupedObjectInfo> groupedObjectInfos;
        private boolean arrangeEnabled = true;

        public FGroup(int ID, int x, int y, int w, int h, Vector goi, int UID) {
            super(ID, UID);
            setGroupedObjectInfos(goi);
            setBounds(x, y, w, h);
            setBackground(FNodeSheet.colorGroupBack);
            init();
        }

        public String getOID() {
            return new StringBuilder().append(FNodeSheet.FOT_FGroup).append(this.ID).toString();
        }

        /**
         * Moving the group also places each member at origin plus its offset.
         */
        public void setLocation(int x, int y) {
            if (!isArrangeEnabled()) {
                return;
            }
            super.setLocation(x, y);

            moveGroupedObjects();
        }

        public void setBounds(int x, int y, int w, int h) {
            if (!isArrangeEnabled()) {
                return;
            }
            super.setBounds(x, y, w, h);
        }

        public void setGroupedObjectInfos(Vector gois) {
            this.groupedObjectInfos = gois;
        }

        public Vector<FNodeSheet.GroupedObjectInfo> getGroupedObjectInfos() {
            return this.groupedObjectInfos;
        }

        public void addGroupedObject(FNodeSheet.FObject go) {
            // Offset is relative to the group origin, e.g. group at (100,40) and member at
            // (120,80) stores (20,40).
            this.groupedObjectInfos.add(new FNodeSheet.GroupedObjectInfo(go.getOID(), go.getX() - getX(), go.getY() - getY()));
        }

        public void removeGroupedObject(FNodeSheet.FObject rgo) {
            KDUtil.out(new StringBuilder().append("removeGroupedObject OID = ").append(rgo.getOID()).toString());
            for (FNodeSheet.GroupedObjectInfo goi : this.groupedObjectInfos) {
                if (goi.OID.equals(rgo.getOID())) {
                    // Break right after the removal; going on iterating the modified Vector would
                    // throw ConcurrentModificationException.
                    this.groupedObjectInfos.remove(goi);
                    break;
                }
            }
        }

        public void removeAllGroupedObject() {
            this.groupedObjectInfos.removeAllElements();
        }

        public void moveGroupedObjects() {
            for (FNodeSheet.GroupedObjectInfo goi : this.groupedObjectInfos) {
                // A member that is itself an FGroup moves its own members through its setLocation
                // override.
                FNodeSheet.this.getFObject(goi.OID).setLocation(getX() + goi.x, getY() + goi.y);
            }
        }

        /**
         * Recomputes offsets from the members' current positions. A frozen group keeps its old
         * offsets.
         */
        public void updateGroupedObjects() {
            if (!isArrangeEnabled()) {
                return;
            }
            for (FNodeSheet.GroupedObjectInfo goi : this.groupedObjectInfos) {
                goi.updateLocation(this, FNodeSheet.this.getFObject(goi.OID));
            }
        }

        /**
         * Gives every member this group's GID. If this group is itself grouped, the members are
         * also registered directly in the enclosing group, whose GID must name an FGroup.
         */
        public void updateGID() {
            int n = this.groupedObjectInfos.size();
            for (int i = 0; i < n; i++) {
                FNodeSheet.FObject go = FNodeSheet.this.getFObject(((FNodeSheet.GroupedObjectInfo) this.groupedObjectInfos.get(i)).OID);
                go.setGID(getGID());
                if (isGrouped()) {
                    ((FNodeSheet.FGroup) FNodeSheet.this.getFObject(getGID())).addGroupedObject(go);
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

    class GroupedObjectInfo {
        public String OID = "-99";
        public int x;
        public int y;

        public GroupedObjectInfo(String OID, int x, int y) {
            this.OID = OID;
            this.x = x;
            this.y = y;
        }

        public void updateLocation(FNodeSheet.FGroup fg, FNodeSheet.FObject fo) {
            this.x = (fo.getX() - fg.getX());
            this.y = (fo.getY() - fg.getY());
        }
    }

    /**
     * Default node size is 4 by 3 grid cells, e.g. 80x60 with the default grid of 20.
     */
    public Dimension getFNodeInitSize() {
        return new Dimension(this.initGridWidth * 4, this.initGridWidth * 3);
    }

    /**
     * Default link word size is 3 by 1 grid cells, e.g. 60x20.
     */
    public Dimension getFLWordInitSize() {
        return new Dimension(this.initGridWidth * 3, this.initGridWidth * 1);
    }

    /**
     * Link words are kept between 0.15 and 0.85 along their link.
     */
    private static float minLWPosition = 0.15F;
    private static float maxLWPosition = 1.0F - minLWPosition;
}
