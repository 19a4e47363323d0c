/*
 * Holds one user's ids, name, password and authorship, with equality and hashing based on the UID
 * and GID pair only.
 */
package kd;

public class KBUser {
  int    UID      = -1;
  int    GID      = -1;
  String name     = "Untitled";
  String password = "";

  public final static int AS_ReadWrite = 1;
  public final static int AS_ReadOnly  = 2;
  int authorship = AS_ReadOnly;

  public final static int AL_None  = 0;
  public final static int AL_OK    = 1;

  static String PS = "\t";

  public KBUser(int UID, int GID, String name, String password){
    this.UID = UID;
    this.GID = GID;
    this.name = name;
    this.password = password;
  }

  public KBUser(){
    UID = -1;
    GID = -1;
    name = "...";
    password = "";
  }

  public void setAuthorship(int as){ authorship = as; }
  public int  getAuthorship(){ return authorship; }

  /**
   * Joins the fields with tab separators and a final "0", e.g. UID 3, GID 1, name a and password p
   * give 3\t1\ta\tp\t0.
   */
  public String toInfoString(){
    return Integer.toString(UID) + PS
      + Integer.toString(GID) + PS
      + name                  + PS
      + password              + PS
      + "0";
  }

  public String toString(){ return name; }

  /**
   * Exact, case-sensitive string comparison; a null argument throws NullPointerException.
   */
  public boolean identify(String password){
    if (password.equals(this.password))
      return true;
    return false;
  }

  public Integer getKey(){ return new Integer(UID); }

  public int hashCode(){ 
    return (Integer.toString(UID) + ":" + Integer.toString(GID)).hashCode(); 
  }

  /**
   * Objects of any other class, subclasses included, never compare equal, which keeps equals in
   * line with hashCode over UID and GID.
   */
  public boolean equals(Object object){
    if (object != null && object.getClass().equals(this.getClass())){
      KBUser user = (KBUser)object;
      if (user.UID == this.UID && user.GID == this.GID)
        return true;
      else
        return false;
    }
    return false;
  }
}
