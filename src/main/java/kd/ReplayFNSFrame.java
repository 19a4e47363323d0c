/*
 * Opens an internal frame that replays a sheet's command history on a ReplayFNSheet built from
 * that sheet. Moving the ReplayPanel slider calls replay, which hands the last and new positions
 * to the sheet so it can step forward or back. Radio buttons and a check box choose how node names
 * are shown on the replay sheet. The frame is placed offset from the source sheet's frame, takes
 * its size, and is added to the client desktop.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import kd.replay.BookMarkListener;
import kd.replay.ReplayPanel;

public class ReplayFNSFrame extends JInternalFrame {
	ReplayPanel rPanel;
	ReplayFNSheet rfns;
	/**
	 * Starts at -1, the state before any command; each replay call steps from here to the new
	 * index.
	 */
	int prevIndex = -1;

	JPanel toolBar = new JPanel();
	JScrollPane jsp = new JScrollPane();

	// [パネル表示設定]
	ButtonGroup bgDispNames = new ButtonGroup();
	RRadioButton rbtDispNone = new RRadioButton(I18N
			.getString("FNSFrame.DispNone"));
	RRadioButton rbtDispOnSheet = new RRadioButton(I18N
			.getString("FNSFrame.DispOnSheet"));
	RRadioButton rbtDispOnToolTip = new RRadioButton(I18N
			.getString("FNSFrame.DispOnToolTip"));
	JCheckBox chbDispOID = new JCheckBox(I18N.getString("FNSFrame.DispOID"));

	public ReplayFNSFrame(FNodeSheet fns) {
		rfns = new ReplayFNSheet(fns);

		setTitle(fns.parent.getTitle() + " "
				+ I18N.getString("ReplayFNSFrame.title"));

		// One position per command plus one; the listener passes value minus one, so a value of 3
		// replays through command index 2.
		rPanel = new ReplayPanel(fns.doneCommands.size() + 1,
				fns.client.areScrollArrowsGrouped());
		rPanel.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				replay(e.getValue() - 1);
			}
		});
		rPanel.addBookMarkListener(new BookMarkListener() {
			public void bookMarkAdded(int position, int id, String caption) {
				bmAdded(position, id, caption);
			}

			public void bookMarkDeleted(int position, int id, String caption) {
				bmDeleted(position, id, caption);
			}
		});

		// [パネル表示設定]
		bgDispNames.add(rbtDispNone);
		bgDispNames.add(rbtDispOnSheet);
		bgDispNames.add(rbtDispOnToolTip);
		// The group keeps at most one name mode selected, starting with none; the OID check box is
		// outside the group and works independently.
		rbtDispNone.setSelected(true);
		chbDispOID.setSelected(false);
		// One listener serves all four controls and dispatches on the event source.
		DispNameActionListener dnal = new DispNameActionListener();
		rbtDispNone.addActionListener(dnal);
		rbtDispOnSheet.addActionListener(dnal);
		rbtDispOnToolTip.addActionListener(dnal);
		chbDispOID.addActionListener(dnal);
		chbDispOID.setFocusPainted(false);

		setFrameIcon(KDUtil.kdIcon);
		setName(rfns.getName());

		JPanel cp = (JPanel) getContentPane();
		jsp.setViewportView(rfns);
		cp.setLayout(new BorderLayout());
		cp.add(jsp, "Center");
		cp.add(toolBar, "North");

		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// In the BorderLayout north slot only the preferred height of 72 counts, matching the
		// replay panel's height; the width is stretched to the frame.
		toolBar.setPreferredSize(new Dimension(16, 72));
		rPanel.setPreferredSize(new Dimension(320, 72));

		toolBar.add(Box.createHorizontalStrut(8));
		toolBar.add(rPanel);
		toolBar.add(Box.createHorizontalStrut(16));

		// [パネル表示設定]
		JPanel pnlDispName = new JPanel(new GridLayout(3, 1));
		pnlDispName.add(rbtDispNone);
		pnlDispName.add(rbtDispOnSheet);
		pnlDispName.add(rbtDispOnToolTip);
		toolBar.add(pnlDispName);

		// Two empty rows push the check box to the third row, level with the last radio button.
		JPanel pnlDispOID = new JPanel(new GridLayout(3, 1));
		pnlDispOID.add(Box.createHorizontalBox());
		pnlDispOID.add(Box.createHorizontalBox());
		pnlDispOID.add(chbDispOID);
		toolBar.add(pnlDispOID);

		// 親フレームから指定量移動して配置する
		FNSFrame fnsf = fns.parent;
		// Shifts by the client's gap on both axes so the replay frame sits just below and right of
		// its source frame.
		int gap = fns.client.fnsGap;
		setLocation(fnsf.getX() + gap, fnsf.getY() + gap);
		setSize(fnsf.getSize());

		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		setResizable(true);
		setVisible(true);

		rfns.client.setCursorOfComponents(this, ClientPanel.CursorDefault);
		rfns.client.desktop.add(this, JLayeredPane.DEFAULT_LAYER);
		toFront();
	}

	private void bmAdded(int position, int id, String caption) {
	}

	private void bmDeleted(int position, int id, String caption) {
	}

	// ラジオボタン
	class RRadioButton extends JRadioButton {
		public RRadioButton(String c) {
			super(c);
			this.setFocusPainted(false);
		}
	}

	// ノード名表示設定変更のアクションリスナ
	class DispNameActionListener implements ActionListener {
		/**
		 * The check box sends DNM_DispOID on every click, checked or unchecked; what that does to
		 * the mode is left to setDispNameMethod, and the repaint below shows the result.
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if (o == null)
				return;
			if (o == rbtDispNone) {
				rfns.setDispNameMethod(ReplayFNSheet.DNM_None);
			} else if (o == rbtDispOnSheet) {
				rfns.setDispNameMethod(ReplayFNSheet.DNM_OnSheet);
			} else if (o == rbtDispOnToolTip) {
				rfns.setDispNameMethod(ReplayFNSheet.DNM_OnToolTip);
			} else if (o == chbDispOID) {
				rfns.setDispNameMethod(ReplayFNSheet.DNM_DispOID);
			}
			rfns.repaint();
		}
	}

	/**
	 * Stepping from -1 to 2 applies commands 0, 1 and 2; a later call with 0 then undoes 2 and 1.
	 * prevIndex is saved only after the sheet has moved.
	 */
	public void replay(int endIndex) {
		rfns.replay(prevIndex, endIndex);
		prevIndex = endIndex;

	}
}
