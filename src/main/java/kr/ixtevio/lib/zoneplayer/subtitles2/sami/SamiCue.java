package kr.ixtevio.lib.zoneplayer.subtitles2.sami;

import kr.ixtevio.lib.zoneplayer.subtitles2.base.BaseSubtitlesCue;
import kr.ixtevio.lib.zoneplayer.subtitles2.util.SubtitleTimeCode;

/**
 * A SAMI SYNC entry; its end is set from the next SYNC once all are read.
 */
public class SamiCue extends BaseSubtitlesCue {
    public SamiCue(SubtitleTimeCode startTime) {
        super(startTime, null);
    }
}
