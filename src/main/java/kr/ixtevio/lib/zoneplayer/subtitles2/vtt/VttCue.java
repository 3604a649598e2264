package kr.ixtevio.lib.zoneplayer.subtitles2.vtt;

import kr.ixtevio.lib.zoneplayer.subtitles2.base.BaseSubtitlesCue;
import kr.ixtevio.lib.zoneplayer.subtitles2.util.SubtitleTimeCode;

/**
 * A WebVTT cue: its optional id, its timing line and its text lines.
 */
public class VttCue extends BaseSubtitlesCue {
    public VttCue(SubtitleTimeCode startTime, SubtitleTimeCode endTime) {
        super(startTime, endTime);
    }
}
