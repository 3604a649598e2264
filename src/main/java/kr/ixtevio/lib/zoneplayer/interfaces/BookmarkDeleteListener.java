package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

/**
 * Hears a tap on a bookmark row's delete icon: the list size, the bookmark and its index. The
 * listener does the removing.
 */
public interface BookmarkDeleteListener {
    void onDeleteBookmark(int size, BookmarkData data, int index);
}
