package kd;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import kd.balloonhelp.BHPanel;

/**
 * 结点附图的绘制窗口
 */
public class FNodeSheet extends BHPanel{
	ClientPanel client;
	FNSFrame parent;
	int SID=-1;
	int UID = -1;
	Hashtable<String, FObject> objShadows = new Hashtable<>();
	FObject pressedFObject=null;
	static String PS = "\t";

	public static int FOH_NonHighlighted=0,FOH_Strong=9;

	
	/**
	 * 处理右键弹出菜单(种概念链接菜单)的hander
	 */
	class ExternalLinkPopupActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			Object o=e.getSource();
			if (o==null || !(o instanceof JMenuItem))   return;
			String name = ((JMenuItem)o).getName();
			if (name.equals("highlight")){
				objShadows.remove(pressedFObject.getOID());
				highlight(pressedFObject.getOID(),pressedFObject.getHighlight()==FOH_NonHighlighted?FOH_Strong:FOH_NonHighlighted);
			}else if (name.equals("linkToURL")){
				client.showExLinkToURLDialog(SID,pressedFObject.getOID(),SwingUtilities.convertRectangle(FNodeSheet.this,pressedFObject.getBounds(),client.desktop));
			}else if (name.startsWith("openURL")){
				String url = name.substring("openURL:".length());
				if (!url.toLowerCase().startsWith("http://") && !KDUtil.isFileExist(url)){
					KDUtil.showConfirmOK(parent,I18N.getString("FNodeSheet.dstNotExist"));
					return;
				}
				if (url.startsWith("-"))   url = new File(url).getAbsolutePath();
				if (url.length()>0){
					try{
						if (ClientPanel.getOSType()==1)  url = url.replace('\\','/');
						StringTokenizer st = new StringTokenizer(ClientPanel.getBrowserPath());
						String cmd[] = new String[st.countTokens()+1];
						for (int i=0; st.hasMoreTokens(); i++)   cmd[i] = st.nextToken();
						cmd[cmd.length-1] = url;
						Runtime.getRuntime().exec(cmd);
					}catch (IOException ioe){
						ioe.printStackTrace();
					}
				}
			}else if (name.equals("linkToSheet")){
				client.showExLinkToMapDialog(SID,pressedFObject.getOID(),SwingUtilities.convertRectangle(FNodeSheet.this,pressedFObject.getBounds(),client.desktop));
			}else if (name.startsWith("openSheet")){
				String ids[] = name.split(":");
				String ssi[] = client.getSheets(new int[]{Integer.parseInt(ids[2])});
				SheetInfo si[] = new SheetInfo[]{new SheetInfo(ids[2]+PS+ssi[0])};
				si[0].GID = Integer.parseInt(ids[1]);
				client.openSheets(si);
			}else if (name.startsWith("voteC")){
				int commaPos;
				commaPos = name.indexOf(":");
				int categoryIndex = toInt(name.substring(5,commaPos));
				int v=toInt(name.substring(commaPos+1));
				vote(pressedFObject,categoryIndex,v);
			}else if (name.startsWith("arrangeEnable")){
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
		addCommand(fo.getOID(),KDAction.Vote,categoryID+PS+UID+PS+v);
	}
	private void arrangeEnable(FGroup fg,boolean e){
		addCommand(fg.getOID(),KDAction.ArrangeEnable,KDAction.getBoolean(e));
	}

	public static int toInt(String i){
		return Integer.parseInt(i);
	}
	public static String toString(int s){
		return Integer.toString(s);
	}

	/**
	 * 去掉字串末尾的句号用的
	 */
	public static String trimDot(String target){
		return target.endsWith(".")?target.substring(0,target.length()-1):target;
	}
	/**
	 * 对一段文字编码表制符和回车用的
	 * 注意要修改下面的定义，以免和文字中的编码轧头
	 */
	public static char encodedTab = '·';
	public static char decodedTab = '\t';
	public static char encodedCR = '¶';
	public static char decodedCR = '\n';

	/**
	 * 对一段文字编码表制符和回车用的
	 */
	public static String encodeTabAndCR(String target){
		return new String(target.replace(decodedCR,encodedCR).replace(decodedTab,encodedTab));
	}

	/**
	 * 对一段文字解码表制符和回车用的
	 */
	public static String decodeTabAndCR(String target){
		return new String(target.replace(encodedCR,decodedCR).replace(encodedTab,decodedTab));
	}

}
