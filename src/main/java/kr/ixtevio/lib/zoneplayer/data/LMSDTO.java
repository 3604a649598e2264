/*
 * Carries one learning record as a plain bean. Every field is private with a matching getter and
 * setter, nothing is checked or converted, and toString prints every field in declaration order.
 * The three counted times (duration, current and progress) are ints. Timestamps, rates and the
 * bookmark list are strings, kept in whatever format the caller gives.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * One learning record (a row of lms_data.db TB_LMS) as it is saved and sent to the lms-url.
 */
public class LMSDTO implements BaseInterface {
    /**
     * Defaults to 0 until setLmsID is called.
     */
    private int lmsID;
    private String siteId;
    private String userId;
    private String extInfo;
    /**
     * Stored as free text rather than a flag or enum, so whatever value the caller picks is kept.
     */
    private String network;
    private String playStatus;
    private String playMode;
    /**
     * Both stamps are strings. Nothing here parses or orders them, so an end earlier than the
     * start is stored as given.
     */
    private String startTimeStamp;
    private String endTimeStamp;
    private String courseId;
    private String lectureId;
    /**
     * The target url travels with each record, so records in one list may point to different urls.
     */
    private String lmsUrl;
    private String lmsTime;
    /**
     * These three ints default to 0, so a record that is never given times reports 0 for each
     * rather than null.
     */
    private int durationTime;
    private int currentTime;
    private int progressTime;
    /**
     * normalTime, rateTime and rate stay strings, unlike the int times above, and read null when
     * unset.
     */
    private String normalTime;
    private String rateTime;
    /**
     * The bookmark list is one string; any joining or splitting of entries is left to the caller.
     */
    private String bookmarkList;
    private String rate;
    private String videoQuality;
    private String subtitlesTitle;
    private String deviceInfo;
    private String deviceOs;
    private String deviceOsVersion;
    private String appVersion;

    public int getLmsID() {
        return lmsID;
    }

    /**
     * Each setter stores its value as given, null included. No setter validates or converts.
     */
    public void setLmsID(int lmsID) {
        this.lmsID = lmsID;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getPlayStatus() {
        return playStatus;
    }

    public void setPlayStatus(String playStatus) {
        this.playStatus = playStatus;
    }

    public String getPlayMode() {
        return playMode;
    }

    public void setPlayMode(String playMode) {
        this.playMode = playMode;
    }

    public String getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(String startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    public String getEndTimeStamp() {
        return endTimeStamp;
    }

    public void setEndTimeStamp(String endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getLectureId() {
        return lectureId;
    }

    public void setLectureId(String lectureId) {
        this.lectureId = lectureId;
    }

    public String getLmsUrl() {
        return lmsUrl;
    }

    public void setLmsUrl(String lmsUrl) {
        this.lmsUrl = lmsUrl;
    }

    public String getLmsTime() {
        return lmsTime;
    }

    public void setLmsTime(String lmsTime) {
        this.lmsTime = lmsTime;
    }

    public int getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    /**
     * Nothing ties currentTime to durationTime. For example, current 700 with duration 600 is
     * stored unchanged.
     */
    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public int getProgressTime() {
        return progressTime;
    }

    /**
     * progressTime is independent of currentTime; neither setter updates the other.
     */
    public void setProgressTime(int progressTime) {
        this.progressTime = progressTime;
    }

    public String getNormalTime() {
        return normalTime;
    }

    public void setNormalTime(String normalTime) {
        this.normalTime = normalTime;
    }

    public String getRateTime() {
        return rateTime;
    }

    public void setRateTime(String rateTime) {
        this.rateTime = rateTime;
    }

    public String getBookmarkList() {
        return bookmarkList;
    }

    public void setBookmarkList(String bookmarkList) {
        this.bookmarkList = bookmarkList;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }

    public String getSubtitlesTitle() {
        return subtitlesTitle;
    }

    public void setSubtitlesTitle(String subtitlesTitle) {
        this.subtitlesTitle = subtitlesTitle;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    /**
     * Device and app fields are plain strings set by the caller; nothing here reads the device
     * itself.
     */
    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public String toString() {
        // The text is built by string concatenation, so unset fields print as null, for example
        // "lmsID=3, siteId=null". Every field appears, so the text includes userId and deviceInfo
        // in full.
        return "LMSDTO{"
                + "lmsID=" + lmsID
                + ", siteId=" + siteId
                + ", userId=" + userId
                + ", extInfo=" + extInfo
                + ", network=" + network
                + ", playStatus=" + playStatus
                + ", playMode=" + playMode
                + ", startTimeStamp=" + startTimeStamp
                + ", endTimeStamp=" + endTimeStamp
                + ", courseId=" + courseId
                + ", lectureId=" + lectureId
                + ", lmsUrl=" + lmsUrl
                + ", lmsTime=" + lmsTime
                + ", durationTime=" + durationTime
                + ", currentTime=" + currentTime
                + ", progressTime=" + progressTime
                + ", normalTime=" + normalTime
                + ", rateTime=" + rateTime
                + ", bookmarkList=" + bookmarkList
                + ", rate=" + rate
                + ", videoQuality=" + videoQuality
                + ", subtitlesTitle=" + subtitlesTitle
                + ", deviceInfo=" + deviceInfo
                + ", deviceOs=" + deviceOs
                + ", deviceOsVersion=" + deviceOsVersion
                + ", appVersion=" + appVersion
                + "}";
    }
}
