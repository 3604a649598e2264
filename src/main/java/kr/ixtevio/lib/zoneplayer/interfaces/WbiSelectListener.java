package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.Wbi;

/**
 * Hears the WBI row tapped in a WbiAdapter, with its position.
 */
public interface WbiSelectListener {
    void onSelected(int position, Wbi wbi);
}
