/*
 * Defines short string codes for actions, login and logout, booleans and background image
 * sub-operations, with helpers that turn a boolean into the True or False code and back.
 */
package kd;

/**
 * The single-letter action codes are all distinct and case matters: Select and ForcedSelect differ
 * only in case, as do Arrange and ArrangeEnable.
 */
public class KDAction {
  public static String MouseStatus   = "p";
  public static String Select        = "s";
  public static String Move          = "m";
  public static String Arrange       = "a";
  public static String ForcedSelect  = "S";
  public static String ArrangeEnable = "A";
  public static String CreateNode    = "n";
  public static String CreateImageNode = "i";
  public static String CreateLink    = "l";
  public static String EditCaption   = "c";
  public static String CreateGroup   = "g";
  public static String Erase         = "e";
  public static String Revive        = "d";
  public static String SetBGImage    = "b";
  public static String SetColor      = "r";
  public static String SetLWordPos   = "w";
  public static String SetLWordVisible  = "u";
  public static String SetLinkWidth  = "j";
  public static String Highlight     = "h";
  public static String Vote          = "q";
  public static String SetExLink     = "k";
  public static String CreateObjects = "y";
  public static String ActivateSheet = "x";
  public static String SelectSheet   = "z";

  public static String Login         = "li";
  public static String Logout        = "lo";

  public static String True          = "t";
  public static String False         = "f";

  public static String BGImageErase  = "0";
  public static String BGImageUpdate = "1";
  public static String BGImageResize = "2";

  public static String getBoolean(boolean b){ return b ? True : False; }
  /**
   * Only the exact True code counts as true; any other string is false, and null throws
   * NullPointerException.
   */
  public static boolean isTrue(String b){ return b.equals(True); }
}
