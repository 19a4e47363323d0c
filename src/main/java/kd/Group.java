/*
 * Group record with an id, a parent id and a name, stored as one tab-separated line.
 */
package kd;

public class Group {
	
	int GID;
	int parentGID;
	String name;
	String PS = "\t";
	
	public Group(int GID, int parentGID, String name) {
		this.GID = GID;
		this.parentGID = parentGID;
		this.name = name;
	}
	
	public Group(String info) {
		
		// A trailing "\t." keeps split from dropping an empty name: "3\t1\t" becomes 3, 1, "",
		// ".".
		String[] ss = (info + '\t' + '.').split(PS);

		this.GID = Integer.parseInt(ss[0]);
		this.parentGID = Integer.parseInt(ss[1]);
		this.name = ss[2];

	}
	
	public Group() {
		
		this.GID = -1;
		this.parentGID = -1;
		this.name = "無名";
	}
	
	public String toInfoString() {
		return GID + PS + parentGID + PS + name;
	}
	
	public String toString() { return name; }
	
	public Integer getKey() { return new Integer(GID); }
	
	/**
	 * Hashes only GID, matching equals, so groups with the same id collide in hash sets and maps.
	 */
	public int hashCode() {
		return Integer.toString(this.GID).hashCode();
	}
	
	public boolean equals(Object object) {
		if (object == null) { return false; }
		// Requires the exact same class, so a subclass instance never equals a Group.
		if (object.getClass().equals(this.getClass())) {
			Group group = (Group)object;
			if (group.GID == this.GID) return true; else return false;
		} else {
			return false;
		}
	}
}
