/*
 * Receives audio-becoming-noisy and media-button broadcasts and passes them to one
 * HeadsetEventListener held in a static field. That listener is shared by every receiver instance
 * and stays until it is replaced. Headset plug broadcasts are received and dropped.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import kr.ixtevio.lib.zoneplayer.util.Lib;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

	private static HeadsetEventListener mListener;

	public static void setHeadsetEventListener(HeadsetEventListener _listener) {
		mListener = _listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		// Read for every broadcast and 0 when the intent has no "state" extra; keyCode and
		// keyAction stay 0 except for media-button intents.
		int intentState = intent.getIntExtra("state", 0);
		int keyCode = 0;
		int keyAction = 0;

		/*
		 * KEYCODE_HEADSETHOOK 이 호출되면 keyAction 값은 ACTION_DOWN 과 ACTION_UP이 호출된다.
		 */

		if (intentAction.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			// The toast is shown only when a listener is registered.
			if (mListener != null) {
				Lib.toaster(context, "헤드셋이 분리되었습니다.");
				mListener.onMediaButtonTabbed(intentAction, intentState, keyCode, keyAction);
			}
		} else if (intentAction.equalsIgnoreCase(AudioManager.ACTION_HEADSET_PLUG)) {
			// headset plug events are ignored
		} else if (intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			keyCode = event.getKeyCode();
			keyAction = event.getAction();

			if (mListener != null) {
				mListener.onMediaButtonTabbed(intentAction, intentState, keyCode, keyAction);
			}
		}
	}

	public interface HeadsetEventListener {
		public void onMediaButtonTabbed(String intentAction, int intentState, int keyCode, int keyAction);
	}
}
