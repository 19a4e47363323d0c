/*
 * Carries one sheet's ID, group, size, grid width, font size and name, starting from an untitled
 * 800 by 600 sheet with grid and font 20 until set. The second constructor parses a tab-separated
 * record of SID, name, width, height, grid width and font size and leaves GID at -1.
 */
package kd;

/**
 * シート情報（「SheetChooser」において使われる)
 *    
 */
public class SheetInfo
{
	/** シートID*/
	int	SID = -1;
	/** グループID*/
	int	GID = -1;	
	/** シートの幅*/
	int	width = 800;
	/** シートの高さ*/
	int	height = 600;
	/** グリッド幅*/	
	int gridWidth = 20;
	/** フォントの大きさ*/
	int fontSize = 20;
	/** シートの名前*/
	String	name = I18N.getString("Untitled");

	/** コンストラクタ１*/
	public SheetInfo(int SID, int GID,
		String name, int width, int height, int gridWidth, int fontSize)
	{
		setID(SID, GID);
		setParam(name, width, height, gridWidth, fontSize);
	}
	/** コンストラクタ２*/
	public SheetInfo(String info)
	{
		String[] ss = info.split("\t");
		setID(Integer.parseInt(ss[0]), -1);
		setParam(ss[1],
			Integer.parseInt(ss[2]), Integer.parseInt(ss[3]),
			Integer.parseInt(ss[4]), Integer.parseInt(ss[5]) );
	}

	/** IDの設定*/
	public void setID(int SID, int GID)
	{
		this.SID = SID;
		this.GID = GID;		
	}
	/** シートパラメータの設定 */
	public void setParam(String name, int width, int height, int gridWidth, int fontSize)
	{
			this.name = name;
			this.width = width;
			this.height = height;
			this.gridWidth = gridWidth;
			this.fontSize = fontSize;
	}
	/** 文字列化*/
	public String toString()
	{
		// Returning the name makes a SheetInfo show as its name wherever it is turned into text.
		return name;
	}

}
