package kr.ixtevio.lib.zoneplayer.data;

/**
 * Common marker type of the library's screens and services.
 */
public interface BaseInterface {
}
