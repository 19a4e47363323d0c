package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class ExLinkToURLDialog extends JInternalFrame {
	
	ClientPanel owner;
	JDesktopPane desktop;
	
	static Font fontItem = KDUtil.getFontForItem();
	static Font fontCaption = KDUtil.getFontForCaption();
	static Font fontButton = KDUtil.getFontForButton();
	
	/**
	 * Three quarters of the base size, cut to an int: a 14 point caption gives 10.5, so 10.
	 */
	static Font fontCaptionSmall = new Font(fontCaption.getFontName(), fontCaption.getStyle(), ((int)(fontCaption.getSize() * 0.75)));
	static Font fontButtonSmall = new Font(fontButton.getFontName(), fontButton.getStyle(), ((int)(fontButton.getSize() * 0.75)));
	
	/**
	 * Two nested 1px red lines make a 2px outline, plus 2/4 padding. Both borders total 4 top and
	 * bottom and 6 left and right, so selecting a row does not shift its contents.
	 */
	Border bdrSelected = BorderFactory.createCompoundBorder(
			BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(new Color(240, 0, 0)),
					BorderFactory.createLineBorder(new Color(240, 0, 0))),
			BorderFactory.createEmptyBorder(2, 4, 2, 4)); 
	Border bdrUnselected = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(new Color(96, 96, 96)),
			BorderFactory.createEmptyBorder(3, 5, 3, 5)); 
	
	static Color colSelected = Color.black;
	static Color colUnselected = new Color(128, 128, 128);
	
	JButton btnOK = new JButton(I18N.getString("OK"));
	JButton btnCancel = new JButton(I18N.getString("cancel"));
	
	/**
	 * -1 and "" mean no source object; show sets them before the dialog is used.
	 */
	int srcSID = -1;
	String srcOID = "";
	public static final String ELTYPE_URL = "url://";

	/**
	 * Fixed row count; the grid, the row array and the clearing loop in show all use it.
	 */
	int numSelectedURLPanel = 5;
	SelectedURLPanel[] pnlSelectedURL;
	
	public ExLinkToURLDialog (ClientPanel owner_) {
		
		super();
		
		this.owner = owner_;
		this.desktop = owner_.desktop;
		
		this.setFrameIcon(KDUtil.kdIcon);
		
		JPanel cp = (JPanel)getContentPane();
		
		FPanel pnl = new FPanel(8, new BorderLayout());
		FPanel pnlBtn = new FPanel(0, new FlowLayout(FlowLayout.RIGHT));

		cp.add(pnl, BorderLayout.CENTER);
		
		// One grid row per SelectedURLPanel, stacked vertically with 8px gaps.
		JPanel pnlSelectedMapPanels = new JPanel(new GridLayout(numSelectedURLPanel, 1, 8, 8));
		pnlSelectedURL = new SelectedURLPanel[numSelectedURLPanel];
		for (int i = 0; i < numSelectedURLPanel; i++)
			pnlSelectedMapPanels.add(pnlSelectedURL[i] = new SelectedURLPanel());
		// Starts with the first row highlighted so the chooser always has a target row.
		pnlSelectedURL[0].setDestination();
		pnl.add(pnlSelectedMapPanels, BorderLayout.CENTER);
		
		btnOK.setFont(fontButton);
		btnCancel.setFont(fontButton);
		pnlBtn.add(btnOK);
		pnlBtn.add(btnCancel);
		pnl.add(pnlBtn, BorderLayout.SOUTH);
		
		btnOK.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
			{ ExLinkToURLDialog.this.actionOK(); }});
		btnCancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
			{ ExLinkToURLDialog.this.actionCancel(); }});
		
		// The popup layer keeps the dialog above ordinary internal frames on the desktop.
		this.setLayer(JLayeredPane.POPUP_LAYER);
		
		this.pack();
		
		this.setVisible(false);
		
		// The frame is added hidden once and reused; show and close only toggle visibility.
		desktop.add(this);
		
		setSrc(-1, "");
	}
	
	/**
	 * Numbers the rows as they are built, so this dialog's rows are labelled 1 to 5.
	 */
	private int count = 0;
	
	/**
	 * The highlighted row; showChooser writes the chosen path into its URL field.
	 */
	SelectedURLPanel pnlSelected;
	/**
	 * One link row: a URL field with a "..." file chooser button, a note field and an index label.
	 * Clicking any part of the row selects it.
	 */
	class SelectedURLPanel extends JPanel {
		
		JLabel lblIndex;
		JLabel lblURL;
		JLabel lblNote;
		JTextField txtSelectedURL = new JTextField(40);
		JTextField txtNote = new JTextField(35);
		JButton btnChooser = new JButton("...");
		int selectedMapSID;
		int selectedMapGID;
		
		public SelectedURLPanel() {
			
			this.setLayout(new BorderLayout(4, 0));
			this.setBorder(bdrUnselected);
			
			JPanel pnl = new JPanel(new GridLayout(3, 1, 2, 2));
			FPanel pnlURL = new FPanel(0, new BorderLayout());
			
			lblIndex = new JLabel(Integer.toString(++ count));
			lblIndex.setFont(fontButton);
			lblURL = new JLabel(I18N.getString("ExLinkToURLDialog.dstURL"));
			lblNote = new JLabel(I18N.getString("ExLinkToURLDialog.anotation"));
			
			lblURL.setFont(fontCaption);
			txtSelectedURL.setFont(fontItem);
			txtSelectedURL.setOpaque(true);
			txtSelectedURL.setBackground(Color.white);
			lblNote.setFont(fontCaptionSmall);
			txtNote.setFont(fontItem);
			txtNote.setOpaque(true);
			txtNote.setBackground(Color.white);
			btnChooser.setFont(fontButtonSmall);
			
			txtSelectedURL.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.DARK_GRAY), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
			txtNote.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.DARK_GRAY), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
			
			pnlURL.add(txtSelectedURL, BorderLayout.CENTER);
			pnlURL.add(btnChooser, BorderLayout.EAST);
			
			pnl.add(lblURL);
			pnl.add(pnlURL);
			
			JPanel pnlNote = new JPanel(new BorderLayout(6, 0));
			
			pnlNote.add(lblNote, BorderLayout.WEST);
			pnlNote.add(txtNote, BorderLayout.CENTER);
			pnl.add(pnlNote);
			
			this.add(lblIndex, BorderLayout.WEST);
			this.add(pnl, BorderLayout.CENTER);
			
			btnChooser.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
			{
				pnlSelected = SelectedURLPanel.this;
				showChooser();
			}});
			// The press arrives before the button's action, which fires on release, so the flag is
			// already set when setDestination runs and focus is only remembered, not moved, before
			// the chooser opens.
			btnChooser.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e)
				{
					isChooserInvoked = true;
					SelectedURLPanel.this.setDestination();
				}});
			this.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					SelectedURLPanel.this.setDestination();
				}});
			lblIndex.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					SelectedURLPanel.this.setDestination();
				}});
			lblURL.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					SelectedURLPanel.this.setDestination();
				}});
			lblNote.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					SelectedURLPanel.this.setDestination();
				}});
			txtSelectedURL.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					SelectedURLPanel.this.setDestination();
				}});
			txtNote.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					SelectedURLPanel.this.setDestination();
				}});
			// Remembers the last focused field across all rows, so setDestination can tell which
			// kind of field the user was editing.
			txtSelectedURL.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e)
				{
					focused = txtSelectedURL;
				}});
			txtNote.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e)
				{
					focused = txtNote;
				}});
		}
		
		/**
		 * Highlights this row and greys every other one. It finds whether the remembered field is
		 * a URL or a note field in any row, then points focus at the same kind of field here. For
		 * example, with the cursor in row 1's note, clicking row 3 moves it to row 3's note.
		 * During a chooser press it only updates focused, and showChooser restores focus
		 * afterwards.
		 */
		void setDestination() {
			
			int type = 0;	// 0: no text field focused, 1: URL, 2: note
			for (SelectedURLPanel sup: pnlSelectedURL) {
				sup.lblIndex.setForeground(colUnselected);
				sup.lblURL.setForeground(colUnselected);
				sup.lblNote.setForeground(colUnselected);
				sup.txtSelectedURL.setForeground(colUnselected);
				sup.txtNote.setForeground(colUnselected);
				sup.setBorder(bdrUnselected);
				if (focused == sup.txtSelectedURL) type = 1;
				else if (focused == sup.txtNote) type = 2;
			}
			
			pnlSelected = this;
			
			pnlSelected.lblIndex.setForeground(colSelected);
			pnlSelected.lblURL.setForeground(colSelected);
			pnlSelected.lblNote.setForeground(colSelected);
			pnlSelected.txtSelectedURL.setForeground(colSelected);
			pnlSelected.txtNote.setForeground(colSelected);
			pnlSelected.setBorder(bdrSelected);
			
			if (isChooserInvoked) {
				if (type == 1) focused = pnlSelected.txtSelectedURL;
				else if (type == 2) focused = pnlSelected.txtNote;
			}
			else {
				if (type == 1) requestFocusAndSetCaret(pnlSelected.txtSelectedURL);
				else if (type == 2) requestFocusAndSetCaret(pnlSelected.txtNote);
			}
		}
		
		public void setSelectedURL(String url, String note) {
			
			txtSelectedURL.setText(url);
			txtNote.setText(note);
		}
	}
	
	/**
	 * True from the press on a "..." button until showChooser finishes.
	 */
	boolean isChooserInvoked = false;
	JComponent focused = null;
	
	void requestFocusAndSetCaret(JComponent jtc) {
		jtc.requestFocus();
	}

	public void show(int sid, String oid, int x, int y) {
		
		setLocation(x, y);
		setSrc(sid, oid);
		this.setVisible(true);
		
		Vector exLinkURLs = owner.getSheet(srcSID).getFObject(srcOID).getExLinkURL();
		for (int i = 0; i < exLinkURLs.size(); i++) {
			String[] exLinkURL = (String[]) exLinkURLs.get(i);
			pnlSelectedURL[i].setSelectedURL(exLinkURL[0].substring(ELTYPE_URL.length()), exLinkURL[1]);
		}
		// Clears rows left over from a previous object that had more links.
		for (int i = exLinkURLs.size(); i < numSelectedURLPanel; i++)
			pnlSelectedURL[i].setSelectedURL("", "");
		pnlSelectedURL[0].setDestination();
	}
	
	/**
	 * Only positive sheet ids update the title, so the reset to -1 keeps the old title.
	 */
	public void setSrc(int sid, String oid) {
		
		srcSID = sid; srcOID = oid;
		if (srcSID > 0)
			setTitle(I18N.getString("ExLinkToURLDialog.srcSheet") + " [" + owner.getSheet(srcSID).getName() + "]");
	}
	
	/**
	 * Static, so every dialog opens the chooser where the last one left off.
	 */
	static File lastSelectedFolder = new File("~");
	private void showChooser() {
		
		JFileChooser chooser = new JFileChooser(lastSelectedFolder);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle(I18N.getString("ExLinkToURLDialog.srcSheet"));
		chooser.setApproveButtonText(I18N.getString("OK"));
		
		int ret = chooser.showOpenDialog(this);
		
		// Saved even when the chooser is cancelled.
		lastSelectedFolder = chooser.getCurrentDirectory();
		
		if (ret == JFileChooser.APPROVE_OPTION)
			pnlSelected.txtSelectedURL.setText(chooser.getSelectedFile().getAbsolutePath());
		
		// Returns focus to the field that was active before the chooser, then clears the flag set
		// by the button press.
		if (focused != null) requestFocusAndSetCaret(focused);
		isChooserInvoked = false;
	}
	
	public void actionOK() {
		
		StringDynamicArray tmp = new StringDynamicArray();
		for (SelectedURLPanel sup: pnlSelectedURL) {
			if (!sup.txtSelectedURL.getText().equals("")) {
				tmp.add(ELTYPE_URL + sup.txtSelectedURL.getText());
				tmp.add(sup.txtNote.getText());
			}
		}
		if (tmp.size() == 0) tmp.add(ELTYPE_URL + "*");
		
		owner.getSheet(srcSID).setExLink(srcOID, tmp);
		
		close();
	}
	
	public void actionCancel() {
		
		close();
	}
	
	/**
	 * Resets the source before hiding, so the next show must supply a new one.
	 */
	private void close() {
		setSrc(-1, "");
		this.setVisible(false);
	}
}
