package kr.ixtevio.lib.zoneplayer.gui.video;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
	
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static ZonePlayerData data;

	private FrameLayout surfaceFrame;
	private SurfaceView surfaceView;
	private TextView mRate;
	private ProgressBar mLoading;
	private ContentsDatabase2 cb;
	private NetworkStateReceiver netStateReceiver;
	private HeadsetStateReceiver headsetReceiver;
	private double resizeWidth, resizeHeight;
	private float mTouchX, mTouchY;
	private int mVideoWidth, mVideoHeight, mScreenWidth;
	private int restoreVolume;

	private float resizeScale;
	private float mCurrentRateMax, mCurrentPlayRate;
	private int mCurrentSize = 0;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer player;
	private HDMIPluggedReceiver hdmiReceiver;
	private MediaRouter mMediaRouter;
	private MediaRouter.SimpleCallback mMediaRouterCallback;
	private AudioManager mAudioManager;
	private long mMaxTime;
	private boolean mUseMaxTime;

	private class HeadsetStateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				int state = intent.getIntExtra("state", 0);
				// Audio is about to leave the headset for the speaker, so playback pauses.
				if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					if (player != null && player.isPlaying()) {
						player.pause();
					}
				}
				else {
					if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
						// A state of 0 means unplugged; any other value means a headset was
						// plugged in, which resumes playback.
						if (state != 0) {
							if (player != null && !player.isPlaying()) {
								player.start();
							}
						}
					}
				}
			}			
		}
		
	}
	private class HDMIPluggedReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			if (intent != null) {
			     String action = intent.getAction();
			     if ( StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") ||
			    	  StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
			           // True means an external display was connected; playback pauses and the
			           // user is warned.
			           boolean state = intent.getBooleanExtra("state", false);
			           if (state) {
			        	   if (player != null && player.isPlaying()) {
			        		   pausePlay();
			        	   }
			        	   dialogMiracastDetect();
			           }
		     }
			}
	    }
	}	
	
	/**
	 * Example: on a 1080-pixel-wide screen a coef of 540 moves 40 seconds forward.
	 */
	private void doSeekTouch(float coef, boolean seek)	{
		long length = player.getDuration();
		long time = player.getCurrentPosition();		
		// A gesture across the whole screen width moves by 80 seconds
		long target = (long) (time + 80000.0F * coef / mScreenWidth);

		// Keep the target inside the stream
		if (target > length)
			target = length;
		else if (target < 0)
			target = 0;

		// Seeking needs a known duration; with mUseMaxTime set, a target past mMaxTime is clamped
		// to it and the user is told.
		if (seek && length > 0) {
			if( mUseMaxTime ) {
				if( target > mMaxTime ) {
					seekTo((int)mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				}
				else {
					seekTo((int)target);
				}
			}
			else {
				seekTo((int)target);
			}
		}
		// Show the jump's size
		if( length > 0 ) {
			String jumpText = Lib.millisToStringWithoutHour(target);	
			String diffText = ((target - time >= 0)?"+":"") + Lib.millisToStringWithoutHour(target - time);

			showProgressDialog(coef, jumpText, diffText, 100);
		}
		else {
			showInfo(R.string.un_seek_able_stream, 1000);
		}
	}	
	
	/**
	 * The surface is offset by how far the finger moved in raw screen coordinates since the touch
	 * began.
	 */
	private void doPanTouch(MotionEvent event) {
		final float changeX = event.getRawX() - mTouchX;
		final float changeY = event.getRawY() - mTouchY;
		
		SurfaceView lpSurface = surfaceView;
		SurfaceHolder lpSurfaceHolder = surfaceView.getHolder();
		lpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);		
		lpSurface.setX(changeX);
		lpSurface.setY(changeY);
		lpSurface.invalidate();
	}
	
    private void changeSurfaceSize() {
        // get screen size
    	int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        double dw = sw;
        double dh = sh;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    	
        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
        	Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar;
        // Video aspect ratio, e.g. 1920x1080 gives about 1.78. On a 2340x1080 screen (dar about
        // 2.17), best fit keeps dh at 1080 and sets dw to about 1920, leaving side bars.
        double density = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        // A value with no case here (3 included) leaves dw and dh at the full screen size,
        // stretching the video.
        switch (mCurrentSize) {
            case 0: // best fit
                if (dar < density) {
                    dh = dw / density;
                } else {
                    dw = dh * density;
                }
                break;
            case 1: // fit horizontal
                dh = dw / density;
                break;
            case 2: // fit vertical
                dw = dh * density;
                break;
            case 4: // 16:9
                ar = 16.0 / 9.0;
                if (dar < ar) {
                    dh = dw / ar;
                }
                else {
                    dw = dh * ar;
                }
                break;
            case 5: // 4:3
                ar = 4.0 / 3.0;
                if (dar < ar) {
                    dh = dw / ar;
                }
                else {
                    dw = dh * ar;
                }
                break;
            case 6: // original size
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
		
		SurfaceView lpSurface = surfaceView;
		SurfaceHolder lpSurfaceHolder = surfaceHolder;
		FrameLayout lpSurfaceFrame = surfaceFrame;
		
        // use the layout parameters to resize the underlying surface view
        resizeWidth = dw;
        resizeHeight = dh;
		
		// The buffer always stays at the video's own size; only the view's layout size changes, so
		// the picture is scaled rather than re-rendered.
		lpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = lpSurface.getLayoutParams();
		// Rounded up so the view is never a fraction of a pixel smaller than the computed size.
		lp.width = (int)Math.ceil(dw);
		lp.height = (int)Math.ceil(dh);
		lpSurface.setLayoutParams(lp);
		lp = lpSurfaceFrame.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lpSurfaceFrame.setLayoutParams(lp);
		
        lpSurface.invalidate();
        lpSurfaceFrame.invalidate();
    }			
	private void changeSurfaceScale() {
		double dw = resizeWidth * resizeScale;
		double dh = resizeHeight * resizeScale;

		SurfaceView lpSurface = surfaceView;
		SurfaceHolder lpSurfaceHolder = surfaceView.getHolder();
		FrameLayout lpSurfaceFrame = surfaceFrame;
		lpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = lpSurface.getLayoutParams();
		lp.width = (int)Math.ceil(dw);
		lp.height = (int)Math.ceil(dh);
		lpSurface.setLayoutParams(lp);
		lp = lpSurfaceFrame.getLayoutParams();
		// The frame fills its parent here, unlike changeSurfaceSize, so a scaled surface larger
		// than the fit size still has room to lay out.
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lpSurfaceFrame.setLayoutParams(lp);
		
        lpSurface.invalidate();
        lpSurfaceFrame.invalidate();		
	}	
	private void startLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}
	}
	private void stopLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.INVISIBLE);
		}
	}	
	private void setRateDelta(boolean up) {
		if (up) {
			mCurrentPlayRate += 0.1f;
		}
		else {
			mCurrentPlayRate -= 0.1f;
		}
		String rate = Lib.formatRateString(mCurrentPlayRate);
		// The rate is re-parsed from its formatted text, so the stored value is the same figure
		// that is shown and compared against the limits, not the raw sum of 0.1f steps.
		mCurrentPlayRate = Float.parseFloat(rate);
		// Allowed speeds run from 0.5 up to mCurrentRateMax inclusive; a step outside that range
		// is undone below, leaving the rate unchanged.
		if (0.5f <= mCurrentPlayRate && mCurrentRateMax >= mCurrentPlayRate) {
			try {
				PlaybackParams param = player.getPlaybackParams();
				param.setSpeed(mCurrentPlayRate);
				player.setPlaybackParams(param);
				
				mRate.setText("X " + String.format("%s", mCurrentPlayRate));
			}
			catch(Exception e) {
				e.printStackTrace();
				
				toast(getString(R.string.toast_speed_fail));
			}
		}
		else {
			if (up) {
				mCurrentPlayRate -= 0.1f;
			}
			else {
				mCurrentPlayRate += 0.1f;
			}
		}
	}
	
	private void resetRate() {
		try {
			mCurrentPlayRate = 1.0f;
			PlaybackParams param = player.getPlaybackParams();
			param.setSpeed(mCurrentPlayRate);
			player.setPlaybackParams(param);
			
			mRate.setText("X 1.0");				
		}
		catch(Exception e) {
			e.printStackTrace();
			
			toast(getString(R.string.toast_speed_fail));				
		}
	}	

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void mediaRouterAddCallback(boolean first_time) {
		// MediaRouter live-video routes need API 17.
		if (Build.VERSION.SDK_INT < 17) {
			return;
		}
		if( mMediaRouter == null ) {
			return;
		}
        // true adds the callback; false removes it.
        if (first_time) {
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);            
        } else {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

	private void startNetworkStateReceiver() {
		if( netStateReceiver != null ) {
			return;
		}
		// Connectivity is watched only while streaming with the data-network option off.
		if( ConfigurationManager.getAllowDataNetwork(IMGApplication.context) ) {
			return;
		}
		if( isDownloadPlay() ) {
			return;
		}
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.RSSI_CHANGED");
		netStateReceiver = new NetworkStateReceiver();
		registerReceiver(netStateReceiver, filter);
	}
	private void stopNetworkStateReceiver() {
		// Same conditions as start, so start and stop act on the same cases.
		if( ConfigurationManager.getAllowDataNetwork(IMGApplication.context) ) {
			return;
		}
		if( isDownloadPlay() ) {
			return;
		}		
		if( netStateReceiver != null ) {
			unregisterReceiver(netStateReceiver);
			netStateReceiver = null;
		}
	}
	private void startHeadsetStateReceiver() {
		if( headsetReceiver != null ) {
			return;
		}
		if( ConfigurationManager.getHeadsetDetect(getApplicationContext()) ) {
			IntentFilter filter = new IntentFilter();
			// Highest priority so this receiver gets ordered headset broadcasts before
			// lower-priority receivers.
			filter.setPriority(Integer.MAX_VALUE);
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);	
			headsetReceiver = new HeadsetStateReceiver();
			registerReceiver(headsetReceiver, filter);
		}		
	}
	private void stopHeadsetStateReceiver() {
		if( ConfigurationManager.getHeadsetDetect(getApplicationContext()) ) {
			if( headsetReceiver != null ) {
				unregisterReceiver(headsetReceiver);
				headsetReceiver = null;
			}
		}		
	}
	private void startHDMIReceiver( ) {
		if( hdmiReceiver != null ) {
			return;
		}
		// HDMI and media-route watching happen only when Miracast output is not allowed.
		if( !ConfigurationManager.getAllowMiracast(getApplicationContext()) ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.HDMI_PLUGGED");
			filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
			hdmiReceiver = new HDMIPluggedReceiver();
			registerReceiver(hdmiReceiver, filter);
		}
	}
	private void stopHDMIReceiver( ) {
		if( !ConfigurationManager.getAllowMiracast(getApplicationContext()) ) {
			if( hdmiReceiver != null ) {
				unregisterReceiver(hdmiReceiver);
				hdmiReceiver = null;
			}
		}
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void startMediaRouterCallback() {
		if (Build.VERSION.SDK_INT < 17) {
			return;
		}
		if( mMediaRouter != null && mMediaRouterCallback != null ) {
			return;
		}
		if( !ConfigurationManager.getAllowMiracast(getApplicationContext()) ) {
			mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
			if( mMediaRouter != null ) {
	        	MediaRouter.RouteInfo info = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
				// A presentation display already in use at start stops playback right away.
				if( info.getPresentationDisplay() != null ) {
					if( player != null && player.isPlaying()) {
						player.stop();  	   			   
					}							
					dialogMiracastDetect();
				}					
			}
		
	        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
	    	    @Override
	    	    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
	                Display presentationDisplay = info.getPresentationDisplay();
	    	        if (presentationDisplay != null) {
						if( player != null && player.isPlaying()) {
							player.stop();  	   			   
						}							
						dialogMiracastDetect();
	    	        }
	    	    }
	        };
	        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
		}
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void stopMediaRouterCallback() {
		if (Build.VERSION.SDK_INT < 17) {
			return;
		}
		if( mMediaRouter != null && mMediaRouterCallback != null ) {
			return;
		}		
		if( !ConfigurationManager.getAllowMiracast(getApplicationContext()) ) {
			if( mMediaRouter != null ) {
				mMediaRouter.removeCallback(null);
			}
		}		
	}	
	private void getHardwareSettings() {  
		if ( ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()) ) {
			// Volume saved here is written back by restoreHardwareSettings on exit, with no flags,
			// so no volume UI is shown.
			restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
		}
	}	
	private void restoreHardwareSettings() {
		if ( ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()) ) {
			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
			}  		
		}
	}	
	private void saveLatestInfo(long duration, long cur) {
		if( data == null ) {
			return;
		}
		// Times are stored as whole seconds in text, e.g. 125400 ms becomes "125".
		data.durationTime = Long.toString(duration/1000);
		data.playCurTime = Long.toString(cur/1000);
		cb.addLatestInfo(data);
	}	
	/**
	 * Builds a comma-separated list of bookmark start times, e.g. "10,25"; null items and blank
	 * times are skipped, and no bookmarks yield an empty string.
	 */
	private String makeBookmarkList() {
		StringBuilder buf = new StringBuilder();
		for( BookmarkData item : data.arrayListBookmark ) {
			if( item == null ) {
				continue;
			}
			if (StringUtil.isNotBlank(item.startTime)) {
				if ( buf.length() > 0 ) {
					buf.append(",");
				}
				try {
					buf.append(item.startTime);
				}
				catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}			
		}		
		return buf.toString();
	}
	private void parseAuthPlainResponse(String response) {
		// A plain "0" means authorization failed; the toast runs on the UI thread and the activity
		// finishes. Surrounding whitespace is ignored.
		if( response != null && response.trim().equals("0") ) {
			runOnUiThread(new Runnable() {
				public void run() {
					toast(getResources().getString(R.string.toast_fail_auth_user));
				}
			});
			finishActivity();			
		}
	}
	private void parseAuthResponse(JSONObject json) {
		
		if( json == null ) {
			return ;
		}
		try {
			// A missing code defaults to "1", so only an explicit "0" counts as failure; a missing
			// message falls back to the standard failure text.
			String code = "1";
			String msg = getResources().getString(R.string.toast_fail_auth_user);
			if( json.has("code")) {
				code = json.getString("code");
			}
			if( json.has("message")) {
				msg = json.getString("message");
			}
			if( StringUtil.equals(code, "0")) {
		    	final String msgTemp = msg;
		    	  
		    	runOnUiThread(new Runnable() {
					public void run() { 
						toast(msgTemp );
					}
				});
		    	finishActivity();					
			}
		} catch (JSONException e) {
			Lib.log("auth response json fail: " + json.toString());
		}			
	}
	private void parseDRMPlainResponse(String response) {
		if( StringUtil.equals(response, "0")) {
			runOnUiThread(new Runnable() {
				public void run() {
					dialogDRMError(null);
				}
			});
		}
	}
	private void parseDRMResponse(JSONObject json) {
		
		if( json == null ) {
			return ;
		}
		try {
			String code = null;
			String msg = null;
			if( json.has("code")) {
				code = json.getString("code");
			}
			if( json.has("message")) {
				msg = json.getString("message");
			}
			// Code "0" stops playback and shows the DRM error with the server message, which may
			// be null.
			if( StringUtil.equals(code, "0")) {
		    	if( player != null && player.isPlaying()) {
		    		player.stop();   	   			   
		    	}				
				dialogDRMError(msg);
			}
		} catch (JSONException e) {
		}			
	}
	/**
	 * Returns true only for a JSON object whose code is "1"; blank text, invalid JSON or a missing
	 * code give false.
	 */
	private boolean parseLMSResponse(String response) {
		JSONObject json;
		if( StringUtil.isNotBlank(response)) {
			try {
				json = new JSONObject(response);
				String code = null;
				if( json.has("code")) {
					code = json.getString("code");
				}
				if( !StringUtil.equals(code, "1")) {
					return false;
				}
				return true;
				
			} catch (JSONException e) {
				return false;
			}
		}
		return false; 
	}	
	private void saveLMSInfoToLocalDB(long runTime, long endTime, long sumTime, long lastViewTime) {
		// 다운로드 플레이
		if( isDownloadPlay() && StringUtil.isNotBlank(data.fileID) ) {
			// Progress percent truncated toward zero, e.g. endTime 450 of runTime 600 gives 75. A
			// runTime of zero makes the float division Infinity or NaN, which the int cast turns
			// into Integer.MAX_VALUE or 0.
			int rate = (int)(((float)endTime / runTime) * 100.0f);
			// The last view time is saved only when the max-time limit is in use.
			if(mUseMaxTime) {
				cb.saveStudyProgress(data.fileID, Long.toString(endTime), Long.toString(sumTime), Long.toString(lastViewTime), rate);
			}
			else {
				cb.saveStudyProgress(data.fileID, Long.toString(endTime), Long.toString(sumTime), null, rate);
			}
			
		}
	}	
}
