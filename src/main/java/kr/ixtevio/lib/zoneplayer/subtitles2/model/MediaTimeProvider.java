package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player side of MediaTimeTrack: it starts the track's initialization, receives the language
 * titles and shows the cues the track hands back.
 */
public interface MediaTimeProvider {
    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesList);

    void cancelNotifications(OnMediaTimeListener listener);

    /**
     * 0 with one title per loaded track, or -1 with null when no track could be loaded.
     */
    void onPrepared(int result, ArrayList<String> titles);

    void onData(SubtitlesCue cue);

    interface OnMediaTimeListener {
        void initialize(Context context, ArrayList<SubtitlesData> subtitlesList);

        void onTimedEvent(int index, long timeMs);

        void onSeek(long timeMs);

        void onStop();
    }
}
