package kr.co.ixtevio.zoneplayer.core;

/**
 * Thrown by the native side when a playback command comes before a source is open.
 */
public class NotPlayingException extends Exception
{
	public NotPlayingException(String message)
	{
		super(message);
	}
}
