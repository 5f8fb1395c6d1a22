/*
 * Starts the game's activity through Robolectric and keeps every started controller in a static
 * list, so a teardown can finish them all even when a test fails midway. waitFor polls a condition
 * from a worker thread while running the main looper's work.
 */
package com.ea.nimble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvizo.pvz_embed_latam.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts and finishes the game's activity, whose lifecycle drives the nimble components. */
final class AppHost
{
	private static final List<ActivityController<Main>> s_started = new ArrayList<ActivityController<Main>>();

	static ActivityController<Main> start()
	{
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		s_started.add(controller);
		return controller;
	}

	static void finish(ActivityController<Main> controller)
	{
		s_started.remove(controller);
		controller.get().finish();
		// The activity is marked finishing before the lifecycle is driven to destroy, so the
		// components see a real finish rather than a plain stop.
		controller.pause().stop().destroy();
	}

	static void finishAll()
	{
		// finish removes the controller from the list, so this loop always ends.
		while (!s_started.isEmpty())
		{
			finish(s_started.get(0));
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Makes at most 200 tries 50 ms apart, about 10 s in all. Each try idles the main looper
		// so callbacks posted there can run; if the condition is still false, the final assert
		// fails.
		for (int i = 0; i < 200 && !condition.call(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
