package kd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import kd.balloonhelp.BHPanel;

/*
 * Class FNodeSheet
 *
 * CreateObjects command format (pasteFObjects):
 *      "2" + "\t" + SID + "\t" + cidFNode + "\t" + cidFGroup + "\t" + cidFLink
 *              + { [ FOT_FNode + "\t" + cid + "\t" + x + "\t" + y + "\t" + w + "\t" + h + "\t" + nodetype
 *                 + "\t" + colorRGB + "\t" + text + "."     @FNT_Label
 *                 + "\t" + imgID + "\t" + "."               @FNT_Image
 *                 ]}
 *              + { [ FOT_FGroup + "\t" + cid + "\t" + x + "\t" + y + "\t" + w + "\t" + h
 *                  + "\t" + colorRGB + "\t" + title + "."
 *                  + "\t" + count + { [ "\t" + type+cid + "\t" + relx + "\t" + rely ]} ]}
 *              + { [ FOT_FLink + "\t" + cid + "\t" + srcType+CID + "\t" + dstType+CID + "\t" + colorRGB
 *                  + "\t" + w + "\t" + h + "\t" + wordColorRGB + "\t" + visibility + "\t" + description + "."]}
 *
 */
public class FNodeSheet extends BHPanel {

    FNodeSheet sheet;
    ClientPanel client;

    FNSFrame parent;

    int SID = -1;

    public static int
            WM_Edit     = 1     // 編集モード
            ;

    Hashtable<String,FObject> fObjects = new Hashtable<String,FObject>(); // 編集用生データ
    Hashtable<String,FObject> objShadows = new Hashtable<String,FObject>(); // サイズ/リンクポイント選択時のユーザインタラクティブ用のダミーの表示オブジェクト
    Hashtable<String,FObject> objSelecteds = new Hashtable<String,FObject>(); // 選択オブジェクト

    Vector<String> fOIDsCreateOrder = new Vector<String>(); // 作成順序維持用のOID（コピー作成時）

    FObject linkSrc = null;

    ResizeHandle rHandle = null;

    JTextArea inputBox = new JTextArea();
    String inputBoxOID = "";
    FObject inputBoxTarget;
    String inputBoxPrevText;

    public int initGridWidth = 20;

    static String PS = "\t"; // コマンドの区切り文字

    //------------------
    class GroupedObjectInfo {
    /*  Grouped Object の相対位置を管理 */
        public String OID = "-99";
        public int x;
        public int y;
        public GroupedObjectInfo( String OID, int x, int y ) {
            this.OID = OID;
            this.x = x;
            this.y = y;
        }
        /**
         * This stores the offset from the group's top-left. A group at (100,50) and an object at
         * (130,90) give (30,40).
         */
        public void updateLocation( FGroup fg, FObject fo ) {
            x = fo.getX() - fg.getX();
            y = fo.getY() - fg.getY();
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
        // An empty selection still replaces the clipboard, which makes a later paste return at
        // once.
        if ( objSelecteds.size() == 0 ) {
            client.setClipBoard( new Vector() );
            return;
        }
        // The clipboard ends up as [SID, N, G, L, objects...]. The counts are inserted at index 0
        // in reverse order below, and pasteFObjects reads items 0 to 3 as that header and every
        // item from index 4 on as an FObject.
        Vector clipBoard = new Vector();

        int cidFNode = 0, cidFGroup = 0, cidFLink = 0;
        Hashtable objAllSelecteds = new Hashtable();

        // A selected group pulls in all its members, and nested groups are followed to any depth,
        // so paste can resolve every member reference.
        for(Enumeration en=objSelecteds.elements(); en.hasMoreElements();) {
            FObject fo = (FObject)en.nextElement();
            if ( fo instanceof FGroup ) copyChildren((FGroup)fo, objAllSelecteds);
            objAllSelecteds.put(fo.getOID(), fo);
        }
        // The walk follows fOIDsCreateOrder rather than the selection, so objects are copied in
        // creation order. An object whose OID is not in that list is never copied.
        int n = fOIDsCreateOrder.size();
        for( int i=0; i<n; i++ ) {
            String OID = fOIDsCreateOrder.get(i).toString();
            FObject fo = (FObject)objAllSelecteds.get(OID);
            if ( fo != null ) {
                if ( fo instanceof FNode ) {
                    // CID is overwritten on the live object. Each type counts from 0 on its own,
                    // so "n0", "g0" and "l0" can all appear in one paste.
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
                    // A link is copied only when both its ends are copied too and neither end is a
                    // link word. Any other selected link is dropped without notice.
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
     * Children are looked up in fObjects by the OIDs stored in the group and added under those
     * OIDs.
     */
    public void copyChildren(FGroup fg, Hashtable copied) {
        Vector gois = fg.getGroupedObjectInfos();
        for( int i=0; i<gois.size(); i++ ) {
            String OID = ((GroupedObjectInfo)gois.get(i)).OID;
            FObject fo = (FObject)fObjects.get(OID);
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
        Vector clipBoard = client.getClipBoard();
        if ( clipBoard.size() == 0 ) return;

        // Links and group members are written as type letter plus CID, for example "n3", because
        // the receiver knows the copies only by these CIDs.
        Hashtable convOIDtoCID = new Hashtable(); // OID から CID への変換表
        Hashtable copiedFObjects = new Hashtable(); // Vector から Hashtableに変換

        // Only nodes and groups set the minimum, since links carry no position of their own.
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
        Point vp = parent.getViewScrollBarValue();
        // This offset moves the copied block so its top-left node or group lands one grid width
        // past the grid-adjusted scroll position. If adjustGrid(vp.x) is 100, minX is 340 and the
        // grid is 20, addX is -220 and the object at 340 lands at 120.
        int addX = adjustGrid(vp.x) - minX + initGridWidth;
        int addY = adjustGrid(vp.y) - minY + initGridWidth;

        StringBuffer sb = new StringBuffer();
        // "2" is the command code of the CreateObjects format in the class header.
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
                // Text fields have tabs and CRs encoded because a tab is the field separator. The
                // trailing "." closes the variable-length part of each object.
                if ( fn.getFNodeType() == FNT_Label ) {
                    sb.append(PS); sb.append(fn.getBackground().getRGB());
                    sb.append(PS); sb.append(encodeTabAndCR(fn.getText()));
                    sb.append(".");
                } else if ( fn.getFNodeType() == FNT_Image ) {
                    sb.append(PS); sb.append(fn.IID);
                    sb.append(PS); sb.append(".");
                }
            } else if ( fo instanceof FGroup ) {
                FGroup fg = (FGroup)fo;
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

                Vector gois = fg.getGroupedObjectInfos();
                int copiedChildrenNum = 0;
                StringBuffer gsb = new StringBuffer();
                for( int ci=0, cn=gois.size(); ci<cn; ci++ ) {
                    GroupedObjectInfo goi = (GroupedObjectInfo)gois.get(ci);
                    FObject cfo = (FObject)copiedFObjects.get(goi.OID);
                    // Member positions are written relative to the group's unshifted x and y. The
                    // paste offset cancels out, so members keep their place inside the group.
                    gsb.append(PS); gsb.append(getFObjectType(goi.OID)+convOIDtoCID.get(goi.OID)); // 種別 + CID
                    gsb.append(PS); gsb.append(cfo.getX() - x);
                    gsb.append(PS); gsb.append(cfo.getY() - y);
                    copiedChildrenNum ++;
                }
                System.out.println("   "+"childrenNum="+copiedChildrenNum);

                // The member count must come before the member entries, so the entries are
                // collected in gsb first and appended after it.
                sb.append(PS); sb.append(copiedChildrenNum);
                sb.append(gsb);
            } else if ( fo instanceof FLink ) {
                FLink fl = (FLink)fo;
                sb.append(PS); sb.append(FOT_FLink);
                sb.append(PS); sb.append(fl.CID);
                // Both ends are known to be on the clipboard, because copyFObjects drops any link
                // whose ends were not copied.
                sb.append(PS); sb.append(getFObjectType(fl.src.getOID())+convOIDtoCID.get(fl.src.getOID()));
                sb.append(PS); sb.append(getFObjectType(fl.dst.getOID())+convOIDtoCID.get(fl.dst.getOID()));
                sb.append(PS); sb.append(fl.getBackground().getRGB());
                // The link word's size, color, visibility and text are carried by the link itself,
                // since link words are never copied as objects of their own.
                FLWord fw = fl.lWord;
                sb.append(PS); sb.append(fw.getWidth());
                sb.append(PS); sb.append(fw.getHeight());
                sb.append(PS); sb.append(fw.getBackground().getRGB());
                sb.append(PS); sb.append(KDAction.getBoolean(fw.isVisible()));
                sb.append(PS); sb.append(encodeTabAndCR(fw.getText()));
                sb.append(".");
            }
        }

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
        inputBox.setLineWrap(true);
        inputBox.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color.black),
                        BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // key listener for input box
        inputBox.addKeyListener( new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode()==KeyEvent.VK_TAB) e.setKeyCode(KeyEvent.VK_CANCEL);
            }
            public void keyReleased(KeyEvent e) {
                // Every non-action key release sends the full text, so each typed character
                // becomes a change. Arrows, Home, function keys and the like send nothing.
                if ( inputBoxTarget != null && (!e.isActionKey()) )
                    textChanged(inputBoxTarget, inputBox.getText());
            }
        });

        // set popupTrigger to inputBox
        JPopupMenu popup = new JPopupMenu();
        InputBoxPopupActionListener pal = new InputBoxPopupActionListener();
        // Items are told apart by the name set here, not by the caption, which is localized. These
        // names must match the strings tested in actionPerformed.
        addMenuItem(popup, pal, "cut", I18N.getString("cut") );
        addMenuItem(popup, pal, "copy", I18N.getString("copy") );
        addMenuItem(popup, pal, "paste", I18N.getString("paste") );
        inputBox.addMouseListener(new InputBoxPopupTriggerListener(popup));
    }

    // ＜ポップアップトリガーリスナー＞
    class InputBoxPopupTriggerListener extends MouseAdapter {
        private JPopupMenu popup = null;

        public InputBoxPopupTriggerListener(JPopupMenu popup) {
            this.popup = popup;
        }

        public void mouseReleased(MouseEvent e) {
            // The menu opens on a right-button release, or on a left-button release with Ctrl
            // held.
            if ( e.getButton() == MouseEvent.BUTTON3
                 || e.getButton() == MouseEvent.BUTTON1 && e.isControlDown() ) {
                popup.show((JComponent)e.getSource(), e.getX(), e.getY());
            }
        }
    }

    // ＜アクションリスナー＞
    class InputBoxPopupActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object o = e.getSource();
            if ( o == null || (!(o instanceof JMenuItem)) ) return;

            String name = ((JMenuItem)o).getName();
            if ( name.equals("cut") ) {
                copySelection();
                insertString("");
                textChanged(inputBoxTarget, inputBox.getText());
            } else if ( name.equals("copy") ) {
                copySelection();
            } else if ( name.equals("paste") ) {
                Clipboard clipboard = 
                        Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable object = clipboard.getContents(null);
                try {
                    // Contents that are not text end in the caught exception and are ignored. An
                    // empty string changes nothing and sends no change.
                    String copied = (String)object.getTransferData(DataFlavor.stringFlavor);
                    if ( copied != null && copied.length() > 0 ) {
                        insertString(copied);
                        textChanged(inputBoxTarget, inputBox.getText());
                    }
                } catch ( UnsupportedFlavorException | IOException ex ) {}
            }
        }

        private void copySelection() {
            String str = inputBox.getSelectedText();
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection selection = new StringSelection(str);
            clipboard.setContents(selection, null);
        }

        private void insertString(String text) {
            boolean selected = (inputBox.getSelectedText() != null);
            // The text replaces the selection if there is one, otherwise it goes in at the caret,
            // and the caret ends just after it. For "abcd" with 1..3 selected, inserting "X" gives
            // "aXd" with the caret at 2.
            int startPos = selected ? inputBox.getSelectionStart() : inputBox.getCaretPosition();
            int endPos = selected ? inputBox.getSelectionEnd() : startPos;
            String prev = inputBox.getText();
            inputBox.setText(prev.substring(0, startPos) + text + prev.substring(endPos));
            inputBox.setCaretPosition(startPos + text.length());
        }
    }

    private JMenuItem addMenuItem(JComponent p, ActionListener pal, String name, String caption) {
        JMenuItem mi = new JMenuItem(caption);
        addMenuItem(p, pal, name, mi);
        return mi;
    }

    private void addMenuItem(JComponent p, ActionListener pal, String name, JMenuItem mi) {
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
        // This needs rHandle to have been created already.
        hideInputBox();
        objShadows.clear();
        rHandle.setVisible(false);
    }

    private void hideInputBox() {
        // The target is cleared first, so a late key release no longer reports text.
        inputBoxOID = ""; inputBoxTarget = null;
        inputBox.setVisible(false); sheet.remove(inputBox);
    }

//---------------------------------------------------------
/*
 * 入力ボックスの設定
 *
    +void setInputBox(FObject fo)
*/
    public void setInputBox(FObject fo) {
        // Passing null commits the edit. The target gets the box text and a change is sent before
        // the box is hidden. With no target it only hides.
        if ( fo == null ) {
            // 編集中のテキストを確定して入力ボックスを閉じる
            if ( inputBoxTarget != null ) {
                String text = inputBox.getText();
                inputBoxTarget.setText(text);
                textChanged(inputBoxTarget, text);
            }
            hideInputBox();
        } else {
            // 生成
            inputBoxOID = fo.getOID();
            inputBoxTarget = fo;

            inputBox.setVisible(true);
            // The box sits one pixel inside the object's top-left corner.
            inputBox.setBounds(fo.getX()+1, fo.getY()+1, fo.getWidth()-1, fo.getHeight()-1);
            inputBox.setFont(fo.getFont());
            inputBox.setText(fo.getText());
            // The false flag drops alpha, so the box is always opaque.
            inputBox.setBackground(new Color(fo.getBackground().getRGB(),false));

            float[] hsbBack = new float[3];
            Color.RGBtoHSB(
                fo.getBackground().getRed(),
                fo.getBackground().getGreen(),
                fo.getBackground().getBlue(),
                hsbBack
            );
            // A background brighter than 0.63 gets black text, otherwise white. colorNodeBack
            // (153,204,240) has brightness 240/255, about 0.94, so it gets black. colorLink
            // (20,20,20), about 0.08, gets white.
            Color rgbFont = ( hsbBack[2] > 0.63F ) ? Color.black : Color.white;
            inputBox.setForeground(rgbFont);
            inputBox.setCaretColor(rgbFont);
            inputBox.setTabSize(fo.getTabSize());
            // The caret is placed at the end of the text with no selection.
            int endPos = inputBox.getText().length();
            inputBox.setSelectionStart(endPos);
            inputBox.setSelectionEnd(endPos);
            inputBox.setCaretPosition(endPos);
            // This keeps the text as it was when editing began.
            inputBoxPrevText = inputBox.getText();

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
        FObject linkDst;
        public LinkNodes( FObject dst ) { linkDst = dst; }
        public void run() {
            // The target is marked and the sheet repainted four times about 25 ms apart before
            // linking. This runs on this thread, not the caller's.
            linkDst.setInfo(1);
            try { for( int i=0; i<4; i++ ) { Thread.sleep(25); Thread.yield(); sheet.repaint(); }
            } catch( Exception ie ) {}

            // Only a live link with the same source and destination counts as a duplicate. A link
            // in the reverse direction does not block a new one.
            boolean noDetected = true;
            for(Enumeration en=fObjects.elements(); en.hasMoreElements();) {
                Object o = en.nextElement();
                if ( !(o instanceof FLink) ) continue;
                FLink fl = (FLink)o;
                if ( fl.isAlive()
                    && fl.src.getOID().equals(linkSrc.getOID())
                    && fl.dst.getOID().equals(linkDst.getOID()) ) {
                    noDetected = false;
                    break;
                }
            }
            if ( noDetected )
                sheet.link(linkSrc.getOID(), linkDst.getOID());
            else {
                // Markers are reset here only. A new link goes through sheet.link instead.
                linkSrc.setInfo(0); linkDst.setInfo(0);
            }

            // linkSrc must be non-null until this point. It is cleared, and the mode returns to
            // edit whether or not a link was made.
            linkSrc = null;
            setWorkMode(WM_Edit);
        }
    }

//---------------------------------------------------------
/*
 * オブジェクトを消去する
 *  - 消去状態のマーク付け
    class EraseObject extends Thread
        +constructor(FObject fo)
        +void run()
 */
    class EraseObject extends Thread {
        FObject fo;
        public EraseObject( FObject fo ) { this.fo = fo; }
        public void run() {
            // The object is only marked and animated with four repaints about 50 ms apart. Removal
            // is requested through the Erase command that follows.
            fo.setInfo(9);
            try { for( int i=0; i<4; i++ ) { Thread.sleep(50); Thread.yield(); sheet.repaint(); }
            } catch( Exception ie ) {}
            addCommand(fo.getOID(), KDAction.Erase, ".");
        }
    }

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
    public static Color colorOther = new Color(16, 16, 16);
    public static Color colorLocked = new Color(192, 16, 16);
    public static Color colorSelected = new Color(160, 160, 160);
    public static Color colorHighlighted = new Color(240, 0, 240);
    /**
     * This is the same Color object as colorSelected, not a copy of it.
     */
    public static Color colorShadow = colorSelected;

    public static Color colorGrid = Color.lightGray;
        // color of default node
    public static Color colorNodeFont = new Color(60, 60, 80);
    public static Color colorNodeBack = new Color(153, 204, 240);
        // color of group node
    public static Color colorGroupFont = Color.black;
    public static Color colorGroupBack = new Color(192, 192, 192);
        // color of link and those of link type node
    public static Color colorLink = new Color(20, 20, 20);
    public static Color colorLWord = ColorPanel.Yellow;
        // color of background of SheetPanel
    public static Color colorSheet = new Color(253, 253, 253);

    private static final float[] dash1 = {4.0f, 4.0f};
    private static final float[] dash2 = {2.0f, 2.0f};
    private static final float[] dash3 = {6.0f, 2.0f};
    private static final float[] dash4 = {10.0f, 2.0f};

    public static BasicStroke bs1 = new BasicStroke(1.0f);
    public static BasicStroke bs2 = new BasicStroke(2.0f);
    public static BasicStroke bs3 = new BasicStroke(3.0f);
    public static BasicStroke bs4 = new BasicStroke(4.0f);
    public static BasicStroke bs5 = new BasicStroke(5.0f);

    /**
     * All dashed strokes are 5 px wide except ds3b, which is 8 px. Each dash array gives the on
     * and off lengths, so dash1 is 4 on, 4 off.
     */
    public static BasicStroke ds1 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
    public static BasicStroke ds2 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash2, 0.0f);
    public static BasicStroke ds3 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash3, 0.0f);
    public static BasicStroke ds3b = new BasicStroke(8.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash3, 0.0f);
    public static BasicStroke ds4 = new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash4, 0.0f);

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
        return fObjects.get(OID);
    }

    public String getFObjectType(String OID) {
        // The type is the first character of the OID and matches the FOT_ letters. An empty OID
        // throws.
        return OID.substring(0,1);
    }

    public FLink getFLink(String srcOID, String dstOID) {
        for(Enumeration en=fObjects.elements(); en.hasMoreElements();) {
            Object o = en.nextElement();
            if ( o instanceof FLink ) {
                FLink fl = (FLink)o;
                // Dead links are skipped. When more than one live link matches, the first one in
                // hash order is returned.
                if ( fl.isAlive() &&
                     fl.src.getOID().equals(srcOID) && fl.dst.getOID().equals(dstOID) )
                    return fl;
            }
        }
        return null;
    }

    public Vector getFLinks(FObject target) {
        Vector<FLink> flinks = new Vector<>(10);
        for(Enumeration en=fObjects.elements(); en.hasMoreElements();) {
            Object o = en.nextElement();
            if ( o instanceof FLink ) {
                FLink fl = (FLink)o;
                // A link counts if the target is at either end, so both directions are returned.
                if ( fl.isAlive() &&
                     (fl.src.getOID().equals(target.getOID()) || fl.dst.getOID().equals(target.getOID())) )
                        flinks.add(fl);
            }
        }
        return flinks;
    }

    public static String FOT_FObject = "o";
    public static String FOT_FNode   = "n";
    public static String FOT_FGroup  = "g";
    public static String FOT_FLink   = "l";
    public static String FOT_FLWord  = "w";

    public static String GID_nonGrouped = "-1";
    public static String OID_All = "-9";

    public static int FNT_Label = 0;
    public static int FNT_Image = 1;

    public static int FOH_NonHighlighted = 0;
    public static int FOH_Normal = 5;
    public static int FOH_Strong = 9;

    public static int FDT_Normal   = 0;
    public static int FDT_Shadow   = 1;
    public static int FDT_Sandwich = 2;
    public static int FDT_Fringe   = 3;

    public Dimension getDefaultFObjectSize() {
        // The default size is 4 by 2 grid cells, which is 80 by 40 at the initial grid width of
        // 20.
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
    class FObject extends JTextArea {
        FObject me;

        public int ID;
        public int UID, CID, lockedUID;
        public String GID;

        boolean
            selected = false,
            locked = false,
            alive = true,

            linkable = true,
            stretchable = true,
            directEditable = true,
            resizable = true,

            nowBeReplaying = false;

        Hashtable links = new Hashtable();
        Vector<String[]> exLinkSheet = new Vector<>();
        Vector<String[]> exLinkURL = new Vector<>();
    }

}
