/*
 * Checks the popup player and sound mode, started either from a play link while the window player
 * is on or from the full-screen player's more menu. The server's request count tracks progress:
 * the info request comes first, then each player's media request. startService() starts the
 * service the app last asked for, and windows() lists the views added to the window manager; the
 * tests take the last one as the popup. player() reads the private player field by reflection, so
 * tests can watch a player that outlives its screen.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.PlayerForegroundService;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The popup player and sound mode, reached as a user does; the media request is left unanswered. */
@RunWith(RobolectricTestRunner.class)
public class PopupPlayerTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queues the info body whose play-cur-time, in seconds, sets the start position, e.g. "30"
     * gives 30000 ms.
     */
    private Intent link(String playCurTime) {
        server.enqueue(new MockResponse().setBody("{\"site-id\":\"s\",\"user-id\":\"u\",\"play-title\":\"T\",\"play-cur-time\":\""
                + playCurTime + "\",\"mrls\":[{\"url\":\"" + server.url("/v.mp4") + "\",\"title\":\"HD\"}]}"));
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://player?info-url=" + Uri.encode(server.url("/info").toString()) + "&data=l1"));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep; idle() runs posted work without moving the clock.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The full-screen player with its media requested, and its more menu open. */
    private ActivityController<ExoPlayer2Activity> fullScreenMenu(Intent intent) throws Exception {
        ActivityController<ExoPlayer2Activity> full = Robolectric.buildActivity(ExoPlayer2Activity.class, intent).setup();
        // More than one request means the info fetch and the media request have both been made.
        await(() -> server.getRequestCount() > 1);
        full.get().findViewById(R.id.player_more).performClick();
        return full;
    }

    private View menuItem(int id) {
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private List<View> windows() {
        // Views are in the order they were added, so the newest window is last.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Starts the service the app last asked for, as Android would. */
    private <T extends android.app.Service> ServiceController<T> startService(Class<T> type) {
        // getNextStartedService consumes the recorded intent; startCommand(0, 1) passes flags 0
        // and start id 1.
        ServiceController<T> service = Robolectric.buildService(type, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static SimpleExoPlayer player(Object owner) throws Exception {
        // getDeclaredField only searches the runtime class itself, so that class must declare a
        // field named "player", or NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField("player");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(owner);
    }

    /** A touch with one pointer per x,y pair, in screen coordinates. */
    private static void touch(View view, int action, float... xy) {
        // One pointer per x,y pair with ids 0 to n-1; an odd trailing value is ignored.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            (ids[i] = new MotionEvent.PointerProperties()).id = i;
            (at[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Meta state, button state, device, edge flags, source and flags are all 0, and both
        // precisions are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void playLinkWithTheWindowPlayerOpensThePopupOnlyWithTheOverlayPermission() throws Exception {
        ConfigurationManager.setWindowPlayer(app, true);
        Intent link = link("30");
        // Without the overlay permission the router shows PlayerDialog instead of starting the
        // popup.
        CustomPlayer refused = Robolectric.buildActivity(CustomPlayer.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerDialog dialog = (PlayerDialog) refused.getSupportFragmentManager().findFragmentByTag(PlayerDialog.DIALOG_TAG);
        assertEquals(42, dialog.getArguments().getInt("state"));

        ShadowSettings.setCanDrawOverlays(true);
        // The same intent, now with the permission granted, goes through.
        CustomPlayer router = Robolectric.buildActivity(CustomPlayer.class, link).setup().get();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(router.isFinishing());
        PopupPlayerService service = startService(PopupPlayerService.class).get();
        assertEquals(app.getString(R.string.notification_popup_text),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The popup starts at full width.
        ExoPopupPlayerView popup = (ExoPopupPlayerView) windows().get(windows().size() - 1);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, popup.getLayoutParams().width);
        await(() -> server.getRequestCount() > 1);
        server.takeRequest();
        // The first request is the info fetch and the second is the popup's media request.
        assertEquals("/v.mp4", server.takeRequest().getPath());
        assertTrue(popup.player.getPlayWhenReady());
        // "30" seconds from the info becomes 30000 ms.
        assertEquals(30000, popup.player.getCurrentPosition());
    }

    @Test
    public void refusedPlayLinkWithTheWindowPlayerShowsItsMessage() throws Exception {
        ConfigurationManager.setWindowPlayer(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        // the info-url's first answer refuses
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"message\":\"expired\"}"));
        CustomPlayer router = Robolectric.buildActivity(CustomPlayer.class, link("0")).setup().get();
        // The toast shows the response's message after a fixed prefix.
        await(() -> "응답 오류: expired".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(router.isFinishing());
    }

    @Test
    public void popupFromTheMoreMenuMovesResizesAndReturnsToFullScreenAtItsPosition() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<ExoPlayer2Activity> full = fullScreenMenu(link("0"));
        menuItem(R.id.layout_popup_player).performClick();
        assertTrue(full.get().isFinishing());
        ServiceController<PopupPlayerService> service = startService(PopupPlayerService.class);
        ExoPopupPlayerView popup = (ExoPopupPlayerView) windows().get(windows().size() - 1);
        // Waits for a third request, one past the full-screen player's info and media requests.
        await(() -> server.getRequestCount() > 2);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        int x = params.x, y = params.y, width = params.width;
        touch(popup, MotionEvent.ACTION_DOWN, 100, 100);
        // Dragging from (100,100) to (80,130) moves the window by -20 in x and +30 in y.
        touch(popup, MotionEvent.ACTION_MOVE, 80, 130);
        touch(popup, MotionEvent.ACTION_UP, 80, 130);
        assertEquals(x - 20, params.x);
        assertEquals(y + 30, params.y);
        touch(popup, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index 1 is encoded in the action bits, adding a second finger 40 px from the
        // first.
        touch(popup, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100);
        // Spreading the gap from 40 to 140 px must widen the window.
        touch(popup, MotionEvent.ACTION_MOVE, 100, 100, 240, 100);
        assertTrue(params.width > width);

        popup.findViewById(R.id.player_fast_forward).performClick();
        // Back stops the service and starts the full-screen player with ACTION_RETURN_FROM_POPUP.
        popup.findViewById(R.id.player_back).performClick();
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service removes the popup window.
        service.destroy();
        assertFalse(windows().contains(popup));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(ExoPopupPlayerView.ACTION_RETURN_FROM_POPUP, back.getAction());
        ExoPlayer2Activity returned = Robolectric.buildActivity(ExoPlayer2Activity.class, back).setup().get();
        // The returned screen makes a further request before its position is read.
        await(() -> server.getRequestCount() > 3);
        // The start time was 0 and the media never loads, so 10000 ms is exactly one fast-forward
        // carried back from the popup.
        assertEquals(10000, player(returned).getCurrentPosition());
    }

    @Test
    public void soundModePlaysOnWithItsNotificationAfterThePlayerScreenUntilClosed() throws Exception {
        ActivityController<ExoPlayer2Activity> full = fullScreenMenu(link("0"));
        // Grabbed before the activity is destroyed, so the player can be checked after its screen
        // is gone.
        SimpleExoPlayer player = player(full.get());
        menuItem(R.id.layout_sound_mode).performClick();
        full.pause().stop().destroy();
        ServiceController<PlayerForegroundService> service = startService(PlayerForegroundService.class);
        // Playback stays requested after the screen is destroyed; it stays buffering because the
        // media request gets no answer.
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        assertEquals(app.getString(R.string.notification_sound_mode_text),
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.player_channel_id),
                shadowOf(manager).getNotification(PlayerForegroundService.NOTIFICATION_ID).getChannelId());

        // Each command uses a new start id; the play-pause action clears playWhenReady.
        service.withIntent(new Intent("play-foreground-service-play-pause")).startCommand(0, 2);
        assertFalse(player.getPlayWhenReady());
        // Close stops the service and removes its notification.
        service.withIntent(new Intent("play-foreground-service-close")).startCommand(0, 3);
        assertEquals(PlayerForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(manager).getNotification(PlayerForegroundService.NOTIFICATION_ID));
        service.destroy();
        // The player is left idle once the service is destroyed.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
