/*
 * Plays lectures end to end in Robolectric. A MockWebServer answers info, media, subtitle and LMS
 * paths from the replies map, and a fake MP3 decoder lets ExoPlayer reach the ready state and move
 * forward. Each test opens a zoneplayer link the way the system would: it checks that the link
 * resolves to CustomPlayer, then builds ExoPlayer2Activity from the intent CustomPlayer starts.
 * Waits combine main-looper idling with short real sleeps so player and server threads progress.
 * Tests then assert on the requests the server saw, dialogs under the ZONEPLAYER_DIALOG tag, popup
 * lists and their text contrast, and rows saved by LMSDBHelper.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.soldavel.player.MainActivity;

import com.google.android.exoplayer2.Player;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayer2ActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Path to reply; the server's dispatcher thread reads it while tests add or replace entries,
     * hence a concurrent map.
     */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Each request URL in arrival order, appended on the server thread and searched from the test
     * thread.
     */
    private final CopyOnWriteArrayList<HttpUrl> requests = new CopyOnWriteArrayList<>();
    private ActivityController<ExoPlayer2Activity> controller;
    private ExoPlayer2Activity activity;

    /** MPEG-1 layer III frames (48 kHz, 128 kbit/s, mono), 384 bytes and 24 ms each; the decoder ignores their payload. */
    private static MockResponse mp3(int frames) {
        // 250 frames make 96000 bytes and 6000 ms of audio; 100 frames make 2400 ms.
        byte[] out = new byte[frames * 384];
        for (int i = 0; i < out.length; i += 384) {
            // Only the first four bytes of each 384-byte frame are set; the rest stay zero.
            out[i] = (byte) 0xFF; out[i + 1] = (byte) 0xFB; out[i + 2] = (byte) 0x94; out[i + 3] = (byte) 0xC4;
        }
        return new MockResponse().setBody(new Buffer().write(out));
    }

    @Before
    public void setUp() throws Exception {
        // the device offers an MP3 decoder, on Wi-Fi
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        // Registering a codec for audio/mpeg lets ExoPlayer's decoder lookup find
        // test.mp3.decoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        // The fake decoder consumes each input buffer whole and returns 4608 zero bytes, so
        // playback renders silence while its position moves on.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 4608, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[4608]);
        }));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Wi-Fi is connected by default; the offline test swaps in no network and later restores
        // this one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        replies.put("/a.mp3", mp3(250));
        replies.put("/b.mp3", mp3(250));
        // The default LMS reply; the offline test replaces it with "ok".
        replies.put("/lms", new MockResponse().setBody("{\"code\":\"1\"}"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getRequestUrl());
                MockResponse reply = replies.get(request.getRequestUrl().encodedPath());
                // Any path without a reply gets 404, which keeps a missing media file from being
                // served.
                return reply != null ? reply : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Tests that already destroyed their activity set controller to null, so it is not
            // destroyed twice.
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private HttpUrl request(String path) {
        // The first request to that path, or null if the server never saw one, which lets tests
        // assert that a file was not fetched.
        return requests.stream().filter(u -> u.encodedPath().equals(path)).findFirst().orElse(null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The timeout check sits inside the loop, so it fails with "timed out" at the first round
        // past 20 s.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 20 ms of simulated main-looper time plus 10 ms of real sleep per round lets
            // ExoPlayer's loader threads and the server make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Opens the link as Android would: it resolves to CustomPlayer, which starts ExoPlayer2Activity with it. */
    private void open(String json) {
        replies.put("/info", new MockResponse().setBody(json));
        open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("zoneplayer://player?info-url=" + Uri.encode(url("/info")) + "&data=lecture-7")));
    }

    private void open(Intent view) {
        // Confirms the manifest routes this VIEW link to CustomPlayer before building it.
        assertEquals(CustomPlayer.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        CustomPlayer router = Robolectric.buildActivity(CustomPlayer.class, view).setup().get();
        // Robolectric does not launch the started activity itself, so its intent is taken from the
        // router and built here.
        Intent started = shadowOf(router).getNextStartedActivity();
        assertEquals(ExoPlayer2Activity.class.getName(), started.getComponent().getClassName());
        // setup runs create through resume, so the activity is already loading its link when open
        // returns.
        controller = Robolectric.buildActivity(ExoPlayer2Activity.class, started).setup();
        activity = controller.get();
    }

    private String mrl(String extra) {
        // extra is spliced in before mrls and must begin with a comma; the one mrl points at
        // /a.mp3.
        return "{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"Lecture 7\"" + extra
                + ",\"mrls\":[{\"url\":\"" + url("/a.mp3") + "\",\"title\":\"HD\"}]}";
    }

    private boolean playing() {
        // READY alone can hold before anything has played; a position past zero shows the decoder
        // has produced output.
        return activity.player != null && activity.player.getPlaybackState() == Player.STATE_READY
                && activity.player.getCurrentPosition() > 0;
    }

    private AlertDialog dialog() throws InterruptedException {
        // The fragment appears asynchronously, so it is awaited by tag; its dialog is cast to
        // AlertDialog.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG") != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG")).getDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each row's text (the view with that id) against the colour behind it: a contrast of 4.5:1 or more. */
    private static void assertReadable(ListView list, int id) throws InterruptedException {
        waitFor(() -> list.getChildCount() > 0);
        View behind = list;
        // Climbs from the list to the first view with a plain colour background; this relies on
        // such an ancestor existing.
        while (!(behind.getBackground() instanceof ColorDrawable)) {
            behind = (View) behind.getParent();
        }
        float back = Color.luminance(((ColorDrawable) behind.getBackground()).getColor());
        // Only rows currently laid out as children of the list are checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            float text = Color.luminance(((TextView) list.getChildAt(i).findViewById(id)).getCurrentTextColor());
            // Contrast is (lighter + 0.05) / (darker + 0.05): white on black gives 1.05 / 0.05 =
            // 21 and passes, while text at luminance 0.2 on white gives 1.05 / 0.25 = 4.2 and
            // fails.
            assertTrue("row " + i, (Math.max(back, text) + 0.05f) / (Math.min(back, text) + 0.05f) >= 4.5f);
        }
    }

    @Test
    public void linkPlaysThroughCustomPlayer() throws Exception {
        open(mrl(""));
        waitFor(this::playing);
        // The parser sent the link's data value to the info-url.
        assertEquals("lecture-7", request("/info").queryParameter("data"));
        assertNotNull(request("/a.mp3"));
        // The controller bar may still be appearing, so its visibility is awaited before the title
        // checks.
        waitFor(() -> activity.findViewById(R.id.player_controller).getVisibility() == View.VISIBLE);
        assertEquals("Lecture 7", text(R.id.player_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_title).getVisibility());
        long position = activity.player.getCurrentPosition();
        // A later, larger position shows playback keeps advancing, not only that it started.
        waitFor(() -> activity.player.getCurrentPosition() > position);
    }

    @Test
    public void seekWhilePausedEndsItsLoading() throws Exception {
        open(mrl(""));
        waitFor(this::playing);
        // The player is playing here, so this click pauses it.
        activity.findViewById(R.id.player_play).performClick();
        activity.findViewById(R.id.player_fast_rewind).performClick();
        // The loading indicator shows at once on the paused seek and must then clear without
        // playback resuming.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_loading).getVisibility());
        waitFor(() -> activity.findViewById(R.id.player_loading).getVisibility() != View.VISIBLE);
    }

    @Test
    public void refusalEndsInTheErrorDialog() throws Exception {
        open("{\"code\":\"0\",\"message\":\"expired\"}");
        AlertDialog dialog = dialog();
        // The server's refusal message reaches the dialog prefixed with [4:1].
        assertEquals("[4:1] expired", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog finishes the activity, and the media file is never requested.
        assertTrue(activity.isFinishing());
        assertNull(request("/a.mp3"));
        // it goes without the auth "end", which needs the data a refused reply never gave
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread raised while the activity is torn down, including
        // background work that outlives destroy.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        controller.pause().stop().destroy();
        // Already destroyed here, so tearDown must skip it.
        controller = null;
        // Gives background threads half a second to fail before the previous handler is restored.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void playCurTimeAsksToContinue() throws Exception {
        // play-cur-time is in seconds: 3 shows as 0:03 in the continue dialog, and accepting it
        // resumes at 3000 ms or later.
        open(mrl(",\"play-cur-time\":\"3\""));
        AlertDialog dialog = dialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("0:03"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(this::playing);
        assertTrue(activity.player.getCurrentPosition() >= 3000);
    }

    @Test
    public void bookmarksAreAddedAndListed() throws Exception {
        open(mrl(",\"bookmark-list\":[{\"title\":\"intro\",\"time\":\"5\"}]"));
        waitFor(this::playing);
        activity.findViewById(R.id.player_bookmark).performClick();
        // The first click adds a bookmark at the current position; an immediate second click is
        // refused as already present.
        assertEquals(activity.getString(R.string.toast_message_add_bookmark), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.player_bookmark).performClick();
        assertEquals(activity.getString(R.string.toast_message_already_bookmark), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.player_bookmark_list).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.list_bookmark);
        // Two rows: the bookmark from the link at 5 s and the one just added.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertReadable(list, R.id.tv_bookmark_time);
    }

    @Test
    public void subtitlesLanguageIsChosenFromTheMoreMenu() throws Exception {
        // Both cues run from 0 to 9 s, past the 6 s clip, so some subtitle text is showing
        // whenever the language changes.
        replies.put("/ko.vtt", new MockResponse().setBody("WEBVTT\n\n00:00.000 --> 00:09.000\n안녕\n"));
        replies.put("/en.vtt", new MockResponse().setBody("WEBVTT\n\n00:00.000 --> 00:09.000\nHello\n"));
        open(mrl(",\"subtitles-list\":[{\"subtitles-title\":\"KO\",\"subtitles-url\":\"" + url("/ko.vtt")
                + "\"},{\"subtitles-title\":\"EN\",\"subtitles-url\":\"" + url("/en.vtt") + "\"}]"));
        // The first subtitles entry, KO, is shown without any choice being made.
        waitFor(() -> text(R.id.subtitles_view).equals("안녕"));
        activity.findViewById(R.id.player_more).performClick();
        // The more menu's subtitles entry opens the language list in a new popup, so the latest
        // popup is looked up again.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_subtitles).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_subtitles_lang);
        assertReadable(list, R.id.title_lang);
        // Row 1 is EN; choosing it switches the shown text to its cue.
        list.getChildAt(1).findViewById(R.id.title_lang).performClick();
        waitFor(() -> text(R.id.subtitles_view).equals("Hello"));
    }

    @Test
    public void wbiChaptersPlayInOrder() throws Exception {
        // wbi-start-index 0 starts at the first part; the title shows its place as (1/2).
        open("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"wbi-start-index\":\"0\",\"wbi\":["
                + "{\"id\":\"1\",\"url\":\"" + url("/a.mp3") + "\",\"title\":\"Part 1\",\"ext-info\":\"\"},"
                + "{\"id\":\"2\",\"url\":\"" + url("/b.mp3") + "\",\"title\":\"Part 2\",\"ext-info\":\"\"}]}");
        waitFor(this::playing);
        assertEquals("Part 1(1/2)", text(R.id.player_title));
        // at the end of part 1 the end dialog offers the next part
        AlertDialog end = dialog();
        // Part 2 is fetched only after the dialog choice, not ahead of time.
        assertNull(request("/b.mp3"));
        // The neutral button is the choice that plays the next part.
        end.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> request("/b.mp3") != null && playing());
        assertEquals("Part 2(2/2)", text(R.id.player_title));
        // the chapter list: each row, the current chapter in its own colour too
        activity.findViewById(R.id.player_wbi_list).performClick();
        assertReadable(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_wbi), R.id.tv_title);
    }

    @Test
    public void nextLecturePlaysFromTheEndDialog() throws Exception {
        open(mrl(",\"next-data\":\"lecture-8\""));
        waitFor(this::playing);
        // Replaced while the first lecture plays: the next lecture is requested from the same
        // /info path, now with data lecture-8, and gets this reply.
        replies.put("/info", new MockResponse().setBody("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"Lecture 8\","
                + "\"lms-url\":\"" + url("/lms") + "\",\"lms-time\":\"10\",\"mrls\":[{\"url\":\"" + url("/b.mp3") + "\",\"title\":\"HD\"}]}"));
        // at its end the next lecture is fetched from the info-url and the end dialog offers it
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Waits for the new media, for playback, and for the LMS report that Lecture 8's lms-url
        // triggers.
        waitFor(() -> request("/b.mp3") != null && playing() && request("/lms") != null);
        assertTrue(requests.stream().anyMatch(u -> "lecture-8".equals(u.queryParameter("data"))));
        assertEquals("Lecture 8", text(R.id.player_title));
        // The first report for the new lecture is a start.
        assertEquals("start", request("/lms").queryParameter("mode"));
    }

    @Test
    public void lmsReportReachesLmsUrl() throws Exception {
        open(mrl(",\"lms-url\":\"" + url("/lms") + "\",\"lms-time\":\"10\""));
        waitFor(() -> request("/lms") != null);
        HttpUrl lms = request("/lms");
        assertEquals("start", lms.queryParameter("mode"));
        assertEquals("s1", lms.queryParameter("site-id"));
        assertEquals("u1", lms.queryParameter("user-id"));
        // duration-time is whole seconds of media: 250 frames of 24 ms are 6000 ms, hence 6.
        assertEquals("6", lms.queryParameter("duration-time"));
    }

    private static List<LMSDTO> savedRows() {
        List<LMSDTO> rows = new ArrayList<>();
        // select hands the stored rows to the callback, which collects them here.
        LMSDBHelper.with(RuntimeEnvironment.getApplication()).<LMSDTO>select(rows::addAll);
        return rows;
    }

    @Test
    public void offlineDownloadPlayRowIsSentAtNextStart() throws Exception {
        // a downloaded lecture, played to its end offline from its file as LectureFragment opens it
        Context app = RuntimeEnvironment.getApplication();
        // Clears rows left by other tests so the count below starts from zero.
        LMSDBHelper.with(app).deleteAll();
        File file = new File(app.getFilesDir(), "L1.mp3");
        // 100 frames of 24 ms make 2400 ms of audio, stored as 2 in the row's duration.
        Files.write(file.toPath(), mp3(100).getBody().readByteArray());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so Wi-Fi can be restored after the offline half.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, the end report cannot be sent and is stored instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        String json = "{\"code\":\"1\",\"site-id\":\"s1\",\"course-id\":\"c1\",\"lecture-id\":\"L1\",\"user-id\":\"u1\","
                + "\"file-id\":\"3\",\"lms-url\":\"" + url("/lms") + "\",\"lms-time\":\"\",\"play-title\":\"L1\","
                + "\"mrls\":[{\"url\":\"" + file.getPath() + "\",\"title\":\"일반\"}]}";
        // The whole JSON is URL-encoded as the download-play query, and its mrl is a local file
        // path, so no info-url or media request is made.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://download-play?" + URLEncoder.encode(json, "UTF-8"))));
        waitFor(() -> savedRows().size() == 1);
        LMSDTO row = savedRows().get(0);
        assertEquals(List.of("end", "s1", "u1", "c1", "L1", url("/lms"), 2), List.of(row.getPlayMode(), row.getSiteId(),
                row.getUserId(), row.getCourseId(), row.getLectureId(), row.getLmsUrl(), row.getDurationTime()));
        // Nothing reached the LMS server while offline.
        assertNull(request("/lms"));

        // the next start, online, sends it to its lms-url and deletes it on "ok"
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // "ok" is the reply after which the stored row is deleted.
        replies.put("/lms", new MockResponse().setBody("ok"));
        // CURRENT_ID is static, so it is set before the MainActivity that reads it is built.
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity online sends the saved row and empties the table once the server
        // answers.
        waitFor(() -> savedRows().isEmpty());
        // The first /lms request of this test is the stored end report.
        assertEquals("end", request("/lms").queryParameter("mode"));
    }
}
