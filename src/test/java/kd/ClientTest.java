package kd;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.MouseEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** The client (kd.KDS): two users on one sheet, and the sheet's thumbnail. */
public class ClientTest {
	static int gid;

	@BeforeClass
	public static void startWebApp() throws Exception {
		Desk.start();
		gid = Desk.folder("clients");
	}

	@Test
	public void twoClientsSeeEachOthersEditsOnSheetAndThumbnail() throws Exception {
		int sid = Desk.sheet(gid, "shared");
		ClientPanel a = Desk.open(gid, Desk.user(gid, "ann"), sid);
		ClientPanel b = Desk.open(gid, Desk.user(gid, "ben"), sid);

		a.getSheet(sid).createNode(100, 100, 80, 40, Color.green.getRGB());
		Desk.await("ann's node at ben's", () -> b.getSheet(sid).getFObject("n0") != null);
		Desk.await("on both thumbnails", () -> b.getTNail("" + sid).sheet.getFObject("n0") != null
			&& a.getTNail("" + sid).sheet.getFObject("n0") != null);
		assertEquals(Color.green, b.getTNail("" + sid).sheet.getFObject("n0").getBackground());

		a.getSheet(sid).select(FNodeSheet.OID_All, false);	// "unlock all", also reflected on ben's thumbnail
		b.getSheet(sid).createNode(300, 100, 80, 40, Color.red.getRGB());
		Desk.await("ben's node at ann's and ben's", () -> a.getSheet(sid).getFObject("n1") != null
			&& a.getTNail("" + sid).sheet.getFObject("n1") != null && b.getTNail("" + sid).sheet.getFObject("n1") != null);
		assertTrue("ben is listed on ann's sheet", a.getSheet(sid).usersRW.containsKey("" + b.UID));
	}

	@Test
	public void thumbnailScalesToItsWidthAndFollowsTheSheetWindow() throws Exception {
		int sid = (Integer)Desk.call("dbSheet", "AUID", -999, "GID", gid, "name", "view", "width", 1600, "height", 1200, "gridWidth", 20, "fontSize", 12);
		ClientPanel a = Desk.open(gid, Desk.user(gid, "cat"), sid);
		TNail tn = a.getTNail("" + sid);
		FNSFrame frame = a.getSheet(sid).parent;

		Desk.edt(() -> a.tNPanel.setScale());	// as when the thumbnail panel is resized
		int w = a.tNPanel.getWidth();
		assertEquals(w, tn.getWidth());
		assertEquals(Math.round(1200.0 * w / 1600), tn.getHeight());
		Desk.await("visible area", () -> tn.view.getSize().equals(frame.jsp.getViewport().getSize())
			&& tn.view.width > 0);

		Desk.edt(() -> frame.jsbh.setValue(100));
		assertEquals(100, tn.view.x);

		// dragging the drawn area by 10 thumbnail pixels scrolls the sheet window
		int x = (int)((tn.view.x + 5) * tn.scale), y = (int)((tn.view.y + 5) * tn.scale);
		Desk.edt(() -> {
			tn.dispatchEvent(new MouseEvent(tn, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
			tn.dispatchEvent(new MouseEvent(tn, MouseEvent.MOUSE_DRAGGED, 0, 0, x + 10, y, 1, false));
		});
		int expected = 100 + (int)((x + 10) / tn.scale) - (int)(x / tn.scale);
		assertEquals(expected, tn.view.x);
		assertEquals(expected, frame.jsbh.getValue());
	}

	@Test
	public void droppedImageFileIsRegisteredAndBecomesAnImageNode() throws Exception {
		int sid = Desk.sheet(gid, "images");
		FNodeSheet s = Desk.open(gid, Desk.user(gid, "dee"), sid).getSheet(sid);
		java.io.File png = java.io.File.createTempFile("drop", ".png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 80, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);

		new Thread(() -> s.dropImageFile(png, new java.awt.Point(200, 200))).start();	// as DropHandler does
		PVIViewer pv = Desk.showing(PVIViewer.class);
		Desk.edt(() -> { pv.gt.setSelected(gid); pv.btnImgNode.doClick(); });
		Desk.await("image node", () -> s.getFObject("n0") != null);
		assertEquals(1, Desk.count("SELECT count(*) FROM images WHERE GID=" + gid + " AND size=" + png.length()));
		assertEquals(new java.awt.Point(140, 160), s.getFObject("n0").getLocation());
	}

	@Test
	public void sheetIsSavedAsJpeg() throws Exception {
		int sid = Desk.sheet(gid, "jpeg");
		FNodeSheet s = Desk.open(gid, Desk.user(gid, "eve"), sid).getSheet(sid);
		java.io.File jpg = java.io.File.createTempFile("sheet", ".jpg");
		Desk.edt(() -> s.parent.createJpegFile(s, jpg.getPath()));
		java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(jpg);
		assertEquals(s.getWidth(), bi.getWidth());
		assertEquals(s.getHeight(), bi.getHeight());
	}

	@Test(timeout = 30000)	// a file that cannot be read stops at a message box
	public void iniFilesThatAreEmptyOrHoldStrayControlCharactersAreRead() throws Exception {
		java.io.File ini = new java.io.File("kb3.ini");
		try {
			java.nio.file.Files.write(ini.toPath(), new byte[0]);
			assertEquals(0, new ClientCore().getKBProperties().size());
			java.nio.file.Files.write(ini.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>"
				+ "<entry key=\"url\">local\u0001host</entry></properties>\n").getBytes("UTF-8"));
			assertEquals("localhost", new ClientCore().getKBProperties().getProperty("url"));
		} finally {
			ini.delete();
		}
		assertEquals(Color.white, new User("3\t1\tu\tpw").color);
	}

	@Test
	public void focusingTheSourceSheetLeavesTheLinkDestinationAlone() throws Exception {
		int sid = Desk.sheet(gid, "links");
		ClientPanel c = Desk.open(gid, Desk.user(gid, "gus"), sid);
		c.getSheet(sid).createNode(100, 100, 80, 40, Color.green.getRGB());
		Desk.await("node", () -> c.getSheet(sid).getFObject("n0") != null);
		Desk.edt(() -> {
			c.showExLinkToMapDialog(sid, "n0", new java.awt.Rectangle(100, 100, 80, 40));
			c.setFocusedSID(sid);
		});
		assertEquals(-1, c.exLinkToMapDialog.pnlSelectedMap[0].selectedMapSID);
		Desk.edt(() -> c.exLinkToMapDialog.actionCancel());
	}
}
