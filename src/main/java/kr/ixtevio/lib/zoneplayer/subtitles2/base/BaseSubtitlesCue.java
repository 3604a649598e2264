/*
 * Holds one timed subtitle cue: an id, a start and end time code, and an ordered list of lines.
 * getText joins the string forms of the lines with newlines, and toString returns the same text.
 * Subclasses choose a constructor to copy another cue, start empty, start with times only, or
 * adopt a caller's list.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.base;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesLine;
import kr.ixtevio.lib.zoneplayer.subtitles2.util.SubtitleTimeCode;

public abstract class BaseSubtitlesCue implements SubtitlesCue {
    /**
     * Internal ID that identifies a subtitle.
     */
    private String id;

    /**
     * Start time.
     */
    private SubtitleTimeCode startTime;

    /**
     * End time.
     */
    private SubtitleTimeCode endTime;

    /**
     * All the lines of this subtitle.
     */
    private List<SubtitlesLine> lines;


    /**
     * Copies the other cue's lines into a new list, so adding lines here leaves the other cue's
     * list unchanged; the time code objects are assigned by reference and are shared.
     */
    protected BaseSubtitlesCue(SubtitlesCue other) {
        id = other.getId();
        startTime = other.getStartTime();
        endTime = other.getEndTime();
        lines = new ArrayList<>(other.getLines());
    }

    protected BaseSubtitlesCue() {
        this.lines = new ArrayList<>();
    }

    protected BaseSubtitlesCue(SubtitleTimeCode startTime, SubtitleTimeCode endTime) {
        this.lines = new ArrayList<>();
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so addLine also changes that list; the
     * list must be non-null for addLine and getText to work.
     */
    protected BaseSubtitlesCue(SubtitleTimeCode startTime, SubtitleTimeCode endTime, List<SubtitlesLine> lines) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.lines = lines;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public SubtitleTimeCode getStartTime() {
        return startTime;
    }

    public void setStartTime(SubtitleTimeCode startTime) {
        this.startTime = startTime;
    }

    @Override
    public SubtitleTimeCode getEndTime() {
        return endTime;
    }

    public void setEndTime(SubtitleTimeCode endTime) {
        this.endTime = endTime;
    }

    @Override
    public List<SubtitlesLine> getLines() {
        return lines;
    }

    public void setLines(List<SubtitlesLine> lines) {
        this.lines = lines;
    }

    public void addLine(SubtitlesLine line) {
        lines.add(line);
    }

    /**
     * Shifts both ends by the same amount through the time code's subtract, so both times must be
     * set before calling.
     */
    public void subtractTime(SubtitleTimeCode toSubstract) {
        setStartTime(getStartTime().subtract(toSubstract));
        setEndTime(getEndTime().subtract(toSubstract));
    }

    @Override
    public String getText() {
        // Each line's toString becomes one row: lines "Hi" and "there" give "Hi\nthere", and an
        // empty list gives an empty string.
        String[] textLines = new String[lines.size()];
        for (int i = 0; i < textLines.length; i++) {
            textLines[i] = lines.get(i).toString();
        }
        return TextUtils.join("\n", textLines);
    }

    @Override
    public String toString() {
        return getText();
    }
}
