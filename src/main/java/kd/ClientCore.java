/*
 * Connects a Swing client to a SOAP RPC server under the namespace urn:KDS. It reads connection
 * settings from an ini file, logs a user in through a repeated chooser dialog, and then serves
 * lookups of users, groups, sheets and picture images. The single-argument constructor loads the
 * ini file into kbProperties and builds serverURL and an optional proxy. init then sends a
 * "startup" call and exits the process unless that call left prevConnected true. Every server
 * request goes through callServerMethod, which builds an Apache SOAP Call, updates prevConnected
 * and the title panel indicator, and returns the raw return value or null. Users, groups and
 * picture images are cached in three Hashtables so repeat lookups skip the server.
 */
package kd;

import java.awt.Container;
import java.io.CharArrayWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.apache.soap.Constants;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;

/**
 * KeyBoard3のクライアントのコアクラスです。
 * サーバーとの通信やユーザ切り替えなどの処理がこのクラスに含まれています。
 */
public class ClientCore extends JPanel {
	/** サーバーのURL */
	URL serverURL;
	/** プロキシ */
	SOAPHTTPConnection proxy=null;
	/** プロキシを使うか? */
	boolean usingProxy=false;
	/** サーバーのメソッドを呼び出す際の名前空間 */
	static final String urn="urn:KDS";
	/** 接続状態を表すタイトルナビゲーションペイン */
	TNailPanel tNPanel;
	/** このClientCoreの親コンテナ */
	Container parent;
	/** 前回の接続状態 */
	boolean prevConnected=false;
	
	/**
	 * KBの起動モードがサーバーのログインのためのものであるかどうか
	 */
	boolean isServer=false;
	/** グループ情報キャッシュ */
	Hashtable cacheGroups=new Hashtable();
	/** ユーザー情報キャッシュ */
	Hashtable cacheUsers=new Hashtable();
	/** PVキャッシュ */
	Hashtable cachePvs=new Hashtable();
	/** 現在のログインユーザーID */
	int UID=-1;
	/** 現在のログインユーザーのグループID */
	int GID=-1;
	
	/** iniファイル名 */
	String iniFileName=null;
	/**
	 * getKBProperties sets iniFileType to IFT_XML when the first character after any BOM is '<';
	 * otherwise it is IFT_PROPLIST.
	 */
	public static final int IFT_PROPLIST=0;
	public static final int IFT_XML=1;
	/**
	 * The field is static, so it is shared by every instance and overwritten by each
	 * getKBProperties call.
	 */
	public static int iniFileType=IFT_PROPLIST;

	/** iniファイルの中身 */
	Properties kbProperties=null;
	
	
	/** セパレータ */
	String PS="\t";
	
	/**
	 * 引数不要のコンストラクタ
	 */
	public ClientCore() {
	}

	/**
	 * このクライアントの構築
	 * @param parent 親コンテナ
	 */
	public ClientCore(Container parent) {
		// parent is set before reading the ini file so that a failure dialog raised there can
		// already reach the parent through showConfirmOK.
		this.parent=parent;
		// getConnectionInfo already sends one "startup" call; init sends another, and only the
		// state left by that later call decides whether to exit.
		getConnectionInfo();
		init(parent);
	}

	/**
	 * このクライアントの構築
	 * @param parent 親コンテナ
	 * @param url KEYBOARDのサーバーアドレスの指定
	 * @param port KEYBOARDサーバーのポート
	 */
	public ClientCore(Container parent, String url, String port) {
		// This path skips the ini file, so isServer stays false and no proxy is set.
		System.out.println("直接、url, portを指定");
		setServerURL(url, port);
		init(parent);
	}

	/**
	 * このクライアントの構築
	 * @param parent 親コンテナ
	 * @param url KEYBOARDのサーバーアドレスの指定
	 * @param port KEYBOARDサーバーのポート
	 */
	public ClientCore(Container parent, String url, String port, String proxyHost, String proxyPort) {
		// The proxy is installed before init so that the startup probe already goes through it.
		setServerURL(url, port);
		setProxy(proxyHost, proxyPort);
		init(parent);
	}

	/**
	 * 初期化
	 * @param parent 親コンテナ
	 */
	private void init(Container parent) {
		this.parent=parent;
		// A DBManager parent selects the database-manager path: the login type suffix, the admin
		// shortcut below, and no hideTitle cast.
		boolean forDBMan = parent instanceof DBManager;

		System.out.println("forDBMan="+forDBMan);
		// The result value is ignored; only prevConnected, set by informConnection, is checked. A
		// reply with no return value does not update that flag.
		callServerMethod("startup");
		System.out.println("prevConnected="+prevConnected);
		if(prevConnected==false){
			//serverとの接続に失敗した場合
			System.out.println("Login failure!");
			
			/** url */
			String msg=" [http://" + ((serverURL == null) ? "" : serverURL.getHost() + ":" + serverURL.getPort()) + "/]";
			// ORDER_OV decides the order in which the two message pieces surround the bracketed
			// address.
			if(I18N.order==I18N.ORDER_OV){
				msg=I18N.getString("ClientCore.serverConnectionFailure1")+msg+" "+I18N.getString("ClientCore.serverConnectionFailure2");
			} else {
				msg=I18N.getString("ClientCore.serverConnectionFailure1")+msg+".";
			}
			
			showConfirmOK(msg);
			// exitSystem calls System.exit, so none of the code below runs after a failed
			// connection.
			exitSystem();
		}
		// In server mode (DBAdmin=on in the ini file) under a DBManager, the user becomes the
		// admin UID with no dialog, and GID stays -1.
		if(forDBMan && isServer){
			UID=DBConnect.UID_Admin;
			
			return;
		}
		String[] groups;
		int ret=KDServer.LoginUserNotExists;
		
		// Groups are preloaded into cacheGroups, keyed by the GID as a decimal string, so that
		// later getGroup calls can skip the server.
		groups=getGroups(0);
		for(int i=0; i<groups.length; i++){
			Group g=new Group(groups[i]);
			cacheGroups.put(Integer.toString(g.GID), g);
		}
		
		//ビープ処理
		getToolkit().beep();
		//ログイン処理
		while(ret!=KDServer.LoginSuccess){
			// A new chooser is built on each pass and disposed at the end of that pass.
			UserChooser uc=new UserChooser(this, getGroups(0));
			System.out.println("  ... ret = "+ret);
			
			// Any parent that is not a DBManager is cast to KDS here, so such a parent must be a
			// KDS.
			if(!forDBMan) ((KDS)parent).hideTitle();
			uc.setVisible(true);
			
			//ログイン情報取得
			UID=uc.getSelectedUID();
			GID=uc.getSelectedGID();
			
			System.out.println("ClientPanel.selectedGID="+GID);
			
			// Users loaded by the chooser are merged into cacheUsers, and entries with equal keys
			// are overwritten.
			Hashtable cu=uc.getCacheUsers();
			Enumeration en=cu.keys();
			while(en.hasMoreElements()){
				Object key=en.nextElement();
				cacheUsers.put(key, cu.get(key));
			}
			
			if(UID==UserChooser.CANCELED)
				exitSystem();
			
			// WRONG skips the login attempt and shows the chooser again.
			if(UID!=UserChooser.WRONG){
				ret=login(uc.getPassword(), forDBMan);
				if(ret==KDServer.LoginPassWordIncorrect){
					getToolkit().beep();
					KDUtil.showConfirmOK(this, I18N.getString("ClientCore.passwordIncorrect"));
				} else if(ret==KDServer.LoginUserIsNotAdmin){
					getToolkit().beep();
					KDUtil.showConfirmOK(this, I18N.getString("ClientCore.haveNoDBAuth"));
				} else if(ret==KDServer.LoginAlreadyLoggedIn){
					// For a user who is already logged in, YES sends the UID-only login() and
					// assumes success without reading the reply. NO repeats the loop.
					int res=KDUtil.showConfirmYesNo(this, I18N.getString("ClientCore.forceLogin"));
					System.out.println(">>> res = "+res+", UID = "+UID);
					if(res==KDUtil.YES_OPTION){
						// レスポンスがYESが返された場合、強制的にログイン
						login();
						ret=KDServer.LoginSuccess;
					}
				}
			}
			
			uc.dispose();
		}
		
	}

	/**
	 * Titlenailにあてるメッセージ(infoMessage)を消し、中央に確認用メッセージを表示.
	 * @param message 表示メッセージ
	 */
	public void showConfirmOK(String message){
		// The title is sent back only when the parent is a KDS; otherwise the dialog is shown
		// directly.
		if(parent instanceof KDS)
			((KDS)parent).toBackTitle();
		KDUtil.showConfirmOK(this, message);
	}
	
	/**
	 * ログイン処理
	 * @param password パスワード
	 * @param forDBMan DBMan用のログインかどうか
	 * @return サーバから返されてきたint値
	 */
	int login(String password, boolean forDBMan){
		String ipAddress="0.0.0.0";
		try{ipAddress=InetAddress.getLocalHost().getHostAddress();}catch(UnknownHostException e){}
		ipAddress = "V" + KDS.Version + ":" + ipAddress;
		
		if(forDBMan) ipAddress+= KDServer.LoginType_DBMan;
		
		System.out.println("ipAddress="+ipAddress+", "+forDBMan);
		System.out.println("KDServer.LoginType_DBMan=:db");
		
		Parameter[] params={
			new Parameter("UID", int.class, new Integer(UID), null),
			new Parameter("password", String.class, password, null),
			new Parameter("ipaddress", String.class, ipAddress, null)
		};
		Object ret = callServerMethod("login", params);
		// A failed call or an empty reply yields -1, which init handles by showing the chooser
		// again.
		return ret==null ? -1 : Integer.parseInt(ret.toString());
	}
	
	/**
	 * ログイン処理(引数なしを使用して)
	 */
	void login(){
		// Only the UID is sent; no password or address goes with it.
		Parameter[] params={
			new Parameter("UID", int.class, new Integer(UID), null)
		};
		callServerMethod("login", params);
	}
	
	/**
	 * ログアウト処理
	 */
	void logout(){
		// UID -1 means nobody is logged in, so nothing is sent and the process keeps running.
		// Otherwise the process exits whatever the server replies.
		if(UID!=-1){
			Parameter[] params={
				new Parameter("UID", int.class, new Integer(UID), null)
			};
			callServerMethod("logout", params);
			exitSystem();
		}
	}
	
	
	
	/**
	 * テストログイン処理
	 * @param password パスワード
	 */
	public void loginForTest(int UID, String password){
		// These helpers use the UID argument and leave the UID field untouched. They send the
		// loopback address without the version prefix.
		Parameter[] params={
			new Parameter("UID", int.class, new Integer(UID), null),
			new Parameter("password", String.class, password, null),
			new Parameter("ipaddress", String.class, "127.0.0.1", null)
		};
		callServerMethod("login", params);
	}
	
	/**
	 * テストログアウト処理
	 */
	public void logoutForTest(int UID){
		Parameter[] params={new Parameter("UID", int.class, new Integer(UID), null)};
		callServerMethod("logout", params);
	}
	
	/**
	 * 親コンテナの取得
	 */
	public java.awt.Frame getFrame(){
		// This cast throws ClassCastException when parent is not a Frame.
		return (java.awt.Frame)parent;
	}
	
	/** urlヘッダー部 */
	private String serverURLHead = "http://";

	/**
	 * カレントディレクトリにあるiniファイル名を返す。見つからなければnull。
	 */
	public String getIniFileName(){
		String currentDirPath = KDUtil.getCurrentDirectory();
		String f;
		// kb3.ini takes priority over kb2.ini. The file name is appended directly to the directory
		// string returned by getCurrentDirectory.
		if(KDUtil.isFileExist(f=currentDirPath+"kb3.ini"))
			return f;
		if(KDUtil.isFileExist(f=currentDirPath+"kb2.ini"))
			return f;

		return null;
	}
	
	/**
	 * iniファイル(kb2.ini|kb3.ini)からプロパティを取得する。
	 * 
	 */
	Properties getKBProperties(){
		Properties props = new Properties();
		
		iniFileName = getIniFileName();
		System.out.println("iniFileName="+iniFileName);
		// With no ini file, the bundled kb3_bundle.ini resource is always parsed as XML, and
		// iniFileType is not updated. A missing resource ends in failedAtReadingIniFile.
		if(iniFileName==null) {
			//iniファイルが見つからなかった場合

			URL kb3_bundle_ini_url = getClass().getResource("kb3_bundle.ini");
			try {
				URLConnection uc = kb3_bundle_ini_url.openConnection();
				props.loadFromXML(uc.getInputStream());
				return props;

			} catch(Exception uce) {
				uce.printStackTrace();
				
				failedAtReadingIniFile(I18N.getString("ClientCore.iniFileReadingFailure3"));
			}
		}
		
		CharArrayWriter caw = new CharArrayWriter();
		try {
			// The whole file is decoded as UTF-8 and buffered one character at a time before its
			// type is detected.
			java.io.InputStreamReader is = new java.io.InputStreamReader(new java.io.FileInputStream(iniFileName), "UTF-8");
			System.out.println("Encoding:"+is.getEncoding());
			for(int c; (c=is.read())!=-1; ) {
				caw.write(c);
			}
			caw.flush();
			is.close();
		} catch(Exception e) {
			System.out.println(">> failed at detecting iniFileType!");
			e.printStackTrace();
			// failedAtReadingIniFile exits the process, so the parsing below never runs after a
			// failed read.
			failedAtReadingIniFile(iniFileName);
		}
		// A file shorter than three characters is padded with NULs, which the cleaning below drops.
		char[] charsIni1 = java.util.Arrays.copyOf(caw.toCharArray(), Math.max(caw.size(), 3));
		int h0 = (int)charsIni1[0];
		int h1 = (int)charsIni1[1];
		int h2 = (int)charsIni1[2];
		System.out.println(">>> h0="+h0+", h1="+h1+", h2="+h2);
		// A BOM is assumed when both of the first two characters exceed 65000. For example, the
		// bytes FF FE each decode as U+FFFD (65533), so parsing starts at index 2.
		boolean isBeganByBOM = (charsIni1[0]>65000 && charsIni1[1]>65000);
		System.out.println("isBeganByBOM="+isBeganByBOM);
		int beginPos = isBeganByBOM ? 2 : 0;

		// Example: text starting "<?xml" is parsed as XML, and text starting "url=" is parsed as a
		// property list.
		iniFileType = (charsIni1[beginPos]=='<') ? IFT_XML : IFT_PROPLIST;
		System.out.println("iniFileType="+(iniFileType==IFT_XML ? "XML" : "Property List"));
		
		//ini破損対策
		java.util.Vector<Character> temp = new java.util.Vector<Character>();
		// NULs are always dropped. XML mode also drops characters 1 to 31 and 127, which include
		// tabs and line breaks. Property lists keep line breaks because they separate entries.
		for(int i=beginPos; i<charsIni1.length; i++) {
			char c = charsIni1[i];
			if(iniFileType==IFT_XML) {
				if((c>0 && c<' ') || c==0x7f) continue;
			}
			if(c==0) continue;
			
			temp.add(new Character(c));
		}
		char[] charsIni2 = new char[temp.size()];
		for(int i=0; i<temp.size(); i++) {
			charsIni2[i] = temp.get(i).charValue();
		}
		String strIni = new String(charsIni2);
		System.out.println(">>>"+strIni+"<<<");
		
		try {
			// The cleaned text is parsed, not the file again.
			if(iniFileType == IFT_XML) {
				// The cleaned string is turned back into UTF-8 bytes because loadFromXML reads
				// from a byte stream.
				props.loadFromXML(new java.io.ByteArrayInputStream(strIni.getBytes("UTF-8")));
			} else {
				props.load(new java.io.StringReader(strIni));
			}
		} catch(Exception e) {
			e.printStackTrace();
			
			failedAtReadingIniFile(iniFileName);
		}
		return props;
	}
	
	/**
	 * ini読み取り失敗
	 */
	private void failedAtReadingIniFile(String iniFileName){
		String msg=I18N.getString("ClientCore.iniFileReadingFailure1");
		// The argument is shown in brackets. The bundled-resource path passes a message text here
		// rather than a file name.
		if(iniFileName!=null){
			if(I18N.order==I18N.ORDER_OV){
				msg+="\n[" + iniFileName + "]" + I18N.getString("ClientCore.iniFileReadingFailure2");
			} else {
				msg+="\n" + I18N.getString("ClientCore.iniFileReadingFailure2") + "[" + iniFileName + "].";
			}
		}
		showConfirmOK(msg);
		exitSystem();
	}
	
	/**
	 * サーバーのURL等のデータを取得する。
	 */
	void getConnectionInfo(){
		/** url */
		String url="http://localhost/";
		/** port */
		String port="80";
		/** プロキシホスト */
		String proxyHost="";
		/** プロキシポート */
		String proxyPort="";

		// The properties are read once and kept in kbProperties for later calls.
		if(kbProperties==null) kbProperties = getKBProperties();
		Properties props = kbProperties;
		url = props.getProperty("url", "http://localhost/");
		port = props.getProperty("port", "80");
		
		if(url.startsWith(serverURLHead)){
			url = url.substring(serverURLHead.length());
		}
		
		if(url.endsWith("/")) url=KDUtil.trimRightChar(url);
		setServerURL(url, port);
		
		// Only the exact value "on" enables server mode; "true" does not.
		isServer = (props.getProperty("DBAdmin", "false").equals("on"));
		System.out.println("isServer ? "+isServer);
		
		proxyHost = props.getProperty("proxyHost", "");
		proxyPort = props.getProperty("proxyPort", "");
		System.out.println("proxyHost="+proxyHost);
		System.out.println("proxyPort="+proxyPort);

		// A proxy is set only when both its host and its port are non-empty.
		if(!proxyHost.equals("") && !proxyPort.equals("")){
			setProxy(proxyHost, proxyPort);
		}

		// This first startup probe sets prevConnected and the indicator before init probes again.
		callServerMethod("startup");
	}
	
	/**
	 * クライアントが接続するためのサーバーのURLをセットする。
	 * @param url サーバーのアドレス
	 * @param port サーバーのポート
	 */
	private void setServerURL(String url, String port){
		try{
			serverURL=new URL(serverURLHead + url + ":" + port + "/soap/servlet/rpcrouter");
		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("serverURL=[" + serverURL + "]");
	}

	/**
	 * プロキシを設定する。
	 * @param host プロキシホスト
	 * @param port プロキシポート
	 */
	private void setProxy(String host, String port){
		// A non-numeric port leaves 0 as the proxy port.
		int iPort = 0;
		try{
			iPort = Integer.parseInt(port);
		}catch(NumberFormatException e){}

		/* set SOAPHTTPConnection object */
		proxy = new SOAPHTTPConnection();
		proxy.setProxyHost(host);
		proxy.setProxyPort(iPort);

		// From here on, every Call built by callServerMethod uses this transport.
		usingProxy = true;

		System.out.println("Set proxy Host=["+host+"], Port=["+port+"]");
	}
	
	/**
	 * サーバーへユーザ情報を取得するメッソドを追加.
	 */
	public User getUser(String UID){
		// A cache hit returns at once. On a miss, the UID string is parsed into an Integer, the
		// reply string is parsed into a User, and the User is cached under the same key.
		User u = (User)cacheUsers.get(UID);
		if(u!=null) return u;
		
		Parameter[] params={new Parameter("UID", int.class, new Integer(UID), null)};
		Object ret = callServerMethod("getUser", params);
		System.out.println("getUser を呼んだ > "+ret);
		u = new User((String)ret);
		cacheUsers.put(UID, u);
		return u;
	}
	
	/**
	 * サーバーへグループ情報を取得するメッソドを追加.
	 */
	public Group getGroup(String GID){
		// On a miss, the whole group list is fetched and every group up to the match is cached. An
		// unknown GID returns an empty Group that is not cached, so each later lookup of it goes
		// to the server again.
		Group g = (Group)cacheGroups.get(GID);
		if(g!=null) return g;
		
		String groups[] = getGroups(0);
		for(int i=0; i<groups.length; i++) {
			g = new Group(groups[i]);
			String sGID = Integer.toString(g.GID);
			cacheGroups.put(sGID, g);
			if(sGID.equals(GID)) {
				System.out.println("  => サーバから読み込んだ");
				return g;
			}
		}
		g = new Group();
		return g;
	}
	/**
	 * サーバーへグループ名:ユーザ名を取得するメッソドを追加
	 */
	public String getOwnerName(int UID){
		User u = getUser(Integer.toString(UID));
		Group g = getGroup(Integer.toString(u.GID));
		// The result has the form "groupName:userName".
		return g.name + ":" + u.name;
	}
	
	/**
	 * サーバーへグループ一覧を取得するメッソドを追加.
	 */
	public String[] getGroups(int GID) {
		Parameter[] params={new Parameter("GID", int.class, new Integer(GID), null)};
		// Returns null when the call fails or the reply has no value.
		return (String[])callServerMethod("getGroups", params);
	}
	
	/**
	 * サーバーへユーザー一覧を取得するメッソドを追加.
	 */
	public String[] getUsers(int GID){
		Parameter[] params={new Parameter("GID", int.class, new Integer(GID), null)};
		return (String[])callServerMethod("getUsers", params);
	}
	
	/**
	 * サーバーへテーブルシート一覧を取得するメッソドを追加.
	 */
	public String[] getSheets(int GID){
		Parameter[] params={new Parameter("GID", int.class, new Integer(GID), null)};
		return (String[])callServerMethod("getSheets", params);
	}
	
	/**
	 * サーバーへテーブルシート一覧を取得するメッソドを追加.
	 */
	public String[] getSheets(int[] SIDs){
		// This overload sends a list of sheet IDs under the same server method name.
		Parameter[] params={new Parameter("SIDs", int[].class, SIDs, null)};
		return (String[])callServerMethod("getSheets", params);
	}
	
	/**
	 * サーバーへピクチャーイメージを取得するメッソドを追加.
	 */
	public byte[][] getPVImages(int[] IIDs){
		Parameter[] params={new Parameter("IIDs", int[].class, IIDs, null)};
		return (byte[][])callServerMethod("getPVImages", params);
	}

	/**
	 * グループIDを指定して、ピクチャーイメージを取得する。
	 * @param GID グループID
	 * @return ピクチャーイメージのベクトル
	 */
	public Vector<PVImage> getPVImages(int GID){
		Parameter[] params={new Parameter("GID", int.class, new Integer(GID), null)};
		String[] pvs=(String[])callServerMethod("getPVImages", params);
		
		Vector ret = new Vector(20);
		
		StringDynamicArray sdaIID=new StringDynamicArray(20), sdaSize=new StringDynamicArray(20), sdaName=new StringDynamicArray(20);
		for(int i=0; i<pvs.length; i++) {
			// The appended tab and "." keep split from dropping empty trailing fields. For
			// example, "12\t300\t" becomes "12\t300\t\t.", which gives IID 12, size 300 and an
			// empty name.
			String ss[]=(pvs[i]+PS+".").split(PS);
			String sIID=ss[0];
			PVImage pv = (PVImage)cachePvs.get(sIID);
			System.out.println(" key=["+sIID+"]");
			if(pv==null) {
				System.out.println("      no!!!");
				sdaIID.add(sIID);
				sdaSize.add(ss[1]);
				sdaName.add(ss[2]);
			} else {
				// Cached images are added first, so the result does not follow the server's
				// listing order.
				ret.add(pv);
			}
		}
		int n=sdaIID.size();
		if(n>0) {
			int[] IIDs=new int[sdaIID.size()];
			for(int i=0; i<n; i++) {
				IIDs[i]=Integer.parseInt(sdaIID.get(i));
			}
			Parameter[] params2={new Parameter("IIDs", int[].class, IIDs, null)};
			// All missing images are fetched in one batch; imgs[i] must line up with the IIDs in
			// the order they were sent.
			byte[][] imgs=(byte[][])callServerMethod("getPVImages", params2);
			System.out.println("cachePvs へのプール");
			for(int i=0; i<n; i++) {
				// New images are recorded as owned by the current UID and the requested GID.
				PVImage pv = new PVImage(imgs[i], Integer.parseInt(sdaIID.get(i)), GID, UID, sdaName.get(i));
				pv.setSize(Integer.parseInt(sdaSize.get(i)));
				
				ret.add(pv);
				cachePvs.put(Integer.toString(pv.IID), pv);
				System.out.println(" IID="+pv.IID+", "+pv.name);
			}
			System.out.println("---------------------");
			return ret;
		}
		return ret;
	}
	
	/**
	 * ピクチャーイメージをIIDによってサーバより取得する。
	 * @param IID
	 * @return img ピクチャーイメージ
	 */
	public byte[] getImage(int IID){
		Parameter[] params={new Parameter("IID", int.class, new Integer(IID), null)};
		Object ret = callServerMethod("getImage", params);
		return (byte[])ret;
	}
	
	/**
	 * ピクチャーイメージをサーバ上に登録する。
	 * @param img ピクチャーのイメージ
	 * @param GID ピクチャーイメージを保存するグループのID
	 * @return IID ピクチャーイメージに対してIDとして登録されたint値
	 */
	public int registImage(byte[] img, int GID, String name){
		/** 登録するユーザの実際のUID */
		int rUID = UID > 0 ? UID : 1;

		Parameter[] params={
			new Parameter("img", byte[].class, img, null),
			new Parameter("GID", int.class, new Integer(GID), null),
			new Parameter("UID", int.class, new Integer(rUID), null),
			new Parameter("name", String.class, KDUtil.cutStringLength(name, 20), null)
		};
		Object ret = callServerMethod("registImage", params);
		return Integer.parseInt(ret.toString());
	}
	
	/**
	 * ピクチャーイメージをサーバ上に登録する。
	 * @param file 登録するピクチャーのファイル
	 * @param GID ピクチャーイメージを保存するグループのID
	 * @return IID ピクチャーイメージに対してIDとして登録されたint値
	 */
	public int[] registImage(java.io.File file, int GID){
		System.out.println("registImage("+file.getAbsolutePath()+", "+GID+")");
		
		/** ボタン用の画像を追加するパネル */
		PVIViewer pvivr=(GID<1) ? (new PVIViewer(this, PVIViewer.PV_RegistAndCreate, file.getAbsolutePath())) : (new PVIViewer(this, PVIViewer.PV_RegistAndCreate, file.getAbsolutePath(), GID));
		pvivr.setVisible(true);
		if(pvivr.isCanceled()) return null;
		
		// The buffer is sized to the file length and filled with one read call.
		byte[] imgData = new byte[(int)file.length()];
		byte[] sendImgData=null;
		System.out.println("  imgData.length="+imgData.length);
		try{
			java.io.FileInputStream is = new java.io.FileInputStream(file.getAbsolutePath());
			is.read(imgData);
			is.close();
			
			ImageIcon icon = new ImageIcon(imgData);
			
			System.out.println("  ImageIcon 成功");
			ImageFile imgFile=null;
			
			// Example: with the 320x240 defaults, a 640x480 image is converted through
			// createPVFile, while a 300x200 image is sent unchanged.
			if(icon.getIconWidth() > imageFileMaxWidth || icon.getIconHeight() > imageFileMaxHeight){
				//pviファイルへの変換
				
				imgFile = new ImageFile(imageFileMaxWidth, imageFileMaxHeight);
				sendImgData=imgFile.createPVFile(imgData);
			} else {
				sendImgData=imgData;
			}
			
			System.out.println("imageFileMaxSize = (" + imageFileMaxWidth + " x " + imageFileMaxHeight + ")");
			System.out.println("imageFileSize = (" + icon.getIconWidth() + " x " + icon.getIconHeight() + ")");
			System.out.println("  resize 成功");
			
			System.out.println("  pvivr.getSelectedGID()="+pvivr.getSelectedGID());
			int IID = registImage(sendImgData, pvivr.getSelectedGID(), pvivr.getSelectedName());
			System.out.println("  IID="+IID);
			// The icon is rebuilt from the bytes actually sent so that the returned width and
			// height describe them. The result is {IID, width, height, 1 if for background else
			// 0}, or null on cancel or on any exception.
			icon = new ImageIcon(sendImgData);
			return new int[]{IID, icon.getIconWidth(), icon.getIconHeight(), (pvivr.isForBGImage() ? 1 : 0)};
			
		} catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	/** デフォルトの画像ファイルの最大横幅 */
	public static int imageFileDefaultMaxWidth=320;
	
	/** デフォルトの画像ファイルの最大縦幅 */
	public static int imageFileDefaultMaxHeight=240;

	/** 画像ファイルの最大横幅 */
	public static int imageFileMaxWidth;
	
	/** 画像ファイルの最大縦幅 */
	public static int imageFileMaxHeight;
	
	static{
		// The static limits start at the 320x240 defaults and are shared by all instances.
		setImageFileMaxSizeDefault();
	}
	
	/** 画像ファイルの設定サイズをデフォルトにリセットする。 */
	public static void setImageFileMaxSizeDefault(){
		imageFileMaxWidth=imageFileDefaultMaxWidth;
		imageFileMaxHeight=imageFileDefaultMaxHeight;
		
		System.out.println("setImageFileMaxSizeDefault()");
	}

	/**
	 * KBの設定値を利用して、画像ファイルの最大サイズを設定する。
	 * @param w 横幅
	 * @param h 縦幅
	 */
	public static void setImageFileMaxSize(int w, int h){
		// The values are stored as given, with no range check.
		imageFileMaxWidth = w;
		imageFileMaxHeight = h;
		
		System.out.println("setImageFileMaxSize(" + w + "," + h + ")");
	}
	
	public void setCachePVImageName(PVImage pvi) {
		// Only the name of an image that is already in cachePvs is updated.
		PVImage p=(PVImage)cachePvs.get(Integer.toString(pvi.IID));
		p.name=pvi.name;
		cachePvs.put(Integer.toString(p.IID), p);
	}
	
	/**
	 * These fields hold the objects of the most recent server call and are replaced by each call.
	 */
	Call call;
	Parameter par;
	Vector p;
	/**
	 * サーバーのメソッドを引数なし、文字列型一つで呼ぶメソッド
	 * @param method メソッド名
	 * @return 返されたObject型値
	 */
	public Object callServerMethod(String method){
		try{
			call = new Call();
			if(usingProxy){
				call.setSOAPTransport(proxy);
			}
			call.setTargetObjectURI(urn);
			call.setMethodName(method);
			call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
			// The call is invoked with an empty SOAPAction. Any exception marks the connection as
			// lost and returns null.
			Response resp = call.invoke(serverURL, "");
			par = resp.getReturnValue();
			if(par==null) return null;
			informConnection(true);
			return par.getValue();
		}catch(Exception e){
			informConnection(false);
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * サーバーのメソッドを引数複数、値が文字列型で呼ぶメソッド
	 * @param method メソッド名
	 * @param params 引数
	 * @return 返されたObject型値
	 */
	public Object callServerMethod(String method, Parameter[] params){
		try{
			call = new Call();
			if(usingProxy){
				call.setSOAPTransport(proxy);
			}
			call.setTargetObjectURI(urn);
			call.setMethodName(method);
			p = new Vector();
			for(int i=0; i<params.length; i++)
				p.add(params[i]);
			// Parameters are sent in the order of the params array.
			call.setParams(p);
			call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
			Response resp = call.invoke(serverURL, "");
			par = resp.getReturnValue();
			if(par!=null){
				informConnection(true);
				return par.getValue();
			} else {
				return null;
			}
		}catch(Exception e){
			informConnection(false);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 接続状態を保つ。
	 * @param connected このクラスを使用しているクラスの接続状態
	 */
	private void informConnection(boolean connected){
		// The indicator is updated only when a title panel is attached, but prevConnected is
		// always recorded.
		if(tNPanel!=null){
			tNPanel.setConnectionIndicator(connected);
		}
		prevConnected = connected;
	}
	
	/**
	 * システムを終了する。
	 */
	void exitSystem(){
    // Every exit path uses status 0, including the failure paths.
    System.exit(0);	
	}

}
