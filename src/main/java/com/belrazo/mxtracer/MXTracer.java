package com.belrazo.mxtracer;

import android.util.Log;

/**
 * Writes the library's logs through android.util.Log under the caller's tag.
 */
public class MXTracer
{
	public static void outputServerLog(String tag, String text)
	{
		Log.i(tag, text);
	}

	/**
	 * level is not read; every native log goes out at info.
	 */
	public static void outputNativeLog(String tag, MXLogLevel level, String text)
	{
		Log.i(tag, text);
	}
}
