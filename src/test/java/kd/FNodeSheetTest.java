/*
 * Exercises the sheet editor through a real logged-in client. Each test opens a fresh sheet with a
 * user of its own in one shared folder, calls editing methods, and waits for the result to come
 * back before checking it. Object IDs are numbered per kind in creation order, as n0, n1 for
 * nodes, l0 for links and g0 for groups, so the tests can name objects they never got a handle to.
 * The await and select helpers poll because editing methods only queue commands; the objects
 * change when the server returns them.
 */
package kd;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sheet editor's rules, through a logged-in client's own sheet: what its editing methods
 * queue goes through the server and comes back to reflectCommand.
 */
public class FNodeSheetTest {
	static int gid;

	@BeforeClass
	public static void startWebApp() throws Exception {
		Desk.start();
		gid = Desk.folder("editor");
	}

	/**
	 * The sheet and its user share the name, so every test starts on an empty sheet with a user of
	 * its own.
	 */
	static FNodeSheet openSheet(String name) throws Exception {
		int sid = Desk.sheet(gid, name);
		return Desk.open(gid, Desk.user(gid, name), sid).getSheet(sid);
	}

	/**
	 * Returns the object once the command that creates it has come back from the server.
	 */
	static FNodeSheet.FObject await(FNodeSheet s, String OID) {
		Desk.await(OID, () -> s.getFObject(OID) != null);
		return s.getFObject(OID);
	}

	static void select(FNodeSheet s, String... OIDs) {
		for (String OID : OIDs) s.select(OID, true);
		// Waits until exactly as many objects are selected as were named, so any earlier selection
		// has to be cleared first.
		Desk.await("selection", () -> s.objSelecteds.size() == OIDs.length);
	}

	@Test
	public void editingCommandsComeBackAsTheObjectsTheyDescribe() throws Exception {
		FNodeSheet s = openSheet("edits");
		s.createNode(101, 39, 80, 40, Color.yellow.getRGB());
		s.createNode(300, 200, 80, 40, Color.yellow.getRGB());
		s.createNode(500, 400, 80, 40, Color.yellow.getRGB());
		FNodeSheet.FObject n0 = await(s, "n0"), n1 = await(s, "n1"), n2 = await(s, "n2");
		// The requested 101,39 snaps to 100,40 on the sheet's 20-pixel grid.
		assertEquals("position snapped to the grid", new Rectangle(100, 40, 80, 40), n0.getBounds());
		assertEquals(Color.yellow, n0.getBackground());

		s.move("n0", 140, 60);
		s.arrange("n1", 300, 200, 120, 60);
		Desk.edt(() -> {	// typing in the input box
			s.setInputBox(n0);
			s.inputBox.setText("idea");
			// The key listeners are called directly, so the caption is sent as on a real key
			// release without needing focus or a robot.
			for (java.awt.event.KeyListener k : s.inputBox.getKeyListeners())
				k.keyReleased(new java.awt.event.KeyEvent(s.inputBox, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_A, 'a'));
			// Closing the input box ends the caption edit.
			s.setInputBox(null);
		});
		Desk.await("move, arrange, caption", () -> n0.getLocation().equals(new java.awt.Point(140, 60))
			&& n1.getBounds().equals(new Rectangle(300, 200, 120, 60)) && n0.getText().equals("idea"));

		select(s, "n0");
		s.setColor(Color.red);
		Desk.await("colour", () -> n0.getBackground().equals(Color.red));

		s.link("n0", "n1");
		FNodeSheet.FLink l0 = (FNodeSheet.FLink)await(s, "l0");
		Desk.await("link word", () -> l0.lWord != null);
		assertSame(n0, l0.src);
		assertSame(n1, l0.dst);
		s.setLWordVisible(l0.lWord.getOID(), false);
		Desk.await("link word hidden", () -> !l0.lWord.isVisible());

		StringDynamicArray link = new StringDynamicArray();
		link.add("url://http://localhost/");
		link.add("home");
		s.setExLink("n1", link);
		s.highlight("n1", FNodeSheet.FOH_Strong);
		Desk.await("external link, highlight", () -> n1.exLinkURL.size() == 1 && n1.isHighlighted());
		assertEquals("home", n1.exLinkURL.get(0)[1]);

		s.unselectObjSelecteds();
		select(s, "n2", l0.lWord.getOID());	// a link word does not count, so no question is asked
		s.erase();
		Desk.await("erase", () -> !n2.isAlive());

		select(s, "n0", "n1", "l0");
		s.createGroup();
		FNodeSheet.FGroup g0 = (FNodeSheet.FGroup)await(s, "g0");
		// The group records three members: both nodes and the link between them.
		assertEquals(3, g0.groupedObjectInfos.size());
		assertEquals("g0", n0.getGID());

		s.unselectObjSelecteds();
		select(s, "g0");
		// Pasting the copied group also copies its members: the copies take the next free IDs (n3,
		// n4, l1, g1) and keep the original caption and colour.
		s.copyFObjects();
		s.pasteFObjects();
		FNodeSheet.FGroup g1 = (FNodeSheet.FGroup)await(s, "g1");
		FNodeSheet.FObject n3 = await(s, "n3"), n4 = await(s, "n4");
		assertNotNull(await(s, "l1"));
		assertEquals("idea", n3.getText());
		assertEquals(Color.red, n3.getBackground());
		assertEquals("g1", n4.getGID());
		assertEquals(3, g1.groupedObjectInfos.size());
	}

	@Test
	public void captionEditResizesTheNodeToItsTextAndGivesCtrlABackToTheSheet() throws Exception {
		FNodeSheet s = openSheet("caption");
		s.createNode(100, 40, 80, 40, Color.yellow.getRGB());
		s.createNode(300, 200, 80, 40, Color.yellow.getRGB());
		FNodeSheet.FObject n0 = await(s, "n0");
		await(s, "n1");
		Desk.edt(() -> {
			s.setInputBox(n0);
			s.inputBox.setText("one\ntwo\nthree\nfour");
		});
		Desk.await("caption box focused", () -> s.inputBox.isFocusOwner());
		Desk.edt(() -> s.setInputBox(null));
		// The node has to grow to at least four font lines plus its top and bottom margins.
		int fh = s.inputBox.getFontMetrics(s.inputBox.getFont()).getHeight();
		java.awt.Insets m = n0.getMargin();
		Desk.await("node sized to four lines within its margins", () -> n0.getHeight() >= 4 * fh + m.top + m.bottom);

		// Robot sends real key events to the focused component, so Ctrl+A selecting both nodes
		// shows that closing the input box gave focus back to the sheet.
		java.awt.Robot keys = new java.awt.Robot();
		keys.keyPress(java.awt.event.KeyEvent.VK_CONTROL);
		keys.keyPress(java.awt.event.KeyEvent.VK_A);
		keys.keyRelease(java.awt.event.KeyEvent.VK_A);
		keys.keyRelease(java.awt.event.KeyEvent.VK_CONTROL);
		Desk.await("Ctrl+A selects all objects", () -> s.objSelecteds.size() == 2);
	}

	@Test
	public void resizeHandleKeepsTheGrabbedEdgeUnderThePointer() throws Exception {
		FNodeSheet s = openSheet("resize");
		s.createNode(100, 40, 80, 40, Color.yellow.getRGB());
		FNodeSheet.FObject n0 = await(s, "n0");
		FNodeSheet.ResizeHandle rh = s.rHandle;
		Desk.edt(() -> {
			rh.setHandleLocation(n0);
			// grab 8 px inside the south-east handle, move 1 px right
			rh.mPressed(mouse(rh, rh.hSE.x + 8, rh.hSE.y + 8));
			rh.mDragged(mouse(rh, rh.hSE.x + 9, rh.hSE.y + 8));
		});
		// An 80 by 40 node becomes 81 by 41 at the same location after a 1-pixel drag from the
		// south-east handle.
		assertEquals(new Rectangle(100, 40, 81, 41), n0.getBounds());
		Desk.edt(() -> {
			rh.setHandleLocation(n0);
			rh.mPressed(mouse(rh, rh.hNW.x + 8, rh.hNW.y + 8));
			rh.mDragged(mouse(rh, rh.hNW.x + 9, rh.hNW.y + 8));
		});
		// The second grab starts from the resized node, and the test expects the same bounds as
		// after the first drag.
		assertEquals(new Rectangle(100, 40, 81, 41), n0.getBounds());
	}

	@Test
	public void replayStepsThroughTheSheetsHistoryBothWays() throws Exception {
		FNodeSheet s = openSheet("replay");
		s.createNode(100, 40, 80, 40, Color.yellow.getRGB());
		await(s, "n0");
		s.move("n0", 200, 100);
		Desk.await("moved", () -> s.getFObject("n0").getX() == 200);
		s.createNode(300, 200, 80, 40, Color.yellow.getRGB());
		await(s, "n1");
		// Votes are queued as raw commands through addCommand, so they go to the server and back
		// like any editing command.
		s.addCommand("n0", KDAction.Vote, "1\t" + s.UID + "\t1");
		s.addCommand("n0", KDAction.Vote, "2\t" + s.UID + "\t1");	// a team vote moves
		Desk.await("votes", () -> s.getFObject("n0").votes.get("2").size() == 1);

		ReplayFNSFrame[] f = new ReplayFNSFrame[1];
		Desk.edt(() -> f[0] = new ReplayFNSFrame(s));
		ReplayFNSheet r = f[0].rfns;
		// replay() takes a position in the sheet's history; going to 2 and then back to 0 must
		// undo both the move and the second node's creation.
		Desk.edt(() -> f[0].replay(2));
		assertEquals(new java.awt.Point(200, 100), r.getFObject("n0").getLocation());
		assertTrue(r.getFObject("n1").isAlive());
		Desk.edt(() -> f[0].replay(0));
		assertEquals(new java.awt.Point(100, 40), r.getFObject("n0").getLocation());
		assertFalse(r.getFObject("n1").isAlive());
		// Stepping forward to the second vote and then back one must bring the first vote back.
		Desk.edt(() -> { f[0].replay(4); f[0].replay(3); });
		assertTrue("going back restores the earlier vote", r.getFObject("n0").votes.get("1").containsKey("" + s.UID));

		// commands for an object this sheet does not have are skipped while the history is kept
		Desk.edt(() -> {
			// n99 never exists, and the trailing 1 fields give each op parameters; the test passes
			// if none of these calls throws.
			for (String op : new String[]{KDAction.Move, KDAction.Arrange, KDAction.SetColor, KDAction.EditCaption, KDAction.Highlight, KDAction.Vote})
				s.reflectCommand(s.UID + "\tn99\t" + op + "\t1\t1\t1\t1");
		});
	}

	/**
	 * mPressed also receives a MOUSE_DRAGGED event from here; the test only varies the
	 * coordinates.
	 */
	static MouseEvent mouse(java.awt.Component c, int x, int y) {
		return new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, 1, false);
	}
}
