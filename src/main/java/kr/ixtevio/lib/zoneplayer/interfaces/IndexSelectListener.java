package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.IndexData;

/**
 * Hears the index row tapped in an IndexAdapter, with its position.
 */
public interface IndexSelectListener {
    void onSelectIndex(int position, IndexData data);
}
