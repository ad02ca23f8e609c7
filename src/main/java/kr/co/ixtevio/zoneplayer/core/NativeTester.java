package kr.co.ixtevio.zoneplayer.core;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Loads the native libraries and reads the CPU facts that choose the decoder.
 */
public class NativeTester
{
	private static final String CPU_INFO = "/proc/cpuinfo";
	private static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	/** kHz from which the software decoder with OpenGL keeps up. */
	private static final long FAST_CPU_KHZ = 1500000;

	public static void loadFFmpegLibrary()
	{
		System.loadLibrary("ffmpeg");
	}

	public static void loadZoneplayerLibrary()
	{
		System.loadLibrary("zoneplayer");
	}

	/**
	 * The "Hardware" line of /proc/cpuinfo (ARM), else its "vendor_id" (x86), else Build.HARDWARE.
	 */
	public static String GetCPUVender()
	{
		String vendor = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(CPU_INFO))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String key = line.substring(0, colon).trim();
				if (key.equals("Hardware"))
					return line.substring(colon + 1).trim();
				if (key.equals("vendor_id") && vendor == null)
					vendor = line.substring(colon + 1).trim();
			}
		} catch (IOException e) {
		}
		return vendor != null ? vendor : String.valueOf(Build.HARDWARE);
	}

	/**
	 * The first core's highest clock in kHz, as the kernel gives it, or "" where it is not told.
	 */
	public static String GetCPUMaxClock()
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(CPU_MAX_FREQ))) {
			String line = reader.readLine();
			return line != null ? line.trim() : "";
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The codec type for automatic mode: 2 (software with OpenGL) on a CPU of 1.5 GHz or more,
	 * else 0 (hardware), also when the clock is not known.
	 */
	public static int GetAutoModeNumber()
	{
		try {
			if (Long.parseLong(GetCPUMaxClock()) >= FAST_CPU_KHZ)
				return 2;
		} catch (NumberFormatException e) {
		}
		return 0;
	}
}
