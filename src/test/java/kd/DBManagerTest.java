/*
 * Drives the admin program end to end against the in-JVM web app. It writes a settings file that
 * points at the test server and builds the admin program. It then clicks its add, edit and remove
 * buttons, fills the dialogs they open, and checks each effect by querying the database. Clicks
 * are queued with invokeLater so a modal dialog can open without blocking the test thread, and
 * Desk.showing and Desk.answer then find and complete that dialog. The steps depend on order: the
 * folder made first is selected before users, sheets and images are added to it, and removals come
 * last.
 */
package kd;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The admin program (kd.DBManager) as the superuser, through its buttons and dialogs. */
public class DBManagerTest {
	/**
	 * The click is queued rather than waited for, because a button that opens a modal dialog would
	 * keep invokeAndWait from returning until the dialog closed; the caller then finds the dialog
	 * with Desk.showing.
	 */
	static void click(JButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/**
	 * Setting the name and pressing OK happen in one event-thread task, so the dialog is confirmed
	 * with exactly the typed name; used for the add and edit dialogs of folders, users and sheets.
	 */
	static void name(DBManager.InfoDialog d, String name) throws Exception {
		Desk.edt(() -> { d.txtName.setText(name); d.btnOK.doClick(); });
	}

	/**
	 * A query that throws counts as not yet matching, so polling continues until the count equals
	 * n or Desk.await's 20-second limit fails the test.
	 */
	static void awaitRows(String sql, int n) {
		Desk.await(sql, () -> { try { return Desk.count(sql) == n; } catch (Exception e) { return false; } });
	}

	@Test
	public void superuserManagesFoldersUsersSheetsAndImages() throws Exception {
		Desk.start();
		File ini = new File("kb3.ini");
		// The DBManager constructor reads this file, so it only has to exist until the constructor
		// returns; the finally block deletes it even if construction throws.
		try (FileWriter w = new FileWriter(ini)) {
			w.write("url=localhost\nport=" + Desk.port + "\nDBAdmin=on\n");
		}
		DBManager dbm;
		try {
			dbm = new DBManager();
		} finally {
			ini.delete();
		}
		// The admin program runs as the superuser, UID -999, the same AUID Desk passes to every
		// admin call.
		assertEquals(-999, dbm.cc.UID);

		click(dbm.epnGroup.btnAdd);
		name(Desk.showing(DBManager.GroupInfoDialog.class), "room");
		awaitRows("SELECT count(*) FROM groups WHERE name='room' AND parentGID=0", 1);
		int gid = Desk.count("SELECT GID FROM groups WHERE name='room'");
		// The tree's click handler is called directly, with a null event, after the selection is
		// set, so the folder's lists are loaded before later steps pick index 0 from them.
		Desk.edt(() -> { dbm.gt.setSelected(gid); dbm.gt.mouseListener.mouseClicked(null); });

		click(dbm.epnUser.btnAdd);
		DBManager.UserInfoDialog ud = Desk.showing(DBManager.UserInfoDialog.class);
		Desk.edt(() -> ud.txtPassword.setText("secret"));
		name(ud, "dan");
		awaitRows("SELECT count(*) FROM users WHERE name='dan' AND password='secret' AND GID=" + gid, 1);

		click(dbm.epnSheet.btnAdd);
		name(Desk.showing(DBManager.SheetInfoDialog.class), "plan");
		awaitRows("SELECT count(*) FROM sheetprops WHERE name='plan' AND width=1600 AND GID=" + gid, 1);
		int sid = Desk.count("SELECT SID FROM sheetprops WHERE name='plan'");
		// Each new sheet gets its own command table, named s followed by its SID, and it starts
		// with no rows.
		assertEquals(0, Desk.count("SELECT count(*) FROM s" + sid));

		Desk.edt(() -> dbm.lstUser.setSelectedIndex(0));
		click(dbm.epnUser.btnEdit);
		name(Desk.showing(DBManager.UserInfoDialog.class), "dan2");
		awaitRows("SELECT count(*) FROM users WHERE name='dan2' AND password='secret'", 1);

		Desk.edt(() -> dbm.lstSheet.setSelectedIndex(0));
		click(dbm.epnSheet.btnEdit);
		DBManager.SheetInfoDialog sd = Desk.showing(DBManager.SheetInfoDialog.class);
		Desk.edt(() -> sd.txtWidth.setText("1000"));
		name(sd, "plan2");
		awaitRows("SELECT count(*) FROM sheetprops WHERE name='plan2' AND width=1000 AND SID=" + sid, 1);

		click(dbm.epnGroup.btnEdit);
		name(Desk.showing(DBManager.GroupInfoDialog.class), "room2");
		awaitRows("SELECT count(*) FROM groups WHERE name='room2' AND GID=" + gid, 1);

		File png = File.createTempFile("pic", ".png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		click(dbm.epnImage.btnAdd);
		ImageFileDialog ifd = Desk.showing(ImageFileDialog.class);
		// setSelectedFileName is not public, so it is reached by reflection to pick the temp file
		// without going through a file chooser.
		Method select = ImageFileDialog.class.getDeclaredMethod("setSelectedFileName", String.class, String.class);
		select.setAccessible(true);
		Desk.edt(() -> { try { select.invoke(ifd, png.getPath(), "pic"); } catch (Exception e) { throw new RuntimeException(e); } ifd.btnOK.doClick(); });
		PVIViewer pv = Desk.showing(PVIViewer.class);
		Desk.edt(() -> { pv.txtName.setText("pic"); pv.btnImgNode.doClick(); });
		awaitRows("SELECT count(*) FROM images WHERE name='pic' AND pv IS NOT NULL AND GID=" + gid, 1);
		Desk.await("image shown", () -> dbm.pviv.pnlPVLs.getComponentCount() > 0);
		Desk.edt(() -> {
			dbm.pviv.setSelected((PVIView.PVLabel)dbm.pviv.pnlPVLs.getComponent(0));
			dbm.gt.setSelected(0);
			dbm.gt.mouseListener.mouseClicked(null);
		});
		// After switching to the root folder (GID 0), no image of the test folder may still be
		// selected.
		assertNull("no image of another folder stays selected", dbm.pviv.getSelectedPVI());
		Desk.edt(() -> { dbm.gt.setSelected(gid); dbm.gt.mouseListener.mouseClicked(null); });

		click(dbm.epnGroup.btnRemove);
		Desk.answer(KDUtil.YES_OPTION);
		Desk.answer(KDUtil.DEFAULT_OPTION);	// "could not": the folder is not empty
		// The refusal also leaves the database untouched: the folder's erased flag is still 0.
		assertEquals(0, Desk.count("SELECT erased FROM groups WHERE GID=" + gid));

		Desk.edt(() -> dbm.lstUser.setSelectedIndex(0));
		click(dbm.epnUser.btnRemove);
		Desk.answer(KDUtil.YES_OPTION);
		Desk.answer(KDUtil.DEFAULT_OPTION);
		// Removal sets erased=1 on the row instead of deleting it, so the row can still be
		// counted.
		awaitRows("SELECT count(*) FROM users WHERE erased=1 AND name='dan2'", 1);

		Desk.edt(() -> dbm.lstSheet.setSelectedIndex(0));
		click(dbm.epnSheet.btnRemove);
		Desk.answer(KDUtil.YES_OPTION);
		Desk.answer(KDUtil.DEFAULT_OPTION);
		awaitRows("SELECT count(*) FROM sheetprops WHERE erased=1 AND SID=" + sid, 1);
	}
}
