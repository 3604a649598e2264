package kr.ixtevio.lib.zoneplayer.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * A bookmark: its title and its start time in seconds. Two bookmarks at the same start time are
 * the same bookmark.
 */
public class BookmarkData implements BaseInterface, Serializable {
    public int index;
    public String title;
    public String startTime;
    public String flag;

    @Override
    public boolean equals(Object o) {
        return o instanceof BookmarkData && Objects.equals(startTime, ((BookmarkData) o).startTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(startTime);
    }
}
