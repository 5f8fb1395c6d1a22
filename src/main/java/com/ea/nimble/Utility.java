/*
 * Small static helpers: a non-empty string test, and a broadcast built from a string map.
 */
package com.ea.nimble;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class Utility
{
	public static boolean validString(String str)
	{
		// Whitespace counts as content, so " " is valid.
		return str != null && str.length() > 0;
	}

	/**
	 * Sends the action to the application's receivers, with each userInfo pair as a string extra.
	 */
	public static void sendBroadcast(String action, Map<String, String> userInfo)
	{
		ApplicationEnvironment environment = ApplicationEnvironment.getComponent();
		Context context = environment == null ? null : environment.getApplicationContext();

		// Without a registered ApplicationEnvironment, the broadcast is dropped without any
		// notice.
		if (context == null)
		{
			return;
		}

		Intent intent = new Intent(action);
		if (userInfo != null)
		{
			for (Map.Entry<String, String> entry : userInfo.entrySet())
			{
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}
		context.sendBroadcast(intent);
	}
}
