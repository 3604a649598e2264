/*
 * Holds one downloaded course as plain public fields with no behaviour. The remaining time is kept
 * both as text and as an int.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * A downloaded course as the download box lists it.
 */
public class CourseInfoData implements BaseInterface {
    public String courseID;
    public String courseName;
    public String courseImagePath;
    public String teacherName;
    public String courseURL;
    public String siteID;
    public String userID;
    public String endTime;
    public String remainTime;
    public int courseSeq;
    public int courseImageResID;
    public int intRemainTime;
    public boolean isCert;
    public boolean noLecture;
}
