/*
 * Starts Main under Robolectric and checks the state files written at start-up. It then drives the
 * renderer by hand and waits until the game's view replaces the initial content view.
 */
package com.cp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.valvizo.pvz_embed_latam.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest
{
	@Test
	public void mainStartsWritesStateFilesAndShowsTheGameAfterTheDownload() throws Exception
	{
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();

		assertEquals("-1:-1", read(main, "t5sdk.txt"));
		assertEquals("0:-1\n1:-1\n2:-1\n3:-1\n4:-1\n5:-1\n6:-1", read(main, "t5sdk2.txt"));
		assertEquals(repeat("3db5f8", 6), read(main, "pvz.txt"));
		assertEquals(repeat("3db5f8", 7), read(main, "pvz2.txt"));

		Field gameField = LoaderActivity.class.getDeclaredField("m_FrameLayout");
		gameField.setAccessible(true);
		// The game's root is the parent of LoaderActivity's private m_FrameLayout; before the
		// surface exists, something else is shown.
		View gameRoot = (View) ((View) gameField.get(main)).getParent();
		assertNotSame(gameRoot, shown(main));

		// The GL thread's part: the surface is created once the window has focus.
		controller.windowFocusChanged(true);
		Field rendererField = MainActivity.class.getDeclaredField("renderer");
		rendererField.setAccessible(true);
		((ContentDownloadRenderer) rendererField.get(null)).onSurfaceCreated(null, null);

		// Up to 100 rounds of 50 ms, about 5 s, letting background work finish and running
		// whatever it posts to the main looper.
		for (int i = 0; i < 100 && shown(main) != gameRoot; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(gameRoot, shown(main));

		main.finish();
		controller.pause().stop().destroy();
	}

	private static View shown(Main main)
	{
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String read(Main main, String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(main.getFilesDir(), name).toPath()), "UTF-8");
	}

	private static String repeat(String code, int times)
	{
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < times; i++)
		{
			all.append(code);
		}
		return all.toString();
	}
}
