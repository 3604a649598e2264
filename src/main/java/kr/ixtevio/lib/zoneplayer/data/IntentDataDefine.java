package kr.ixtevio.lib.zoneplayer.data;

/**
 * Marker for the classes that read or build the player's link data.
 */
public interface IntentDataDefine {
}
