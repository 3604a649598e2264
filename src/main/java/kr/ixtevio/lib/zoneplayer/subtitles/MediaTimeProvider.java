package kr.ixtevio.lib.zoneplayer.subtitles;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player side of the SAMI tracks: it starts a track's initialization, receives the parse
 * result and shows the entries the track hands back.
 */
public interface MediaTimeProvider {
    void notifyAt(long timeUs, OnMediaTimeListener listener);

    void scheduleUpdate(OnMediaTimeListener listener, String mediaPath, String subtitlesPath, String charset);

    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesList);

    void cancelNotifications(OnMediaTimeListener listener);

    long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException;

    /**
     * 0 when subtitles were read, -1 when there are none.
     */
    void onPrepared(int result);

    void onPrepared(int result, ArrayList<SubtitlesData> subtitlesList);

    void onData(SmiData data);

    /**
     * The track side: it reads the subtitles and is fed the playback position.
     */
    interface OnMediaTimeListener {
        void initialize(String url, String charset);

        void initialize(String url, String subtitlesPath, String charset);

        void initialize(ArrayList<SubtitlesData> subtitlesList);

        void onTimedEvent(long timeMs);

        void onTimedEvent(int index, long timeMs);

        void onSeek(long timeMs);

        void onStop();
    }
}
