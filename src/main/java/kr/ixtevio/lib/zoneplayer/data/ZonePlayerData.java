/*
 * Plain holder with public fields that other code fills and reads; it has no methods, so every
 * rule about these values is kept by the code that uses them.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

/**
 * Everything a player needs to play one lecture, as read from the info-url reply or from a
 * downloaded lecture.
 */
public class ZonePlayerData implements BaseInterface {
    /**
     * The four lists start empty rather than null, so callers can add to them or loop over them
     * right after construction.
     */
    public ArrayList<Wbi> arrayListWbi = new ArrayList<>();
    public ArrayList<MrlData> arrayListMrl = new ArrayList<>();
    public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();
    public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<>();

    public String siteID;
    public String userID;
    public String courseID;
    public String lectureID;
    public String fileID;
    public String lmsURL;
    public String lmsTime;
    public String drmURL;
    public String drmTime;
    /**
     * No constructor assigns anything, so this stays false and the Strings stay null until set.
     */
    public boolean isWbi;
    public String wbiStartIndex;
    public String playCurTime;
    public String progressTime;
    public String durationTime;
    public String studyTime;
    public String prevData;
    public String nextData;
    public String playTitle;
    public String extInfo;
    public String mrl;
    public String reqVersion;
    public String useLimitMessage;
    public String bookmarkOff;
    public String rateOff;

    /**
     * These primitives stay 0, or 0.0f for the two floats, when nothing sets them.
     */
    public int subtitlesIndex;
    public float mNormalTime;
    public float mRateTime;
    public int limitUseTime;
    public int videoWidth;
    public int videoHeight;
    public int isDrmAuth;
}
