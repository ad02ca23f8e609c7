package kr.co.ixtevio.zoneplayer.core;

/**
 * What Zoneplayer reports, always on the UI thread.
 */
public interface ZoneplayerListener
{
	/**
	 * @param error null when the source opened
	 * @param streams the source's streams, null on error
	 */
	void onFFDataSourceLoaded(ZoneplayerError error, ZoneplayerStreamInfo[] streams);

	/** Times in whole seconds. */
	void onFFUpdateTime(int currentTimeS, int videoDurationS, boolean isFinished);

	/** @param result null on success */
	void onFFResume(NotPlayingException result);

	/** @param result null on success */
	void onFFPause(NotPlayingException result);

	/** @param result null on success */
	void onFFSeek(NotPlayingException result);

	void onFFStop();

	/**
	 * Network state from the native side: command 0 with param 1800 is a lost connection (the
	 * player re-seeks until it plays again), 2800 the connection back.
	 */
	void onFFNetworkEvents(long command, long param1, long param2);
}
