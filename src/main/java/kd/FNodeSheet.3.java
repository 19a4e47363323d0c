package kd;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JTextArea;

import kd.balloonhelp.BHPanel;

public class FNodeSheet extends BHPanel {

	// 他クラス
	FNodeSheet sheet;
	ClientPanel client;
	FNSFrame parent;

	boolean initLWordVisible = true;


	// 図形系
    public int sheetWidth = 400, sheetHeight = 300;

    Hashtable<String, FObject> fObjects = new Hashtable<String, FObject>();
    Hashtable<String, FObject> objSelecteds = new Hashtable<String, FObject>();

	public int initGridWidth = 20;
	public int gridWidth = initGridWidth;

    boolean doResizeInputBox = true;

    public static String GID_nonGrouped = "-1";

    public void select(String OID, boolean state) {
    	String sState = (state ? KDAction.True : KDAction.False);
    	addCommand(OID, KDAction.Select, sState);
    }


    public void move(String OID, int x, int y) {
    	FObject fo = fObjects.get(OID);

    	// Link は移動しない
    	if(fo instanceof FLink)
    		return;

    	int nx = x, ny = y;
    	// grouped のときはリミットチェック無し
    	if(fo.getGID().equals(GID_nonGrouped)) {
		    int foW = fo.getWidth(),     foHalfW = (int)foW/2;
		    int foH = fo.getHeight(),    foHalfH = (int)foH/2;
	
		    // Non-grouped objects are clamped so their centre stays on the sheet. A width of 60 on
		    // a 400-wide sheet limits x to [-30, 370].
		    if(x < -foHalfW)
		    	nx = -foHalfW;
		    else if(x > sheetWidth-foHalfW)
		    	nx = sheetWidth-foHalfW;
		    
		    if(y < -foHalfH)
		    	ny = -foHalfH;
		    else if(y > sheetHeight-foHalfH)
		    	ny = sheetHeight-foHalfH;
		}
	    
    	addCommand(OID, KDAction.Move, Integer.toString(nx)+PS+Integer.toString(ny));
    }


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
    	FObject fo;
    	public EraseObject(FObject fo) {
    		this.fo = fo;
    	}

    	public void run() {
    		// Info 9 is set, then the sheet is repainted four times 50 ms apart, before the Erase
    		// command is queued on this thread. An interrupt ends the loop early but the erase is
    		// still sent.
    		fo.setInfo(9);

    		try {
	    		for(int i=0;i<4;i++) {
	    			Thread.sleep(50L);
	    			Thread.yield();
	    			sheet.repaint();
	    		}
    		}
    		catch (Exception ex) {}

	    	addCommand(fo.getOID(), KDAction.Erase, ".");
    	}
    }


    public static int FOH_NonHighlighted = 0;

    public void highlight(String OID, int h) {
    	addCommand(OID, KDAction.Highlight, new StringBuilder().append(h).toString());
    }




    // 消滅最上位メソッド
    public void erase(String OID) {
    	FObject fo = fObjects.get(OID);

    	// Link labels are never erased on their own.
    	if(fo == null || fo instanceof FLWord)
    		return;

    	// Highlights are cleared first, including a link's label. An object that is no longer
    	// alive is only dropped from the selection.
    	if(fo.isAlive()) {
    		if(fo.isHighlighted())
    			highlight(OID, FOH_NonHighlighted);
    		if(fo instanceof FLink)
    			highlight(((FLink)fo).lWord.getOID(), FOH_NonHighlighted);

    		(new EraseObject(fo)).start();
    	}
    	else {
    		objSelecteds.remove(fo.getOID());
    	}
    }

    
    /**
     * Link labels do not count, so a selection holding only labels erases nothing.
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
    	clearLinkSrc();

    	int c = countErasableFObjects();
    	if(c == 0)
    		return;

        Enumeration en = objSelecteds.elements();

        // 1つだけの場合は確認しない
    	if(c == 1) {
    		eraseFObject((FObject)en.nextElement());
    	}
    	// 複数の場合は確認する
    	else if(KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeObjects")) == KDUtil.YES_OPTION) {
	        Vector<FObject> grouped = new Vector<FObject>();
	        Vector<FObject> nonGrouped = new Vector<FObject>();
	        while (en.hasMoreElements()) {
	        	FObject fo = (FObject)en.nextElement();
	        	if(fo.getGID().equals(GID_nonGrouped))
	        		nonGrouped.add(fo);
	        	else
	        		grouped.add(fo);
	        }
	        
	        int n = nonGrouped.size();
	        for (int i=0;i<n;i++) {
	            erase(((FObject)nonGrouped.get(i)).getOID());
	        }

	        if(grouped.size() > 0) {
	            if(KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeGroupedObjects")) == KDUtil.YES_OPTION) {
			        int n1 = grouped.size();
			        for (int i=0;i<n1;i++) {
			            erase(((FObject)grouped.get(i)).getOID());
			        }
	            }
	        }
    	}
        
        unselectObjSelecteds();
    }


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
       		eraseFObject((FGroup)group.get(0));
    	}
    	// 複数の場合は確認する
    	else if(KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeGroups")) == KDUtil.YES_OPTION) {
	        Vector<FObject> grouped = new Vector<FObject>();
	        Vector<FObject> nonGrouped = new Vector<FObject>();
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
		        erase(((FObject)nonGrouped.get(i)).getOID());
		    }

		    if(grouped.size() > 0) {
		        if(KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeGroupedGroups")) == KDUtil.YES_OPTION) {
			        int n2 = grouped.size();
			        for (int i=0;i<n2;i++) {
			            erase(((FObject)grouped.get(i)).getOID());
			        }
		        }
		    }
    	}
	        
	    unselectObjSelecteds();
    }


    void eraseFObject(FObject fo) {
    	int res = KDUtil.YES_OPTION;

    	// グループ化されている場合は確認する
    	if(!fo.getGID().equals(GID_nonGrouped))
    		res = KDUtil.showConfirmYesNo(parent, I18N.getString("FNodeSheet.removeGroupeChild"));

    	if(res == KDUtil.YES_OPTION) {
		    erase(fo.getOID());
    	}
        return;
    }


    Vector<FObject> fObjectsZOrder = new Vector<FObject>();
    Vector<String> fOIDsCreateOrder = new Vector<String>();
    
    public void addFObject(FObject fo) {
        // The group is added first, then its members are moved after it in fObjectsZOrder.
        fObjectsZOrder.add(fo);
        // GroupedObject の ZOrder はここで再構築する
        if(fo instanceof FGroup)
        	reorderChildrenZOrder((FGroup)fo);
        fOIDsCreateOrder.add(fo.getOID());
        fObjects.put(fo.getOID(), fo);

        repaint();
    }

    private void reorderChildrenZOrder(FGroup fg) {
        for(int i=0;i<fg.groupedObjectInfos.size();i++) {
        	FObject fo = getFObject(((GroupedObjectInfo)fg.groupedObjectInfos.get(i)).OID);

        	// Each child, its link label and the links touching it are moved to the end, each
        	// label right after its link. Nested groups repeat this recursively.
        	fObjectsZOrder.remove(fo);
        	fObjectsZOrder.add(fo);
        	if(fo instanceof FLink) {
        		fObjectsZOrder.remove(((FLink)fo).lWord);
        		fObjectsZOrder.add(((FLink)fo).lWord);
        	}

        	// Link の ZOrder もここで再構築する
        	Vector flinks = getFLinks(fo);
            for(int j=0;j<flinks.size();j++) {
            	FLink fl = (FLink)flinks.get(j);
            	fObjectsZOrder.remove(fl);
            	fObjectsZOrder.add(fl);
            	fObjectsZOrder.remove(fl.lWord);
        		fObjectsZOrder.add(fl.lWord);
            }

            if(fo instanceof FGroup)
            	reorderChildrenZOrder((FGroup)fo);
        }
    }


    /**
     * Tab separator for every command parameter list.
     */
    static String PS = "\t";
    
    public void createNode(int x, int y, int w, int h, int rgba) {
    	// Selection is cleared before a create command. Only the position is snapped to the grid;
    	// size is sent as given.
    	unselectObjSelecteds();

	    addCommand("_", KDAction.CreateNode, 
	    			  Integer.toString(adjustGrid(x)) +PS
					 +Integer.toString(adjustGrid(y))+PS
					 +Integer.toString(w)+PS
					 +Integer.toString(h)+PS
					 +Integer.toString(rgba));
    }


    public void createImageNode(int x, int y, int IID) {
    	unselectObjSelecteds();

    	addCommand("_", KDAction.CreateImageNode, 
					  Integer.toString(adjustGrid(x))+PS
					 +Integer.toString(adjustGrid(y))+PS
					 +Integer.toString(IID));
    }


	public void textChanged(FObject fo, String now) {
		if(fo.isLocked()) {
			cancelEdit();
			return;
		}

		// RESIZE
	    if(doResizeInputBox && !fo.isGrouped()) {
	    	Dimension is = inputBox.getSize();
			if(adjust(getStringBounds(now), is)) {
				inputBox.setSize(is.width, is.height);
		        System.out.println("*** is.getSize()="+is.getSize());
		        System.out.println("*** fo.getSize()="+fo.getSize());
			}
	    }

        // 確定済みの変更分だけを送る
	    if(inputBox.getInputMethodRequests().getCommittedTextLength() == now.length()
	    		&& !inputBoxPrevText.equals(now)) {
			String add = "";
			
			// The edit is sent as the common-prefix length plus the new text from there. Prev
			// "abcd", now "abXd" gives pos 2 and "Xd"; prev "abcd", now "ab" gives pos 2 and "".
			int lenPrev = inputBoxPrevText.length(), lenNow = now.length();
			int pos = 0;
			
			if(lenPrev == 0) {
				pos = 0;
				add = now;
			}
			else if(lenNow == 0) {
				pos = 0;
				add = "";
			}
			else if(lenPrev <= lenNow) {
				pos = compareString(inputBoxPrevText, now);
				add = now.substring(pos);
			}
			else {
				pos = compareString(now, inputBoxPrevText);
				add = now.substring(pos);
			}
			
			// Node size is grown through an Arrange command before the caption edit is queued.
			if(doResizeInputBox && !fo.isGrouped()) {
		    	Dimension is = fo.getSize();
				if(adjust(getStringBounds(now), is)) {
					arrange(fo.getOID(), fo.getX(), fo.getY(), is.width, is.height);
				}
		    }

			// The caption is escaped because PS, a tab, separates command fields.
			addCommand(fo.getOID(), KDAction.EditCaption, 
							Integer.toString(pos)+PS
						  +encodeTabAndCR(add));
			
			// The baseline is read back from inputBox, so the next diff starts from what the box
			// shows.
			inputBoxPrevText = inputBox.getText();
	    }
	}


	public int maxNodeWidth;
	private boolean adjust(Dimension src, Dimension dst) {
		boolean resized = false;
	    if (src.width > dst.width) {
			// Rounds up to the next grid multiple plus one, and only ever grows. With gridWidth
			// 20, a width of 45 becomes ceil(44/20)*20+1 = 61, and 41 stays 41.
			dst.width = (int)Math.ceil((double)(src.width-1)/gridWidth)*gridWidth+1;
	    	resized = true;
		}
	    if (src.height > dst.height) {
			dst.height = (int)Math.ceil((double)(src.height-1)/gridWidth)*gridWidth+1;
	    	resized = true;
		}
		return resized;
    }


	private Dimension getStringBounds(String s) {
		FontMetrics fm = inputBox.getGraphics().getFontMetrics();
		String[] rows = s.split("\n");
			
	    int w = 0, sw = 0, n = rows.length;
	    int m = 0;

	    int marginW = inputBox.getMargin().left +inputBox.getMargin().right;
	    int marginH = inputBox.getMargin().top +inputBox.getMargin().bottom;
	    
	    int foWidth = fObjects.get(inputBoxOID).getWidth();
	    int maxWidth = (foWidth > maxNodeWidth ? foWidth : maxNodeWidth);
	    
	    for (int i=0;i<n;i++) {
	    	sw = fm.stringWidth(rows[i])+marginW;
	    	if(sw > w)
	    		w = sw;

	    	// Once the widest row reaches maxWidth, each row adds floor(sw/maxWidth) extra wrapped
	    	// lines. With maxWidth 200, a 450-pixel row adds 2.
	    	if(w >= maxWidth) {
	    		w = maxWidth;
	    		m += (int)Math.floor((float)sw/maxWidth);
	    	}
	    }

	    int fh = fm.getHeight();
	    int minH = (initGridWidth > fh ? initGridWidth : fh);

	    // １行でフォント高さが最小高さに近い場合は最小高さにそろえる
	    int h = (n+m == 1 && Math.abs(fh-minH) < 6 ? minH : fh*(n+m)+marginH);
	  	
	    return new Dimension(w, h);
    }

    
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


    public void link(String srcOID, String dstOID) {
        addCommand("_", KDAction.CreateLink, srcOID+PS+dstOID+PS+(initLWordVisible ? KDAction.True : KDAction.False));
    }

    public void setLWordVisible(String OID, boolean visible) {
    	FLWord lw = (FLWord)getFObject(OID);
    	
    	// Selection moves to the label when it is shown and back to its link when hidden. A hidden
    	// label also loses its handle and highlight.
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
    	addCommand(OID, KDAction.SetLWordVisible, (visible ? KDAction.True : KDAction.False));
    }

    public void setLinkWidth(String OID, int width) {
    	addCommand(OID, KDAction.SetLinkWidth, Integer.toString(width));
    }

    private void clearLinkSrc() {
		if(linkSrc != null) {
			linkSrc.setInfo(0);
			linkSrc = null;
		}
    }

    
    Hashtable<String, FObject> objHighlighteds = new Hashtable<String, FObject>();
	public void setHighlight(FObject fo, int lv) {
		fo.setHighlight(lv);
		// Level 0 removes the object from objHighlighteds; any other level records it.
		if(lv == 0)
			objHighlighteds.remove(fo.getOID());
		else
			objHighlighteds.put(fo.getOID(), fo);
	}

    public int getPaintHighlightBlinkCount() {
    	return client.highlightBlinkCount;
    }


    // 色変更
    public void setColor(Color color) {
        if(objSelecteds.size() > 0) {
            Enumeration en = objSelecteds.elements();
            while(en.hasMoreElements()){
            	addCommand(((FObject)en.nextElement()).getOID(), KDAction.SetColor, Integer.toString(color.getRGB()));
		    }
            
            // The input box takes the colour too, so an open edit matches the node.
            inputBox.setBackground(color);
        }
    }
    
    
    public void setExLink(String OID, StringDynamicArray info) {
        // Every entry gets a trailing "." and entries are tab-separated: "a", "b" becomes
        // "a.\tb.".
        String tmp = String.valueOf(info.get(0))+".";
        for(int i=1;i<info.size();i++)
        	tmp += PS +String.valueOf(info.get(i))+".";
    	addCommand(OID, KDAction.SetExLink, tmp);
    }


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
     * x and y are offsets from the group's origin, as updateLocation shows.
     */
    class GroupedObjectInfo
    {
        public String OID = "-99";
        public int x, y;
        public GroupedObjectInfo(String OID, int x, int y) {
            this.OID = OID;
        	this.x = x;
            this.y = y;
        }
        public void updateLocation(FNodeSheet.FGroup fg, FObject fo) {
            this.x = fo.getX()-fg.getX();
            this.y = fo.getY()-fg.getY();
        }
    }

    private void enumerateChildren(FGroup fg, Hashtable<String, FObject> allChildren) {
        for(int i=0;i<fg.groupedObjectInfos.size();i++) {
        	FObject fo = getFObject(((GroupedObjectInfo)fg.groupedObjectInfos.get(i)).OID);
            allChildren.put(fo.getOID(), fo);
            if(fo instanceof FGroup) {
            	enumerateChildren((FGroup)fo, allChildren);
            }
        }
    }

    public void createGroup() {
    	if(objSelecteds.size() == 0)
    		return;

     	Hashtable<String, FObject> allChildren = new Hashtable<String, FObject>();
    	Hashtable<String, FObject> objToBeGrouped = new Hashtable<String, FObject>();
    	Vector<FObject> linksToBeGrouped = new Vector<FObject>();

    	// まずLinkのみ抽出・選択除く
        Enumeration en = objSelecteds.elements();
        while (en.hasMoreElements()) {
        	FObject fo = (FObject)en.nextElement();
        	// Every selected object is unselected, even ones left out of the group.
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
        		linksToBeGrouped.add(fo);
        		continue;
        	}

        	allChildren.put(fo.getOID(), fo);
        	objToBeGrouped.put(fo.getOID(), fo);
        	
        	// FGroupが含まれていたら再帰的に childを取得
        	if(fo instanceof FGroup) {
        		enumerateChildren((FGroup)fo, allChildren);
           	}
        }

        // FLinkでallChildrenの中にsrcとdstが含まれているならGroupingに含める
        int n = linksToBeGrouped.size();
        for(int i=0;i<n;i++) {
        	FLink fl = (FLink)linksToBeGrouped.get(i);
        	if(allChildren.containsKey(fl.src.getOID()) &&
        	   allChildren.containsKey(fl.dst.getOID()))
        		objToBeGrouped.put(fl.getOID(), fl);
        }


        if(objToBeGrouped.size() == 0)
        	return;

        GroupedObjectInfo[] goi = new GroupedObjectInfo[objToBeGrouped.size()];

        // fObjectsZOrderを使う
        int i = 0;
        int n1 = fObjectsZOrder.size();
        for(int j=0;j<n1;j++) {
        	FObject fo = fObjectsZOrder.get(j);
        	// Hashtable.contains tests values, not keys. Walking fObjectsZOrder keeps the members
        	// in their current stacking order.
        	if(objToBeGrouped.contains(fo))
        		goi[i++] = new GroupedObjectInfo(fo.getOID(), fo.getX(), fo.getY());
        }

        Rectangle gr = calcFGroupRect(goi);
        String params = Integer.toString(gr.x)+PS
					 	+Integer.toString(gr.y)+PS
					 	+Integer.toString(gr.width)+PS
					 	+Integer.toString(gr.height);

		// Member positions become relative to the group rectangle. Params are x, y, w, h, then one
		// OID, x, y triple per member.
		for(i=0;i<goi.length;i++) {
			goi[i].x -= gr.x;
			goi[i].y -= gr.y;
        	params += PS+goi[i].OID+PS+
										goi[i].x+PS+
										goi[i].y;
        }
        addCommand("_", KDAction.CreateGroup, params);
    }


	public Rectangle calcFGroupRect(FNodeSheet.GroupedObjectInfo[] goi) {
		// 左上と右下を求める
	    int x1 = 99999, y1 = 99999, x2 = 0, y2 = 0;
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
		
	    // The bounds are padded by initGridWidth on every side. Objects spanning x 100 to 180 give
	    // x 80 and width 120.
	    return new Rectangle(x1-margin, y1-margin, x2-x1+margin2, y2-y1+margin2);
	}


    public Rectangle calcFGroupRect(String OID) {
        Vector vgoi = ((FNodeSheet.FGroup)fObjects.get(OID)).getGroupedObjectInfos();
        GroupedObjectInfo[] goi = new GroupedObjectInfo[vgoi.size()];
        for(int i=0;i<vgoi.size();i++)
        	goi[i] = (GroupedObjectInfo)vgoi.get(i);
        return calcFGroupRect(goi);
    }


    public void dropImageFile(File file, Point dropPoint) {
    	dropImageFile(file, dropPoint, true);
    }
	/**
	 * Drops by file name are placed at the point without centring.
	 */
	public void dropImageFile(String fileName, Point dropPoint) {
    	dropImageFile(new File(fileName), dropPoint, false);
	}
    public void dropImageFile(File file, Point dropPoint, boolean center) {
    	if(file != null) {
			int[] ret = client.registImage(file, -1);
			if(ret != null) {
				// ret[3] == 1 sends the image to the background. Otherwise ret[1] and ret[2] are
				// halved and subtracted when center is set, placing the drop point at the image
				// centre.
				if(ret[3] == 1)
					sheet.setBGImage(ret[0]);
				else {
					if(center)
						dropPoint.translate(-(int)(ret[1]/2), -(int)(ret[2]/2));
		            createImageNode(dropPoint.x, dropPoint.y, ret[0]);
				}
			}
    	}
    }


	FObject linkSrc = null;
	ResizeHandle rHandle = null;
	JTextArea inputBox = new JTextArea();
	String inputBoxOID = "";
	String inputBoxPrevText;

}
