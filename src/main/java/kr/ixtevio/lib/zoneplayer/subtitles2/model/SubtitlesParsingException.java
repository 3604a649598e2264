package kr.ixtevio.lib.zoneplayer.subtitles2.model;

/**
 * Thrown by the parsers when a subtitles file does not follow its format.
 */
public class SubtitlesParsingException extends Exception {
    public SubtitlesParsingException(String message) {
        super(message);
    }
}
