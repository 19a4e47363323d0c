/*
 * Builds the side panel of ClientPanel: a top strip with the connection light and the sheet-open
 * button, the thumbnails in a scroll pane in the middle, and a UsersInfo view at the bottom.
 * tnails mirrors the children of pnlTNails in the same order. Index 0 is the top thumbnail, kept
 * at 0,0, while the rest are stacked below it or overlapped to fit the panel height. toTop moves a
 * thumbnail to index 0 and starts ToTopAnimation to slide it up, refusing new moves while toWait
 * is set. Resizing the thumbnail area reruns the placement.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import kd.balloonhelp.BHButton;

/** TNailのリスト ＋ ユーザ情報パネル + 機能ボタン（シート選択）<BR>
 * {@link ClientPanel} のシートのサムネイル表示を管理する
 */
public class TNailPanel extends JPanel
{
	ClientPanel client;
	JLayeredPane pane;

	JPanel	pnlTNails = new JPanel();
	JPanel	info = new JPanel();
	JScrollPane jsp = new JScrollPane(pnlTNails);

	/**
	 * Must stay in the same order as the children of pnlTNails; the add, remove and toTop methods
	 * change both together.
	 */
	Vector<TNail> tnails = new Vector<TNail>();

	/** サーバの接続状況表示用ラベル*/
	JLabel	connectionIndicator = new JLabel("");
	/** シート選択ボタン*/
	ToolButton	btnSelectSheet = new ToolButton("image/btnNewSheet.gif", I18N.getString("TNailPanel.open"));

	public TNailPanel(ClientPanel client, JLayeredPane pane)
	{
		this.client = client;
		this.pane = pane;

		// パネルの寸法
		int btnSelectSheetWidth = 32;
		
		// With no layout manager, every thumbnail is placed by relocateTNails, which the resize
		// listener below reruns.
		pnlTNails.setLayout(null);
		pnlTNails.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{relocateTNails(); }
		});
		pnlTNails.setBackground(Color.darkGray);

		info.setPreferredSize(new Dimension(80, 26));
		info.setLayout(new BorderLayout());
		connectionIndicator.setOpaque(true);
		connectionIndicator.setBorder(BorderFactory.createLineBorder(Color.darkGray) );
		info.add(connectionIndicator, BorderLayout.CENTER);
		btnSelectSheet.setFocusPainted(false);
		btnSelectSheet.setPreferredSize(new Dimension(btnSelectSheetWidth, 26));
		info.add(btnSelectSheet, BorderLayout.WEST);

		UsersInfo ui = new UsersInfo();
		ui.setPreferredSize(new Dimension(80, 80));

		setLayout(new BorderLayout());
		add(jsp, BorderLayout.CENTER);
		add(info, BorderLayout.NORTH);
		add(ui, BorderLayout.SOUTH);

		client.setUsersInfo(ui);

		// サイズの調整
		Insets fi = getInsets();
		Insets si = jsp.getBorder().getBorderInsets(jsp);
		// The width is the panel insets plus the scroll pane border plus one thumbnail width, so
		// one thumbnail fits inside the borders. That size then becomes the preferred size.
		setBounds(0, 0,
				fi.left + fi.right + si.left + si.right + TNail.TNailWidth,
				0);
		validate();

		setPreferredSize(getSize());
		setMinimumSize(new Dimension(btnSelectSheetWidth, 80));
	}
	
	/** サーバーに接続できたことを示すカラーの配列*/
	Color[] colorConnected = {new Color(0x22B222), new Color(0x22A022)};
	/** サーバーが切断されたことを示すカラー*/
	Color colorDisconnected = new Color(0xB22222);
	/** カラーの配列インデックス*/
	private	int	colorIndex = 0;
	
	/** サーバーの接続状況を変化させる。
	 * 2色が交互に変化することにより、サーバーとパケットのやり取りをしていることを客観化する。*/
	public void setConnectionIndicator(boolean state)
	{
		// A connected state flips colorIndex between 0 and 1 on every call, starting with 1, so
		// the light alternates between the two greens. A disconnected state shows red and leaves
		// the index unchanged.
		connectionIndicator.setBackground(state ?
										colorConnected[colorIndex = ++colorIndex % 2] :
										colorDisconnected );
	}

	/**  動作の処理*/
	void buttonAction(ActionEvent e)
	{client.selectSheets(); }

	/** TNailの追加
	 * @param	tnail 	加えるTNail*/
	public void addTNail(TNail tnail)
	{
		pnlTNails.add(tnail);
		tnails.add(tnail);
	}

	/** TNailの追加
	 * @param	tnail 	加えるTNail
	 * @param	index 	加える場所*/
	public void addTNail(TNail tnail, int index)
	{
		pnlTNails.add(tnail, index);
		tnails.add(index, tnail);
	}

	/** TNailの削除
	 * @param	SID 	削除するTNailのSID*/
	public void removeTNail(int SID)
	{
	  TNail tn = null;
	  int index = -1;
	  int i;
		// The search is linear by SID, and only the first match is removed; an unknown SID changes
		// nothing.
		for(i=0; i<tnails.size(); i++)
		{
			tn = tnails.get(i);
			if(tn.SID == SID)
			{
				index = i;
				break;
			}
		}
		if(index > -1)
		{
			pnlTNails.remove(tn);
			tnails.remove(tn);
			relocateTNails();
		}
	}

	/** このパネル上の全TNailの取得 */
	public Vector<TNail>	getTNails()
	{
		return tnails;
	}

	/** パネルの幅に合わせて、各TNailの縮小度を再設定*/
	public void setScale()
	{
	  // TNailWidth is static, so this sets the width for every thumbnail before each one rescales.
	  TNail.TNailWidth = getWidth();
	  int n = tnails.size();	
	  int i;
	  for(i=0; i<n ;i++)
			tnails.get(i).setScale();
	  relocateTNails();
	}

	/** TNailの表示領域の再配置*/
	public void relocateTNails()
	{
		if(tnails.size()>0)
		{
			relocate2ndLaterTNails();
			// The top thumbnail is pinned to the origin after the others are placed.
			tnails.get(0).setLocation(0, 0);
		}
		repaint();
	}

	/** 2番目以後のTNailの表示領域の再配置*/
	void relocate2ndLaterTNails()
	{
	  TNail tn;
	  int i, n = tnails.size();
		if(n>1)
		{
			int ph = pnlTNails.getHeight();

			int tnsh = 0;
			for(i=0; i<n; i++)
				tnsh += tnails.get(i).getHeight();

			// If the heights together fit, each thumbnail goes right below the one before,
			// overlapping it by one pixel.
			if(ph>tnsh)
			{
				int tiy = 0;
				for(i=1; i<n ;i++)
				{
					tn = tnails.get(i);
					tiy += tnails.get(i-1).getHeight() -1;
					tn.setLocation(0, tiy);
					tn.setVisible(true);
				}
			}
			else
			{
				// Otherwise the space below the top thumbnail is split among the other n-1. y
				// tracks each thumbnail's bottom edge and advances by dy, or by the thumbnail's
				// own height less 1 when that is smaller. Example: a 600 panel, a 200 top and five
				// thumbnails give dy 100; a 150-high second thumbnail gets bottom 300 and top 150,
				// overlapping the top thumbnail.
				int y = getTop().getHeight();
				int dy = (ph - y)/(n-1);
				for(i=1; i<n ;i++)
				{
					tn = tnails.get(i);
					int tih = tn.getHeight();
					if(tih<=dy)
						y += tih -1;
					else
						y += dy;
					tn.setLocation(0, y - tih);
				}
			}
		}
	}

	/** 選択されたTNailを先頭へソートする*/
	public void toTop(TNail tn)
	{
		// While an animation runs the call does nothing, and the order is left unchanged as well.
		if(toWait == false)
		{
			tnails.remove(tn);
			tnails.add(0, tn);
			pnlTNails.remove(tn);
			pnlTNails.add(tn, 0);
			// Set before the thread starts, so a second call at once is refused.
			toWait = true;
			new ToTopAnimation().start();
		}
	}

	/** 先頭のTNailの取得	 */
	public TNail getTop(){		return tnails.get(0);	}

	/**   TNailを先頭へ出す処理中であることを示す。
	  * 処理中は新たな先頭への移動を受け付けない。*/
	volatile boolean toWait = false;

	/** 先頭へ移動するアニメーションのスレッド	 */
	class ToTopAnimation extends Thread
	{
		public ToTopAnimation()
		{
		}
		
		public void run()
		{
			toWait = true;
			if(tnails.size()>0)
			{
				TNail top = getTop();
				int y2 = top.getY();
				int tdy = 32;
				// The top thumbnail climbs 32 pixels about every 10 ms from its old y; it is then
				// snapped to 0 and the others are placed again.
				while(y2>0)
				{
					try{sleep(10);} catch(InterruptedException e){}
					top.setLocation(0, y2);
					Thread.yield();
					y2 -= tdy;
				}
				top.setLocation(0, 0);
				relocate2ndLaterTNails();
			}
			// Clearing the flag lets the next toTop through.
			toWait = false;
		}
	}

	/** ツールボタン*/
	class ToolButton extends BHButton
	{
		public ToolButton(String image, String toolTipText)
		{
			super(toolTipText);
			setIcon(KDUtil.createIcon(image));
			// Every ToolButton runs buttonAction, which opens sheet selection through the client;
			// the constructor replaces the 48 by 32 size for btnSelectSheet.
			setPreferredSize(new Dimension(48, 32));
			addActionListener(new ActionListener()
				{ public void actionPerformed(ActionEvent e) {buttonAction(e); }});
		}
	}
}
