package kd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JTextArea;

import kd.balloonhelp.BHPanel;

//=======================================================================
//===== class FNodeSheet
//=======================================================================
/** Sheet panel.
 Sheet has FObjects and FLinks. FObject extends JTextArea.
 FObject is given an IntID (integer ID) when created, and also has an OID (Object ID)
 (String).
 */
public class FNodeSheet extends BHPanel {
    FNodeSheet sheet;
    ClientPanel client;
    int UID = -1;
    Hashtable<String, FObject> objShadows = new Hashtable<>();
    Hashtable<String, FObject> objSelecteds = new Hashtable<>();
    public int gridWidth = initGridWidth;
    public int gridWidthHalf;
    public int fontSize = 12;
    private Font fontAwareness;
    private int fontAwarenessHeight;
    private Font fontVote;
    private int fontVoteHeight;
    public int voteWidth;
    public int voteMargin;
    private Color[] voteColors;
    public int voteCategoryNum;
    private int fontDrawType = FNodeSheet.FDT_Sandwich;
    private int dispNameMethod = FNodeSheet.DNM_None;
    /**
     * The low three bits of dispNameMethod select the mode (mask 7). DNM_DispOID is a flag above
     * them.
     */
    public static int DNM_OnSheet = 1;
    public static int DNM_DispOID = 8;
    public static int DNM_DispOIDMask = 7;

    public static Color colorOwner = new Color(16, 16, 255);
    public static Color colorOther = new Color(16, 16, 16);
    public static Color colorLocked = new Color(192, 16, 16);
    public static Color colorHighlighted = new Color(240, 0, 240);
    public static Color colorNodeFont = new Color(60, 60, 80);
    public static Color colorSheet = new Color(253, 253, 253);
    public static BasicStroke bs1 = new BasicStroke(1.0F);
    public static BasicStroke bs2 = new BasicStroke(2.0F);
    public static BasicStroke bs4 = new BasicStroke(4.0F);
    public static BasicStroke bs5 = new BasicStroke(5.0F);
    public static BasicStroke ds1 = new BasicStroke(5.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F,
            FNodeSheet.dash1, 0.0F);
    public static String GID_nonGrouped = "-1";
    public static int FOH_NonHighlighted = 0;
    public static int FDT_Normal = 0;
    public static int FDT_Shadow = 1;
    public static int FDT_Sandwich = 2;
    public static int FDT_Fringe = 3;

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
        //===== member variables
        FObject me;
        public int ID;      //id for sorting and so on
        public int UID;
        public int lockedUID;
        public String GID;    //grouping ID
        boolean selected = false;
        boolean locked = false;
        boolean alive = true;
        boolean linkable = true;
        boolean stretchable = true;
        boolean directEditable = true;
        boolean resizable = true;
        boolean nowBeReplaying = false;

        /**
         * Keyed by link OID, so adding a link with an existing OID replaces the old one.
         */
        Hashtable links = new Hashtable();       //FLinks from or to this

        Vector<String[]> exLinkSheet = new Vector<String[]>();  //{OID,Title}
        Vector<String[]> exLinkURL = new Vector<String[]>();  //{URL,Title}

        /**
         * The key is the category index as a string. Each value maps a voting UID to itself.
         */
        Hashtable<String, Hashtable> votes = new Hashtable<>();   //votesByCategory[categoryID]=votedUID

        Rectangle rectVote = null;    //for relative position from this FObj
        int voteAllWidth = 0;  //for all vote circle

        Color fontColor;

        public int cornerRadius = 10;
        public static final int textMargin = 2;

        public static final int INFO_LinkSrc = 1;
        public static final int INFO_ToBeErased = 9;
        public static final int INFO_Normal = 0;
        public int info = INFO_Normal;
        public int highlight = FOH_NonHighlighted;
        public int highlightMargin = 16;
        /**
         * Computed once from highlightMargin, so change both together.
         */
        public int highlightMargin2 = highlightMargin * 2;

        public int replayingMarkMargin = 8;
        /**
         * Computed once from replayingMarkMargin, so change both together.
         */
        public int replayingMarkMargin2 = replayingMarkMargin * 2;
        public int exLinkMargin = 4;
        public int exLinkMargin2 = exLinkMargin * 2 + 1;
        Color colorExLink = new Color(240, 128, 128);

        String tab;

        Rectangle prevBounds = new Rectangle(0, 0, 1, 1);

        //===== constructor
        public FObject(int ID, int UID) {
            me = this;
            this.ID = ID;
            this.UID = UID;
            initGID();
            lockedUID = -1;
            this.setMargin(new Insets(4, 4, 4, 4));  //T, L, B, R
            // Reapplies the current size so the override builds tab for the default size.
            this.setTabSize(this.getTabSize());
        }

        /**
         * Must be called after construction. It registers the object with the sheet and creates
         * vote tables only for categories 0 to voteCategoryNum - 1 as they stand now.
         */
        public void init() {
            this.setEnabled(false);  //self:disable
            this.setText("");
            this.setFont(new Font("Dialog", Font.BOLD, fontSize));
            setFontColor(colorNodeFont);
            this.setWrapStyleWord(false);
            this.setLineWrap(true);
            sheet.addFObject(this);

            setPrevBounds(this.getBounds());

            for (int i = 0; i < voteCategoryNum; i++) { //add vote category
                votes.put(Integer.toString(i), new Hashtable<String, String>());
            }
        }

        //===== accessor
        public int getID() {         //to discriminate from others
            return ID;
        }

        public String getOID() {         //for concrete expression
            // For example, ID 12 gives "_12". This string keys objSelecteds and objShadows.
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

        public boolean isGrouped() {
            return !getGID().equals(GID_nonGrouped);
        }

        public boolean containsOnSheet(int mx, int my) {
            // Dead objects are never hit. The vote box counts as a hit even outside the bounds.
            if (!isToBeTreated()) return false;
            if (getBounds().contains(mx, my)) return true;
            return isVoteBoxPressed(mx, my);
        }

        public boolean isToBeTreated() {
            return alive;
        }

        public void setAlive(boolean alive) {
            this.alive = alive;
        }

        //font color is essential for some drawing type
        public void setFontColor(Color c) {
            fontColor = c;
            this.setDisabledTextColor(c);  //text color shown while disabled
        }

        public Color getFontColor() {
            return fontColor;
        }

        //===== overrided
        public void setLocation(int x, int y) {
            super.setLocation(x, y);
            reshapeLinks();
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            reshapeLinks();
        }

        public void setPrevBounds(Rectangle r) {
            prevBounds.setBounds(r);
        }

        /**
         * Skips reshapeLinks, so links keep their old shape until reshapeLinks runs.
         */
        public void setLocationWithoutReshapeLinks(int x, int y) {
            super.setLocation(x, y);
        }

        public void setSizeWithoutReshapeLinks(int w, int h) {
            super.setSize(w, h);
        }

        //===== for links
        public void reshapeLinks() {
            // Every link touching this object is reshaped on each move or resize.
            Enumeration en = links.elements();
            while (en.hasMoreElements()) ((FLink) en.nextElement()).reshape();
        }

        public void addLink(FLink fl) {
            links.put(fl.getOID(), fl);
        }

        //===== select, lock, etc.
        public void select(boolean state) {
            // Selection state is kept in both objSelecteds and objShadows, keyed by OID.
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
         * Leaves lockedUID unchanged.
         */
        public void lock(boolean state) {
            locked = state;
            sheet.repaint();
        }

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
            // A negative vote mode turns voting off. Categories at or above voteCategoryNum are
            // ignored.
            if (ClientPanel.voteMode < 0) return;
            if (categoryID >= voteCategoryNum) return;

            Hashtable<String, String> vote = getVote(categoryID);
            String sUID = Integer.toString(UID);
            if (ClientPanel.voteMode == 1) { //mode 1: individual
                if (v > 0) {
                    vote.put(sUID, sUID);
                } else {
                    vote.remove(sUID);
                }
            } else if (ClientPanel.voteMode == 0) { //mode 0: team
                //remove vote
                for (int i = 0; i < voteCategoryNum; i++) {
                    getVote(i).remove(sUID);
                }
                //regist vote
                if (v > 0) {
                    vote.put(sUID, sUID);
                }
            }

            // count voted categories
            int voteNum = 0;
            for (int i = 0; i < voteCategoryNum; i++) {
                Hashtable vi = votes.get(Integer.toString(i));
                voteNum += (vi != null && vi.size() > 0) ? 1 : 0;
            }
            voteAllWidth = voteNum * voteWidth;

            // The box is centered on the right edge, shifted 4 left, and is relative to the top.
            // For example, voteWidth 16 and 3 voted categories give width 48 and a box at (-28,
            // -8). It is null when nothing is voted, which also makes it unclickable.
            rectVote = (voteAllWidth > 0) ? new Rectangle(-voteAllWidth / 2 - 4, -voteWidth / 2, voteAllWidth, voteWidth) : null;

            return;
        }

        private Hashtable<String, String> getVote(int categoryID) {
            return votes.get(Integer.toString(categoryID));
        }

        //write function for saving
        private int getVotedByUID(int UID) {
            // Bit i set means this UID voted in category i. For example, votes in categories 0 and
            // 2 give 1 + 4 = 5.
            int flag = 0;
            int bit = 1;
            for (int i = 0; i < voteCategoryNum; i++) {
                if (getVote(i).containsKey(Integer.toString(UID))) flag += bit;
                bit <<= 1;
            }
            return flag;
        }

        //for loading
        public void setVotedByUID(int UID, int flag) {
            // Each bit is passed through vote(), so the current vote mode applies to every
            // category in turn, including those whose bit is clear.
            int bit = 1;
            for (int i = 0; i < voteCategoryNum; i++) {
                int vote = (flag & bit) > 0 ? 1 : 0;
                vote(i, UID, vote);
                bit <<= 1;
            }
            return;
        }

        private boolean isVoteBoxPressed(int mx, int my) {
            if (rectVote == null) return false;
            // rectVote is relative to the right edge and the top, so it is moved to sheet
            // coordinates before the test.
            return new Rectangle(rectVote.x + getX() + getWidth(), rectVote.y + getY(),
                    rectVote.width, rectVote.height).contains(mx, my);
        }

        //===== for tab in this
        public void setTabSize(int size) {
            super.setTabSize(size);
            StringBuffer st = new StringBuffer();
            // One full-width space per tab column.
            for (int i = 0; i < size; i++) st.append("　");
            tab = st.toString();
        }

        //for efficiency
        private Color colorFontShadow = new Color(240, 240, 240); // font fringing color
        private Color prevFontColor;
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

        public void paintMe(Graphics g) {
            if (!alive) return;

            // The clip is narrowed to this object's bounds for the body, then restored so the
            // state marks (names, frames, rings) may reach outside the bounds. An object whose
            // bounds miss the clip draws neither.
            preClip = g.getClipBounds();
            if (preClip == null) preClip = new Rectangle(sheet.getSize());
            clip = getBounds().intersection(preClip);

            if (!clip.isEmpty()) {
                g.setClip(clip);
                // Body painting works in the object's own coordinates, so the origin moves to its
                // top-left corner and back.
                g.translate(getX(), getY());
                paintMyBody(g);
                g.translate(-getX(), -getY());

                g.setClip(preClip);
                paintObjectState(g);
            }
        }

        public void paintMyBody(Graphics g) {

            // Opaque is switched on again on every call because the non-normal branch leaves it
            // off.
            setOpaque(true);
            if (fontDrawType == FDT_Normal) {
                super.paintComponent(g);
            } else {
                prevFontColor = getFontColor();

                g.setColor(getBackground());
                g.fillRoundRect(-1, -1, getWidth(), getHeight(), cornerRadius, cornerRadius);
                // Turning opaque off stops the text area from filling its square background over
                // the rounded fill and over the earlier passes.
                setOpaque(false);                       // background is painted above, text only from here

                // The area is disabled, so its text is painted in the disabled text color.
                // Swapping that color here recolors each shadow pass, and the saved color is
                // restored before the final pass.
                setFontColor(colorFontShadow);
                // Fringe passes land at (-1,-1), (1,-1), (-1,0), (1,0), (-1,1) and (1,1) around
                // the text.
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

                setFontColor(prevFontColor);
                // Every shadow branch leaves the origin offset by (1,1), so this step returns it
                // to (0,0) before the real text is drawn. A new draw type must end at that same
                // offset.
                g.translate(-1, -1);
                super.paintComponent(g);
            }
        }

        public void paintObjectState(Graphics g) {  //note that this is drawn in enabled state (not in diabled)
            x1 = getX();
            x2 = x1 + (w = getWidth() - 1);
            y1 = getY();
            y2 = y1 + (h = getHeight() - 1);

            //owner name (and locker name) below the object
            if ((dispNameMethod & DNM_DispOIDMask) == DNM_OnSheet) {
                g.setFont(fontAwareness);
                // Metrics come from the first Graphics and are kept, so later changes to
                // fontAwareness do not update the widths.
                if (fmAwareness == null) fmAwareness = g.getFontMetrics();
                // The low three bits pick the name mode, and bit 8 adds the OID in front, e.g.
                // "_12:" followed by the owner name.
                if ((dispNameMethod & DNM_DispOID) > 0)
                    awareness = getOID() + ":" + client.getOwnerName(UID); else
                    awareness = client.getOwnerName(UID);
                // Half the width centers the owner name under the left corner. The locker name is
                // centered under the right corner.
                ashw = fmAwareness.stringWidth(awareness) / 2;
                // A white copy one pixel down and to the right acts as a backdrop.
                g.setColor(Color.white);
                g.drawString(awareness, x1 - ashw + 1, y1 + h + fontAwarenessHeight + 1);
                g.setColor(colorOwner);
                g.drawString(awareness, x1 - ashw, y1 + h + fontAwarenessHeight);
                if (locked) {
                    awareness = client.getOwnerName(lockedUID);
                    ashw = fmAwareness.stringWidth(awareness) / 2;
                    g.setColor(Color.white);
                    g.drawString(awareness, x1 + w - ashw + 1, y1 + h + fontAwarenessHeight + 1);
                    g.setColor(colorLocked);
                    g.drawString(awareness, x1 + w - ashw, y1 + h + fontAwarenessHeight);

                }
            }

            if (locked) {
                g.setColor(colorLocked);
                ((Graphics2D) g).setStroke(bs2);
                g.drawRect(x1, y1, w, h);
                g.drawLine(x1, y1, x1 + w, y1 + h);
                g.drawLine(x1, y1 + h, x1 + w, y1);
                // The box shrinks by 2 on each side, so the owner frame is drawn inside the locked
                // frame.
                x1 += 2;
                y1 += 2;
                w -= 4;
                h -= 4;
            }

            if (client.UID == UID) {
                g.setColor(colorOwner);
                ((Graphics2D) g).setStroke(bs2);
            } else { //not owner
                g.setColor(colorOther);
                ((Graphics2D) g).setStroke(bs1);
                // Non-owners get a 1-pixel stroke, so the box grows by 1 to sit on the outer edge.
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
                g.setColor(new Color(50, 255, 50));
                g.drawRoundRect(x1 - gridWidthHalf, y1 - gridWidthHalf, w + gridWidth, h + gridWidth,
                        gridWidthHalf, gridWidthHalf);
            }

            if (info == INFO_ToBeErased) {
                ((Graphics2D) g).setStroke(bs5);
                g.setColor(Color.black);
                // Black lines one pixel off, with yellow drawn on top, outline the cross. Both run
                // gridWidth past every corner.
                g.drawLine(x1 - 1 - gridWidth, y1 + 1 - gridWidth, x1 + w - 1 + gridWidth, y1 + h + 1 + gridWidth);  //135
                g.drawLine(x1 + 1 - gridWidth, y1 + h + 1 + gridWidth, x1 + w + 1 + gridWidth, y1 + 1 - gridWidth);  //45
                g.setColor(new Color(240, 240, 80));
                g.drawLine(x1 - gridWidth, y1 - gridWidth, x1 + w + gridWidth, y1 + h + gridWidth);  //135
                g.drawLine(x1 - gridWidth, y1 + h + gridWidth, x1 + w + gridWidth, y1 - gridWidth);  //45
            }

            //exLink
            if (exLinkSheet.size() > 0 || exLinkURL.size() > 0) {
                // The triangle uses x2 and y2 from before any shrink, so it sits at the true
                // lower-right corner and reaches 6 px outside it.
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

                voteX = x2 + rectVote.x;
                voteY = y1 + rectVote.y;
                g.setFont(fontVote);
                if (fmVote == null) fmVote = g.getFontMetrics();
                // Category order fixes the left-to-right order of the boxes, because paintVote
                // advances voteX after each one.
                for (int i = 0; i < voteCategoryNum; i++) {
                    voteCategoryID = Integer.toString(i);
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
            g.setColor(Color.black);
            g.drawRoundRect(voteX, voteY, voteWidth, voteWidth, voteMargin, voteMargin);
            //to get valid position of num
            voteNumX = (voteWidth - fmVote.stringWidth(voteNum)) / 2;
            //draw num
            g.setColor(Color.black);
            // Four diagonal black copies form an outline, so the white number reads on any
            // category color.
            g.drawString(voteNum, voteX + voteNumX - 1, voteY + fontVoteHeight - 1);
            g.drawString(voteNum, voteX + voteNumX + 1, voteY + fontVoteHeight + 1);
            g.drawString(voteNum, voteX + voteNumX - 1, voteY + fontVoteHeight + 1);
            g.drawString(voteNum, voteX + voteNumX + 1, voteY + fontVoteHeight - 1);
            g.setColor(Color.white);
            g.drawString(voteNum, voteX + voteNumX, voteY + fontVoteHeight);
            voteX += voteWidth;
        }

        //paint blinking highlight frame
        public void paintHighlight(Graphics g) {

            //blink
            if (getPaintHighlightBlinkCount() % 2 == 0) return;

            ((Graphics2D) g).setStroke(ds1);
            // The frame shows only on odd blink counts. A sheet-colored ring one pixel off sits
            // under the highlight ring.
            g.setColor(colorSheet);
            g.drawRoundRect(getX() - highlightMargin + 1, getY() - highlightMargin + 1,
                    getWidth() + highlightMargin2, getHeight() + highlightMargin2, highlightMargin, highlightMargin);
            g.setColor(colorHighlighted);  //(240, 0, 240)
            g.drawRoundRect(getX() - highlightMargin, getY() - highlightMargin,
                    getWidth() + highlightMargin2, getHeight() + highlightMargin2, highlightMargin, highlightMargin);
            ((Graphics2D) g).setStroke(bs1);
        }

        public void setExLink(String[] info) {  //external links
            //info[]={URL, comment, }, trimed

            if (info[0].startsWith("sheet://*")) {
                exLinkSheet.removeAllElements();
                return;
            } else if (info[0].startsWith("url://*")) {
                exLinkURL.removeAllElements();
                return;
            }

            Vector<String[]> tempExLinkSheet = new Vector<String[]>();
            Vector<String[]> tempExLinkURL = new Vector<String[]>();
            String dst, caption;

            // Entries come in pairs of destination and caption. An odd length gives the last
            // destination an empty caption.
            for (int i = 0; i < info.length; i += 2) {
                dst = FNodeSheet.trimDot(info[i]);
                caption = (i + 1 < info.length) ? FNodeSheet.trimDot(info[i + 1]) : "";
                if (dst.startsWith("sheet://")) {
                    tempExLinkSheet.add(new String[]{dst, caption});
                }
                if (dst.startsWith("url://")) {
                    tempExLinkURL.add(new String[]{dst, caption});
                }
            }

            // A list is replaced only when the new input holds at least one entry of its kind.
            // Input without any keeps the old list.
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

        public boolean isNotEditable() {
            // Returns false only while the object is visible, unlocked and the link dialog is
            // hidden; otherwise it returns true.
            return isVisible() && !isLocked() && !client.exLinkToMapDialog.isVisible() ? false : true;
        }
    } //class FObject end
    //---------------------------------

} //class FNodeSheet end
