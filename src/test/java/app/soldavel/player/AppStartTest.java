/*
 * Robolectric tests of the app's start flow: splash to guide to main, the guide's permission
 * slides, the bottom bar, offline start, and links handled by MainActivity. Robolectric records
 * started intents but does not launch them, so each test builds the next activity itself or feeds
 * the intent back through newIntent. The helpers idle the main looper before reading views or
 * fragments, so posted work and fragment commits have run first. Preferences written in a test
 * carry into its later steps, which is how the second splash in the first test skips the guide.
 */
package app.soldavel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.soldavel.player.fragments.HomeFragment;
import app.soldavel.player.fragments.SettingsFragment;
import app.soldavel.player.fragments.SiteFragment;
import app.soldavel.player.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The shadow application records the intents of started activities and the permissions
     * granted, and the tests read both.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void firstScreenIsHome() {
        // CURRENT_ID is static, so a value left by another test could otherwise decide which
        // screen main opens first.
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
    }

    /** The splash hands over from a background task: idle until it has started the next screen. */
    private Intent nextScreen() throws InterruptedException {
        // Polls up to 250 rounds of 20 ms, about five seconds. It peeks so the intent is not
        // consumed until the return line. If nothing was started, null comes back and the caller's
        // getComponent throws.
        for (int i = 0; i < 250 && app.peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return app.getNextStartedActivity();
    }

    private static void click(android.app.Activity activity, int id) {
        // Idling after the click lets fragment transactions and posted work finish before the test
        // looks.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(android.app.Activity guide) {
        return ((android.widget.TextView) guide.findViewById(R.id.appintro_title)).getText().toString();
    }

    @Test
    public void splashThenGuideThenMainAndLaterStraightToMain() throws Exception {
        // On a first run the guide flag is unset, so the splash hands over to the guide.
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(GuideActivity.class.getName(), nextScreen().getComponent().getClassName());

        // The guide is built separately because the recorded intent is never launched by
        // Robolectric.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals("예시아카데미 시작", title(guide));
        // Two clicks move from the first slide to the third and last one.
        click(guide, R.id.next);
        click(guide, R.id.next);
        // the last of the three slides asks for storage
        ShadowActivity.PermissionsRequest request = shadowOf(guide).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting here lets the done click go on to main instead of stopping at the refusal path.
        app.grantPermissions(request.requestedPermissions);
        // Clears older intents so the next one read is the one started by done.
        app.clearNextStartedActivities();
        click(guide, R.id.done);

        assertTrue(guide.isFinishing());
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // Done stores the guide flag, which the later splash reads.
        assertTrue(PreferenceUtil.getInstance(guide).getBoolean(AppInterface.PreferenceKey.IS_GUIDE, false));

        // With the flag set and storage granted, the splash now starts main directly.
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void guideSeenButStorageRefusedShowsTheShortGuideAgain() throws Exception {
        // The flag is set, but in this fresh test storage was never granted, so the splash sends
        // the user to the guide again.
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).putBoolean(AppInterface.PreferenceKey.IS_GUIDE, true);
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(GuideActivity.class.getName(), nextScreen().getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // A different first-slide title marks the shorter guide.
        assertEquals("필요 권한 허용", title(guide));
        click(guide, R.id.next);
        // two slides: the second is the last and asks
        assertEquals(View.VISIBLE, guide.findViewById(R.id.done).getVisibility());
        assertNotNull(shadowOf(guide).getLastRequestedPermission());
        app.clearNextStartedActivities();
        // Skip closes the guide without starting main, as the null intent shows.
        click(guide, R.id.skip);
        assertTrue(guide.isFinishing());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void bottomBarSwitchesScreensAndMarksItsButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With CURRENT_ID at home, main opens the home fragment.
        assertTrue(content(main) instanceof HomeFragment);

        click(main, R.id.iv_settings);
        assertTrue(content(main) instanceof SettingsFragment);
        // The selected button's background turns gray_900, while the others keep gray_800.
        assertEquals(ContextCompat.getColor(main, R.color.gray_900),
                ((ColorDrawable) main.findViewById(R.id.iv_settings).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(main, R.color.gray_800),
                ((ColorDrawable) main.findViewById(R.id.iv_home).getBackground()).getColor());

        // The download button shows the site fragment.
        click(main, R.id.iv_download);
        assertTrue(content(main) instanceof SiteFragment);

        click(main, R.id.iv_play_list);
        // The play list and home buttons load their URLs in the web view inside the content area;
        // webView idles first so the page load has been issued.
        assertEquals(main.getString(R.string.url_play_list), webView(main.findViewById(R.id.content)).getUrl());
        click(main, R.id.iv_home);
        assertEquals(main.getString(R.string.url_home), webView(main.findViewById(R.id.content)).getUrl());
    }

    @Test
    public void offlineMainShowsTheDownloadBox() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline, and main then opens the site fragment instead
        // of home.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(content(main) instanceof SiteFragment);
    }

    @Test
    public void pushRegistrationLinkStoresUserAndWelcomes() {
        // A push-registration link stores user-id under the "user-id" preference and shows a
        // welcome toast built from it. The content stays on home.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://push-registration?user-id=kim"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();

        assertEquals("kim", PreferenceUtil.getInstance(main).getString("user-id", ""));
        assertEquals("kim님, 환영합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(content(main) instanceof HomeFragment);
    }

    @Test
    public void webViewLinksOpenCloseAndHandOver() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewGroup viewMain = main.findViewById(R.id.view_main);

        // A new-webview link carries its target encoded in the url parameter; main adds an overlay
        // tagged 10001 to view_main that loads it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("zoneplayer://new-webview?url=" + Uri.encode("http://127.0.0.1:8080/notice.html"))));
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = viewMain.findViewWithTag(10001);
        WebView page = webView(overlay);
        assertEquals("http://127.0.0.1:8080/notice.html", page.getUrl());

        // the page's own close link goes to MainActivity, which removes the overlay
        app.clearNextStartedActivities();
        // The overlay's client claims the close link, returning true, and starts an intent aimed
        // at this package. The test feeds that intent back through newIntent, since Robolectric
        // does not deliver it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zoneplayer://close-webview"));
        Intent close = app.getNextStartedActivity();
        assertEquals(main.getPackageName(), close.getPackage());
        controller.newIntent(close);
        shadowOf(Looper.getMainLooper()).idle();
        // After the close intent is handled, no view with the overlay tag is left.
        assertNull(viewMain.findViewWithTag(10001));

        // A browse link is handed on as an implicit VIEW intent with no component, so the system
        // picks the app that opens the URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("zoneplayer://browse?url=" + Uri.encode("http://127.0.0.1:8080/b.html"))));
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/b.html", browser.getDataString());
        assertNull(browser.getComponent());
    }

    @Test
    public void closeWebViewClosesTheTopOfTwo() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup viewMain = controller.get().findViewById(R.id.view_main);
        // Opens two overlays and then closes one, without idling between the links.
        for (String link : new String[] {"new-webview?url=http%3A%2F%2F127.0.0.1%3A8080%2Fa.html",
                "new-webview?url=http%3A%2F%2F127.0.0.1%3A8080%2Fb.html", "close-webview"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://" + link)));
        }
        // The overlay that remains is the first one, with a.html, so close removes the most recent
        // overlay.
        assertEquals(2, viewMain.getChildCount());
        assertEquals("http://127.0.0.1:8080/a.html", webView(viewMain.findViewWithTag(10001)).getUrl());
    }

    private static androidx.fragment.app.Fragment content(MainActivity main) {
        // Idles so a pending fragment commit is applied before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static WebView webView(View root) {
        // Idles so the web view's pending load has been issued before getUrl is read.
        shadowOf(Looper.getMainLooper()).idle();
        return root.findViewById(R.id.wv_web);
    }
}
