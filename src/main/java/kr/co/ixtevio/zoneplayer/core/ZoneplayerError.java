package kr.co.ixtevio.zoneplayer.core;

/**
 * A failed setDataSource: the native side's negative error code.
 */
public class ZoneplayerError
{
	private final int errorCode;

	public ZoneplayerError(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
