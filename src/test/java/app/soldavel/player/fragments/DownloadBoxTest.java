/*
 * Seeds downloaded lectures straight into the content folder and ContentsDatabase2, then drives
 * MainActivity's download box through its site, course and lecture lists. lecture() writes one
 * file and its database row, openBox() starts the activity on the home screen and taps the bottom
 * bar's download icon, and tap, idle and await move Robolectric's main looper forward so fragment
 * changes and pool tasks can report back. Before each test the database is emptied and the three
 * fragments' static instance fields are cleared. The tests check the play links, the DRM refusal,
 * the expired-course toast, deletes with confirmation, and drag reordering that survives reopening
 * the box.
 */
package app.soldavel.player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.MainActivity;
import app.soldavel.player.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The download box from the bottom bar over lectures stored as DownloadService4 stores them: a
 * file under the content folder and its rows in ContentsDatabase2.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadBoxTest {
    /**
     * Seconds in a day (86400); certEndTime is compared in epoch seconds, as
     * System.currentTimeMillis() / 1000 shows below.
     */
    private static final long DAY = 24 * 3600;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentsDatabase2 db = ContentsDatabase2.getInstance(context);
    private MainActivity main;
    /**
     * lecture() reads this field at the moment it builds a row, so a row only carries the DRM
     * address if the field was set before that call; JUnit makes a new instance per test, so it
     * starts null.
     */
    private String drmURL;

    /** The box's fragments are shared instances, which another test's activity may still hold. */
    @Before
    public void emptyBox() throws Exception {
        db.emptyDatabase();
        // Nulling each static instance field makes the box build fresh fragments for this test's
        // activity instead of reusing ones bound to an earlier activity.
        for (Class<?> box : new Class<?>[] {SiteFragment.class, CourseFragment.class, LectureFragment.class}) {
            Field instance = box.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Builds a ZoneDownloadData for user u1, writes 64 zero bytes to <lecture>_L.mp4 in the
     * subdirectory made for site, user and course, stores that path and adds the row to the
     * database; names are "Site ", "Course " or "Lecture " plus the id.
     */
    private File lecture(String site, String course, String lecture, int isCert, long certEndTime) throws Exception {
        ZoneDownloadData d = new ZoneDownloadData();
        d.siteID = site;
        d.siteName = "Site " + site;
        // The sequence numbers take the char code of the id's second character, so "s1" gives 49
        // and "s2" gives 50.
        d.siteSeq = site.charAt(1);
        d.userID = "u1";
        d.courseID = course;
        d.courseName = "Course " + course;
        d.courseSeq = course.charAt(1);
        d.lectureID = lecture;
        d.lectureName = "Lecture " + lecture;
        d.lectureSeq = lecture.charAt(1);
        d.isCert = (byte) isCert;
        d.certEndTime = certEndTime;
        // The saved position that the player intent must carry back in the first test.
        d.playCurTime = "95";
        d.drmURL = drmURL;
        File file = new File(ContentFileManager.getInstance(context).makeSubDirectory(site, "u1", course), lecture + "_L.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        d.filePath = file.getPath();
        db.addFileInfo(d);
        return file;
    }

    private void openBox() {
        // CURRENT_ID is static, so an earlier test may have left another screen selected; the home
        // screen is set before the activity is built.
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.iv_download));
        // Drops anything started during setup, so getNextStartedActivity later returns only what
        // the taps start.
        shadowOf(main).clearNextStartedActivities();
    }

    private void tap(View v) {
        v.performClick();
        idle();
    }

    private void idle() {
        // Runs posted work and delayed work due within 300 ms of the looper's clock, enough for
        // fragment transactions and dialogs to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The tasks run on the pool: idle the main looper until they have reported back. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 20 ms real sleep plus a looper idle, about 6 s, so results posted
        // from pool threads can reach the main looper; the assert afterwards turns a timeout into
        // a failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private RecyclerView list(int id) {
        return main.findViewById(id);
    }

    private View row(int listId, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // asking for a row that is not laid out ends in a NullPointerException.
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-press a row and answer the delete dialog. */
    private void delete(View row, int button) {
        row.performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void siteCourseLectureAndTheirPlayLinks() throws Exception {
        MockWebServer drm = new MockWebServer();
        // One queued reply with code "0" and a message; the second lecture's tap must show that
        // message in a dialog.
        drm.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"message\":\"등록되지 않은 기기입니다.\"}"));
        drm.start();
        // End time in epoch seconds, ten days and ten minutes from now; the expected date below is
        // formatted from end * 1000 ms in the default time zone.
        long end = System.currentTimeMillis() / 1000 + 10 * DAY + 600;
        // Made while drmURL is still null, so l1 carries no DRM address; l2 is made after the
        // field points at the mock server.
        File file = lecture("s1", "c1", "l1", 0, end);
        drmURL = drm.url("/auth").toString();
        lecture("s1", "c1", "l2", 1, end);

        openBox();
        assertEquals("Site s1", text(row(R.id.rv_site, 0), R.id.tv_site_name));

        tap(row(R.id.rv_site, 0));
        assertTrue(content() instanceof CourseFragment);
        View course = row(R.id.rv_course, 0);
        assertEquals("Course c1", text(course, R.id.tv_course_name));
        assertEquals("종료일: " + new SimpleDateFormat("yyyy.MM.dd").format(new Date(end * 1000)) + " 남은 기간: 12일",
                text(course, R.id.tv_end_time));

        tap(course);
        assertTrue(content() instanceof LectureFragment);
        assertEquals("Course c1", ((TextView) main.findViewById(R.id.tv_course_name)).getText().toString());
        assertEquals("Lecture l1", text(row(R.id.rv_lecture, 0), R.id.tv_lecture_name));
        assertEquals("Lecture l2", text(row(R.id.rv_lecture, 1), R.id.tv_lecture_name));

        // is-cert 0: the player link with the local file and the saved position
        tap(row(R.id.rv_lecture, 0));
        // The tap starts an activity through a download-play link addressed to this package, which
        // must resolve to CustomPlayer.
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("download-play", play.getData().getHost());
        assertEquals(main.getPackageName(), play.getPackage());
        assertEquals("kr.ixtevio.lib.zoneplayer.CustomPlayer", main.getPackageManager().resolveActivity(play, 0).activityInfo.name);
        JSONObject json = new JSONObject(URLDecoder.decode(play.getData().getEncodedQuery(), "UTF-8"));
        assertEquals("Lecture l1", json.getString("play-title"));
        ZonePlayerData data = (ZonePlayerData) new IntentDataParser(main, play, null).parseIntentData();
        assertEquals("file://" + file.getPath(), data.arrayListMrl.get(0).url);
        assertEquals("95", data.playCurTime);

        // is-cert 1: the DRM server is asked first and refuses
        tap(row(R.id.rv_lecture, 1));
        // The DRM request runs off the main thread, so the dialog only shows once await has idled
        // the looper after the reply.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("등록되지 않은 기기입니다.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The recorded request must name the lecture's site in its site-id parameter; no player is
        // started after the refusal.
        assertEquals("s1", Uri.parse(drm.takeRequest().getPath()).getQueryParameter("site-id"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        drm.shutdown();
    }

    @Test
    public void expiredCourseOnlyShowsTheToast() throws Exception {
        // A certified lecture whose end time passed three days ago: tapping its course shows the
        // toast and the screen stays on CourseFragment.
        lecture("s1", "c1", "l1", 1, System.currentTimeMillis() / 1000 - 3 * DAY);
        openBox();
        tap(row(R.id.rv_site, 0));
        tap(row(R.id.rv_course, 0));
        assertEquals(main.getString(R.string.message_cannot_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(content() instanceof CourseFragment);
    }

    @Test
    public void deleteAsksAndKeepsOnCancel() throws Exception {
        // Course c1 has one lecture, c2 has two, and site s2 has one; end time 0 for all of them.
        File l1 = lecture("s1", "c1", "l1", 0, 0);
        File l2 = lecture("s1", "c2", "l2", 0, 0);
        File l3 = lecture("s1", "c2", "l3", 0, 0);
        File other = lecture("s2", "c9", "l9", 0, 0);
        openBox();
        tap(row(R.id.rv_site, 0));
        tap(row(R.id.rv_course, 0));

        // a lecture: cancel keeps it, delete removes file and row; the last one goes back to the courses
        delete(row(R.id.rv_lecture, 0), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(l1.exists());
        assertEquals(1, list(R.id.rv_lecture).getAdapter().getItemCount());
        delete(row(R.id.rv_lecture, 0), AlertDialog.BUTTON_POSITIVE);
        await(() -> content() instanceof CourseFragment);
        assertFalse(l1.exists());
        assertTrue(db.getFileInfoByCourseID("s1", "", "c1").isEmpty());

        // a course after one left without lectures
        assertEquals(2, list(R.id.rv_course).getAdapter().getItemCount());
        delete(row(R.id.rv_course, 1), AlertDialog.BUTTON_POSITIVE);
        await(() -> list(R.id.rv_course).getAdapter().getItemCount() == 1);
        assertFalse(l2.exists() || l3.exists());
        assertEquals(1, db.getCourseInfoDataBySiteID("s1").size());

        // a site: cancel keeps it, delete removes the rest of it
        main.onBackPressed();
        idle();
        delete(row(R.id.rv_site, 0), AlertDialog.BUTTON_NEGATIVE);
        // Cancel must not open the progress dialog fragment and both sites stay in the database.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("progress-dialog"));
        assertEquals(2, db.getAllSiteInfo().size());
        delete(row(R.id.rv_site, 0), AlertDialog.BUTTON_POSITIVE);
        await(() -> list(R.id.rv_site).getAdapter().getItemCount() == 1);
        assertEquals("s2", db.getAllSiteInfo().get(0).siteID);
        assertTrue(db.getCourseInfoDataBySiteID("s1").isEmpty());
        // Deleting s1 leaves s2's file on disk.
        assertTrue(other.exists());
    }

    @Test
    public void dragOnTheHandleReordersSitesForGood() throws Exception {
        lecture("s1", "c1", "l1", 0, 0);
        lecture("s2", "c1", "l1", 0, 0);
        openBox();
        RecyclerView rv = list(R.id.rv_site);
        View first = row(R.id.rv_site, 0);
        View handle = first.findViewById(R.id.iv_reorder);
        // Touch point at the centre of the first row's reorder handle.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN at step 0, MOVE for 1 to 9, UP at 10, each a sixth of a
        // row height lower; with a 60 px row that is 10 px per step and 100 px at the UP, past the
        // second row's middle.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y + i * first.getHeight() / 6f, 0));
            idle();
        }
        assertEquals("Site s2", text(row(R.id.rv_site, 0), R.id.tv_site_name));

        // Leaving for settings and tapping the download icon again rebuilds the list, so s2
        // staying first shows the new order was stored.
        tap(main.findViewById(R.id.iv_settings));
        Thread.sleep(300);
        tap(main.findViewById(R.id.iv_download));
        assertEquals("Site s2", text(row(R.id.rv_site, 0), R.id.tv_site_name));
    }
}
