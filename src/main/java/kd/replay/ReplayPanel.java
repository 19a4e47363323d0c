/*
 * A replay position control: a horizontal scroll bar, a label showing "position / maximum", a row
 * of bookmark buttons, and above the scroll bar a strip that draws bookmark markers lined up with
 * the scroll bar's track. The buttons add a bookmark at the current value, deactivate the selected
 * one, or step the selection to the nearest active bookmark on either side. Selecting a bookmark
 * moves the scroll bar to it, and moving the scroll bar elsewhere drops the selection. Additions
 * from the add button and all deletions are reported to one registered BookMarkListener.
 * Shift-click or double-click on markers sets two marks, drawn as "1" (base) and "2" (next), which
 * callers read back as indexes into the sorted list of active positions.
 */
package kd.replay;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import kd.I18N;
import kd.StringDynamicArray;
import kd.balloonhelp.BHButton;
import kd.balloonhelp.BHPanel;

/**
 * Deleted bookmarks stay in the inner panel's list with active=false, and the loops over that list
 * skip them, so positions and indexes reflect only active bookmarks.
 */
public class ReplayPanel extends JPanel {
    /**
     * The inner panel reads and drives scbPosition, bml, isMac and btnPosDec of this outer panel
     * directly.
     */
    BookMarkPanel pnlBookMark = new BookMarkPanel();
    JScrollBar scbPosition;
    JPanel pnlBtns = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
    JLabel lblPosition = new JLabel("0");

    BMButton btnAddBM = new BMButton("btnBMAdd.gif", I18N.getString("ReplayPanel.add")); // I18N対応
    BMButton btnDelBM = new BMButton("btnBMDel.gif", I18N.getString("ReplayPanel.remove")); // I18N対応
    BMButton btnNextBM = new BMButton("btnBMNext.gif", I18N.getString("ReplayPanel.next")); // I18N対応
    BMButton btnPrevBM = new BMButton("btnBMPrev.gif", I18N.getString("ReplayPanel.prev")); // I18N対応

    /**
     * Set to the scroll bar's first child component; its width is the left offset of the marker
     * track in paintComponent. It stays null when the scroll bar has no children.
     */
    JButton btnPosDec = null;

    /**
     * Only one listener is kept; addBookMarkListener replaces any earlier one.
     */
    BookMarkListener bml = null;

    boolean isMac = false;
    /**
     * Keeps its default unless the scroll bar has no arrow buttons; it then picks one of the two
     * fixed track offsets used in paintComponent.
     */
    boolean scrollArrowsGrouped = true;

    public ReplayPanel(int max, boolean scrollArrowsGrouped){
        // Value 0, extent 1, range 0..max, so the highest reachable value is max-1. For max 100
        // the values run 0..99 and the label reads "0 / 99".
        scbPosition = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, max);
        setPositionLabel();
        
        System.out.println("scbPosition.getUI()="+scbPosition.getUI().toString());

        // Three equal rows: marker strip, scroll bar, buttons.
        setLayout(new GridLayout(3, 1));
        add(pnlBookMark);
        add(scbPosition);
        add(pnlBtns);
        
        // スクロールバーに矢印ボタンが無い場合は Mac とみなす
        try{
            // If the scroll bar UI has no child components, cc[0] throws
            // ArrayIndexOutOfBoundsException and the panel takes the fixed-offset layout instead
            // of measuring the arrow button.
            Component[] cc = scbPosition.getComponents();
            btnPosDec = (JButton)(cc[0]);
        }catch(ArrayIndexOutOfBoundsException e){
            isMac = true;
            this.scrollArrowsGrouped = scrollArrowsGrouped;
        }
        System.out.println("isMac="+isMac);

        btnAddBM.setPreferredSize(new Dimension(24, 16));
        btnDelBM.setPreferredSize(new Dimension(24, 16));
        btnPrevBM.setPreferredSize(new Dimension(24, 16));
        btnNextBM.setPreferredSize(new Dimension(24, 16));
        lblPosition.setPreferredSize(new Dimension(80, 24));
        lblPosition.setHorizontalAlignment(JLabel.CENTER);
        pnlBtns.add(lblPosition);
        pnlBtns.add(btnAddBM);
        pnlBtns.add(btnDelBM);
        pnlBtns.add(btnPrevBM);
        pnlBtns.add(btnNextBM);

        // add listeners
        btnAddBM.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Adds at the current value with an empty caption and notifies the listener;
                // nothing is added if an active bookmark already sits at that value.
                pnlBookMark.addBookMark(scbPosition.getValue(), "", true);
            }
        });
        btnDelBM.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                pnlBookMark.deleteBookMark();
            }
        });
        btnNextBM.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                pnlBookMark.moveRightNeighborBookMark();
            }
        });
        btnPrevBM.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                pnlBookMark.moveLeftNeighborBookMark();
            }
        });
        scbPosition.addAdjustmentListener(new AdjustmentListener(){
            public void adjustmentValueChanged(AdjustmentEvent e){
                setPositionLabel();
                // setSelectedBookMark moves the value to the bookmark's position, so that change
                // keeps the selection; any other value clears it, and next/prev then search from
                // the scroll value.
                if(pnlBookMark.selectedBookMark != null && pnlBookMark.selectedBookMark.position != e.getValue()){
                    pnlBookMark.setSelectedBookMark(null);
                }
            }
        });
    }

    /**
     * Selects the first active bookmark at this position and moves the scroll bar there; does
     * nothing if none matches.
     */
    public void activateBookMark(int position){
        pnlBookMark.activateBookMark(position);
    }

    public void addAdjustmentListener(AdjustmentListener al){
        scbPosition.addAdjustmentListener(al);
    }
    public void addBookMarkListener(BookMarkListener bml){
        this.bml = bml;
    }
    public void setPositionLabel(){
        lblPosition.setText(getPosition()+" / "+getMaximum());
    }
    public void setMaximum(int max){
        scbPosition.setMaximum(max);
        // Repaint so paintComponent recomputes marker spacing from the new maximum.
        repaint();
    }
    public int getMaximum(){
        return scbPosition.getMaximum()-1;
    }
    public void setPosition(int pos){
        scbPosition.setValue(pos);
    }
    public int getPosition(){
        return scbPosition.getValue();
    }
    
    /**
     * True only at the last reachable value, max-1; both values are printed first.
     */
    public boolean isMaximum(){
        System.out.println("getPosition()="+getPosition());
        System.out.println("getMaximum()="+getMaximum());        
        if(getPosition() == getMaximum()) return true;
        else return false;
    }
    
    /**
     * The bookmark marked "2", with its ID set by the lookup below, or null when unset.
     */
    public BookMark getNextBookMark(){
        return getBookMarkWithSearchingID(pnlBookMark.nextBookMark);
    }
    public BookMark getBaseBookMark(){
        return getBookMarkWithSearchingID(pnlBookMark.baseBookMark);
    }

    /**
     * Sets bm's ID to the index of its position in the ascending active positions, or -1 if no
     * active bookmark has that position. With active positions 5, 20, 40 and bm at 20, ID becomes
     * 1. The passed object itself is modified and returned.
     */
    public BookMark getBookMarkWithSearchingID(BookMark bm){
        int[] ps = pnlBookMark.getBookMarkPositions();
        if(bm != null){
            int p = bm.getPosition();
            bm.setID(-1);
            for(int i = 0; ps != null && i < ps.length; i++){
                if(ps[i] == p){
                    bm.setID(i);
                    return bm; // found!
                }
            }
            return bm; // not found!
        }
        return bm; // (always null)
    }
    
    /**
     * Same search as above, but returns the index without storing it; -9 also when there are no
     * active bookmarks.
     */
    public int getBookMarkID(BookMark bm){ // 通常は BookMark objct の ID を返すが、負値(-9)は BookMark が null か見つからなかったことを意味する
        int[] ps = pnlBookMark.getBookMarkPositions();
        if(bm == null){
            return -9; // User が選択していない
        }
        int p = bm.getPosition();
        for(int i = 0; ps != null && i < ps.length; i++){
            if(ps[i] == p){
                return i; // found!!
            }            
        }
        return -9;
    }
    
    /**
     * Index into the ascending active positions; -9 when there are none or the index is not below
     * their count.
     */
    public int getBookMarkPosition(int index){
        int[] ps = pnlBookMark.getBookMarkPositions();
        if(ps != null && index < ps.length){
            return ps[index];
        }
        return -9;
    }

    public int[] getBookMarkPositions(){
        return pnlBookMark.getBookMarkPositions();
    }

    /**
     * Active positions as decimal strings in ascending order; empty when there are none.
     */
    public StringDynamicArray getBookMarkPositionsSDA(){
        StringDynamicArray sda = new StringDynamicArray();
        int[] p = pnlBookMark.getBookMarkPositions();
        if(p != null){
            for(int i = 0; i < p.length; i++){
                sda.add(Integer.toString(p[i]));
            }
            return sda;
        }
        return sda;
    }

    /**
     * Each entry is parsed with Integer.parseInt, so a non-numeric entry throws
     * NumberFormatException after earlier entries were added. No listener event is fired, and
     * positions already held by active bookmarks are skipped.
     */
    public void addBookMarkPositions(StringDynamicArray bmPosList){
        int n = bmPosList.size();
        for(int i = 0; i < n; i++){
            pnlBookMark.addBookMark(Integer.parseInt(bmPosList.get(i)), "", false);
        }
    }

    /**
     * The strip above the scroll bar that draws, hit-tests and selects the bookmark markers.
     */
    class BookMarkPanel extends BHPanel{
        /**
         * BookMark objects in insertion order, inactive ones included.
         */
        Vector bookMarks = new Vector();

        int plgBookMarkWidth = 16;
        int plgBookMarkHalfWidth = plgBookMarkWidth / 2;
        int plgBookMarkHeight = 18;
        int plgBookMarkCornerHeight = plgBookMarkHeight - plgBookMarkHalfWidth;
        /**
         * A downward-pointing pentagon: 16 wide, straight sides down to y=10, tip at (8, 18)
         * facing the scroll bar.
         */
        private int polX[] = { 0, plgBookMarkWidth, plgBookMarkWidth, plgBookMarkHalfWidth, 0 };
        private int polY[] = { 0, 0, plgBookMarkCornerHeight, plgBookMarkHeight, plgBookMarkCornerHeight };
        Polygon plgBookMark = new Polygon(polX, polY, polX.length);

        /**
         * Selected marker (blue), the "1" base mark and the "2" next mark; each may be null.
         */
        BookMark selectedBookMark = null;
        BookMark baseBookMark = null;
        BookMark nextBookMark = null;
        /**
         * Source of each new bookmark's CID; it grows only when a bookmark is actually added, so
         * CIDs are not reused.
         */
        int bookMarkNum = 0;

        Color colorUnselectedBM = new Color(000, 000, 000); // 未選択時ブックマークの色
        Color colorSelectedBM = new Color(000, 000, 240); // 選択時ブックマークの色
        Color colorBaseBM = new Color(240, 000, 000); // ベースブックマークの色
        // colorBaseBMFont & colorBaseBMBack は、ベースカーソルのフォアグラウンドとバックグラウンドの色
        Color colorBaseBMFont = new Color(240, 000, 000); // ベースブックマークのフォント色
        Color colorBaseBMBack = new Color(240, 240, 240); // ベースブックマークの（ブックマークの）文字の背景色

        Font fontBookMark = new Font("dialog", Font.BOLD, 14);

        /**
         * col is the scroll maximum; bmRangeX0 is the track's left x, with -1 meaning not yet
         * measured; bmRangeInit is the track width; gripW approximates the thumb width; bmy is the
         * markers' top y.
         */
        int col;  // 位置目盛の総数
        int bmRange, bmRangeInit = 0, bmRangeX0 = -1; // bmRange は ブックマークの手動可動有効範囲
        int gripW = 0, gripHW = 0;
        int gripMinW = 0;
        int bmy = 0;

        Color bgColor;

        public BookMarkPanel(){
            super();
            addMouseListener(new MouseAdapter(){
                public void mouseClicked(MouseEvent e){
                    mClicked(e);
                }
            });
            addMouseMotionListener(new MouseMotionAdapter(){
                public void mouseMoved(MouseEvent e){
                    mMoved(e);
                }
            });
        }

        /**
         * The listener receives the CID before bookMarkNum is incremented, so the event and the
         * stored bookmark share the same CID. The duplicate check looks only at active bookmarks,
         * so a deleted position can be added again as a new object with a new CID.
         */
        public void addBookMark(int position, String caption, boolean fireEvent){
            // 既に同じ位置にブックマークが存在する場合、新規登録はしない
            for(int i = 0; i < bookMarks.size(); i++){
                BookMark bm = (BookMark)(bookMarks.get(i));
                if(bm.isActive() && bm.position == position){
                    return;
                }
            }
            bookMarks.add(new BookMark(position, bookMarkNum, caption));
            System.out.println("addBookMark() position="+position);
            repaint();
            if(fireEvent && bml != null){
                bml.bookMarkAdded(position, bookMarkNum, caption);
            }
            bookMarkNum++;
        }

        public void deleteBookMark(){
            if(selectedBookMark == null){
                return;
            }
            // Deactivate rather than remove, then notify with the bookmark's data before the
            // selection is cleared.
            selectedBookMark.setActive(false); // 削除するのではなく、active=false にする
            repaint();
            if(bml != null){
                bml.bookMarkDeleted(selectedBookMark.getPosition(), selectedBookMark.getCID(), selectedBookMark.getCaption());
            }
            selectedBookMark = null;
        }

        // ヒットしたブックマークを選択状態にして、スクロールバーを動かす（ブックマークリスナには情報を通知しない）
        public void moveRightNeighborBookMark(){
            // The search starts from the selected bookmark's position, or from the scroll value if
            // none is selected. nextPos starts at the maximum, one past the last reachable value,
            // so every valid position can qualify, and the loop keeps the smallest position above
            // nowPos. From 20 with active bookmarks at 5, 30 and 50, it selects 30.
            int nextPos = scbPosition.getMaximum(), nowPos = (selectedBookMark == null ? scbPosition.getValue() : selectedBookMark.position);
            BookMark nextBM = null;
            for(int i = 0; i < bookMarks.size(); i++){
                BookMark bm = (BookMark)(bookMarks.get(i));
                if(!bm.isActive()){
                    continue;
                }
                if(nowPos < bm.position && bm.position < nextPos){
                    nextBM = bm;
                    nextPos = bm.position;
                }
            }
            if(nextBM != null){
                setSelectedBookMark(nextBM);
            }
        }

        // ヒットしたブックマークを選択状態にして、スクロールバーを動かす（ブックマークリスナには情報を通知しない）
        public void moveLeftNeighborBookMark(){
            // prevPos starts just below the minimum, and the loop keeps the largest position below
            // nowPos. From 20 with bookmarks at 5, 15 and 30, it selects 15.
            int prevPos = scbPosition.getMinimum()-1, nowPos = (selectedBookMark == null ? scbPosition.getValue() : selectedBookMark.position);
            BookMark prevBM = null;
            for(int i = 0; i < bookMarks.size(); i++){
                BookMark bm = (BookMark)(bookMarks.get(i));
                if(!bm.isActive()){
                    continue;
                }
                if(prevPos < bm.position && bm.position < nowPos){
                    prevBM = bm;
                    prevPos = bm.position;
                }
            }
            if(prevBM != null){
                setSelectedBookMark(prevBM);
            }
        }
        
        public void activateBookMark(int position){
            for(int i = 0; i < bookMarks.size(); i++){
                BookMark bm = (BookMark)(bookMarks.get(i));
                if(!bm.isActive()){
                    continue;
                }
                if(bm.position == position){
                    setSelectedBookMark(bm);
                    break;
                }
            }
        }
        
        /**
         * Returns null rather than an empty array when no bookmark is active. Positions are sorted
         * ascending, so an index matches the markers' left-to-right order.
         */
        public int[] getBookMarkPositions(){
            Vector v = new Vector();
            for(int i = 0; i < bookMarks.size(); i++){
                BookMark bm = (BookMark)(bookMarks.get(i));
                if(bm.isActive()){
                    v.add(new Integer(bm.getPosition()));
                }
            }
            int n = v.size();
            if(n == 0){
                return null;
            }else{
                int[] p = new int[n];
                for(int i = 0; i < n; i++){
                    p[i] = ((Integer)(v.get(i))).intValue();
                }
                Arrays.sort(p);
                return p;
            }
        }

        public void paintComponent(Graphics g){
            super.paintComponent(g);
            // Track offsets are measured on the first paint only and cached. Without arrow
            // buttons, fixed offsets are used depending on grouping; otherwise one arrow button's
            // width is trimmed from each side.
            if(bmRangeX0 < 0){
                if(isMac){
                    // やはり Windows とかなり違う・・・
                    if(scrollArrowsGrouped){
                        bmRangeX0 = 7;
                        bmRangeInit = getWidth()-39; // (44-5)
                    }else{
                        bmRangeX0 = 16;
                        bmRangeInit = getWidth()-32; // (44-16+4)
                    }
                    gripMinW = 20;
                }else{
                    bmRangeX0 = btnPosDec.getWidth();
                    bmRangeInit = getWidth()-bmRangeX0-bmRangeX0;
                    gripMinW = 9;
                }

                // Markers sit at the bottom of the strip, with their tips just above the scroll
                // bar.
                bmy = getHeight() - plgBookMarkHeight;

            }
            // The thumb is approximated as track width divided by position count, with a minimum
            // size. With a width of 400 and 100 positions, gripW is 4, raised to 9 without the Mac
            // offsets; gripHW is then 4 and bmRange is 391.
            col = scbPosition.getMaximum();
            gripW = bmRangeInit / col;
            if(gripW < gripMinW){
                gripW = gripMinW;
            }
            gripHW = gripW / 2;
            bmRange = bmRangeInit - gripW;

            bgColor = getBackground();
            g.setFont(fontBookMark);
            for(int i = 0; i < bookMarks.size(); i++){
                BookMark bm = (BookMark)(bookMarks.get(i));
                if(!bm.isActive()){
                    continue;
                }
                int bmx = getBmx(bm.position);
                if(bm == selectedBookMark){
                    g.setColor(colorSelectedBM);
                }else{
                    g.setColor(colorUnselectedBM);
                }
                // Draw in marker-local coordinates; translate(-bmx, -bmy) below restores panel
                // coordinates for the next marker.
                g.translate(bmx, bmy);

                g.fillPolygon(plgBookMark);
                // The outline in the background colour keeps overlapping markers distinguishable.
                g.setColor(bgColor);
                g.drawPolygon(plgBookMark);

                // ベースカーソル文字は常にブックマークの上に (選択時ブックマーク色とは異なる）
                if(baseBookMark != null && baseBookMark == bm){
                    // The digit is drawn one pixel down and right in light grey, then in red on
                    // top, so it stands out over the dark marker.
                    g.setColor(colorBaseBMBack);
                    g.drawString("1", 1, 9);
                    g.setColor(colorBaseBMFont);
                    g.drawString("1", 0, 8);
                }

                if(nextBookMark != null && nextBookMark == bm){
                    g.setColor(colorBaseBMBack);
                    g.drawString("2", 1, 9);
                    g.setColor(colorBaseBMFont);
                    g.drawString("2", 0, 8);
                }

                g.translate(-bmx, -bmy);
            }

        }

        // ブックマークの描画位置を計算する
        private int getBmx(int position){
            // Maps positions linearly so that 0 lands at the thumb's centre at the track start and
            // col-1 at its centre at the track end, then shifts left by half a marker so the tip
            // points there. With bmRangeX0 17, gripHW 4, bmRange 391 and col 100, position 0 gives
            // 13 and position 99 gives 404. With fewer than two positions, the marker is centred
            // on the track.
            if(col < 2){
                // 位置数が１しかない場合（非常にレア）
                return bmRangeInit / 2 + bmRangeX0 - plgBookMarkHalfWidth;
            }else{
                return (position * bmRange) / (col - 1) + bmRangeX0 + gripHW - plgBookMarkHalfWidth;
            }
        }

        /**
         * Passing null clears the selection without moving the scroll bar.
         */
        private void setSelectedBookMark(BookMark bm){
            selectedBookMark = bm;
            if(selectedBookMark != null){
                scbPosition.setValue(selectedBookMark.position);
            }
            repaint();
        }

        private BookMark hitBookMark(Point p){
            // Checked in reverse so the most recently added marker wins where markers overlap; the
            // point is shifted into marker-local coordinates before the polygon test.
            for(int i = bookMarks.size() - 1; i > -1; i--){  // 後に追加したブックマークをより優先的にヒットさせる
                BookMark bm = (BookMark)(bookMarks.get(i));
                if(!bm.isActive()){
                    continue;
                }
                int bmx = getBmx(bm.position);
                if(plgBookMark.contains(p.x-bmx, p.y-bmy)){
                    // Side effect: the tooltip is anchored at the marker's left edge, one third of
                    // the way down the scroll bar.
                    setToolTipLocation(bmx, scbPosition.getY()+(int)(scbPosition.getHeight()*0.33));
                    return bm;
                }
            }
            return null;
        }

        /**
         * A single plain click selects the hit marker, or clears the selection when empty space is
         * hit. A double-click first arrives with count 1, which selects, then with count 2, which
         * updates the marks. With shift-clicks on A, then B, then A, then C, the marks become base
         * A; base A, next B; next B only; base C, next B.
         */
        private void mClicked(MouseEvent e){
            BookMark bm = hitBookMark(e.getPoint());
            // shift がダウンしていない場合（１回クリックと２回クリック）
            if(e.getClickCount() < 2 && !e.isShiftDown()){
                setSelectedBookMark(bm);

            // shift が押されている、または、２回クリック時（ベースブックマークＩＤや比較ブックマークＩＤの設定）
            }else{
                // 両方未設定の場合、ベースブックマークのみ設定する
                if(baseBookMark == null && nextBookMark == null) baseBookMark = bm;
                // ベースブックマークのみ設定済みの場合
                else if(baseBookMark != null && nextBookMark == null){
                    // そのベースブックマークをクリックした場合、比較ブックマークに設定する
                    if(bm == baseBookMark){
                        // Clicking the lone base again turns it into the "2" mark and clears "1".
                        nextBookMark = bm;
                        baseBookMark = null;
                    // それ以外は、比較ブックマークに設定する
                    }else nextBookMark = bm;
                // 比較ブックマークのみ設定済みの場合
                }else if(baseBookMark == null && nextBookMark != null){
                    // もし、比較ブックマークをクリックした場合、比較ブックマークをクリアする
                    if(bm == nextBookMark) nextBookMark = null;
                    // それ以外は、ベースブックマークに設定する
                    else baseBookMark = bm;
                // 両方設定済みの場合
                }else if(baseBookMark != null && nextBookMark != null){
                    // もし、ベースブックマークをクリックした場合、ベースブックマークをクリアする
                    if(bm == baseBookMark) baseBookMark = null;
                    // もし、比較ブックマークをクリックした場合、比較ブックマークをクリアする
                    else if(bm == nextBookMark) nextBookMark = null;
                }
                repaint();
                System.out.println(">>> baseBookMark=" + (baseBookMark == null ? "null" : ""+baseBookMark.getPosition()));
                System.out.println(">>> nextBookMark=" + (nextBookMark == null ? "null" : ""+nextBookMark.getPosition()));
            }
        }

        /**
         * Shows the hovered marker's position as a tooltip; null removes the tooltip when no
         * marker is under the pointer.
         */
        private void mMoved(MouseEvent e){  // マウスホバー時のツールチップを表示する
            BookMark bm = hitBookMark(e.getPoint());
            setToolTipText(bm == null ? null : bm.position+"");
        }

    }

    class BMButton extends BHButton{
        public BMButton(String fileName, String text){
            super(text);
            // The icon file is looked up as a resource relative to this class's package.
            setIcon(new ImageIcon(getClass().getResource(fileName)));
            setFocusPainted(false);
        }
    }

    /**
     * ID is an index into the sorted active positions, set only by getBookMarkWithSearchingID. CID
     * comes from the panel's counter and stays fixed for the bookmark's life.
     */
    public class BookMark{
        public int position, CID;
        public int ID = -1; // GUI上に配置された順番（位置順）
        public String caption;
        boolean active = true; // 一度消去したブックマークも参照やブックマークリスト作成で利用するのでこのフラグで表す。

        public BookMark(int position, int CID, String caption){
            this.position = position;
            this.CID = CID;
            this.caption = caption;
        }

        public int getCID(){
            return CID;
        }
        public int getPosition(){
            return position;
        }

        public String getCaption(){
            return caption;
        }

        public int getID(){
            return ID;
        }

        public void setID(int id){
            this.ID = id;
        }

        public void setActive(boolean value){
            active = value;
        }

        public boolean isActive(){
            return active;
        }


        public String toString(){
            return "position="+position+", CID="+CID+", caption="+caption;
        }
    }

}
