/*
 * Static helpers for the kd package: splitting tab-separated strings, placing windows on the
 * screen, trimming file names and paths, showing option dialogs, scaling fonts to the platform's
 * metrics, and formatting the current time. The font scale and default font are computed on first
 * use and cached. The icons and the class used by createIcon are set only by the constructor, so
 * an instance must exist before createIcon is called.
 */
package kd;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class KDUtil
{
	public static final String PS = "\t";
	public static final String VS = ",";
	/**
	 * Set once when the class loads. An os.name containing "Win" gives "\r\n", and one with "Mac"
	 * but not "OS X" gives "\r". Anything else, such as "Linux" or "Mac OS X", gives "\n".
	 */
	public static String CR = "\n"; //line Feed
	static{
		String os = System.getProperty("os.name");
		System.out.println("OS Name=" + os);
		if(os.indexOf("Win") >= 0){
			CR = "\r\n"; 
		}else if(os.indexOf("Mac") >= 0 && os.indexOf("OS X") < 0){	// Mac OS X ends lines like Unix
			CR = "\r"; 
		}else{
			CR = "\n"; 
		}
	}
	
	public static final String SplitTerminal = PS + ".";
	public static final int PSLength = PS.length();

	public static ImageIcon kdIcon = null;
	public static ImageIcon kdIcon32 = null;
	private static float fontScale = 0;
	private static Font defaultFont = null;
	
	public static Class thisClass = null;

	public static int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;
	public static int YES_OPTION = JOptionPane.YES_OPTION;
	public static int NO_OPTION = JOptionPane.NO_OPTION;
	public static int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;
	public static int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;

	public KDUtil(){
		kdIcon = new ImageIcon(getClass().getResource("image/icon16.gif"));
		kdIcon32 = new ImageIcon(getClass().getResource("image/icon32.gif"));
		thisClass = getClass();
	}
	
	/**
	 * Needs a KDUtil built first, because thisClass is null until the constructor sets it. The
	 * name resolves relative to that class's package.
	 */
	public static ImageIcon createIcon(String fname){
    	return new ImageIcon(thisClass.getResource(fname));
	}

	/**
	 * Splits at the first tab, so "a\tb\tc" gives {"a", "b\tc"}. With no tab, or a tab at index 0,
	 * the result is null.
	 */
	public static String[] getFirstToken(String target){
		int pos = target.indexOf(PS);
		if(pos > 0){
			return new String[]{target.substring(0, pos) , target.substring(pos + PSLength)};
		}else{
			return null;
		}
	}
	//get only first section
	public static String getFirstTokenOnly(String target){
		int pos = target.indexOf(PS);
		if(pos > 0){
			return target.substring(0, target.indexOf(PS));
		}else{
			return null;
		}
	}
	
	//get first , second token
	public static String[] getFirstAndSecondToken(String target){
		// Needs two tabs: "a\tb\tc" gives {"a", "b"}, while a string with fewer tabs makes
		// substring throw StringIndexOutOfBoundsException.
		int pos = target.indexOf(PS);
		return new String[]{target.substring(0, pos) , target.substring(pos + PSLength, target.indexOf(PS ,pos + PSLength))};
	}
	
	public static String getNextTokens(String target){
		int pos = target.indexOf(PS);
		if(pos > 0){
			return target.substring(pos + PSLength);
		}else{
			return "";
		}
	}
	
	//delete RightChar
	public static String trimRightChar(String s){
		int len = s.length();
		return (len > 1)?s.substring(0 , len-1):s;
	}

	public static void center(Window frame){
		center(frame,0.5f,0.5f);
	}

	public static void center(Window frame , float hPosition , float vPosition){
		frame.setLocation( getCenterBounds(frame.getWidth(),frame.getHeight() ,hPosition , vPosition).getLocation());
	}
	
	public static Rectangle getCenterBounds(int w , int h){
		return getCenterBounds(w, h, 0.5f,0.5f);
	}
	
	/**
	 * Width and height are first clamped to the screen, then each fraction places the box in the
	 * space left over. On a 1920x1080 screen an 880x460 box at 0.5, 0.5 lands at (520, 310); a
	 * fraction of 0 puts it at the left or top edge and 1 at the right or bottom.
	 */
	public static Rectangle getCenterBounds(int w , int h , float hPosition , float vPosition){
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if(h > screenSize.height)
			h = screenSize.height;
		if(w > screenSize.width)
			w = screenSize.width;
		return new Rectangle((int)((screenSize.width - w) * hPosition) , (int)((screenSize.height - h) * vPosition) ,w,h);
	}

	public static void maximize(Window frame){
		// A JFrame first gets a centred size of 80% of the usable screen area, so it has those
		// bounds when it leaves the maximized state. Other windows simply take the whole usable
		// area.
		if(frame instanceof JFrame){	
			Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			frame.setSize((int)(r.width * 0.8),(int)(r.height * 0.8));
			center(frame);
			((JFrame)frame).setExtendedState(JFrame.MAXIMIZED_BOTH);
		}else{
			frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		}
	}
	
	public static String cutStringLength(String s , int lenB){
		// Cuts one trailing character per recursive call until the byte length in the default
		// charset is at most lenB, so a multi-byte character counts more than once. For example,
		// "abcdef" with lenB 4 gives "abcd".
		return (s.getBytes().length > lenB)?cutStringLength(s.substring(0 ,s.length() -1), lenB):s;
	}
	
	public static String extractFileName(String fileName){
		String name = "";
		if(!fileName.equals("")){
			// The path-list separator and the name separator both split the path, and the last
			// piece is kept. The extension is removed only when its dot is past index 0, so
			// "/pics/a.jpg" gives "a" on a '/' system and ".profile" stays whole.
			StringTokenizer st = new StringTokenizer(fileName ,File.pathSeparator + File.separator);
			while(st.hasMoreTokens())
				name = st.nextToken();
			int pos = name.lastIndexOf('.');
			if(pos > 0){
				name = name.substring(0 ,pos);
			}
			return name;
		}else
			return name;
	}
	
	public static String getExtension(String fname){
		return fname.substring(fname.lastIndexOf(".") + 1);
	}

	public static boolean isImage(String fname){
		String ext = getExtension(fname).toLowerCase();
		if(ext.equals("jpg") || ext.equals("png") || ext.equals("gif")){
			return true;
		}
		return false;
	}
	
	public static String getCurrentDirectory(){
		// The absolute path of "." ends in that dot, for example "/home/u/.", so dropping the last
		// character leaves the directory with its trailing separator.
		String p = new File(".").getAbsolutePath();
		p = p.substring(0 , p.length()-1);
		System.out.println("currentDirPath=[" + p+"]");
		return p;
	}
	
	public static String getCurrentDirectoryPath(String path){
		String currentDir = path.substring(0,path.lastIndexOf("/") + 1);
		return currentDir;
	}
	
	public static String getParentDirectoryPath(String path){
		// "/a/b/c.txt" becomes "/a/b/", then "/a/b", then "/a/". A path with no '/' makes the
		// second step call substring(0, -1), which throws.
		path = getCurrentDirectoryPath(path);
		path = path.substring(0, path.length() -1);
		String parentDir = path.substring(0,path.lastIndexOf("/") + 1);
		return parentDir;
	}
	
	public static boolean isFileExist(String filename){
		return (new File(filename).exists());
	}

	public static void out(String info){
	}
	
	public static int showConfirmDialog( Component parent , String message , int option){		
		// Each tab-separated piece becomes its own line in the pane. The constructor takes the
		// message type second and the option type third, so option picks the buttons, and a
		// non-null kdIcon32 replaces the standard icon. The dialog from createDialog is modal, so
		// show blocks until it closes.
		String[] msgs = message.split(PS);
		JOptionPane pane = new JOptionPane(msgs,  JOptionPane.DEFAULT_OPTION,option,kdIcon32 );
		JDialog d = pane.createDialog(parent,"");
		d.show();
		Object value = pane.getValue();
		// closing the dialog without choosing leaves no Integer value
		return (value instanceof Integer)?((Integer)value).intValue():JOptionPane.CLOSED_OPTION;		
	}
	
	public static int showConfirmYesNo( Component parent , String message ){
		return showConfirmDialog(parent,message, YES_NO_OPTION);
	}
	
	public static int showConfirmOK( Component parent , String message ){
		return showConfirmDialog(parent,message, DEFAULT_OPTION);
	}
	
	public static void printHashElements(Hashtable h , String name){
		System.out.println("printHashElements ["+name+"]");
		Enumeration en = h.elements();
		while(en.hasMoreElements()){
			System.out.println(en.nextElement());
		}
		System.out.println("-------------------");
	}
	
	public static void printHashKeys(Hashtable h , String name){
		System.out.println("printHashKeys ["+name+"]");
		Enumeration en = h.keys();
		while(en.hasMoreElements()){
			System.out.println(en.nextElement());
		}
		System.out.println("-------------------");
	}

	public static float getFontScale(){
		// Zero means "not measured yet". The scale maps the line height of 100-point Dialog to
		// 131: if height plus leading is 116, the scale is about 1.13 and getPreferredFontSize(14)
		// gives (int)15.8 = 15. If measuring throws, the value stays 0, the next call tries again,
		// and every preferred size is 0 until then.
		if(fontScale == 0){
			try {
				final float preferredSize = 131f;
				Font font = new Font("Dialog", Font.PLAIN, 100);
				FontMetrics fm = new Label().getFontMetrics(font);
				float fontBaseLineWidth 
				= (float)fm.getHeight() + fm.getLeading();
				fontScale = preferredSize / fontBaseLineWidth;
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("KDUtil.getFontScale() = " + fontScale);
		}
		return fontScale;	
	}
	
	public static int getPreferredFontSize(int s){
		return (int)(getFontScale() * s);
	}
	
	public static Font getDefaultFont(){
		// Built once and cached. The caption, button, item, cursor and thumbnail fonts reuse its
		// face name but create a new Font on each call, sized through getPreferredFontSize.
		if(defaultFont == null){
			defaultFont = new Font("dialog",Font.PLAIN,12);
			System.out.println("KDUtil.getDefaultFont() = " + defaultFont);
		}
		return defaultFont;
	}
	
	public static Font getFontForCaption(){
		return new Font(getDefaultFont().getFontName(),Font.BOLD, getPreferredFontSize(14));
	}
	public static Font getFontForButton(){
		return new Font(getDefaultFont().getFontName(),Font.BOLD, getPreferredFontSize(14));
	}
	public static Font getFontForItem(){
		return new Font(getDefaultFont().getFontName(),Font.PLAIN, getPreferredFontSize(14));
	}
	public static Font getFontForMouseCursor(){
		return new Font(getDefaultFont().getFontName(),Font.BOLD, getPreferredFontSize(10));
	}
	public static Font getFontForTNail(){
		return new Font(getDefaultFont().getFontName(),Font.BOLD, getPreferredFontSize(12));
	}
	
	public static long getTime(){
		return new Date().getTime();
	}
	static SimpleDateFormat DFTime = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
	public static String getTimeString(){
		return DFTime.format(new java.util.Date() );
	}
	/**
	 * Gives twelve digits, two each for year, month, day, hour, minute and second, with no
	 * separators, so the names sort in time order within one century.
	 */
	static SimpleDateFormat DFFile =new SimpleDateFormat("yyMMddHHmmss");
	public static String getTimeFileName(){
		return DFFile.format(new java.util.Date() );
	}
}
