/*
 * Loads SMI subtitle files into lists of timed SmiData entries and passes the entry that matches
 * the playback time to a MediaTimeProvider. setTimeProvider registers the track with a provider.
 * One of the initialize overloads then fills mListSMI with one list per file and reports the
 * result through onPrepared. Time, seek and language-change callbacks post messages to
 * TrackHandler. TrackHandler binary-searches the selected list and passes any entry it finds to
 * onData. mReservedSyncData allows only one time lookup to be pending at once, and mLastSmiIndex
 * stops an unchanged entry from being sent again.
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
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesParsingException;
import kr.ixtevio.lib.zoneplayer.subtitles2.vtt.VttObject;
import kr.ixtevio.lib.zoneplayer.subtitles2.vtt.VttParser;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

public class MultiSmiTrack implements MediaTimeProvider.OnMediaTimeListener {

  private static final String KEY_SYNC_TIME = "time";
  private static final String KEY_SYNC_INDEX = "index";

  /**
   * Message codes for TrackHandler: a delayed time lookup, an immediate seek lookup, and a resend
   * after the selected list changes.
   */
  private static final int MSG_TIME = 1001;
  private static final int MSG_SEEK = 1002;
  private static final int MSG_CHANGE_LANG = 1003;

  /**
   * Milliseconds used twice: as the delay before a posted time lookup runs, and as the offset that
   * getSyncData adds to the looked-up time. The looked-up time therefore runs ahead by as much as
   * the message was held back.
   */
  public static final long SYNC_CORRECTION = 500;

  /**
   * True while a MSG_TIME or MSG_CHANGE_LANG message is pending. onTimedEvent posts nothing while
   * it is set, and the handler clears it after either of those two messages.
   */
  private boolean mReservedSyncData;
  /**
   * Holds the entries from the single-file initialize overloads; it becomes the only element of
   * mListSMI.
   */
  private ArrayList<SmiData> mListSingleSMI;
  /**
   * One entry list per loaded SMI file, in load order. A list's position is the subtitlesID that
   * the list-based initialize returns, and it is the index every lookup uses.
   */
  private ArrayList<ArrayList<SmiData>> mListSMI;
  private boolean mUseSmi;
  /**
   * Position last returned by getSyncIndex, shared by all lists. MSG_CHANGE_LANG reuses it to pick
   * the entry from the newly selected list.
   */
  private int mLastSmiIndex;
  /**
   * Offset added to every lookup time; positive values make entries appear earlier.
   */
  private int mCorrection;
  private MediaTimeProvider mTimeProvider;

  /**
   * Index of the list in mListSMI that MSG_CHANGE_LANG reads; refreshSubtitles and the indexed
   * onTimedEvent set it.
   */
  private int mCurrentSMIListIndex;

  private TrackHandler handler;

  public MultiSmiTrack() {
    mListSingleSMI = new ArrayList<SmiData>();
    mListSMI = new ArrayList<ArrayList<SmiData>>();
    handler = new TrackHandler(this);
  }

  /**
   * Passing the provider already held does nothing, even when the paths are new. A different
   * provider first has the old one cancel notifications for this track. Passing null only
   * unregisters the track.
   */
  public void setTimeProvider(MediaTimeProvider timeProvider, String mediapath, String subtitlesPath, String subtitlesTitle) {
    if (mTimeProvider == timeProvider) {
      return;
    }

    if (mTimeProvider != null) {
      mTimeProvider.cancelNotifications(this);
    }
    mTimeProvider = timeProvider;
    if (mTimeProvider != null) {
      mTimeProvider.scheduleUpdate(this, mediapath, subtitlesPath, subtitlesTitle);
    }
  }

  /**
   * Works like the path-based overload, but gives the provider the whole subtitle list.
   */
  public void setTimeProvider(MediaTimeProvider timeProvider, ArrayList<SubtitlesData> ListSubtitlesData) {
    if (mTimeProvider == timeProvider) {
      return;
    }

    if (mTimeProvider != null) {
      mTimeProvider.cancelNotifications(this);
    }
    mTimeProvider = timeProvider;
    if (mTimeProvider != null) {
      mTimeProvider.scheduleUpdate(this, ListSubtitlesData);
    }
  }

  /**
   * Binary search for the SYNC entry covering pTime; returns -1 when it is unchanged.
   */
  private int getSyncIndex(int index, long pTime) {
    int min = 0;
    int max = mListSMI.get(index).size() - 1;
    while (min <= max) {
      int mid = (min + max) / 2;
      // The last entry has no later entry to bound it, so a mid at the last position is taken as
      // the match.
      if (mid < mListSMI.get(index).size() - 1) {
        long time = mListSMI.get(index).get(mid).getTime();
        long next = mListSMI.get(index).get(mid + 1).getTime();
        if (time <= pTime && pTime < next) {
          if (mLastSmiIndex == mid) { //! 같은 위치면 변경 없음..
            return -1;
          } else {
            mLastSmiIndex = mid;
            return mid;
          }
        } else {
          // Near the start of playback, a first entry before 1000 together with a time before 1000
          // gives position 0 at once. This early return does not record the position in
          // mLastSmiIndex.
          time = mListSMI.get(index).get(0).getTime();
          if (time < 1000 && pTime < 1000)
            return 0;

          // Compares the time with the next entry's start. At or after that start the match lies
          // to the right; before it, to the left. With starts 0, 1500 and 4000 and a time of 5000,
          // mid 1 moves min to 2, and mid 2 is the last entry, so 2 is returned.
          if (pTime >= mListSMI.get(index).get(mid + 1).getTime()) {
            min = mid + 1;
          } else {
            max = mid - 1;
          }
        }
      } else {
        if (mLastSmiIndex == mid) { // 같은 위치면 변경 없음..
          return -1;
        } else {
          mLastSmiIndex = mid;
          return mid;
        }
      }
    }

    // 끝내 찾지 못한 경우
    if (pTime > mListSMI.get(index).get(0).getTime() - 3000)
      return 0;

    // Reached when no interval matched, as when the time is before the first entry. The check
    // above then returns 0 for times up to 3000 before that entry. With a first start of 5000, a
    // time of 3000 gives 0 and a time of 1500 gives -1.
    return -1;
  }

  private SmiData getSyncData(int index, long pTime) {
    // Searches at pTime plus SYNC_CORRECTION plus mCorrection: with pTime 10000 and a correction
    // of -300, the search is for 10200. A null result means no covering entry was found, or the
    // entry is the same as last time.
    int pos = getSyncIndex(index, SYNC_CORRECTION + pTime + mCorrection);
    if (pos > -1) {
      return mListSMI.get(index).get(pos);
    } else {
      return null;
    }
  }

  /**
   * Parses a WebVTT file with VttParser; the parsed object is passed only to Lib.log. A blank
   * encoding defaults to UTF-8. An open or parse error is printed and leaves the result null, and
   * then nothing is logged.
   */
  private void initializeVtt(String url, String strEncoding) {
    VttObject ret = null;

    if (StringUtil.isBlank(strEncoding)) {
      strEncoding = "UTF-8";
    }

    try {
      FileInputStream is = new FileInputStream(url);
      VttParser parser = new VttParser(strEncoding);
      ret = parser.parse(is);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (SubtitlesParsingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (ret != null)
      Lib.log(ret.toString());
  }

  /**
   * Finds the subtitle file next to the media file. A missing or unreadable file reports
   * onPrepared(-1). A file that cannot be opened returns without any onPrepared call.
   */
  @Override
  public void initialize(String url, String strEncoding) {
    if (url == null) {
      return;
    }
    BufferedReader br = null;
    String decoded = null;
    String smiPath = null;
    File fSMI = null;

    if (url.startsWith("file://")) {
      url = url.substring(7, url.length());
    }
    try {
      decoded = URLDecoder.decode(url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    if (decoded != null) {
      int dot = decoded.lastIndexOf(".");
      smiPath = (dot < 0 ? decoded : decoded.substring(0, dot)) + ".smi";
    }
    if (smiPath != null) {
      fSMI = new File(smiPath);
    }
    if (fSMI != null && fSMI.isFile() && fSMI.canRead()) {
      mUseSmi = true;
    } else {
      mUseSmi = false;
      if (mTimeProvider != null) {
        mTimeProvider.onPrepared(-1);
      }
      return;
    }

    // Charset order is the given one, then the one Lib.getFileEncoding detects, then EUC-KR. An
    // unsupported name also falls back to EUC-KR.
    try {
      if (StringUtil.isNotBlank(strEncoding)) {
        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), strEncoding));
      } else {
        strEncoding = Lib.getFileEncoding(fSMI);
        if (StringUtil.isBlank(strEncoding)) {
          strEncoding = "EUC-KR";
        }
        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), strEncoding));
      }
    } catch (UnsupportedEncodingException e) {
      try {
        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), "EUC-KR"));
      } catch (FileNotFoundException | UnsupportedEncodingException e1) {
        return;
      }
    } catch (FileNotFoundException e) {
      return;
    }

    long temp = -1;
    String text = null;
    boolean smiStart = false;
    try {
      String readString = null;
      // Each line containing <SYNC saves the pending entry and starts a new one. Later lines are
      // appended to its text with no separator, and </BODY> saves the last entry and stops. Lines
      // before the first <SYNC are ignored, and without a </BODY> line the last entry is not
      // saved.
      while ((readString = br.readLine()) != null) {
        if (readString.contains("<SYNC")) { //! SMI의 시작으로 판단
          smiStart = true;
          if (temp != -1) {
            mListSingleSMI.add(new SmiData(temp, text));
          }

          // The start time is the text between the first "=" and the first ">". For "<SYNC
          // Start=1500><P Class=KRCC>Hi" this gives 1500, and the text is "Hi". A non-number here
          // throws NumberFormatException, and the method reports onPrepared(-1).
          temp = Integer.parseInt(readString.substring(readString.indexOf("=") + 1, readString.indexOf(">")));
          text = readString.substring(readString.indexOf(">") + 1, readString.length());
          // Drops a second tag such as <P Class=...>. When the line has none, indexOf returns -1
          // and the text stays whole, so <SYNC Start=0>Hi gives Hi.
          text = text.substring(text.indexOf(">") + 1, text.length());
        } else if (readString.contains("</BODY>")) { //! SMI의 끝으로 판단
          if (temp != -1) {
            mListSingleSMI.add(new SmiData(temp, text));
          }
          break;
        } else if (smiStart) {
          text += readString;
        }
      }
    } catch (NumberFormatException | IOException e) {
      if (mTimeProvider != null) {
        mTimeProvider.onPrepared(-1);
      }
      return;
    } finally {
      try {
        br.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Replaces any earlier lists with these entries as list 0, the list that lookups without an
    // index read.
    mListSMI.clear();
    mListSMI.add(mListSingleSMI);
    if (mTimeProvider != null) {
      mTimeProvider.onPrepared(0);
    }
  }

  /**
   * 자막을 별도로 설정할 경우의 초기화 처리
   */
  @Override
  public void initialize(String url, String subtitlesPath, String strEncoding) {
    // The url is only checked for null; the subtitle file is taken from subtitlesPath as given.
    // Parsing matches the path-derived overload, except that UTF-8 replaces EUC-KR as the fallback
    // charset and lines containing Name: are skipped.
    if (url == null) {
      return;
    }
    BufferedReader br = null;
    String smiPath = null;
    File fSMI = null;

    smiPath = subtitlesPath;
    fSMI = new File(smiPath);
    if (fSMI.isFile() && fSMI.canRead()) {
      mUseSmi = true;
    } else {
      mUseSmi = false;
      if (mTimeProvider != null) {
        mTimeProvider.onPrepared(-1);
      }
      return;
    }

    try {
      if (StringUtil.isNotBlank(strEncoding)) {
        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), strEncoding));
      } else {
        strEncoding = Lib.getFileEncoding(fSMI);
        if (StringUtil.isBlank(strEncoding)) {
          strEncoding = "UTF-8";
        }
        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), strEncoding));
      }
    } catch (UnsupportedEncodingException e) {
      try {
        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), "UTF-8"));
      } catch (FileNotFoundException | UnsupportedEncodingException e1) {
        return;
      }
    } catch (FileNotFoundException e) {
      return;
    }

    long temp = -1;
    String text = null;
    boolean smiStart = false;
    try {
      String readString = null;
      while ((readString = br.readLine()) != null) {
        if (readString.contains("Name:")) {
          continue;
        }
        if (readString.contains("<SYNC")) { //! SMI의 시작으로 판단
          smiStart = true;
          if (temp != -1) {
            mListSingleSMI.add(new SmiData(temp, text));
          }

          temp = Integer.parseInt(readString.substring(readString.indexOf("=") + 1, readString.indexOf(">")));
          text = readString.substring(readString.indexOf(">") + 1, readString.length());
          text = text.substring(text.indexOf(">") + 1, text.length());
        } else if (readString.contains("</BODY>")) { //! SMI의 끝으로 판단
          if (temp != -1) {
            mListSingleSMI.add(new SmiData(temp, text));
          }
          break;
        } else if (smiStart) {
          text += readString;
        }
      }
    } catch (NumberFormatException | IOException e) {
      if (mTimeProvider != null) {
        mTimeProvider.onPrepared(-1);
      }
      return;
    } finally {
      try {
        br.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    mListSMI.clear();
    mListSMI.add(mListSingleSMI);
    if (mTimeProvider != null) {
      mTimeProvider.onPrepared(0);
    }
  }

  /**
   * Builds one list per non-VTT entry and sets each entry's subtitlesID to its position in
   * mListSMI, so the IDs sent back through onPrepared index the lists directly. An unreadable file
   * still gets an empty list and an ID, and mUseSmi reflects the last non-VTT entry. A file that
   * cannot be opened ends the method at once, without onPrepared.
   */
  @Override
  public void initialize(ArrayList<SubtitlesData> ListSubtitlesData) {
    int index = 0;
    mListSMI.clear();
    ArrayList<SubtitlesData> retSubtitlesList = new ArrayList<SubtitlesData>();
    for (SubtitlesData subtitlesData : ListSubtitlesData) {
      ArrayList<SmiData> listSMI = new ArrayList<SmiData>();
      BufferedReader br = null;
      File fSMI = null;

      // VTT files go to initializeVtt and get no list, no subtitlesID and no place in the returned
      // list. This keeps every assigned ID equal to its list's position.
      if (StringUtil.equals(StringUtil.getExtension(subtitlesData.subtitlesPath).toLowerCase(), "vtt")) {
        initializeVtt(subtitlesData.subtitlesPath, subtitlesData.subtitlesCharSet);
        continue;
      }

      fSMI = new File(subtitlesData.subtitlesPath);

      if (fSMI.isFile() && fSMI.canRead()) {
        mUseSmi = true;

        try {
          // Uses the given charset or UTF-8; an unsupported name also falls back to UTF-8.
          // Lib.getFileEncoding is not used here.
          if (StringUtil.isNotBlank(subtitlesData.subtitlesCharSet)) {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), subtitlesData.subtitlesCharSet));
          } else {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), "UTF-8"));
          }
        } catch (UnsupportedEncodingException e) {
          try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSMI.toString())), "UTF-8"));
          } catch (FileNotFoundException | UnsupportedEncodingException e1) {
            return;
          }
        } catch (FileNotFoundException e) {
          return;
        }

        long temp = -1;
        String text = null;
        boolean smiStart = false;
        try {
          String readString = null;
          while ((readString = br.readLine()) != null) {
            if (readString.contains("Name:")) {
              // Takes the text between Name: and the first ; on the line as the title, so
              // Name:Korean; gives Korean.
              subtitlesData.subtitlesTitle = readString.substring(readString.indexOf("Name:") + 5, readString.indexOf(";"));
              continue;
            }
            if (readString.contains("<SYNC")) { //! SMI의 시작으로 판단
              smiStart = true;
              if (temp != -1) {
                listSMI.add(new SmiData(temp, text));
              }

              temp = Integer.parseInt(readString.substring(readString.indexOf("=") + 1, readString.indexOf(">")));
              text = readString.substring(readString.indexOf(">") + 1, readString.length());
              text = text.substring(text.indexOf(">") + 1, text.length());
            } else if (readString.contains("</BODY>")) { //! SMI의 끝으로 판단
              if (temp != -1) {
                listSMI.add(new SmiData(temp, text));
              }
              break;
            } else if (smiStart) {
              text += readString;
            }
          }
        } catch (NumberFormatException | IOException e) {
          // A bad start time or a read error keeps the entries parsed so far, and the list is
          // still added.
          e.printStackTrace();
        } finally {
          try {
            br.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      } else {
        mUseSmi = false;
      }

      mListSMI.add(listSMI);
      subtitlesData.subtitlesID = index;
      retSubtitlesList.add(subtitlesData);
      index++;
    }

    // Reports success when at least one non-VTT entry was processed, whether or not its file was
    // readable.
    if (mTimeProvider != null) {
      if (retSubtitlesList.size() > 0) {
        mTimeProvider.onPrepared(0, retSubtitlesList);
      } else {
        mTimeProvider.onPrepared(-1, retSubtitlesList);
      }
    }
  }

  /**
   * The offset is added to the lookup time in getSyncData: after setCorrection(1000), playback
   * time 2000 is looked up at 3500.
   */
  public void setCorrection(int correction) {
    mCorrection = correction;
  }

  public void addCorrection(int correction) {
    mCorrection += correction;
  }

  public void subCorrection(int correction) {
    mCorrection -= correction;
  }

  public void resetCorrection() {
    mCorrection = 0;
  }

  public boolean isUseSmi() {
    return mUseSmi;
  }

  /**
   * Selects another list and sends again the entry at the last found position in it. Any earlier
   * change request still pending is dropped. Setting mReservedSyncData blocks new time lookups
   * until MSG_CHANGE_LANG is handled.
   */
  public void refreshSubtitles(int mediaListIndex) {
    mCurrentSMIListIndex = mediaListIndex;
    handler.removeMessages(MSG_CHANGE_LANG);
    handler.sendEmptyMessage(MSG_CHANGE_LANG);

    mReservedSyncData = true;
  }

  @Override
  public void onTimedEvent(long timeUs) {
    // Posts a lookup only when none is pending, so time events that arrive faster than
    // SYNC_CORRECTION are dropped, not queued. arg1 stays 0, so the first list is searched.
    if (!mReservedSyncData) {
      handler.removeMessages(MSG_TIME); // 기존 만들어 진 송신 제거
      Message message = handler.obtainMessage(MSG_TIME);
      Bundle data = new Bundle();
      data.putLong(KEY_SYNC_TIME, timeUs);
      message.setData(data);
      handler.sendMessageDelayed(message, SYNC_CORRECTION);

      mReservedSyncData = true;
    }
  }

  @Override
  public void onTimedEvent(int index, long timeUs) {
    // The index is stored even when no lookup is posted, so a later language change uses it.
    mCurrentSMIListIndex = index;
    if (!mReservedSyncData) {
      handler.removeMessages(MSG_TIME); // 기존 만들어 진 송신 제거
      Message message = handler.obtainMessage(MSG_TIME);
      message.arg1 = index;
      Bundle data = new Bundle();
      data.putLong(KEY_SYNC_TIME, timeUs);
      message.setData(data);
      handler.sendMessageDelayed(message, SYNC_CORRECTION);

      mReservedSyncData = true;
    }
  }

  @Override
  public void onSeek(long timeUs) {
    // Runs at once and ignores mReservedSyncData, so it can overlap a pending time lookup. arg1 is
    // 0, so the first list is searched, and a position equal to mLastSmiIndex sends nothing.
    handler.removeMessages(MSG_SEEK); // 기존 만들어 진 송신 제거
    Message message = handler.obtainMessage(MSG_SEEK);
    Bundle data = new Bundle();
    data.putLong(KEY_SYNC_TIME, timeUs);
    message.setData(data);
    handler.sendMessage(message);
  }

  @Override
  public void onStop() {
    // Drops pending time and seek lookups but leaves a queued MSG_CHANGE_LANG. With the provider
    // cleared, any message handled afterwards sends nothing.
    if (handler != null) {
      handler.removeMessages(MSG_TIME);
      handler.removeMessages(MSG_SEEK);
    }
    mReservedSyncData = false;

    if (mTimeProvider != null) {
      mTimeProvider = null;
    }
  }

  /**
   * Performs every lookup when a message is handled, reaching the track through getOwner.
   */
  private static class TrackHandler extends WeakHandler<MultiSmiTrack> {
    public TrackHandler(MultiSmiTrack referent) {
      super(referent);
    }

    @Override
    public void handleMessage(Message msg) {
      MultiSmiTrack owner = getOwner();
      switch (msg.what) {
      case MSG_TIME:
        if (owner.mTimeProvider != null) {
          // msg.arg1 selects the list. The time is the one stamped when the message was posted,
          // not the time of handling.
          SmiData syncData = owner.getSyncData(msg.arg1, msg.getData().getLong(KEY_SYNC_TIME));
          if (syncData != null) {
            Lib.log(syncData.getText());
            owner.mTimeProvider.onData(syncData);
          }
        }
        // Cleared even when nothing was sent, so the next onTimedEvent can post again.
        owner.mReservedSyncData = false;

        break;
      case MSG_SEEK:
        if (owner.mTimeProvider != null) {
          SmiData syncData = owner.getSyncData(msg.arg1, msg.getData().getLong(KEY_SYNC_TIME));
          if (syncData != null) {
            owner.mTimeProvider.onData(syncData);
          }
        }

        break;
      case MSG_CHANGE_LANG:
        // Re-sends the entry at the last found position from the newly selected list. When that
        // position is outside the new list, nothing is sent.
        ArrayList<SmiData> lateList = owner.mListSMI.get(owner.mCurrentSMIListIndex);
        SmiData lateData = owner.mLastSmiIndex < lateList.size() ? lateList.get(owner.mLastSmiIndex) : null;
        if (owner.mTimeProvider != null && lateData != null) {
          Lib.log(lateData.getText());
          owner.mTimeProvider.onData(lateData);
        }
        // Also ends the block that refreshSubtitles set.
        owner.mReservedSyncData = false;
        break;
      }
    }
  }
}
