package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Marker for the SQLite helpers of the learning records.
 */
public interface DBInterface {
}
