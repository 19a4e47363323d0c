/*
 * A modal dialog that embeds a JFileChooser limited to folders and shows thumbnails of the JPEG,
 * GIF and PNG files in the current folder, loaded by a background thread. Changing folder stops
 * the running loader and starts a new one, and an action from a thumbnail stores its file path and
 * fills the name field from its label. OK keeps that choice and Cancel or closing clears it, after
 * which getSelectedFileName and getSelectedName give the result. The window bounds and the last
 * folder are static, so they carry over to the next dialog.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * 画像のプレビューを行いながら、ファイルを選択できるダイアログです。
 */
public class ImageFileDialog extends JDialog implements ActionListener, PropertyChangeListener {
	JFileChooser chooser;
	JButton btnOK = new JButton(new OKAction());
	JButton btnCancel = new JButton(new CancelAction());
	JTextField txtName = new JTextField();
	PVIView pviv = new PVIView();
	static String ST_NowLoading = " "+I18N.getString("ImageFileDialog.status.nowLoading")+"...  ";
	static String ST_Complete = " "+I18N.getString("ImageFileDialog.status.complete")+" ";
	static String ST_Wait = "              ";
	JLabel lblName = new JLabel(I18N.getString("ImageFileDialog.imageName"));
	JLabel lblProgress = new JLabel(ST_Wait);
	JProgressBar prbProgress = new JProgressBar();
	AddPVImages apvi;
	/**
	 * Shared by all dialogs; an x of -1 marks that no position has been saved yet, so the first
	 * dialog is centered.
	 */
	static Rectangle dialogBounds = null;
	/**
	 * File does not expand "~" to the home folder; the constructor replaces this value with the
	 * folder the chooser actually opened.
	 */
	static File lastSelectedFolder = new File("~");
	private String selectedFileName = "";
	boolean showImageNameInput = true;

	/**
	 * コンストラクタです。
	 */
	public ImageFileDialog(boolean showImageNameInput) {
		super();
		setModal(true);
		setTitle(I18N.getString("ImageFileDialog.regist.title"));
		this.showImageNameInput = showImageNameInput;
		chooser = new JFileChooser(lastSelectedFolder);
		lastSelectedFolder = chooser.getCurrentDirectory();
		chooser.setMultiSelectionEnabled(false);
		// The chooser only navigates folders, and the file itself is chosen from the preview
		// thumbnails.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setControlButtonsAreShown(false);
		FPanel pnlControl = new FPanel(0,0,0,0,new BorderLayout());
		FPanel pnlPreview = new FPanel(0,16,0,0,new BorderLayout());
		FPanel pnlBtns = new FPanel(0,0,0,0,new FlowLayout(FlowLayout.RIGHT));
		JPanel pnlStatus = new JPanel(new BorderLayout(2,0));

		lblProgress.setBorder(BorderFactory.createLoweredBevelBorder());
		prbProgress.setBorder(BorderFactory.createLoweredBevelBorder());
		prbProgress.setStringPainted(true);
		pnlStatus.add(lblProgress, BorderLayout.WEST);
		pnlStatus.add(prbProgress, BorderLayout.CENTER);

		// OK and Cancel sit inside the chooser because its own control buttons are hidden.
		chooser.add(pnlBtns, BorderLayout.SOUTH);

		pnlControl.add(pnlStatus, BorderLayout.SOUTH);
		pnlControl.add(chooser, BorderLayout.CENTER);

		pnlBtns.add(btnOK);
		pnlBtns.add(btnCancel);

		pnlPreview.add(new JLabel(" "+I18N.getString("ImageFileDialog.regist.preview")), BorderLayout.NORTH);
		pnlPreview.add(pviv, BorderLayout.CENTER);

		pviv.setPreferredSize(new Dimension(400, 240));
		// Previews for the starting folder are loaded here, because the directory-change listener
		// is not yet registered.
		setPVIView(lastSelectedFolder);
		pviv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JLabel lbl = (JLabel)ae.getSource();
				// The thumbnail label's name carries the file path and its text the display name.
				setSelectedFileName(lbl.getName(), lbl.getText());
			}
		});

		chooser.setAccessory(pnlPreview);
		chooser.addActionListener(this);
		chooser.addPropertyChangeListener(this);

		getContentPane().add(pnlControl, BorderLayout.CENTER);
		
		customizeChooser(chooser);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				cancelAction();
			}
		});

		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// dialogBounds is static, so the last size carries over to the next dialog. It is
				// set below before setSize triggers a resize.
				dialogBounds.setBounds(e.getComponent().getBounds());
			}
		});
		
		if (dialogBounds == null)
			dialogBounds = new Rectangle(-1,-1,PVIView.pvWidth * 8, PVIView.pvHeight * 5);
		setSize(dialogBounds.getSize());

		validate();

		// A negative x means no position was saved, so the dialog is centered; otherwise the saved
		// bounds are reused.
		if (dialogBounds.getX() < 0)
			KDUtil.center(this);
		else
			setBounds(dialogBounds);
	}

	public String getSelectedFileName() {
		return selectedFileName;
	}

	public String getSelectedName() {
		return txtName.getText();
	}

	private void setSelectedFileName(String fileName, String name) {
		selectedFileName = fileName;
		txtName.setText(name);
	}

	/**
	 * OK, Cancel and the window's close button all come here; the loader is stopped, and the
	 * location and folder are saved for the next dialog.
	 */
	public void hide() {
		stopAddingThumbnails();
		dialogBounds.setLocation(this.getX(), this.getY());
		lastSelectedFolder = chooser.getCurrentDirectory();
		super.hide();
	}

	void cancelAction() {
		// The selection is cleared before hiding, so callers read an empty file name after a
		// cancel.
		setSelectedFileName("", "");
		hide();
	}
	class OKAction extends AbstractAction {
		OKAction() {
			putValue(NAME, I18N.getString("OK"));
		}
		public void actionPerformed(ActionEvent e) {
			hide();
		}
	}
	class CancelAction extends AbstractAction {
		CancelAction() {
			putValue(NAME, I18N.getString("cancel"));
		}
		public void actionPerformed(ActionEvent e) {
			cancelAction();
		}
	}
	
	void customizeChooser(Container panel) {
		Component[] c = panel.getComponents();
		// Walks children from last to first, so removing a component does not shift the indices
		// still to visit, and descends into each container so nested chooser parts are reached.
		for (int i = panel.getComponentCount()-1 ; i >= 0 ; i--) {
			if (c[i] instanceof Container) // 再帰的に処理
				customizeChooser((Container)c[i]);
			if (c[i] instanceof JLabel) {
				JLabel lbl = (JLabel)c[i];
				String text = lbl.getText();
				// Labels are matched by their localized text plus a colon, so the bundle strings
				// must equal the chooser's own label texts; otherwise nothing is replaced.
				if (text != null && text.equals(I18N.getString("ImageFileDialog.regist.fileType")+":")) {
					// コンボボックスをテキストボックスで置き換える
					Component cc = lbl.getLabelFor();
					txtName.setFont(cc.getFont());
					lblName.setFont(lbl.getFont());
					// With the name input hidden, the combo box and its label are removed and
					// nothing takes their place.
					if (showImageNameInput) {
						cc.getParent().add(txtName);
						lbl.getParent().add(lblName);
					}
					cc.getParent().remove(cc);
					lbl.getParent().remove(lbl);
				}
				if (text != null && text.equals(I18N.getString("ImageFileDialog.regist.fileName")+":")) {
					// テキストボックスを削除
					Component cc = lbl.getLabelFor();
					cc.getParent().remove(cc);
					lbl.getParent().remove(lbl);
				}
			}
		}
	}

	void stopAddingThumbnails() {
		if (apvi != null)
			apvi.stopAdding();
	}
	public void propertyChange(PropertyChangeEvent evt) {
System.out.println("propertyChange "+evt);
System.out.println("   PropertyName=["+evt.getPropertyName()+"]");
		if(evt.getPropertyName().equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
System.out.println("DIRECTORY_CHANGED >"+evt.getNewValue());
System.out.println("DIRECTORY_CHANGED = "+JFileChooser.DIRECTORY_CHANGED_PROPERTY);
			// The old loader is stopped before a new one replaces apvi, so its final check finds
			// it is no longer current and leaves the new previews alone.
			stopAddingThumbnails();
			setPVIView((File)evt.getNewValue());
		}
	}
	
	public void actionPerformed(ActionEvent evt) {
		setVisible(false);
	}
	
	String[] extensions = new String[] { ".jpeg", ".jpg", ".gif", ".png" };
	private void clearPVIView() {
		pviv.removeAllPVImages();
		pviv.repaint();
		prbProgress.setString("");
		prbProgress.setValue(0);
		lblProgress.setText(ST_Wait);
		setSelectedFileName("", "");
	}

	/**
	 * Clears the preview, then starts a loader only when the folder holds at least one file whose
	 * lowercased name ends with a listed extension; listFiles gives null for a non-folder or on an
	 * I/O error.
	 */
	private void setPVIView(File f) {
System.out.println("setPVIView("+f.getAbsolutePath()+")");
		clearPVIView();
		File[] files = f.listFiles();
		if (files == null || files.length == 0)
			return;
		
		StringDynamicArray fileNames = new StringDynamicArray(20);
		StringDynamicArray names = new StringDynamicArray(20);
		for (int i=0; i < files.length; i++) {
			for (int j=0; j < extensions.length; j++) {
				String myName = files[i].getName();
				if (myName.toLowerCase().endsWith(extensions[j])) {
System.out.println(files[i].getAbsolutePath());
					fileNames.add(files[i].getAbsolutePath());
					names.add(files[i].getName());
					// Stops at the first matching extension, so each file is listed once.
					break;
				}
			}
		}
		if (fileNames.size() == 0) return;
		
		apvi = new AddPVImages(fileNames, names);
		apvi.start();
		setSelectedFileName("", "");
System.out.println(  "---");
		return;
	}

	class AddPVImages extends Thread {
		StringDynamicArray fileNames;
		StringDynamicArray names;
		/**
		 * Volatile so that a stop request made on the dialog's thread is seen by the loop on this
		 * thread.
		 */
		volatile boolean continueAdding = true;
		public AddPVImages(StringDynamicArray fileNames, StringDynamicArray names) {
			this.fileNames = fileNames;
			this.names = names;
		}
		public void run() {
			lblProgress.setText(ST_NowLoading);
			// Fixes the label at its current width so later status text does not resize it.
			lblProgress.setPreferredSize(lblProgress.getSize());
			prbProgress.setMaximum(fileNames.size());
			for (int i=0; i < fileNames.size() && continueAdding; i++) {
				pviv.addPVImage(fileNames.get(i), names.get(i));
				prbProgress.setValue(i+1);
				// Integer division, so 3 of 8 files shows 37%.
				prbProgress.setString(((i+1)*100 / fileNames.size()) +"%");
				pviv.arrangePVFs();
			}
			lblProgress.setText(ST_Complete);
			// A stopped load clears the previews it had added, unless the dialog has closed or a
			// loader for another folder has taken its place.
			if (!continueAdding && apvi == this && isVisible())
				clearPVIView();
		}
		public void stopAdding() {
			continueAdding = false;
		}
	}
}
