/*
 * Checks two player widgets under Robolectric: a media-button broadcast reaching the static
 * headset listener of MediaButtonIntentReceiver, and the return codes of
 * RangeSeekBar.setRepeatRange over a fixed sequence of positions.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> calls = new ArrayList<>();

    @Test
    public void mediaButtonReachesTheHeadsetListener() {
        MediaButtonIntentReceiver.setHeadsetEventListener((action, state, keyCode, keyAction) ->
                calls.add(action + "," + state + "," + keyCode + "," + keyAction));
        // setPackage keeps the broadcast inside this app, where the receiver is expected to be
        // declared; idling the main looper delivers it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Intent.ACTION_MEDIA_BUTTON + ",0," + KeyEvent.KEYCODE_HEADSETHOOK + "," + KeyEvent.ACTION_UP), calls);
        // The listener is static, so it is cleared here to keep it from firing in later tests.
        MediaButtonIntentReceiver.setHeadsetEventListener(null);
    }

    @Test
    public void repeatRangeStartsEndsAndClearsLikeBaseSeekBar() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(context);
        // Every position passed below falls inside the 0 to 60000 range set here.
        bar.setRangeValues(0, 60000);
        // All six calls go to one bar, and their codes are compared in call order as a single
        // string.
        int[] codes = {bar.setRepeatRange(10000), bar.setRepeatRange(12000), bar.setRepeatRange(9000),
                bar.setRepeatRange(13000), bar.setRepeatRange(20000), bar.setRepeatRange(5000)};
        assertEquals("[1002, -1, -2, 1003, 1001, 1002]", java.util.Arrays.toString(codes));
    }
}
