/*
 * A panel listing the names of users logged in to at least one sheet. For each UID, login and
 * logout keep a table that maps sheet SID to sheet name. A user stays in users while that table is
 * non-empty, and every call rebuilds the visible list from users, in Hashtable enumeration order.
 */
package kd;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class UsersInfo extends JPanel
{
	class UserInfo
	{
		public UserInfo(String name)
		{	this.name = name;
		}
		String name = "xxx";
		/**
		 * Keyed by sheet SID, so logging in to the same sheet twice only replaces its name.
		 */
		Hashtable<Integer, String> loggedinFNSNames = new Hashtable<Integer, String>();
	}

	Hashtable<Integer, UserInfo> users = new Hashtable<Integer, UserInfo>();

	JList lstUserInfo = new JList();
	JScrollPane scpUserInfo = new JScrollPane(lstUserInfo);
	
	
	public UsersInfo()
	{	super();
		setLayout(new BorderLayout());
		setUsersInfo();
		scpUserInfo.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scpUserInfo.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scpUserInfo);
	}
	
	public void login(User user, FNodeSheet fns)
	{	Integer UID = new Integer(user.UID);
		UserInfo ui;
		// The display name is taken at the first login, and later logins do not update it.
		if (users.containsKey(UID))
		{	ui = users.get(UID);
		}
		else
		{	ui = new UserInfo(user.name);
			users.put(UID, ui);
		}
		ui.loggedinFNSNames.put(new Integer(fns.SID), fns.getName());
		setUsersInfo();
	}
	
	public void logout(User user, FNodeSheet fns)
	{	Integer UID = new Integer(user.UID);
		// Logging out an unknown user or sheet changes nothing, but the list is still redrawn.
		if (users.containsKey(UID))
		{	UserInfo ui = users.get(UID);
			ui.loggedinFNSNames.remove(new Integer(fns.SID));
			if (ui.loggedinFNSNames.isEmpty())
			{	users.remove(UID);
			}
		}
		setUsersInfo();
	}

	void setUsersInfo()
	{	Vector<String> vUsersInfo = new Vector<String>();
		Enumeration en = users.elements();
		while (en.hasMoreElements())
		{	UserInfo ui = (UserInfo)en.nextElement();
			vUsersInfo.add(ui.name);
		}
		lstUserInfo.setListData(vUsersInfo);
	}
}
