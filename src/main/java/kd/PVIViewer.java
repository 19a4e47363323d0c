/*
 * Modal dialog in which the user picks a group from a GroupTree and, in the choose layout, an
 * image from that group shown in a PVIView. The register layout instead shows a thumbnail of the
 * given file with an editable name and lists the group's images for reference only. Clicking the
 * tree reloads the images from the client. ImgNodeAction and BGImgAction close the dialog with
 * canceled cleared and forBGImage telling which one was used, after which the caller reads the
 * result through the getters. The bounds and the last group are static, so the next dialog opens
 * where this one was left.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PVIViewer extends JDialog
{
	JButton btnImgNode = new JButton(new ImgNodeAction());
	JButton btnBGImg = new JButton(new BGImgAction());
	JButton btnCancel = new JButton(new CancelAction());
	JTextField txtName = new JTextField();
	PVIView pviv;
	GroupTree gt;
	ClientCore client;
	
	/**
	 * Starts true and only selectImageCreation clears it, so closing the dialog any other way
	 * reports a cancel.
	 */
	boolean canceled = true;
	boolean forBGImage = false;

	static Rectangle dialogBounds = null;
	static int selectedGID = -1;

	/**
	 * Types 1 and 3 build the register layout, and types 1 and 2 preselect a group. Any other
	 * value gets the choose layout with no preselection.
	 */
	public static int PV_Regist = 3;
	public static int PV_RegistAndCreate = 1;
	public static int PV_SelectAndCreate = 2;
	
	public PVIViewer(ClientCore client , int type , String fileName){
		this.client = client;
		setModal(true);
		JPanel cp = (JPanel)getContentPane();
		JLabel lblPviv,lblGt;
		JPanel pnlCL = new JPanel(new BorderLayout()) , pnlCR = new JPanel(new BorderLayout(4,0));
		FPanel pnlC = new FPanel(4,4,4,4 ,new GridLayout(1,2,4,0));
		FPanel pnlBtns = new FPanel(4,4,4,4 ,new FlowLayout(FlowLayout.RIGHT));
		cp.setLayout(new BorderLayout());
		pnlBtns.add(btnImgNode , null);
		pnlBtns.add(btnBGImg , null);
		pnlBtns.add(btnCancel , null);
		cp.add(pnlBtns , BorderLayout.SOUTH);
		pviv = new PVIView();
		gt = new GroupTree();
		gt.addGroups(client.getGroups(0));
		gt.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				refreshPVIView();
			}
		});
		if(type == PV_RegistAndCreate || type == PV_Regist){
			setTitle(I18N.getString("PVIViewer.regist.title"));
			lblGt = new JLabel(I18N.getString("PVIViewer.regist.group"));
			lblPviv = new JLabel(I18N.getString("PVIViewer.regist.registeredImages"));
			JLabel lblPv = new JLabel(I18N.getString("PVIViewer.regist.image"));
			JLabel lblName = new JLabel("<html>" + I18N.getString("PVIViewer.regist.message") + "</html>");
			FPanel pnlCRT = new FPanel(new BorderLayout());
			FPanel pnlCRB = new FPanel(new BorderLayout());
			FPanel pnlPv = new FPanel(new FlowLayout(FlowLayout.LEFT));
			FPanel pnlPvName = new FPanel(new GridLayout(2,1,4,4));
		
			pnlPv.setPreferredSize(new Dimension(96,96));
			// Default name is the file name without directory and extension, cut to 20 bytes. On a
			// '/' system, "/pics/summer_holiday_photos.jpg" gives "summer_holiday_photo".
			txtName.setText(KDUtil.cutStringLength(KDUtil.extractFileName(fileName) , 20));
			pnlCRT.add(lblPv, BorderLayout.NORTH);
			pnlCRT.add(pnlPv , BorderLayout.CENTER);

			pnlPvName.add(lblName);
			pnlPvName.add(txtName);
			pnlPv.add(new JLabel(PVIView.getThumbnail(fileName,80,80,this)));
			pnlPv.add(Box.createHorizontalStrut(4));
			pnlPv.add(pnlPvName);

			pnlCRB.add(lblPviv, BorderLayout.NORTH);
			pnlCRB.add(pviv , BorderLayout.CENTER);
			pnlCR.add(pnlCRT, BorderLayout.NORTH);
			pnlCR.add(pnlCRB, BorderLayout.CENTER);
			// Clicks here select nothing, so getSelectedIID stays -1 in this layout.
			pviv.setEnableSelection(false);

		}else{
			setTitle(I18N.getString("PVIViewer.choose.title"));
			lblGt = new JLabel(I18N.getString("PVIViewer.choose.group"));			
			lblPviv = new JLabel(I18N.getString("PVIViewer.choose.image"));
			pnlCR.add(lblPviv, BorderLayout.NORTH);
			pnlCR.add(pviv , BorderLayout.CENTER);
		}

		pnlCL.add(lblGt, BorderLayout.NORTH);
		pnlCL.add(gt,  BorderLayout.CENTER);
		pnlC.add(pnlCL);
		pnlC.add(pnlCR);
		cp.add(pnlC, BorderLayout.CENTER);

		// The first dialog is sized to 10 × 5 thumbnail cells, 880 × 460 at the default cell size,
		// and centred. Later dialogs reuse the same Rectangle, which the listener below keeps up
		// to date.
		if(dialogBounds == null)
			dialogBounds = KDUtil.getCenterBounds(PVIView.pvWidth * 10 , PVIView.pvHeight * 5);
		setBounds(dialogBounds);
		validate();
		pviv.arrangePVFs();

		if(type == PV_RegistAndCreate || type == PV_SelectAndCreate){
			// A group remembered from an earlier dialog wins over the client's current GID.
			if(selectedGID > -1){
				gt.setSelected(selectedGID);
				refreshPVIView();
			}else if(client.GID > -1){
				gt.setSelected(client.GID);
				System.out.println("PVIViewer.selectedGID="+client.GID);
				refreshPVIView();
			}
		}
		addComponentListener(new ComponentAdapter(){
			public void componentMoved(ComponentEvent e){
				dialogBounds.setBounds(e.getComponent().getBounds());
			}
			public void componentResized(ComponentEvent e){
				dialogBounds.setBounds(e.getComponent().getBounds());
			}
		});
	}
	
	public PVIViewer(ClientCore client , int type , String fileName , int GID){
		this(client , type , fileName);
		// Runs after the base constructor, so this GID replaces any group it preselected.
		gt.setSelected(GID);
		refreshPVIView();
		btnImgNode.setText(I18N.getString("PVIViewer.register"));
		btnBGImg.setVisible(false);
	}

	void refreshPVIView(){
		int GID = gt.getSelectedGID();
		System.out.println("refreshPVIView: "+GID);
		// With no group selected, the images already shown are left in place.
		if(GID < 0)
			return;
		pviv.removeAllPVImages();

		java.util.Vector<PVImage> pvis = client.getPVImages(GID);
		// Images keep the order the client returns them; the labels all sit at the origin until
		// arrangePVFs places them.
		for(PVImage pvi : pvis)
			pviv.addPVImage(pvi);
		pviv.arrangePVFs();
	}
	
	public boolean isCanceled(){ return canceled;}
	public boolean isForBGImage(){ return forBGImage;}
	public String getSelectedName(){ return txtName.getText(); }
	public int getSelectedGID(){ return gt.getSelectedGID();}
	public int getSelectedIID(){
		PVImage selected = pviv.getSelectedPVI();
		return (selected == null)?-1:(selected.IID);
	}
	
	public void hide(){
		// Records position and group in the statics before closing, so the next PVIViewer reopens
		// with them.
		dialogBounds.setLocation(getX() , getY());			
		selectedGID = gt.getSelectedGID();
		super.hide();
	}
	
	public void selectImageCreation(){
		// With the root selected, an alert is shown and the dialog stays open with canceled
		// unchanged.
		if(gt.isRootSelected()){
			KDUtil.showConfirmOK(this,I18N.getString("PVIViewer.alert"));
		}else{
			canceled = false;
			hide();		
		}
	}
	
	///////////////////////   Actions   //////////////////////////////	
	class ImgNodeAction extends AbstractAction
	{
		ImgNodeAction(){ putValue(Action.NAME,I18N.getString("PVIViewer.create")); }
		public void actionPerformed(ActionEvent e){
			forBGImage = false;
			selectImageCreation();
		}
	}
	class BGImgAction extends AbstractAction
	{
		BGImgAction(){ putValue(Action.NAME,I18N.getString("PVIViewer.paste")); }
		public void actionPerformed(ActionEvent e){
			forBGImage = true;
			selectImageCreation();
		}
	}
	class CancelAction extends AbstractAction
	{
		CancelAction(){ putValue(Action.NAME, I18N.getString("cancel")); }
		public void actionPerformed(ActionEvent e){
			// Clearing the selection makes getSelectedIID return -1 after a cancel.
			pviv.setSelected(null);
			hide();
		}
	}
	
}
