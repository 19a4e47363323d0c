/*
 * Holds one JDBC connection to a MySQL database and the retry policy built on it. The
 * four-argument constructor loads the driver, stores the settings and calls prepareConnection.
 * prepareConnection replaces the connection, records whether it succeeded, and reads the server
 * version to choose the shared ENGINE string. processConnectionError reconnects and calls the
 * overridable preparePreparedStatement, so subclasses can rebuild their statements on the new
 * connection before the caller retries.
 */
package kd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnect {
	/**
	 * Stays null until prepareConnection succeeds; the no-argument constructor never opens it.
	 */
	Connection connect;
	String server   = "localhost";
	String db		= "kbdb";
	String username = "kbserver";
	String password  = "PASSWORD_PLACEHOLDER";
	boolean successWithConnection = false;
	public static final int MM_Insert = 1;
	public static final int MM_Update = 2;
	public static final int MM_Delete = 3;
	public static final int UID_Admin = -999;
	public static String ENGINE = "TYPE=MyISAM";	//	MySQLがバージョン5.5を超えている場合
													//	DBConnect#prepareConnection()で修正される。


	
	String PS = "\t";
	
	public DBConnect() {}

	public DBConnect(String server, String db, String username, String password) {
		try {
			// If the driver class is missing, no connection is attempted and connect stays null.
			Class.forName("com.mysql.jdbc.Driver");
			this.server		= server;
			this.db			= db;
			this.username	= username;
			this.password	= password;

			prepareConnection();
		} catch (ClassNotFoundException e) {
			System.out.println("  Error in DBConnect() JDBCドライバが見つかりません");
		}
	}
	
	public void prepareConnection() {
		try {
			String url = "jdbc:mysql://" + server + "/" + db + "?useUnicode=true&characterEncoding=utf8";
			System.out.println("DBConnect.prepareConnection()");
			System.out.println("  url: " + url);
			System.out.println("  username: " + username);
			System.out.println("  password: ********");
			// A connection left open from before a reconnect is closed, so it does not leak.
			if (connect != null) try { connect.close(); } catch (SQLException e) {}
			// On failure the catch clears the flag while connect still refers to the closed
			// previous connection, if there was one.
			connect = DriverManager.getConnection(url, username, password);
			successWithConnection = true;
			System.out.println("   -> Success.");
			
			//	MySQLのバージョンを調べてバージョン5.5を超えている場合は修正する。
			try {
				String versionCaption = "N/A";
				Statement s = connect.createStatement();
				ResultSet rs = s.executeQuery("SELECT version()");
				if (rs.next()) {
					versionCaption = rs.getString(1);
				}
				rs.close();
				s.close();
				String[] verNum = versionCaption.split("\\.");
				// Major*10+minor: "5.7.30" gives 57 and switches to ENGINE=MyISAM, "5.1.73" gives
				// 51 and keeps TYPE. A parse failure is caught just below, leaving ENGINE
				// unchanged, and the connection still counts as successful. ENGINE is static, so
				// the change affects every instance.
				int version = (Integer.parseInt(verNum[0])*10 + Integer.parseInt(verNum[1]));
				if (version >= 55) {
					ENGINE = "ENGINE=MyISAM";
				}
				System.out.println("DBConnect() " + ENGINE + " (MySQL: " + versionCaption + " -> [" + version + "])");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (SQLException e) {
			successWithConnection = false;
			System.out.println("   -> Failure.");
			e.printStackTrace();
		}
	}
	
	/**
	 * No-op here; called after each reconnect so subclasses can prepare their statements on the
	 * new connection.
	 */
	public void preparePreparedStatement() {
	}

	public boolean isSuccessWithConnection() {
		return successWithConnection;
	}
	
	/**
	 * Returns -1 on SQL error; an empty table yields SQL NULL, which getInt reads as 0.
	 */
	public int getMaxID(String tableName, String ID) {
		int maxID = -1;
		try {
			Statement s = connect.createStatement();
			ResultSet rs = s.executeQuery("SELECT max(" + ID + ") FROM " + tableName);
			if (rs.next()) {
				maxID = rs.getInt(1);
			}
			rs.close();
			s.close();
		} catch (SQLException e) {
			System.out.println("  Error in DBConnect.getMaxID(" + tableName + ","  + ID + ")");
			e.printStackTrace();
		}
		return maxID;
	}
	
	/**
	 * The key that the statement's last insert generated, or -1 when it generated none.
	 */
	public int getGeneratedID(Statement s) throws SQLException {
		ResultSet rs = s.getGeneratedKeys();
		int ID = rs.next() ? rs.getInt(1) : -1;
		rs.close();
		return ID;
	}

	/**
	 * True tells the caller to retry. Callers pass count++ from 0, so failures with counts 0 to 5
	 * reconnect and the one with count 6 stops, giving at most seven attempts. SQLException and
	 * NullPointerException trigger a reconnect; any other exception is logged and not retried.
	 */
	public boolean processConnectionError(Exception e, int count, String msg1, String msg2) {
		if (count > 5) {
			return false;
		}

		if (e instanceof SQLException) {
			prepareConnection();
			preparePreparedStatement();
			echoException("SQLException", msg1 + " (SQLState=" + ((SQLException)e).getSQLState() + ")", count);
			return true;
		}
		
		if (e instanceof NullPointerException) {
			prepareConnection();
			preparePreparedStatement();
			echoException("NullPointerException", msg1, count);
			return true;
		}
		
		
		echoException("Other Exception", msg2 + "(" + e.getClass().getName() + ")", count);
		e.printStackTrace();
		return false;
	}
	
	public void echoException(String exceptionName, String msg, int count) {
		System.out.println("#####" + exceptionName + " " + msg + " (count=" + count + ")\t(" + KDServer.getTimeString() + ")");
	}
}
