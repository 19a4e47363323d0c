/*
 * Reads and writes a group tree with its users, sheets and images, plus an admin-level table,
 * through the inherited connection. createKBTables builds these tables. Inserts return the
 * generated key from getGeneratedID. Updates return affected-row counts. removeItem marks rows
 * through an erased flag instead of deleting them, and many readers keep only erased=0 rows.
 * Groups link upward through parentGID: recursive walkers collect ancestors or descendants, and
 * the combined methods splice them into one root-to-leaf list. Methods catch SQLException
 * themselves, print it, and return a fallback (-1, 0, null, a marker or a partly filled array)
 * rather than throwing.
 */
package kd;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every method works on the inherited connect connection. insertSheet, getSheets and getSheet hand
 * this object to the sheets they create.
 */
public class DBAccess extends DBConnect {

	public DBAccess(String server, String db, String username, String password) {
		super(server, db, username, password);
	}
	
	/**
	 * Concatenates the pieces into one INSERT, so values must already be SQL literals, e.g.
	 * valueNames "UID,level" with values "5,2". Returns the row count, or -1 when the statement
	 * fails.
	 */
	public int insert (String tableName, String valueNames, String values){
		int ret = -1;
		try {
			Statement state = connect.createStatement();
			ret = state.executeUpdate("INSERT INTO " + tableName + "(" + valueNames + ") VALUES(" + values + ")");
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the new GID read back from the generated keys, or -1 on failure. Keys start at 1, so
	 * a parentGID of 0 matches no group row and ends the upward walks in getGroupsToRoot and
	 * getGIDsToRoot.
	 */
	public int insertGroup(int parentGID, String name) {
		int maxGID = -1;
		try {
			PreparedStatement ps = connect.prepareStatement("INSERT INTO groups (parentGID, name) VALUES(?,?)", Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, parentGID);
			ps.setString(2, name);
			ps.executeUpdate();
			maxGID = getGeneratedID(ps);
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return maxGID;
	}
	
	/**
	 * The password is stored exactly as passed. On failure maxUID stays -1.
	 */
	public int insertUser(int GID, String name, String password, int color) { // Returns new maxUID
		int maxUID = -1;
		try {
			PreparedStatement ps = connect.prepareStatement("INSERT INTO users (GID, name, password, color) VALUES(?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, GID);
			ps.setString(2, name);
			ps.setString(3, password);
			ps.setInt(4, color);
			ps.executeUpdate();
			maxUID = getGeneratedID(ps);
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return maxUID;
	}
	
	/**
	 * Inserts the properties row first, because the new SID names the sheet's own table. For
	 * example, SID 12 creates table s12.
	 */
	public int insertSheet(int GID, String name, int width, int height, int gridWidth, int fontSize) {
		int maxSID = -1;
		try {
			PreparedStatement ps = connect.prepareStatement("INSERT INTO sheetprops (GID, name, width, height, gridWidth, fontSize) VALUES(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, GID);
			ps.setString(2, name);
			ps.setInt(3, width);
			ps.setInt(4, height);
			ps.setInt(5, gridWidth);
			ps.setInt(6, fontSize);
			ps.executeUpdate();
			maxSID = getGeneratedID(ps);
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A sheet that was not inserted gets no table.
		if (maxSID < 1) return maxSID;
		
		// create table
		String tableName = "s" + maxSID;
		// CID auto-increments, so rows of the per-sheet table keep insertion order. UID, OID and
		// op are NOT NULL and receive defaults below.
		String cols = "CID int UNSIGNED auto_increment NOT NULL"
			+ ", UID int UNSIGNED NOT NULL, OID VARCHAR(4) NOT NULL"
			+ ", ctime timestamp, op VARCHAR(2) NOT NULL, param text"
			+ ", PRIMARY KEY(CID)";
		// Each pair becomes an ALTER ... SET DEFAULT after creation. For example, OID and op
		// default to '_' and UID to 0.
		String[][] defaultvalues = {{"UID", "0"}, {"OID", "'_'"},
			{"op", "'_'"}};
		// createTable prints and swallows its own errors, including "already exists", so
		// insertSheet still returns the SID if the table step fails.
		createTable(tableName, cols, ENGINE, defaultvalues);
		
		return maxSID;
	}
	
	/**
	 * The size column records image.length only, not the preview's length. A null image or pv
	 * throws NullPointerException, which the SQLException handler does not catch.
	 */
	public int insertImage(int GID, int UID, String name, byte[] image, byte[] pv) {
		int maxIID = -1;
		System.out.println("DBAccess.insertImage() GID=" + GID);
		try {
			PreparedStatement ps = connect.prepareStatement("INSERT INTO images (GID, UID, name, size, image, pv) VALUES(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, GID);
			ps.setInt(2, UID);
			ps.setString(3, name);
			ps.setInt(4, image.length);
			// Passing the length lets the driver read exactly that many bytes from each in-memory
			// stream.
			ps.setBinaryStream(5, new ByteArrayInputStream(image), image.length);
			ps.setBinaryStream(6, new ByteArrayInputStream(pv), pv.length);
			ps.executeUpdate();
			maxIID = getGeneratedID(ps);
			ps.close();
			System.out.println("   maxIID=" + maxIID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return maxIID;
	}

	/**
	 * This overload renames a group; the int overload below moves it under another parent. Both
	 * return rows changed, which is 0 when the GID is absent or the statement fails.
	 */
	public int updateGroup(int GID, String name) {
		int rows = 0;
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE groups SET name=? WHERE GID=?");
			ps.setString(1, name);
			ps.setInt(2, GID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * Moves the group by rewriting parentGID only. Its descendants follow automatically because
	 * they point at this GID.
	 */
	public int updateGroup(int GID, int dstParentGID) {
		int rows = 0;
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE groups SET parentGID=? WHERE GID=?");
			ps.setInt(1, dstParentGID);
			ps.setInt(2, GID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * The UID comes last to match the placeholder order in the WHERE clause. The update changes
	 * name, password and color together.
	 */
	public int updateUser(String name, String password, int color, int UID) {
		int rows = 0;
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE users SET name=?, password=?, color=? WHERE UID=?");
			ps.setString(1, name);
			ps.setString(2, password);
			ps.setInt(3, color);
			ps.setInt(4, UID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}
	
	/**
	 * Moves a user to another group. Returns 0 if no row has that UID.
	 */
	public int updateUser(int UID, int dstGID) {
		int rows = 0;
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE users SET GID=? WHERE UID=?");
			ps.setInt(1, dstGID);
			ps.setInt(2, UID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}
	
	/**
	 * Rewrites all five display properties at once, so callers must pass the current values for
	 * any field that should stay the same.
	 */
	public int updateSheet(String name, int width, int height, int gridWidth, int fontSize, int SID) {
		int rows = 0;
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE sheetprops SET name=?, width=?, height=?, gridWidth=?, fontSize=? WHERE SID=?");
			ps.setString(1, name);
			ps.setInt(2, width);
			ps.setInt(3, height);
			ps.setInt(4, gridWidth);
			ps.setInt(5, fontSize);
			ps.setInt(6, SID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}
	
	/**
	 * Moves a sheet to group dstGID. The per-sheet table is untouched because it is named by SID
	 * alone.
	 */
	public int updateSheet(int SID, int dstGID) {
		int rows = 0;
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE sheetprops SET GID=? WHERE SID=?");
			ps.setInt(1, dstGID);
			ps.setInt(2, SID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}
	
	/**
	 * Renames an image without touching its stored bytes or its preview.
	 */
	public int updateImage(String name, int IID) {
		int rows = 0;
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE images SET name=? WHERE IID=?");
			ps.setString(1, name);
			ps.setInt(2, IID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}
	
	/**
	 * Moves an image to group dstGID. Returns the affected-row count.
	 */
	public int updateImage(int IID, int dstGID) {
		int rows = 0;
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE images SET GID=? WHERE IID=?");
			ps.setInt(1, dstGID);
			ps.setInt(2, IID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}
	
	/**
	 * Maps each of the four table names to its key column. Any other name returns 0 before any SQL
	 * runs, so only these names reach the concatenated statement.
	 */
	public int removeItem(String table, int ID, boolean completely) {
		int rows = 0;
		String IDName = "";
		if      ( table.equals("groups") )     IDName = "GID";
		else if ( table.equals("users") )      IDName = "UID";
		else if ( table.equals("sheetprops") ) IDName = "SID";
		else if ( table.equals("images") )     IDName = "IID";
		else return rows;
		
		try {
			PreparedStatement ps = connect.prepareStatement("UPDATE "+ table +" SET erased=? WHERE "+ IDName +"=?");
			// Writes erased 2 when completely is true and 1 otherwise. Both are nonzero, so
			// readers filtering erased=0 hide either kind.
			ps.setInt(1, (completely) ? 2 : 1);
			ps.setInt(2, ID);
			rows = ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows;
	}
	
	/**
	 * UID_Admin passes without a lookup. Any other user needs an adminauth row whose level is at
	 * least the requested one: a stored level 3 certifies requests for 1 to 3 but not 4.
	 */
	public boolean certifyAdminUser(int UID, int level) {
		if ( UID == UID_Admin ) return true;
		ResultSet rs = select("adminauth", "UID, level",
			"UID=" + UID + " AND level>=" + level);
		try {
			boolean found = rs.next();
			rs.close();
			return found;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Only MM_Insert and MM_Update proceed. A row is added only when UID has none: it then returns
	 * insert's row count, 1 on success. If a row already exists, it is left as is and -1 is
	 * returned in either mode.
	 */
	public int manageAdminUserLevel(int UID, int level, int mode) {
		int ret = -1;
		if ( mode != MM_Insert && mode != MM_Update ) return ret;
		
		ResultSet rs = select("adminauth", "UID, level", "UID=" + UID);
		try {
			if ( !rs.next() ) {
				ret = insert("adminauth", "UID,level",
					UID + "," + level);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * Sums the live children across four tables. Any nonzero total, including a fallback 999 from
	 * a failed count, reports the group as non-empty.
	 */
	public boolean hasGroupChildren(int GID) {
		int num = 0;
		num += countChildren("groups", GID);
		num += countChildren("users", GID);
		num += countChildren("sheetprops", GID);
		num += countChildren("images", GID);
		
		if ( num > 0 ) return true; else return false;
	}
	
	/**
	 * Returns 999 for an unknown table or a failed query, so uncertainty counts as having
	 * children. Groups link by parentGID; the other tables link by GID.
	 */
	private int countChildren(String table, int GID) {
		int num = 999;
		String IDName = "";
		if      ( table.equals("groups") )     IDName = "parentGID";
		else if ( table.equals("users") )      IDName = "GID";
		else if ( table.equals("sheetprops") ) IDName = "GID";
		else if ( table.equals("images") )     IDName = "GID";
		else return num;
		
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT erased FROM " + table + " WHERE " + IDName + "=" + GID + " AND erased=0");
			// Moving to the last row makes getRow equal the number of matched rows. With no rows
			// there is no current row, and getRow gives 0.
			rs.last();
			num = rs.getRow();
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * The caller owns the returned result set and must handle null, which comes back when the
	 * query fails.
	 */
	public ResultSet select(String tableName, String fields) {
		ResultSet rs = null;
		try {
			Statement state = connect.createStatement();
			rs = state.executeQuery("SELECT " + fields + " FROM " + tableName );
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}
	
	/**
	 * The where text is pasted in as is, e.g. "UID=5 AND level>=2". Returns null on failure, as
	 * certifyAdminUser's caller path relies on a non-null set.
	 */
	public ResultSet select(String tableName, String fields, String where) {
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT " + fields + " FROM " + tableName + " WHERE " + where );
			// The statement closes with the result set that the caller closes.
			state.closeOnCompletion();
			return rs;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each entry joins UID, name and password with PS, in that order. Erased users are left out.
	 */
	public String[] getUsers(int GID) {
		StringDynamicArray sda = new StringDynamicArray(50);
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT UID, name, password FROM users"
				+ " WHERE GID=" + GID
				+ " AND erased=0");
			while ( rs.next() ) {
				sda.add( rs.getInt(1) + PS + rs.getString(2) + PS + rs.getString(3) );
			}
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sda.getArray();
	}
	
	/**
	 * Returns null when no row has that UID. There is no erased filter here, so removed users
	 * still load.
	 */
	public KBUser getUser(int UID) {
		KBUser ret = null;
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT UID, GID, name, password, color FROM users"
				+ " WHERE UID=" + UID);
			if ( rs.next() ) {
				ret = new KBUser(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4));
			}
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Starts at group child_parentGID itself and appends it, then its parent, and so on, nearest
	 * first. For example, with group 5 under 2 and group 2 under 0, a call with 5 adds 5 then 2,
	 * and the lookup of 0 finds nothing. An erased ancestor also stops the walk. Each level's
	 * statement stays open while deeper levels run.
	 */
	public void getGroupsToRoot(int child_parentGID, StringDynamicArray sda) {
		int parent_GID = -99;
		int parent_parentGID = -99;
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery( "SELECT GID, parentGID, name FROM groups WHERE GID=" + child_parentGID + " AND erased=0" );
			if ( rs.next() ) {
				parent_GID = rs.getInt(1);
				parent_parentGID = rs.getInt(2);
				if ( parent_GID > 0 ) {
					sda.add( parent_GID + PS + rs.getInt(2) + PS + rs.getString(3) );
					getGroupsToRoot(parent_parentGID, sda);
				}
			}
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Appends all live descendants depth-first: each child, then that child's subtree. Children
	 * are collected and the statement closed before recursing, so only one query is open at a
	 * time.
	 */
	public void getGroupsToLeafs(int parent_GID, StringDynamicArray sda) {
		StringDynamicArray children_GID = new StringDynamicArray(50);
		boolean notYetExecuted = true;
		int count = 0;
		while ( notYetExecuted ) {
			try {
				ResultSet rs1 = connect.createStatement().executeQuery("SELECT GID, parentGID, name FROM groups WHERE parentGID=" + parent_GID + " AND erased=0");
				while ( rs1.next() ) {
					children_GID.add( rs1.getInt(1) + PS + rs1.getInt(2) + PS + rs1.getString(3) );
				}
				rs1.getStatement().close();
				rs1.close();
				notYetExecuted = false;
			} catch (Exception e) {
				// Retries only on SQLException, after prepareConnection, so up to seven attempts
				// are made. The seventh failure sees count 6 > 5 and ends the loop. Any other
				// exception stops at once.
				if ( count++ > 5 ) notYetExecuted = false;
				if ( e instanceof SQLException ) {
					prepareConnection();
					System.out.println("getGroupsToLeafs() コネクションの再確立");
				} else {
					e.printStackTrace();
					notYetExecuted = false;
				}
			}
		}
		
		int n = children_GID.size();
		for ( int i=0; i<n; i++ ) {
			String group = children_GID.get(i);
			sda.add( group );
			// The child's GID is the text before the first PS in its entry. The entry was built
			// with GID first for this reason.
			getGroupsToLeafs(Integer.parseInt(group.substring(0, group.indexOf(PS))), sda);
		}
		
		return;
	}
	
	/**
	 * Returns descendants only. The group parent_GID itself is not included.
	 */
	public String[] getGroupsToLeafs(int parent_GID) {
		StringDynamicArray children = new StringDynamicArray(50);
		getGroupsToLeafs(parent_GID, children);
		return children.getArray();
	}
	
	/**
	 * p comes back nearest-first, so it is reversed to put the root first, and then the
	 * descendants follow. For example, a root 1 with child 2, group 5 under 2, and children 7 and
	 * 8 gives p = [5,2,1] and r = [1,2,5,7,8]. If GID is missing or erased, p is empty and only
	 * its descendants appear.
	 */
	public String[] getGroupsFromRootToLeafs(int GID) {
		StringDynamicArray p = new StringDynamicArray(50); // <-GID-parentGID-name>
		StringDynamicArray c = new StringDynamicArray(50); // <-GID-parentGID-name>
		StringDynamicArray r = new StringDynamicArray(50); // <-GID-parentGID-name>
		getGroupsToRoot(GID, p);
		getGroupsToLeafs(GID, c);
		
		int i = 0;
		int pn = p.size();
		int cn = c.size();
		
		for ( i=pn-1; i>=0; i-- ) {
			r.add(p.get(i));
		}
		for ( i=0; i<cn; i++ ) {
			r.add(c.get(i));
		}
		return r.getArray();
	}
	
	/**
	 * A missing row and a failed query both return the one-byte array {0xFF}. A row whose image
	 * column is NULL yields null from getBytes.
	 */
	public byte[] getImage(int IID) {
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT image FROM images WHERE IID=" + IID);
			boolean found = rs.next();
			byte[] image = found ? rs.getBytes(1) : null;
			rs.close();
			state.close();
			if ( found ) return image;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new byte[]{(byte)0xFF};
	}
	
	/**
	 * Lists the live images in a group as IID, size and name, without loading any image or preview
	 * bytes.
	 */
	public String[] getPVImages(int GID) {
		StringDynamicArray pvis = new StringDynamicArray(50);
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT IID, size, name FROM images WHERE GID=" + GID + " AND erased=0");
			while ( rs.next() ) {
				pvis.add( rs.getInt(1) + PS + rs.getInt(2) + PS + rs.getString(3) );
			}
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return pvis.getArray();
	}
	
	/**
	 * Builds the IN list from the IDs, e.g. {4,9} gives "IN(4,9) AND erased=0". Each preview goes
	 * to the position of its IID in the input; positions with no live row stay null. For a
	 * duplicated IID, only its first position is filled because of the break.
	 */
	public byte[][] getPVImages(int[] IIDs) {
		int n = IIDs.length;
		if ( n < 1 ) return (new byte[0][]);
		byte[][] pvis = new byte[n][];
		StringBuffer sql = new StringBuffer("SELECT IID, pv FROM images WHERE IID IN(");
		try {
			sql.append(IIDs[0]);
			for ( int i=1; i<n; i++ ) {
				sql.append(',');
				sql.append(IIDs[i]);
			}
			sql.append(')');
			sql.append(" AND erased=0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery(sql.toString());
			while ( rs.next() ) {
				int IID = rs.getInt(1);
				
				for (int i=0; i<n; i++) {
					if ( IIDs[i] == IID ) {
						pvis[i] = rs.getBytes(2);
						break;
					}
				}
			}
			rs.close();
			state.close();
			return pvis;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return pvis;
	}
	
	/**
	 * Keys the map by the SID as a decimal string, e.g. "12". Only live sheets are included, each
	 * built with this object for its own lookups.
	 */
	public Hashtable getSheets() {
		Hashtable ss = new Hashtable(20);
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT SID FROM sheetprops WHERE erased=0");
			while ( rs.next() ) {
				Sheet s = new Sheet( rs.getInt(1), this );
				ss.put( Integer.toString( s.SID ), s );
			}
			rs.close();
			state.close();
			return ss;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ss;
	}
	
	/**
	 * Returns null when no row has that SID. There is no erased filter, so removed sheets still
	 * load.
	 */
	public Sheet getSheet(int SID) {
		Sheet s = null;
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT SID FROM sheetprops where SID=" + SID);
			if ( rs.next() ) {
				s = new Sheet( rs.getInt(1), this );
			}
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Each entry joins SID, name, width, height, gridWidth and fontSize. The ints are converted to
	 * text in that order.
	 */
	public String[] getSheets(int GID) {
		StringDynamicArray sda = new StringDynamicArray(50);
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery("SELECT SID, name, width, height, gridWidth, fontSize FROM sheetprops WHERE GID=" + GID + " AND erased=0");
			while ( rs.next() ) {
				String s = ( rs.getInt(1)+ PS +rs.getString(2)+ PS +rs.getInt(3)+ PS +rs.getInt(4)+ PS +rs.getInt(5)+ PS +rs.getInt(6) );
				sda.add( s );
			}
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sda.getArray();
	}
	
	/**
	 * Works like getPVImages(int[]). Entries omit the SID because their position in the result
	 * already matches SIDs, and absent or erased sheets leave null.
	 */
	public String[] getSheets(int[] SIDs) {
		int n = SIDs.length;
		if ( n < 1 ) return (new String[0]);
		String[] sheets = new String[n];
		StringBuffer sql = new StringBuffer("SELECT SID, name, width, height, gridWidth, fontSize FROM sheetprops WHERE SID IN(");
		
		try {
			sql.append(SIDs[0]);
			for (int i=1; i<n; i++) {
				sql.append(',');
				sql.append(SIDs[i]);
			}
			sql.append(')');
			sql.append(" AND erased=0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery(sql.toString());
			while ( rs.next() ) {
				int SID = rs.getInt(1);
				
				for (int i=0; i<n; i++) {
					if ( SIDs[i] == SID ) {
						sheets[i] = rs.getString(2) + PS + rs.getInt(3) + PS + rs.getInt(4) + PS + rs.getInt(5) + PS + rs.getInt(6);
						break;
					}
				}
			}
			rs.close();
			state.close();
			return sheets;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sheets;
	}
	
	public int getMaxOID(String tableName, String type) { // OIDの最大値を探す
		int ret = -1;
		ResultSet rs;
		
		// Check if Table is empty
		try {
			// A count of zero means no row has this op, and -1 is returned without running the max
			// query. If this step fails, the code falls through to the max query.
			PreparedStatement ps = connect.prepareStatement("SELECT count(op) FROM " + tableName + " WHERE op=?");
			ps.setString(1, type);
			rs = ps.executeQuery();
			boolean empty = rs.next() && rs.getInt(1) == 0;
			rs.close();
			ps.close();
			if ( empty ) return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Return Max(OID), if Table was not empty 
		try {
			// OID is a text column in the per-sheet tables, and getInt converts the maximum found
			// to an int.
			PreparedStatement ps = connect.prepareStatement("SELECT max(OID) FROM " + tableName + " WHERE op=?");
			ps.setString(1, type);
			rs = ps.executeQuery();
			if ( rs.next() ) ret = rs.getInt(1);
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Walks upward like getGroupsToRoot but collects bare GIDs, starting with child_parentGID
	 * itself. It closes the statement before recursing.
	 */
	public void getGIDsToRoot(int child_parentGID, Vector v) {
		int parent_GID = -99;
		int parent_parentGID = -99;
		
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery( "SELECT GID, parentGID FROM groups WHERE GID=" + child_parentGID + " AND erased=0" );
			if ( rs.next() ) {
				parent_GID = rs.getInt(1);
				parent_parentGID = rs.getInt(2);
			}
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if ( parent_GID > 0 ) {
			v.add(new Integer(parent_GID));
			getGIDsToRoot(parent_parentGID, v);
		}
		return;
	}

	/**
	 * GIDs are read as strings and converted to Integer before both adding and recursing. The
	 * Integer is unboxed for the int parameter.
	 */
	public void getGIDsToLeafs(int parent_GID, Vector v) {
		Vector children_GID = new Vector();
		
		try {
			Statement state = connect.createStatement();
			ResultSet rs = state.executeQuery( "SELECT GID FROM groups WHERE parentGID=" + parent_GID + " AND erased=0" );
			while ( rs.next() ) {
				children_GID.add( rs.getString(1) );
			}
			rs.close();
			state.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		int n = children_GID.size();
		for ( int i=0; i<n; i++ ) {
			Integer gid = new Integer( children_GID.get(i).toString() );
			v.add(gid);
			getGIDsToLeafs(gid, v);
		}
		return;
	}

	/**
	 * Fills an array of exactly pn+cn entries: ancestors reversed to run root-first, then
	 * descendants. The list includes GID itself when it is live.
	 */
	public int[] getGIDsFromRootToLeafs(int GID) {
		Vector p = new Vector(); // <-GID
		Vector c = new Vector(); // <-GID
		getGIDsToRoot(GID, p);
		getGIDsToLeafs(GID, c);
		
		int i = 0;
		int index = 0;
		int pn = p.size();
		int cn = c.size();
		int[] GIDs = new int[pn+cn];
		
		for ( i=pn-1; i>=0; i-- ) {
			GIDs[index++] = ( (Integer)p.get(i) ).intValue();
		}
		for ( i=0; i<cn; i++ ) {
			GIDs[index++] = ( (Integer)c.get(i) ).intValue();
		}
		return GIDs;
	}
	
	/**
	 * arg follows the closing parenthesis, e.g. "AUTO_INCREMENT=1, " plus ENGINE. Defaults are
	 * added by one ALTER statement per pair after creation, so a failed CREATE also skips every
	 * default.
	 */
	public void createTable(String name, String cols, String arg, String[][] defaultvalues) {
		System.out.println("--- createTable [" + name + "]");
		
		try {
			String sql = "CREATE TABLE " + name + "(" + cols + ") " + arg;
			System.out.println(sql);
			connect.createStatement().executeUpdate(sql);
			
			for ( int i=0; i<defaultvalues.length; i++ ) {
				sql = "ALTER TABLE " + name
					+ " ALTER " + defaultvalues[i][0] + " SET DEFAULT " + defaultvalues[i][1];
				System.out.println(sql);
				connect.createStatement().executeUpdate(sql);
			}
		} catch (SQLException se2) {
			String m = se2.getMessage();
			// The phrase must appear after the message's first character to count as an existing
			// table. Any other error is printed in full.
			if ( m.indexOf("already exists") > 0 )
				System.out.println("テーブル[" + name + "]は既に存在します。");
			else {
				System.out.println(se2.getMessage());
				se2.printStackTrace();
			}
		}
		System.out.println("--------------------------------------");
	}
	
	/**
	 * Builds the five base tables. Each table except adminauth gets an erased column defaulting to
	 * 0, which the erased=0 filters depend on. Rerunning leaves existing tables untouched because
	 * createTable only prints the "already exists" error.
	 */
	public void createKBTables() {
		createTable("sheetprops",
			"SID int UNSIGNED auto_increment NOT NULL"
			+ ", GID int UNSIGNED NOT NULL, name VARCHAR(20) NOT NULL"
			+ ", width smallint UNSIGNED, height smallint UNSIGNED"
			+ ", gridWidth smallint UNSIGNED, fontSize smallint UNSIGNED"
			+ ", erased tinyint NOT NULL"
			+ ", PRIMARY KEY(SID)",
			"AUTO_INCREMENT=1, " + ENGINE,
			new String[][] {{"GID", "0"}, {"name", "'_'"},{"erased", "0"}});
		
		createTable("groups",
			"GID int UNSIGNED auto_increment NOT NULL"
			+ ", parentGID int UNSIGNED NOT NULL, name VARCHAR(20) NOT NULL"
			+ ", erased tinyint NOT NULL"
			+ ", PRIMARY KEY(GID)",
			"AUTO_INCREMENT=1, " + ENGINE,
			new String[][] {{"parentGID", "0"}, {"name", "'_'"},{"erased", "0"}});
		
		createTable("users",
			"UID int UNSIGNED auto_increment NOT NULL"
			+ ", GID int UNSIGNED NOT NULL, name VARCHAR(20) NOT NULL"
			+ ", password VARCHAR(20), color int, erased tinyint NOT NULL"
			+ ", PRIMARY KEY(UID)",
			"AUTO_INCREMENT=1, " + ENGINE,
			new String[][] {{"GID", "0"}, {"name", "'_'"}, {"password", "'pw'"}, {"color", "-1"},{"erased", "0"}});
		
		createTable("images",
			"IID int UNSIGNED auto_increment NOT NULL"
			+ ", GID int UNSIGNED NOT NULL, UID int UNSIGNED NOT NULL"
			+ ", name VARCHAR(20) NOT NULL"
			+ ", size mediumint UNSIGNED, image mediumblob, pv blob, erased tinyint NOT NULL"
			+ ", PRIMARY KEY(IID)",
			"AUTO_INCREMENT=1, " + ENGINE,
			new String[][] {{"GID", "0"}, {"UID", "0"}, {"name", "'_'"}, {"size", "0"}, {"erased", "0"}});
			
		createTable("adminauth",
			"UID int UNSIGNED NOT NULL"
			+ ", level tinyint UNSIGNED NOT NULL"
			+ ", PRIMARY KEY(UID)",
			ENGINE,
			new String[][] {{"UID", "0"}, {"level", "0"}});
	}
}
