/*
 * Shows one FNodeSheet inside an internal desktop frame. The sheet sits in a scroll pane below a
 * toolbar, and a right-click menu on that toolbar offers further options; toolbar presses and menu
 * choices become calls on the sheet. When the user scrolls, the new view origin (sheetX0, sheetY0)
 * is reported to the ClientPanel. dragSheet moves the bars from outside without sending that
 * position back. Dragging from the palette draws a preview rectangle, and releasing over the
 * scroll pane creates a node. After its children are painted, the frame also draws every cursor
 * registered through addMouseInfo as a five-step fading trail.
 */
package kd;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileFilter;

import kd.balloonhelp.BHButton;
import kd.balloonhelp.BHRadioButton;

public class FNSFrame extends JInternalFrame{

  ClientPanel client;
  JLayeredPane pane;

  FNodeSheet sheet;
  JScrollPane jsp = new JScrollPane();
  JScrollBar jsbv,jsbh; // JScrollBar for vertical/horizontal

  JPanel toolBar = new JPanel();

  // 各ボタン
  JButton btnGroup = new ToolButton("image/btnGroup.gif",I18N.getString("FNSFrame.grouping"));
  JButton btnUngroup = new ToolButton("image/btnGroupOff.gif",I18N.getString("FNSFrame.ungrouping"));
  JButton btnRemove = new ToolButton("image/btnDelete.gif",I18N.getString("FNSFrame.remove"));
  JButton btnImageFromLocal = new ToolButton("image/btnFromLocal.gif",I18N.getString("FNSFrame.imageFromLocal"));
  JButton btnImageFromServer = new ToolButton("image/btnFromServer.gif",I18N.getString("FNSFrame.imageFromServer"));

  JButton btnCopy = new ToolButton("image/btnCopy.gif",I18N.getString("copy"));
  JButton btnPaste = new ToolButton("image/btnPaste.gif",I18N.getString("paste"));
  JButton btnReplay = new ToolButton("image/btnReplay.gif",I18N.getString("FNSFrame.replay"));

  RadioButton rbtLWordVisible = new RadioButton("");
  RadioButton rbtWorkMode = new RadioButton("");

  /**
   * rbtWorkMode's plain icon is icoWMLink and its selected icon is icoWMEdit. Selected means link
   * mode (see setWorkMode), and setWorkModeButtonToolTip swaps the pressed and rollover icons to
   * match the state.
   */
  Icon icoWMLink,icoWMEdit;
  Icon icoLWVVisible,icoLWVInvisible,icoLWVDisenabled;

  ColorPanel palet;

  /**
   * Each background-scale radio item is named with this prefix plus its percentage, as in
   * bgiScale150. PopupActionListener and PopupTriggerListener parse the number back from the
   * suffix, so any new scale item must keep this form.
   */
  String bgScaleValueHeader = "bgiScale"; // Popupmenu(背景イメージの拡大率)のnameに使う
  ButtonGroup bgScaleValues = new ButtonGroup(),
              bgDispNames = new ButtonGroup();

  /**
   * Indexed by FNodeSheet.DNM_None, DNM_OnSheet and DNM_OnToolTip. These items carry the empty
   * name, so PopupActionListener identifies them by reference against this array, not by name.
   */
  JRadioButtonMenuItem [] rmiDispNameMethod = new JRadioButtonMenuItem[3];

  // リンク幅調節
  Volume vlmLinkWidth = new Volume(FNodeSheet.ArrowWidthMax,FNodeSheet.ArrowWidthMin,2);

  // PopupMenu
  JMenu mnuBGImage,mnuDispNames;

  // MouseTrailの関連
  Hashtable mouseInfos = new Hashtable();
  /**
   * Copied from the client at the end of the constructor. When false, paint draws no registered
   * cursors at all.
   */
  boolean otherMouseCursorVisible = true;
  /**
   * The seven vertices of the cursor outline, in pixels relative to the cursor point. For each
   * trail step it is filled white and outlined black, and the user's name is drawn 24 pixels below
   * that point.
   */
  private int[] polX = {0,12, 8,16,12, 4, 0};
  private int[] polY = {0, 0, 4,12,16, 8, 12};
  private Font mcFont = KDUtil.getFontForMouseCursor();

  /**
   * Used both as the opacity of each trail step and as the fraction of the way from the previous
   * to the current position. mouseTrailTimes indexes this array, so it must not exceed its length
   * of five.
   */
  private float[] alpha = {0.2f,0.4f,0.6f,0.8f,1.0f};
  int mouseTrailTimes = 5;

  /**
   * Preview of the node being dragged from the palette, in sheet coordinates. It is non-null only
   * between a palette press and a release that reaches the JLabel or ToolButton branch, and paint
   * draws it only while non-null.
   */
  Rectangle dragRect = null;

  // initial size on Desktop
  int defaultX=0,
      defaultY=0,
      defaultWidth = 780,
      defaultHeight = 640,
      gap = 20;

  /**
   * Both values are set by the scroll listeners and by dragSheet. paint subtracts them to map
   * sheet coordinates onto the visible viewport.
   */
  int sheetX0 = 0, // SheetPointのX成分(ビューポートの左上点)
      sheetY0 = 0; // SheetPointのY成分(ビューポートの左上点)

  static int count = 0;

  /**
   * True only inside dragSheet, so that the adjustment events it causes are not reported to the
   * client as user scrolling.
   */
  private boolean isJsbUnderControl = false;

  /**
   * sx and sy hold the sheet origin's offset in this frame's coordinates, filled in by validate
   * while either is not positive. The other fields are scratch state shared by paint and
   * paintMouseCursor.
   */
  private int dx,dy,zx,zy,bx,by,sx = -1,sy = -1,ii;
  private MouseInfo mmi;
  /**
   * paintMouseCursor reads the cursor to draw from mmi instead of a parameter, so paint must set
   * mmi before each call.
   */
  private Enumeration men;

  /**
   * Wires everything to the given sheet and ends by making the frame visible at 780 by 640. The
   * client and sheet must be ready, because their settings (LWord visibility, JPEG, teacher mode,
   * cursor visibility) are read while the menu is built.
   */
  public FNSFrame(ClientPanel client, JLayeredPane pane, FNodeSheet sheet){

    this.client = client;
    this.pane = pane;
    this.sheet = sheet;

    sheet.setParent(this);

    this.setTitle(sheet.getName() + " [" + sheet.SID + "]");
    this.setFrameIcon(KDUtil.kdIcon);
    this.setName(sheet.getName());

    JPanel cp = (JPanel)getContentPane();

    jsp.setViewportView(sheet);
    jsbv = jsp.getVerticalScrollBar();
    jsbh = jsp.getHorizontalScrollBar();
    // On both bars, one arrow step scrolls 20 pixels and one track click scrolls 200.
    jsbv.setBlockIncrement(200);
    jsbv.setUnitIncrement(20);
    jsbh.setBlockIncrement(200);
    jsbh.setUnitIncrement(20);

    cp.setLayout(new BorderLayout());
    cp.add(jsp,BorderLayout.CENTER);
    cp.add(toolBar,BorderLayout.NORTH);

    icoWMEdit = KDUtil.createIcon("image/btnLink.gif");
    icoWMLink = KDUtil.createIcon("image/btnEdit.gif");
    rbtWorkMode.setIcon(icoWMLink);
    rbtWorkMode.setSelectedIcon(icoWMEdit);

    icoLWVVisible = KDUtil.createIcon("image/btnLWVisible.gif");
    icoLWVInvisible = KDUtil.createIcon("image/btnLWInvisible.gif");
    icoLWVDisenabled = KDUtil.createIcon("image/btnLWIDisenabled.gif");
    rbtLWordVisible.setIcon(icoLWVInvisible);
    rbtLWordVisible.setSelectedIcon(icoLWVVisible);
    rbtLWordVisible.setDisabledIcon(icoLWVDisenabled);
    rbtLWordVisible.setDisabledSelectedIcon(icoLWVDisenabled);
    // Stays disabled, together with vlmLinkWidth, until setLWordVisibleState enables them.
    rbtLWordVisible.setEnabled(false);
    rbtLWordVisible.setToolTipText(I18N.getString("FNSFrame.enableLWordVisible"));   

    vlmLinkWidth.setEnabled(false);

    // Sets only the button state, icons and tooltip; the sheet's work mode is not changed here.
    // The action listener that forwards to the sheet is attached later, so this call reaches no
    // sheet.
    setWorkMode_Link(false);
    
    palet = new ColorPanel();
    palet.setPreferredSize(new Dimension(160,31));

    toolBar.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    toolBar.setPreferredSize(new Dimension(16,32));

    toolBar.add(Box.createHorizontalStrut(12));
    toolBar.add(rbtWorkMode);
    toolBar.add(Box.createHorizontalStrut(12));
    toolBar.add(rbtLWordVisible);
    toolBar.add(Box.createHorizontalStrut(12));
    vlmLinkWidth.setPreferredSize(new Dimension(20,28));
    toolBar.add(vlmLinkWidth);
    toolBar.add(Box.createHorizontalStrut(12));
    toolBar.add(palet);
    toolBar.add(Box.createHorizontalStrut(12));
    toolBar.add(btnImageFromLocal);
    toolBar.add(Box.createHorizontalStrut(6));
    toolBar.add(btnImageFromServer);
    toolBar.add(Box.createHorizontalStrut(12));
    toolBar.add(btnGroup);
    toolBar.add(Box.createHorizontalStrut(4));
    toolBar.add(btnUngroup);
    toolBar.add(Box.createHorizontalStrut(12));
    toolBar.add(btnCopy);
    toolBar.add(Box.createHorizontalStrut(6));
    toolBar.add(btnPaste);
    toolBar.add(Box.createHorizontalStrut(12));
    toolBar.add(btnRemove);
    toolBar.add(Box.createHorizontalStrut(12));
    toolBar.add(btnReplay);

    // PopupMenu
    JPopupMenu popup = new JPopupMenu();
    // One listener serves every menu item and dispatches on each item's name or identity.
    PopupActionListener pal = new PopupActionListener();

    // Popup:Menu:BGImage
    mnuBGImage = new JMenu(I18N.getString("FNSFrame.bgImage"));
    addRadioButtonMenuItem(mnuBGImage,bgScaleValues,pal,bgScaleValueHeader+"50","50%");
    addRadioButtonMenuItem(mnuBGImage,bgScaleValues,pal,bgScaleValueHeader+"75","75%");
    addRadioButtonMenuItem(mnuBGImage,bgScaleValues,pal,bgScaleValueHeader+"100","100%");
    addRadioButtonMenuItem(mnuBGImage,bgScaleValues,pal,bgScaleValueHeader+"125","125%");
    addRadioButtonMenuItem(mnuBGImage,bgScaleValues,pal,bgScaleValueHeader+"150","150%");
    addRadioButtonMenuItem(mnuBGImage,bgScaleValues,pal,bgScaleValueHeader+"200","200%");
    addRadioButtonMenuItem(mnuBGImage,bgScaleValues,pal,bgScaleValueHeader+"300","300%");
    addRadioButtonMenuItem(mnuBGImage,bgScaleValues,pal,bgScaleValueHeader+"400","400%");
    mnuBGImage.addSeparator();
    addMenuItem(mnuBGImage,pal,"bgiErase",I18N.getString("FNSFrame.removeBgImage"));
    popup.add(mnuBGImage);

    // The grid items use the four-argument overload with state true, so they start checked. The
    // sheet is told only when an item is toggled.
    popup.addSeparator();

    // Popup:Menu:グリッドを表示
    addCheckBoxMenuItem(popup,pal,"showGrid",I18N.getString("FNSFrame.showGrid"));
    // Popup:Menu:グリッドに吸着
    addCheckBoxMenuItem(popup,pal,"adjustGrid",I18N.getString("FNSFrame.adjustToGrid"));

    popup.addSeparator();

    // Popup:Menu:LinkのLabelを表示
    addCheckBoxMenuItem(popup,pal,"initLWordVisible",I18N.getString("FNSFrame.showLWord"),client.isInitLWordVisible());
    // Gives the sheet the same initial label visibility that the checkbox above starts with.
    sheet.setInitLWordVisible(client.isInitLWordVisible());

    popup.addSeparator();

    addCheckBoxMenuItem(popup,pal,"doResizeInputBox",I18N.getString("FNSFrame.autoResize"));

    if (client.isCreateJpegEnabled()){
      popup.addSeparator();
      addMenuItem(popup,pal,"jpeg",I18N.getString("FNSFrame.saveSheetAsJpeg"));
    }

    popup.addSeparator();

    // Popup:Menu:AuthorNameの表示方法
    mnuDispNames = new JMenu(I18N.getString("FNSFrame.showAuthor"));    
    // Each item is stored in rmiDispNameMethod at its mode index as it is added, so the listener
    // can match it by reference.
    addRadioButtonMenuItem(mnuDispNames,bgDispNames,pal,
      rmiDispNameMethod[FNodeSheet.DNM_None] = new JRadioButtonMenuItem(I18N.getString("FNSFrame.DispNone")));
    addRadioButtonMenuItem(mnuDispNames,bgDispNames,pal,
      rmiDispNameMethod[FNodeSheet.DNM_OnSheet] = new JRadioButtonMenuItem(I18N.getString("FNSFrame.DispOnSheet")));
    addRadioButtonMenuItem(mnuDispNames,bgDispNames,pal,
      rmiDispNameMethod[FNodeSheet.DNM_OnToolTip] = new JRadioButtonMenuItem(I18N.getString("FNSFrame.DispOnToolTip")));

    JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(I18N.getString("FNSFrame.DispOID"));
    cbmi.setName("dispOID");
    cbmi.addActionListener(pal);
    mnuDispNames.add(cbmi);
    
    popup.add(mnuDispNames);
    // Marks "none" as the starting display method. Selecting it programmatically fires no action,
    // so the sheet is not told.
    rmiDispNameMethod[FNodeSheet.DNM_None].setSelected(true);
    
    // The unlock item and the image-size item appear only in teacher mode.
    if (client.isTeacherMode()){
      // Popup:Menu:Unlock
      popup.addSeparator();
      addMenuItem(popup,pal,"unlock",I18N.getString("FNSFrame.unlock"));
    }

    if (client.isTeacherMode()){
      popup.addSeparator();
      addCheckBoxMenuItem(popup,pal,"unlimitImgsize",I18N.getString("FNSFrame.limitImageSize"));    
    }
    
    popup.addSeparator();

    addMenuItem(popup,pal,"about",I18N.getString("FNSFrame.about"));
    
    // The popup opens only for clicks on the toolbar, not on the sheet itself.
    toolBar.addMouseListener(new PopupTriggerListener(popup));

    // 水平方向スクロールバーのイベント
    jsbh.addAdjustmentListener(
      new AdjustmentListener(){
        // A horizontal move keeps the current Y origin and reports the new X; the vertical
        // listener below does the reverse.
        public void adjustmentValueChanged(AdjustmentEvent e){
          if (!isJsbUnderControl){
            setSheetPoint(e.getValue(),sheetY0);
          }
        }
      }
    );
    
    // 垂直方向スクロールバーのイベント
    jsbv.addAdjustmentListener(
      new AdjustmentListener(){
        public void adjustmentValueChanged(AdjustmentEvent e){
          if (!isJsbUnderControl){
            setSheetPoint(sheetX0,e.getValue());
          }
        }
      }
    );

    // Reports the viewport size, not the frame size, each time the scroll pane is resized.
    jsp.addComponentListener(
      new ComponentAdapter(){
        public void componentResized(ComponentEvent e){
          setSheetSize();
        }
      }
    );

    rbtWorkMode.addActionListener(
      new ActionListener(){
        public void actionPerformed(ActionEvent e){
          setWorkMode(rbtWorkMode.isSelected());
        }
      }
    );
    
    rbtLWordVisible.addActionListener(
      new ActionListener(){
        public void actionPerformed(ActionEvent e){
          FNodeSheet fns = sheet;
          // Nothing happens unless a link is selected. The toggle is sent for that link's label by
          // its OID.
          if (fns.selectedFLink != null){
            fns.setLWordVisible(fns.selectedFLink.lWord.getOID(),rbtLWordVisible.isSelected());
          }
        }
      }
    );

    addInternalFrameListener(    
      new InternalFrameAdapter(){
        public void internalFrameActivated(InternalFrameEvent e){
          // Activating the frame makes its sheet the client's selected one, and closing the frame
          // has the client drop the sheet and its thumbnail.
          client.setSelectedSID(sheet.SID);
        }
        public void internalFrameClosed(InternalFrameEvent e){
          client.removeSheetAndTNail(sheet.SID);
        }
      }
    );

    vlmLinkWidth.addActionListener(
      new ActionListener(){
        public void actionPerformed(ActionEvent ae){
          FNodeSheet fns = sheet;
          fns.setLinkWidth(
            fns.selectedFLink.getOID(),((Volume)ae.getSource()).getValue()
          );
        }
      }
    );

    // Every component in the content pane reports pointer moves to the sheet in sheet coordinates.
    // The palette also gets the drag-to-create listener.
    MousePositionOnFNS mpofns = new MousePositionOnFNS();
    addMousePositionOnFNS(getContentPane(),mpofns);
    CreateNodeOnFNS cnofns = new CreateNodeOnFNS();
    palet.addMouseListener(cnofns);
    palet.addMouseMotionListener(cnofns);

    otherMouseCursorVisible = client.isOtherMouseCursorVisible();
    
    count++;
    setSize(defaultWidth,defaultHeight);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    setResizable(true);


    setVisible(true);
  }

  // -> ClientBase : setSheetPoint()
    private void setSheetPoint(int x,int y){
    // Records the new view origin and forwards it to the client with this sheet's SID. It is
    // called only for user scrolling, never from dragSheet.
    sheetX0 = x;
    sheetY0 = y;
    client.setSheetPoint(sheet.SID,sheetX0,sheetY0);
  }

  public void setSheetSize(){
    // Uses the viewport's size, which is the visible part of the sheet, not the size of the whole
    // sheet.
    Dimension s = jsp.getViewport().getSize();
    client.setSheetSize(sheet.SID,s.width,s.height);
  }

  // スクロールバーを動かす間はsetSheetPointを呼ばない
  public void dragSheet(int x,int y){
    // The flag stays set while both setValue calls run. Otherwise each resulting adjustment event
    // would call setSheetPoint, and a position received from the client would be reported back to
    // it. Here the origin fields are updated directly instead.
    isJsbUnderControl = true;
    sheetX0 = x;
    sheetY0 = y;
    jsbh.setValue(x);
    jsbv.setValue(y);
    isJsbUnderControl = false;
  }

  // rbtWorkMode : actionPerformed()
  public void setWorkMode(boolean selected){
    // Selected maps to WM_Link and unselected to WM_Edit. Unlike setWorkMode_Link, this method
    // changes the sheet.
    if (selected){
      sheet.setWorkMode(FNodeSheet.WM_Link);
    } else {
      sheet.setWorkMode(FNodeSheet.WM_Edit);
    }
    setWorkModeButtonToolTip(selected);
  }

  public void setWorkMode_Link(boolean selected){
    // Updates only the button, for example when the mode is changed from the sheet's side. It does
    // not call back into the sheet.
    rbtWorkMode.setSelected(selected);
    setWorkModeButtonToolTip(selected);
  }

  // setWorkMode(),setWorkMode_Link()
  public void setWorkModeButtonToolTip(boolean selected){
    // When selected, the pressed icon is the link icon and rollover shows the edit icon; when
    // unselected, the pairing is reversed. The tooltip names the current mode.
    if (selected){
      rbtWorkMode.setPressedIcon(icoWMLink);
      rbtWorkMode.setRolloverIcon(icoWMEdit);
      rbtWorkMode.setRolloverSelectedIcon(icoWMEdit);
      rbtWorkMode.setToolTipText(I18N.getString("FNSFrame.Link"));
    } else {
      rbtWorkMode.setPressedIcon(icoWMEdit);
      rbtWorkMode.setRolloverIcon(icoWMLink);
      rbtWorkMode.setRolloverSelectedIcon(icoWMLink);
      rbtWorkMode.setToolTipText(I18N.getString("FNSFrame.Edit"));
    }
  }

  public void setLWordVisibleState(boolean rbtEnabled,FNodeSheet.FLink fl){
    // fl is read only when rbtEnabled is true, so it may be null when disabling. Enabling copies
    // the link's label visibility and arrow width into the controls.
    rbtLWordVisible.setEnabled(rbtEnabled);
    vlmLinkWidth.setEnabled(rbtEnabled);
    if (rbtEnabled){
      rbtLWordVisible.setSelected(fl.lWord.isVisible());
      vlmLinkWidth.setValue(fl.getArrowWidth());
    }
  }

  /**
   * Returns the scroll position, which is the sheet point at the viewport's top-left corner.
   * Dropped images are placed there.
   */
  public Point getViewScrollBarValue(){
    return new Point(jsbh.getValue(),jsbv.getValue());
  }

  class RadioButton extends BHRadioButton{
    public RadioButton(String t){
      super(t);
    }
  }

  // toolBar : JButton
  class ToolButton extends BHButton{
    /**
     * Each toolbar button sends its presses to buttonAction, which identifies it by reference.
     */
    public ToolButton(String image,String toolTipText){
      super(image,toolTipText);
      this.addActionListener(
        new ActionListener(){
          public void actionPerformed(ActionEvent e){
            buttonAction(e);
          }
        }
      );
    }
  }

  // toolBar : JButton : actionPerformed()
  void buttonAction(ActionEvent e){
    // The source is compared against each button field in turn; a press matches at most one
    // branch.
    JButton b = (JButton)e.getSource();
    FNodeSheet fns = sheet;
    if (b == btnGroup){
      fns.createGroup();
    }
    if (b == btnUngroup){
      fns.eraseGroup();
    }
    if (b == btnRemove){
      fns.erase();
    }
    if (b == btnImageFromLocal){
      // The client is repainted after the dialog is shown. An empty file name means no file was
      // chosen and nothing is dropped; the dialog is disposed in either case.
      ImageFileDialog ifd = new ImageFileDialog(false);
      ifd.setVisible(true);
      client.repaint();
      String fileName = ifd.getSelectedFileName();
      if (!fileName.equals("")){
        fns.dropImageFile(ifd.getSelectedFileName(),getViewScrollBarValue());
      }
      ifd.dispose();
    }
    // サーバからイメージを持ってくる
    if (b == btnImageFromServer){
        // Returns early when the viewer is cancelled or reports IID -1. Otherwise the image
        // becomes the background, or a node placed at the current scroll position.
        PVIViewer pvivr = new PVIViewer(client,PVIViewer.PV_SelectAndCreate,"");
        pvivr.setVisible(true);
        int IID = pvivr.getSelectedIID();
        if (pvivr.isCanceled() || IID == -1){
          return;
        }
        if (pvivr.isForBGImage()){
          sheet.setBGImage(IID);
        } else {
          sheet.createImageNode(jsbh.getValue(),jsbv.getValue(),IID);
        }
    }
    if (b == btnCopy){
      fns.copyFObjects();
    }
    if (b == btnPaste){
      fns.pasteFObjects();
    }
    if (b == btnReplay){
      // Each press opens a new replay frame on this sheet.
      new ReplayFNSFrame(sheet);
    }
  }

  /**
   * Tells the sheet whether the local pointer is inside the frame, so it knows whether to show its
   * own cursor.
   */
  public void setMouseEntered(boolean e){
    sheet.setShowMyMouseCursor(e);
  }

  // Menuの整備
  ////////////////////////////////////////////////////////////////////
  private JMenuItem addMenuItem(JComponent p,PopupActionListener pal,String name,String caption){
    // Returns the created item so callers can keep a reference to it.
    JMenuItem mi = new JMenuItem(caption);
    addMenuItem(p,pal,name,mi);
    return mi;
  }
  
  private void addCheckBoxMenuItem(JComponent p,PopupActionListener pal,String name,String caption){
    // Without an explicit state, a check box item starts checked.
    addCheckBoxMenuItem(p,pal,name,caption,true);
  }
  private void addCheckBoxMenuItem(JComponent p,PopupActionListener pal,String name,String caption,boolean state){
    JCheckBoxMenuItem mi = new JCheckBoxMenuItem(caption);
    mi.setState(state);
    addMenuItem(p,pal,name,mi);
  }

  private void addRadioButtonMenuItem(JComponent p,ButtonGroup bg,PopupActionListener pal,String name,String caption){
    JRadioButtonMenuItem mi = new JRadioButtonMenuItem(caption);
    bg.add(mi);
    addMenuItem(p,pal,name,mi);
  }
  /**
   * The item's name becomes the empty string. Such items must be identified by reference, as
   * rmiDispNameMethod items are.
   */
  private void addRadioButtonMenuItem(JComponent p,ButtonGroup bg,PopupActionListener pal,JRadioButtonMenuItem mi){
    bg.add(mi);
    addMenuItem(p,pal,"",mi);
  }

  private void addMenuItem(JComponent p,PopupActionListener pal,String name,JMenuItem mi){
    // The name set here is the key PopupActionListener dispatches on.
    mi.setName(name);
    mi.addActionListener(pal);
    p.add(mi);
  }

  /**
   * Computes the sheet origin in frame coordinates once, after layout. Before layout the
   * conversion can give non-positive values, so it is retried on each validate until both are
   * positive.
   */
  public void validate(){
    super.validate();
    if (sx <= 0 || sy <= 0){
      Point p = SwingUtilities.convertPoint(sheet,new Point(0,0),this);
      sx = p.x;
      sy = p.y;
    }
  }

  /**
   * Children are painted first so the preview rectangle and the cursors overlay the sheet.
   */
  public void paint(Graphics g){
    super.paint(g);

    if (dragRect != null){
      g.setColor(FNodeSheet.colorShadow);
      ((Graphics2D)g).setStroke(FNodeSheet.bs2);
      // Converts sheet coordinates to frame coordinates: add the sheet offset, subtract the scroll
      // origin. For example, x 500 with sx 10 and sheetX0 300 is drawn at 210.
      g.drawRect(dragRect.x + sx - sheetX0,dragRect.y + sy - sheetY0,dragRect.width,dragRect.height);
      ((Graphics2D)g).setStroke(FNodeSheet.bs1);
    }

      if (otherMouseCursorVisible){
        g.setFont(mcFont);
        for (men = mouseInfos.elements(); men.hasMoreElements();){
          mmi = (MouseInfo)men.nextElement();
          if (mmi.visible){
            // A negative y draws relative to the frame origin with no scroll offset. Cursors with
            // y below sheetY0 but not negative are not drawn.
            if (mmi.y < 0){
              paintMouseCursor(g,0,0);
            } else if (mmi.y >= sheetY0){
              paintMouseCursor(g,sheetX0,sheetY0);
            }
          }
        }
      }
  }

  /**
   * Draws five copies of the cursor along the line from the previous to the current position, each
   * more opaque than the last. The composite is left at the last step's opacity of 1.0.
   */
  private void paintMouseCursor(Graphics g,int x0,int y0){
    dx = mmi.x - mmi.prevX; dy = mmi.y - mmi.prevY;
    bx = mmi.prevX + sx - x0; by = mmi.prevY + sy - y0;
    // For example, previous (100,100) and current (200,200) with sx = sy = 0 and origin (0,0) give
    // steps at 120, 140, 160, 180 and 200, drawn at opacity 0.2 through 1.0.
    for (ii = 0;ii < mouseTrailTimes;ii++){
      zx = bx + (int)(dx * alpha[ii]); zy = by + (int)(dy * alpha[ii]);
      ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha[ii]));
      g.translate(zx,zy);
      g.setColor(Color.white);
      g.fillPolygon(polX,polY,7);
      g.setColor(Color.black);
      g.drawPolygon(polX,polY,7);
      g.setColor(Color.darkGray);
      g.drawString(mmi.name,0,24);
      g.translate(-zx,-zy);
    }
  }

  /**
   * Updates from unknown UIDs are ignored. A repaint is requested only if the position or
   * visibility actually changed.
   */
  public void setMouseInfo(String UID,int mx,int my,boolean visible){
    MouseInfo mi = (MouseInfo)mouseInfos.get(UID);
    if (mi != null){
      mi.setInfo(mx,my,visible);
      if (mi.prevX != mi.x || mi.prevY != mi.y || mi.prevVisible != mi.visible){
        repaint();
      }
    }
  }

  /**
   * The UID string is the map key and must parse as an int, otherwise a NumberFormatException is
   * thrown. Adding an existing UID replaces its entry.
   */
  public void addMouseInfo(String UID,String name){
    MouseInfo mi = new MouseInfo();
    mi.name = name;
    mi.UID = Integer.parseInt(UID);
    mouseInfos.put(UID,mi);
  }

  /**
   * Removing an unknown UID does nothing.
   */
  public void removeMouseInfo(String UID){
    mouseInfos.remove(UID);
  }

////////////////////////////////////////////////////////////////////

  class CreateNodeOnFNS extends MouseAdapter
                         implements MouseMotionListener{

    /**
     * Centres the preview on the pointer and raises it 8 pixels, then snaps each coordinate
     * through adjustGrid. For example, pointer (300,200) with an 80 by 40 size gives (260,172)
     * before snapping.
     */
    private void setDragOnFNSF(MouseEvent e){
      Point onFNS = getPointOnFNS(e);
      dragRect.setLocation(
        sheet.adjustGrid(onFNS.x - dragRect.width / 2),
        sheet.adjustGrid(onFNS.y - dragRect.height / 2 - 8)
      );
    }

    public void mouseMoved(MouseEvent e){
    }

    public void mouseDragged(MouseEvent e){
      setDragOnFNSF(e);
    }

    public void mousePressed(MouseEvent e){
      // A new preview of the sheet's default object size starts at each press on the palette.
      dragRect = new Rectangle(new Point(),sheet.getDefaultFObjectSize());
      setDragOnFNSF(e);
    }
  
    /**
     * Only releases whose source is a JLabel or a ToolButton take effect. A JLabel supplies the
     * palette colour and a ToolButton supplies the default node background. Releasing inside the
     * label recolours the selection; otherwise a node is created only if the release point lies
     * over the scroll pane.
     */
    public void mouseReleased(MouseEvent e){
      JComponent jc = (JComponent) e.getSource();
      if (jc instanceof JLabel || jc instanceof ToolButton){
        Color col = jc instanceof JLabel ? palet.getColor(): FNodeSheet.colorNodeBack;
        if (jc instanceof JLabel && ((JLabel)jc).contains(e.getPoint())){
          // 選択したFOBJECTの色を変更
          sheet.setColor(col);
        } else {
          // SheetScrollPane上にFNODEを作成 : FNODEが出来る条件：ドラッグ時にマウスポインタがFNSF上にあること
          Point onJsp = SwingUtilities.convertPoint((Component)e.getSource(),e.getPoint(),jsp);
          if (jsp.contains(onJsp)){
            sheet.createNode(dragRect.x,dragRect.y,dragRect.width,dragRect.height,col.getRGB());
          }
        }
        dragRect = null;
      }
    }
  }

  // 引数Eの座標をFNS上の座標に変更し、返す
  private Point getPointOnFNS(MouseEvent e){
    // Inside the scroll pane, the point is converted to sheet coordinates, which include the
    // scroll offset. Outside it, the point is returned in scroll-pane coordinates instead.
    Point onJsp = SwingUtilities.convertPoint((Component)e.getSource(),e.getPoint(),jsp);
    if (jsp.contains(onJsp)){
      // FNS上のPOINTに変換
      return SwingUtilities.convertPoint((Component)e.getSource(),e.getPoint(),sheet);
    }
    return onJsp;
  }

  /* FNSFrame内のすべての要素をMousePosiotionOnFNSに登録する
   */
  public void addMousePositionOnFNS(Container c,MousePositionOnFNS m){
    // Registers the listener on c and all its descendants. A FNodeSheet still gets it from its
    // parent's loop, but recursion stops there, so components inside the sheet are not registered.
    if (!(c instanceof FNodeSheet)){
      c.addMouseMotionListener(m);
      Component [] cs = c.getComponents();
      for (int i = 0;i < cs.length;i++){
        cs[i].addMouseMotionListener(m);
        if (cs[i] instanceof Container){
          addMousePositionOnFNS((Container)cs[i],m);
        }
      }
    }
  }

  /**
   * Drags and plain moves are both forwarded, so the sheet sees the pointer in either case.
   */
  class MousePositionOnFNS extends MouseMotionAdapter{
    public void mouseMoved(MouseEvent e){
      setMousePosition(e);
    }
    public void mouseDragged(MouseEvent e){
      setMousePosition(e);
    }
    private void setMousePosition(MouseEvent e){
      sheet.setMousePosition(getPointOnFNS(e));
    }
  }

  /**
   * Starts invisible, at (200,200) with previous point (100,100), so the first trail drawn before
   * any update goes between those points.
   */
  class MouseInfo{
    public int prevX = 100;
    public int prevY = 100;
    public int x = 200;
    public int y = 200;
    public int UID = -1;
    public boolean visible = false;
    public boolean prevVisible = false;
    public String name = "";
    public Color color = Color.black;
    /**
     * Shifts the current values into the previous ones before storing the new ones. setMouseInfo
     * and the trail drawing both rely on this pair.
     */
    public void setInfo(int mx,int my,boolean v){
      prevX = x;
      prevY = y;
      x = mx;
      y = my;
      prevVisible = visible;
      visible = v;
    }
  }

  // JPopupMenu から Eventを受け取る
  class PopupActionListener implements ActionListener{
    /**
     * Check box and radio items are also JMenuItems, so they reach the last block too; their names
     * simply match none of its cases.
     */
    public void actionPerformed(ActionEvent e){
      Object o = e.getSource();
      if (o == null){
        return;
      }
      // Every item added by this frame has a name, and the display-name radios have the empty
      // name, so the string comparisons below are safe from null.
      String name = ((JMenuItem)o).getName();
      if (o instanceof JCheckBoxMenuItem){
        JCheckBoxMenuItem cbmi = (JCheckBoxMenuItem)o;
        if (name.equals("showGrid")){
          sheet.setShowGrid(cbmi.getState());
        }
        if (name.equals("adjustGrid")){
          sheet.setAdjustGrid(cbmi.getState());
        }
        if (name.equals("doResizeInputBox")){
          sheet.setDoResizeInputBox(cbmi.getState());
        }
        // Checked restores the default image file size limit; unchecked passes 2400 and 1800 to
        // ClientCore.
        if (name.equals("unlimitImgsize")){
          if (cbmi.getState()){
            ClientCore.setImageFileMaxSizeDefault();
          } else {
            ClientCore.setImageFileMaxSize(2400,1800);
          }
        }
        if (name.equals("dispOID")){
          sheet.setDispNameMethod(FNodeSheet.DNM_DispOID);
        }
        if (name.equals("initLWordVisible")){
          sheet.setInitLWordVisible(cbmi.getState());
        }
      }
      if (o instanceof JRadioButtonMenuItem){
        // The scale is parsed from the name suffix: bgiScale75 gives 75.
        if (name.startsWith(bgScaleValueHeader)){
          int scale = Integer.parseInt(name.substring(bgScaleValueHeader.length()));
          sheet.setBGImageScale(scale);
        } else if (o == rmiDispNameMethod[FNodeSheet.DNM_None]){
          sheet.setDispNameMethod(FNodeSheet.DNM_None);
        } else if (o == rmiDispNameMethod[FNodeSheet.DNM_OnSheet]){
          sheet.setDispNameMethod(FNodeSheet.DNM_OnSheet);
        } else if (o == rmiDispNameMethod[FNodeSheet.DNM_OnToolTip]){
          sheet.setDispNameMethod(FNodeSheet.DNM_OnToolTip);
        }
      }
      if (o instanceof JMenuItem){
        if (name.equals("bgiErase")){
          sheet.setBGImage();
        }
        if (name.equals("jpeg")){
          String ext = ".jpg";
          // The dialog opens in the folder last used for a successful save. It suggests the
          // sheet's file name plus .jpg.
          JFileChooser fc = new JFileChooser(lastSelectedFolder);
          fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
          fc.setSelectedFile(new File(sheet.getFileName() + ext));
          fc.setDialogTitle(I18N.getString("FNSFrame.saveSheetAsJpeg"));
          fc.setFileFilter(new JpegFileFilter());
          if (fc.showSaveDialog((JMenuItem)o) != JFileChooser.APPROVE_OPTION){
            return;
          }
          String selectedFile = fc.getSelectedFile().getAbsolutePath();
          // The check ignores case, so "Map.JPG" is kept as is and "map" becomes "map.jpg".
          if (!selectedFile.toLowerCase().endsWith(ext)){
            selectedFile += ext;
          }
          // Declining to overwrite an existing file cancels the save; the folder is then not
          // remembered.
          if (KDUtil.isFileExist(selectedFile) && KDUtil.showConfirmYesNo((JMenuItem)o,I18N.getString("FNSFrame.overWrite")) == KDUtil.NO_OPTION){
            return;
          }
          lastSelectedFolder = fc.getCurrentDirectory();
          System.out.println("  jpegの書き出し> " + selectedFile);
          createJpegFile(sheet,selectedFile);
        }
        // Passes false with OID_All, releasing every object on the sheet.
        if (name.equals("unlock")){
          sheet.select(FNodeSheet.OID_All,false);
        }
        if (name.equals("about")){
          KDAbout kda = new KDAbout();
          kda.dispose();
        }
      }
    }
  }

  /**
   * Static, so every frame shares the last save folder.
   */
  static File lastSelectedFolder = new File("~");

  /**
   * Accepts directories, so the chooser can navigate into them, and files whose lower-cased names
   * end in jpg or jpeg.
   */
  class JpegFileFilter extends FileFilter {
    String[] extensions = new String[]{"jpg","jpeg"};
    String description = "JPEGファイル";
    public boolean accept(File f) {
      if (f.isDirectory()) {
        return true;
      }
      String fname = f.getName().toLowerCase();
      for (int i = 0; i <extensions.length;i++) {
        if(fname.endsWith(extensions[i])) {
          return true;
        }
      }
      return false;
    }
    public String getDescription() {
      return description ;
    }
  }

  /**
   * Paints the panel at its current size into an RGB image and encodes it with the com.sun JPEG
   * codec. A panel with zero width or height makes the BufferedImage constructor throw before the
   * try block.
   */
  public void createJpegFile(JPanel p,String fileName){
    float iw = p.getWidth();
    float ih = p.getHeight();

    BufferedImage bi = new BufferedImage((int)iw,(int)ih,BufferedImage.TYPE_INT_RGB);
    Graphics big = bi.getGraphics();

    p.paint(big);

    try{

      try (FileOutputStream os = new FileOutputStream(fileName)) {
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
        // Quality 1.0 is the encoder's highest setting. A write failure is shown to the user.
        param.setQuality((float)1.0, false);
        encoder.setJPEGEncodeParam(param);
        encoder.encode(bi);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      KDUtil.showConfirmOK(this, ex.toString());
    }
  }

  /**
   * Opens the popup on a release of the right button, or of the left button with Ctrl held.
   */
  class PopupTriggerListener extends MouseAdapter{
    private JPopupMenu popup = null;
    public PopupTriggerListener(JPopupMenu popup){
      this.popup = popup;
    }
    public void mouseReleased(MouseEvent e){
      if (e.getButton() == MouseEvent.BUTTON3 || e.getButton() == MouseEvent.BUTTON1 && e.isControlDown()){

        // A scale of 0 disables the background menu. Otherwise the radio item whose suffix equals
        // the scale is selected; for example, 125 selects bgiScale125.
        int bgScale = sheet.getBGScale();
        if (bgScale != 0){
          mnuBGImage.setEnabled(true);
          for (Enumeration items = bgScaleValues.getElements();items.hasMoreElements();){
            JRadioButtonMenuItem mi = (JRadioButtonMenuItem)items.nextElement();
            int miScale = Integer.parseInt(mi.getName().substring(bgScaleValueHeader.length()));
            if (bgScale == miScale){
              mi.setSelected(true);
              break;
            }
          }
        } else {
          mnuBGImage.setEnabled(false);
        }
        // Assumes the source is a JPanel, which holds because the listener is installed only on
        // the toolbar.
        popup.show((JPanel)e.getSource(), e.getX(), e.getY());
      }
    }
  }

}
