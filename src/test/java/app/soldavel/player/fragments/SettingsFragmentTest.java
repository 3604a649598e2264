/*
 * Opens the settings screen from MainActivity's bottom bar and changes each setting through its
 * switch, list dialog or text dialog, then reads the value back through PreferenceUtil,
 * ConfigurationManager or CustomPlayer's routing. settings() builds the activity on the home
 * screen and taps the settings icon; click, enter and choose press views and dialog buttons and
 * idle the main looper so each change lands before the next check. Further tests check the skip
 * time's range, the storage switch being refused during a download, and the admin code prompt
 * after eight version taps.
 */
package app.soldavel.player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import app.soldavel.player.AppInterface;
import app.soldavel.player.MainActivity;
import app.soldavel.player.R;
import app.soldavel.player.utils.PreferenceUtil;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the bottom bar opens it; what it writes is read back where players and downloads read it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity settings() {
        // CURRENT_ID is static, so the home screen is set before every build.
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.iv_settings);
        return main;
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the EditTextDialog just opened and presses its OK button. */
    private static void enter(String input) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(MainActivity main, int row, int item) {
        click(main, row);
        // Position and id are both the item index; the list's click listener stores the choice and
        // closes the dialog.
        dialog().getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachSettingChangedOnTheScreenIsWhatItsReaderGets() {
        MainActivity main = settings();
        PreferenceUtil pref = PreferenceUtil.getInstance(context);
        // ids[i] pairs with readers[i]: each switch must start equal to its reader, and after one
        // click the reader must follow the switch's new state.
        int[] ids = {R.id.sw_push, R.id.sw_use_data, R.id.sw_download_notification, R.id.sw_play_end_alert, R.id.sw_debug};
        BooleanSupplier[] readers = {
                () -> pref.getBoolean(AppInterface.PreferenceKey.USE_PUSH, false),
                () -> ConfigurationManager.getAllowDataNetwork(context),
                () -> ConfigurationManager.getUseDownloadNotification(context),
                () -> ConfigurationManager.getPlayEndAlert(context),
                () -> ConfigurationManager.getDebug(context)};
        for (int i = 0; i < ids.length; i++) {
            Switch sw = main.findViewById(ids[i]);
            assertEquals(readers[i].getAsBoolean(), sw.isChecked());
            click(main, ids[i]);
            assertEquals(sw.isChecked(), readers[i].getAsBoolean());
        }

        // the decoder mode CustomPlayer routes by (0: MediaPlayer screens, else ExoPlayer2Activity)
        assertEquals("ExoPlayer", text(main, R.id.tv_decoder_option));
        choose(main, R.id.layout_decoder, 0);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://player?info-url=x"));
        CustomPlayer router = Robolectric.buildActivity(CustomPlayer.class, link).setup().get();
        assertEquals(MediaPlayer2Activity.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
        assertEquals("기본 플레이어", text(main, R.id.tv_decoder_option));
        // Item 2 of the rotation list stores 2 and shows its label.
        choose(main, R.id.layout_rotation, 2);
        assertEquals(2, ConfigurationManager.getRotation(context));
        assertEquals("세로", text(main, R.id.tv_rotation));

        // storage figures: internal storage, usable / total in GB
        assertTrue(text(main, R.id.tv_avail_size).matches("내장 메모리 [0-9.]+ GB 사용 가능 / 전체 [0-9.]+ GB"));
        assertEquals("ID: " + Lib.getDeviceUUID(context), text(main, R.id.tv_device_id));
    }

    @Test
    public void skipTimeOutside5To60IsRefusedWithItsMessage() {
        MainActivity main = settings();
        // 3 is below the minimum, 61 above the maximum and "abc" is not a number; each is refused
        // with its toast and the stored value stays at 10.
        String[][] cases = {{"3", "5초 이상으로 입력해 주세요."}, {"61", "60초 이하로 입력해 주세요."}, {"abc", "값을 확인해 주세요."}};
        for (String[] c : cases) {
            click(main, R.id.layout_skip_time);
            enter(c[0]);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(10, ConfigurationManager.getFastSeekTime(context));
        }
        click(main, R.id.layout_skip_time);
        // 60 is the upper bound and is accepted.
        enter("60");
        // the players' skip (mSkipTime, seconds) is read from here
        assertEquals(60, ConfigurationManager.getFastSeekTime(context));
        assertEquals("60초", text(main, R.id.tv_skip_time));
    }

    @Test
    public void externalSdSwitchIsRefusedDuringADownload() throws Exception {
        // The service is created directly and marked busy through its binder interface, as a
        // running download would do.
        DownloadService4 ds = Robolectric.buildService(DownloadService4.class).create().get();
        IDownloadService service = IDownloadService.Stub.asInterface(ds.onBind(new Intent(context, DownloadService4.class)));
        service.setActiveDownload(new ActiveDownload(new ZoneDownloadReqData(), null));
        try {
            MainActivity main = settings();
            click(main, R.id.sw_use_extSD);
            assertFalse(((Switch) main.findViewById(R.id.sw_use_extSD)).isChecked());
            assertFalse(ConfigurationManager.getUseExtSDCard(context));
            AlertDialog d = dialog();
            assertTrue(d.isShowing());
            assertEquals("다운로드 중에는 저장 위치를 바꿀 수 없습니다.",
                    ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            // the dialog has no listener: OK only closes it
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(d.isShowing());
        } finally {
            // Clears the active download so later tests do not see a running one.
            service.setActiveDownload(null);
        }
    }

    @Test
    public void eightTapsOnTheVersionAskForTheAdminCodeAndAWrongOneIsRefused() {
        MainActivity main = settings();
        // Seven taps open no dialog yet and the toast counts one tap left; the eighth opens the
        // code prompt.
        for (int i = 0; i < 7; i++) {
            click(main, R.id.layout_version);
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("관리자 모드까지 1번 남았습니다.", ShadowToast.getTextOfLatestToast());
        click(main, R.id.layout_version);
        // not a code that Lib.getAdminCode can give (eight digits)
        enter("wrong-code");
        // A refused code leaves the admin section hidden and the admin flag off.
        assertEquals(View.GONE, main.findViewById(R.id.layout_admin).getVisibility());
        assertFalse(ConfigurationManager.getIsAdmin(context));
    }
}
