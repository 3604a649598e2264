/*
 * Wraps a native media player in a Java API tied to an Activity. The constructor sets up the
 * native state. Pause, resume, seek and data-source loading run their native calls on AsyncTask
 * background threads and report to the ZoneplayerListener on the UI thread; most reports are
 * skipped once stop() has set m_stop_time. The private callbacks onUpdateTime and
 * onFFNetworkEvents store values in fields and post runnables to the UI thread. A network event
 * with command 0 and param 1800 starts a Timer that keeps seeking to the current position until
 * time updates resume, which sends event 0/2800. Codec and rate settings go through CommandNative
 * as numbered commands that take and return strings.
 */
package kr.co.ixtevio.zoneplayer.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Zoneplayer {
	static {
		// Runs once, when the class is first used, so the native libraries are loaded before the
		// constructor calls initNative.
		NativeTester.loadFFmpegLibrary();
		NativeTester.loadZoneplayerLibrary();
	}
	
	/**
	 * These values match the defaults in the two-argument setDataSource: -1 for video and audio,
	 * and -2 for subtitles.
	 */
	public static final int UNKNOWN_STREAM = -1;
	public static final int NO_STREAM = -2;

	/**
	 * Microseconds per second; positions and durations are kept in microseconds. For example,
	 * 90,500,000 / 1,000,000.0 = 90.5, which casts to 90 seconds.
	 */
	final long AV_TIME_BASE = 1000000;
	final double AV_TIME_BASE_DOUBLE = 1000000.0;
	
	//----------------------------------------------------------------------------------------
	// Public Function predefine
	//----------------------------------------------------------------------------------------
	private ZoneplayerListener mpegListener = null;
	public ZoneplayerListener getMpegListener() {
		return mpegListener;
	}

	public void setMpegListener(ZoneplayerListener mpegListener) {
		this.mpegListener = mpegListener;
	}

	//----------------------------------------------------------------------------------------
	// Renderer
	//----------------------------------------------------------------------------------------
	static class RenderedFrame {
		public Bitmap bitmap;
		public int height;
		public int width;
	}
	/**
	 * A single shared instance; prepareFrame records the width and height of the last bitmap it
	 * created here.
	 */
	private final RenderedFrame mRenderedFrame = new RenderedFrame();	
	
	//----------------------------------------------------------------------------------------
	// Network events
	//----------------------------------------------------------------------------------------
	private Runnable FFNetworkEventsRunnable = new Runnable() {    
		// Reads the mEvents* fields, which the posted event sets just before. If the listener is null,
		// the exception is swallowed and no reconnect timer is installed.
		@Override
		public void run() {
			try {
				mpegListener.onFFNetworkEvents( mEventsCommnad, mEventsParam1, mEventsParam2 );
				// Auto re-connect on connect error
				if(mEventsCommnad==0 && mEventsParam1 == 1800) {
		    		// The first reconnect attempt comes 1000 ms after the error, then one every
		    		// 15000 ms until the timer is removed.
		    		InstallTCPErrorReconnectTimerTimer(1000, 15000);		// Default Reconnect time = 15sec
				}
			} catch (Exception e) {
			}        	
		}
	};
	
	/**
	 * Written and read on the UI thread through FFNetworkEventsRunnable.
	 */
	private long mEventsCommnad, mEventsParam1, mEventsParam2;
	
	//----------------------------------------------------------------------------------------
	// Update time
	//----------------------------------------------------------------------------------------
	private long mCurrentTimeUs, mVideoDurationUs;	
	/**
	 * Converts the stored microsecond values to whole seconds for the listener and does nothing
	 * after stop(). While a reconnect is pending, the first update counts as recovery.
	 */
	private Runnable updateTimeRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if ( mpegListener != null && m_stop_time == 0 ) {	
					mpegListener.onFFUpdateTime((int)(mCurrentTimeUs / AV_TIME_BASE_DOUBLE), (int)(mVideoDurationUs / AV_TIME_BASE_DOUBLE), mIsFinished);
					
					// Auto re-connect succeeded: playback time is updating again
					if(mbTCPErrorReconnect) {
						// The timer is removed first, which clears mbTCPErrorReconnect, so later
						// updates do not send event 2800 again.
						UnInstallTCPErrorReconnectTimerTimer();
						mEventsCommnad = 0; mEventsParam1 = 2800; mEventsParam2 = 0;
						mpegListener.onFFNetworkEvents( mEventsCommnad, mEventsParam1, mEventsParam2 );	
					}
				}
			} catch (Exception e) {
			}
		}
	};

	//----------------------------------------------------------------------------------------
	// Streams infos
	//----------------------------------------------------------------------------------------
	private ZoneplayerStreamInfo[] mStreamsInfos = null;
	private void setStreamsInfo( ZoneplayerStreamInfo[] infos ) {
		this.mStreamsInfos = infos;
	}	
	/**
	 * Holds null until setStreamsInfo stores an array.
	 */
	protected ZoneplayerStreamInfo[] getStreamsInfo() {
		return this.mStreamsInfos;
	}	
	
	//----------------------------------------------------------------------------------------
	// Private values
	//----------------------------------------------------------------------------------------
	private final Activity activity;
	/**
	 * Set by onUpdateTime and passed through to onFFUpdateTime.
	 */
	private boolean mIsFinished = false;
	/**
	 * Both are non-null only between InstallTCPErrorReconnectTimerTimer and
	 * UnInstallTCPErrorReconnectTimerTimer.
	 */
	private TimerTask mTCPErrorReconnectTimerTask = null;
	private Timer mTCPErrorReconnectTimerTimer = null;
	
	//----------------------------------------------------------------------------------------
	// Init/deinit 
	//----------------------------------------------------------------------------------------
	public Zoneplayer(Activity activity) {
		super();
		this.activity = activity;
		int retCode = initNative();
		// Any nonzero native result makes construction fail, and the code appears in the message.
		if (retCode != 0) {
			throw new RuntimeException(String.format("Could not initialize player: %d", retCode));
		}		
	}
	/**
	 * Runs only when the garbage collector finalizes the object. It cancels the reconnect timer
	 * before releasing native state so the timer cannot seek afterwards.
	 */
	@Override
	protected void finalize() throws Throwable {
		UnInstallTCPErrorReconnectTimerTimer();
		deallocNative();
		super.finalize();
	}
	
	//----------------------------------------------------------------------------------------
	// Error check
	//----------------------------------------------------------------------------------------
	public boolean IsNetworkError() {
		// True only while a reconnect timer is installed; pause() and start() return without doing
		// anything during that time.
		return mbTCPErrorReconnect;
	}
	//----------------------------------------------------------------------------------------
	// Auto reconnect
	//----------------------------------------------------------------------------------------
	public boolean mbTCPErrorReconnect = false;
	/**
	 * Removes any existing timer first, so at most one reconnect timer runs. Because removal nulls
	 * the task, a new task is created here. Each run seeks to the current position in whole
	 * seconds through seekTo.
	 */
	void InstallTCPErrorReconnectTimerTimer( int nStartTime, int nSceduleTime ) {
		UnInstallTCPErrorReconnectTimerTimer();	
		
		// TCP Error Auto Reconnect
		mbTCPErrorReconnect = true;
		
		if(mTCPErrorReconnectTimerTask==null) {
			mTCPErrorReconnectTimerTask = new TimerTask() {
				@Override
				public void run() {
					seekTo( (int)(mCurrentTimeUs / AV_TIME_BASE_DOUBLE) );
				}
			};
		}
		
		// A new Timer is built on every install because a cancelled java.util.Timer cannot
		// schedule tasks again.
		mTCPErrorReconnectTimerTimer = new Timer();
		mTCPErrorReconnectTimerTimer.schedule( mTCPErrorReconnectTimerTask, nStartTime, nSceduleTime );
	}
	/**
	 * Can be called when no timer exists. It always clears the reconnect flag.
	 */
	void UnInstallTCPErrorReconnectTimerTimer() {
		if( mTCPErrorReconnectTimerTimer != null ) {
			mTCPErrorReconnectTimerTimer.cancel();
			mTCPErrorReconnectTimerTimer = null;				
		}				
		mTCPErrorReconnectTimerTask = null;
		
		mbTCPErrorReconnect = false;
	}
	//----------------------------------------------------------------------------------------
	// NDK Wrapper
	// Public function
	//----------------------------------------------------------------------------------------
	
	public void setDisplay( final SurfaceHolder surfaceHolder ) {
		// Hands the holder's Surface to the native renderer.
		render(surfaceHolder.getSurface());
	}
	
	/**
	 * Zero means not stopped. stop() stores the wall-clock time in milliseconds, and every
	 * callback that checks for zero is then suppressed.
	 */
	public long m_stop_time = 0;

	public void stop() {
		// Set before stopNative so that time updates and task results arriving during the stop are
		// not forwarded.
		m_stop_time = System.currentTimeMillis();
		UnInstallTCPErrorReconnectTimerTimer();

		// Runs on the caller's thread and blocks until the native stop returns, then onFFStop is
		// reported.
		stopNative();
		try {
			if ( mpegListener != null ) {
				mpegListener.onFFStop();
			}
		} catch ( Exception e ) {
		}		
	}
	
	public long getCurrentPosition() {
		// Truncates to whole seconds before scaling, so 90,500,000 µs becomes 90 and then 90,000
		// ms; the sub-second part is lost.
		return (long)(mCurrentTimeUs / AV_TIME_BASE_DOUBLE) * 1000;
	}

	public long getDuration() {
		return (long)(mVideoDurationUs / AV_TIME_BASE_DOUBLE) * 1000;
	}
	
	public boolean isPlaying() {
		return isPlayingNative() != 0;
	}
	
	public int width() {
		return widthNative();
	}

	public int height() {
		return heightNative();
	}
	
	public void pause() {
		if(IsNetworkError()) return;
		new PauseTask(this).execute();
	}

	public void seekTo(long sec) {
		// Takes seconds and passes milliseconds to seekNative: 90 s → 90 × 1,000,000 = 90,000,000,
		// then / 1000 = 90,000.
		new SeekTask(this).execute( (long)(sec * AV_TIME_BASE_DOUBLE) / 1000 );
	}
	
	public void start() {
		if(IsNetworkError()) return;
		new ResumeTask(this).execute();
	}
	
	/**
	 * For command 101, param1 0 reads the value and 1 writes it. An empty reply counts as "0"
	 * (off); a non-numeric reply would throw NumberFormatException.
	 */
	protected boolean GetHWCodecUse() {
		String retCode = CommandNative(101, 0, 0, 0, "", "", "");
		if(retCode.equals("")) retCode = new String("0");
		return Integer.parseInt(retCode)==0?false:true;
	}
	protected void SetHWCodecUse(boolean bUse) {
		CommandNative(101, 1, bUse?1:0, 0, "", "", "");		
	}
	
	protected boolean GetOpenEGLUse() {
		String retCode = CommandNative(118, 0, 0, 0, "", "", "");
		if(retCode.equals("")) retCode = new String("0");
		return Integer.parseInt(retCode)==0?false:true;
	}
	protected void SetOpenGLUse(boolean bUse) {
		CommandNative(118, 1, bUse?1:0, 0, "", "", "");		
	}

	protected boolean GetSWCodecFastMode() {
		String retCode = CommandNative(102, 0, 0, 0, "", "", "");
		if(retCode.equals("")) retCode = new String("0");
		return Integer.parseInt(retCode)==0?false:true;
	}
	protected void SetSWCodecFastMode(boolean bUse) {
		CommandNative(102, 1, bUse?1:0, 0, "", "", "");		
	}
	
	public double GetRate() {
		String retCode = CommandNative(100, 0, 0, 0, "", "", "");
		// An empty reply counts as normal speed, 1.0.
		if(retCode.equals("")) retCode = new String("1.0");
		return Double.parseDouble(retCode);
	}
	public void SetRate(double dNewRate) {
		// The rate is sent as text in sParam1, not as a numeric parameter.
		CommandNative(100, 1, 0, 0, String.valueOf(dNewRate), "", "");		
	}	
	
	public String Command(long lCommand, long lParam1, long lParam2, long lParam3, String sParam1, String sParam2, String sParam3) {
		return CommandNative(lCommand, lParam1, lParam2, lParam3, sParam1, sParam2, sParam3);
	}
	
	//----------------------------------------------------------------------------------------
	// Video Frame Rendering Function
	//----------------------------------------------------------------------------------------

	private Bitmap prepareFrame( final int w, final int h ) {
		// Creates a 32-bit ARGB bitmap at the requested size and records that size in
		// mRenderedFrame before returning it.
		Bitmap bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		mRenderedFrame.height = h;
		mRenderedFrame.width = w;
		return bitmap;
	}
	
	private void onUpdateTime(long current, long max, boolean finished) {
		// These fields are written on the calling thread and read later by updateTimeRunnable on
		// the UI thread.
		mCurrentTimeUs = current;
		mVideoDurationUs = max;
		mIsFinished = finished;

		if(m_stop_time==0) {
			try {
				activity.runOnUiThread( updateTimeRunnable );
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the values inside the posted runnable so they are set on the UI thread, just before
	 * FFNetworkEventsRunnable reads them there, and each event keeps its own values in posting
	 * order.
	 */
	private void onFFNetworkEvents(final int lCommand, final int lParam1, final int lParam2) {
		try {
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					mEventsCommnad = lCommand;
					mEventsParam1 = lParam1;
					mEventsParam2 = lParam2;
					FFNetworkEventsRunnable.run();
				}
			} );			
		}catch(Exception e) {

		}
	}

	/**
	 * Only logs the command; no listener is told.
	 */
	private void onEvents(long lCommand, long lParam1, long lParam2, long lParam3) {
		Log.v("ZONEPLAYER", "onEvents : cmd=" + lCommand);
	}
	
	//----------------------------------------------------------------------------------------
	// Audio wrapper here
	//----------------------------------------------------------------------------------------
	private AudioTrack prepareAudioTrack(int sampleRateInHz, int numberOfChannels) {
		// Stereo is the starting value, so a count of 7, above 8, or below 1 keeps whatever config
		// the previous loop pass left.
		int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		while (true) {
			if (numberOfChannels == 1) {
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			} 
			else if (numberOfChannels == 2) {
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			} 
			else if (numberOfChannels == 3) {
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO
						| AudioFormat.CHANNEL_OUT_FRONT_CENTER;
			} 
			else if (numberOfChannels == 4) {
				channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
			} 
			else if (numberOfChannels == 5) {
				// quad + LFE
				channelConfig = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
			} 
			else if (numberOfChannels == 6) {
				channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
			} 
			else if (numberOfChannels == 8) {
				channelConfig = AudioFormat.CHANNEL_OUT_7POINT1;
			}
			
			try {
				// Uses the platform's minimum buffer size for 16-bit PCM in streaming mode.
				int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, 
						channelConfig,
						AudioFormat.ENCODING_PCM_16BIT);
				
				AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
						sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT, 
						bufferSize, AudioTrack.MODE_STREAM);

				return audioTrack;
				
			} catch (IllegalArgumentException e) {
				// Fall back to stereo, then mono
				if (numberOfChannels > 2) {
					numberOfChannels = 2;
				} 
				else if (numberOfChannels > 1) {
					numberOfChannels = 1;
				} 
				else {
					throw e;
				}
			}
		}
	}
	
	//----------------------------------------------------------------------------------------
	// Data source
	//----------------------------------------------------------------------------------------
	private void setVideoListener(ZoneplayerListener zoneplayerListener) {
		this.setMpegListener(zoneplayerListener);
	}
	
	public void setDataSource(final String dataSource, Context context ) {
		// Uses no headers and the default stream choices.
		setDataSource(dataSource, null, -1, -1, -2, context );
	}
	
	
	public void setDataSource(final String dataSource, final Map<String, String> headers, final int videoStream, final int audioStream, final int subtitlesStream, Context context ) {
		
		// Resets the position so getCurrentPosition returns 0 until the first time update arrives.
		mCurrentTimeUs = 0;
		
		new SetDataSourceTask(this).execute( dataSource, headers, videoStream, audioStream, subtitlesStream, context );	
	}

	public void SetCodec(int nCodec, boolean bAutoModeRetry) {
		boolean bHWCodec=false;
		boolean bOpenGL=false;
		boolean bSWFastMode=false;
		
		// Report cpu vender
		if(bAutoModeRetry==false) {
			String sCPUVender = NativeTester.GetCPUVender();
			sCPUVender = sCPUVender.toLowerCase();
			CommandNative(300, 0, 0, 0, Build.BRAND, sCPUVender, Build.MODEL);
			
			String sClock = NativeTester.GetCPUMaxClock();
			CommandNative(119, 0, 0, 0, sClock, "", "");
		}
		
		switch(nCodec) {
		case 0:			// hardware
			bHWCodec=true;
			bOpenGL=false;
			bSWFastMode=false;
			break;
		case 1:			// software
			bHWCodec=false;
			bOpenGL=false;
			bSWFastMode=false;
			break;
		case 2:			// software + OpenGL
			bHWCodec=false;
			bOpenGL=true;
			bSWFastMode=false;
			break;
		// Any value other than 0, 1 or 2 asks NativeTester for a mode number and applies it
		// through a recursive call with bAutoModeRetry set.
		default:		// Auto
			int nAutoMode = NativeTester.GetAutoModeNumber();
			SetCodec( nAutoMode, true );
			return;
		}
		
		// Every case turns fast mode off. The three settings are sent in this order: fast mode,
		// OpenGL, then hardware codec.
		SetSWCodecFastMode(bSWFastMode);
		SetOpenGLUse(bOpenGL);
		SetHWCodecUse(bHWCodec);
	}
	
	//----------------------------------------------------------------------------------------
	// Play & seek tasks
	//----------------------------------------------------------------------------------------
	private static class ResumeTask extends AsyncTask<Void, Void, NotPlayingException> {
		private final Zoneplayer player;

		public ResumeTask (Zoneplayer player) {
			this.player = player;
		}

		@Override
		protected NotPlayingException doInBackground( Void... params ) {
			try {
				player.resumeNative();
			} catch ( NotPlayingException e ) {
				return e;
			}
			return null;
		}


		@Override
		protected void onPostExecute( NotPlayingException result ) {
			try {
				if ( player.mpegListener != null && player.m_stop_time == 0 ) {
					player.mpegListener.onFFResume( result );
				}
			} catch ( Exception e ) {
			}
		}

	}

	private static class PauseTask extends AsyncTask<Void, Void, NotPlayingException> {
		private final Zoneplayer player;

		public PauseTask (Zoneplayer player) {
			this.player = player;
		}

		@Override
		protected NotPlayingException doInBackground( Void... params ) {
			try {
				player.pauseNative();
			} catch ( NotPlayingException e ) {
				return e;
			}
			return null;
		}


		@Override
		protected void onPostExecute( NotPlayingException result ) {
			try {
				if ( player.mpegListener != null && player.m_stop_time == 0 ) {
					player.mpegListener.onFFPause( result );
				}
			} catch ( Exception e ) {
			}
		}

	}

	private static class SeekTask extends AsyncTask<Long, Void, NotPlayingException> {
		private final Zoneplayer player;

		public SeekTask (Zoneplayer player) {
			this.player = player;
		}

		@Override
		protected NotPlayingException doInBackground(Long... params) {
			try {
				// params[0] is already in milliseconds, converted by seekTo.
				player.seekNative(params[0]);
			} catch (NotPlayingException e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute( NotPlayingException result ) {
			try {
				if ( player.mpegListener != null && player.m_stop_time == 0 ) {
					player.mpegListener.onFFSeek( result );
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * error is set only when the native load returns a negative code; otherwise streams holds the
	 * stored stream infos.
	 */
	private static class SetDataSourceTaskResult {
		ZoneplayerError error;
		ZoneplayerStreamInfo[] streams;
	}

	/**
	 * Calls stopNative off the UI thread and reports onFFStop without checking m_stop_time.
	 */
	private static class StopTask extends AsyncTask<Void, Void, Void> {
		private final Zoneplayer player;
		public StopTask (Zoneplayer player) {
			this.player = player;
		}
		@Override
		protected Void doInBackground( Void... arg0 ) {
			player.stopNative();
			return null;
		}

		@Override
		protected void onPostExecute( Void v ) {
			if ( player.mpegListener != null ) {
				player.mpegListener.onFFStop();
			
			}
		}
	}

	private static class SetDataSourceTask extends AsyncTask<Object, Void, SetDataSourceTaskResult> {
		private final Zoneplayer player;

		public SetDataSourceTask (Zoneplayer player) {
			this.player = player;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected SetDataSourceTaskResult doInBackground(Object... params) {
			// The order of these casts must match the argument order of execute in setDataSource.
			final String dataSource = (String)params[0];
			final Map<String, String> headers = (Map<String, String>)params[1];
			Integer _videoStream = (Integer)params[2];
			Integer _audioStream = (Integer)params[3];
			Integer _subtitlesStream = (Integer)params[4];
			Context context = (Context) params[5];

			// A null stream index becomes -1.
			final int videoStream = _videoStream == null ? -1 : _videoStream;
			final int audioStream = _audioStream == null ? -1 : _audioStream;
			final int subtitlesStream = _subtitlesStream == null ? -1 : _subtitlesStream;

			final int retCode = player.setDataSourceNative(dataSource, headers, videoStream, audioStream, subtitlesStream);
			SetDataSourceTaskResult result = new SetDataSourceTaskResult();
			if (retCode < 0) {
				result.error = new ZoneplayerError(retCode);
				result.streams = null;
			} else {
				result.error = null;
				result.streams = player.getStreamsInfo();
			}

			// latency: support for 4.2 and up
			String sAudioOutputSampleRate = "-1";
			String sAudioBufferSizeFrames = "-1";
			
			// The output sample rate and frames-per-buffer properties exist only from API 17.
			// Below that, "-1" is sent for both.
			if (Build.VERSION.SDK_INT >= 17) {
				AudioManager am = (AudioManager)context.getSystemService( android.content.Context.AUDIO_SERVICE );
			    sAudioOutputSampleRate = am.getProperty( AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE );
			    sAudioBufferSizeFrames = am.getProperty( AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER );
			}
			// output sample rate, frames per buffer
			player.CommandNative(120, 0, 0, 0, sAudioOutputSampleRate, sAudioBufferSizeFrames, "");
			
			return result;
		}

		@Override
		protected void onPostExecute(SetDataSourceTaskResult result) {
			try {
				if ( player.mpegListener != null && player.m_stop_time == 0 ) {
					player.mpegListener.onFFDataSourceLoaded( result.error, result.streams );
				}
			} catch ( Exception e ) {
			}
		}

	}

	//----------------------------------------------------------------------------------------
	// native
	//----------------------------------------------------------------------------------------
	private native int initNative();
	private native void deallocNative();
	
	private native void render(final Surface surface);
	native void renderFrameStart(); 
	public native void renderFrameStop(); 
	
	private native int setDataSourceNative(final String dataSource,
			final Map<String, String> headers, final int videoStreamNumber,
			final int audioStreamNumber, final int subtitlesStreamNumber);

	private native void stopNative();
	
	private native long getCurrentPositionNative();
	private native long getDurationNative();	
	private native long getVideoDurationNative();	
	private native int isPlayingNative();
	private native int widthNative();
	private native int heightNative();

	private native void pauseNative() throws NotPlayingException;
	private native void seekNative(long milliseconds) throws NotPlayingException;
	private native void resumeNative() throws NotPlayingException;
	
	public native String CommandNative(long lCommand, long lParam1, long lParam2, long lParam3, String sParam1, String sParam2, String sParam3);
	
}
