/*
 * Holds an image's bytes with its IID, GID, UID and name; equality and hashCode use IID alone, so
 * two images with the same IID count as one in hash-based collections, and toInfoString joins the
 * ids and name with tabs.
 */
package kd;

public class PVImage {
	byte[] imgData;
	String name = "";
	int IID = -1;
	int GID = -1;
	int UID = -1;
	int size = 0;
	boolean forBGImage = false;

	static String PS = "\t";

	public PVImage(byte[] imgData, int IID, int GID, int UID, String name) {
		this(IID, GID, UID, name);
		this.imgData = imgData;
	}

	public PVImage(int IID, int GID, int UID, String name) {
		this.UID = UID;
		this.GID = GID;
		this.IID = IID;
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if ((o instanceof PVImage) && ((PVImage) o).IID == this.IID) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.IID;
	}

	public void setImgData(byte[] imgData) {
		this.imgData = imgData;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String toInfoString() {
		return "" + IID + PS + GID + PS + UID + PS + name;
	}

}
