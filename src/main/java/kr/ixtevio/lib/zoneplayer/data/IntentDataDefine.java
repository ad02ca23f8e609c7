package kr.ixtevio.lib.zoneplayer.data;

/**
 * Marker type of the classes that read the player's intent data.
 */
public interface IntentDataDefine {
}
