/*
 * Builds a four-pane Swing window for managing folders (groups), users, sheets and images held on
 * a server, each pane pairing a view with create, edit and delete buttons. Clicking the group tree
 * reloads the user list, sheet list and image view for the clicked group. Each action opens a
 * modal dialog or a yes/no prompt, packs its inputs into SOAP Parameter arrays with the acting UID
 * first, and calls one server method per entity (dbGroup, dbUser, dbSheet, dbImage), with add,
 * edit and remove told apart by which parameters are sent. The local view changes only when the
 * call returns a positive ID or Boolean.TRUE. Closing the window logs out.
 */
package kd;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.im.InputContext;
import java.awt.im.InputSubset;
import java.io.File;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import org.apache.soap.rpc.Parameter;

/**
 * Main frame. main() stores the connection arguments in static fields before constructing it, and
 * jbInit reads them to connect, then lays out and shows the four panes.
 */
public class DBManager extends JFrame {
	static I18N i18n = new I18N();
	public static String SystemName = I18N.getString("KDS.title");
	public static String Version = "3.3.130221";
	
	ClientCore cc;
	GroupTree gt;
	JList lstUser = new JList();
	JList lstSheet = new JList();
	PVIView pviv;
	EditPanel epnGroup, epnUser, epnSheet, epnImage;
	/**
	 * Backing vectors for lstUser and lstSheet, rebuilt by the refresh-by-GID methods; the lists
	 * only get entries through those methods, so the replace-by-ID overloads find these set.
	 */
	Vector users, sheets;
	/**Construct the frame*/
	public DBManager() {
		// Needed so processWindowEvent below receives window events and can log out on close.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try  {
			jbInit();
		} catch(Exception e)  {
			e.printStackTrace();
		}
	}
	
	/**
	 * Filled by main() from the command line and read once in jbInit: no url uses the default
	 * connection, no proxyHost uses url and port, otherwise all four are used.
	 */
	static String url = null;
	static String port = null;
	static String proxyHost = null;
	static String proxyPort = null;
	public static void main(String[] args) {
		System.out.println("version=" + Version);
		String lfname = UIManager.getSystemLookAndFeelClassName();
		System.out.println("Look&Feel=" + lfname);
		System.out.println("args.length=" + args.length);
		// Two or more arguments give url and port; proxy settings are taken only when there are
		// exactly four, so three arguments connect without a proxy and one argument is ignored.
		if (args.length >= 2) {
			url = args[0];
			port = args[1];
			if (args.length == 4) {
				proxyHost = args[2];
				proxyPort = args[3];
			}
		}
		// The system look and feel is applied only when its class name contains Windows or Aqua
		// after position 0; other platforms keep the default.
		if (lfname.indexOf("Windows") > 0 || lfname.indexOf("Aqua") > 0) {
			try {
				UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
			} catch (Exception e) { e.printStackTrace(); }
		}
		new DBManager();
	}
	/**Component initialization*/
	private void jbInit() throws Exception {
		new KDUtil();
		setIconImage(KDUtil.kdIcon.getImage());
		// init ClientCore
		if (url == null) cc = new ClientCore(this);
		else if(proxyHost == null) cc = new ClientCore(this, url, port);
		else cc = new ClientCore(this, url, port, proxyHost, proxyPort);
		// The admin UID gets a fixed superuser label in the title; any other UID is shown by its
		// owner name.
		String user = (cc.UID == DBConnect.UID_Admin) ? "スーパーユーザー": cc.getOwnerName(cc.UID);
		setTitle(KDS.SystemName + " - データベース管理 (バージョン: " + Version + ") [" + user + "]");
		// The frame is only hidden on close; the logout happens in processWindowEvent.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		JPanel cp = (JPanel)getContentPane();
		// One row of four equal columns, filled in the order group, user, sheet, image by the adds
		// below.
		cp.setLayout(new GridLayout(1,4,4,4));
		gt = new GroupTree();
		pviv = new PVIView();
		Font bf = new Font("Dialog", Font.PLAIN, 14);
		epnGroup = new EditPanel("フォルダ", gt, bf,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionAddGroup(); }
			},
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionEditGroup(); }
			},
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionRemoveGroup(); }
			});
		epnUser = new EditPanel("ユーザ", new JScrollPane(lstUser), bf, 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionAddUser(); }
			},
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionEditUser(); }
			},
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionRemoveUser(); }
			});
		epnSheet = new EditPanel("シート", new JScrollPane(lstSheet), bf,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionAddSheet(); }
			},
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionEditSheet(); }
			},
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionRemoveSheet(); }
			});
		epnImage = new EditPanel("イメージ", pviv, bf,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionAddImage(); }
			},
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionEditImage(); }
			},
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { actionRemoveImage(); }
			});
		cp.add(epnGroup);
		cp.add(epnUser);
		cp.add(epnSheet);
		cp.add(epnImage);
		// The image pane's add button registers an existing file, so its label differs from the
		// other panes.
		epnImage.btnAdd.setText("登録");
		// A click anywhere on the tree reloads the other three panes for the selected GID; each
		// refresh returns early on a negative GID.
		gt.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int GID = gt.getSelectedGID();
				refreshUserList(GID);
				refreshSheetList(GID);
				refreshPVIView(GID);
			}
		});
		// Loads the tree starting from parent 0, then expands it and selects the root.
		gt.addGroups(cc.getGroups(0));
		Font pf = new Font("Dialog", Font.PLAIN, 14);
		gt.setFont(pf);
		lstUser.setFont(pf);
		lstSheet.setFont(pf);
		gt.expandAllRows();
		// This selection is programmatic and fires no mouse event, so the user, sheet and image
		// panes stay empty until the tree is clicked.
		gt.setRootSelected();
		setSize(960, 480);
		KDUtil.center(this, 0.5f, 0.2f);
		setVisible(true);
	}
	/**
	 * Wraps a view in a titled border with a row of three buttons below it; the buttons stay
	 * reachable so actions can anchor dialogs under them and relabel them.
	 */
	class EditPanel extends JPanel {
		JLabel lblCaption;
		JPanel pnlBtns = new JPanel(new GridLayout(1, 3, 2, 2));
		JButton btnAdd = new JButton("作成");
		JButton btnEdit = new JButton("編集");
		JButton btnRemove = new JButton("削除");
		TitledBorder bdrCaption;
		public EditPanel(
					String caption			// フレームキャプション
					, JComponent c
					, ActionListener add
					, ActionListener edit
					, ActionListener remove){
			setLayout(new BorderLayout(2,2));
			bdrCaption = BorderFactory.createTitledBorder(caption);
			c.setBorder(bdrCaption);
			pnlBtns.add(btnAdd);
			pnlBtns.add(btnEdit);
			pnlBtns.add(btnRemove);
			btnRemove.setEnabled(true);
			add(c, BorderLayout.CENTER);
			add(pnlBtns, BorderLayout.SOUTH);
			btnAdd.addActionListener(add);
			btnEdit.addActionListener(edit);
			btnRemove.addActionListener(remove);
		}
		/**
		 * Delegates first so that bdrCaption and the buttons exist before their fonts are set.
		 */
		public EditPanel(
					String caption			// フレームキャプション
					, JComponent c
					, Font f
					, ActionListener add
					, ActionListener edit
					, ActionListener remove){
			this(caption, c, add, edit, remove);
			bdrCaption.setTitleFont(f);
			btnAdd.setFont(f);
			btnEdit.setFont(f);
			btnRemove.setFont(f);
		}
	}
	public static int imageFileMaxWidth = 320;
	public static int imageFileMaxHeight = 240;
	/**
	 * A negative selection aborts, but GID 0 is allowed here as a parent, unlike the edit and
	 * remove actions which need a GID above 0. The server returns the new GID; a null result
	 * counts as -1, and only a positive GID adds the node under its parent without reloading the
	 * tree.
	 */
	void actionAddGroup() {
		int  parentGID = gt.getSelectedGID(); // get GID which was selected
		if (parentGID < 0) return;
		GroupInfoDialog gid = new GroupInfoDialog(epnGroup.btnAdd);
		gid.setVisible(true);
		if (gid.isCanceled()) return;
		String name = gid.getName();
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("parentGID", int.class, new Integer(parentGID), null),
			new Parameter("name", String.class, name, null),
		};
		Integer ret = (Integer)cc.callServerMethod("dbGroup", params);
		int GID = (ret == null) ? -1: ret.intValue();
		System.out.println("actionAddGroup() GID=" + GID);
		if (GID > 0) gt.addGroup(GID, parentGID, name); // group maked
	}
	/**
	 * Renames the selected group through the same server method, sending GID instead of parentGID
	 * and expecting a Boolean; the tree node is renamed only on TRUE.
	 */
	void actionEditGroup() {
		int GID = gt.getSelectedGID(); // get current GID
		if (GID <= 0) return;
		GroupNode gn = gt.getGroupNode(GID); 
		if (gn == null) return;
		GroupInfoDialog gid = new GroupInfoDialog(epnGroup.btnEdit, gn.getName());
		gid.setVisible(true);
		if (gid.isCanceled()) return;
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("name", String.class, gid.getName(), null),
			new Parameter("GID", int.class, new Integer(GID), null),
		};
		Boolean ret = (Boolean)cc.callServerMethod("dbGroup", params);
		if (Boolean.TRUE.equals(ret)) gt.updateGroup(GID, gid.getName()); // db updated
	}
	/**
	 * The message stem is reused for the prompt and for the success or failure notice; the tree
	 * node is removed only when the server returns TRUE.
	 */
	void actionRemoveGroup() {
		int GID = gt.getSelectedGID(); // get current GID
		if (GID <= 0) return;
		GroupNode gn = gt.getSelectedGroupNode();
		String msg = "グループ「" + gn.name + "」を削除";
		if (KDUtil.showConfirmYesNo(this, msg + "しますか？")
				!= KDUtil.YES_OPTION) return;
		System.out.println("actionRemoveGroup() AUID=" + cc.UID + ", GID=" + gn.GID);
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("GID", int.class, new Integer(gn.GID), null),
			new Parameter("completely", boolean.class, new Boolean(false), null),
		};
		Boolean ret = (Boolean)cc.callServerMethod("dbGroup", params);
		System.out.println("  > ret=" + ret);
		if (Boolean.TRUE.equals(ret)) {
			gt.removeGroup(gn.GID); // group in tree removed
			KDUtil.showConfirmOK(this, msg + "しました。");
		}
		else KDUtil.showConfirmOK(this, msg + "できませんでした。");
	}
	/**
	 * Sends -1 as color for a new user; on a positive UID the whole list is reloaded from the
	 * server for the group.
	 */
	void actionAddUser() {
		int GID = gt.getSelectedGID(); // get current GID
		if (GID <= 0) return;
		UserInfoDialog uid = new UserInfoDialog(epnUser.btnAdd);
		uid.setVisible(true);
		if (uid.isCanceled()) return;
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("GID", int.class, new Integer(GID), null),
			new Parameter("name", String.class, uid.getName(), null),
			new Parameter("password", String.class, uid.getPassword(), null),
			new Parameter("color", int.class, new Integer(-1), null),
		};
		Integer ret = (Integer)cc.callServerMethod("dbUser", params);
		int UID = (ret == null) ? -1: ret.intValue();
		if (UID > 0) refreshUserList(GID); // list updated
	}
	/**
	 * The index is kept because replacing the list data clears the JList selection, and it is
	 * restored after a successful save. The color sent is the user's existing one, unchanged.
	 */
	void actionEditUser() {
		int selectedIndex = lstUser.getSelectedIndex();
		if (selectedIndex < 0) return;
		User user = (User)lstUser.getSelectedValue();
		UserInfoDialog uid = new UserInfoDialog(epnUser.btnEdit, user);
		uid.setVisible(true);
		if (uid.isCanceled()) return;
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("name", String.class, uid.getName(), null),
			new Parameter("password", String.class, uid.getPassword(), null),
			new Parameter("color", int.class, new Integer(user.color.getRGB()), null),
			new Parameter("UID", int.class, new Integer(user.UID), null),
		};
		Boolean ret = (Boolean)cc.callServerMethod("dbUser", params);
		if (Boolean.TRUE.equals(ret)) {
			// The list entry changes only once the server has saved it, and refreshUserList(User)
			// then puts it back in place by UID.
			user.name = uid.getName();
			user.password = uid.getPassword();
			refreshUserList(user);
			// setListData installs a new model, which clears the selection, so the old index is
			// re-selected here.
			lstUser.setSelectedIndex(selectedIndex);
		}
	}
	/**
	 * After a TRUE result the list is reloaded by the removed user's GID rather than the tree
	 * selection.
	 */
	void actionRemoveUser() {
		if (lstUser.getSelectedIndex() < 0) return;
		User user = (User)lstUser.getSelectedValue();
		String msg = "ユーザ「" + user.name + "」を削除";
		if (KDUtil.showConfirmYesNo(this, msg + "しますか？")
				!= KDUtil.YES_OPTION)
			return;
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("UID", int.class, new Integer(user.UID), null),
			new Parameter("completely", boolean.class, new Boolean(false), null),
		};
		Boolean ret = (Boolean)cc.callServerMethod("dbUser", params);
		if (Boolean.TRUE.equals(ret)) {
			refreshUserList(user.GID);
			KDUtil.showConfirmOK(this, msg + "しました。");
		}
		else KDUtil.showConfirmOK(this, msg + "できませんでした。");
	}
	/**
	 * Numeric fields come from NumberTextField.getInt, so a blank field is sent as -1. A positive
	 * SID triggers a full reload of the sheet list.
	 */
	void actionAddSheet() {
		int GID = gt.getSelectedGID(); // get current GID
		if (GID <= 0) return;
		SheetInfoDialog sid = new SheetInfoDialog(epnSheet.btnAdd);
		sid.setVisible(true);
		if (sid.isCanceled()) return;
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("GID", int.class, new Integer(GID), null),
			new Parameter("name", String.class, sid.getName(), null),
			new Parameter("width", int.class, new Integer(sid.getSheetWidth()), null),
			new Parameter("height", int.class, new Integer(sid.getSheetHeight()), null),
			new Parameter("gridWidth", int.class, new Integer(sid.getGridWidth()), null),
			new Parameter("fontSize", int.class, new Integer(sid.getFontSize()), null),
		};
		Integer ret = (Integer)cc.callServerMethod("dbSheet", params);
		int SID = (ret == null) ? -1: ret.intValue();
		if (SID > 0) refreshSheetList(gt.getSelectedGID()); // list updated
	}
	/**
	 * Same flow as actionEditUser: the SheetInfo in the list is updated in place only after TRUE,
	 * then swapped back by SID and re-selected.
	 */
	void actionEditSheet() {
		int selectedIndex = lstSheet.getSelectedIndex();
		if (selectedIndex < 0) return;
		SheetInfo sheet = (SheetInfo)lstSheet.getSelectedValue();
		SheetInfoDialog sid = new SheetInfoDialog(epnSheet.btnEdit, sheet);
		sid.setVisible(true);
		if (sid.isCanceled()) return;
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("name", String.class, sid.getName(), null),
			new Parameter("width", int.class, new Integer(sid.getSheetWidth()), null),
			new Parameter("height", int.class, new Integer(sid.getSheetHeight()), null),
			new Parameter("gridWidth", int.class, new Integer(sid.getGridWidth()), null),
			new Parameter("fontSize", int.class, new Integer(sid.getFontSize()), null),
			new Parameter("SID", int.class, new Integer(sheet.SID), null),
		};
		Boolean ret = (Boolean)cc.callServerMethod("dbSheet", params);
		if (Boolean.TRUE.equals(ret)) {
			sheet.setParam(sid.getName(), sid.getSheetWidth(), sid.getSheetHeight(),
						sid.getGridWidth(), sid.getFontSize());
			refreshSheetList(sheet);
			lstSheet.setSelectedIndex(selectedIndex);
		}
	}
	void actionRemoveSheet() {
		if (lstSheet.getSelectedIndex() < 0) return;
		SheetInfo sheet = (SheetInfo)lstSheet.getSelectedValue();
		String msg = "シート「" + sheet.name + "」を削除";
		if (KDUtil.showConfirmYesNo(this, msg + "しますか？")
				!= KDUtil.YES_OPTION) return;
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("SID", int.class, new Integer(sheet.SID), null),
			new Parameter("completely", boolean.class, new Boolean(false), null),
		};
		Boolean ret = (Boolean)cc.callServerMethod("dbSheet", params);
		if (Boolean.TRUE.equals(ret)) {
			refreshSheetList(sheet.GID);
			KDUtil.showConfirmOK(this, msg + "しました。");
		}
		else KDUtil.showConfirmOK(this, msg + "できませんでした。");
	}
	/**
	 * After the file dialog closes the frame is repainted; an empty file name means nothing was
	 * chosen, otherwise the file is registered to the selected group and the image view reloaded.
	 */
	void actionAddImage() {
		int GID = gt.getSelectedGID(); // get current GID
		if (GID <= 0) return;
		ImageFileDialog ifd = new ImageFileDialog(false);
		ifd.setVisible(true);
		this.repaint();
		String fileName = ifd.getSelectedFileName();
		if (! fileName.equals("")) {
			cc.registImage(new File(fileName), GID);
			refreshPVIView(GID);
		}
	}
	/**
	 * Renaming reuses GroupInfoDialog as a name-only prompt; on TRUE the name is updated in the
	 * cache and the view without reloading the group's images.
	 */
	void actionEditImage() {
		PVImage pvi = pviv.getSelectedPVI(); // get current pvi
		if (pvi == null) {
			System.out.println("イメージが選択されていません");
			return;
		}
		GroupInfoDialog gid = new GroupInfoDialog(epnImage.btnEdit, pvi.name);
		gid.setVisible(true);
		if (gid.isCanceled()) return;
		pvi.name = gid.getName();
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("name", String.class, pvi.name, null),
			new Parameter("IID", int.class, new Integer(pvi.IID), null),
		};
		Boolean ret = (Boolean)cc.callServerMethod("dbImage", params);
		if (Boolean.TRUE.equals(ret)) {	
			refreshPVIView(pvi);
		}
	}
	void actionRemoveImage() {
		PVImage pvi = pviv.getSelectedPVI(); // get current pvi
		if (pvi == null) return;
		String msg = "イメージ「" + pvi.name + "」を削除";
		if (KDUtil.showConfirmYesNo(this, msg + "しますか？")
				!= KDUtil.YES_OPTION) return;
		Parameter[] params = {
			new Parameter("AUID", int.class, new Integer(cc.UID), null),
			new Parameter("IID", int.class, new Integer(pvi.IID), null),
			new Parameter("completely", boolean.class, new Boolean(false), null),
		};
		Boolean ret = (Boolean)cc.callServerMethod("dbImage", params);
		if (Boolean.TRUE.equals(ret)) {
			refreshPVIView(pvi.GID);
			KDUtil.showConfirmOK(this, msg + "しました。");
		}
		else KDUtil.showConfirmOK(this, msg + "できませんでした。");
	}
	/**
	 * Each server string is tab-separated with the UID first. Appending a tab and a dot keeps a
	 * third element after split, which drops trailing empty strings: "7\tbob" becomes
	 * ["7","bob","."], while "7\tbob\tx" gives ["7","bob","x","."] and the extra element is
	 * ignored. A non-numeric first field makes parseInt throw.
	 */
	void refreshUserList(int GID) {
		System.out.println("refreshUserList: " + GID);
		if (GID < 0) return;
		String[] uu = cc.getUsers(GID);
		users = new Vector();
		int n = uu.length;
		String s[];
		for (int i = 0; i < n; i ++) {
			System.out.println(uu[i]);
			s = (uu[i] + "\t.").split("\t");
			users.add(new User(Integer.parseInt(s[0]), GID, s[1], s[2]));
		}
		lstUser.setListData(users);
	}
	/**
	 * Replaces the entry with the same UID at its old index so list order is kept; with no match
	 * the list is left as it was and only re-set.
	 */
	void refreshUserList(User u) {
		int n = users.size();
		for (int i = 0; i < n; i ++) {
			User uu = (User)users.get(i);
			if (uu.UID == u.UID) {
				users.remove(i);
				users.add(i, u); break;
			}
		}
		lstUser.setListData(users);
	}
	/**
	 * Each string is parsed by SheetInfo, and the GID is stamped from the argument so
	 * actionRemoveSheet can reload by sheet.GID.
	 */
	void refreshSheetList(int GID) {
		System.out.println("refreshSheetList: " + GID);
		if (GID < 0) return;
		String[] ss = cc.getSheets(GID);
		sheets = new Vector();
		int n = ss.length;
		for (int i = 0; i < n; i ++) {
			System.out.println(ss[i]);
			SheetInfo s = new SheetInfo(ss[i]);
			s.GID = GID;
			sheets.add(s);
		}
		lstSheet.setListData(sheets);
	}
	/**
	 * Same replace-by-ID approach as refreshUserList(User), keyed on SID.
	 */
	void refreshSheetList(SheetInfo s) {
		int n = sheets.size();
		for (int i = 0; i < n; i ++) {
			SheetInfo ss = (SheetInfo)sheets.get(i);
			if (ss.SID == s.SID) {
				sheets.remove(i);
				sheets.add(i, s); break;
			}
		}
		lstSheet.setListData(sheets);
	}
	/**
	 * Clears the view first so images from the previously selected group do not remain, then
	 * re-arranges after adding.
	 */
	void refreshPVIView(int GID) {
		System.out.println("refreshPVIView: " + GID);
		if (GID < 0) return;
		pviv.removeAllPVImages();
		Vector pp = cc.getPVImages(GID);
		int n = pp.size();
		for (int i=0; i<n; i++) {
			pviv.addPVImage((PVImage)pp.get(i));
		}
		pviv.arrangePVFs();
	}
	/**
	 * Updates the name both in the local image cache and in the view, then re-arranges, without
	 * asking the server for the group again.
	 */
	void refreshPVIView(PVImage pvi) {
		cc.setCachePVImageName(pvi);
		pviv.setPVImageName(pvi);
		pviv.arrangePVFs();
	}
	/**Overridden so we can log out when window is closed*/
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cc.logout();
		}
	}
	/**
	 * User dialog with the password row hidden and the name label padded; pack runs again so the
	 * hidden row takes no space. Its constructors reach UserInfoDialog() and InfoDialog()
	 * implicitly, and init is dispatched to this override.
	 */
	class GroupInfoDialog extends UserInfoDialog {
		public GroupInfoDialog(JButton btn) {
			invoker = btn;
			init();
		}
		public GroupInfoDialog(JButton btn, String name) {
			this(btn);
			txtName.setText(name);
		}
		void init() {
			super.init();
			lblName.setText("　　　名前");
			lblPassword.setVisible(false);
			txtPassword.setVisible(false);
			pack();
		}
	}
	/**
	 * Name and password dialog. The no-argument constructor lets subclasses set invoker and call
	 * init themselves.
	 */
	class UserInfoDialog extends InfoDialog {
		JPasswordField txtPassword = new JPasswordField(20);
		JLabel lblPassword = new JLabel("パスワード", SwingConstants.RIGHT);
		public UserInfoDialog() {
			super();
		}
		/**
		 * invoker must be set before init, because initBounds places the dialog below it.
		 */
		public UserInfoDialog(JButton btn) {
			invoker = btn;
			init();
		}
		public UserInfoDialog(JButton btn, User user) {
			this(btn);
			txtName.setText(user.name);
			txtPassword.setText(user.password);
		}
		public String getPassword() {
			return new String(txtPassword.getPassword());
		}
		/**
		 * Labels go in column 0 and fields from column 1 on; rows 0 and 1 hold name and password.
		 * The buttons sit on a far row index, and GridBagLayout gives the empty rows between no
		 * height, so they appear right below.
		 */
		void init() {
			JPanel cp = (JPanel)getContentPane();
			cp.setLayout(new GridBagLayout());
			FGridBagConstraints c = new FGridBagConstraints();
			c.setInsets(2, 2, 2, 2);
			c.setBounds(0, 0, 1, 1);
			c.fill = GridBagConstraints.HORIZONTAL;
			cp.add(lblName, c);
			c.gridy = 1;
			cp.add(lblPassword, c);
			c.setBounds(1, 0, 2, 1);
			c.setWeight(0.0, 1.0);
			c.fill = GridBagConstraints.HORIZONTAL;
			cp.add(txtName, c);
			c.gridy = 1;
			cp.add(txtPassword, c);
			// The AsciiDocument filters every insertion into the password field; the text is shown
			// as asterisks.
			txtPassword.setDocument(new AsciiDocument());
			txtPassword.setEchoChar('*');
			c.setBounds(1, 20, 1, 1);
			c.setWeight(0.3, 0.0);
			c.fill = GridBagConstraints.BOTH;
			cp.add(btnOK, c);
			c.gridx = 2;
			cp.add(btnCancel, c);
			addListeners();
			initBounds();
		}
	}
	/**
	 * Its NumberDocument lets only digits in, so getInt returns -1 only for blank text or a value
	 * past Integer.MAX_VALUE, e.g. "" or "99999999999".
	 */
	class NumberTextField extends JTextField {
		public NumberTextField(int col) {
			setDocument(new NumberDocument());
		}
		public int getInt() {
			try { return Integer.parseInt(getText()); }
			catch (NumberFormatException nfe) { return -1; }
		}
	}
	/**
	 * Shared by every SheetInfoDialog: init fills the fields with them, and hide writes the fields
	 * back, so the next dialog opens with the last values shown, including those of an edited
	 * sheet.
	 */
	static int defaultWidth = 1600;
	static int defaultHeight = 1200;
	static int defaultGridWidth = 20;
	static int defaultFontSize = 12;
	/**
	 * Sheet dialog with name, width by height, grid spacing and font size; the edit constructor
	 * overwrites the defaults that init wrote.
	 */
	class SheetInfoDialog extends InfoDialog {
		NumberTextField txtWidth = new NumberTextField(4);
		NumberTextField txtHeight = new NumberTextField(4);
		NumberTextField txtGridWidth = new NumberTextField(4);
		NumberTextField txtFontSize = new NumberTextField(4);
		JLabel lblWidth = new JLabel("幅", SwingConstants.RIGHT);
		JLabel lblHeight = new JLabel("× 高さ", SwingConstants.RIGHT);
		JLabel lblGridWidth = new JLabel("グリッドの間隔", SwingConstants.RIGHT);
		JLabel lblFontSize = new JLabel("フォントサイズ", SwingConstants.RIGHT);
		public SheetInfoDialog(JButton btn) {
			invoker = btn;
			init();
		}
		public SheetInfoDialog(JButton btn, SheetInfo sheet) {
			this(btn);
			txtName.setText(sheet.name);
			txtWidth.setText(Integer.toString(sheet.width));
			txtHeight.setText(Integer.toString(sheet.height));
			txtGridWidth.setText(Integer.toString(sheet.gridWidth));
			txtFontSize.setText(Integer.toString(sheet.fontSize));
		}
		public int getSheetWidth() {
			return txtWidth.getInt(); }
		public int getSheetHeight() {
			return txtHeight.getInt(); }
		public int getGridWidth() {
			return txtGridWidth.getInt(); }
		public int getFontSize() {
			return txtFontSize.getInt(); }
		void init() {
			JPanel cp = (JPanel)getContentPane();
			cp.setLayout(new GridBagLayout());
			FGridBagConstraints c = new FGridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.setInsets(2, 2, 2, 2);
			c.setBounds(0, 0, 2, 1);
			c.setWeight(0.25, 0.0);
			cp.add(lblName, c);
			c.gridy = 1;
			cp.add(lblWidth, c);
			c.gridx = 4;
			cp.add(lblHeight, c);
			c.setBounds(0, 2, 6, 1);
			c.setWeight(0.75, 0.0);
			cp.add(lblGridWidth, c);
			c.gridy = 3;
			cp.add(lblFontSize, c);
			c.setBounds(2, 0, 6, 1);
			c.setWeight(0.75, 0.0);
			cp.add(txtName, c);
			c.setBounds(2, 1, 2, 1);
			c.setWeight(0.25, 0.0);
			cp.add(txtWidth, c);
			c.gridx = 6;
			cp.add(txtHeight, c);
			c.gridy = 2;
			cp.add(txtGridWidth, c);
			c.gridy = 3;
			cp.add(txtFontSize, c);
			JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			p.add(btnOK);
			p.add(btnCancel);
			c.setBounds(0, 4, 8, 1);
			c.setWeight(1.0, 0.0);
			cp.add(p, c);
			txtFontSize.setText(Integer.toString(defaultFontSize));
			txtWidth.setText(Integer.toString(defaultWidth));
			txtHeight.setText(Integer.toString(defaultHeight));
			txtGridWidth.setText(Integer.toString(defaultGridWidth));
			addListeners();
			initBounds();
		}
		/**
		 * Reached both from OK and from Cancel, since setVisible(false) goes through hide; a blank
		 * field stores -1 as the default.
		 */
		public void hide() {
			defaultWidth = txtWidth.getInt();
			defaultHeight = txtHeight.getInt();
			defaultGridWidth = txtGridWidth.getInt();
			defaultFontSize = txtFontSize.getInt();
			System.out.println("" + defaultWidth + ", " +defaultHeight + ", " +defaultGridWidth + ", " +defaultFontSize);
			super.hide();
		}
	}
	/**
	 * Base modal dialog with a name field and OK/Cancel. response starts as CANCEL_OPTION and only
	 * OK changes it, so closing the window also counts as cancel; isCanceled is also true for an
	 * empty name, which callers treat the same way.
	 */
	class InfoDialog extends JDialog {
		JTextField txtName = new JTextField(20);
		JLabel lblName = new JLabel("名前", SwingConstants.RIGHT);
		JButton btnOK = new JButton("OK");
		JButton btnCancel = new JButton("No");
		JButton invoker;
		int response = JOptionPane.CANCEL_OPTION;
		public InfoDialog() {}
		public String getName() {
			return txtName.getText();
		}
		public boolean isCanceled() {
			if (response == JOptionPane.CANCEL_OPTION
					|| txtName.getText().equals("")) return true;
			return false;
		}
		/**
		 * Switches the component's input method to Japanese with the kanji subset when on, and to
		 * US with the Latin subset otherwise.
		 */
		public void setIME(JTextComponent c, boolean on) {
			InputContext ic = c.getInputContext();
			if (on) {
				ic.selectInputMethod(Locale.JAPANESE);
				ic.setCharacterSubsets(new Character.Subset[] {InputSubset.KANJI });
			}
			else {
				ic.selectInputMethod(Locale.US);
				ic.setCharacterSubsets(new Character.Subset[] {InputSubset.LATIN });
			}
			System.out.println("setIME (" + on + "," + ")"); 
		}
		/**
		 * Applies the given mode while the component has focus and the opposite mode once focus
		 * leaves.
		 */
		public void addFocusListenerForIME(JTextComponent c, boolean on) {
			c.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) { setIME(c, on); }
				public void focusLost(FocusEvent e) { setIME(c, ! on); }
			});
		}
		/**
		 * OK records the response before hiding; Cancel only hides, so response stays
		 * CANCEL_OPTION. Hiding ends the modal setVisible(true) call in the caller.
		 */
		public void addListeners() {
			btnOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					response = JOptionPane.OK_OPTION;
					setVisible(false);
				}
			});
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
		}
		/**
		 * Converts the invoker's origin to screen coordinates and places the dialog two pixels
		 * below its bottom edge. Modality is set here, so the caller's setVisible(true) blocks
		 * until OK or Cancel.
		 */
		public void initBounds() {
			pack();
			Point bp = new Point();
			SwingUtilities.convertPointToScreen(bp, invoker);
			setLocation(bp.x, bp.y + invoker.getHeight() + 2);
			setResizable(false);
			setModal(true);
		}
		void init() {}
	}
	/**
	 * Rejects the whole insertion if any character is not a digit: pasting "12a" inserts nothing,
	 * and a minus sign is never accepted.
	 */
	class NumberDocument extends PlainDocument {
		String validValues = "0123456789";
		public void insertString(
			int offset, String s, AttributeSet attrs) {
			int n = s.length();
			for (int i=0; i<n; i++)
				if (validValues.indexOf(s.substring(i, i+1)) == -1)
					return;
			try { super.insertString(offset, s, attrs); }
			catch (BadLocationException e) { e.printStackTrace(); }
		}
	}
	/**
	 * Accepts or rejects each insertion as a whole by its first character, which must be printable
	 * ASCII from space to tilde; keystrokes arrive one character at a time.
	 */
	class AsciiDocument extends PlainDocument {
		public void insertString(
			int offset, String s, AttributeSet attrs) {
			char c = s.charAt(0);
			if ((' ' <= c) && (c <= '~')) 
				try { super.insertString(offset, s, attrs); }
				catch (BadLocationException e) { e.printStackTrace(); }
			return;
		}
	}
}
