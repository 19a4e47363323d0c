/*
 * Lets the user pick sheets of one group. Selecting a group in the tree fills pnlSheets with one
 * check box per sheet record from clientCore.getSheets, and sheets already logged in are shown
 * disabled. OK gathers the enabled, checked boxes into selectedSheets and hides the dialog, while
 * Cancel sets it to null. After the dialog closes, a caller of getSelectedSheets therefore sees
 * null for Cancel and an empty array for OK with nothing chosen.
 */
package kd;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/** シート選択
 * グループを選択し、そのグループのシートを選ぶ。*/
public class SheetChooser extends KBChooser
{
	/**	 シート一覧のパネル*/
	JPanel	pnlSheets = new JPanel(null);
	/**	 ログイン済みのシートリスト*/
	Hashtable<String, FNodeSheet> loggedinSheets;
	/**	 選択されたシート一式*/
	private SheetInfo[] selectedSheets = null;

	/**	 コンストラクタ*/
	public SheetChooser(ClientPanel clientPanel, String[] groups, Hashtable<String, FNodeSheet> alreadyLoggedinSheets )
	{
		super(clientPanel, groups);
		setTitle(I18N.getString("SheetChooser.title"));
		lblMessage.setText(I18N.getString("SheetChooser.message"));
		lblList.setText(I18N.getString("SheetChooser.sheetName"));
		pnlSheets.setBackground(SystemColor.text);
		jspList.setViewportView(pnlSheets);
		loggedinSheets = alreadyLoggedinSheets;
	}

	/** 選択されたシートの取得	 */
	public SheetInfo[] getSelectedSheets()
	{
		return selectedSheets;
	}

	/** 群ツリー上の群を選択時のシート選択表示更新	 */
	public void actionGroupTreeClicked()
	{
		// パネルの初期化前に呼ばれた場合は何もしない
		if(pnlSheets == null)
			return;
		// 選択されたグループIDの取得
		int GID = gTree.getSelectedGID();
		// A negative GID means no group is selected; GID 0 neither clears nor refills the list.
		if(GID < 0)
			return;
		// チェックボタンの準備
		String[] sheets = clientCore.getSheets(GID);
		if(GID > 0)
		{
			pnlSheets.removeAll();
			if(sheets.length > 0)
			{
			  int y=0, h=1;
				for(int i=0; i<sheets.length; i++)
				{
				  // Each record is tab-separated: SID, name, width, height, grid width, font size.
				  String[] ss = sheets[i].split(PS);
				  SheetInfo si = new SheetInfo(
				  		Integer.parseInt(ss[0]), GID, ss[1],
				  		Integer.parseInt(ss[2]), Integer.parseInt(ss[3]),
				  		Integer.parseInt(ss[4]), Integer.parseInt(ss[5]) );
					SheetCheckBox chb = new SheetCheckBox(si);
					Dimension s = chb.getPreferredSize();
					h = s.height;
					// pnlSheets has no layout manager, so each box is stacked by hand at the
					// running y, 16 pixels wider than its preferred width.
					chb.setBounds(0, y, s.width +16, h);
					y += h;
					pnlSheets.add(chb);
				}
				// パネルのスクロール可能領域の準備
				JScrollBar jsb = jspList.getVerticalScrollBar();
				// Scrolling moves by one row, using the height of the last box.
				jsb.setBlockIncrement(h);
				jsb.setUnitIncrement(h);
				pnlSheets.setPreferredSize(new Dimension(100, y));
				jspList.validate();
			}
		}
		repaint();
	}

	/** ＯＫボタン押し*/
	public void actionOK()
	{
		// 選択されたシートのID取得
		Vector<SheetInfo> v = new Vector<SheetInfo>();
		for(int i=0; i<pnlSheets.getComponentCount(); i++)
		{
			Component c = pnlSheets.getComponent(i);
			// Disabled boxes, the sheets already logged in, are skipped even if checked.
			if(	c instanceof SheetCheckBox	&&
					c.isEnabled()	&&
					((SheetCheckBox )c).isSelected() )
				v.add(((SheetCheckBox )c).sheetInfo);
		}
		selectedSheets = v.toArray(new SheetInfo[0]);
		setVisible(false);
	}

	/** Cancelボタン押し*/
	public void actionCancel()
	{
		selectedSheets = null;
		setVisible(false);
	}

	/**  シート選択用チェックボタン*/
	class SheetCheckBox extends JCheckBox
	{
		/** シートの情報*/
		SheetInfo	sheetInfo = null;
		public SheetCheckBox(SheetInfo si)
		{
			super(si.name, false);
			sheetInfo = si;
			setFont(fontItem);
			setBackground(SystemColor.text);
			// loggedinSheets is keyed by the SID as a decimal string.
			if(loggedinSheets.get(Integer.toString(si.SID)) != null) {
				this.setEnabled(false);
			}
		}
	}
}
