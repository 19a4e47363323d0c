package kd.replay;

import java.util.EventListener;

/**
 * BookMark ソースイベントが発生したときに
 * BookMarkAdded (ブックマークを作成したとき) および
 * BookMarkDeleted (ブックマークを削除したとき) のイベントを受け取るためのリスナー
 */

public interface BookMarkListener extends EventListener{
    /**
     * position is the scroll bar value; no event fires when an active bookmark already sits there.
     */
    public void bookMarkAdded(int position, int cid, String caption);
    public void bookMarkDeleted(int position, int cid, String caption);
}
