/*
 * Holds one command as an object id, an operation code and an optional list of string parameters,
 * and formats it as a comma-separated line. Each setParams overload replaces the whole parameter
 * array, turning ints into decimal strings and booleans into the KDAction True and False codes.
 */
package kd;

public class KDCommand {
  String   OID;
  String   op;
  /**
   * Stays null until a setParams call, and getParams hands back this same array.
   */
  String[] params = null;

  public KDCommand(String OID, String op){
    this.OID = OID;
    this.op  = op;
  }

  /**
   * Calling another overload later discards the earlier values rather than appending to them.
   */
  public void setParams(int i){
    params = new String[1];
    params[0] = Integer.toString(i);
  }

  public void setParams(int i1, int i2){
    params = new String[2];
    params[0] = Integer.toString(i1);
    params[1] = Integer.toString(i2);
  }

  public void setParams(int i1, int i2, int i3, int i4){
    params = new String[4];
    params[0] = Integer.toString(i1);
    params[1] = Integer.toString(i2);
    params[2] = Integer.toString(i3);
    params[3] = Integer.toString(i4);
  }

  public void setParams(int i1, int i2, int i3, int i4, int i5, int i6){
    params = new String[6];
    params[0] = Integer.toString(i1);
    params[1] = Integer.toString(i2);
    params[2] = Integer.toString(i3);
    params[3] = Integer.toString(i4);
    params[4] = Integer.toString(i5);
    params[5] = Integer.toString(i6);
  }

  public void setParams(String s){
    params = new String[1];
    params[0] = s;
  }

  public void setParams(String s, int i){
    params = new String[2];
    params[0] = s;
    params[1] = Integer.toString(i);
  }

  public void setParams(String s, int i1, int i2){
    params = new String[3];
    params[0] = s;
    params[1] = Integer.toString(i1);
    params[2] = Integer.toString(i2);
  }

  public void setParams(boolean b){
    params = new String[1];
    params[0] = KDAction.getBoolean(b);
  }

  public void setParams(boolean b1, boolean b2, boolean b3){
    params = new String[3];
    params[0] = KDAction.getBoolean(b1);
    params[1] = KDAction.getBoolean(b2);
    params[2] = KDAction.getBoolean(b3);
  }

  public String[] getParams(){ return params; }

  /**
   * For OID 12, op m and setParams(3, 4) the result is "12, m, 3, 4"; with no params it is just
   * "12, m".
   */
  public String toString(){
    StringBuffer sb = new StringBuffer(OID);
    sb.append(", "); sb.append(op);
    if (params != null){
      for (int i = 0, n = params.length; i < n; i++){
        sb.append(", "); sb.append(params[i]);
      }
    }
    return sb.toString();
  }
}
