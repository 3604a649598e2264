/*
 * Immutable millisecond value. subtract returns a new one and can go negative: 1500 minus 5000
 * gives -3500.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.util;

/**
 * A point in the media in milliseconds.
 */
public class SubtitleTimeCode {
    private final long full_time;

    public SubtitleTimeCode(long full_time) {
        this.full_time = full_time;
    }

    public long getFull_time() {
        return full_time;
    }

    public SubtitleTimeCode subtract(SubtitleTimeCode other) {
        return new SubtitleTimeCode(full_time - other.full_time);
    }
}
