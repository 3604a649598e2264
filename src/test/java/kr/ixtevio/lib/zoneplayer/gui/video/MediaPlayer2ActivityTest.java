/*
 * Checks that a play link sent through CustomPlayer starts MediaPlayer2Activity when the decoder
 * mode is 0. Robolectric's ShadowMediaPlayer stands in for playback, and one MockWebServer answers
 * the info request and records the LMS report. Each test registers its sources with media(), then
 * play() routes the link and builds the activity. The tests then poll with await(), which sleeps
 * so background threads can run and moves the main looper's clock forward. Every MediaPlayer
 * created is appended to players, and the tests expect the first one to keep playing even when its
 * source changes.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Decoder mode 0: a play link through CustomPlayer into MediaPlayer2Activity on android.media.MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayer2ActivityTest {
    /**
     * Records requests in arrival order, so takeRequest returns the info request before any later
     * request such as the LMS report.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by the create listener registered in setUp; the chapter and next-lecture tests expect
     * index 0 to switch to the new data source rather than a second player appearing.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Stored on the application context before any activity is built, so the routing check in
        // play() sees decoder mode 0.
        ConfigurationManager.setDecoderMode(context, 0);
        ConfigurationManager.setAllowDataNetwork(context, true);
        // Catches every MediaPlayer built during the test, whoever creates it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Registers a 600000 ms (10 minute) duration and the given preparation delay for the URL; a
     * negative delay leaves the source preparing forever, as the error test needs.
     */
    private String media(String name, int preparationDelay) {
        String url = server.url("/media/" + name).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, preparationDelay));
        return url;
    }

    /** The link goes through CustomPlayer, whose intent starts this activity. */
    private MediaPlayer2Activity play(String info) throws Exception {
        // Queued before routing, so it is the body served to the activity's info request.
        server.enqueue(new MockResponse().setBody(info));
        // The info URL is percent-encoded so its own slashes and colon stay inside the info-url
        // parameter.
        Uri link = Uri.parse("zoneplayer://player?info-url=" + Uri.encode(server.url("/info").toString()) + "&data=lecture-7");
        // Only create() runs on the router, which is enough to capture the intent it starts.
        CustomPlayer router = Robolectric.buildActivity(CustomPlayer.class, new Intent(Intent.ACTION_VIEW, link)).create().get();
        Intent started = shadowOf(router).getNextStartedActivity();
        assertEquals(MediaPlayer2Activity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, which starts the info
        // fetch.
        MediaPlayer2Activity activity = Robolectric.buildActivity(MediaPlayer2Activity.class, started).setup().get();
        // Waits up to 5 s because the fetch runs on a background thread; the data value from the
        // link must be forwarded unchanged.
        assertEquals("lecture-7", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("data"));
        return activity;
    }

    /** Background tasks run on real threads; the main looper is stepped while waiting for them. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms real sleep plus 100 ms of looper time: about 5 s of wall
        // time and 20 s of simulated time before the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog shownDialog(MediaPlayer2Activity activity) throws InterruptedException {
        // The dialog fragment is added asynchronously, so it is polled for by tag before being
        // read.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG") != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG");
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void routedPlayContinuesFromSavedTimeAndReportsToLms() throws Exception {
        String mrl = media("hd.mp4", 100);
        MediaPlayer2Activity activity = play("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"Lecture 7\","
                + "\"play-cur-time\":\"30\",\"lms-url\":\"" + server.url("/lms") + "\",\"lms-time\":\"10\","
                + "\"mrls\":[{\"url\":\"" + mrl + "\",\"title\":\"HD\"}]}");

        // play-cur-time is 30, so the 32000 ms threshold means the positive button resumed at 30 s
        // and at least 2 s then played.
        shownDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> players.get(0).isPlaying() && players.get(0).getCurrentPosition() >= 32000);
        assertEquals(DataSource.toDataSource(mrl), shadowOf(players.get(0)).getDataSource());
        assertEquals("Lecture 7", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());

        // The next request after the info fetch is the LMS start report, which carries mode=start
        // and the user id from the info JSON.
        RecordedRequest lms = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(lms);
        assertEquals("/lms", lms.getRequestUrl().encodedPath());
        assertEquals("start", lms.getRequestUrl().queryParameter("mode"));
        assertEquals("u1", lms.getRequestUrl().queryParameter("user-id"));
    }

    @Test
    public void nextChapterPlaysTheNextWbiSource() throws Exception {
        String first = media("part1.mp4", 100);
        String second = media("part2.mp4", 100);
        // wbi-start-index 0 starts on the first entry; the title gets the entry's position out of
        // the total, e.g. "(1/2)".
        MediaPlayer2Activity activity = play("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"wbi-start-index\":\"0\",\"wbi\":["
                + "{\"id\":\"1\",\"url\":\"" + first + "\",\"title\":\"Part A\",\"ext-info\":\"a\"},"
                + "{\"id\":\"2\",\"url\":\"" + second + "\",\"title\":\"Part B\",\"ext-info\":\"b\"}]}");
        TextView title = activity.findViewById(R.id.player_title);
        await(() -> players.get(0).isPlaying() && "Part A(1/2)".equals(title.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the chapter list loads 1 s after the start

        // With two chapters, moving to the second makes it the last, so next-skip hides and
        // prev-skip shows.
        activity.findViewById(R.id.player_next_skip).performClick();
        await(() -> players.get(0).isPlaying() && DataSource.toDataSource(second).equals(shadowOf(players.get(0)).getDataSource()));
        assertEquals("Part B(2/2)", title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.player_next_skip).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_prev_skip).getVisibility());
    }

    @Test
    public void nextLecturePlaysFromTheEndDialog() throws Exception {
        String first = media("l7.mp4", 100);
        String next = media("l8.mp4", 100);
        MediaPlayer2Activity activity = play("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"Lecture 7\",\"next-data\":\"lecture-8\","
                + "\"mrls\":[{\"url\":\"" + first + "\",\"title\":\"HD\"}]}");
        await(() -> players.get(0).isPlaying());
        // Queued before the end so the next-lecture info is ready when the neutral button asks for
        // it.
        server.enqueue(new MockResponse().setBody("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"Lecture 8\","
                + "\"mrls\":[{\"url\":\"" + next + "\",\"title\":\"HD\"}]}"));
        // Ten minutes matches the 600000 ms duration registered by media().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); // to the end

        shownDialog(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The follow-up info request sends next-data as its data parameter.
        assertEquals("lecture-8", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("data"));
        await(() -> players.get(0).isPlaying() && DataSource.toDataSource(next).equals(shadowOf(players.get(0)).getDataSource()));
        assertEquals("Lecture 8", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
    }

    @Test
    public void playerErrorBeforeStartShowsErrorDialogAndFinishes() throws Exception {
        // A negative delay keeps the player preparing, so the error arrives before playback
        // starts.
        String mrl = media("broken.mp4", -1);
        MediaPlayer2Activity activity = play("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"Broken\","
                + "\"mrls\":[{\"url\":\"" + mrl + "\",\"title\":\"HD\"}]}");
        await(() -> !players.isEmpty() && DataSource.toDataSource(mrl).equals(shadowOf(players.get(0)).getDataSource()));

        // MEDIA_ERROR_IO is the extra code the platform player reports for a stream it cannot
        // open.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AlertDialog dialog = shownDialog(activity);
        assertTrue(shadowOf(dialog).getMessage().toString().contains(mrl));

        // Confirming the error dialog is what makes the activity finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }
}
