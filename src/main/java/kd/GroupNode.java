/*
 * Tree node for a group that keeps its id, parent id and display name, and can look up a child
 * group by node or by id.
 */
package kd;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class GroupNode extends DefaultMutableTreeNode {

	int GID = -1;
	int parentGID = -1;
	String name, path;
	
	public GroupNode(int GID, int parentGID, String name)
	{
		super(name);
		
		this.GID = GID;
		this.parentGID = parentGID;
		this.name = name;
	}
	
	/**
	 * Uses the equals inherited by tree nodes, which GroupNode does not override.
	 */
	public boolean contains(GroupNode gn) {
		
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			if (getChildAt(i).equals(gn))
				return true;
		}
		return false;
	}
	
	public boolean contains(int GID) {
		
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			TreeNode tn = getChildAt(i);
			// Children that are not GroupNodes are skipped.
			if (tn instanceof GroupNode)
				if (((GroupNode)tn).GID == GID)
					return true;
		}
		return false;
	}
	
	public void setName(String name) { this.name = name; }
	
	public String getName() { return name; }
	
	/**
	 * Always false, so a tree draws every group as a folder, even one with no children.
	 */
	public boolean isLeaf() { return false; }
	
	public String toString() { return name; }
}
