/*
 * Starts the client: main reads an optional server address and proxy and may switch to the system
 * look and feel, then the constructor shows a title window, builds the client panel and shows the
 * maximized frame. Closing the frame calls client.logout instead of closing it directly.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class KDS extends JFrame {
  /**
   * Static initializers run in textual order, so the I18N instance is created before SystemName
   * asks I18N for its text.
   */
  static I18N i18n = new I18N();
  public static String SystemName = I18N.getString("KDS.title");
  public static String Version    = "3.2.131102_beta1";

  ClientPanel client;
  KDTitle     title  = new KDTitle();

  public KDS() {
    new KDUtil();
    JPanel cp = null;
    KDUtil.center(title);
    title.setMessage(I18N.getString("KDS.message"));
    title.setVisible(true);
    setIconImage(KDUtil.kdIcon.getImage());
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // main sets these static fields before construction: no url gives a panel without an address,
    // a url without proxy host adds url and port, otherwise all four values are passed.
    if (url == null)
      client = new ClientPanel(this);
    else if(proxyHost == null)
      client = new ClientPanel(this, url, port);
    else
      client = new ClientPanel(this, url, port, proxyHost, proxyPort);

    cp = (JPanel)getContentPane();
    cp.setLayout(new BorderLayout());
    cp.add(client, BorderLayout.CENTER);
    KDUtil.maximize(this);    
    setVisible(true);
  }

  public void hideTitle(){
    try {
      title.setVisible(false);
      title.dispose();
      
    } catch (Exception e){ e.printStackTrace(); }
  }

  public void toBackTitle(){
      title.toBack();
  }
  
  public void setMessage(String message){
    try {
       title.setMessage(message);
       title.repaint();
    } catch(Exception e){ e.printStackTrace(); }
  }
  
  public static String getSheetTitle(String groupName, String sheetName){
    return groupName + " : " + sheetName;
  }

  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      client.logout();
  }

  static String url = null;
  static String port = null;
  static String proxyHost = null;
  static String proxyPort = null;
  
  public static void main(String[] args) {
    String lfname = UIManager.getSystemLookAndFeelClassName();
    System.out.println("Look&Feel=" + lfname);
    System.out.println("args.length=" + args.length);
    // Two or more arguments set url and port; the proxy is taken only with exactly four, so three
    // or five arguments ignore it.
    if (args.length >= 2){
    	url = args[0];
    	port = args[1];
    	if (args.length == 4){
    		proxyHost = args[2];
    		proxyPort = args[3];
    	}
    }

    // With indexOf > 0 the name must contain Windows or Aqua after its first character.
    if (lfname.indexOf("Windows") > 0 || lfname.indexOf("Aqua") > 0){
       try {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
       } catch(Exception e){ e.printStackTrace(); }
    }
    new KDS();
  }
}
