/*
 * Holds the shared editing state behind the sheets: at startup it connects to the database,
 * creates the tables and loads the sheets, then authenticates users, tracks who is logged in and
 * relays client commands into per-sheet queues. The dbGroup, dbUser, dbSheet and dbImage overloads
 * serve the DB manager and, except for the image insert, first certify the administrator through
 * DBAccess. A client calls login, then loginSheet for each sheet it opens, then calls getCommands
 * repeatedly; logout or a forced login releases that user's locks. The lockedObjects table gates
 * which user may act on an object.
 */
package kd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class KDServer {

	DBAccess dba;		// DB にアクセスするオブジェクト

	// 類似のデータをまとめて保持する
	Hashtable sheets = new Hashtable();		// <sid(String), Sheet> 全てのシート
	/**
	 * Cache of KBUser objects, filled only by client logins; it supplies names for
	 * printLockedObjects and LoggedinUser.toString.
	 */
	Hashtable users = new Hashtable();		// <uid(Integer), KBUser>

	// 現在のオブジェクトの状態
	Hashtable loggedinUsers = new Hashtable();	// <uid, LoggedinUser>
	/**
	 * Key is SID + "-" + OID, value is the locking UID as a decimal String, which
	 * releaseLockedObjects parses back with Integer.parseInt.
	 */
	Hashtable lockedObjects = new Hashtable();	// <sid-oid, uid>
	
	/**
	 * Makes startup run once: a second call returns false without reconnecting or reloading
	 * sheets.
	 */
	private boolean alreadyStarted = false;

	public static final String LoginType_DBMan	= ":db";	// DB マネージャからのログインを示す接尾辞
	
	/**
	 * Field separator that matches the split("\t") in getCommands and separates the fields of the
	 * ForcedSelect line.
	 */
	public static final String PS	= "\t";
	public static final String vs	= ",";		// Value Separator 値区切り文字
	public static final String hyphen = "-";

	/**
	* KDServer のデフォルトコンストラクタ
	*/
	public KDServer(){
		System.out.println("KDServer()");
		startup();
	}
	public static void main(String[] args){
		new KDServer();
	}
	/**
	* コンストラクタから呼ばれるメソッド : 初期化処理
	*/
	public boolean startup(){
		if(alreadyStarted)
		{
			System.out.println("KDServer.startup() [already started]");
			return false;

		}
		
		System.out.println("KDServer.startup()");
		
		dba = new DBAccess("127.0.0.1", "kbdb", "kbserver", "<db-password>");
		// Tables are created before getSheets reads them; the loaded table replaces the empty
		// field, and getSheet adds missing sheets later.
		dba.createKBTables();
		
		sheets = dba.getSheets();
		alreadyStarted = true;
		return true;
	}
	
	public String[] getUsers( int GID ){
		return dba.getUsers( GID );
	}
	/**
	 * When the database has no such user, a default KBUser supplies the info string, so callers
	 * get a string instead of null.
	 */
	public String getUser( int UID ){
		KBUser user = dba.getUser( UID );
		if( user == null )
			user = new KBUser();
		return user.toInfoString();
	}
	public String[] getGroups( int GID ){
		return dba.getGroupsToLeafs( GID );
	}
	public String[] getSheets( int GID ){
		return dba.getSheets( GID );
	}
	public String[] getSheets( int[] SIDs ){
		return dba.getSheets( SIDs );
	}
	/**
	* SID に対応する Sheet を取得する（未登録なら生成して登録する）
	*/
	private Sheet getSheet(String SID){
		Object sheet = sheets.get(SID);
		if(sheet == null){
			Sheet s = new Sheet(Integer.parseInt(SID), dba);
			sheets.put(SID, s);
			return s;
		}
		return (Sheet)sheet;
	}
	/**
	 * Converts to the String key, so 12 and "12" reach the same cached Sheet.
	 */
	private Sheet getSheet(int SID){
		return getSheet(Integer.toString(SID));
	}
	/*
	** イメージとそのプレビュー（64x64）を登録する
	*/
	public int registImage(byte[] img, int GID, int UID, String name) {
		
		ImageFile imgf = new ImageFile(64, 64);
		byte[] pvimg = imgf.createPVFile(img);
		
		return dba.insertImage(GID, UID, name, img, pvimg);
	}
	public byte[] getImage(int IID) {
		
		return dba.getImage(IID);
	}
	public String[] getPVImages( int GID ) {
		
		return dba.getPVImages( GID );
	}
	public byte[][] getPVImages( int[] IIDs ){
		
		return dba.getPVImages( IIDs );
	}

	//■
	// DB マネージャからの request に応じる局面
	//■
	/**
	* KB Groups table に操作を加える（ insert / update / remove ）
	*/
	public int dbGroup(int AUID, int parentGID, String name){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return -1;
		else return dba.insertGroup(parentGID, name);
	}
	/**
	 * Reports true only when updateGroup says more than zero rows changed.
	 */
	public boolean dbGroup(int AUID, String name, int GID){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.updateGroup( GID, name ) > 0 ) return true;
		else return false;
	}
	/**
	 * A group that still has children is refused before removeItem runs; completely is passed
	 * through unchanged.
	 */
	public boolean dbGroup(int AUID, int GID, boolean completely){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.hasGroupChildren( GID ) ) return false;	// グループ削除は子がない場合のみ
		else if( dba.removeItem("groups", GID, completely) > 0 ) return true;
		else return false;
	}
	public boolean dbGroup(int AUID, int GID, int dstParentGID){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.updateGroup(GID, dstParentGID) > 0 ) return true;
		else return false;
	}
	/*
	* KB Users table に操作を加える（ insert / update / remove ）
	*/
	public int dbUser(int AUID, int GID, String name, String password, int color){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return -1;
		else return dba.insertUser(GID, name, password, color);
	}
	public boolean dbUser(int AUID, String name, String password, int color, int UID){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.updateUser(name, password, color, UID) > 0 ) return true;
		else return false;
	}
	public boolean dbUser(int AUID, int UID, boolean completely){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.removeItem("users", UID, completely) > 0 ) return true;
		else return false;
	}
	public boolean dbUser(int AUID, int UID, int dstGID){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.updateUser(UID, dstGID) > 0 ) return true;
		else return false;
	}
	/**
	* KB Sheet table に操作を加える（ insert / update / remove ）
	*/
	public int dbSheet(int AUID, int GID, String name, int width, int height, int gridWidth, int fontSize){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return -1;
		else return dba.insertSheet(GID, name, width, height, gridWidth, fontSize);
	}
	public boolean dbSheet(int AUID, String name, int width, int height, int gridWidth, int fontSize, int SID){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.updateSheet(name, width, height, gridWidth, fontSize, SID) > 0 ) return true;
		else return false;
	}
	public boolean dbSheet(int AUID, int SID, boolean completely){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.removeItem("sheetprops", SID, completely) > 0 ) return true;
		else return false;
	}
	public boolean dbSheet(int AUID, int SID, int dstGID){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.updateSheet(SID, dstGID) > 0 ) return true;
		else return false;
	}
	/*
	* KB Images table に操作を加える（ insert / update / remove ）
	*/
	public int dbImage(int AUID, int GID, int UID, String name, byte[] image, byte[] pv){
		return -1;		// 未実装
	}
	/**
	 * Renames an image and reports true when at least one row changed; the following two overloads
	 * remove it or move it to another group.
	 */
	public boolean dbImage(int AUID, String name, int IID){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.updateImage(name, IID) > 0 ) return true;
		else return false;
	}
	public boolean dbImage(int AUID, int IID, boolean completely){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.removeItem("images", IID, completely) > 0 ) return true;
		else return false;
	}
	public boolean dbImage(int AUID, int IID, int dstGID){
		if( !dba.certifyAdminUser(AUID, KBUser.AL_OK) ) return false;
		else if( dba.updateImage(IID, dstGID) > 0 ) return true;
		else return false;
	}

	//■
	// KD クライアントからの request に応じる局面
	//■

	/**
	* login の結果コード
	*/
	public static int LoginSuccess				= 1;
	public static int LoginAlreadyLoggedIn		= -1;
	public static int LoginPassWordIncorrect	= -2;
	public static int LoginUserNotExists		= -3;
	public static int LoginUserIsNotAdmin		= -4;
	
	/**
	* UID で示されるユーザが存在して、かつ同じ UID のユーザがログインしていない場合は、
	* ユーザをログインさせる。結果コード（ LoginSuccess 等）を返す。
	* @param ipaddress ユーザの IP アドレス（を文字列にしたもの）。LoginType_DBMan で終わる場合は認証のみ行う
	*/
	public int login(int UID, String password, String ipaddress){
		// For example "host:db" marks a DB manager request, which only verifies credentials and
		// admin level and never enters loggedinUsers.
		boolean forDBMan = ipaddress.endsWith(LoginType_DBMan);
		
		System.out.println("[login] UID="+UID+", ipaddress="+ipaddress);
		
		System.out.println("   ------ ... LoginAlreadyLoggedIn=" + LoginAlreadyLoggedIn);

		int ret = 0;
		KBUser user = dba.getUser(UID);
		System.out.println("   user.info: " + user);
		if(user == null){
			ret = LoginUserNotExists;
			System.out.println("  指定されたユーザは登録されていない");
		}
		else{
			// The user is cached before the password is checked, so a failed attempt still fills
			// users.
			if(	(users.get(new Integer(UID)) == null) && !forDBMan
					){
				users.put(new Integer(UID), user);
			}
			
			if(user.identify(password)){
				// Checked after the password, so a wrong password reports LoginPassWordIncorrect
				// even for a logged-in UID; a DB manager check is also refused while that UID is
				// logged in as a client.
				if(!loggedinUsers.containsKey(new Integer(user.UID))){
					if(forDBMan){	// ログイン可否を判断して、ログインはさせない
						ret = (dba.certifyAdminUser(UID, KBUser.AL_OK)) ? LoginSuccess : LoginUserIsNotAdmin;
						System.out.println("  KDSへのログイン [" + user.name + "(" + user.UID + ")]: " + ipaddress + " (" + getTimeString() + ") 認証" + ((ret == LoginSuccess) ? "OK" : "NG"));
					}
					else{
						loggedinUsers.put(new Integer(user.UID), new LoggedinUser(user.UID));
						ret = LoginSuccess;
						System.out.println("  KDSへのログイン完了 [" + user.name + "(" + user.UID + ")]: " + ipaddress + " (" + getTimeString() + ")");
						printLoggedinUsers();
					}
				}
				else{
					ret = LoginAlreadyLoggedIn;
					System.out.println("  KDSへ既にログイン済み");
				}
			}
			else{
				ret = LoginPassWordIncorrect;
				System.out.println("  パスワードが不一致");
			}
		}
		
		return ret;
	}
	/**
	* 強制ログイン：この UID が編集中のシートから外し、ロックしているオブジェクトを開放する
	*/
	public void login(int UID){
		
		System.out.println("[login(強制)] UID = "+UID);
		LoggedinUser lu = (LoggedinUser)loggedinUsers.get(new Integer(UID));
		
		// 編集中シート処理
		if( ( lu != null ) && ( lu.loggedinSheets != null ) ) {
			int[] SIDs = new int[lu.loggedinSheetsNum];
			for( int i=0; i<lu.loggedinSheetsNum; i++ ) {
				SIDs[i] = lu.loggedinSheets[i].SID;
			}
			for( int i=0; i<SIDs.length; i++ ){
				logoutSheet(UID, SIDs[i]);
			}
		}
		// LockedObjects 処理
		releaseLockedObjects( UID );
	}
	/**
	* UID−user.UID で示されるユーザを、ログイン位置から外す。
	* @param UID user.UID
	*/
	public void logout(int UID){
		System.out.println("[logout] UID = "+UID);
		loggedinUsers.remove(new Integer(UID));
		releaseLockedObjects(UID);
		printLoggedinUsers();
	}
	/**
	* ログアウト時, ログイン時（強制）にロックしているオブジェクトを開放
	*/
	void releaseLockedObjects( int UID ) {
		Enumeration en = lockedObjects.keys();
		while( en.hasMoreElements() ) {
			String LID = (String)en.nextElement();
			String[] SID_OID = LID.split("-");
			String sLockedUID = (String)lockedObjects.get( LID );
			int iLockedUID = Integer.parseInt( sLockedUID );
			if( iLockedUID == UID ) {
				getSheet( SID_OID[0] ).addCommand( sLockedUID, new String[]{ "_", SID_OID[1], KDAction.Select, KDAction.False } );
				lockedObjects.remove( LID );
			}
		}
	}

	/**
	* 指定された UID で、指定された SID シートに authorship を残し、
	* そのシートに対する editor ユーザリストに登録する。ついでに LoggedIn 処理もする。
	*/
	public void loginSheet(int UID, int SID, int authorship){
		getSheet( Integer.toString(SID) ).addUser(UID, authorship);
		((LoggedinUser)loggedinUsers.get(new Integer(UID))).addLoggedinSheet(SID);
		System.out.println("[loginSheet]");
		printLoggedinUsers();
	}
	/**
	* 指定された UID で、指定された SID シート（編集中シートリスト）から外す
	*/
	public void logoutSheet(int UID, int SID){
		getSheet( Integer.toString(SID) ).removeUser(UID);
		((LoggedinUser)loggedinUsers.get(new Integer(UID))).removeLoggedinSheet(SID);
		System.out.println("[logoutSheet]");
		printLoggedinUsers();
	}

	/**
	* コマンド実行ルーチン：KD クライアントから送られてきたコマンドをサーバ側で実行する（サーバのオブジェクトを弄る）
	* オブジェクトのロック状態に基づいてコマンドを受け付け、ログイン中シートのコマンド集をクライアントサイドに返す。
	* 
	* @param UID				コマンドを送ってきたユーザの UID-user.UID
	* @param executedCommands	各オブジェクトに対する一連のコマンド
	*/
	public synchronized String[] getCommands(int UID, String[] executedCommands){
		StringDynamicArray allCommands = new StringDynamicArray(100);
		try {
		String[] args;
		
		String sUID = Integer.toString(UID);

		// 引数
		String SID;			// シートＩＤ	<- args[0]
		String OID;			// オブジェクトＩＤ < args[1];
		String LID;			// = SID+"-"+OID
		String op;			// 操作コマンド< args[2]

		// コマンド及び値取り出しループ
		for(int i=0, n=executedCommands.length; i<n ; i++){
			// 引数のパース
			args = executedCommands[i].split("\t");
			// Commands with fewer than four fields are logged and skipped.
			if( args.length < 4 ) {
				System.out.println("XXXXX KDServer.getCommand() UID=" + UID + ", args=" + args.length + " (" + getTimeString() + ")");
				for( int j=0; j<args.length; j++ ) {
					System.out.println("        args[" + j + "]=" + args[j]);
				}
			}
			else try {
				SID = args[0];
				OID = args[1];
				LID = SID + "-" + OID;
				op	= args[2];

				// 実行指定されたコマンドに対するオーナーの処理
				if( op.equals( KDAction.MouseStatus ) ){
					// とりあえず一切の条件に関わらず現状態を告知する
					getSheet(SID).addCommand(sUID, args);
				}
				else if( op.equals( KDAction.Select ) && args[3].equals( KDAction.False ) ){	// 選択解除コマンド
					// OID "-9" frees every lock on this sheet, whoever holds it, and queues one
					// deselect-all command for the sheet.
					if(OID.equals("-9")){	// 全部解除
						// 当該シート上のロックを全て解除
						Enumeration en = lockedObjects.keys();
						String unlockLID;
						String unlockSID;
						while(en.hasMoreElements()){
							unlockLID = (String)en.nextElement();
							int pos = unlockLID.indexOf("-");
							unlockSID = unlockLID.substring(0, pos);
							if(unlockSID.equals(SID)){
								lockedObjects.remove(unlockLID);
							}
						}
						getSheet(SID).addCommand(sUID, new String[]{ SID, "-9", KDAction.Select, KDAction.False });
						continue;
					}

					// A deselect for an unlocked object is dropped. For an object locked by
					// another user, the lock stays but the deselect is still queued.
					String target = (String)lockedObjects.get( LID );	// 指定オブジェクトをロックしている人
					if( target != null ){
						// 自分がロックしていたオブジェクトならロックを解除する
						if( target.equals( sUID ) ) lockedObjects.remove( LID );
						getSheet(SID).addCommand(sUID, args);
					}
				}
				// ロックすべきオブジェクトに対する条件別動作
				else{
					// 当該UIDに対する当該LIDのロック状態チェック
					String target = (String)lockedObjects.get( LID );	// 指定オブジェクトをロックしている人

					// 一切ロックされていない状態（誰からの操作も受け付ける）
					if(target == null){
						if( op.equals( KDAction.Select ) && args[3].equals( KDAction.True ) ) lockedObjects.put(LID, sUID);
						getSheet(args[0]).addCommand(sUID, args);
					}
					// すでにこのユーザがロックしている
					else if(target.equals( sUID )){
						getSheet(args[0]).addCommand(sUID, args);
					}
					// 指定オブジェクトは他ユーザがロックしていて、いかなるコマンドも受け付けず
					else{
						// ロック状態試験用
						System.out.println("            >> locked! LID="+LID+", UID="+(String)lockedObjects.get( LID ) );
					}
				}	// END if( op.equals(KDAction.Select) && args[3].equals(KDAction.False) ){
			}	// END if( args.length < 4 )
			catch( Exception e ) {
				// A command that fails is skipped; the rest of the batch is still processed.
				e.printStackTrace();
			}
		}	// END for(int i=0, n=executedCommands.length; i<n ; i++){
		

		// ログイン中シートのコマンドを集め、
		// 6回に1回、ロック中オブジェクトの選択状態をクライアントに知らせる
		LoggedinUser lu = (LoggedinUser)loggedinUsers.get(new Integer(UID));
		if(lu != null){
			for(int i=0, n=lu.loggedinSheetsNum; i<n; i++){
				if(lu.loggedinSheets[i] != null){
					lu.loggedinSheets[i].getCommands(sUID, allCommands);
				}
			}
			if(lu.forcedSelectCount == 0){
				getLockedObjectOIDs(lu, allCommands);
			}
			lu.forcedSelectCount += 1;
			if(lu.forcedSelectCount > 5){
				lu.forcedSelectCount = 0;
			}
		}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		return allCommands.getArray();
	}
	/**
	* 指定シートの現在の状態を取得する
	*/
	public String getCommands(int UID, int SID){
		return getSheet(SID).getIDValues( UID );
	}
	/**
	 * Builds a readable report joined with "<br>" from the same data that
	 * getLockedObjectOIDs(LoggedinUser, ...) produces.
	 */
	public String getLockedObjectOIDs( int UID, String mode ) {
		LoggedinUser lu = (LoggedinUser)loggedinUsers.get(new Integer(UID));
		String ret = "getLockedObjectOIDs: <br>" + "lockedObjects.size()=" + lockedObjects.size() + "<br>";
		if( lu == null ){
			ret += "nobody";
		}
		else{
			StringDynamicArray a = new StringDynamicArray();
			getLockedObjectOIDs(lu,a);
			ret += "lu.forcedSelectCount=" + lu.forcedSelectCount;
			for(int i=0; i<a.size(); i++)
				ret += ", " + a.get(i);
			ret += "<br>lu.getLoggedinSheetSIDs()=" + lu.getLoggedinSheetSIDs();
		}
		return ret;
	}
	/**
	* （それぞれの）シート面について、ロックしているオブジェクトの状況を取得する
	*/
	public void getLockedObjectOIDs( LoggedinUser lu, StringDynamicArray commands ) {
		// Taking distinct SIDs means a sheet joined twice still yields one line.
		Hashtable SIDs = lu.getLoggedinSheetSIDs();
		Enumeration en = SIDs.keys();
		while( en.hasMoreElements() ){
			String SID = (String)en.nextElement();
			
			StringBuffer lockedObjectOnSheet = new StringBuffer();
			Enumeration LIDs = lockedObjects.keys();
			while(LIDs.hasMoreElements()){
				String LID = (String)LIDs.nextElement();
				String[] SID_OID = LID.split("-");
				if(SID_OID[0].equals(SID)){
					lockedObjectOnSheet.append( PS );
					lockedObjectOnSheet.append( SID_OID[1] );
					lockedObjectOnSheet.append( PS );
					lockedObjectOnSheet.append( lockedObjects.get(LID) );
				}
			}
			if(lockedObjectOnSheet.length() > 0){
				commands.add( SID + PS + "-3" + PS + "-9" + PS + "_" + PS + KDAction.ForcedSelect + lockedObjectOnSheet.toString() );
			}
		}
	}


	
	void printLoggedinUsers(){
		System.out.println("   ログイン中のユーザ... (" + getTimeString() + ")");
		for(Enumeration en=loggedinUsers.elements() ; en.hasMoreElements();)
			System.out.println("    - " + ((LoggedinUser)en.nextElement()).toString());
		System.out.println("   ------");
		System.out.println();
	}
	void printLockedObjects(){
		System.out.println("    ロック中のオブジェクト...");
		Enumeration keys = lockedObjects.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();	// LID
			KBUser u = (KBUser)users.get(new Integer(lockedObjects.get(key).toString()));
			System.out.println("       - "+key + " [" + ((u==null) ? "?" : u.name) + "]");
		}
		System.out.println();
	}
	
	public void postError(String error){
		System.out.println("XXXXXX"+error);
	}
	
	/**
	 * Clears logins and locks and resets each cached Sheet; the users cache and the database are
	 * left untouched.
	 */
	public void reset(){
		System.out.println("KDServer.reset");
		loggedinUsers.clear();
		lockedObjects.clear();
		Enumeration en = sheets.elements();
		while(en.hasMoreElements())
			((Sheet)en.nextElement()).reset();
	}

	public static String getTimeString() {
		return DFTime.format(new Date());
	}
	/**
	 * Formats with a two-digit year, month, day and 24-hour time.
	 */
	static SimpleDateFormat DFTime = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

	/**
	* inner class: ログイン中のユーザ―の状況
	*/
	class LoggedinUser{
		int UID = -1;
		int increment = 10;
		Sheet[] loggedinSheets = new Sheet[increment];	// ログイン中のシート
		int loggedinSheetsNum = 0;
		// 6回に1回、選択状態をクライアントに知らせるためのカウンタ
		int forcedSelectCount = 0;
		
		/**
		* ログイン中ユーザを生成する
		* @param UID user.UID
		*/
		public LoggedinUser(int UID){
			this.UID = UID;
		}
		public void addLoggedinSheet(int SID){
			System.out.println( "KDServer.addLoggedinSheet() UID=" + UID + ", SID=" + SID );
			// When the array is full it grows by increment, for example from 10 to 20 slots.
			if( loggedinSheets.length <= loggedinSheetsNum ){
				Sheet[] old = loggedinSheets.clone();
				loggedinSheets = new Sheet[loggedinSheetsNum+increment];
				System.arraycopy(old, 0, loggedinSheets, 0, old.length);
			}
			loggedinSheets[loggedinSheetsNum] = getSheet(SID);
			loggedinSheetsNum++;
		}
		/**
		 * Removes only the first match by moving the last entry into its slot, so order is not
		 * kept: [A,B,C] minus A becomes [C,B].
		 */
		public void removeLoggedinSheet(int SID){
			System.out.println( "KDServer.removeLoggedinSheet() UID=" + UID + ", SID=" + SID );
			int index = -1;
			for(int i=0; i<loggedinSheetsNum; i++){
				if(loggedinSheets[i].SID == SID){
					index = i;
					break;
				}
			}
			if(index > -1){
				int lastIndex = loggedinSheetsNum -1;
				if(index == lastIndex){
					loggedinSheets[index] = null;
				}
				else{
					// 最後のものを、現在削除対象の場所に移し変えて、最後を null
					loggedinSheets[index] = getSheet(loggedinSheets[lastIndex].SID);
					loggedinSheets[lastIndex] = null;
				}
				loggedinSheetsNum--;
			}
		}
		/**
		* ログイン中シートのシートＩＤを、重複を除いて Hashtable にして取り出すメソッド。
		* @return Hashtable <String SID, String SID>
		*/
		public Hashtable getLoggedinSheetSIDs(){
			Hashtable SIDs = new Hashtable();
			for(int i=0, n=loggedinSheetsNum; i<n; i++){
				String sSID = Integer.toString(loggedinSheets[i].SID);
				SIDs.put( sSID, sSID );
			}
			return SIDs;
		}
		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer();
			// Returns an empty string when the user is not in the users cache.
			KBUser u = (KBUser)users.get(new Integer(UID));
			if( u != null ){
				sb.append("" + u.name);
				sb.append("(");
				sb.append(u.UID);
				sb.append(") [");
				for(int i=0 ; i<loggedinSheetsNum ; i++){
					sb.append(loggedinSheets[i].SID);
					sb.append(", ");
				}
				sb.append("]");
			}
			return sb.toString();
		}
	}
}
