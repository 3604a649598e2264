package kr.co.ixtevio.lib.zonedrm;

/**
 * What a loaded DRM certificate grants: its dates (ms), access ways and play counts.
 */
public class CertificateInfo {
    public long createDate;
    public int accessWay1;
    public int accessWay2;
    public int accessWay3;
    public int accessWay4;
    public long startDate;
    public long endDate;
    public long maxPlayCount;
    public long curPlayCount;
}
