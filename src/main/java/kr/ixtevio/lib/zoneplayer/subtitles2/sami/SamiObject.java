/*
 * Holds parsed SAMI cues, which the base constructor sorts by start time.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.sami;

import java.util.List;

import kr.ixtevio.lib.zoneplayer.subtitles2.base.BaseSubtitlesObject;

public class SamiObject extends BaseSubtitlesObject {
    public SamiObject(List<SamiCue> cues) {
        super(cues);
    }
}
