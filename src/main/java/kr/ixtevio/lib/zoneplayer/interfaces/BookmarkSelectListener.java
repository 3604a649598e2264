package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

/**
 * Hears the bookmark row tapped in a BookmarkAdapter, with its position.
 */
public interface BookmarkSelectListener {
    void onSelectedBookmark(int position, BookmarkData data);
}
