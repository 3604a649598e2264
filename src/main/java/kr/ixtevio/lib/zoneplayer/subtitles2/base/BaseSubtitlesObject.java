package kr.ixtevio.lib.zoneplayer.subtitles2.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The cues of one subtitles file, ordered by start time.
 */
public abstract class BaseSubtitlesObject {
    private final List<BaseSubtitlesCue> cues = new ArrayList<>();

    protected BaseSubtitlesObject(List<? extends BaseSubtitlesCue> cues) {
        this.cues.addAll(cues);
        // Stable, so cues with the same start keep their file order.
        Collections.sort(this.cues, new Comparator<BaseSubtitlesCue>() {
            @Override
            public int compare(BaseSubtitlesCue a, BaseSubtitlesCue b) {
                return Long.compare(a.getStartTime().getFull_time(), b.getStartTime().getFull_time());
            }
        });
    }

    public List<? extends BaseSubtitlesCue> getCues() {
        return cues;
    }

    public int size() {
        return cues.size();
    }
}
