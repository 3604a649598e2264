package kr.ixtevio.lib.zoneplayer.data;

import java.io.Serializable;

/**
 * One subtitles file of a lecture: its language title, where it is fetched from, where it was
 * saved and its charset.
 */
public class SubtitlesData implements BaseInterface, Serializable {
    public int subtitlesID;
    public String subtitlesTitle;
    public String subtitlesURL;
    public String subtitlesPath;
    public String subtitlesCharSet;

    @Override
    public String toString() {
        return "SubtitlesData{subtitlesID=" + subtitlesID + ", subtitlesTitle=" + subtitlesTitle
                + ", subtitlesURL=" + subtitlesURL + ", subtitlesPath=" + subtitlesPath
                + ", subtitlesCharSet=" + subtitlesCharSet + "}";
    }
}
