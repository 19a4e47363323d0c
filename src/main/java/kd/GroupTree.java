/*
 * Shows a hierarchy of groups as a scrollable JTree whose root node has GID 0 and parent -1, and
 * adds, renames or removes groups by GID. Each structural change rebuilds the JTree on the same
 * root through init, which re-applies the stored font and the listeners saved by the add*Listener
 * methods, so listeners must be registered here and not on the inner tree. The expanded rows are
 * captured before each rebuild and replayed afterwards, shifted by one around an inserted or
 * removed row. GID lookup walks only the rows currently displayed.
 */
package kd;

import java.awt.Font;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * グループの階層構造を表現するツリービューを定義しています。
 */
public class GroupTree extends JScrollPane {
	/**
	 * The label comes from I18N, so the I18N constructor must have loaded the bundle before a
	 * GroupTree is created; otherwise the label is the lookup-failure text.
	 */
	GroupNode root = new GroupNode(0,-1,I18N.getString("GroupTree.root"));
	JTree tree;
	Font font = null;
	MouseListener mouseListener;
	KeyListener keyListener;
	TreeSelectionListener treeSelectionListener;

	/**
	 * コンストラクタです。
	 */
	public GroupTree() {
		init();
	}

	/**
	 * Runs at construction and on every structural change, each time replacing the viewport's tree
	 * with a fresh JTree, so expansion and selection are lost unless the caller restores them.
	 */
	private void init() {
		tree = new JTree(root);
		tree.setFont(font);
		setViewportView(tree);
		getVerticalScrollBar().setFocusable(false);
		getHorizontalScrollBar().setFocusable(false);
		
		// A fresh JTree has no listeners, so the ones registered through this class are attached
		// again.
		if (mouseListener != null)
			tree.addMouseListener(mouseListener);
		if (keyListener != null)
			tree.addKeyListener(keyListener);
		if (treeSelectionListener != null)
			tree.addTreeSelectionListener(treeSelectionListener);
	}

	public void setFont(Font f) {
		font = f;
		if (tree != null) tree.setFont(font);
	}

	public Font getFont() {
		return (tree == null)?null : tree.getFont();
	}

	/**
	 * root が選択されている状態にセットします。
	 */
	public void setRootSelected() {
		tree.setSelectionPath(tree.getPathForRow(0));
	}

	/**
	 * 指定されたGIDを持つGroupNodeが選択される様にセットします。
	 */
	public void setSelected(int GID) {
		tree.setSelectionPath(new TreePath(getGroupNode(GID).getPath()));
	}
	
	/**
	 * ツリーを再構築し、表示を最新状態にします。
	 */
	public void refresh(GroupNode parent, GroupNode me) {
		// Rows are read before the rebuild: sr, the parent's row, is expanded and selected
		// afterwards, and ir shifts the saved expanded rows.
		int sr = tree.getRowForPath(new TreePath(parent.getPath()));
		int ir = tree.getRowForPath(new TreePath(me.getPath()));
		int[] er = getExpandedRows();
		init();
		expandRows(er, ir);
		tree.expandRow(sr);
		tree.setSelectionRow(sr);
	}
	public void refresh(GroupNode gn) {
		int ir = tree.getRowForPath(new TreePath(gn.getPath()));
		int[] er = getExpandedRows();
		init();
		expandRows(er, ir);
		tree.expandRow(ir);
		tree.setSelectionRow(ir);
	}

	public int getSelectedGID() {
		GroupNode gn = getSelectedGroupNode();
		return (gn != null)? gn.GID : -1;
	}

	public TreePath getSelectionPath() {
		return tree.getSelectionPath();
	}

	/**
	 * Null both when nothing is selected and when several nodes are selected.
	 */
	public GroupNode getSelectedGroupNode() {
		GroupNode[] gns = getSelectedGroupNodes();
		return (gns.length == 1)? gns[0] : null;
	}

	public GroupNode[] getSelectedGroupNodes() {
		TreePath[] tp = tree.getSelectionPaths();
		Vector<GroupNode> v = new Vector<GroupNode>();
		if (tp != null && tp.length > 0) {
			for (int i=0 ; i < tp.length ; i++)
				v.add((GroupNode)tp[i].getPathComponent(tp[i].getPathCount()-1));
		}
		GroupNode[] gns = new GroupNode[v.size()];
		for (int i=0 ; i < v.size() ; i++)
			gns[i] = v.get(i);
		return gns;
	}

	public boolean isRootSelected() {
		// A GID below 1 means either the root (GID 0) or no single selected group (-1), and both
		// count as the root.
		if (getSelectedGID() < 1) return true;
		return  false;
	}

	public int addGroup(int GID, int parentGID, String name) {
		GroupNode pgn = getGroupNode(parentGID);
		if (pgn != null) {
			// A GID already under this parent is not added again, but its GID is still returned as
			// success.
			if (!pgn.contains(GID)) {
				GroupNode gn = new GroupNode(GID, parentGID, name);
				pgn.add(gn);
				refresh(pgn, gn);
			}
			return GID;
		}
		System.out.println("addFolder: 親フォルダが見つからないので、追加できません");
		return -1;
	}
	
	public void addGroups(String[] groups) {
		for (int i=0 ; i < groups.length ; i++) {
			// The appended tab and dot keep an empty name: split drops trailing empty strings, so
			// "5\t1\t" alone gives two elements, while "5\t1\t\t." gives "5", "1", "" and ".". A
			// parent must be added before its children, or addGroup cannot find it.
			String[] ss = (groups[i]+"\t.").split("\t");
			addGroup(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]), ss[2]);
		}
	}

	public int updateGroup(int GID, String name) {
		GroupNode gn = getGroupNode(GID);
		if (gn != null) {
			gn.setName(name);
			// Only the label changes, so no rebuild is needed, but the model must be told so that
			// the tree measures the new label's width.
			((DefaultTreeModel)tree.getModel()).nodeChanged(gn);
			return GID;
		}
		System.out.println("updateGroup: 指定されたグループが見つからないので、更新できません");
		return -1;
	}

	public int removeGroup(int GID) {
		GroupNode gn = getGroupNode(GID);
		if (gn == null) return -1;
		if (gn == root) {
			System.out.println("removeGroup: rootなので、削除できません");
			return -1;
		}
		else if (gn.getChildCount() == 0) {
			// rr is read while the node is still in the tree, so it is the row that disappears.
			int rr = tree.getRowForPath(new TreePath(gn.getPath()));
			((GroupNode)gn.getParent()).remove(gn);
			int[] er = getExpandedRows();
			init();
			// Expanded rows after the removed row move up by one.
			for (int i=0; i < er.length; i++) if (er[i] > rr) er[i]--;
			expandRows(er);
			return GID;
		}
		System.out.println("removeGroup: 子を持っているので、削除できません");
		return -1;
	}

	public GroupNode getGroupNode(int GID) {
		// Only displayed rows are searched, so a group under a collapsed parent returns null.
		for (int i=0; i < tree.getRowCount() ; i++) {
			TreePath tp = tree.getPathForRow(i);
			GroupNode gn = (GroupNode)tp.getPathComponent(tp.getPathCount()-1);
			if (gn.GID == GID) return gn;
		}
		return null;
	}

	/**
	 * 現在展開中のツリーロー位置の配列を返します。<br>
	 * ツリーを再構築するときの引数に使用することができます。
	 */
	public int[] getExpandedRows() {
		Vector<Integer> v = new Vector<Integer>();
		for (int i=0; i < tree.getRowCount() ; i++) {
			if (tree.isExpanded(i)) v.add(new Integer(i));
		}
		int[] ret = new int[v.size()];
		for (int i=0; i < v.size() ; i++) {
			ret[i] = (v.get(i)).intValue();
		}
		return ret;
	}

	/**
	 * ツリーの指定ロー位置を展開します。<br>
	 * getExpandedRowsメソッドで取得した配列を使用して、ツリーの展開状態を再構築します。
	 */
	public void expandRows(int[] rows) {
		// Expanding a row inserts rows only below it, so replaying saved rows in ascending order
		// keeps each later index on the node it had when saved.
		for (int i=0; i < rows.length ; i++) {
			tree.expandRow(rows[i]);
		}
	}
	public void expandRows(int[] rows, int insertedRow) {
		for (int i=0; i < rows.length ; i++) {
			// Saved rows at or after the inserted row have moved down by one; for example, saved
			// rows {0, 3} with a node inserted at row 2 expand rows 0 and 4.
			if (rows[i] < insertedRow) tree.expandRow(rows[i]);
			else tree.expandRow(rows[i]+1);
		}
	}
	
	/**
	 * ツリーの全ローを展開します。
	 */
	public void expandAllRows() {
		// getRowCount is re-read on each pass, so children revealed by one expansion are expanded
		// in turn.
		for (int i=0 ; i < tree.getRowCount() ; i++)
			tree.expandRow(i);
	}
	
	/**
	 * Only the latest listener of each kind is kept for init to re-attach, while the current tree
	 * receives every one added.
	 */
	public void addMouseListener(MouseListener ml) {
		mouseListener = ml;
		tree.addMouseListener(ml);
	}
	public void addKeyListener(KeyListener kl) {
		keyListener = kl;
		tree.addKeyListener(kl);
	}
	public void addTreeSelectionListener(TreeSelectionListener tsl) {
		treeSelectionListener = tsl;
		tree.addTreeSelectionListener(tsl);
	}
}
