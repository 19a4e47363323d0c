package kd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import javax.swing.JComponent;
import javax.swing.JTextArea;

import kd.balloonhelp.BHPanel;

public class FNodeSheet extends BHPanel{

  FNodeSheet sheet;
  ClientPanel client;
  FNSFrame parent;
  int UID = -1;
  public static int WM_Edit = 1;

  public int xDraggingOnSheet, yDraggingOnSheet;

  Hashtable<String, FObject> objSelecteds = new Hashtable<String, FObject>();
  
  JTextArea inputBox = new JTextArea();
  
  public int gridWidth = initGridWidth;
  public int gridWidthHalf;
  private int mx = 0;
  private int my = 0;
  static final NumberFormat NFPercent = new DecimalFormat("00");

  private boolean rightButtonDown = false;

  public static Color colorOwner = new Color( 16, 16, 255);
  public static Color colorOther = new Color( 16, 16, 16);
  public static Color colorLocked = new Color( 192, 16, 16);
  public static Color colorShadow = FNodeSheet.colorSelected;
  public static Color colorLink = new Color( 20, 20, 20);
  public static Color colorLWord = ColorPanel.Yellow;
  public static BasicStroke bs1 = new BasicStroke(1.0F);
  public static BasicStroke bs2 = new BasicStroke(2.0F);
  public static BasicStroke bs3 = new BasicStroke(3.0F);
  public static BasicStroke bs5 = new BasicStroke(5.0F);
  public static String FOT_FLink = "l";
  public static String FOT_FLWord = "w";

  // a link word stays between these fractions of its link's length
  private static float minLWPosition = 0.15F;
  /**
   * Equals 0.85.
   */
  private static float maxLWPosition = 1.0F - FNodeSheet.minLWPosition;

  class FLWord extends FObject {
    int centerX;
    int centerY;
    FLink parentLink = null;
    float position = 0.66F;
    float positionOnDragging = position;
    private int xFromMyCenter;
    private int yFromMyCenter;

    public FLWord(int ID, int UID, FLink parentLink, boolean visible) {
      super(ID, UID);
      this.parentLink = parentLink;
      setVisible(visible);
      setBackground(colorLWord);
      setSize(FNodeSheet.this.getFLWordInitSize());
      init();
    }

    @Override
    public String getOID() { return FOT_FLWord + ID; }

    public void setLocationByCenter(int cx, int cy) {
      centerX = cx;
      centerY = cy;
      // The center is stored so the no-argument overload can re-center the word after its size
      // changes.
      setLocationWithoutReshapeLinks(cx - getWidth() / 2, cy - getHeight() / 2);
    }

    public void setLocationByCenter() {
      setLocationByCenter(centerX, centerY);
    }

    public void setPosition(float p) {
      position = p;
      // Both fields are set so a release without a drag sees no change and records no command.
      positionOnDragging = p;
    }
    public float getPosition() { return position; }

    @Override
    public boolean isToBeTreated() {
      if ( isVisible() && parentLink.isToBeTreated() ) { return true; } else { return false; }
    }

    @Override
    public void fMPressed(MouseEvent e) {
      if ( isNotEditable() ) return;
      super.fMPressed(e);
      // Offset from the press point to the word's center, used while dragging.
      xFromMyCenter = getX() + getWidth() / 2 - e.getX();
      yFromMyCenter = getY() + getHeight() / 2 - e.getY();
    }

    @Override
    public void fMDragged(MouseEvent e) {
      if ( isNotEditable() ) return;
      if ( FNodeSheet.this.popupExternalLinkVisible ) return;
      if ( FNodeSheet.this.rightButtonDown ) return;
      if ( FNodeSheet.this.objSelecteds.size() > 1 ) {
        super.fMDragged(e);
      } else if ( FNodeSheet.this.getWorkMode() == WM_Edit ) {
        FNodeSheet.this.mx = e.getX();
        FNodeSheet.this.my = e.getY();
        float lw = parentLink.x2 - parentLink.x1, lh = parentLink.y2 - parentLink.y1;
        // follow the mouse along the longer axis of the link
        boolean useX = lw * lw > lh * lh;
        // Fraction of the link the mouse has covered from (x1,y1): with x1=100, x2=300 and the
        // mouse at 250 this is 0.75. Measuring on the longer axis keeps the divisor the larger of
        // the two spans.
        positionOnDragging = useX
            ? (float) (FNodeSheet.this.mx - parentLink.x1) / (parentLink.x2 - parentLink.x1)
            : (float) (FNodeSheet.this.my - parentLink.y1) / (parentLink.y2 - parentLink.y1);
        // Clamp to 0.15..0.85 so the word never sits on either end of the link.
        if ( positionOnDragging < minLWPosition ) positionOnDragging = minLWPosition;
        if ( positionOnDragging > maxLWPosition ) positionOnDragging = maxLWPosition;
        // The drag point traces the link itself; the grab offset is applied only on the axis that
        // is not followed.
        FNodeSheet.this.xDraggingOnSheet = parentLink.x1 + (int) (lw * positionOnDragging) - (useX ? 0 : xFromMyCenter);
        FNodeSheet.this.yDraggingOnSheet = parentLink.y1 + (int) (lh * positionOnDragging) - (useX ? yFromMyCenter : 0);
        FNodeSheet.this.sheet.repaint();
      }
    }

    @Override
    public void fMReleased(MouseEvent e) {
      if ( isNotEditable() ) return;
      super.fMReleased(e);
      // Only a single-object drag that moved the word by more than two percent of the link becomes
      // a command; group drags go to the superclass.
      if ( FNodeSheet.this.objSelecteds.size() <= 1 && Math.abs(position - positionOnDragging) > 0.02F ) {
        // Sent as a whole percentage: "00" pads to two digits, so 0.66 gives "66", and the clamp
        // keeps it within 15..85.
        FNodeSheet.this.addCommand(getOID(), KDAction.SetLWordPos, NFPercent.format(positionOnDragging * 100.0F));
      }
    }

    @Override
    public void fMMoved(int mex, int mey) {
      if ( isNotEditable() ) return;
      super.fMMoved(mex, mey);
    }

    @Override
    public void paintMe(Graphics g) {
      if ( isToBeTreated() ) {
        super.paintMe(g);
      }
    }
  }

  public static int ArrowWidthMin = 1;
  public static int ArrowWidthMax = 4;

  class FLink extends FObject {
    FObject src, dst;
    int x1, y1, x2, y2;
    int aw_x, aw_y, aw_w, aw_h;
    Polygon arrow = new Polygon();
    int arrowWidth = 2;
    int arrowSize = arrowWidth * 15;
    Color linkColor = colorLink;
    FLWord lWord;
    int lWCenterX = 0;
    int lWCenterY = 0;
    int sx, sy, sw, sh, dx, dy, dw, dh;
    int bx, by, bw, bh;
    float ar_vx, ar_vy, ar_len, ar_hr, ar_rr;
    float ar_hvx, ar_hvy, ar_rvx, ar_rvy;
    float ar_p;
    int ar_hwvx, ar_hwvy;

    public FLink(int ID, int UID) {
      super(ID, UID);
      init();
    }

    public FLink(int ID, FObject src, FObject dst, int UID, boolean lWVisible) {
      super(ID, UID);
      this.src = src;
      this.dst = dst;
      // Both ends register the link before it is built; reshape runs last because it places the
      // link word.
      src.addLink(this);
      dst.addLink(this);
      init();
      lWord = new FLWord(ID, UID, this, lWVisible);
      reshape();
    }

    @Override
    public void init() {
      // Links are hit-tested through containsOnSheet against the arrow polygon rather than by
      // their rectangular bounds.
      setEnabled(false);
      setOpaque(false);
      setDirectEditable(false);
      setResizable(false);
      linkable = false;
      FNodeSheet.this.sheet.addFObject(this);
      FNodeSheet.this.sheet.repaint();
    }

    @Override
    public String getOID() { return FOT_FLink + ID; }

    @Override
    public void setBackground(Color color) { linkColor = color; }
    @Override
    public Color getBackground() { return linkColor; }

    public boolean isSrcOrDst(FObject fo) {
      if ( !fo.equals(src) && !fo.equals(dst) ) { return false; } else { return true; }
    }

    @Override
    public boolean containsOnSheet(int x, int y) {
      if ( isToBeTreated() && arrow.contains(x, y) ) { return true; } else { return false; }
    }

    // an end that is a link word counts only while both ends of that word's link are treated
    @Override
    public boolean isToBeTreated() {
      if ( alive
          && (src instanceof FLWord
              ? ((FLWord) src).parentLink.src.isToBeTreated() && ((FLWord) src).parentLink.dst.isToBeTreated()
              : src.alive)
          && (dst instanceof FLWord
              ? ((FLWord) dst).parentLink.src.isToBeTreated() && ((FLWord) dst).parentLink.dst.isToBeTreated()
              : dst.alive) ) {
        return true;
      } else {
        return false;
      }
    }

    public void setArrowWidth(int w) {
      if ( (ArrowWidthMin <= w) && (w <= ArrowWidthMax) ) {
        arrowWidth = w;
        // Widths 1 to 4 give sizes 20, 30, 40 and 50; both branches give 50 at width 4. Widths
        // outside the range are ignored.
        arrowSize = w < 4 ? w * 10 + 10 : w * 5 + 30;
      }
    }
    public int getArrowWidth() { return arrowWidth; }

    @Override
    public void setAlive(boolean a) {
      alive = a;
      lWord.setAlive(a);
    }

    public int distance(int ax, int ay, int bx, int by) {
      // Returns the squared distance, truncated to int: (0,0) to (3,4) gives 25, not 5.
      return (int) (Math.pow(ax - bx, 2.0) + Math.pow(ay - by, 2.0));
    }

    public void reshape() {
      // a hidden link word is reduced to the center point on its link
      if ( (src instanceof FLWord) && !(src.isVisible()) ) {
        sx = ((FLWord) src).parentLink.lWCenterX;
        sy = ((FLWord) src).parentLink.lWCenterY;
        sw = 0;
        sh = 0;
      } else {
        sx = src.getX();	sy = src.getY();	sw = src.getWidth();	sh = src.getHeight();
      }
      if ( (dst instanceof FLWord) && !(dst.isVisible()) ) {
        dx = ((FLWord) dst).parentLink.lWCenterX;
        dy = ((FLWord) dst).parentLink.lWCenterY;
        dw = 0;
        dh = 0;
      } else {
        dx = dst.getX();	dy = dst.getY();	dw = dst.getWidth();	dh = dst.getHeight();
      }
      // When the vertical gap is larger, the facing top and bottom edges are joined at their
      // horizontal centers; otherwise the facing left and right edges at their vertical centers. A
      // source at (0,0) 40x20 and a destination at (10,100) 40x20 give (20,20) to (30,100).
      if ( Math.abs(sx - dx) < Math.abs(sy - dy) ) {
        x1 = sx + sw / 2;
        x2 = dx + dw / 2;
        if ( sy < dy ) {
          y1 = sy + sh;
          y2 = dy;
        } else {
          y1 = sy;
          y2 = dy + dh;
        }
      } else {
        y1 = sy + sh / 2;
        y2 = dy + dh / 2;
        if ( sx < dx ) {
          x1 = sx + sw;
          x2 = dx;
        } else {
          x1 = sx;
          x2 = dx + dw;
        }
      }
      if ( x1 < x2 ) { bx = x1;	bw = x2 - x1; }	else { bx = x2;	bw = x1 - x2; }
      if ( y1 < y2 ) { by = y1;	bh = y2 - y1; }	else { by = y2;	bh = y1 - y2; }
      // A purely horizontal or vertical link would otherwise get zero width or height.
      if ( bw == 0 ) bw = 1;
      if ( bh == 0 ) bh = 1;
      setBounds(bx, by, bw, bh);

      // arrow
      aw_x = bx + FNodeSheet.this.gridWidthHalf;
      aw_y = by + FNodeSheet.this.gridWidthHalf;
      aw_w = bw - FNodeSheet.this.gridWidth;
      aw_h = bh - FNodeSheet.this.gridWidth;
      // This vector runs from the dst end back to the src end, so adding the scaled head vector to
      // (x2,y2) steps back along the link from the tip.
      ar_vx = x1 - x2;
      ar_vy = y1 - y2;
      ar_len = (float) Math.sqrt(ar_vx * ar_vx + ar_vy * ar_vy);
      // The head vector is scaled to arrowSize pixels, the cross vector to arrowWidth pixels, and
      // the head wings to five times arrowWidth.
      ar_hr = arrowSize / ar_len;
      ar_hvx = ar_vx * ar_hr;
      ar_hvy = ar_vy * ar_hr;
      ar_rr = arrowWidth / ar_len;
      // Swapping the components gives a perpendicular only because the polygon pairs +ar_rvx with
      // -ar_rvy; keep those signs paired.
      ar_rvx = ar_vy * ar_rr;
      ar_rvy = ar_vx * ar_rr;
      ar_hwvx = (int) (ar_rvx * 5.0F);
      ar_hwvy = (int) (ar_rvy * 5.0F);
      // Seven points: the tip at the dst end, one head wing, the shaft shoulder, both shaft
      // corners at the src end, then the mirrored shoulder and wing. A link from (0,0) to (100,0)
      // with width 2 and size 30 gives (100,0), (70,10), (70,2), (0,2), (0,-2), (70,-2), (70,-10).
      arrow = new Polygon(
        new int[] {
          x2,
          x2 + (int) (ar_hvx + ar_hwvx),
          x2 + (int) (ar_hvx + ar_rvx),
          x1 + (int) ar_rvx,
          x1 - (int) ar_rvx,
          x2 + (int) (ar_hvx - ar_rvx),
          x2 + (int) (ar_hvx - ar_hwvx)
        },
        new int[] {
          y2,
          y2 + (int) (ar_hvy - ar_hwvy),
          y2 + (int) (ar_hvy - ar_rvy),
          y1 - (int) ar_rvy,
          y1 + (int) ar_rvy,
          y2 + (int) (ar_hvy + ar_rvy),
          y2 + (int) (ar_hvy + ar_hwvy)
        },
        7);

      // The link word's center sits at its position fraction along the line, so reshape needs
      // lWord, which only the five-argument constructor creates.
      lWCenterX = x1 + (int) ((x2 - x1) * lWord.position);
      lWCenterY = y1 + (int) ((y2 - y1) * lWord.position);
      lWord.setLocationByCenter(lWCenterX, lWCenterY);
    }

    @Override
    public Shape getShape() { return arrow; }

    @Override
    public void paintMe(Graphics g) {
      if ( ! isToBeTreated() ) return;
      g.setColor(linkColor);
      try {
        ((Graphics2D) g).setStroke(bs1);
        ((Graphics2D) g).fill(arrow);
      } catch (Exception e) {
        System.out.println("Errored in FLink.paintComponent()");
      }
      paintObjectState(g);
    }

    @Override
    public void paintObjectState(Graphics g) {
      if ( locked ) {
        g.setColor(colorLocked);
        ((Graphics2D) g).setStroke(bs3);
        ((Graphics2D) g).draw(arrow);
        g.drawLine(aw_x, aw_y, aw_x + aw_w, aw_y + aw_h);
        g.drawLine(aw_x, aw_y + aw_h, aw_x + aw_w, aw_y);
      }
      // Links owned by this client get a thicker outline.
      if ( FNodeSheet.this.client.UID == UID ) {
        g.setColor(colorOwner);
        ((Graphics2D) g).setStroke(bs2);
        ((Graphics2D) g).draw(arrow);
      } else {
        g.setColor(colorOther);
        ((Graphics2D) g).setStroke(bs1);
        ((Graphics2D) g).draw(arrow);
      }
      if ( nowBeReplaying ) {
        ((Graphics2D) g).setStroke(bs5);
        g.setColor(Color.red);
        g.drawRoundRect(bx - replayingMarkMargin, by - replayingMarkMargin, bw + replayingMarkMargin2,
            bh + replayingMarkMargin2, replayingMarkMargin, replayingMarkMargin);
      }
      if ( info == 9 ) {
        ((Graphics2D) g).setStroke(bs5);
        g.setColor(Color.black);
        g.drawLine(aw_x - 1, aw_y - 1, aw_x - 1 + aw_w, aw_y - 1 + aw_h);
        g.drawLine(aw_x - 1, aw_y - 1 + aw_h, aw_x - 1 + aw_w, aw_y - 1);
        g.setColor(new Color(240, 240, 80));
        g.drawLine(aw_x, aw_y, aw_x + aw_w, aw_y + aw_h);
        g.drawLine(aw_x, aw_y + aw_h, aw_x + aw_w, aw_y);
      }
      ((Graphics2D) g).setStroke(bs1);
    }
  }

  class ResizeHandle extends JComponent {
    public FObject target;
    FNodeSheet parent;
    Dimension rezizeMinimum;
    int handleWidth = 16;
    Rectangle
          hNW = new Rectangle(handleWidth, handleWidth),
          hNE = new Rectangle(handleWidth, handleWidth),
          hSW = new Rectangle(handleWidth, handleWidth),
          hSE = new Rectangle(handleWidth, handleWidth);
    Rectangle selected = null;
    Rectangle targetRect;
    Point pPressed = null;

    public ResizeHandle(FNodeSheet parent) {
        this.parent = parent;
        setResizeMinimum(gridWidth, gridWidth);
        addMouseListener(new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent e) { mPressed(e); }
          @Override
          public void mouseReleased(MouseEvent e) { mReleased(e); }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
          @Override
          public void mouseDragged(MouseEvent e) { mDragged(e); }
        });
        setVisible(false);
        parent.add(this);
    }
      
    @Override
    public void setVisible(boolean v) {
        super.setVisible(v);
        // Hiding drops the target; the mouse handlers dereference target, so they depend on the
        // handle being shown only while a target is set.
        if ( ! v ) {
          target = null;
        }
    }

    public void setResizeMinimum(int w, int h) { rezizeMinimum = new Dimension(w, h); }
  
    public void setHandleLocation(FObject target) {
      this.target = target;
      setHandleLocation();
    }

    public void setHandleLocation() {
      setVisible(true);
      System.out.println("setHandleLocation > " + target.getOID() + " on " + parent);
      int tw = target.getWidth(), th = target.getHeight();
      // The handle component extends one handle width beyond each side of the target, and the four
      // squares sit at its corners.
      setBounds(target.getX() - handleWidth, target.getY() - handleWidth, tw + handleWidth * 2, th + handleWidth * 2);
      hNW.setLocation(0, 0);
      hNE.setLocation(tw + handleWidth, 0);
      hSW.setLocation(0, th + handleWidth);
      hSE.setLocation(tw + handleWidth, th + handleWidth);
      System.out.println("**setHandleLocation* getBounds()=" + getBounds());
      System.out.println("**setHandleLocation* target.getSize()=" + target.getSize());
      Component[] cs = parent.getComponents();
      for (int i = 0; i < cs.length; i++) {
        System.out.println("  [" + i + "] " + cs[i]);
      }
    }

    // only the four corner handles respond to the mouse
    @Override
    public boolean contains(int x, int y) {
      return hNW.contains(x, y) || hNE.contains(x, y) || hSW.contains(x, y) || hSE.contains(x, y) ? true : false;
    }
    @Override
    public boolean contains(Point p) {
      return contains(p.x, p.y);
    }

    public void mPressed(MouseEvent e) {
      System.out.println("mPressed > " + target.isStretchable());
      if ( ! target.isStretchable() ) return;
      pPressed = e.getPoint();
      if ( hNW.contains(pPressed) ) {
        selected = hNW;
      } else if ( hNE.contains(pPressed) ) {
        selected = hNE;
      } else if ( hSW.contains(pPressed) ) {
        selected = hSW;
      } else if ( hSE.contains(pPressed) ) {
        selected = hSE;
      }
    }

    public void mReleased(MouseEvent e) {
      if ( ! target.isStretchable() ) return;
      // The final bounds are committed once on release, then the handles are rebuilt around the
      // result.
      arrange(target.getOID(), target.getX(), target.getY(), target.getWidth(), target.getHeight());
      setHandleLocation(target);
    }

    public void mDragged(MouseEvent e) {
      if ( ! target.isStretchable() ) return;
      Point pDragged = e.getPoint();
      // Current target edges in parent coordinates, with right and bottom inclusive.
      int x1 = getX() + hNW.x + handleWidth, y1 = getY() + hNW.y + handleWidth, x2 = getX() + hSE.x - 1, y2 = getY() + hSE.y - 1;
      // The new left or top edge keeps the pointer at the same spot inside the grabbed handle; it
      // is used only with west or north handles, whose x or y is 0.
      int X1 = pDragged.x + getX() + (handleWidth - pPressed.x) - selected.x;
      int Y1 = pDragged.y + getY() + (handleWidth - pPressed.y) - selected.y;
      int X2 = pDragged.x + getX() - (selected.x - pPressed.x);
      int Y2 = pDragged.y + getY() - (selected.y - pPressed.y);
      if ( selected == hNW ) {
        x1 = X1; y1 = Y1;
      } else if ( selected == hNE ) {
        x2 = X2; y1 = Y1;
      } else if ( selected == hSW ) {
        x1 = X1; y2 = Y2;
      } else {
        x2 = X2; y2 = Y2;
      }

      // a link word snaps its size to the grid, other objects snap their edges
      if ( target instanceof FLWord ) {
        x2 = x1 + adjustGrid(x2 - x1);
        y2 = y1 + adjustGrid(y2 - y1);
      } else {
        x1 = adjustGrid(x1); x2 = adjustGrid(x2);
        y1 = adjustGrid(y1); y2 = adjustGrid(y2);
      }
      int w = x2 - x1 + 1, h = y2 - y1 + 1;
      // A drag that would shrink the target below one grid cell in either direction is dropped
      // rather than clamped.
      if ( (w >= rezizeMinimum.width) && (h >= rezizeMinimum.height) ) {
        target.setBounds(x1, y1, w, h);
        // The text box follows the target so editing stays aligned with it.
        inputBox.setBounds(target.getBounds());
      }
    }
    
    public void paintMe(Graphics g) {
      if ( target == null ) return;
      g.setColor(colorShadow);
      int x1 = target.getX();
      int y1 = target.getY();
      int x2 = x1 + target.getWidth() - 1;
      int y2 = y1 + target.getHeight() - 1;
      // Squares are drawn just outside each corner of the target.
      g.fillRect(x1 - handleWidth, y1 - handleWidth, handleWidth, handleWidth);
      g.fillRect(x2, y1 - handleWidth, handleWidth, handleWidth);
      g.fillRect(x1 - handleWidth, y2, handleWidth, handleWidth);
      g.fillRect(x2, y2, handleWidth, handleWidth);
    }
  }
  
  void printComponents() {
    System.out.println("printComponents()");
    int i = 0;
    for (Component c : sheet.getComponents()) {
      System.out.println("  [" + i++ + "] " + c.toString());
    }
  }

  private boolean popupExternalLinkVisible = false;
}
