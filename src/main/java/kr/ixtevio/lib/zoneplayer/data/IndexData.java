package kr.ixtevio.lib.zoneplayer.data;

/**
 * A chapter mark of a lecture: its start time and title.
 */
public class IndexData implements BaseInterface {
    public String startTime;
    public String title;
}
