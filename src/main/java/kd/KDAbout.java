/*
 * Shows a modal about box with a title image and the program and Java runtime versions, and hides
 * itself when any of the three labels gets a mouse release or the dialog loses focus. Since the
 * constructor ends by making the modal dialog visible, creating an instance blocks until the box
 * is hidden.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class KDAbout extends JDialog {
  public KDAbout() {
    setModal(true);
    setTitle(KDS.SystemName + " [" + I18N.getString("KDAbout.title") + "]");
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    setResizable(false);

    // The version number comes from KDS.Version, with the surrounding label word translated
    // through I18N.
    JLabel lblKBVersion = new JLabel("KB" + I18N.getString("KDAbout.version") + ": " + KDS.Version);
    JLabel lblJREVersion
            = new JLabel("Java" + I18N.getString("KDAbout.version") + ": "
               + System.getProperty("java.version"));
    // getResource with a relative path resolves image/title.jpg against this class's kd package.
    JLabel lblTitle = new JLabel(new ImageIcon(getClass().getResource("image/title.jpg")));
    lblKBVersion.setFont(KDUtil.getFontForCaption());
    lblJREVersion.setFont(KDUtil.getFontForCaption());

    JPanel cp = (JPanel)getContentPane();
    FPanel pnlVer  = new FPanel(4, new GridLayout(2, 1, 2, 2));
    pnlVer.add(lblKBVersion);
    pnlVer.add(lblJREVersion);
    cp.add(lblTitle, BorderLayout.CENTER);
    cp.add(pnlVer, BorderLayout.SOUTH);
    lblTitle.addMouseListener(new MouseAdapter(){ public void mouseReleased(MouseEvent e){ close(); } });
    lblKBVersion.addMouseListener(new MouseAdapter(){ public void mouseReleased(MouseEvent e){ close(); } });
    lblJREVersion.addMouseListener(new MouseAdapter(){ public void mouseReleased(MouseEvent e){ close(); } });
    addFocusListener(new FocusAdapter() { public void focusLost(FocusEvent e){ close(); } });
    pack();
    KDUtil.center(this);
    setVisible(true);
  }

  private void close(){
    setVisible(false);
  }
}
