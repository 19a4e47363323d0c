package kd;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JTextArea;

import kd.balloonhelp.BHPanel;

/**
 * FNodeSheet このクラスはユーザーが文字や画像の描画を可能にするシートのクラスです。
 */
public class FNodeSheet extends BHPanel
{
   ClientPanel client;
   FNSFrame parent;

   /**
    * Compared with each command's sender UID to tell this client's operations from other users'.
    */
   int UID = -1;

   int authorship = 0;

   Hashtable<String, FObject> fObjects = new Hashtable<String, FObject>();
   Hashtable<String, FObject> objShadows = new Hashtable<String, FObject>();

   Hashtable usersRW = new Hashtable(); // ログインユーザーリスト
   Hashtable usersRO = new Hashtable(); // ログインユーザーリスト

   int numFNode = 0;
   int numFGroup = 0;
   int numFLink = 0;

   ResizeHandle rHandle = null;

   JTextArea inputBox = new JTextArea();
   String inputBoxOID = "";

   int bgIID = -1;
   int bgOrgnScale = 100;

   /**
    * This is the field separator for commands. Text fields pass through decodeTabAndCR, since a
    * raw tab would split them.
    */
   static String PS = "\t";

   /**
    * Prior-state parameters of each logged command, kept parallel to doneCommands.
    */
   Vector prevParams = new Vector(100);
   StringDynamicArray doneCommands = new StringDynamicArray(100);

   boolean logging = false;

   public static Color colorNodeBack = new Color(0x99CCF0);

   public static String FOT_FNode = "n";
   public static String FOT_FGroup = "g";
   public static String FOT_FLink = "l";

   /**
    * GID of an object that belongs to no group.
    */
   public static String GID_nonGrouped = "-1";

   /**
    * OID carried by a Select that unlocks every object.
    */
   public static String OID_All = "-9";

   public static int FNT_Label = 0;
   public static int FNT_Image = 1;

   /**
    * Position of a grouped child relative to its group's origin.
    */
   class GroupedObjectInfo
   {
      public String OID = "-99";
      public int x;
      public int y;

      public GroupedObjectInfo(String OID, int x, int y)
      {
         this.OID = OID;
         this.x = x;
         this.y = y;
      }

      public void updateLocation(FGroup fg, FObject fo)
      {
         // For example, a group at (100, 50) and a child at (130, 80) give an offset of (30, 30).
         x = fo.getX() - fg.getX();
         y = fo.getY() - fg.getY();
      }
   }

   /**
    * Applies one command received as a tab-separated line to this sheet. When logging is on, it
    * records the command with the state it replaced.
    */
   public void reflectCommand(String command)
   {
      // The layout is sender UID, OID, operation, then operation-specific fields, all separated by
      // PS. Every command needs at least three fields.
      String[] ss = command.split(PS);

      String soUID = ss[0];
      String OID = ss[1];
      String op = ss[2];

      int oUID = toInt(soUID);

      if (op.equals(KDAction.MouseStatus))
      {
         // Mouse status is applied directly and never logged. Field 5 counts as true only when it
         // is exactly "1".
         parent.setMouseInfo(soUID, toInt(ss[3]), toInt(ss[4]), ss[5].equals("1"));
      }
      else
      {
         // Login, Logout and Select are never logged.
         boolean isActionToBeLogged =
            (op.equals(KDAction.Login) || op.equals(KDAction.Logout) || op.equals(KDAction.Select)) ? false : true;

         KDCommand cmd = null;
         // cmd holds each operation's state before it is applied, set through setParams in the
         // branches below. It is null unless this action is logged.
         if (logging && isActionToBeLogged) cmd = new KDCommand(OID, op);

         FObject fo = getFObject(OID);

         if (op.equals(KDAction.Select))
         {
            if (fo != null)
            {
               boolean state = KDAction.isTrue(ss[3]);
               // A Select from this client selects the object, while the same message from another
               // user locks it for that user.
               if (oUID == UID)
               {
                  fo.select(state);
               }
               else
               {
                  fo.lock(state, oUID);
               }
            }
            else
            {
               // OID_All names no object, so fo is null here. Selected objects are unselected,
               // other locked objects are unlocked, and then the input box and resize handle are
               // hidden.
               if (OID.equals(OID_All))
               // 強制ロック解除
               {
                  System.out.println("強制ロック解除");
                  Enumeration en = fObjects.elements();
                  while (en.hasMoreElements())
                  {
                     FObject unlockfo = (FObject) en.nextElement();
                     if (unlockfo.isSelected())
                     {
                        unlockfo.select(false);
                        System.out.println("--- unselect > " + unlockfo.getOID());
                     }
                     else
                     {
                        if (unlockfo.isLocked())
                        {
                           unlockfo.lock(false);
                           System.out.println("--- unlock > " + unlockfo.getOID());
                        }
                     }
                  }
                  setInputBox(null);
                  rHandle.setVisible(false);
               }
            }
         }

         else if (op.equals(KDAction.ForcedSelect))
         {
            System.out.println("選択状態の強制修正");
            Hashtable<String, String> forcedOID_UID = new Hashtable<String, String>();
            // Arguments come in OID/UID pairs from field 3, so an odd count throws. A later
            // duplicate of an OID overrides an earlier one.
            for (int i = 3; i < ss.length; i += 2)
            {
               forcedOID_UID.put(ss[i], ss[i + 1]);
               System.out.println("   OID=" + ss[i] + ", UID=" + ss[i + 1]);
            }
            System.out.println("   ----");
            for (FObject ffo : fObjects.values())
            {
               if (!ffo.isAlive()) continue;
               System.out.println("   >> OID=" + ffo.getOID());
               // Only alive, locked objects are checked. Locks missing from the list are dropped,
               // and locks held under a different UID are reassigned.
               if (!ffo.isLocked()) continue;

               String sForcedUID = forcedOID_UID.get(ffo.getOID());
               System.out.println("     >> isLocked (UID=" + sForcedUID + ")");
               if (sForcedUID == null)
               {
                  ffo.lock(false);
                  System.out.println("       >> unlock. (Nobody locked this.)");
               }
               else
               {
                  int iForcedUID = toInt(sForcedUID);
                  if (ffo.lockedUID == iForcedUID)
                     System.out.println("       >> lock is right.");
                  else
                  {
                     ffo.lock(true, iForcedUID);
                     System.out.println("       >> lock again correctly. (Another user locked this.)");
                  }
               }
            }
         }

         else if (op.equals(KDAction.Move))
         {
            if (logging) cmd.setParams(fo.getX(), fo.getY());

            int x = toInt(ss[3]);
            int y = toInt(ss[4]);
            if (fo != null)
            {
               // FLWord objects are never moved on their own.
               if (fo instanceof FNode || fo instanceof FGroup)
               // FLWord では単独移動禁止
               {
                  fo.setLocation(x, y);
               }

               if (rHandle != null)
               {
                  if (rHandle.target == fo) rHandle.setHandleLocation();
               }
            }
         }

         else if (op.equals(KDAction.Arrange))
         {
            if (logging) cmd.setParams(fo.prevBounds.x, fo.prevBounds.y, fo.prevBounds.width, fo.prevBounds.height);

            if (fo != null)
            {
               int x = toInt(ss[3]);
               int y = toInt(ss[4]);
               int w = toInt(ss[5]);
               int h = toInt(ss[6]);

               if (fo instanceof FNode)
               {
                  fo.setBounds(x, y, w, h);
               }
               else if (fo instanceof FGroup)
               {
                  fo.setBounds(x, y, w, h);
                  ((FGroup) fo).updateGroupedObjects();
               }
               else if (fo instanceof FLWord)
               {
                  FLWord flw = (FLWord) fo;
                  // A word is resized without reshaping its links and then re-centred. A local
                  // input box open on this word follows it.
                  flw.setSizeWithoutReshapeLinks(w, h);
                  flw.setLocationByCenter();

                  if (inputBox.isVisible() && inputBoxOID.equals(OID)) inputBox.setLocation(flw.getLocation());
               }
               // The new bounds become the baseline that the next Arrange logs as its prior state.
               fo.setPrevBounds(fo.getBounds());

               if (rHandle != null)
               {
                  if (rHandle.target == fo) rHandle.setHandleLocation();
               }
            }
         }

         else if (op.equals(KDAction.SetColor))
         {
            if (logging) cmd.setParams(fo.getBackground().getRGB());

            if (fo != null)
            {
               // With hasalpha true, alpha comes from the top byte of the value, so a value with a
               // zero top byte is fully transparent. Groups and links use Color(col), which is
               // always opaque.
               fo.setBackground(new Color(toInt(ss[3]), true));
            }
         }

         else if (op.equals(KDAction.CreateNode))
         {
            KDUtil.out("FNodeSheet.createNode ID = " + OID);
            // Objects are looked up by type prefix plus ID, for example "n12". An existing object
            // was erased earlier and is only revived, and the counter grows only on real creation.
            if ((fo = getFObject(FOT_FNode + OID)) == null)
            {
               Dimension ns = getFNodeInitSize();
               int x = toInt(ss[3]);
               int y = toInt(ss[4]);
               int w = ns.width;
               int h = ns.height;
               int col = colorNodeBack.getRGB();
               // Size (fields 5 and 6) and colour (field 7) are optional. The defaults are the
               // initial node size and colorNodeBack.
               if (ss.length > 5)
               {
                  w = toInt(ss[5]);
                  h = toInt(ss[6]);
               }
               if (ss.length > 7) col = toInt(ss[7]);
               new FNode(toInt(OID), x, y, w, h, col, oUID);
               numFNode++;
            }
            else
               fo.setAlive(true);
         }

         else if (op.equals(KDAction.CreateImageNode))
         {
            KDUtil.out("FNodeSheet.createImageNode ID = " + OID);
            if ((fo = getFObject(FOT_FNode + OID)) == null)
            {
               new FNode(toInt(OID), toInt(ss[3]), toInt(ss[4]), toInt(ss[5]), oUID);
               numFNode++;
            }
            else
               fo.setAlive(true);
         }

         else if (op.equals(KDAction.CreateLink))
         {
            KDUtil.out("FNodeSheet.createLink ID = " + OID);
            if ((fo = getFObject(FOT_FLink + OID)) == null)
            {
               FObject src = getFObject(ss[3]);
               FObject dst = getFObject(ss[4]);
               // Endpoints are full OIDs with their type prefix. The visibility flag in field 5 is
               // optional and defaults to false.
               new FLink(toInt(OID), src, dst, oUID, ss.length > 5 ? KDAction.isTrue(ss[5]) : false);
               src.setInfo(0);
               dst.setInfo(0);
               numFLink++;
            }
            else
               fo.setAlive(true);
         }

         else if (op.equals(KDAction.SetLWordVisible))
         {
            FLWord flw = (FLWord) fo;

            if (logging) cmd.setParams(flw.isVisible());

            boolean visible = KDAction.isTrue(ss[3]);
            flw.setVisible(visible);
            flw.reshapeLinks();
         }

         else if (op.equals(KDAction.SetLWordPos))
         {
            FLWord flw = (FLWord) fo;

            if (logging) cmd.setParams((int) (flw.getPosition() * 100));

            // The position travels as a whole percent: 35 becomes 0.35f. The logged value is
            // truncated back, so 0.357 is recorded as 35.
            flw.setPosition(toInt(ss[3]) / 100f);
            flw.reshapeLinks();

            FLink fl = flw.parentLink;
            fl.reshape();
         }

         else if (op.equals(KDAction.SetLinkWidth))
         {
            FLink fl = (FLink) fo;

            if (logging) cmd.setParams(fl.getArrowWidth());

            fl.setArrowWidth(toInt(ss[3]));
            fl.reshape();
         }

         else if (op.equals(KDAction.EditCaption))
         {
            KDUtil.out("FNodeSheet.changeText ID = " + OID);

            if (logging) cmd.setParams(fo.getText());

            if (fo != null)
            {
               if (OID.equals(inputBoxOID) && fo.isLocked())
               // 同じ OID の FNode に対し、自身の input box 入力中に
               // 他のユーザーの編集内容が追ってきたら、自身の input box を消す
               {
                  cancelEdit();
               }

               // 文字列の挿入
               int insertPos = toInt(ss[3]);
               int targetLen = fo.getText().length();
               // A position past the end is clamped, so a stale position appends at the end
               // instead of throwing.
               if (insertPos > targetLen) insertPos = targetLen;

               if (ss.length == 4)
               // 文字列の削除
               {
                  fo.setText(fo.getText().substring(0, insertPos));
               }
               else
               // 文字列の挿入
               {
                  // Despite the name, this is not a mid-string insert: everything after insertPos
                  // is replaced by the decoded tail. For example, "abcdef" with insertPos 3 and
                  // tail "XY" becomes "abcXY", and with only four fields the result is "abc".
                  fo.setText(fo.getText().substring(0, insertPos) + decodeTabAndCR(ss[4]));
               }
            }
         }

         else if (op.equals(KDAction.SetExLink))
         {
            if (fo != null)
            {
               // Every field from 3 on is passed through, so with no extra fields the array is
               // empty.
               String[] info = new String[ss.length - 3];
               for (int i = 0; i < info.length; i++)
                  info[i] = new String(ss[i + 3]);
               fo.setExLink(info);
            }
         }

         else if (op.equals(KDAction.CreateGroup))
         {
            KDUtil.out("FNodeSheet.createGroup ID = " + OID);

            int i = toInt(OID);
            int x = toInt(ss[3]);
            int y = toInt(ss[4]);
            int w = toInt(ss[5]);
            int h = toInt(ss[6]);
            int index = 7;
            Vector<GroupedObjectInfo> goi = new Vector<GroupedObjectInfo>();
            String GID = FOT_FGroup + i;
            // Children follow as OID, x, y triples from field 7. Each child is tagged with the
            // group's GID before the group is created or revived.
            while (ss.length > index)
            {
               String childOID = ss[index++];
               goi.add(new GroupedObjectInfo(childOID, toInt(ss[index++]), toInt(ss[index++])));
               getFObject(childOID).setGID(GID);
            }

            if ((fo = getFObject(FOT_FGroup + OID)) == null)
            {
               new FGroup(i, x, y, w, h, goi, oUID);
               numFGroup++;
            }
            else
            {
               // On revival the stored child list is replaced by the one in this message.
               fo.setAlive(true);
               ((FGroup) fo).setGroupedObjectInfos(goi);
            }
         }

         else if (op.equals(KDAction.ArrangeEnable))
         {
            KDUtil.out("FNodeSheet.arrangeEnable ID = " + OID);
            FGroup fg = (FGroup) fo;

            if (logging) cmd.setParams(fg.isArrangeEnabled());

            boolean enabled = KDAction.isTrue(ss[3]);
            fg.setArrangeEnabled(enabled);
         }

         else if (op.equals(KDAction.Erase))
         {
            KDUtil.out("FNodeSheet.erase ID = " + OID);
            if (fo != null)
            {
               // Erasing a group first updates its children's GID.
               if (fo instanceof FGroup)
               {
                  ((FGroup) fo).updateGID();
               }

               // A grouped object is taken out of its parent group's child list.
               if (fo.isGrouped())
               {
                  ((FGroup) getFObject(fo.getGID())).removeGroupedObject(fo);
               }

               objShadows.remove(OID);
               // Erase only marks the object dead. It stays registered, so a later create with the
               // same ID revives it.
               fo.setAlive(false);
               fo.setInfo(0);
            }
         }

         else if (op.equals(KDAction.Highlight))
         {
            if (logging) cmd.setParams(fo.getHighlight());

            if (fo != null)
            {
               setHighlight(fo, toInt(ss[3]));
            }
         }

         else if (op.equals(KDAction.Vote))
         {
            if (logging) cmd.setParams(oUID, fo.getVotedByUID(oUID));

            if (fo != null)
            {
               fo.vote(toInt(ss[3]), toInt(ss[4]), toInt(ss[5]));
            }
         }

         else if (op.equals(KDAction.CreateObjects))
         {
            boolean myOperation = toInt(soUID) == UID;

            String version = ss[3];
            // Record IDs are local to the batch and are rebased per type by these values. For
            // example, baseCFNode 40 and a node record with CID 2 give "n42". Field 4 is not read.
            int baseCFNode = toInt(ss[5]);
            int baseCFGroup = toInt(ss[6]);
            int baseCFLink = toInt(ss[7]);

            int numCFNode = toInt(ss[8]);
            int numCFGroup = toInt(ss[9]);
            int numCFLink = toInt(ss[10]);

            if (logging) cmd.setParams(baseCFNode, baseCFGroup, baseCFLink, numCFNode, numCFGroup, numCFLink);

            System.out.println("**CreateObjects (version = " + version + ")");
            System.out.println("  baseCFNode =" + baseCFNode);
            System.out.println("  baseCFGroup=" + baseCFGroup);
            System.out.println("  baseCFLink =" + baseCFLink);
            System.out.println("  numCFNode  =" + numCFNode);
            System.out.println("  numCFGroup =" + numCFGroup);
            System.out.println("  numCFLink  =" + numCFLink);
            System.out.println("");

            System.out.println("  FNode?  > " + getFObject(FOT_FNode + baseCFNode));
            System.out.println("  FGroup? > " + getFObject(FOT_FGroup + baseCFGroup));
            System.out.println("  FLink?  > " + getFObject(FOT_FLink + baseCFLink));
            System.out.println("");

            // 生成済みのオブジェクトが無ければ初回の処理、あれば再生（alive に戻す）
            boolean done1st = (getFObject(FOT_FNode + baseCFNode) == null &&
                               getFObject(FOT_FGroup + baseCFGroup) == null &&
                               getFObject(FOT_FLink + baseCFLink) == null);
            System.out.println("初めての処理か？ " + done1st);
            System.out.println("");

            // This is the first arrival only when none of the three base objects exists. Otherwise
            // the batch was created before and erased, so the counters are not raised again and
            // the records below only revive objects.
            if (done1st)
            {
               numFNode += numCFNode;
               numFGroup += numCFGroup;
               numFLink += numCFLink;
            }

            System.out.println("  numFNode   =" + numFNode);
            System.out.println("  numFGroup  =" + numFGroup);
            System.out.println("  numFLink   =" + numFLink);

            // Records start at field 11 and are read in sequence. Each branch must advance index
            // by exactly its record's length, or every later record is misread.
            int index = 11;

            if (version.equals("1"))
            {
               boolean prevRepaintable = isRepaintable();
               setRepaintable(false);

               Vector<FObject> createdObjects = new Vector<FObject>();

               while (ss.length > index)
               {
                  String fot = ss[index++];
                  int CID = toInt(ss[index++]);

                  if (fot.equals(FOT_FNode))
                  {
                     CID += baseCFNode;
                     int x = toInt(ss[index++]);
                     int y = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int type = toInt(ss[index++]);
                     if (done1st)
                     {
                        FNode fn = null;
                        if (type == FNT_Label)
                        {
                           // Version 1 gives created objects this client's UID as owner, while
                           // version 2 uses the sender's oUID.
                           fn = new FNode(CID, x, y, w, h, toInt(ss[index++]), UID);
                           String text = decodeTabAndCR(ss[index++]);
                           // In version 1 the label text carries one extra trailing character,
                           // which is cut off here. An empty label therefore arrives as a single
                           // character.
                           fn.setText(text.substring(0, text.length() - 1));
                        }
                        else if (type == FNT_Image)
                        {
                           fn = new FNode(CID, x, y, toInt(ss[index++]), UID);
                           fn.setBounds(x, y, w, h);
                           // Image nodes still carry a text field, which is skipped here to keep
                           // the record length.
                           index++;
                        }
                        if (fn != null) createdObjects.add(fn);
                     }
                     else
                     {
                        getFObject(FOT_FNode + CID).setAlive(true);
                        // Revival skips the two type-specific fields (colour or image ID, then
                        // text), so a node record is always nine fields long.
                        index += 2;
                     }
                  }

                  else if (fot.equals(FOT_FGroup))
                  {
                     CID += baseCFGroup;
                     int x = toInt(ss[index++]);
                     int y = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int col = toInt(ss[index++]);
                     String text = trimDot(decodeTabAndCR(ss[index++]));
                     int childrenNum = toInt(ss[index++]);
                     String GID = new StringBuilder(FOT_FGroup).append(CID).toString();

                     Vector gois = new Vector();
                     for (int ci = 0; ci < childrenNum; ci++)
                     {
                        String chID = ss[index++];
                        String chFOT = getFObjectType(chID);
                        int chCID = toInt(chID.substring(1));
                        if (chFOT.equals(FOT_FNode))
                           chCID += baseCFNode;
                        else if (chFOT.equals(FOT_FGroup))
                           chCID += baseCFGroup;
                        else if (chFOT.equals(FOT_FLink)) chCID += baseCFLink;
                        String chOID = new StringBuilder(chFOT).append(chCID).toString();

                        gois.add(new GroupedObjectInfo(chOID, toInt(ss[index++]), toInt(ss[index++])));
                        // Children are looked up at once, so they must exist already or appear
                        // earlier in the batch than their group. A child ID is a type prefix
                        // character plus a CID, rebased by that type's base.
                        getFObject(chOID).setGID(GID);
                     }
                     if (done1st)
                     {
                        FGroup fg = new FGroup(CID, x, y, w, h, gois, UID);
                        fg.setText(text);
                        fg.setBackground(new Color(col));
                        createdObjects.add(fg);
                     }
                     else
                        getFObject(FOT_FGroup + CID).setAlive(true);
                  }

                  else if (fot.equals(FOT_FLink))
                  {
                     String srcID = ss[index++];
                     String dstID = ss[index++];
                     String srcFOT = getFObjectType(srcID);
                     String dstFOT = getFObjectType(dstID);
                     int srcCID = toInt(srcID.substring(1));
                     int dstCID = toInt(dstID.substring(1));
                     int linkCol = toInt(ss[index++]);

                     if (srcFOT.equals(FOT_FNode))
                        srcCID += baseCFNode;
                     else if (srcFOT.equals(FOT_FGroup)) srcCID += baseCFGroup;

                     if (dstFOT.equals(FOT_FNode))
                        dstCID += baseCFNode;
                     else if (dstFOT.equals(FOT_FGroup)) dstCID += baseCFGroup;

                     if (done1st)
                     {
                        // Version 1 rebases the link's own ID only here and in revival. Node and
                        // group endpoints are rebased, and other endpoint types keep their ID.
                        FLink fl = new FLink(baseCFLink + CID,
                           getFObject(srcFOT + srcCID),
                           getFObject(dstFOT + dstCID),
                           UID,
                           false);
                        fl.setBackground(new Color(linkCol));
                        createdObjects.add(fl);
                     }
                     else
                        getFObject(FOT_FLink + (baseCFLink + CID)).setAlive(true);
                  }
               }

               int n = createdObjects.size();
               // Auto-selection happens only for this client's own batch, when repainting was on
               // before and something new was created. Revived objects are never selected.
               if (prevRepaintable && myOperation && n > 0)
               {
                  unselectObjSelecteds();
                  for (int i = 0; i < n; i++)
                  {
                     fo = (FObject) createdObjects.get(i);
                     if (fo.getGID().equals(GID_nonGrouped))
                     {
                        if (fo instanceof FLink)
                        {
                           FLink fl = (FLink) fo;
                           // Links touching a grouped object stay unselected, like grouped objects
                           // themselves.
                           if (!fl.src.getGID().equals(GID_nonGrouped) || !fl.dst.getGID().equals(GID_nonGrouped))
                              continue;
                        }
                        select(fo.getOID(), true);
                     }
                  }
               }
               
               // Repainting is suppressed for the whole batch and then restored to its prior
               // state, so one repaint covers every change.
               setRepaintable(prevRepaintable);
               repaint();
            }

            else if (version.equals("2"))
            {
               boolean prevRepaintable = isRepaintable();
               setRepaintable(false);

               Vector createdObjects = new Vector();

               while (ss.length > index)
               {
                  String fot = ss[index++];
                  int CID = toInt(ss[index++]);

                  if (fot.equals(FOT_FNode))
                  {
                     CID += baseCFNode;
                     int x = toInt(ss[index++]);
                     int y = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int type = toInt(ss[index++]);
                     if (done1st)
                     {
                        FNode fn = null;
                        if (type == FNT_Label)
                        {
                           fn = new FNode(CID, x, y, w, h, toInt(ss[index++]), oUID);
                           fn.setText(trimDot(decodeTabAndCR(ss[index++])));
                        }
                        else if (type == FNT_Image)
                        {
                           fn = new FNode(CID, x, y, toInt(ss[index++]), oUID);
                           fn.setBounds(x, y, w, h);
                           index++;
                        }
                        if (fn != null) createdObjects.add(fn);
                     }
                     else
                     {
                        getFObject(FOT_FNode + CID).setAlive(true);
                        index += 2;
                     }
                  }

                  else if (fot.equals(FOT_FGroup))
                  {
                     CID += baseCFGroup;

                     int x = toInt(ss[index++]);
                     int y = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int col = toInt(ss[index++]);
                     String text = trimDot(decodeTabAndCR(ss[index++]));
                     int childrenNum = toInt(ss[index++]);
                     String GID = new StringBuilder(FOT_FGroup).append(CID).toString();

                     Vector gois = new Vector();
                     for (int ci = 0; ci < childrenNum; ci++)
                     {
                        String chFOT_CID = ss[index++];
                        String chFOT = getFObjectType(chFOT_CID);
                        int chCID = toInt(chFOT_CID.substring(1));
                        if (chFOT.equals(FOT_FNode))
                           chCID += baseCFNode;
                        else if (chFOT.equals(FOT_FGroup))
                           chCID += baseCFGroup;
                        else if (chFOT.equals(FOT_FLink)) chCID += baseCFLink;
                        String chOID = new StringBuilder(chFOT).append(chCID).toString();

                        gois.add(new GroupedObjectInfo(chOID, toInt(ss[index++]), toInt(ss[index++])));
                        getFObject(chOID).setGID(GID);
                     }
                     if (done1st)
                     {
                        FGroup fg = new FGroup(CID, x, y, w, h, gois, oUID);
                        fg.setText(text);
                        fg.setBackground(new Color(col));
                        createdObjects.add(fg);
                     }
                     else
                        getFObject(FOT_FGroup + CID).setAlive(true);
                  }

                  else if (fot.equals(FOT_FLink))
                  {
                     // Unlike version 1, the link ID is rebased before both creation and revival.
                     // The record is: type, CID, src, dst, link colour, word width, word height,
                     // word colour, visibility, text.
                     CID += baseCFLink;
                     String srcFOT_CID = ss[index++];
                     String dstFOT_CID = ss[index++];
                     String srcFOT = getFObjectType(srcFOT_CID);
                     String dstFOT = getFObjectType(dstFOT_CID);
                     int srcCID = toInt(srcFOT_CID.substring(1));
                     int dstCID = toInt(dstFOT_CID.substring(1));

                     int srcID = 0;
                     int dstID = 0;

                     int linkCol = toInt(ss[index++]);
                     int w = toInt(ss[index++]);
                     int h = toInt(ss[index++]);
                     int lWordCol = toInt(ss[index++]);
                     boolean visible = KDAction.isTrue(ss[index++]);
                     String text = trimDot(decodeTabAndCR(ss[index++]));

                     if (srcFOT.equals(FOT_FNode))
                        srcID = srcCID + baseCFNode;
                     else if (srcFOT.equals(FOT_FGroup)) srcID = srcCID + baseCFGroup;
                     System.out.println("#### srcID=" + srcID + ", srcCID=" + srcCID + ", baseCFNode=" + baseCFNode);

                     if (dstFOT.equals(FOT_FNode))
                        dstID = dstCID + baseCFNode;
                     else if (dstFOT.equals(FOT_FGroup)) dstID = dstCID + baseCFGroup;

                     if (done1st)
                     {
                        System.out.println("#### 1st CID=" + CID);
                        FLink fl = new FLink(
                              CID,
                              getFObject(srcFOT + srcID),
                              getFObject(dstFOT + dstID), oUID, visible);
                        fl.setBackground(new Color(linkCol));
                        FLWord fw = fl.lWord;
                        fw.setSizeWithoutReshapeLinks(w, h);
                        fw.setBackground(new Color(lWordCol));
                        fw.setText(text);
                        createdObjects.add(fl);
                     }
                     else
                     {
                        System.out.println("#### 2nd CID=" + CID);
                        ((FLink) getFObject(FOT_FLink + CID)).setAlive(true);
                     }
                  }
               }

               int n = createdObjects.size();
               if (prevRepaintable && myOperation && n > 0)
               {
                  unselectObjSelecteds();
                  for (int i = 0; i < n; i++)
                  {
                     fo = (FObject) createdObjects.get(i);
                     if (fo.getGID().equals(GID_nonGrouped))
                     {
                        if (fo instanceof FLink)
                        {
                           FLink fl = (FLink) fo;
                           if (!fl.src.getGID().equals(GID_nonGrouped) || !fl.dst.getGID().equals(GID_nonGrouped))
                              continue;
                        }
                        select(fo.getOID(), true);
                     }
                  }
               }
               
               setRepaintable(prevRepaintable);
               repaint();
            }
         }

         else if (op.equals(KDAction.SetBGImage))
         {
            if (ss[3].equals(KDAction.BGImageErase))
            {
               if (logging) cmd.setParams(ss[3], bgIID, getBGScale());

               // Erasing sets image ID -1 and scale 0, while an update resets the scale to
               // bgOrgnScale.
               setBGImageFile(-1);

               setBGScale(0);
            }
            else if (ss[3].equals(KDAction.BGImageUpdate))
            {
               if (logging) cmd.setParams(ss[3], bgIID, getBGScale());

               setBGImageFile(toInt(ss[4]));

               setBGScale(bgOrgnScale);
            }
            else if (ss[3].equals(KDAction.BGImageResize))
            {
               if (logging) cmd.setParams(ss[3], getBGScale());

               int s = toInt(ss[4]);
               // Scales outside 25 to 999 are ignored, but the repaint below still runs.
               if (s >= 25 && s < 1000)
                  setBGScale(s);
            }

            repaint();
         }

         else if (op.equals(KDAction.Login))
         {
            // Login and Logout are ignored entirely until logging is on, and they are never added
            // to the log.
            if (!logging) return;

            int authorship = toInt(OID);
            User u = client.getUser(soUID);

            // Authorship comes in the OID field: 1 means read-write, and any other value means
            // read-only.
            if (authorship == 1)
               usersRW.put(soUID, u.name);
            else
               usersRO.put(soUID, u.name);

            // No mouse pointer is tracked for this client itself.
            if (toInt(soUID) != UID) parent.addMouseInfo(soUID, u.name);

            client.getUsersInfo().login(u, this);
         }
         else if (op.equals(KDAction.Logout))
         {
            if (!logging) return;

            parent.removeMouseInfo(soUID);

            usersRW.remove(soUID);
            usersRO.remove(soUID);

            client.getUsersInfo().logout(client.getUser(soUID), this);
         }

         // doneCommands and prevParams are appended together, so index i in one matches index i in
         // the other.
         if (logging && isActionToBeLogged)
         {
            doneCommands.add(command);
            prevParams.add(cmd);
         }
      }
   }
}
