/*
 * Loads subtitle files into parallel lists of subtitle objects and titles, choosing VTT or SAMI by
 * file extension. It then answers playback time events from a MediaTimeProvider with the cue that
 * covers the current time, through onData. Time, seek and language-change requests are posted to a
 * handler, and reserved_sync keeps at most one time event pending. The lookup is a binary search
 * at the event time plus the user correction plus 500, and it yields a cue only when it differs
 * from the one last delivered. initialize reports onPrepared only when a provider has already been
 * attached through setTimeProvider.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles2.base.BaseSubtitlesObject;
import kr.ixtevio.lib.zoneplayer.subtitles2.sami.SamiObject;
import kr.ixtevio.lib.zoneplayer.subtitles2.sami.SamiParser;
import kr.ixtevio.lib.zoneplayer.subtitles2.vtt.VttObject;
import kr.ixtevio.lib.zoneplayer.subtitles2.vtt.VttParser;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

public class MediaTimeTrack implements MediaTimeProvider.OnMediaTimeListener {
	private static final int MSG_TIME = 1001;
	private static final int MSG_SEEK = 1002;
	private static final int MSG_CHANGE_LANG = 1003;
	
	/**
	 * Used both as the delay in milliseconds before a time event is processed and as the amount
	 * added to the lookup time.
	 */
	private static final long SYNC_CORRECTION = 500;
	private static final String KEY_SYNC_TIME = "time";

	/**
	 * True while a time or language-change message is pending; onTimedEvent drops events while it
	 * is set, and the handler or onStop clears it.
	 */
	private boolean reserved_sync;
	private int current_subtitles_index;
	/**
	 * Index of the cue last returned by the search, or -1 if there is none; it keeps the same cue
	 * from being delivered twice in a row.
	 */
	private int last_cue_index = -1;
	/**
	 * Static, so all instances share it; it is set only when the search finds a cue other than the
	 * final one, and refreshSubtitlesReserved restores last_cue_index from it.
	 */
	private static int RESERVED_LAST_CUE_INDEX;

	private TrackHandler handler = new TrackHandler(this);
	private MediaTimeProvider media_time_provider;

	/**
	 * User offset added to every lookup time; it can be set, added to, subtracted from and reset.
	 */
	private int added_correction;

	private ArrayList<String> subtitle_title_list = new ArrayList<String>();
	private ArrayList<BaseSubtitlesObject> subtitle_list = new ArrayList<BaseSubtitlesObject>();

	public void setTimeProvider(MediaTimeProvider provider, ArrayList<SubtitlesData> data) {
		// Resetting the index lets the first cue found after a provider change be delivered even
		// if it matches the previous one.
		last_cue_index = -1;
		
		// Cancels notifications on the old provider before replacing it.
		if (media_time_provider != null)
			media_time_provider.cancelNotifications(this);
		
		media_time_provider = provider;
		
		if (media_time_provider != null)
			media_time_provider.scheduleUpdate(this, data);
	}

	private SubtitlesCue getSyncData2(int index, long time) {
		// For example, time 10000 with correction 200 searches at 10700.
		int dataIndex = getSyncIndex2(index, time + added_correction + SYNC_CORRECTION);
		if (dataIndex > -1)
			return subtitle_list.get(index).getCues().get(dataIndex);
		else
			return null;
	}

	/**
	 * Binary search that relies on the cues being ordered by start time. It returns -1 when no cue
	 * covers the time, or when the covering cue is the one already in last_cue_index.
	 */
	private int getSyncIndex2(int index, long time) {
		int s = 0, e = subtitle_list.get(index).size() - 1, m;
		SubtitlesCue info;
		while (e >= s) {
			m = (s + e) / 2;
			// For any cue except the last, a miss moves right when the time is at or past the next
			// cue's start, and left otherwise. With cues [0,1000), [1000,2000), [3000,4000), time
			// 2500 goes left from index 1, then right from index 0, and ends at -1 because it
			// falls in a gap.
			if (m < subtitle_list.get(index).size() - 1) {
				info = subtitle_list.get(index).getCues().get(m);
				if (info.getStartTime().getFull_time() <= time && info.getEndTime().getFull_time() > time) {
					if(last_cue_index == m) {
						return -1;
					} else {
						last_cue_index = m;
						RESERVED_LAST_CUE_INDEX = m;
					}
					return m;
				} else if (time >= subtitle_list.get(index).getCues().get(m+1).getStartTime().getFull_time()){
					s = m + 1;
				} else {
					e = m - 1;
				}
			} else {
				info = subtitle_list.get(index).getCues().get(m);
				if (info.getEndTime().getFull_time() <= time)
					return -1;
				if(last_cue_index == m) {
					return -1;
				} else {
					last_cue_index = m;
				}
				return m;
			}
		}

		return -1;
	}
	
	/**
	 * Opens the file and parses it, with the charset defaulting to UTF-8. A missing file, a parse
	 * error or an IO error prints a stack trace and returns null, and the stream is closed in
	 * finally.
	 */
	private VttObject initializeVtt(String media_path, String charset) {
		VttObject vtt_object = null;

		if (StringUtil.isBlank(charset))
			charset = "UTF-8";

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(media_path);
			VttParser vtt_parser = new VttParser(charset);
			vtt_object = vtt_parser.parse(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SubtitlesParsingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return vtt_object;
	}
	
	/**
	 * Follows the same flow and null-on-error rule as initializeVtt, using the SAMI parser.
	 */
	private SamiObject initializeSami(String media_path, String charset) {
		SamiObject smi_object = null;

		if (StringUtil.isBlank(charset))
			charset = "UTF-8";

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(media_path);
			SamiParser smi_parser = new SamiParser(charset);
			smi_object = smi_parser.parse(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SubtitlesParsingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return smi_object;
	}
	
	@Override
	public void initialize(Context context, ArrayList<SubtitlesData> list) {
		// Clears both lists so that a repeated initialize replaces the loaded tracks instead of
		// appending to them.
		if(subtitle_list != null)
			subtitle_list.clear();
		if(subtitle_title_list != null)
			subtitle_title_list.clear();
		
		for (SubtitlesData subtitlesData : list) {
			// The extension is compared in lower case; a blank extension or any other extension
			// skips the entry.
			String ext = StringUtil.getExtension(subtitlesData.subtitlesPath);
			if (StringUtil.isNotBlank(ext)) {
				if (StringUtil.equals(ext.toLowerCase(), "vtt")) {
					VttObject vtt_object = initializeVtt(subtitlesData.subtitlesPath, subtitlesData.subtitlesCharSet);
					// A VTT result with no cues is dropped, while a SAMI result is kept whenever
					// it is non-null. Either way the title list grows together with subtitle_list,
					// using the lang_kr string when no title is given.
					if(vtt_object != null && vtt_object.size() > 0) {
						subtitle_list.add(vtt_object);
						if(StringUtil.isNotBlank(subtitlesData.subtitlesTitle))
							subtitle_title_list.add(subtitlesData.subtitlesTitle);
						else
							subtitle_title_list.add(context.getString(R.string.lang_kr));
					}
				} else if (StringUtil.equals(ext.toLowerCase(), "smi")) {
					SamiObject smi_object = initializeSami(subtitlesData.subtitlesPath, subtitlesData.subtitlesCharSet);
					if(smi_object != null) {
						subtitle_list.add(smi_object);
						if(StringUtil.isNotBlank(subtitlesData.subtitlesTitle))
							subtitle_title_list.add(subtitlesData.subtitlesTitle);
						else
							subtitle_title_list.add(context.getString(R.string.lang_kr));
					}
				}
			}
		}
		
		// Reports index 0 with the titles when at least one track loaded; otherwise it reports -1
		// with null.
		if(media_time_provider != null) {
			if(subtitle_list != null) {
				if(subtitle_list.size() > 0)
					media_time_provider.onPrepared(0, subtitle_title_list);
				else
					media_time_provider.onPrepared(-1, null);
			} else {
				media_time_provider.onPrepared(-1, null);
			}
		}
	}
	public void setCorrection(int correction) {
		added_correction = correction;
	}

	public void addCorrection(int correction) {
		added_correction += correction;
	}

	public void subCorrection(int correction) {
		added_correction -= correction;
	}

	public void resetCorrection() {
		added_correction = 0;
	}

	/**
	 * Switches to another track and posts one language-change message, removing any earlier one
	 * first. Setting reserved_sync drops time events until the handler redisplays the cue.
	 */
	public void refreshSubtitles(int index) {
		current_subtitles_index = index;
		
		handler.removeMessages(MSG_CHANGE_LANG);
	
		handler.sendEmptyMessage(MSG_CHANGE_LANG);
		
		reserved_sync = true;
	}
	
	/**
	 * Works like refreshSubtitles, but first restores the static last index, so the
	 * language-change message redisplays the cue at that index.
	 */
	public void refreshSubtitlesReserved(int index) {
		current_subtitles_index = index;
		
		last_cue_index = RESERVED_LAST_CUE_INDEX;
		
		handler.removeMessages(MSG_CHANGE_LANG);
	
		handler.sendEmptyMessage(MSG_CHANGE_LANG);
		
		reserved_sync = true;
	}
	
	/**
	 * When nothing is pending, an event at time 12000 posts a message 500 ms later that searches
	 * at 12000 plus the correction plus 500.
	 */
	@Override
	public void onTimedEvent(int index, long time) {
		current_subtitles_index = index;
		
		if (!reserved_sync) {
			handler.removeMessages(MSG_TIME);

			Message msg = handler.obtainMessage(MSG_TIME);
			msg.arg1 = index;
			Bundle data = new Bundle();
			data.putLong(KEY_SYNC_TIME, time);
			msg.setData(data);

			handler.sendMessageDelayed(msg, SYNC_CORRECTION);
			reserved_sync = true;
		}
	}

	/**
	 * Seeks bypass reserved_sync and are sent at once for the current track; seeking within the
	 * last delivered cue still yields nothing.
	 */
	@Override
	public void onSeek(long time) {
		handler.removeMessages(MSG_SEEK);

		Message msg = handler.obtainMessage(MSG_SEEK);
		msg.arg1 = current_subtitles_index;
		Bundle data = new Bundle();
		data.putLong(KEY_SYNC_TIME, time);
		msg.setData(data);

		handler.sendMessage(msg);
	}

	/**
	 * Removes all pending messages and clears the gate, so a later provider starts with time
	 * events accepted.
	 */
	@Override
	public void onStop() {
		if (handler != null) {
			handler.removeMessages(MSG_TIME);
			handler.removeMessages(MSG_SEEK);
			handler.removeMessages(MSG_CHANGE_LANG);
		}
		reserved_sync = false;

		if (media_time_provider != null)
			media_time_provider = null;
	}

	/**
	 * Handler that reaches its track through getOwner and runs the lookups on the handler's
	 * thread.
	 */
	private static class TrackHandler extends WeakHandler<MediaTimeTrack> {
		TrackHandler(MediaTimeTrack owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaTimeTrack track = getOwner();

			switch (msg.what) {
				// Clears reserved_sync whether or not a cue was found, so the next time event can
				// be posted.
				case MSG_TIME: {
					if (track.media_time_provider != null) {
						SubtitlesCue info = track.getSyncData2(msg.arg1, msg.getData().getLong(KEY_SYNC_TIME));
						if (info != null) {
							track.media_time_provider.onData(info);
						}
					}
					track.reserved_sync = false;
					break;
				}
	
				// Leaves reserved_sync unchanged, so a pending time event is still processed.
				case MSG_SEEK: {
					if (track.media_time_provider != null) {
						SubtitlesCue info = track.getSyncData2(msg.arg1, msg.getData().getLong(KEY_SYNC_TIME));
						if (info != null)
							track.media_time_provider.onData(info);
					}
					break;
				}

				case MSG_CHANGE_LANG: {
					// No cue has been shown yet, so there is nothing to redisplay
					if (track.media_time_provider != null && track.last_cue_index > -1
							&& track.last_cue_index < track.subtitle_list.get(track.current_subtitles_index).size()) {
						// Takes the cue at the same index from the newly selected list and
						// delivers it without going through the search.
						SubtitlesCue info = track.subtitle_list.get(track.current_subtitles_index).getCues().get(track.last_cue_index);
						if (info != null)
							track.media_time_provider.onData(info);
					}
					// Clearing the gate here lets time events resume after the language switch.
					track.reserved_sync = false;
					break;
				}
			}
		}
	}
}
