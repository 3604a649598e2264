package kr.ixtevio.lib.zoneplayer.gui.download;

/**
 * Marker for the classes that take part in downloads.
 */
public interface DownloadInterface {
}
