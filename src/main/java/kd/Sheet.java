/*
 * Keeps the server-side state of one sheet: its read-write and read-only users, a mouse-update
 * queue for each user, a shared list of local commands that are never stored, each user's read
 * position in that list and in the database commands, and the highest object ID issued per type
 * under the keys "n", "g" and "l". addCommand routes each incoming command: mouse updates are
 * copied into every user's queue, and Login, Logout and Select lines go to the local list. All
 * other commands get server-issued IDs when asked and are inserted through DBSheet. getCommands
 * gives one user its pending mouse updates, database commands and local commands, and advances
 * that user's positions. The DBSheet is created on the first call that needs it, and creating it
 * reloads the highest IDs from the stored commands; every per-user table is keyed by the UID as a
 * decimal string.
 */
package kd;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

/** Sheet.java: DBSheetクラスを介したシートの管理*/
public class Sheet
{
	/** このシートID*/
	int	SID;
	/** このシートにおける最大のOIDテーブル*/
	Hashtable	maxOIDs = new Hashtable();

	/** <b>書き込み権限のあるユーザのリスト<b><br>
	 * キー、値ともにUID
	 * */
	Hashtable	usersRW = new Hashtable();
	/** 読み出し専用権限のあるユーザのリスト
	 * キー、値ともにUID
	 * */
	Hashtable	usersRO = new Hashtable();
	
	/** マウスの各ユーザの状態 UIDとマウス状態文字列の配列(StringDynamicArray)の組*/
	Hashtable	mouseStatus = new Hashtable();

	/** 次にロードするデータベースコマンドのCIDテーブル*/
	Hashtable	nextStartCIDs = new Hashtable();
	/** 次にロードするDBに書き込まれないローカルコマンドのコマンドインデックステーブル*/
	Hashtable	nextStartLocalCommandIndices = new Hashtable();
	/** DBに書き込まれないローカルコマンドの文列*/
	StringDynamicArray	localCommands = new StringDynamicArray(100);

	/** このエリアのDBシートクラス*/
	DBSheet	dbs = null;

	/** データベースサーバ名*/
	String	server;
	/** データベース名*/
	String	db;
	/** データベースユーザ名*/
	String	username;
	/** データベースパスワード*/
	String	password;

	/** 同期用のオブジェクト*/
	Object	lockLocalCommand = new Object();

	/**
	 * 新規オブジェクト作成時に使用するOID
	 *  */
	static String	OID_create = "_";
	/** マウスに関するコマンドのCID*/
	static String	CID_mouse = "-1";
	/** ログインに関するコマンドのCID*/
	static String	CID_login = "-2";

	/** タブ区切り文字列*/
	static String	PS = "\t";

	/**　コンストラクタ	 */
	public Sheet(int SID, DBAccess dba)
	{
			// Only the connection settings are copied here; the DBSheet is built later by
			// prepareDBSheet, so constructing a Sheet does not touch the database.
			this.SID = SID;
			server = dba.server;
			db = dba.db;
			username = dba.username;
			password = dba.password;
	}
	
	void prepareDBSheet()
	{
		// The highest IDs are rebuilt right after the DBSheet exists, so an ID issued afterwards
		// continues from what is already stored instead of restarting at 0.
		dbs = new DBSheet(server, db, username, password, SID);
		updateNextOIDs();
	}

	/**	 ユーザの追加
	 *
	 * @param UID
	 * @return 成功したらtrue、同じユーザが既にいる場合はfalseを返す
	 */
	public boolean addUser(int UID, int authorship)
	{
		// ＤＢにアクセスするのでDBSheetがない場合には生成する
		if(dbs==null)
			prepareDBSheet();

		String sUID = Integer.toString(UID);

		// UIDがRWかRO上に見つかったら falseを返す
		System.out.println("Sheet[" + SID + "].addUser");

		// Both lists are checked, so a UID holds only one authorship and a second addUser for it
		// changes nothing.
		if(
			usersRW.containsKey(sUID) ||
			usersRO.containsKey(sUID)
		)
			return false;
		else if(authorship == KBUser.AS_ReadWrite)
		{
			usersRW.put(sUID, sUID);
			System.out.println(" " + UID +  "->RW");
		}
		else
		{
			usersRO.put(sUID, sUID);
			System.out.println(" " + UID +  "->RO");
		}

		// A new user starts at database index 0 and local index 0. setNextStartCommandIndex
		// accepts the 0 because an unknown user reads as -1, so the user is sent the stored
		// commands from that index and every local line still in the list, its own Login included.
		setNextStartCommandIndex(sUID, 0);
		nextStartLocalCommandIndices.put(sUID, new Integer(0));
		// Without a queue the user would get no mouse updates, since addCommand only fills queues
		// that already exist.
		mouseStatus.put(sUID, new StringDynamicArray(20));
		// The authorship sits in args[1], the slot addCommand reads as the OID, so the local line
		// becomes UID, authorship, Login and "." joined by tabs; addCommand never reads args[0].
		addCommand(sUID, new String[]{"SID", Integer.toString(authorship), KDAction.Login, "."});
		return true;
	}

	/** 	ユーザの削除 and 記録	 */
	public void removeUser(int UID)
	{
		// The Logout line is appended only after the purge below, so it survives the purge and the
		// remaining users receive it. It is written only when the UID was in one of the two lists.
		String sUID = Integer.toString(UID);

		// ユーザとして存在した場合に、rU, rUR は削除されたUIDを返す
		Object rU = usersRW.remove(sUID);
		Object rUR = usersRO.remove(sUID);

		System.out.println("removeUser(" + sUID + ")");

		// The purge and the index rewrite run under the same lock that guards local appends in
		// addCommand and reads in getCommands, so no reader sees the list and the positions out of
		// step.
		synchronized(lockLocalCommand)
		{
			// The user's entries are removed first, so the loop below rebuilds positions only for
			// users who remain.
			nextStartCIDs.remove(sUID);
			nextStartLocalCommandIndices.remove(sUID);
			mouseStatus.remove(sUID);

			int n = localCommands.size();
			int m = nextStartLocalCommandIndices.size();

			// 残りのユーザーたのローカルコマンドインデックス配列
			RemainedUserInfo[] ruis = new RemainedUserInfo[m];

			// コマンド配列
			StringDynamicArray sda = new StringDynamicArray(200);

			// 残りのユーザーたのローカルコマンドインデックス配列の初期化
			Enumeration uids = nextStartLocalCommandIndices.keys();
			int i, j;
			for(j=0; j<m; j++)
			{
				String uid = (String)uids.nextElement();
				int nslci = ((Integer)nextStartLocalCommandIndices.get(uid)).intValue();
				// Both indices start at the user's current position; postIndex then drops by one
				// for each purged line that lay before it.
				ruis[j] = new RemainedUserInfo(uid, nslci, nslci);
			}

			// 配列コピーの際に、削除したユーザのコマンドを除く
			for(i=0; i<n; i++)
			{
				String cmd = localCommands.get(i);
				// The owner UID is the text before the first tab, since addCommand starts every
				// local line with UID and a tab. Example: the list is A0, X1, A2, X3, X is
				// removed, and user A is at 3. X1 lies before 3, so A moves to 2; X3 does not. The
				// new list A0, A2 leaves A at 2, its end, so A has read the same lines as before.
				String cmdUID = cmd.substring(0, cmd.indexOf(PS));
				if(cmdUID.equals(sUID))
				{
					for(j=0; j<m; j++)
						if(i<ruis[j].preIndex)
							ruis[j].postIndex--;
				}
				else
					sda.add(cmd);
			}

			// 残りのユーザのコマンドインデックスを再設定する
			localCommands = sda;
			for(j=0; j<m; j++)
				nextStartLocalCommandIndices.put(ruis[j].UID, new Integer(ruis[j].postIndex));
		}

		// Logoutコマンドを書き込む
		// OIDは常に-1である
		if(rU!=null || rUR!=null)
			addCommand(sUID, new String[]{"SID", "-1", KDAction.Logout, "."});

	}

	/** リムーブ・ユーザ時に使用する、ユーザごとのローカルコマンドインデックス情報*/
	private class RemainedUserInfo
	{
		/** このローカルコマンドリストのUID*/
		String	UID;
		/** コマンド削除前のこのユーザのコマンドインデックス*/
		int     preIndex;
		/** コマンド削除後のこのユーザのコマンドインデックス*/
		int     postIndex;
		/** コンストラクタ*/
		public RemainedUserInfo(String uid, int pre, int post)
		{
			UID = uid;
			preIndex = pre;
			postIndex = post;
		}
	}

	/** 保存されるべきの次に表れるDBコマンドのインデックスの取得	 */
	private int getNextStartCommandIndex(String UID)
	{
		Integer index = (Integer)nextStartCIDs.get(UID);
		// -1 marks a user with no entry, either never added or already removed.
		return (index==null) ? -1 : index.intValue();
	}

	/** 保存されるべきの次に表れるDBコマンドのインデックスの設定	 */
	private void setNextStartCommandIndex(String UID, int index)		// 注意：必ず重複チェックをしなければならない
	{
	  // The stored index only moves forward. With 5 stored, 8 is kept and 3 is refused and logged,
	  // while -1 is dropped silently; an unknown user reads as -1, so any index from 0 is accepted
	  // for it.
	  int nsci = getNextStartCommandIndex(UID);
		if(index>nsci)
			nextStartCIDs.put(UID, new Integer(index));
		else if(index != -1)
		{
			System.out.println(
				"XXXXX Sheet.setNextStartCommandIndex() "+
				"SID="+SID+", UID="+UID+", index:"+index+" <= nsci:"+getNextStartCommandIndex(UID));
		}
	}

	/** OIDの作成	 とともに最大OIDテーブルの同時更新*/
	private String getNextOID(String type, int num)
	{
		Object ret = maxOIDs.get(type);
		// num IDs are reserved and the last one is returned, counting from -1 when the type is
		// new. With no entry and num 1 the result is 0; with max 4 and num 3 the max becomes 7,
		// reserving 5, 6 and 7.
		int max = ( ret==null ) ? -1+num : ((Integer) ret).intValue()+num;
		maxOIDs.put(type, new Integer(max));
		return Integer.toString(max);
	}

	/** 最大OIDの取得	 */
	private int getMaxOID(String type)
	{
		Object ret = maxOIDs.get(type);
		return( ret==null ) ? -1 : ((Integer) ret).intValue();
	}

	/** 最大OIDの設定	 とOIDテーブルの同時更新*/
	private String setMaxOID(String type, int max)
	{
		// The value is stored as given without comparing it to the current max, so among the rows
		// of one type the last one read wins.
		maxOIDs.put(type, new Integer(max));
		return Integer.toString(max);
	}

	/** 最大OIDのエリアDBからの再取得	 */
	private void updateNextOIDs()
	{
		String op;
		int OID;

		// Each row is read as the operation in column 1, the OID in column 2 and the parameters in
		// column 3. A CreateObjects row advances the maxima by the counts in its parameters, other
		// creation rows set the max of their type to their OID, and other operations change
		// nothing.
		ResultSet rset=dbs.getOIDs();
		try
		{
			while(rset.next())
			{
				op=rset.getString(1);
				if(op.equals(KDAction.CreateObjects))
					updateNextOIDs(rset.getString(3));
				else
				{
				  OID=Integer.parseInt(rset.getString(2));
					if(op.equals(KDAction.CreateNode) || op.equals(KDAction.CreateImageNode) )
						setMaxOID("n", OID);
					else if(op.equals(KDAction.CreateGroup) )
						setMaxOID("g", OID);
					else if(op.equals(KDAction.CreateLink) )
						setMaxOID("l", OID);
				}
			}
			// An exception stops the scan and is printed, leaving the maxima as far as they had
			// been read; the result set is then not closed here.
			rset.close();
		}
		catch(Exception e) {e.printStackTrace();}

		System.out.println("  Sheet.updateNextOIDs() SID = "+ SID);
		System.out.println("      nodeMaxOID  > "+maxOIDs.get("n"));
		System.out.println("      groupMaxOID > "+maxOIDs.get("g"));
		System.out.println("      linkMaxOID  > "+maxOIDs.get("l"));
	}

	/** 	 OIDの評価とOIDの更新	 サーバー*/
	private String updateNextOIDs(String[] args)
	{
	  // Only the OID "_" asks for a server-issued ID; any other OID is returned unchanged and
	  // leaves the maxima as they are.
	  String OID = args[1];
	  String op = args[2];

		// サーバ側でのOIDの生成
		// OID = "_" の指示の設定
			if(OID.equals(OID_create))
			{
				if(op.equals(KDAction.CreateNode) || op.equals(KDAction.CreateImageNode))
					OID = getNextOID("n", 1);
				else if(op.equals(KDAction.CreateGroup))
					OID = getNextOID("g", 1);
				else if(op.equals(KDAction.CreateLink))
					OID = getNextOID("l", 1);
				else if(op.equals(KDAction.CreateObjects))
				{
				  // The bases are the first IDs of each reserved block: with node max 9 and
				  // args[5] "3", the base is 10 and the max becomes 12, reserving 10 to 12. They
				  // are appended to args[4] so addCommand stores them in the parameters, while the
				  // returned OID stays "_".
				  int baseIDFNode  = getMaxOID("n") + 1;
				  int baseIDFGroup = getMaxOID("g") + 1;
				  int baseIDFLink  = getMaxOID("l") + 1;
					getNextOID("n", Integer.parseInt(args[5]));
					getNextOID("g", Integer.parseInt(args[6]));
					getNextOID("l", Integer.parseInt(args[7]));
					args[4] += PS + baseIDFNode +PS+ baseIDFGroup +PS+ baseIDFLink;
				}
			}
		return OID;
	}

	/** 	 エリアのDBからロードした場合に評価し最大OIDを設定	 */
	private void updateNextOIDs(String param)
	{
	  // The split follows the layout built in addCommand: params begins with args[3], then args[4]
	  // with its three appended bases. When those fields hold no tabs, the counts from args[5] to
	  // args[7] land at positions 5 to 7.
	  String[] args = param.split(PS);
		getNextOID("n", Integer.parseInt(args[5]));
		getNextOID("g", Integer.parseInt(args[6]));
		getNextOID("l", Integer.parseInt(args[7]));
	}

	/** 操作情報の受け取るコマンドの追加	 DBとの接続*/
	public void addCommand(String UID, String[] args)
	{
	  String OID, op, params;
	  int i;
	  String ms;
	  StringDynamicArray sda;

		// ＤＢにアクセスするのでDBSheetがない場合には生成する
		if(dbs==null)
			prepareDBSheet();

		// Any exception, such as a missing argument or a UID that is not a number, is printed and
		// the command is dropped.
		try
		{
			OID = args[1];
			op = args[2];

			// マウス・ステータスのＤＢ書込無し
			if(op.equals(KDAction.MouseStatus))
			{
				// 引数が足りない場合は何もしない
				if(args.length < 6)
					return;

				// 各ユーザのマウスステータス配列にこのマウス情報を追加する
				ms = UID + PS + OID + PS + op + PS + args[3] + PS + args[4] + PS + args[5];
	      // The update goes into every user's queue, the sender's own included. Each queue is
	      // locked on its own because getCommands copies and clears it under that lock.
	      Enumeration en = mouseStatus.elements();
				while(en.hasMoreElements())
				{
					sda = (StringDynamicArray)en.nextElement();
					synchronized(sda) { sda.add(ms); }
				}
				return;
			}

			// 複数ユーザ間で共有しない情報のＤＢ書込無し
			else if(op.equals(KDAction.Login) || op.equals(KDAction.Logout) || op.equals(KDAction.Select))
			{
				synchronized(lockLocalCommand)
				{
					// Only args[3] is kept for local lines; any further arguments are dropped.
					localCommands.add(UID + PS + OID + PS + op + PS + args[3]);
				}
				return;
			}

			// サーバ側でのOIDの生成
			// OID = "_" の指示の設定
			OID = updateNextOIDs(args);

			// パラメータ文字列を構成する
			StringBuffer sb = new StringBuffer(args[3]);
			// The ID step just above must run first, because for CreateObjects it extends args[4]
			// before the parameters are joined; args[3] onward are joined with tabs.
			int n = args.length;
			for(i=4; i<n; i++)
			{
				sb.append(PS);
				sb.append(args[i]);
			}
			params = sb.toString();

			// データベースにコマンドの登録
			int maxCID = dbs.insertCommand(Integer.parseInt(UID), OID, op, params);
			// A result of zero or less is only logged; the command is not retried and no error
			// reaches the caller.
			if(maxCID <= 0)
				System.out.println(
				"XXXXX Sheet.addCommand() "+
				"SID="+SID+
				", UID="+UID+
				", OID="+OID+
				", op="+op+
				", param="+params);
		}catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Appends to allCommands, in order, the user's queued mouse updates tagged with CID "-1", the
	 * database commands from the user's stored index, and the unread local lines tagged with CID
	 * "-2", each prefixed with the SID. The index returned by DBSheet becomes the user's new
	 * database position.
	 */
	public void getCommands(String UID, StringDynamicArray allCommands)
	{
		if(dbs==null)
			prepareDBSheet();

		try
		{
		
			// マウスの編集情報を送り、空にしておく		
			StringDynamicArray sda = (StringDynamicArray)mouseStatus.get(UID);
			// A UID with no queue, never added or already removed, gets nothing, not even database
			// commands.
			if(sda == null)
				return;
			int n;
			// Copied and cleared under the array's lock, so an update added between the two is
			// not lost; clearing means each mouse update is delivered to a user only once.
			synchronized(sda)
			{
				n = sda.size();
				for(int i=0; i<n; i++)
					allCommands.add(SID + PS + CID_mouse + PS + sda.get(i));
				sda.clear();
			}
	
			// 次回コマンドインデックスをセットしつつ、通常登録コマンド(PS区切り文列)を登録
			setNextStartCommandIndex(
				UID, dbs.getCommands(getNextStartCommandIndex(UID), allCommands));
	
			// ローカルコマンドを編集して送る 
			synchronized(lockLocalCommand)
			{
				// A user removed after the database step has no position here and gets no local
				// lines.
				Integer index = (Integer)nextStartLocalCommandIndices.get(UID);
				if(index == null)
					return;
				int nslci = index.intValue();
	
				n = localCommands.size();
				for(int i=nslci; i<n; i++)
					allCommands.add(SID + PS + CID_login + PS + localCommands.get(i));
				// The position moves to the end of the list, so the next call sends only lines
				// added after this one.
				nextStartLocalCommandIndices.put(UID, new Integer(n));

			}
		}
		catch(Exception e) {e.printStackTrace();}
	}

	/** ＩＤ値の返却	 */
	public String getIDValues(int UID)
	{
		if(dbs==null)
			prepareDBSheet();
		String sUID = Integer.toString(UID);
		// Builds a diagnostic string with the table's highest CID and the user's two read
		// positions; nslci prints as null for a user who has none.
		return "SID="+SID
			+", maxCID="+dbs.getMaxID(dbs.tableName, "CID")
			+", nsci="+getNextStartCommandIndex(sUID)
			+", nslci="+nextStartLocalCommandIndices.get(sUID);
	}


	/** シートのリセット*/
	public void reset()
	{
		// After a reset no user is registered, so getCommands sends nothing until users are added
		// again.
		System.out.println("Sheet.reset [SID=" + SID + "]");
		// The DB access object is kept, and the maximum OIDs are reloaded from it below.
		maxOIDs.clear();
		usersRW.clear();
		usersRO.clear();
		mouseStatus.clear();
		nextStartCIDs.clear();
		nextStartLocalCommandIndices.clear();
		localCommands.clear();
		if(dbs!=null)
			updateNextOIDs();
	}

	public int hashCode()
	{
		// The hash is the SID, which matches equals, so two instances with the same SID count as
		// one Hashtable key.
		return SID;
	}
	public boolean equals(Object object)
	{
		if(object instanceof Sheet)
			return( (Sheet)object ).SID == SID;
		else
			return false;
	}

}
