/*
 * Holds parsed WebVTT cues sorted by start time. toString reports only the count, for example
 * VttObject{cues=3}.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.vtt;

import java.util.List;

import kr.ixtevio.lib.zoneplayer.subtitles2.base.BaseSubtitlesObject;

public class VttObject extends BaseSubtitlesObject {
    public VttObject(List<VttCue> cues) {
        super(cues);
    }

    @Override
    public String toString() {
        return "VttObject{cues=" + size() + "}";
    }
}
