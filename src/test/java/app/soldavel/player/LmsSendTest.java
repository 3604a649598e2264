/*
 * Robolectric tests of sending saved learning records. Each test fills the LMS table through save,
 * then lets main's start-up, or the lecture screen's send button, post the rows to a
 * MockWebServer. The dispatcher records every request URL; a path starting with /ok is answered
 * with a JSON result of OK, and any other path gets a 500. waitFor waits for the requests and then
 * idles the main looper so the replies are handled. The checks then look at what was requested and
 * which rows remain.
 */
package app.soldavel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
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
import org.robolectric.shadows.ShadowToast;

/** Learning records saved for later (lms_data.db) are sent to their lms-url and removed on "ok". */
@RunWith(RobolectricTestRunner.class)
public class LmsSendTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Request URLs in arrival order, filled by the dispatcher.
     */
    private final List<HttpUrl> requests = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        // Empties the table so rows from earlier tests are not sent or counted.
        LMSDBHelper.with(context).deleteAll();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getRequestUrl());
                // The /busy reply still has the body "ok" but status 500. The first test shows
                // such a row is kept, so success is judged by more than that text.
                return request.getPath().startsWith("/ok")
                        ? new MockResponse().setBody("{\"result\":\"OK\"}")
                        : new MockResponse().setResponseCode(500).setBody("ok");
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A row as the player saves it offline, from the download-play link LectureFragment builds. */
    private void save(String lmsUrl, String courseID, String mode, String stamp) throws Exception {
        // Only lms-url, course-id, mode and time-stamp vary between rows; the other fields are
        // fixed, which is why the first test can expect s1, u1 and the same ext-info on the
        // request.
        String json = "{\"code\":\"1\",\"site-id\":\"s1\",\"course-id\":\"" + courseID + "\",\"lecture-id\":\"L1\","
                + "\"user-id\":\"u1\",\"file-id\":\"3\",\"lms-url\":\"" + lmsUrl + "\",\"lms-time\":\"10\","
                + "\"mrls\":[{\"url\":\"file:///a.mp4\",\"title\":\"일반\"}],\"play-title\":\"t\",\"ext-info\":\"반 1\"}";
        // The whole JSON is URL-encoded and used as the link's query.
        Uri link = Uri.parse("zoneplayer://download-play?" + URLEncoder.encode(json, "UTF-8"));
        // Parsing with the app's own parser keeps the stored fields in the form the player reads
        // them; its message callback is ignored.
        ZonePlayerData data = (ZonePlayerData) new IntentDataParser(context,
                new Intent(Intent.ACTION_VIEW, link), (what, msg) -> { }).parseIntentData();
        LMSDTO dto = new LMSDTO();
        // The id is -1 before the insert; the last test checks that the ids read back afterwards
        // differ.
        dto.setLmsID(-1);
        dto.setPlayMode(mode);
        dto.setSiteId(data.siteID);
        dto.setUserId(data.userID);
        dto.setCourseId(data.courseID);
        dto.setLectureId(data.lectureID);
        dto.setLmsUrl(data.lmsURL);
        dto.setLmsTime(data.lmsTime);
        dto.setExtInfo(data.extInfo);
        // These come back as duration-time 600 and play-cur-time 120 on the sent request.
        dto.setDurationTime(600);
        dto.setCurrentTime(120);
        dto.setEndTimeStamp(stamp);
        LMSDBHelper.with(context).insert(dto);
    }

    private List<String> savedModes(String... course) {
        List<String> modes = new ArrayList<>();
        // The list is read right after get returns, so this relies on get calling back before it
        // returns. No course arguments means all rows.
        new LMSProvider(context).get(rows -> {
            for (Object row : rows) modes.add(((LMSDTO) row).getPlayMode());
        }, course);
        return modes;
    }

    private void waitFor(int count) throws InterruptedException {
        // Waits up to about five seconds for count requests, then idles 25 more times so the
        // replies on the main thread are handled.
        for (int i = 0; i < 250 && requests.size() < count; i++) {
            Thread.sleep(20);
        }
        // the replies reach the handlers on the main thread
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startOnlineSendsSavedRowsAndDeletesThoseAnsweredOk() throws Exception {
        // the oldest row has no lms-url: it stays, and the rows after it are still sent
        save("", "c1", "end", "2024-05-01 09:00:00");
        save(server.url("/ok").toString(), "c1", "play", "2024-05-01 10:00:00");
        save(server.url("/busy").toString(), "c1", "end", "2024-05-01 11:00:00");

        // Building main is what sends the saved rows.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(2);

        assertEquals(2, requests.size());
        // The two requests may arrive in either order, so the /ok one is found by its path.
        HttpUrl sent = requests.stream().filter(u -> u.encodedPath().equals("/ok")).findFirst().get();
        assertEquals("play", sent.queryParameter("mode"));
        assertEquals("s1", sent.queryParameter("site-id"));
        assertEquals("u1", sent.queryParameter("user-id"));
        assertEquals("2024-05-01 10:00:00", sent.queryParameter("time-stamp"));
        assertEquals("600", sent.queryParameter("duration-time"));
        assertEquals("120", sent.queryParameter("play-cur-time"));
        // queryParameter decodes once, so the expected value is the EUC-KR percent-encoded text;
        // the request carried it encoded twice.
        assertEquals(URLEncoder.encode("반 1", "EUC-KR"), sent.queryParameter("ext-info"));
        assertEquals("Android", sent.queryParameter("device-os"));
        // The empty-url row and the /busy row remain, and the /ok play row is gone.
        assertEquals(List.of("end", "end"), savedModes());
    }

    @Test
    public void rowsStayWhenTheServerIsDown() throws Exception {
        save(server.url("/ok").toString(), "c1", "play", "2024-05-01 10:00:00");
        // With the server down, the request fails; waitFor(1) runs out its wait, because no
        // request is ever recorded.
        server.shutdown();

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(1);

        assertEquals(List.of("play"), savedModes());
    }

    @Test
    public void lectureScreenSendsTheRowsOfItsCourse() throws Exception {
        // Main is built before the rows exist, so its start-up send finds an empty table.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(server.url("/ok").toString(), "c1", "play", "2024-05-01 10:00:00");
        save(server.url("/ok").toString(), "c2", "end", "2024-05-01 11:00:00");

        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", new Intent(Intent.ACTION_VIEW,
                Uri.parse("zoneplayer://lecture-list?site-id=s1&course-id=c1&course-name=C")));
        // Opens the lecture screen for course c1, so its button sends only c1's rows.
        main.switchFragment(MainActivity.ID_BOX_LECTURE, bundle);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_lms_send).performClick();
        waitFor(1);

        assertEquals(1, requests.size());
        // Only the c2 row, which was never sent, remains.
        assertEquals(List.of("end"), savedModes());
        assertEquals("학습 정보 전송을 완료했습니다.", ShadowToast.getTextOfLatestToast());
        // The progress dialog has been removed once sending finished.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("progress-dialog"));

        // a row saved after one was deleted gets an id of its own
        save(server.url("/busy").toString(), "c3", "play", "2024-05-01 12:00:00");
        Set<Integer> ids = new HashSet<>();
        new LMSProvider(context).get(rows -> {
            for (Object row : rows) ids.add(((LMSDTO) row).getLmsID());
        });
        // Two distinct ids for the remaining c2 row and the new one.
        assertEquals(2, ids.size());
    }
}
