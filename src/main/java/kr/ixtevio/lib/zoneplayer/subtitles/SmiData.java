package kr.ixtevio.lib.zoneplayer.subtitles;

/**
 * One SYNC entry of a SAMI file: its start in ms and its raw HTML text.
 */
public class SmiData {
    private final long time;
    private final String text;

    public SmiData(long time, String text) {
        this.time = time;
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }
}
