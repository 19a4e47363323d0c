/*
 * An internal-frame dialog that links one object on a source sheet to up to five destination
 * sheets. show() places the frame, records the source sheet id and object id, fills the five slot
 * panels from the object's stored links and highlights the first slot. Clicking a slot makes it
 * the one the dialog-level setSelectedMap(int) writes into. actionOK() turns the filled slots into
 * link and caption pairs, stores them on the source sheet and clears the source. Cancel only
 * clears the source and hides the frame, which the constructor adds to the owner's desktop once
 * for reuse.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ExLinkToMapDialog extends JInternalFrame {
	ClientPanel owner;
	JDesktopPane desktop;

	static Font fontItem = KDUtil.getFontForItem();
	static Font fontCaption = KDUtil.getFontForCaption();
	static Font fontButton = KDUtil.getFontForButton();
	/**
	 * The small fonts are 75% of the caption and button sizes, truncated to int, so a size of 16
	 * becomes 12.
	 */
	static Font fontCaptionSmall = new Font(fontCaption.getFontName(), fontCaption.getStyle(), (int)(fontCaption.getSize() * 0.75));
	static Font fontButtonSmall = new Font(fontButton.getFontName(), fontButton.getStyle(), (int)(fontButton.getSize() * 0.75));

	JButton btnOK = new JButton(I18N.getString("OK"));
	JButton btnCancel = new JButton(I18N.getString("cancel"));

	/**
	 * Being static, this placeholder is replaced with translated text by every constructor call,
	 * before any slot panel reads it.
	 */
	static String nonLinked = "<html><small><font color=\"#808080\">ここに［グループ名 : シート名］が表示されます</font></small></html>";

	static Color colSelected = Color.black;
	static Color colUnselected = new Color(128, 128, 128);

	/**
	 * -1 marks "no source"; setSrc updates the title only for positive ids.
	 */
	int srcSID = -1;
	String srcOID = "";

	/**
	 * Links are stored as this prefix followed by the group id, a colon and the sheet id, and
	 * show() parses that form back.
	 */
	public static final String ELTYPE_SHEET = "sheet://";

	/**
	 * Sets both the number of slots and the number of grid rows.
	 */
	int numSelectedMapPanel = 5;
	SelectedMapPanel[] pnlSelectedMap;
	/**
	 * The highlighted slot, assigned only by setDestination and filled by setSelectedMap(int).
	 */
	SelectedMapPanel pnlSelected;
	/**
	 * Two nested 1px red lines plus 2/4 padding give 4px vertical and 6px horizontal insets. This
	 * matches the unselected 1px line plus 3/5 padding, so highlighting never changes a slot's
	 * size.
	 */
	Border bdrSelected = BorderFactory.createCompoundBorder(
		BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(new Color(240, 0, 0)),
			BorderFactory.createLineBorder(new Color(240, 0, 0))
		),
		BorderFactory.createEmptyBorder(2, 4, 2, 4)
	);
	Border bdrUnselected = BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(new Color(96, 96, 96)),
		BorderFactory.createEmptyBorder(3, 5, 3, 5)
	);

	public ExLinkToMapDialog(ClientPanel owner) {
		super();
		this.owner = owner;
		this.desktop = owner.desktop;

		setFrameIcon(KDUtil.kdIcon);

		nonLinked = "<html><small><font color=\"#808080\">" + I18N.getString("ExLinkToMapDialog.nonLinked") + "</font></small></html>";

		// コンポーネントの配置
		JPanel cp = (JPanel)getContentPane();
		cp.setLayout(new BorderLayout());
		JPanel pnl = new FPanel(8, new BorderLayout(0, 8));
		JPanel pnlBtn = new FPanel(0, new FlowLayout(FlowLayout.RIGHT));
		cp.add(pnl, BorderLayout.CENTER);

		JLabel lblCaption = new JLabel(I18N.getString("ExLinkToMapDialog.linkToSheet"));
		lblCaption.setFont(fontCaptionSmall);
		btnOK.setFont(fontButton);
		btnCancel.setFont(fontButton);

		pnl.add(lblCaption, BorderLayout.NORTH);
		JPanel pnlSelectedMapPanels = new JPanel(new GridLayout(numSelectedMapPanel, 1, 8, 8));
		pnlSelectedMap = new SelectedMapPanel[numSelectedMapPanel];
		for (int i = 0; i < numSelectedMapPanel; i++) {
			pnlSelectedMapPanels.add(pnlSelectedMap[i] = new SelectedMapPanel());
		}
		// Highlighting slot 0 here makes pnlSelected non-null before any setSelectedMap(int) call.
		pnlSelectedMap[0].setDestination();
		pnl.add(pnlSelectedMapPanels, BorderLayout.CENTER);
		pnlBtn.add(btnOK);
		pnlBtn.add(btnCancel);
		pnl.add(pnlBtn, BorderLayout.SOUTH);


		// イベントの登録
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});


		// コンポーネント初期設定
		setLayer(JLayeredPane.POPUP_LAYER);
		// Packed, hidden and added to the desktop once; show() only moves and reveals it.
		pack();
		setVisible(false);
		desktop.add(this);
	}

	/**
	 * Shared by this dialog's slot panels, so their index labels read 1 through 5 in creation
	 * order.
	 */
	private int count = 0;
	class SelectedMapPanel extends JPanel {
		JLabel lblIndex;
		JLabel lblSelectedMapName = new JLabel(nonLinked);
		JButton btnDelete = new JButton(I18N.getString("ExLinkToMapDialog.removeLink"));
		/**
		 * actionOK keeps only slots whose value is above 0; actionDelete and empty slots use -1.
		 */
		int selectedMapSID;
		int selectedMapGID;

		public SelectedMapPanel() {
			super();

			setLayout(new BorderLayout(4, 0));

			lblIndex = new JLabel(Integer.toString(++count));

			lblIndex.setFont(fontButton);
			lblSelectedMapName.setFont(fontItem);
			lblSelectedMapName.setOpaque(true);
			lblSelectedMapName.setBackground(Color.white);
			lblSelectedMapName.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.DARK_GRAY),
				BorderFactory.createEmptyBorder(2, 4, 2, 4)
			));
			btnDelete.setFont(fontButtonSmall);

			add(lblIndex, BorderLayout.WEST);
			add(lblSelectedMapName, BorderLayout.CENTER);
			add(btnDelete, BorderLayout.EAST);

			btnDelete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionDelete();
				}
			});
			// A click on the panel, its index label or its name label makes this slot the
			// destination.
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					setDestination();
				}
			});
			lblIndex.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					setDestination();
				}
			});
			lblSelectedMapName.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					setDestination();
				}
			});
		}

		/**
		 * Greys every slot and disables its remove button, then restores colour, the red border
		 * and the enabled button on this one. Only the highlighted slot can therefore be cleared.
		 */
		void setDestination() {
			for (SelectedMapPanel smp : pnlSelectedMap) {
				smp.lblIndex.setForeground(colUnselected);
				smp.btnDelete.setEnabled(false);
				smp.lblSelectedMapName.setForeground(colUnselected);
				smp.setBorder(bdrUnselected);
			}

			pnlSelected = this;
			pnlSelected.lblIndex.setForeground(colSelected);
			pnlSelected.btnDelete.setEnabled(true);
			pnlSelected.lblSelectedMapName.setForeground(colSelected);
			pnlSelected.setBorder(bdrSelected);
		}

		/**
		 * The group id is left as it is, but actionOK ignores it once the sheet id is -1.
		 */
		public void actionDelete() {
			selectedMapSID = -1;
			lblSelectedMapName.setText(nonLinked);
		}

		public void initSelectedMapName() {
			lblSelectedMapName.setText(nonLinked);
		}

		public void setSelectedMap(int sid, int gid,String caption) {
			selectedMapSID = sid;
			selectedMapGID = gid;
			// A negative sid shows the placeholder whatever caption is passed.
			lblSelectedMapName.setText(sid < 0 ? nonLinked : caption);
		}
	}

	/**
	 * Fills whichever panel is currently highlighted; choosing the source sheet itself changes
	 * nothing.
	 */
	public void setSelectedMap(int dstSID) {
		if(dstSID!=srcSID){
			pnlSelected.selectedMapSID = dstSID;
			// The group id comes from the destination sheet's parentGID, and the sheet's name
			// becomes the caption.
			FNodeSheet dst = owner.getSheet(dstSID);
			pnlSelected.selectedMapGID = dst.parentGID;
			pnlSelected.lblSelectedMapName.setText(dst.getName());
		}
	}


	public void show(int sid, String oid, int x, int y) {
		setLocation(x, y);
		setSrc(sid, oid);
		setVisible(true);

		// Each entry is a String[] holding the link at [0] and its caption at [1].
		Vector exLinkSheets = owner.getSheet(srcSID).getFObject(srcOID).getExLinkSheet();
		String[] exLinkSheet;
		int posDstGIDStart, posDstGIDEnd, dstGID, dstSID;
		for (int i = 0; i < exLinkSheets.size(); i++) {
			exLinkSheet = (String[])exLinkSheets.get(i);
			posDstGIDStart = exLinkSheet[0].lastIndexOf("/") + 1;
			posDstGIDEnd = exLinkSheet[0].lastIndexOf(":");
			dstGID = Integer.parseInt(exLinkSheet[0].substring(posDstGIDStart, posDstGIDEnd));
			dstSID = Integer.parseInt(exLinkSheet[0].substring(posDstGIDEnd + 1));
			pnlSelectedMap[i].setSelectedMap(dstSID, dstGID, exLinkSheet[1]);
		}
		// Leftover slots are reset to -1 so links from an earlier show() do not carry over.
		for (int i = exLinkSheets.size(); i < numSelectedMapPanel; i++) {
			pnlSelectedMap[i].setSelectedMap(-1, -1, "");
		}
		pnlSelectedMap[0].setDestination();
	}


	public void setSrc(int sid, String oid) {
		srcSID = sid;
		srcOID = oid;

		if (srcSID > 0) {
			setTitle(I18N.getString("ExLinkToMapDialog.srcSheet") + " [" + owner.getSheet(srcSID).getName() + "]");
		}
	}


	/**
	 * Builds a flat list that alternates link string and caption, one pair per slot with a
	 * positive sheet id.
	 */
	public void actionOK() {
		StringDynamicArray tmp = new StringDynamicArray();
		for (SelectedMapPanel smp : pnlSelectedMap) {
			if (smp.selectedMapSID > 0) {
				tmp.add(ELTYPE_SHEET + smp.selectedMapGID + ":" + smp.selectedMapSID);
				tmp.add(smp.lblSelectedMapName.getText());
			}
		}
		// リンク先が一つも無い場合は"*"を付加して格納
		if (tmp.size() == 0) {
			tmp.add(ELTYPE_SHEET + "*");
		}
		setVisible(false);
		// Saving uses srcSID, so setSrc(-1, "") has to come after this and the toFront call.
		owner.getSheet(srcSID).setExLink(srcOID, tmp);
		owner.getSheet(srcSID).parent.toFront();
		setSrc(-1, "");
	}

	public void actionCancel() {
		close();
	}

	/**
	 * Clears the source before hiding so a stale sheet id cannot be used later.
	 */
	public void close() {
		setSrc(-1, "");
		setVisible(false);
	}
}
