/*
 * Shows image thumbnails as fixed-size labels in a vertically scrolling pane and lets the user
 * select one. The labels sit on a panel with no layout manager, so arrangePVFs places them in a
 * grid fitted to the current width; it runs on every resize, but the add methods leave it to the
 * caller. numPvl counts labels built by the inner PVLabel class and is reset by removeAllPVImages,
 * and arrangePVFs expects the panel's first numPvl components to be those labels in the order they
 * were added. Pressing a label selects it and notifies the listener, and pressing the bare panel
 * clears the selection.
 */
package kd;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class PVIView extends JScrollPane
{
	JPanel pnlPVLs = new JPanel();
	/**
	 * These are static, so every PVIView shares one cell size. The three-argument constructor
	 * changes them for all views and builds its own font again from the new size.
	 */
	static int pvWidth = 88, pvHeight = 92 , pvFontSize = 12;
	public int iconWidth = 64, iconHeight = 64;
	ActionListener al = null;
	Color unselectedColor = SystemColor.scrollbar;
	Color selectedColor = new Color(0,0,160);
	Color unselectedTextColor = Color.black;
	Color selectedTextColor = Color.white;
	Font pvFont;
	int numPvl = 0;
	PVLabel selected = null;
	boolean enableSelection = true;

	public PVIView(){
		pvFont = new Font("Dialog",Font.PLAIN,pvFontSize);
		pnlPVLs.setLayout(null);
		pnlPVLs.setBackground(unselectedColor);
		setViewportView(pnlPVLs);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e){
				arrangePVFs();
			}
		});

		pnlPVLs.setBackground(unselectedColor);
		pnlPVLs.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				setSelected(null);
			}
		});
	}
	
	public PVIView(int pvw , int pvh , int pvfs){
		this();
		pvWidth = pvw; pvHeight = pvh; pvFontSize = pvfs;
		pvFont = new Font("Dialog",Font.PLAIN,pvFontSize);
	}

	
	public void setIconSize(int width , int height){
		iconWidth = width;
		iconHeight = height;
	}
	
	/**
	 * Keeps one listener, so a later call replaces the earlier one.
	 */
	public void addActionListener(ActionListener al){
		this.al = al;
	}
	
	public void addPVImage(PVImage pvi){
		pnlPVLs.add(new PVLabel(pvi.imgData ,pvi.IID, pvi.GID , pvi.UID , pvi.name));
	}
	
	public void addPVImage(String fileName , String name){
		pnlPVLs.add(new PVLabel(fileName , name));
	}
	
	/**
	 * Adds the images in ascending IID order. The table is keyed by IID, so with duplicate IIDs
	 * the last such image overwrites the others and is then added once per duplicate: IIDs {5, 5}
	 * add the second image twice.
	 */
	public void addPVImages(PVImage[] pvis){
		int[] IIDs = new int[pvis.length];
		Hashtable h = new Hashtable();
		for(int i = 0; i < pvis.length; i++){
			h.put(Integer.toString(pvis[i].IID), pvis[i]);
			IIDs[i] = pvis[i].IID;
		}
		Arrays.sort(IIDs);
		for(int i = 0; i < IIDs.length; i++){
			PVImage pvi = (PVImage)h.get(Integer.toString(IIDs[i]));
			addPVImage(pvi);
		}
	}
	
	public void removeAllPVImages(){
		pnlPVLs.removeAll();
		numPvl = 0;
		// The selected label is gone with the others.
		selected = null;
	}
	
	public void arrangePVFs(){
		if(numPvl > 0){
			// For example, a 400-pixel view with a 17-pixel scroll bar fits 383 / 88 = 4 columns,
			// so 10 labels take (10 - 1) / 4 + 1 = 3 rows and label 5 goes to (88, 92). The
			// preferred height of 3 × 92 is what lets the pane scroll. When not even one column
			// fits, nothing is moved.
			int pnlWidth = getWidth() - getVerticalScrollBar().getWidth();
			int cols = pnlWidth / pvWidth;
			if(cols > 0){
				int rows = (numPvl - 1) / cols + 1;
				for(int i = 0; i < numPvl ; i++){
					PVLabel pv = (PVLabel)pnlPVLs.getComponent(i);
					pv.setLocation((i % cols)*pvWidth , (i/cols)*pvHeight);
				}
				pnlPVLs.setPreferredSize(new Dimension(pnlWidth ,pvHeight * rows ));
			}
		}
		repaint();
		validate();
	}

	public void setEnableSelection(boolean e){
		enableSelection = e;
	}
	public boolean isEnableSelection(){
		return enableSelection;
	}
	
	void setSelected(PVLabel pvl){
		// Restores the previous label's colours before highlighting the new one; passing null only
		// clears the selection.
		if(selected != null){
			selected.setBackground(unselectedColor);
			selected.setForeground(unselectedTextColor);
		}
		selected = pvl;
		if(selected != null){
			selected.setBackground(selectedColor);
			selected.setForeground(selectedTextColor);
			System.out.println("selectedPVIID = " + pvl.IID);
		}
	}
	
	public PVImage getSelectedPVI(){
		// Builds a new PVImage from the label's ids and its current text, so a name changed
		// through setPVImageName is reported.
		return (selected == null)?null:(new PVImage(selected.IID , selected.GID, selected.UID,selected.getText()));
	}
	
	public PVLabel getPVLabel(int IID){
		// Linear search: the first label with that IID is returned, or null if none matches.
		Component cs[] = pnlPVLs.getComponents();
		for(int i = 0; i < cs.length; i++){
			if(cs[i] instanceof PVLabel){
				PVLabel pvl = (PVLabel)cs[i];
				if(pvl.IID == IID){
					return pvl;
				}
			}
		}
		return null;
	}
	
	public void setPVImageName(PVImage pvi){
		PVLabel pvl = getPVLabel(pvi.IID);
		if(pvl != null){
			pvl.setText(pvi.name);
		}
	}
	
	public static ImageIcon getThumbnail(String fileName , int maxWidth , int maxHeight , Component io){
		System.out.println("getThumbnail() fileName="+fileName);
		return new ImageIcon(new ImageFile(maxWidth , maxHeight).createPVFile(fileName));
	}

	class PVLabel extends JLabel
	{
		int IID = -1;
		int GID = -1;
		int UID = -1;
		String fileName = "";
	
		public PVLabel(byte[] imgData ,int IID, int GID ,int UID,  String name){
			super(name);
			setIcon(new ImageIcon(imgData));
			this.IID = IID;
			this.GID = GID;
			this.UID = UID;
			init(name);
		}
	
		public PVLabel(String fileName, String name){
			super(name);
			this.fileName = fileName;
			// The icon size is read when the label is built, so setIconSize affects only labels
			// added afterwards.
			setIcon(getThumbnail(fileName , iconWidth , iconHeight , this));
			setName(fileName);
			init(name);
		}
	
		private void init(String name)
		{
			numPvl++;
			setHorizontalAlignment(JLabel.CENTER);
			setBorder(BorderFactory.createEtchedBorder());
			// The panel has no layout manager, so each label needs an explicit size to be visible.
			setSize(pvWidth , pvHeight);
			setBackground(unselectedColor);
			setForeground(unselectedTextColor);
			// JLabel is transparent by default; without this, the selection background would not
			// be painted.
			setOpaque(true);
			setFont(pvFont);
			setText(name);
			setVerticalAlignment(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e){
					if(enableSelection){
						setSelected(PVLabel.this);
						// The action command is fileName, which stays "" for labels built from a
						// PVImage.
						if(al != null)
							al.actionPerformed(new ActionEvent(PVLabel.this,-1,fileName));
					}
				}
			});
		}
		
		public String getFileName(){
			return fileName;
		}		
	}//end of PVLabel
}
