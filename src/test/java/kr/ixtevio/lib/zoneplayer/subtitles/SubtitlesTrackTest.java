/*
 * Checks the two subtitle track classes and the two parsers against a Korean SAMI file, an English
 * SAMI file and a WebVTT file served by a local MockWebServer. Each body is encoded in its entry's
 * charset, downloaded into the cache by SubtitlesFileManager, and handed to a track through a
 * hand-written time provider. That provider starts initialization at once and records the
 * preparation result, the track titles and every cue text it is sent. Cues are posted to the main
 * looper, so each step advances Robolectric's looper clock by 500 ms before the recorded texts are
 * compared. JUnit makes a new instance for each test, so the recorded state never carries over
 * between tests.
 */
package kr.ixtevio.lib.zoneplayer.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesParsingException;
import kr.ixtevio.lib.zoneplayer.subtitles2.sami.SamiParser;
import kr.ixtevio.lib.zoneplayer.subtitles2.vtt.VttParser;
import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTrackTest {
    /**
     * Korean SAMI, sent as EUC-KR: a blank cue at 0 ms, a greeting at 1000, a blank at 3000 and a
     * two-line cue at 4000.
     */
    private static final String KO_SMI = "<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\">\n<!--\n"
            + ".KRCC { Name:한국어; lang:ko-KR; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
            + "<SYNC Start=0><P Class=KRCC>&nbsp;\n"
            + "<SYNC Start=1000><P Class=KRCC>안녕하세요\n"
            + "<SYNC Start=3000><P Class=KRCC>&nbsp;\n"
            + "<SYNC Start=4000><P Class=KRCC>둘째 줄<br>\n계속\n</BODY>\n</SAMI>\n";
    private static final String EN_SMI = "<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\">\n<!--\n"
            + ".ENCC { Name:English; lang:en-US; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
            + "<SYNC Start=0><P Class=ENCC>&nbsp;\n"
            + "<SYNC Start=2000><P Class=ENCC>Hello\n</BODY>\n</SAMI>\n";
    /**
     * WebVTT with a NOTE block, a cue id and cue settings; the first cue uses the short mm:ss.fff
     * form, the second the full hh:mm:ss.fff form, and only cue text is expected to reach the
     * provider.
     */
    private static final String VTT = "WEBVTT\n\nNOTE two cues\n\n1\n00:01.000 --> 00:02.000 align:middle\n<i>First</i>\n\n"
            + "00:00:05.000 --> 00:00:06.500\nSecond\nline\n";

    private final MockWebServer server = new MockWebServer();
    /**
     * Cue texts are kept exactly as the providers receive them, in order of arrival, so markup
     * such as <i> and &nbsp; shows up in the expected lists.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Starts at -2 so that a track that never calls onPrepared can be told apart from success (0)
     * and failure (-1).
     */
    private int prepared = -2;
    /**
     * Stays null until onPrepared runs.
     */
    private List<String> titles;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private SubtitlesData entry(String name, String title, String charset, String body) {
        // The body is encoded with the entry's own charset, so the Korean file arrives as EUC-KR
        // bytes and must be decoded with subtitlesCharSet to match the expected texts.
        // MockWebServer answers requests in the order responses were queued, whatever the path, so
        // entries must be downloaded in the order they were made.
        server.enqueue(new MockResponse().setBody(new Buffer().writeString(body, Charset.forName(charset))));
        SubtitlesData data = new SubtitlesData();
        data.subtitlesURL = server.url("/subs/" + name).toString();
        data.subtitlesTitle = title;
        data.subtitlesCharSet = charset;
        return data;
    }

    /** Copies the files into the cache as the players' subtitles task does. */
    private ArrayList<SubtitlesData> copied(SubtitlesData... entries) {
        ArrayList<SubtitlesData> list = new ArrayList<>(Arrays.asList(entries));
        SubtitlesFileManager manager = new SubtitlesFileManager(context);
        for (SubtitlesData data : list) {
            File file = manager.createCacheFile(context, data.subtitlesURL);
            // 0 is the success code the test requires from the download; the cached file's
            // absolute path is what the tracks are then given.
            assertEquals(0, manager.getSubtitlesFile(data.subtitlesURL, file));
            data.subtitlesPath = file.getAbsolutePath();
        }
        return list;
    }

    /**
     * List order fixes the track indexes used below: 0 is the Korean SAMI, 1 the English SAMI and
     * 2 the WebVTT.
     */
    private ArrayList<SubtitlesData> all() {
        return copied(entry("ko.smi", null, "EUC-KR", KO_SMI), entry("en.smi", "English", "UTF-8", EN_SMI),
                entry("cc.vtt", "CC", "UTF-8", VTT));
    }

    /** A player tick; the track answers 500 ms later. */
    private void tick(Runnable event) {
        int before = shown.size();
        event.run();
        // Nothing may arrive in the first 499 ms; the asserts that follow each tick check that the
        // cue has arrived once the extra 1 ms has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(before, shown.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    /**
     * Initializes the listener at once on the calling thread, which is why the asserts right after
     * setTimeProvider can already see the preparation result.
     */
    private class Provider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> list) {
            listener.initialize(context, list);
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public void onPrepared(int result, ArrayList<String> list) {
            prepared = result;
            titles = list;
        }

        @Override
        public void onData(SubtitlesCue cue) {
            shown.add(cue.getText());
        }
    }

    @Test
    public void mediaTimeTrackShowsEachCueAtItsTime() {
        MediaTimeTrack track = new MediaTimeTrack();
        track.setTimeProvider(new Provider2(), all());
        assertEquals(0, prepared);
        // The Korean entry was given no title, so 한국어 must come from the KRCC class name in its
        // SAMI style block; the other two keep their given titles.
        assertEquals(List.of("한국어", "English", "CC"), titles);

        // Each expected cue is the one in force 500 ms after the given time: 400 + 500 = 900 is
        // before the first WebVTT cue at 1000, so nothing is sent.
        tick(() -> track.onTimedEvent(2, 400));
        assertTrue(shown.isEmpty());
        tick(() -> track.onTimedEvent(2, 1000));
        // 3600 + 500 = 4100 is past the Korean sync at 4000, so the two-line cue comes rather than
        // the blank one at 3000.
        tick(() -> track.onTimedEvent(0, 3600));
        // 1000 + 500 = 1500 is before Hello at 2000, so the English blank cue from 0 ms is sent as
        // the raw &nbsp; text.
        tick(() -> track.onTimedEvent(1, 1000));
        assertEquals(List.of("<i>First</i>", "둘째 줄<br>\n계속", "&nbsp;"), shown);
        // 1600 + 500 = 2100 reaches Hello at 2000.
        tick(() -> track.onTimedEvent(1, 1600));
        assertEquals("Hello", shown.get(3));
    }

    @Test
    public void multiSmiTrackReadsBothLanguagesAndSkipsTheVtt() {
        // MultiSmiTrack uses the older provider interface of this package, which initializes
        // without a context and reports the kept SubtitlesData entries rather than title strings.
        MultiSmiTrack track = new MultiSmiTrack();
        // Only the list overload of scheduleUpdate and the two data callbacks do anything here;
        // the other members are empty or give 0.
        track.setTimeProvider(new MediaTimeProvider() {
            @Override
            public void notifyAt(long timeUs, OnMediaTimeListener listener) {
            }

            @Override
            public void scheduleUpdate(OnMediaTimeListener listener, String mediaPath, String subtitlesPath, String charset) {
            }

            @Override
            public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> list) {
                listener.initialize(list);
            }

            @Override
            public void cancelNotifications(OnMediaTimeListener listener) {
            }

            @Override
            public long getCurrentTimeUs(boolean precise, boolean monotonic) {
                return 0;
            }

            @Override
            public void onPrepared(int result) {
            }

            @Override
            public void onPrepared(int result, ArrayList<SubtitlesData> list) {
                prepared = result;
                titles = new ArrayList<>();
                // Titles are read from the entries handed back; the Korean entry was given none,
                // so the expected 한국어 has to come from the track.
                for (SubtitlesData data : list)
                    titles.add(data.subtitlesTitle);
            }

            @Override
            public void onData(SmiData data) {
                shown.add(data.getText());
            }
        }, all());
        assertEquals(0, prepared);
        // Only two titles, because the WebVTT entry is left out of the list this track reports.
        assertEquals(List.of("한국어", "English"), titles);

        // 600 + 500 = 1100 is past the Korean greeting at 1000.
        tick(() -> track.onTimedEvent(0, 600));
        tick(() -> track.onTimedEvent(1, 1000));
        tick(() -> track.onTimedEvent(1, 1600));
        assertEquals(List.of("안녕하세요", "&nbsp;", "Hello"), shown);
    }

    @Test
    public void malformedFilesEndInTheParsersErrors() {
        // Comma decimal separators are SRT style, not WebVTT, and the test expects a parsing
        // exception from them.
        assertThrows(SubtitlesParsingException.class, () -> new VttParser("UTF-8")
                .parse(new ByteArrayInputStream("WEBVTT\n\n00:01,000 --> 00:02,000\nx\n".getBytes("UTF-8"))));
        // A non-numeric SYNC Start value is expected to fail the SAMI parser as well.
        assertThrows(SubtitlesParsingException.class, () -> new SamiParser("UTF-8")
                .parse(new ByteArrayInputStream("<SAMI><BODY>\n<SYNC Start=one><P>x\n</BODY>".getBytes("UTF-8"))));

        // A file with no WEBVTT header and SRT timings goes through the whole download and track
        // path; the failure is expected to reach the provider as onPrepared(-1, null) rather than
        // as an exception.
        new MediaTimeTrack().setTimeProvider(new Provider2(),
                copied(entry("bad.vtt", "bad", "UTF-8", "1\n00:00:01,000 --> 00:00:02,000\nSRT, not WebVTT\n")));
        assertEquals(-1, prepared);
        assertNull(titles);
    }
}
