/*
 * Checks MediaPlayerActivity as reached from the base-scheme link, which the package manager must
 * resolve to CustomPlayer. CustomPlayer then hands the link to the activity. open() serves one
 * info JSON from a MockWebServer and gives every media source a 60 s ShadowMediaPlayer duration.
 * It keeps the ActivityController so tearDown can wind the activity down. The tests use the
 * activity's overlay controls, seek bar, bookmark, end-of-video dialog and content URL error
 * dialog. The player field always holds the most recently created MediaPlayer.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    /**
     * Records requests in order: the link's info request first, then any follow-up info request.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Overwritten on each creation, so if a new player is built for the next lecture the field
     * follows it.
     */
    private MediaPlayer player;
    /**
     * Null until open() runs; tearDown checks this before winding the activity down.
     */
    private ActivityController<MediaPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order while the server is still up.
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    /** Opens the base-scheme link as Android would: it resolves to CustomPlayer, which hands it to this activity. */
    private MediaPlayerActivity open(String media, int preparationDelay, String extra) {
        String mrl = server.url(media).toString();
        // every source is a 60 s video; a negative preparation delay never finishes preparing
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, preparationDelay));
        // extra is spliced in right after play-title, so it must be empty or start with a comma.
        server.enqueue(new MockResponse().setBody("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"Lecture 7\"" + extra
                + ",\"mrls\":[{\"url\":\"" + mrl + "\",\"title\":\"HD\"}]}"));
        // Scheme and host come from the string resources, so the link matches whatever the intent
        // filter declares.
        String link = RuntimeEnvironment.getApplication().getString(R.string.scheme_player_base) + "://"
                + RuntimeEnvironment.getApplication().getString(R.string.host_player)
                + "?info-url=" + Uri.encode(server.url("/info").toString()) + "&data=lecture-7";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Fails if no intent filter sends this link to CustomPlayer.
        assertEquals(CustomPlayer.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        CustomPlayer router = Robolectric.buildActivity(CustomPlayer.class, view).setup().get();
        Intent started = shadowOf(router).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The router finishes after handing the link to the player activity.
        assertTrue(router.isFinishing());
        controller = Robolectric.buildActivity(MediaPlayerActivity.class, started).setup();
        return controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms sleep plus 100 ms of looper time: about 20 s of wall time
        // and 40 s of simulated time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void baseSchemeLinkPlaysWithOverlayControlsAndBookmark() throws Exception {
        MediaPlayerActivity activity = open("/lecture.mp4", 0, "");
        RecordedRequest info = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("lecture-7", info.getRequestUrl().queryParameter("data"));
        await(() -> player != null && player.isPlaying());
        assertEquals("Lecture 7", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        // getSourceUri is set only when the player was given a Uri; it must equal the mrl from the
        // info JSON.
        assertEquals(server.url("/lecture.mp4").toString(), shadowOf(player).getSourceUri().toString());

        // Three seconds of looper time advance the shadow's playback position by about 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int position = player.getCurrentPosition();
        assertTrue(position >= 3000);

        // The play button toggles: the first click pauses and the second resumes.
        activity.findViewById(R.id.player_play).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.player_play).performClick();
        assertTrue(player.isPlaying());

        // Fast-forward moves at least 10000 ms past the position read before.
        activity.findViewById(R.id.player_fast_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() >= position + 10000);

        View bar = activity.findViewById(R.id.player_seek_bar);
        // A tap at half the bar's width on a 60 s video should seek to about 30000 ms, within a
        // 2000 ms tolerance.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition(), 2000);

        activity.findViewById(R.id.player_bookmark).performClick();
        assertEquals(activity.getString(R.string.toast_message_add_bookmark), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextLecturePlaysFromTheEndDialog() throws Exception {
        // extra adds next-data, which makes the end dialog offer the next lecture.
        MediaPlayerActivity activity = open("/l7.mp4", 0, ",\"next-data\":\"lecture-8\"");
        await(() -> player != null && player.isPlaying());
        // Queued before the end so the next lecture's info is ready when it is requested.
        server.enqueue(new MockResponse().setBody("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"Lecture 8\","
                + "\"mrls\":[{\"url\":\"" + server.url("/l8.mp4") + "\",\"title\":\"HD\"}]}"));
        // 61 s is just past the 60 s duration every source gets in open().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // to the end

        // This end dialog is a platform AlertDialog, so ShadowAlertDialog tracks it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> player.isPlaying() && server.url("/l8.mp4").toString().equals(shadowOf(player).getSourceUri().toString()));
        // Both requests have already arrived by now, so the first take without a timeout cannot
        // block.
        server.takeRequest(); // the link's own info
        assertEquals("lecture-8", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("data"));
        assertEquals("Lecture 8", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
    }

    @Test
    public void unplayableSourceEndsInTheContentUrlError() throws Exception {
        MediaPlayerActivity activity = open("/broken.mp4", -1, "");
        // A negative preparation delay holds the player in PREPARING until the error is injected.
        await(() -> player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARING);
        // what the platform player reports for a stream it cannot open
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Runs the posted error handling so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The message is a fixed prefix followed by the failing source URL.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("콘텐츠 URL 오류 " + server.url("/broken.mp4")));
        // Only the dialog is shown here; without a click the activity stays open.
        assertFalse(activity.isFinishing());
    }
}
