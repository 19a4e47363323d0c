/*
 * Starts the web app once for the class, then runs one ordered sequence of admin and client calls
 * in which each later step uses ids made by earlier ones: the folder id, then the user id, then
 * the sheet id.
 */
package kd;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The web app's rpcrouter and deployment descriptor, over HTTP through ClientCore.callServerMethod. */
public class RpcRouterTest {
	@BeforeClass
	public static void startWebApp() throws Exception {
		Desk.start();
	}

	@Test
	public void adminAndClientCallsReachOneSharedServer() {
		assertEquals(Boolean.FALSE, Desk.admin.callServerMethod("startup"));
		int gid = Desk.folder("http");
		assertTrue(Arrays.asList(Desk.admin.getGroups(0)).contains(gid + "\t0\thttp"));
		int uid = Desk.user(gid, "h");
		assertEquals(KDServer.LoginSuccess, Desk.call("login", "UID", uid, "password", "pw", "ipaddress", "V3:x"));
		// A second login for the same UID, with no logout in between, must be refused, so the
		// server keeps the first login's state from one HTTP call to the next.
		assertEquals(KDServer.LoginAlreadyLoggedIn, Desk.call("login", "UID", uid, "password", "pw", "ipaddress", "V3:x"));
		Desk.call("logout", "UID", uid);
		int sid = Desk.sheet(gid, "s");
		assertArrayEquals(new String[]{"s\t800\t600\t20\t12"}, Desk.admin.getSheets(new int[]{sid}));
		assertEquals(Boolean.TRUE, Desk.call("dbSheet", "AUID", -999, "SID", sid, "completely", true));
		// After the dbSheet call, the folder lists no sheets, so the sheet made above is gone.
		assertEquals(0, Desk.admin.getSheets(gid).length);
	}
}
