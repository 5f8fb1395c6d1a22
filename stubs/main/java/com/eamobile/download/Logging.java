/*
 * Stand-in for the content download library's logger (the library can't be had here).
 */
package com.eamobile.download;

import android.util.Log;

public class Logging
{
	private static final String TAG = "Download";

	public static void DEBUG_OUT(String message)
	{
		Log.d(TAG, String.valueOf(message));
	}
}
