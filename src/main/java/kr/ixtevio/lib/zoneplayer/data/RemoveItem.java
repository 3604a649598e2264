package kr.ixtevio.lib.zoneplayer.data;

/**
 * Names one downloaded lecture to look up or remove.
 */
public class RemoveItem implements BaseInterface {
    public String siteID;
    public String courseID;
    public String lectureID;
    public String extInfo;
}
