package kr.ixtevio.lib.zoneplayer.subtitles2.model;

/**
 * One text line of a cue, kept as written in the file (SAMI lines may hold HTML).
 */
public class SubtitlesLine {
    private final String text;

    public SubtitlesLine(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
