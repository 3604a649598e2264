/*
 * Loads subtitle cues from a .smi file into listSmi, in file order, and hands the cue for the
 * current playback time to a MediaTimeProvider. setTimeProvider registers the track with the
 * provider. Each initialize overload parses a file and ends with onPrepared(0) on mTimeProvider,
 * so the provider must already be set. Time events pass through a delayed handler message and
 * seeks through an immediate one. Both end in getSyncData, whose binary search uses mLastSmiIndex
 * so the cue last delivered is not repeated.
 */
package kr.ixtevio.lib.zoneplayer.subtitles;

import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

public class SmiTrack implements MediaTimeProvider.OnMediaTimeListener {
	/**
	 * Added to every lookup time in getSyncData, together with mCorrection, so cues are matched
	 * this far ahead of the reported time.
	 */
	public static final long SYNC_CORRECTION = 500;
	private static final int MSG_TIME = 1001;
	private static final int MSG_SEEK = 1002;
	private static final String KEY_SYNC_TIME = "time";

	private MediaTimeProvider mTimeProvider;
	private TrackHandler handler;
	private int mCorrection;
	/**
	 * True while a MSG_TIME message is pending; onTimedEvent schedules nothing new until the
	 * handler clears it.
	 */
	private boolean mReservedSyncData;
	private boolean mUseSmi;
	
	private ArrayList<SmiData> listSmi;
	
	/**
	 * Index of the cue last returned by the search; a lookup that lands on it again yields -1.
	 * Starts at 0.
	 */
	private int mLastSmiIndex;
	
	public SmiTrack() {
		listSmi = new ArrayList<SmiData>();
		handler = new TrackHandler(this);
	}
	
	/**
	 * Passing the same provider again does nothing; otherwise the old provider's notifications are
	 * cancelled before the new one schedules updates.
	 */
	public void setTimeProvider(MediaTimeProvider timeProvider, String path, String subtitlesPath, String charsetName) {
    	if (mTimeProvider == timeProvider) {
            return;
        }

        if (mTimeProvider != null) {
            mTimeProvider.cancelNotifications(this);
        }

        mTimeProvider = timeProvider;

        if (mTimeProvider != null) {
            mTimeProvider.scheduleUpdate(this, path, subtitlesPath, charsetName);
        }
    }
	
	/**
	 * Binary search for the m with time[m] <= pTime < time[m+1]. For times 1000, 5000, 9000 and
	 * pTime 6000, m starts at 1 and matches, so 1 is returned; a later call with 7000 lands on 1
	 * again and returns -1. Expects a non-empty list sorted by time.
	 */
	private int getSyncIndex(long pTime) {
		int l = 0;
		int h = listSmi.size() - 1;
		while (l <= h) {
			int m = (l + h) / 2;
			
			if( m < listSmi.size() - 1){
				if(listSmi.get(m).getTime() <= pTime && pTime < listSmi.get(m+1).getTime()) {
					// 같은 인덱스는 사용하지 않는다.
					if(mLastSmiIndex == m) {
						return -1;
					}
					
					mLastSmiIndex = m;
					
					return m;
				}
				else if(listSmi.get(0).getTime() < 1000 && pTime < 1000) {
					return 0;
				}
				else {
					if(pTime > listSmi.get(m + 1).getTime()) {
						l = m + 1;
					}
					else {
						h = m - 1;
					}
				}
			}
			else {
				// 같은 인덱스는 사용하지 않는다.
				if(mLastSmiIndex == m) {
					return -1;
				}
				
				mLastSmiIndex = m;
				
				return m;
			}
		}
		
		// Reached when the search ends without a match, as when pTime lies before the first cue.
		// With the first cue at 5000, pTime 2500 returns 0 (shown up to 3000 early), and 1500
		// returns -1.
		if(pTime > (listSmi.get(0).getTime() - 3000)) {
			return 0;
		}
		else {
			return -1;
		}
	}
	
	private SmiData getSyncData(long pTime) {
		// With mCorrection 300, time 4200 is looked up as 5000. Null means no new cue applies.
		int index = getSyncIndex(pTime + SmiTrack.SYNC_CORRECTION + mCorrection);
		
		if(index > -1) {
			return listSmi.get(index);
		}
		else {
			return null;
		}
	}
	
	/*
	 * 미디어 파일과 같은 이름의 .smi 파일로부터 생성
	 */
	@Override
	public void initialize(String urlString, String charsetName) {

		if ( urlString == null) {
			return;
		}
		
		if(urlString.startsWith("file://")) {
			urlString = urlString.substring(7, urlString.length());
		}
		
		String urlDecodeString = null;
		
		try {
			urlDecodeString = URLDecoder.decode(urlString, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String smiFileString = null;
		if(urlDecodeString != null) {
			int dot = urlDecodeString.lastIndexOf(".");
			// The extension after the last dot becomes .smi, or .smi is appended when there is no
			// dot: /sdcard/movie a.mp4 gives /sdcard/movie a.smi.
			smiFileString = (dot < 0 ? urlDecodeString : urlDecodeString.substring(0, dot)) + ".smi";
		}
		
		File subsFile = null;
		if(smiFileString != null) {
			subsFile = new File(smiFileString);
		}
		
		if (subsFile != null && subsFile.isFile() && subsFile.canRead()) {
			mUseSmi = true;
			
			BufferedReader br = null;
			try {
				// An explicit charset wins. Otherwise the detected encoding is used, with EUC-KR
				// as the fallback when detection gives nothing or names an unsupported charset.
				if(StringUtil.isNotBlank(charsetName)) {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(subsFile.toString())), charsetName));
				}
				else {
					String strCharset = Lib.getFileEncoding(subsFile);
					if (StringUtil.isBlank(strCharset))
						strCharset = "EUC-KR";
					
					br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(subsFile.toString())), strCharset));
				}
			} catch (UnsupportedEncodingException e) {
				String strCharset = "EUC-KR";
				
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(subsFile.toString())), strCharset));
				} catch (FileNotFoundException | UnsupportedEncodingException e1) {
					return;
				}
			} catch (FileNotFoundException e) {
				return;
			}
			
			String s;
			long time = -1;
			String text = null;
			boolean smiStart = false;
			
			try {
				while ((s = br.readLine()) != null) {
					// Each <SYNC line closes the previous cue and starts a new one. For <SYNC
					// Start=1500><P Class=X>Hello, the text between the first = and the first >
					// gives 1500, and the text after the second > gives Hello. Later lines are
					// appended with no separator.
					if (s.contains("<SYNC")) {
						smiStart = true;
						
						if (time != -1) {
							listSmi.add(new SmiData(time, text));
						}
						
						time = Integer.parseInt(s.substring(s.indexOf("=") + 1, s.indexOf(">")));
						text = s.substring(s.indexOf(">") + 1, s.length());
						text = text.substring(text.indexOf(">") + 1, text.length());
					} 
					else if (s.contains("</BODY>")) {
						if (time != -1) {
							listSmi.add(new SmiData(time, text));
						}
						break;
					}
					else {
						if(smiStart) {
							text = text + s;
						}
					}
				}

				br.close();
			} catch (NumberFormatException e) {
				return;
			} catch (IOException e) {
				return;
			}

			// Reached only after a full parse; a malformed SYNC number or a read error returns
			// before it.
			mTimeProvider.onPrepared(0);
		} else {
			mUseSmi = false;
		}
	}
	
	/*
	 * 사용안함
	 */
	@Override
	public void initialize(ArrayList<SubtitlesData> listSubtitlesData) {
		
	}
	
	/*
	 * 지정한 자막 파일로부터 생성
	 */
	@Override
	public void initialize(String urlString, String subsPath, String charsetName) {
		// Parses the same way, but reads subsPath directly and falls back to UTF-8; urlString is
		// only checked for null.
		if ( urlString == null) {
			return;
		}
		
		File subsFile = new File(subsPath);
		
		if (subsFile.isFile() && subsFile.canRead()) {
			mUseSmi = true;
			
			BufferedReader br = null;
			try {
				if(StringUtil.isNotBlank(charsetName)) {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(subsFile.toString())), charsetName));
				}
				else {
					String strCharset = Lib.getFileEncoding(subsFile);
					if (StringUtil.isBlank(strCharset))
						strCharset = "UTF-8";
					
					br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(subsFile.toString())), strCharset));
				}
			} catch (UnsupportedEncodingException e) {
				String strCharset = "UTF-8";
				
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(subsFile.toString())), strCharset));
				} catch (FileNotFoundException | UnsupportedEncodingException e1) {
					return;
				}
			} catch (FileNotFoundException e) {
				return;
			}
			
			String s;
			long time = -1;
			String text = null;
			boolean smiStart = false;
			
			try {
				while ((s = br.readLine()) != null) {
					if (s.contains("<SYNC")) {
						smiStart = true;
						
						if (time != -1) {
							listSmi.add(new SmiData(time, text));
						}
						
						time = Integer.parseInt(s.substring(s.indexOf("=") + 1, s.indexOf(">")));
						text = s.substring(s.indexOf(">") + 1, s.length());
						text = text.substring(text.indexOf(">") + 1, text.length());
					} 
					else if (s.contains("</BODY>")) {
						if (time != -1) {
							listSmi.add(new SmiData(time, text));
						}
						break;
					}
					else {
						if(smiStart) {
							text = text + s;
						}
					}
				}

				br.close();
			} catch (NumberFormatException e) {
				return;
			} catch (IOException e) {
				return;
			}

			mTimeProvider.onPrepared(0);
		} else {
			mUseSmi = false;
		}
	}
	
	/**
	 * Corrections add to the lookup time, so a positive value makes cues appear earlier.
	 */
	public void setCorrection(int correction) {
    	mCorrection = correction;
    }
    
    public void addCorrection(int correction){
		mCorrection = mCorrection + correction;
	}
    
    public void subCorrection(int correction){
		mCorrection = mCorrection - correction;
	}
    
    public void resetCorrection() {
    	mCorrection = 0;
    }
    
    public boolean isUseSmi() {
    	return mUseSmi;
    }

	@Override
	public void onTimedEvent(long timeUs) {
		// Events that arrive while a message waits are dropped. The message carries this event's
		// time and is handled 500 ms later.
		if (!mReservedSyncData) {
			// 기 데이터 제거
			handler.removeMessages(MSG_TIME);
			
			Message msg = handler.obtainMessage(MSG_TIME);
			Bundle data = new Bundle();
			data.putLong(KEY_SYNC_TIME, timeUs);
			msg.setData(data);
			handler.sendMessageDelayed(msg, 500);	// 0.5초 호출 맞춤
			
			mReservedSyncData = true;
		}
	}
	
	@Override
	public void onTimedEvent(int languageNo, long timeUs) {
		
	}

	@Override
	public void onSeek(long timeUs) {
		// Replaces any pending seek and runs at once, leaving the pending time message and
		// mReservedSyncData untouched.
		handler.removeMessages(MSG_SEEK);
		
		Message msg = handler.obtainMessage(MSG_SEEK);
		Bundle data = new Bundle();
		data.putLong(KEY_SYNC_TIME, timeUs);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	@Override
	public void onStop() {
		// A message that still arrives after this finds mTimeProvider null and does no lookup.
		if(handler != null) {
			handler.removeMessages(MSG_TIME);
			handler.removeMessages(MSG_SEEK);
		}
		
		if(mTimeProvider != null) {
			mTimeProvider = null;
		}
	}

	private static class TrackHandler extends WeakHandler<SmiTrack> {
        public TrackHandler(SmiTrack owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
        	SmiTrack track = getOwner();
            switch (msg.what) {
            case MSG_TIME:
            	if(track.mTimeProvider != null) {
	            	SmiData smiData = track.getSyncData(msg.getData().getLong(KEY_SYNC_TIME));
	            	
	            	if(smiData != null) {
	            		track.mTimeProvider.onData(smiData);
	            	}
	            }
            	
            	// Cleared whether or not a cue was found, so the next time event can schedule
            	// again.
            	track.mReservedSyncData = false;
            	break;
            	
            case MSG_SEEK:
            	if(track.mTimeProvider != null) {
	            	SmiData smiData = track.getSyncData(msg.getData().getLong(KEY_SYNC_TIME));
	            	
	            	if(smiData != null) {
	            		track.mTimeProvider.onData(smiData);
	            	}
	            }
            	
            	break;
            }
        }
    }
}
