/*
 * Runs DownloadService4 in-process. setUp starts and binds it and registers one callback that
 * collects each final result code. A MockWebServer dispatcher serves zero-filled bodies whose
 * length comes from the request path. start() hands a request to the service with a listener that
 * logs progress and status lines, then resumes it, and await() polls until the worker reports
 * back. In these tests a completed download reports 3, a stopped one 2 and a refused certificate
 * 1. The tests then check the written files and what ContentsDatabase2 lists afterwards.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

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

/**
 * Drives DownloadService4 the way DownloadManager6 does: start and bind, registerCallback,
 * setActiveDownload, resumeDownload; the files come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadService4Test {
    private final MockWebServer server = new MockWebServer();
    /**
     * Progress and status lists are written from the service's worker callbacks and read on the
     * test thread, so both are touched only under their own lock.
     */
    private final List<String> progress = new ArrayList<>();
    /**
     * One entry per valueChanged call; tests clear it before each start so await waits for that
     * run's own result.
     */
    private final List<Integer> results = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private IDownloadService service;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /<size>/<name>: a body of that many bytes, sent slowly for /slow/...
                String[] part = request.getPath().split("/");
                // For "/fast/5000/lecture1.mp4" split gives "", "fast", "5000", "lecture1.mp4", so
                // part[1] picks the speed and part[2] the body length, here 5000 zero bytes.
                byte[] body = new byte[Integer.parseInt(part[2])];
                MockResponse response = new MockResponse().setBody(new Buffer().write(body));
                // Slow bodies go out 500 bytes every 250 ms, so a 2001-byte part takes about a
                // second, long enough to stop it midway.
                return part[1].equals("slow") ? response.throttleBody(500, 250, TimeUnit.MILLISECONDS) : response;
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // startCommand runs before onBind, the order a service that is both started and bound goes
        // through.
        DownloadService4 ds = Robolectric.buildService(DownloadService4.class).create().startCommand(0, 1).get();
        // asInterface on the binder of a service in the same process returns the service's own
        // stub, so the calls below are direct, not marshalled.
        service = IDownloadService.Stub.asInterface(ds.onBind(new Intent(context, DownloadService4.class)));
        service.registerCallback(new IDownloadServiceCallback.Stub() {
            @Override
            public void valueChanged(int downloadID, int result) {
                results.add(result);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Each test uses its own site: the database is a process-wide singleton. */
    private ZoneDownloadReqData request(String siteID, String lectureID, String path) {
        ZoneDownloadReqData req = new ZoneDownloadReqData();
        // Every request shares download id 7; tests tell runs apart by site and lecture instead.
        req.downloadID = 7;
        req.siteID = siteID;
        req.siteName = "Site One";
        req.userID = "user1";
        req.courseID = "c1";
        req.courseName = "Course One";
        req.lectureID = lectureID;
        req.lectureName = "Lecture " + lectureID;
        req.videoQuality = "L";
        // A null path leaves fileName unset for the tests that supply wbi parts or a certificate
        // file name instead.
        if (path != null) req.fileName = server.url(path).toString();
        return req;
    }

    /** Hands the request to the service as DownloadManager6 does, with a listener that keeps what DM6 keeps. */
    private void start(final ZoneDownloadReqData req) throws Exception {
        service.setActiveDownload(new ActiveDownload(req, new IDownloadItemListener() {
            @Override
            public void onUpdateProgress(int id, int itemSize, int currItem, long fileSize, long size) {
                // Copying the current item back into the request lets a second start of the same
                // request resume at the paused part rather than the first.
                req.wbiCurrentItem = currItem;
                synchronized (progress) {
                    // Entries read "current/total:bytes/fileSize", for example "1/1:5000/5000" for
                    // a finished single file.
                    progress.add(currItem + "/" + itemSize + ":" + size + "/" + fileSize);
                }
            }

            @Override
            public void onNotifyStatus(int id, int status, int result, String message, int certCode, String certMessage) {
                synchronized (statuses) {
                    statuses.add(status + " " + result + " " + certCode + " " + certMessage);
                }
            }

            @Override
            public void onGetFileInformation(int id, int status, int result, long fileSize, long createTime, long s, long e) {
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        }));
        // The active download has to be set before resumeDownload, which starts it.
        service.resumeDownload();
    }

    private void await(BooleanSupplier done) throws Exception {
        // A 20 s real-time limit; each round advances the main looper by 50 ms of simulated time
        // and sleeps 20 ms so the download thread can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a timeout fails here with "timed out" rather than
        // later with an unrelated assertion.
        assertTrue("timed out", done.getAsBoolean());
    }

    private String lastProgress() {
        synchronized (progress) {
            // Returns an empty string before any progress, so startsWith checks are simply false.
            return progress.isEmpty() ? "" : progress.get(progress.size() - 1);
        }
    }

    @Test
    public void plainLectureIsWrittenToItsFileAndReportedComplete() throws Exception {
        ZoneDownloadReqData req = request("s1", "L1", "/fast/5000/lecture1.mp4");
        start(req);
        await(() -> !results.isEmpty());

        assertEquals(List.of(3), results);
        assertEquals("1/1:5000/5000", lastProgress());
        File file = new File(req.filePath);
        assertEquals(5000, file.length());
        assertTrue(file.getPath().startsWith(context.getExternalFilesDir(null).getPath()));
        // The name is lectureID, an underscore and videoQuality: "L1" and "L" give "L1_L.mp4".
        assertEquals("L1_L.mp4", file.getName());
    }

    @Test
    public void wbiLectureDownloadsEachPartAndResumesThePausedOne() throws Exception {
        ZoneDownloadReqData req = request("s2", "L2", null);
        req.isWbi = "1";
        for (int i = 1; i <= 2; i++) {
            Wbi wbi = new Wbi();
            wbi.id = "w" + i;
            wbi.title = "part " + i;
            // Part i serves 2000 + i bytes slowly, so part 1 is 2001 bytes and part 2 is 2002, the
            // sizes checked after the resume.
            wbi.url = server.url("/slow/" + (2000 + i) + "/part" + i + ".mp4").toString();
            req.wbiArrayList.add(wbi);
        }
        start(req);
        // Stops once progress reports the first of two items, while the throttled body is still
        // arriving.
        await(() -> lastProgress().startsWith("1/2:"));
        service.stopDownload();
        await(() -> !results.isEmpty());
        // The stop reports 2, not the completion value.
        assertEquals(List.of(2), results);

        results.clear();
        // The same request object, now carrying the wbiCurrentItem saved by the listener.
        start(req);
        await(() -> !results.isEmpty());
        assertEquals(List.of(3), results);
        assertEquals(2001, new File(req.wbiArrayList.get(0).path).length());
        assertEquals(2002, new File(req.wbiArrayList.get(1).path).length());

        // The listing for site s2 and course c1 finds the lecture with the same part paths the
        // download filled into the request.
        ZoneDownloadData listed = ContentsDatabase2.getInstance(context).getAllFileInfoDetail("s2", "c1", false).get(0);
        assertEquals("L2", listed.lectureID);
        assertEquals(req.wbiArrayList.get(1).path, listed.wbiArrayList.get(1).path);
    }

    @Test
    public void sitesCoursesAndLecturesAreListedAfterDownloads() throws Exception {
        for (int i = 1; i <= 2; i++) {
            // "/fast/100" + i gives /fast/1001/... and /fast/1002/..., so the files are 1001 and
            // 1002 bytes.
            ZoneDownloadReqData req = request("s3", "L" + i, "/fast/100" + i + "/lecture" + i + ".mp4");
            // L1 gets sequence 2 and L2 gets 1; the listing below returns L2 first, so it follows
            // lectureSeq rather than download order.
            req.lectureSeq = 3 - i;
            results.clear();
            start(req);
            await(() -> !results.isEmpty());
        }
        ContentsDatabase2 db = ContentsDatabase2.getInstance(context);
        List<String> sites = new ArrayList<>();
        for (SiteInfoData site : db.getAllSiteInfo()) sites.add(site.siteID + " " + site.siteName);
        // The database is shared with other tests, so s3 is counted among all sites instead of
        // comparing the whole list; two downloads still give one row.
        assertEquals(1, sites.stream().filter(s -> s.equals("s3 Site One")).count());
        List<CourseInfoData> courses = db.getCourseInfoDataBySiteID("s3");
        assertEquals(1, courses.size());
        assertEquals("Course One", courses.get(0).courseName);
        List<ZoneDownloadData> lectures = db.getAllFileInfoDetail("s3", "c1", false);
        assertEquals(2, lectures.size());
        assertEquals("L2", lectures.get(0).lectureID);
        // The second row is L1, whose body was 1001 bytes.
        assertEquals(1001, lectures.get(1).fileSize);
        assertEquals("Course One", lectures.get(1).courseName);
    }

    @Test
    public void certLectureEndsInTheCertificateErrorWhenTheDrmRefuses() throws Exception {
        ZoneDownloadReqData req = request("s4", "L4", null);
        req.isCert = 1;
        // A bare file name rather than a server URL; the certificate step fails before it would be
        // used.
        req.fileName = "lecture4.mp4";
        start(req);
        await(() -> !results.isEmpty());

        // Result 1, with status 2 and certificate code 3070 carried into downloadMsg and into the
        // last status line.
        assertEquals(List.of(1), results);
        assertEquals(2, req.downloadStatus);
        assertEquals("센터오류: (3070)", req.downloadMsg);
        synchronized (statuses) {
            assertTrue(statuses.get(statuses.size() - 1).startsWith("2 1 3070 No DRM licence"));
        }
        // The server saw no request, so the refusal comes before any file transfer.
        assertEquals(0, server.getRequestCount());
    }
}
