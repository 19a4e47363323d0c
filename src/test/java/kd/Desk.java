/*
 * Shared harness for the GUI and server tests. start() runs the web app from src/main/webapp once
 * per JVM on a free port and calls the server's startup job. The other helpers call the server as
 * the superuser, read the database directly, or drive Swing windows, and all of them except db(),
 * count() and await() rely on start() having run first. Waiting is done by polling: await()
 * retries a condition every 100 ms for up to 20 seconds, and showing() and answer() build on it to
 * find windows opened from other threads.
 */
package kd;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.soap.rpc.Parameter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test harness: the web app in this JVM, admin calls through ClientCore, and the desktop programs
 * driven through their own dialogs.
 */
class Desk {
	/**
	 * Set once by start(); a non-null server makes later start() calls return at once, so every
	 * test class can call it.
	 */
	static Server jetty;
	static String port;
	static ClientCore admin;

	static synchronized void start() throws Exception {
		if (jetty != null) return;
		// Port 0 lets Jetty choose a free port, which is read back after the server has started.
		jetty = new Server(0);
		WebAppContext app = new WebAppContext(new File(System.getProperty("basedir", "."), "src/main/webapp").getPath(), "/soap");
		// Parent-first class loading makes the web app use the classes on the test class path.
		app.setParentLoaderPriority(true);
		jetty.setHandler(app);
		jetty.start();
		port = Integer.toString(jetty.getURI().getPort());
		admin = new ClientCore();
		admin.serverURL = new URL("http://localhost:" + port + "/soap/servlet/rpcrouter");
		admin.callServerMethod("startup");
	}

	/** Calls the server as the superuser's admin program does; name/value pairs. */
	static Object call(String method, Object... args) {
		// Arguments come as name, value pairs; an odd trailing argument is dropped. Integer and
		// Boolean values are declared as int and boolean, and any other value uses its own class.
		// For example, call("dbGroup", "AUID", -999, "parentGID", 0, "name", "x") builds three
		// parameters typed int, int and String.
		Parameter[] params = new Parameter[args.length / 2];
		for (int i = 0; i < params.length; i++) {
			Object v = args[2 * i + 1];
			Class<?> type = v instanceof Integer ? int.class : v instanceof Boolean ? boolean.class : v.getClass();
			params[i] = new Parameter((String)args[2 * i], type, v, null);
		}
		return admin.callServerMethod(method, params);
	}

	static int folder(String name) {
		// Creates a folder under the root (parentGID 0) and returns its GID.
		return (Integer)call("dbGroup", "AUID", -999, "parentGID", 0, "name", name);
	}

	static int user(int gid, String name) {
		// Every test user gets the password pw, which open() types into the login dialog.
		return (Integer)call("dbUser", "AUID", -999, "GID", gid, "name", name, "password", "pw", "color", -1);
	}

	static int sheet(int gid, String name) {
		// Test sheets are 800 by 600 with a 20-pixel grid, the grid FNodeSheetTest relies on when
		// it checks snapping.
		return (Integer)call("dbSheet", "AUID", -999, "GID", gid, "name", name, "width", 800, "height", 600, "gridWidth", 20, "fontSize", 12);
	}

	static java.sql.Connection db() throws Exception {
		return java.sql.DriverManager.getConnection("jdbc:mysql://127.0.0.1/kbdb", "kbserver", "<db-password>");
	}

	/** The first column of the first row of a query on the server's database. */
	static int count(String sql) throws Exception {
		try (java.sql.Connection c = db(); java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
			// The result of next() is not checked, so the query must return a row; aggregate
			// queries such as count(*) always do.
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Starts the client as its main does, logs the user in and opens the sheet through its dialogs. */
	static ClientPanel open(int gid, int uid, int sid) throws Exception {
		// The client reads the server address from these static fields, so they have to be set
		// before KDS is constructed.
		KDS.url = "localhost";
		KDS.port = port;
		KDS[] kds = new KDS[1];
		// The KDS constructor waits in its login and sheet dialogs, so it runs on its own thread
		// while this one fills those dialogs in.
		Thread t = new Thread(() -> kds[0] = new KDS());
		t.start();
		UserChooser uc = showing(UserChooser.class);
		edt(() -> {
			uc.gTree.setSelected(gid);
			uc.actionGroupTreeClicked();
			// The user is matched by UID rather than by position in the list; if no entry matches,
			// nothing is selected.
			for (int i = 0; i < uc.list.getModel().getSize(); i++)
				if (((User)uc.list.getModel().getElementAt(i)).UID == uid) uc.list.setSelectedIndex(i);
			uc.actionListClicked();
			uc.txtPasswd.setText("pw");
			uc.btnOK.doClick();
		});
		SheetChooser sc = showing(SheetChooser.class);
		edt(() -> {
			sc.gTree.setSelected(gid);
			sc.actionGroupTreeClicked();
			for (Component c : sc.pnlSheets.getComponents())
				if (((SheetChooser.SheetCheckBox)c).sheetInfo.SID == sid) ((SheetChooser.SheetCheckBox)c).setSelected(true);
			sc.btnOK.doClick();
		});
		// Waits at most 30 seconds for the constructor; if it has not returned by then, kds[0] is
		// still null and the next line throws.
		t.join(30000);
		return kds[0].client;
	}

	/** Waits for a shown window of this class. */
	static <T extends Window> T showing(Class<T> type) {
		// One-element arrays carry results out of the lambdas, whose captured locals must be
		// effectively final.
		Window[] found = new Window[1];
		await(type.getSimpleName() + " shown", () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) { found[0] = w; return true; }
			return false;
		});
		return type.cast(found[0]);
	}

	/** Answers the shown, unanswered option dialog (KDUtil.showConfirm...) with this value. */
	static void answer(int option) throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		await("option dialog shown", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane) {
					pane[0] = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
					if (pane[0].getValue() == JOptionPane.UNINITIALIZED_VALUE) return true;
				}
			return false;
		});
		// Setting the value on the event thread closes the option dialog and hands the chosen
		// option back to the code that showed it.
		edt(() -> pane[0].setValue(option));
	}

	static void edt(Runnable r) throws Exception {
		// Runs the task on the event thread and waits for it to finish; an exception thrown inside
		// comes back wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	static void await(String what, BooleanSupplier condition) {
		// Fails the test once 20 seconds have passed; an interrupt only shortens one 100 ms sleep.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try { Thread.sleep(100); } catch (InterruptedException e) {}
		}
	}
}
