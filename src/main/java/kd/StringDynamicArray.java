/*
 * A growable list of strings in which index is both the size and the next free slot, and the
 * backing array grows by increment when full. It has no locking of its own, so Sheet locks each
 * mouse queue while adding to it or copying and clearing it.
 */
package kd;

/** 文字列の配列（動的に要素を増やすことができる）<BR>
 * Sheet のコマンドやマウス状態などで使われる。<BR>
 */
public class StringDynamicArray
{
	/** インデックス*/
	int index = 0;
	/** 拡張増加分*/
	int increment = 10;
	/** 要素の配列*/
	String[]	array;

	/** コンストラクタ１*/
	public StringDynamicArray()
	{
		array = new String[increment];
	}

	/** コンストラクタ２*/
	public StringDynamicArray(int capacityIncrement)
	{
		increment = capacityIncrement>0 ? capacityIncrement : 10;
		array = new String[increment];
	}

	/** 要素の追加*/
	public void add(String s)
	{
	  // arraysの大きさ以上になる場合は、増加させる。
		if(index >= array.length)
		{
			String[] old = array.clone();
			// The array grows to index plus increment: a full array of 10 with increment 10
			// becomes 20.
			array = new String[index + increment];
			System.arraycopy(old, 0, array, 0, old.length);
		}
		array[index++] = s;
	}

	/** i番目の要素を設定する*/
	public void set(int i, String s)
	{
		array[i] = s;
	}

	/** i番目の要素の取得*/
	public String get(int i)
	{
		return array[i];
	}

	/** 全要素を削除*/
	public void clear()
	{
		// Only the count is reset; the old strings stay in the array until they are overwritten.
		index = 0;
	}

	/**
	 * 配列のコピーを作成する。
	 * 
	 * @return 元配列のコピー
	 */
	public StringDynamicArray copy()
	{
	  int i = index;
		// The copy's capacity equals the size, or 10 when the size is 0.
		StringDynamicArray c = new StringDynamicArray(i);
		System.arraycopy(array, 0, c.array, 0, i);
		c.index = i;
		return c;
	}

	/**
	 * 配列のコピーを作成し、自分自身はリセットする。
	 * @return 元配列のコピー
	 */
	public StringDynamicArray copyAndClear()
	{
	  int i = index;
		StringDynamicArray c = new StringDynamicArray(i);
		System.arraycopy(array, 0, c.array, 0, i);
		c.index = i;
		index = 0;
		return c;
	}

	/** サイズの取得*/
	public int size()
	{
		return index;
	}

	/**
	 * 配列のコピーを返す
	 * @return　現行の配列のコピー
	 */
	public String[] getArray()
	{
		String[]	ret = new String[index];
		System.arraycopy(array, 0, ret, 0, index);
		return ret;
	}

}
