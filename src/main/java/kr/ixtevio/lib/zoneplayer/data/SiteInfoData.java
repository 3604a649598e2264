package kr.ixtevio.lib.zoneplayer.data;

/**
 * A site with downloaded courses as the download box lists it.
 */
public class SiteInfoData implements BaseInterface {
    public String siteID;
    public String siteName;
    public String siteInfo;
    public String siteImagePath;
    public int siteSeq;
}
