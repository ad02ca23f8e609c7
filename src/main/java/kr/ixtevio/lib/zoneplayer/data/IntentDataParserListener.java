package kr.ixtevio.lib.zoneplayer.data;

public interface IntentDataParserListener {

	/**
	 * @param code negative: missing or unreadable data (-1001 intent, -1002 info url, -1003 field),
	 *             0: missing download field, 1: the server's own message
	 */
	void onParseMessage(int code, String message);
}
