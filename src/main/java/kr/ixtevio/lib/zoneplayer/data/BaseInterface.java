package kr.ixtevio.lib.zoneplayer.data;

/**
 * Marker for the library's data and helper classes.
 */
public interface BaseInterface {
}
