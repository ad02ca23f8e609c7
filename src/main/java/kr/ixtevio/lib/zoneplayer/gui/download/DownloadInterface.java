package kr.ixtevio.lib.zoneplayer.gui.download;

/**
 * Marker type of the classes that take part in downloads.
 */
public interface DownloadInterface {
}
