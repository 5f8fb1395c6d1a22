/*
 * Shared Robolectric fixture for the game tests: each test gets a started BillingServer and a
 * set-up Main activity. The helpers wait by pumping the main looper while the SDK's threads run.
 * Reflection helpers reach MainActivity's private methods and the SDK's package-private classes
 * and fields by name.
 */
package com.cp.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valvizo.pvz_embed_latam.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BillingServer;
import standin.ShadowMainActivity;
import t5.sdk.HostFiles;

/** Starts Main with the billing stand-in for the tests of the game's SDK calls, and waits as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<Main> controller;
	protected Main main;

	protected interface Check {
		boolean done();
	}

	@Before
	public void startGame() {
		BillingServer.start();
		BillingServer.reset();
		ShadowMainActivity.clear();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		HostFiles.useFilesDir(main);
		// a device's package manager gives the app's icon by package name; Robolectric's only once it is registered
		PackageManager packages = main.getPackageManager();
		shadowOf(packages).setApplicationIcon(main.getPackageName(), packages.getApplicationIcon(main.getApplicationInfo()));
	}

	@After
	public void finishGame() {
		main.finish();
		controller.pause().stop().destroy();
		BillingServer.start(); // a test may have stopped it
	}

	protected void buy(int itemID) {
		// Every test purchase uses the same fixed arguments; only the item id changes.
		main.buyItem(1, itemID, "app", "Item", "USD", "en_US", "default", 0);
	}

	/** Runs the main looper, its clock advancing with real time, until the check holds; at most ~10 s. */
	protected static void waitFor(Check check) throws InterruptedException {
		// 1000 rounds of 10 ms each. The real sleep lets the SDK's network threads progress, and
		// idleFor moves the looper clock 10 ms so that delayed messages, such as polling timers,
		// fall due.
		for (int i = 0; i < 1000 && !check.done(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// The check runs once more so that a timeout fails the test instead of returning quietly.
		assertTrue(check.done());
	}

	/** The game's first native call that starts with the prefix, once it came. */
	protected static String waitForCall(final String prefix) throws InterruptedException {
		final String[] found = new String[1];
		waitFor(new Check() {
			public boolean done() {
				// Calls are scanned in recorded order, so an earlier matching call wins over a
				// newer one.
				for (String call : ShadowMainActivity.calls()) {
					if (call.startsWith(prefix)) {
						found[0] = call;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** The latest dialog, once it shows with that title. */
	protected static AlertDialog dialogTitled(final String title) throws InterruptedException {
		waitFor(new Check() {
			public boolean done() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a missing title into "null", so a dialog without a title
				// never matches.
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
		// Read again after the wait; this is the dialog the check accepted unless another one
		// opened in the meantime.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A dialog button's click reaches its listener through the main looper. */
	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// idle runs only the messages already due; it does not move the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many requests of the stand-in start with the prefix. */
	protected static int count(String prefix) {
		int n = 0;
		for (String path : BillingServer.requests()) {
			if (path.startsWith(prefix)) n++;
		}
		return n;
	}

	protected String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(main.getFilesDir(), name).toPath()), "UTF-8");
	}

	// MainActivity's game-side methods are private and the SDK's classes package-private: tests reach them by name
	protected static Object sdk(String className, String method, Object... args) throws Exception {
		// The target is null, so only static methods work through this helper.
		return call(Class.forName("t5.sdk." + className), null, method, args);
	}

	protected static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			// Only the name and parameter count are matched, and only among methods declared on
			// that exact class, so inherited methods are not found. With two overloads of the same
			// count, whichever one getDeclaredMethods lists first is used.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				// Exceptions thrown by the method arrive wrapped in InvocationTargetException.
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	protected static Object field(Object target, String className, String name) throws Exception {
		// Pass null as the target for a static field.
		Field f = Class.forName("t5.sdk." + className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
