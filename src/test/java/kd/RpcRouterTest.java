package kd;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web app's rpcrouter and deployment descriptor, over HTTP as a client calls them. */
public class RpcRouterTest {
	static Server jetty;
	static URL url;

	@BeforeClass
	public static void startWebApp() throws Exception {
		jetty = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/soap");
		app.setParentLoaderPriority(true);
		jetty.setHandler(app);
		jetty.start();
		url = new URL("http://localhost:" + jetty.getURI().getPort() + "/soap/servlet/rpcrouter");
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	static Object call(String method, Parameter... params) throws Exception {
		Call call = new Call();
		call.setTargetObjectURI("urn:KDS");
		call.setMethodName(method);
		call.setParams(new Vector<Parameter>(Arrays.asList(params)));
		call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
		Response resp = call.invoke(url, "");
		assertFalse(method, resp.generatedFault());
		return resp.getReturnValue() == null ? null : resp.getReturnValue().getValue();
	}

	static Parameter p(String name, Object value) {
		return new Parameter(name, value instanceof Integer ? int.class : value.getClass(), value, null);
	}

	@Test
	public void adminAndClientCallsReachOneSharedServer() throws Exception {
		call("startup");
		int gid = (Integer)call("dbGroup", p("AUID", -999), p("parentGID", 0), p("name", "http"));
		assertTrue(Arrays.asList((String[])call("getGroups", p("GID", 0))).contains(gid + "\t0\thttp"));
		int uid = (Integer)call("dbUser", p("AUID", -999), p("GID", gid), p("name", "h"), p("password", "pw"), p("color", 7));
		assertEquals(KDServer.LoginSuccess, call("login", p("UID", uid), p("password", "pw"), p("ipaddress", "V3:x")));
		assertEquals(KDServer.LoginAlreadyLoggedIn, call("login", p("UID", uid), p("password", "pw"), p("ipaddress", "V3:x")));
		call("logout", p("UID", uid));
		int sid = (Integer)call("dbSheet", p("AUID", -999), p("GID", gid), p("name", "s"), p("width", 800), p("height", 600), p("gridWidth", 20), p("fontSize", 12));
		assertArrayEquals(new String[]{"s\t800\t600\t20\t12"}, (String[])call("getSheets", p("SIDs", new int[]{sid})));
		assertEquals(Boolean.TRUE, call("dbSheet", p("AUID", -999), p("SID", sid), p("completely", Boolean.TRUE)));
	}
}
