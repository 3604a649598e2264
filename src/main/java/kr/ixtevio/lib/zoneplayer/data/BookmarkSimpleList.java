/*
 * Wraps an ArrayList of bookmarks, and add rejects any bookmark that BookmarkData.equals finds
 * already present.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 북마크 목록 객체
 */
public class BookmarkSimpleList implements BaseInterface {
    /**
     * Starts with room for 20 entries, but still grows past that.
     */
    private ArrayList<BookmarkData> bookmarkList = new ArrayList<>(20);

    /**
     * Returns the live backing list, so changes made through it skip the duplicate check in add.
     */
    public ArrayList<BookmarkData> getArrayList() {
        return this.bookmarkList;
    }

    public boolean add(BookmarkData bookmarkData) {
        // contains uses equals, so an equal bookmark already present makes add return false and
        // leaves the list unchanged.
        if (bookmarkList.contains(bookmarkData)) return false;
        else {
            bookmarkList.add(bookmarkData);
            return true;
        }
    }

    public boolean remove(BookmarkData bookmarkData) {
        return bookmarkList.remove(bookmarkData);
    }

    public BookmarkData get(int index) {
        return bookmarkList.get(index);
    }

    public Iterator<BookmarkData> iterator() {
        return bookmarkList.iterator();
    }

    public BookmarkData[] toArray() {
        return bookmarkList.toArray(new BookmarkData[0]);
    }

    public int size() {
        return bookmarkList.size();
    }

    public int indexOf(String filePath) {
        return bookmarkList.indexOf(filePath);
    }

    public void clear() {
        bookmarkList.clear();
    }

}
