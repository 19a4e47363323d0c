/*
 * Rebuilds a sheet from another sheet's properties and command history so the history can be
 * stepped through. Forward steps re-apply stored command strings with reflectCommand; backward
 * steps use the KDCommand recorded for each index and restore its values in gobackCommand. The
 * object touched by the latest step is flagged as being replayed and the flag moves with each
 * step. Clicking only opens the hit object's popup menu.
 */
package kd;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public class ReplayFNSheet extends FNodeSheet {
	ReplayFNSFrame parent;

	KDCommand[] prevParams;

	public ReplayFNSheet(FNodeSheet fns) {
		// Logging is switched off before setProps and any replayed command runs.
		logging = false;

		setProps(fns.UID, fns.SID, fns.getWidth(), fns.getHeight(),
				fns.initGridWidth, fns.fontSize, fns.client);
		initVote();
		int i = 0;
		int n = fns.doneCommands.size();
		// Entry i is the KDCommand recorded for command i and is what undoing that command reads;
		// the loop expects fns.prevParams to hold at least n entries.
		prevParams = new KDCommand[n];
		for (i = 0; i < n; i++) {
			prevParams[i] = (KDCommand) fns.prevParams.get(i);
		}
		doneCommands = fns.doneCommands.copy();

		System.out.println("*** fns.doneCommands.size()=" + n);
		System.out.println("*** doneCommands.size()=" + doneCommands.size());
		System.out.println("*** doneCommands.get(0)=" + doneCommands.get(0));

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				mReleased(e);
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mMoved(e);
			}
		});
	}

	@Override
	public void mReleased(MouseEvent e) {
		// Hit-tests on release and shows the popup of the object under the pointer.
		pressedFObject = hit(e.getX(), e.getY());
		if (pressedFObject != null) {
			pressedFObject.displayPopupMenu(e);
		}
	}

	/**
	 * prevReplayed remembers the flagged object so the next step can clear its flag before
	 * flagging the new one.
	 */
	FObject prevReplayed = null;
	FObject justReplayed = null;

	public void replay(int prevIndex, int endIndex) {
		if (prevIndex < endIndex) {
			// 順再生
			for (int i = prevIndex + 1; i <= endIndex; i++) {
				// Index -1 is the initial state and has no command; going from -1 to 1 applies
				// indices 0 and 1.
				if (i >= 0) {
					String command = doneCommands.get(i);
					// Field 1 of the tab-split string is the OID and field 2 the operation, which
					// getOID needs to build the lookup key.
					String[] ss = command.split(PS);
					String OID = getOID(ss[1], ss[2]);

					if (prevReplayed != null) {
						prevReplayed.setNowBeReplaying(false);
					}

					System.out.println("[" + i + "] " + doneCommands.get(i));
					System.out.println("   >> " + prevParams[i]);

					reflectCommand(command);

					setJustReplayed(OID);
				} else {
					System.out.println("[_] 初期状態");
				}
			}
		} else if (prevIndex > endIndex) {
			// 逆再生
			for (int i = prevIndex; i > endIndex; i--) {
				// Going from 3 back to 1 undoes indices 3 and 2, leaving the state after command
				// 1.
				if (i >= 0) {
					String OID = getOID(prevParams[i].OID, prevParams[i].op);

					if (prevReplayed != null) {
						prevReplayed.setNowBeReplaying(false);
					}

					System.out.println("[" + i + "] OID=" + OID + " :"
							+ prevParams[i]);
					System.out.println("   >> " + doneCommands.get(i));

					gobackCommand(prevParams[i], OID);

					setJustReplayed(OID);

				} else {
					System.out.println("[_] 初期状態");
				}
			}
		}
	}

	// 作成系コマンドの場合はオブジェクト種別を付けた OID に変換する
	private String getOID(String orgnOID, String op) {
		// Creation commands are looked up under the operation name prefixed to the OID; an image
		// node uses the plain node prefix, and other operations use the OID as given.
		if (op.equals(KDAction.CreateNode) || op.equals(KDAction.CreateGroup)
				|| op.equals(KDAction.CreateLink)) {
			return op + orgnOID;
		} else if (op.equals(KDAction.CreateImageNode)) {
			return FOT_FNode + orgnOID;
		} else {
			return orgnOID;
		}
	}

	private void setJustReplayed(String OID) {
		justReplayed = getFObject(OID);

		if (justReplayed != null) {
			System.out.println("   >>> " + justReplayed.getOID());

			justReplayed.setNowBeReplaying(true);
			repaint();
		} else {
			System.out.println("   >>> null");
		}
		// When no object is found this becomes null, so the next step clears no flag.
		prevReplayed = justReplayed;
	}

	/**
	 * The recorded parameters hold the values before the command, and each branch writes them back
	 * by operation; undone creations are marked not alive.
	 */
	public void gobackCommand(KDCommand command, String OID) {
		String[] ss = command.getParams();
		String op = command.op;
		FObject fo = getFObject(OID);

		if (op.equals(KDAction.Move)) {
			if (fo != null) {
				fo.setLocation(toInt(ss[0]), toInt(ss[1]));
			}

		} else if (op.equals(KDAction.Arrange)) {
			if (fo != null) {
				int x = toInt(ss[0]);
				int y = toInt(ss[1]);
				int w = toInt(ss[2]);
				int h = toInt(ss[3]);
				if (fo instanceof FNode) {
					fo.setBounds(x, y, w, h);
				} else if (fo instanceof FGroup) {
					fo.setBounds(x, y, w, h);
					((FGroup) fo).updateGroupedObjects();
				} else if (fo instanceof FLWord) {
					FLWord flw = ((FLWord) fo);
					flw.setSizeWithoutReshapeLinks(w, h);
					flw.setLocationByCenter();
				}
			}
		} else if (op.equals(KDAction.SetColor)) {
			if (fo != null) {
				// The stored int is ARGB, so the alpha byte is kept.
				fo.setBackground(new Color(toInt(ss[0]), true));
			}

		} else if (op.equals(KDAction.CreateNode)) {
			fo.setAlive(false);

		} else if (op.equals(KDAction.CreateImageNode)) {
			fo.setAlive(false);

		} else if (op.equals(KDAction.CreateLink)) {
			fo.setAlive(false);

		} else if (op.equals(KDAction.SetLWordVisible)) {
			((FLWord) fo).setVisible(KDAction.isTrue(ss[0]));

		} else if (op.equals(KDAction.SetLWordPos)) {
			((FLWord) fo).setPosition(toInt(ss[0]) / 100.0f);

		} else if (op.equals(KDAction.SetLinkWidth)) {
			FLink fl = (FLink) fo;
			fl.setArrowWidth(toInt(ss[0]));
			fl.reshape();

		} else if (op.equals(KDAction.EditCaption)) {
			if (fo != null) {
				fo.setText(ss[0]);
			}

		} else if (op.equals(KDAction.CreateGroup)) {
			// The undone group is marked dead, its GID updated and its members released.
			fo.setAlive(false);
			((FGroup) fo).updateGID();
			((FGroup) fo).removeAllGroupedObject();

		} else if (op.equals(KDAction.ArrangeEnable)) {
			FGroup fg = (FGroup) fo;
			fg.setArrangeEnabled(KDAction.isTrue(ss[0]));

		} else if (op.equals(KDAction.Erase)) {
			// Undoing an erase re-adds a grouped object to the group named by its GID before
			// reviving it.
			if (fo != null) {
				if (fo instanceof FGroup) {
					((FGroup) fo).updateGID();
				}
				if (fo.isGrouped()) {
					((FGroup) this.getFObject(fo.getGID()))
							.addGroupedObject(fo);
				}
				fo.setAlive(true);
			}

		} else if (op.equals(KDAction.Highlight)) {
			if (fo != null) {
				setHighlight(fo, toInt(ss[0]));
			}

		} else if (op.equals(KDAction.Vote)) {
			fo.setVotedByUID(toInt(ss[0]), toInt(ss[1]));

		} else if (op.equals(KDAction.CreateObjects)) {
			// For each type, a base of 10 and a count of 3 marks objects 10, 11 and 12 of that
			// type not alive.
			int baseCFNode = toInt(ss[0]);
			int baseCFGroup = toInt(ss[1]);
			int baseCFLink = toInt(ss[2]);
			int numCFNode = toInt(ss[3]);
			int numCFGroup = toInt(ss[4]);
			int numCFLink = toInt(ss[5]);
			int i;
			for (i = 0; i < numCFNode; i++) {
				this.getFObject(FOT_FNode + (baseCFNode + i)).setAlive(false);
			}
			for (i = 0; i < numCFGroup; i++) {
				this.getFObject(FOT_FGroup + (baseCFGroup + i))
						.setAlive(false);
			}
			for (i = 0; i < numCFLink; i++) {
				this.getFObject(FOT_FLink + (baseCFLink + i)).setAlive(false);
			}

		} else if (op.equals(KDAction.SetBGImage)) {
			// Erase and update restore both image file and scale; resize restores only the scale.
			if (ss[0].equals(KDAction.BGImageErase)
					|| ss[0].equals(KDAction.BGImageUpdate)) {
				setBGImageFile(toInt(ss[1]));
				setBGScale(toInt(ss[2]));
			} else if (ss[0].equals(KDAction.BGImageResize)) {
				setBGScale(toInt(ss[1]));
			}
		}

		repaint();
	}
}
