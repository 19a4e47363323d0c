/*
 * Holds one account's numeric user and group ids, its name, password and display colour, and
 * converts it to and from one tab-separated line. toInfoString writes UID, GID, name, password and
 * the colour's RGB value in that order, and the String constructor reads the same order, with the
 * colour optional. Equality and hashing look only at the two ids, so users with equal UID and GID
 * but different names compare equal.
 */
package kd;

import java.awt.Color;

public class User
{
	int UID = -1;				// User ID
	int GID = -1;				// Group ID (= Primary Group ID)
	String name		= I18N.getString("Untitled");
	String password = "";
	Color color		= Color.white;

	// 個別File授与（他UserにReadWriteを授与している場合）
	final static public int AS_ReadWrite	= 1;
	final static public int AS_ReadOnly		= 2;

	/**
	 * Starts read-only and is changed only through setAuthorship; it is neither written by
	 * toInfoString nor compared by equals.
	 */
	int authorship = AS_ReadOnly;
	
	// 個別Node授与
	final static public int AL_None	= 0;
	final static public int AL_OK	= 1;

	/**
	 * Field separator shared by toInfoString and the String constructor; split takes it as a
	 * regex, where a tab matches itself.
	 */
	String PS = "\t";

	////////////////////////////////////
	// Constructor
	public User(int UID, int GID, String name, String password, Color color)
	{
		super();
		this.UID = UID;
		this.GID = GID;
		this.name = name;
		this.password = password;
		this.color = color;
	}

	public User(int UID, int GID, String name, String password, int rgb)
	{	this(UID, GID, name, password, new Color(rgb));
	}

	public User(int UID, int GID, String name, String password)
	{	this(UID, GID, name, password, Color.white);
	}

	public User(String infoString)
	{	super();
		// Appending a tab and "." keeps trailing empty fields, which split would otherwise drop;
		// for example "3\t1\tbob\t" becomes ["3","1","bob","","."], giving an empty password.
		String ss[] = (infoString+PS+".").split(PS);
		UID = Integer.parseInt(ss[0]);
		GID = Integer.parseInt(ss[1]);
		name = ss[2];
		password = ss[3];
		// ss ends with the appended ".", so a colour field makes it six long.
		if (ss.length > 5)
		{	color = new Color(Integer.parseInt(ss[4]));
		}
	}

	public User()
	{	super();
		UID = -1;
		GID = -1;
		name = "...";
		password = "";
		color = Color.white;
	}

		
	////////////////////////////////////
	// Accessors
	public void setAuthorship(int as)
	{	authorship = as;
	}

	public int getAuthorship()
	{	return authorship;
	}

	
	public String toInfoString()
	{	return 	UID + PS + GID + PS + name + PS + password + PS + color.getRGB();
	}

	
	public String toString()
	{	return name;
	}

	public boolean identify(String password)
	{
		boolean ret = false;
	
		// The match is exact and case-sensitive, and a null argument throws NullPointerException.
		if (password.equals(this.password))
		{	ret = true;
		}
	
		return ret;
	}

	
	public Integer getKey()
	{	return new Integer(UID);
	}


	////////////////////////////////////
	// Override

	public int hashCode()
	{	return (UID+":"+GID).hashCode();
	}
	
	/**
	 * Only objects of exactly the same runtime class can be equal, and a null argument throws at
	 * getClass; this matches hashCode, which is also built from UID and GID alone.
	 */
	public boolean equals(Object object)
	{
		if (object.getClass().equals(getClass()))
		{	User u = (User)object;
			if (u.UID == this.UID && u.GID == this.GID)
			{	return true;
			}
			return false;
		}
		return false;
	}

}
