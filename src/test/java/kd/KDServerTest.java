/*
 * Calls KDServer's jobs directly, as the rpcrouter does, on the database Desk.db() reaches, after
 * every table there has been dropped. All tests share one KDServer, with its in-memory sheets and
 * lock list, so each test makes its own folders, users and sheets to keep IDs apart. Sent commands
 * are tab-separated SID, OID, op and parameters, with _ as the OID of a new node. Relayed commands
 * also carry the sender's UID and the stored OID, which lacks the n prefix (n0 is stored as 0).
 * The admin UID -999 is passed as AUID for every administrative call.
 */
package kd;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sheet server's jobs, called as the rpcrouter calls them, on a real MariaDB. */
public class KDServerTest {
	static KDServer server;
	static final int ADMIN = -999;

	@BeforeClass
	public static void emptyDatabase() throws Exception {
		try (Connection c = Desk.db()) {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SHOW TABLES");
			StringBuilder tables = new StringBuilder();
			while (rs.next()) tables.append(tables.length() > 0 ? "," : "").append(rs.getString(1));
			if (tables.length() > 0) st.executeUpdate("DROP TABLE " + tables);
		}
		server = new KDServer();
	}

	@Test
	public void startupMakesTheTablesOnAnEmptyDatabase() throws Exception {
		// WHERE 1=0 makes the count 0 for any existing table and makes the query throw for a
		// missing one, so this checks only that each table exists.
		for (String t : new String[]{"groups", "users", "sheetprops", "images", "adminauth"})
			assertEquals(t, 0, Desk.count("SELECT count(*) FROM " + t + " WHERE 1=0"));
		assertFalse("a second startup is refused", server.startup());
	}

	@Test
	public void loginForcedLoginAndLogoutGiveTheirResultCodes() {
		int gid = server.dbGroup(ADMIN, 0, "loginGroup");
		int uid = server.dbUser(ADMIN, gid, "alice", "pw", 0xff0000);
		assertEquals(KDServer.LoginUserNotExists, server.login(uid + 100, "pw", "V3:127.0.0.1"));
		assertEquals(KDServer.LoginPassWordIncorrect, server.login(uid, "wrong", "V3:127.0.0.1"));
		// A client string ending in :db asks for the admin program, which is refused to a user
		// without an admin level; a second plain login while logged in gives LoginAlreadyLoggedIn.
		assertEquals(KDServer.LoginUserIsNotAdmin, server.login(uid, "pw", "V3:127.0.0.1:db"));
		assertEquals(KDServer.LoginSuccess, server.login(uid, "pw", "V3:127.0.0.1"));
		assertEquals(KDServer.LoginAlreadyLoggedIn, server.login(uid, "pw", "V3:127.0.0.1"));

		int sid = server.dbSheet(ADMIN, gid, "locked", 800, 600, 20, 12);
		server.loginSheet(uid, sid, 1);
		server.getCommands(uid, new String[]{sid + "\t_\tn\t20\t20\t80\t40\t-256"});
		// Creating n0 and then sending s with t leaves exactly one locked object, which the forced
		// login below must release.
		server.getCommands(uid, new String[]{sid + "\tn0\ts\tt"});
		assertEquals(1, server.lockedObjects.size());
		server.login(uid);	// forced login: off its sheets, locks released
		assertEquals(0, server.lockedObjects.size());
		assertEquals(0, ((Sheet)server.sheets.get(Integer.toString(sid))).usersRW.size());

		server.logout(uid);
		// After logout the same credentials log in normally again.
		assertEquals(KDServer.LoginSuccess, server.login(uid, "pw", "V3:127.0.0.1"));
		server.logout(uid);
	}

	@Test
	public void foldersUsersAndSheetsAreRead() {
		int top = server.dbGroup(ADMIN, 0, "top");
		int leaf = server.dbGroup(ADMIN, top, "leaf");
		int uid = server.dbUser(ADMIN, leaf, "bob", "pw", 255);
		int s1 = server.dbSheet(ADMIN, leaf, "one", 800, 600, 20, 12);
		int s2 = server.dbSheet(ADMIN, leaf, "two", 640, 480, 10, 14);

		String[] groups = server.getGroups(top);
		assertArrayEquals(new String[]{leaf + "\t" + top + "\tleaf"}, groups);
		// A parent folder is listed before its child.
		assertTrue(Arrays.asList(server.getGroups(0)).indexOf(top + "\t0\ttop")
			< Arrays.asList(server.getGroups(0)).indexOf(leaf + "\t" + top + "\tleaf"));
		assertArrayEquals(new String[]{uid + "\tbob\tpw"}, server.getUsers(leaf));
		assertEquals(uid + "\t" + leaf + "\tbob\tpw\t0", server.getUser(uid));
		// An unknown UID yields a placeholder record with -1 IDs rather than null.
		assertEquals("-1\t-1\t...\t\t0", server.getUser(uid + 100));
		assertArrayEquals(new String[]{s1 + "\tone\t800\t600\t20\t12", s2 + "\ttwo\t640\t480\t10\t14"}, server.getSheets(leaf));
		// Sheets requested by SID come back in the order asked for and without their SIDs.
		assertArrayEquals(new String[]{"two\t640\t480\t10\t14", "one\t800\t600\t20\t12"}, server.getSheets(new int[]{s2, s1}));
	}

	@Test
	public void adminCreatesRenamesMovesAndRemovesFoldersUsersAndSheets() throws Exception {
		int a = server.dbGroup(ADMIN, 0, "a");
		int b = server.dbGroup(ADMIN, 0, "b");
		int uid = server.dbUser(ADMIN, a, "carol", "pw", 1);
		int sid = server.dbSheet(ADMIN, a, "map", 800, 600, 20, 12);
		assertEquals(0, Desk.count("SELECT count(*) FROM s" + sid));

		// A non-admin AUID is refused: -1 for a create and false for a move.
		assertEquals(-1, server.dbGroup(uid, 0, "nope"));
		assertFalse(server.dbSheet(uid, sid, b));

		assertTrue(server.dbGroup(ADMIN, "a2", a));
		assertTrue(server.dbUser(ADMIN, "carol2", "pw2", 2, uid));
		assertTrue(server.dbSheet(ADMIN, "map2", 400, 300, 10, 10, sid));
		assertEquals(a + "\t0\ta2", server.getGroups(0)[Arrays.asList(server.getGroups(0)).indexOf(a + "\t0\ta2")]);
		assertEquals(uid + "\t" + a + "\tcarol2\tpw2\t0", server.getUser(uid));

		// The folder still holds a user and a sheet, so removal fails; once both have been moved
		// to b, the folder itself can be moved into b and then removed.
		assertFalse("a folder with children stays", server.dbGroup(ADMIN, a, false));
		assertTrue(server.dbUser(ADMIN, uid, b));
		assertTrue(server.dbSheet(ADMIN, sid, b));
		assertEquals(0, server.getSheets(a).length);
		assertArrayEquals(new String[]{sid + "\tmap2\t400\t300\t10\t10"}, server.getSheets(b));
		assertTrue(server.dbGroup(ADMIN, a, b));
		assertArrayEquals(new String[]{a + "\t" + b + "\ta2"}, server.getGroups(b));

		assertTrue(server.dbUser(ADMIN, uid, false));
		assertTrue(server.dbSheet(ADMIN, sid, true));
		assertTrue(server.dbGroup(ADMIN, a, false));
		assertEquals(0, server.getUsers(b).length);
		assertEquals(0, server.getSheets(b).length);
		assertEquals(0, server.getGroups(b).length);
	}

	@Test(timeout = 20000)
	public void imagesAreStoredWithAPreview() throws Exception {
		int gid = server.dbGroup(ADMIN, 0, "pics");
		BufferedImage bi = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", png);
		byte[] img = png.toByteArray();

		// The preview of the 200 by 100 image is 64 by 32, keeping its 2:1 proportions.
		int iid = server.registImage(img, gid, 1, "pic");
		assertArrayEquals(img, server.getImage(iid));
		assertArrayEquals(new String[]{iid + "\t" + img.length + "\tpic"}, server.getPVImages(gid));
		BufferedImage pv = ImageIO.read(new ByteArrayInputStream(server.getPVImages(new int[]{iid})[0]));
		assertEquals(64, pv.getWidth());
		assertEquals(32, pv.getHeight());

		assertTrue(server.dbImage(ADMIN, "pic2", iid));
		assertTrue(server.dbImage(ADMIN, iid, true));
		assertEquals(0, server.getPVImages(gid).length);

		assertArrayEquals("data that is no image gets the failure preview", new byte[]{-1},
			server.getPVImages(new int[]{server.registImage(new byte[]{1, 2, 3}, gid, 1, "junk")})[0]);
		java.io.File empty = java.io.File.createTempFile("empty", ".png");
		// An empty file reads as an empty array.
		assertEquals(0, ImageFile.readBytes(empty.getPath()).length);
	}

	@Test
	public void commandsAreRelayedAndLockedObjectsRefuseOthers() throws Exception {
		int gid = server.dbGroup(ADMIN, 0, "team");
		int u1 = server.dbUser(ADMIN, gid, "u1", "pw", 1);
		int u2 = server.dbUser(ADMIN, gid, "u2", "pw", 2);
		int sid = server.dbSheet(ADMIN, gid, "shared", 800, 600, 20, 12);
		server.login(u1, "pw", "V3:127.0.0.1");
		server.login(u2, "pw", "V3:127.0.0.1");
		server.loginSheet(u1, sid, 1);
		server.loginSheet(u2, sid, 1);
		// u2 polls once with no commands before the node is created; its next poll must include
		// the relayed creation.
		server.getCommands(u2, new String[0]);

		server.getCommands(u1, new String[]{sid + "\t_\tn\t40\t40\t60\t20\t-256"});
		assertEquals(1, Desk.count("SELECT count(*) FROM s" + sid + " WHERE OID='0' AND op='n'"));
		String[] seen = server.getCommands(u2, new String[0]);
		assertTrue(Arrays.toString(seen), Arrays.asList(seen).contains(sid + "\t1\t" + u1 + "\t0\tn\t40\t40\t60\t20\t-256"));

		server.getCommands(u1, new String[]{sid + "\tn0\ts\tt"});
		// While u1 holds the lock on n0, u2's move is not stored; after u1 sends s with f, the
		// same move is stored once.
		server.getCommands(u2, new String[]{sid + "\tn0\tm\t100\t100"});
		assertEquals(0, Desk.count("SELECT count(*) FROM s" + sid + " WHERE op='m'"));
		server.getCommands(u1, new String[]{sid + "\tn0\ts\tf"});
		server.getCommands(u2, new String[]{sid + "\tn0\tm\t100\t100"});
		assertEquals(1, Desk.count("SELECT count(*) FROM s" + sid + " WHERE op='m'"));

		server.logoutSheet(u2, sid);
		seen = server.getCommands(u1, new String[0]);
		// Leaving a sheet relays an lo command for the leaving user to the others on that sheet,
		// and removes that user from the sheet's list.
		assertTrue(Arrays.toString(seen), Arrays.asList(seen).contains(sid + "\t-2\t" + u2 + "\t-1\tlo\t."));
		assertFalse(((Sheet)server.sheets.get(Integer.toString(sid))).usersRW.containsKey(Integer.toString(u2)));
		server.logout(u1);
		server.logout(u2);
	}

	@Test
	public void adminLevelIsGrantedOnceAndLetsTheUserIntoTheAdminProgram() {
		int gid = server.dbGroup(ADMIN, 0, "admins");
		int uid = server.dbUser(ADMIN, gid, "boss", "pw", 0);
		assertEquals(KDServer.LoginUserIsNotAdmin, server.login(uid, "pw", "V3:127.0.0.1:db"));
		// Granting the same level a second time returns -1; once it is granted, the :db login
		// succeeds.
		assertEquals(1, server.dba.manageAdminUserLevel(uid, 1, DBConnect.MM_Insert));
		assertEquals(-1, server.dba.manageAdminUserLevel(uid, 1, DBConnect.MM_Insert));
		assertEquals(KDServer.LoginSuccess, server.login(uid, "pw", "V3:127.0.0.1:db"));
	}

	@Test
	public void afterAResetNewObjectsGetIDsAfterTheStoredOnes() throws Exception {
		int gid = server.dbGroup(ADMIN, 0, "resets");
		int uid = server.dbUser(ADMIN, gid, "rita", "pw", 0);
		int sid = server.dbSheet(ADMIN, gid, "again", 800, 600, 20, 12);
		// Each round creates one node and then resets the server, so the node made after the reset
		// must be stored as OID 1, after the stored 0, rather than reuse 0.
		for (int i = 0; i < 2; i++) {
			server.login(uid, "pw", "V3:127.0.0.1");
			server.loginSheet(uid, sid, 1);
			server.getCommands(uid, new String[]{sid + "\t_\tn\t20\t20\t80\t40\t-256"});
			server.reset();
		}
		assertEquals(1, Desk.count("SELECT count(*) FROM s" + sid + " WHERE OID='1' AND op='n'"));
	}

	@Test
	public void commandsInsertedAtOnceEachGetTheirOwnID() throws Exception {
		int sid = server.dbSheet(ADMIN, server.dbGroup(ADMIN, 0, "busy"), "busy", 800, 600, 20, 12);
		// Asking for the sheet's state loads the sheet into server.sheets, which the next line
		// reads.
		server.getCommands(ADMIN, sid);	// the sheet's state, which opens its command log
		DBSheet dbs = ((Sheet)server.sheets.get("" + sid)).dbs;
		java.util.Set<Integer> cids = java.util.concurrent.ConcurrentHashMap.newKeySet();
		// Two threads insert 100 commands each at the same time; 200 distinct returned IDs show
		// that no two inserts got the same ID.
		Runnable insert = () -> { for (int i = 0; i < 100; i++) cids.add(dbs.insertCommand(1, "0", "m", "1\t1")); };
		Thread other = new Thread(insert);
		other.start();
		insert.run();
		other.join();
		assertEquals(200, cids.size());
	}

	@Test
	public void aReconnectClosesTheConnectionItReplaces() throws Exception {
		String sql = "SELECT count(*) FROM information_schema.processlist WHERE user='kbserver'";
		int before = Desk.count(sql);
		// Three simulated connection errors each make a reconnect; the polled number of server
		// connections must fall back to at most the count from before.
		for (int i = 0; i < 3; i++) server.dba.processConnectionError(new java.sql.SQLException("lost"), i, "test", "test");
		Desk.await("old connections closed", () -> { try { return Desk.count(sql) <= before; } catch (Exception e) { return false; } });
	}
}
