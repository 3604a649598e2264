/*
 * Drives Zoneplayer inside a Robolectric activity and records each listener callback as a short
 * string, so the test can assert the exact order of events. AsyncTask work is made to run inline
 * on the calling thread. The callbacks are posted to the main looper, so each group of player
 * calls is followed by one run() that drains it before its events are checked.
 */
package kr.co.ixtevio.zoneplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ZoneplayerTest {
    /**
     * Callbacks append here in arrival order; the test removes or clears entries between steps so
     * each assertion sees only the newest group.
     */
    private final List<String> events = new ArrayList<>();

    private final ZoneplayerListener listener = new ZoneplayerListener() {
        @Override public void onFFNetworkEvents(long command, long param1, long param2) { events.add("net " + param1); }
        // Time is recorded in whole seconds, so the 12000 ms seek below shows up as "time 12".
        @Override public void onFFUpdateTime(int currentSec, int durationSec, boolean finished) { events.add("time " + currentSec); }
        @Override public void onFFStop() { events.add("stop"); }
        @Override public void onFFResume(NotPlayingException result) { events.add("resume " + result); }
        // Only whether an exception came back is kept: a pause before any source gives "pause
        // true", and a pause while playing gives "pause false".
        @Override public void onFFPause(NotPlayingException result) { events.add("pause " + (result != null)); }
        @Override public void onFFSeek(NotPlayingException result) { events.add("seek " + result); }
        @Override public void onFFDataSourceLoaded(ZoneplayerError error, ZoneplayerStreamInfo[] streams) {
            events.add("loaded " + error + " " + streams.length);
        }
    };

    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sourceReportsStreamsAndTimeToListener() {
        // With an inline executor, only the main-looper posts are left for run() to flush.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Zoneplayer player = new Zoneplayer(activity);
        player.setMpegListener(listener);

        player.pause();
        run();
        assertEquals("pause true", events.remove(0));

        // video and audio UNKNOWN_STREAM, subtitles NO_STREAM: two streams
        player.setDataSource("http://127.0.0.1/lecture.mp4", activity);
        run();
        player.start();
        run();
        assertEquals("[loaded null 2, time 0, resume null]", events.toString());
        assertTrue(player.isPlaying());

        events.clear();
        player.seekTo(12000);
        player.pause();
        run();
        assertEquals("[time 12, seek null, pause false]", events.toString());
        assertEquals(12000, player.getCurrentPosition());
        assertFalse(player.isPlaying());

        player.stop();
        player.start();
        run();
        assertEquals("stop", events.get(events.size() - 1));
    }
}
