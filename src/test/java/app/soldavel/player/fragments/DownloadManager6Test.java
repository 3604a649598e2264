/*
 * Follows a browser's download link from DownloadRequestActivity to MainActivity's download
 * manager and the really bound DownloadService4, with a MockWebServer as both info-url and file
 * host. link() registers an info JSON in infos and returns its address; the dispatcher answers
 * those paths with the JSON and every other path with a file whose size and speed come from the
 * path, recording it in files. open() plays the link the way a phone does and hands the resulting
 * download-working intent to a new or resumed MainActivity, and await polls with real sleeps while
 * idling the main looper. Tests read the manager's rows, dialogs, toasts, the notification and
 * ContentsDatabase2, and tearDown resets the static state they leave behind.
 */
package app.soldavel.player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.soldavel.player.DownloadRequestActivity;
import app.soldavel.player.MainActivity;
import app.soldavel.player.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A download link as a browser hands it over: DownloadRequestActivity → MainActivity → DownloadManager6
 * → DownloadService4 (bound for real); info-url and files from a local server. Each test has its own site and course.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManager6Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Info JSON by request path; concurrent because the dispatcher reads it on the server's thread
     * while tests write it on theirs.
     */
    private final Map<String, String> infos = new ConcurrentHashMap<>();
    /**
     * Every file path requested, in arrival order, written from the server's thread.
     */
    private final List<String> files = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until the first open() builds the activity; later opens reuse it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Makes Robolectric create and bind DownloadService4 for real when the manager binds it.
        System.setProperty("robolectric.bindRealServices", "true");
        MainActivity.TEMP_TIME_STAMP = 0; // the last test's link was under a second ago
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // an info-url's JSON, or /fast|slow/<size>/<lecture>
                String path = request.getRequestUrl().encodedPath();
                if (infos.containsKey(path)) return new MockResponse().setBody(infos.get(path));
                files.add(path);
                String[] part = path.split("/");
                MockResponse file = new MockResponse().setBody(new Buffer().write(new byte[Integer.parseInt(part[2])]));
                return part[1].equals("slow") ? file.throttleBody(3000, 100, TimeUnit.MILLISECONDS) : file;
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Tearing the activity down makes the manager unbind the service before the server goes
        // away.
        if (main != null) main.pause().stop().destroy();
        server.shutdown();
        System.clearProperty("robolectric.bindRealServices");
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        // the manager's callback stays in the service's process-wide list after it unbinds: the
        // service's own tests, in this process later, must not hear it
        java.lang.reflect.Field callbacks = DownloadService4.class.getDeclaredField("mCallbacks");
        callbacks.setAccessible(true);
        callbacks.set(null, new android.os.RemoteCallbackList<>());
    }

    /**
     * Each path becomes one contents entry whose course-id is the site, whose lecture id and name
     * are the path's last segment, and whose file-name is the server address of the path; the info
     * JSON is stored under "/" + site.
     */
    private String link(String site, String... paths) {
        StringBuilder contents = new StringBuilder();
        for (String path : paths) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            contents.append(contents.length() == 0 ? "" : ",").append("{\"course-id\":\"").append(site).append("\",\"course-name\":\"C\",\"lecture-id\":\"")
                    .append(id).append("\",\"lecture-name\":\"").append(id).append("\",\"file-name\":\"").append(server.url(path)).append("\"}");
        }
        infos.put("/" + site, "{\"site-id\":\"" + site + "\",\"user-id\":\"kim\",\"site-name\":\"Site " + site + "\",\"contents\":[" + contents + "]}");
        return server.url("/" + site).toString();
    }

    /** As on a phone: the request screen comes on top and goes; MainActivity gets the link new or between onPause and onResume. */
    private void open(String infoUrl) throws Exception {
        // The download link carries the info address encoded in its info-url parameter and the
        // BROWSABLE category a browser adds.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://download?data=x&info-url=" + Uri.encode(infoUrl)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DownloadRequestActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Pausing and stopping MainActivity around the request activity mirrors that screen coming
        // on top and leaving.
        if (main != null) main.pause().stop();
        Robolectric.buildActivity(DownloadRequestActivity.class, link).setup();
        if (main != null) main.restart().resume();
        // The request activity starts the next screen through the application, so its shadow is
        // polled.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent working = shadowOf(app).getNextStartedActivity();
        assertEquals("zoneplayer://download-working", working.getDataString());
        // The first link creates MainActivity with the working intent; later ones arrive through
        // newIntent between pause and resume.
        if (main == null) main = Robolectric.buildActivity(MainActivity.class, working).setup();
        else main.pause().newIntent(working).resume();
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 1500 rounds of 10 ms real sleep and 50 ms of looper time, about 15 s real, since
        // downloads run on the service's threads.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ViewGroup rows() {
        return main.get().findViewById(R.id.layout_download);
    }

    private String text(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    private int icon(int row) {
        // The resource id the pause/resume icon's drawable was created from, compared with
        // R.drawable ids.
        return shadowOf(((ImageView) rows().getChildAt(row).findViewById(R.id.iv_pause_resume)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // An empty string when no dialog exists, so polling with equals never meets null.
        return dialog() == null ? "" : ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Passes the site as both of the first two arguments, the same value link() writes as
     * course-id; each entry reads "lectureID size", such as "A1 30000" for a complete file.
     */
    private List<String> downloaded(String site) {
        List<String> list = new ArrayList<>();
        for (ZoneDownloadData d : ContentsDatabase2.getInstance(app).getAllFileInfoDetail(site, site, false)) {
            list.add(d.lectureID + " " + new File(d.filePath).length());
        }
        return list;
    }

    @Test
    public void linkDownloadsItsLecturesInOrderAndTheSameLinkAgainReportsThemAsDuplicates() throws Exception {
        String info = link("dm1", "/slow/30000/A1", "/fast/2000/A2");
        open(info);
        await(() -> rows().getChildCount() == 2);
        assertEquals("2개 중 2개의 강의를 다운로드 목록에 추가했습니다.", message());
        assertEquals("A2", text(1, R.id.tv_lecture_seq_name));
        // the first runs with its progress row while the second waits
        await(() -> text(0, R.id.tv_rate).matches("\\[1 / 1\\] [1-9]\\d? %"));
        assertEquals(R.drawable.ic_pause_circle_outline, icon(0));
        assertEquals("", text(1, R.id.tv_rate));
        // The ongoing download notification, id 4098, reopens the manager through
        // download-working?data=blank.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4098);
        assertEquals("zoneplayer://download-working?data=blank", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        await(() -> rows().getChildCount() == 0);
        // The files arrive in list order, A1 then A2, and each is stored at full size.
        assertEquals(List.of("/slow/30000/A1", "/fast/2000/A2"), files);
        assertEquals(List.of("A1 30000", "A2 2000"), downloaded("dm1"));
        main.get().findViewById(R.id.iv_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Site dm1", ((TextView) main.get().findViewById(R.id.tv_site_name)).getText().toString());

        // The same link again gives the duplicate message, adds no rows and makes no new file
        // request.
        open(info);
        await(() -> message().equals("이미 다운로드 목록에 있는 강의입니다."));
        assertEquals(0, rows().getChildCount());
        assertEquals(2, files.size());
    }

    @Test
    public void queueDownloadsOnWhenTheManagerIsLeftForTheDownloadBox() throws Exception {
        open(link("dm5", "/slow/30000/N1", "/fast/2000/N2"));
        await(() -> rows().getChildCount() == 2 && DownloadService4.getActiveDownload() != null);
        main.get().findViewById(R.id.iv_download).performClick();
        // the queue's end unbinds the service
        await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertEquals(List.of("N1 30000", "N2 2000"), downloaded("dm5"));
    }

    @Test
    public void pauseStopsTheRunningDownloadAndResumeFinishesIt() throws Exception {
        // 60000 bytes at 3000 per 100 ms take about two seconds, leaving time to pause mid-way.
        open(link("dm2", "/slow/60000/P1"));
        await(() -> rows().getChildCount() == 1 && text(0, R.id.tv_rate).matches("\\[1 / 1\\] [1-9]\\d? %"));

        rows().getChildAt(0).findViewById(R.id.iv_pause_resume).performClick();
        await(() -> DownloadService4.getActiveDownload() == null);
        // a progress report already on its way when the pause came may still land: let it
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The rate text read after the pause must not change through further looper time, and the
        // icon turns back to the download icon with nothing stored.
        String paused = text(0, R.id.tv_rate);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(paused, text(0, R.id.tv_rate));
        assertEquals(R.drawable.ic_file_download_black, icon(0));
        assertEquals(List.of(), downloaded("dm2"));

        rows().getChildAt(0).findViewById(R.id.iv_pause_resume).performClick();
        await(() -> rows().getChildCount() == 0);
        // Resume requests the file a second time and the stored file has the full 60000 bytes.
        assertEquals(List.of("/slow/60000/P1", "/slow/60000/P1"), files);
        assertEquals(List.of("P1 60000"), downloaded("dm2"));
    }

    @Test
    public void longPressDeletesAQueuedLectureAfterConfirmation() throws Exception {
        open(link("dm3", "/slow/30000/D1", "/fast/2000/D2"));
        await(() -> rows().getChildCount() == 2 && DownloadService4.getActiveDownload() != null);

        // Long-pressing the waiting second row and confirming removes it while D1 runs; D2 is
        // never requested.
        rows().getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("선택한 다운로드를 삭제하시겠습니까?", message());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows().getChildCount());
        assertEquals("D1", text(0, R.id.tv_lecture_seq_name));

        await(() -> rows().getChildCount() == 0);
        assertEquals(List.of("/slow/30000/D1"), files);
        assertEquals(List.of("D1 30000"), downloaded("dm3"));
    }

    @Test
    public void refusedOrDeadInfoUrlEndsInItsMessage() throws Exception {
        // An info reply with code "0" ends in a toast carrying its message.
        infos.put("/dm4", "{\"code\":\"0\",\"message\":\"No such course\"}");
        open(server.url("/dm4").toString());
        await(() -> "응답 오류: No such course".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(1000); // links closer than 1 s count as one
        // Nothing listens on port 1 of the local host, so the info request fails and the
        // parse-error toast shows.
        open("http://127.0.0.1:1/dm5");
        await(() -> "파싱 오류: No info url response".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows().getChildCount());

        // the manager's network receiver tells when the connection is gone
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_error), ((TextView) main.get().findViewById(R.id.snackbar_text)).getText().toString());
    }
}
