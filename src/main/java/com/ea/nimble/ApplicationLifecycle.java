/*
 * Static hooks that the host activity forwards its lifecycle calls to; only create, start, stop
 * and destroy do anything, and the rest are empty. The s_suspended flag pairs each suspend with
 * exactly one resume, so repeated stops or starts never reach Base twice.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity's lifecycle hooks. The first creation sets the components up, a stop suspends them,
 * the next start resumes them, and the destruction of the finishing activity tears them down.
 */

public class ApplicationLifecycle
{
	/**
	 * Reset on setup and on teardown, so a fresh registry never starts out marked as suspended.
	 */
	private static boolean s_suspended = false;

	public static void onActivityCreate(Bundle savedInstanceState, Activity activity)
	{
		// Only the first creation sets up; a later activity, or a recreated one, finds the
		// registry present and skips this.
		if (!ApplicationEnvironment.isMainApplicationRunning())
		{
			s_suspended = false;
			Base.setup(activity.getApplicationContext());
		}
	}

	public static void onActivityStart(Activity activity)
	{
		if (s_suspended && ApplicationEnvironment.isMainApplicationRunning())
		{
			s_suspended = false;
			Base.resume();
		}
	}

	public static void onActivityRestart(Activity activity)
	{
	}

	public static void onActivityStop(Activity activity)
	{
		if (!s_suspended && ApplicationEnvironment.isMainApplicationRunning())
		{
			s_suspended = true;
			Base.suspend();
		}
	}

	public static void onActivityDestroy(Activity activity)
	{
		// A destroy caused by a configuration change leaves isFinishing false, so the components
		// survive a rotation.
		if (activity.isFinishing() && ApplicationEnvironment.isMainApplicationRunning())
		{
			Base.teardown();
			s_suspended = false;
		}
	}

	public static void onActivitySaveInstanceState(Bundle outState, Activity activity)
	{
	}

	public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity)
	{
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity)
	{
	}

	public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity)
	{
	}

	public static void onActivityRetainNonConfigurationInstance()
	{
	}

	/**
	 * Nimble keeps no screen of its own, so the activity handles back itself.
	 */
	public static boolean onBackPressed()
	{
		return true;
	}
}
