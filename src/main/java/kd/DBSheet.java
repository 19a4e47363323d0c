/*
 * Reads and writes one sheet's command log, stored in the table "s" followed by the sheet number.
 * insertCommand appends a row and returns its generated CID. getCommands returns rows after a
 * given CID as tab-separated strings, and getOIDs selects the rows whose op creates objects. The
 * three prepared statements sit on the inherited connection and are rebuilt by the overridden
 * preparePreparedStatement whenever processConnectionError reconnects.
 */
package kd;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBSheet extends DBConnect {
	String SID;
	String CID = "CID";
	String tableName;
	String sqlpsInsertCommand;
	String sqlpsGetCommand;
	String sqlpsGetOIDs;
	PreparedStatement psInsertCommand;
	PreparedStatement psGetCommand;
	PreparedStatement psGetOIDs;
	Object lockGetCommands = new Object();
	
	public DBSheet() {
	}

	/**
	 * The superclass constructor connects first, because the statements prepared at the end need
	 * that connection.
	 */
	public DBSheet(String server, String db, String username, String password, int SID) {
		super(server, db, username, password);

		this.SID = Integer.toString(SID);
		tableName = "s" + SID;

		sqlpsInsertCommand = "INSERT INTO " + tableName
						+ " (UID, OID, op, param) VALUES(?,?,?,?)";
		sqlpsGetCommand = "SELECT CID, UID, OID, op, param FROM s" + SID + " WHERE CID>?";
		// Selects only rows whose op is one of the five creation codes defined in KDAction.
		sqlpsGetOIDs = "SELECT op, OID, param FROM " + tableName
					+ " WHERE op IN('" + KDAction.CreateNode + "', '" + KDAction.CreateImageNode + "', '" + KDAction.CreateGroup
					+ "', '" + KDAction.CreateLink + "', '" + KDAction.CreateObjects + "')";
		preparePreparedStatement();
	}

	public void preparePreparedStatement() {
		try {
			psInsertCommand = connect.prepareStatement(sqlpsInsertCommand, Statement.RETURN_GENERATED_KEYS);
			psGetCommand = connect.prepareStatement(sqlpsGetCommand);
			psGetOIDs = connect.prepareStatement(sqlpsGetOIDs);
			System.out.println("  DBSheet.preparePreparedStatement() SID=" + SID);
		} catch (SQLException e) {
			System.out.println("  Error in DBSheet.preparePreparedStatement() SID=" + SID + ", errorCode=" + e.getErrorCode());
		}
	}
	
	public int insertCommand(int UID, String OID, String op, String param) {
		int maxCID = -1;
		int count = 0;
		boolean notYetExecuted = true;

		// The statement is shared with other callers and with getCommands' reconnect, so it is
		// used under the same lock.
		synchronized (lockGetCommands) {
		// Each retry reads the psInsertCommand field again, so after a reconnect it uses the
		// freshly prepared statement.
		while (notYetExecuted) {
			try {
				psInsertCommand.setInt(1, UID);
				psInsertCommand.setString(2, OID);
				psInsertCommand.setString(3, op);
				psInsertCommand.setString(4, param);
				psInsertCommand.executeUpdate();
				// Returns the CID this insert generated, or -1 once retries are exhausted.
				maxCID = getGeneratedID(psInsertCommand);
				
				notYetExecuted = false;
			} catch (Exception e) {
				maxCID = -1;
				notYetExecuted 
					= processConnectionError(e
											, count++
											, "insertCommand(" + SID + ")"
											, "insertCommand(" + SID + ")");
			}
		}
		}
		
		return maxCID;
	}
	
	/**
	 * Appends each row as SID, CID, UID, OID, op and param joined by tabs. Returns the CID of the
	 * last row read, or -1 both when no rows follow startCID and when retries fail.
	 */
	public int getCommands(int startCID, StringDynamicArray commands) {

		int maxCID = -1;

		synchronized (lockGetCommands) {
			int count = 0;
			boolean notYetExecuted = true;
			ResultSet rs = null;

			while (notYetExecuted) {
				try {
					psGetCommand.setInt(1, startCID);
					rs = psGetCommand.executeQuery();

					// Rows are buffered locally and copied only after the whole result is read, so
					// a failed attempt adds nothing to the caller's list and a retry does not
					// duplicate rows.
					StringDynamicArray selectedCommands = new StringDynamicArray(20);
					while (rs.next()) {
						maxCID = rs.getInt(1);
						selectedCommands.add(SID + PS + maxCID + PS + rs.getInt(2) + PS + rs.getString(3) + PS + rs.getString(4) + PS + rs.getString(5));
					}
					rs.close();

					for (int i=0; i<selectedCommands.size(); i++) {
						commands.add(selectedCommands.get(i));
					}

					notYetExecuted = false;
				} catch (Exception e) {
					maxCID = -1;

					// Everything is closed before processConnectionError reconnects and prepares
					// new statements; each close ignores its own failure.
					System.out.print("----- DBSheet.getCommands(" + SID + ") close()\n        ");
					try { rs.close();				System.out.print("rs, ");	} catch (Exception ex) {}
					try { psInsertCommand.close();	System.out.print("psInsertCommand, ");	} catch (Exception ex) {}
					try { psGetCommand.close();		System.out.print("psGetCommand, ");	} catch (Exception ex) {}
					try { psGetOIDs.close();		System.out.print("psGetOIDs, ");	} catch (Exception ex) {}
					try { connect.close();			System.out.print("connect, ");	} catch (Exception ex) {}
					System.out.print("\n");

					notYetExecuted 
						= processConnectionError(e
												, count++
												, "getCommands(" + SID + ")"
												, "getCommands(" + SID + ") startCID=" + startCID);
				}
			}

			return maxCID;
		}
	}

	/**
	 * Not taken under the lock; the caller owns the result set, which is null after an error.
	 */
	public ResultSet getOIDs() {
		ResultSet rs = null;

		try {
			rs = psGetOIDs.executeQuery();
		} catch (SQLException e) {
			System.out.println("  Error in DBSheet.getOIDs() SID=" + SID + ", errorCode=" + e.getErrorCode());
		}

		return rs;
	}
}
