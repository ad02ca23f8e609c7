package kr.co.ixtevio.zoneplayer.core;

/**
 * One stream of an opened source, as the native side reports it.
 */
public class ZoneplayerStreamInfo
{
	public static final int MEDIA_TYPE_VIDEO = 0;
	public static final int MEDIA_TYPE_AUDIO = 1;

	public final int streamNumber;
	public final int mediaType;

	public ZoneplayerStreamInfo(int streamNumber, int mediaType)
	{
		this.streamNumber = streamNumber;
		this.mediaType = mediaType;
	}
}
