/*
 * Builds a modal dialog, owned by the client frame, that shows a group tree beside a scrollable
 * list area, with a message label above and OK and Cancel buttons below. The constructor fills the
 * tree from the given group names, selects its root, applies fonts, then sizes and centers the
 * dialog. Buttons, tree clicks, tree selection changes and window closing all route to the public
 * action methods, which here only hide the dialog or do nothing, so behaviour is changed by
 * overriding them.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class KBChooser extends JDialog {
  GroupTree         gTree    = new GroupTree();
  JScrollPane       jspList  = new JScrollPane();
  JButton           btnOK    = new JButton(I18N.getString("OK"));
  JButton           btnCancel= new JButton(I18N.getString("cancel"));
  JPanel            pnlList;
  JLabel            lblMessage = new JLabel();
  JLabel            lblList    = new JLabel();
  Font              fontCaption
                         = KDUtil.getFontForCaption();
  Font              fontItem
                         = KDUtil.getFontForItem();
  Font              fontButton
                         = KDUtil.getFontForButton();
  ClientCore        clientCore;

  String PS = "\t";

  public KBChooser(ClientCore clientCore, String[] groups) {
    super(clientCore.getFrame());
    this.clientCore = clientCore;
    setDefaultCloseOperation(HIDE_ON_CLOSE);

    int margin = 4;
    JPanel cp = (JPanel)getContentPane();
    JPanel pnlGTree    = new JPanel(new BorderLayout(margin, margin));
    FPanel pnlItems    = new FPanel(margin, margin, margin, margin,
                               new BorderLayout(margin, margin));
    FPanel pnlBtns     = new FPanel(margin, margin, margin, margin,
                               new FlowLayout(FlowLayout.RIGHT));
    pnlList       = new JPanel(new BorderLayout(margin, margin));
    
    JLabel lblGTree = new JLabel(I18N.getString("KBChooser.groupName"));
    Dimension  d = new Dimension(96, 32);
    btnOK.setPreferredSize(d);
    btnCancel.setPreferredSize(d);

    pnlGTree.add(lblGTree, BorderLayout.NORTH);
    pnlGTree.add(gTree, BorderLayout.CENTER);
    pnlList.add(lblList, BorderLayout.NORTH);
    pnlList.add(jspList, BorderLayout.CENTER);
    gTree.setPreferredSize(new Dimension(300, 300));
    jspList.setPreferredSize(new Dimension(200, 300));
    pnlItems.add(pnlGTree, BorderLayout.CENTER);
    pnlItems.add(pnlList,  BorderLayout.EAST);
    pnlBtns.add(btnOK);
    pnlBtns.add(btnCancel);

    cp.setLayout(new BorderLayout(margin * 2, margin * 2));
    cp.add(lblMessage, BorderLayout.NORTH);
    cp.add(pnlItems, BorderLayout.CENTER);
    cp.add(pnlBtns, BorderLayout.SOUTH);

    btnOK.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){ actionOK(); }
    });
    btnCancel.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){ actionCancel(); }
    });
    // A mouse click and a selection change both call actionGroupTreeClicked, so one click that
    // also changes the selection reaches it twice.
    gTree.addMouseListener(new MouseAdapter(){ 
      public void mouseClicked(MouseEvent e) {
        actionGroupTreeClicked();
      }
    });
    gTree.addTreeSelectionListener(new TreeSelectionListener(){ 
      public void valueChanged(TreeSelectionEvent e) {
        actionGroupTreeClicked();
      }
    });
    gTree.addGroups(groups);
    gTree.setRootSelected();

    gTree.setFont(fontItem);
    jspList.setFont(fontItem);
    btnOK.setFont(fontButton);
    btnCancel.setFont(fontButton);
    lblGTree.setFont(fontCaption);
    lblList.setFont(fontCaption);
    lblMessage.setFont(fontCaption);

    Color back     = cp.getBackground();
    Color fukidashiColor = Color.white;
    lblMessage.setOpaque(true);
    lblMessage.setBackground(fukidashiColor);
    lblMessage.setHorizontalAlignment(JLabel.CENTER);
    // With the constructor's argument order (inner, top, left, bottom, right) this gives an inner
    // gap of 8, top, left and right margins of 16 and a bottom margin of 8, so the label's insets
    // become 24, 24, 16 and 24.
    lblMessage.setBorder(new FukidashiBorder(8, 16, 16, 8, 16, fukidashiColor));
 
    pack();
    setModal(true);
    KDUtil.center(this);
  }

  public void setTitle(String title) {
    super.setTitle(KDS.SystemName + " - " + title);
  }

  /**
   * Minimal default hooks: the tree hook does nothing, and OK, Cancel and window closing only hide
   * the modal dialog, which returns control to the code that showed it.
   */
  public void actionGroupTreeClicked(){ }
  public void actionOK(){ setVisible(false); }
  public void actionCancel(){ setVisible(false); }

  public void actionWindowClose(){ setVisible(false); }
  protected void processWindowEvent(WindowEvent e){
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      actionWindowClose();
  }

  /**
   * Paints an outlined rounded rectangle in a component's inset area: the outer margins keep the
   * container's colour and the inner margin is the gap between the outline and the content.
   */
  class FukidashiBorder implements Border {
    int iMargin     = 8;
    int lMargin     = 8;
    int rMargin     = 8;
    int tMargin     = 8;
    int bMargin     = 8;
    Color fukidashiColor = Color.white;
    Color containerColor = Color.blue;

    public FukidashiBorder(int im, int tm, int lm, int bm, int rm,
                   Color fukidashiColor){
      this.iMargin = im;
      this.lMargin = lm;
      this.rMargin = rm;
      this.tMargin = tm;
      this.bMargin = bm;
      this.fukidashiColor = fukidashiColor;
    }

    public void paintBorder(Component c, Graphics g,
              int x, int y, int w, int h) {
      // The corners outside the rounded shape take the parent's current background, so the
      // component must be inside a container when painted.
      containerColor = c.getParent().getBackground();
      int tm = tMargin + iMargin;
      int bm = bMargin + iMargin;
      int lm = lMargin + iMargin;
      int rm = rMargin + iMargin;
      // The four clips cover only the inset strips and leave the content area to the component;
      // for a 200 by 60 label with the dialog's margins they are rows 0 to 24 and 44 to 60, then
      // columns 0 to 24 and 176 to 200.
      int sh = h - tm - bm;
      paintFukidashi(g, new Rectangle(x,   y, w, tm),  x, y, w, h);
      paintFukidashi(g, new Rectangle(x, h-bm, w, bm), x, y, w, h);
      paintFukidashi(g, new Rectangle(x, tm, lm, sh),  x, y, w, h);
      paintFukidashi(g, new Rectangle(w - rm, tm, rm, sh), x, y, w, h);
    }

    public void paintFukidashi(Graphics og, Rectangle clip, int x, int y,
                   int w, int h){
      // Works on a copy of the Graphics, so the clip and colours set here do not leak to the
      // caller, and disposes it afterwards.
      Graphics g = og.create();
      g.setClip(clip);
      g.setColor(containerColor);
      g.fillRect(x, y, w, h);
      int fx = 1;
      int fy = 1;
      // The same full rounded rectangle is drawn for every strip and the clip keeps only its part;
      // for a 200 by 60 label it starts at (16, 16), is 167 by 35 and has an arc of 16.
      int fw = w - lMargin - rMargin - 1;
      int fh = h - tMargin - bMargin - 1;
      int fm = iMargin * 2;
      g.setColor(fukidashiColor);
      g.fillRoundRect(lMargin, tMargin, fw, fh, fm, fm);
      g.setColor(Color.black);
      g.drawRoundRect(lMargin, tMargin, fw, fh, fm, fm);
      g.dispose();
    }

    public Insets getBorderInsets(Component c) {
      return new Insets(tMargin + iMargin, lMargin + iMargin,     // top, left
                  bMargin + iMargin, rMargin + iMargin);  // bottom, right
    }

    public  boolean isBorderOpaque() {
      return false;
    }
  }
}
