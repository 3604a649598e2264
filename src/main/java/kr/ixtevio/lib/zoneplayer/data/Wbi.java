package kr.ixtevio.lib.zoneplayer.data;

import java.io.Serializable;

/**
 * One part (chapter) of a lecture that is played as a sequence of parts.
 */
public class Wbi implements BaseInterface, Serializable {
    public String id;
    public String url;
    public String title;
    public String extInfo;
    public String path;
    public String certCode;
}
