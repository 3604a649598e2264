package kr.ixtevio.lib.zoneplayer.data;

/**
 * One playable media address and its quality title.
 */
public class MrlData implements BaseInterface {
    public String url;
    public String title;
}
