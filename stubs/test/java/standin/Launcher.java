/*
 * The start of the program on this machine. Robolectric is the Android host; this launcher does the
 * host's part and no more: it starts the billing stand-in, launches the activity Main, plays the GL
 * thread's part (Robolectric never creates a GL surface, so it calls the renderer's onSurfaceCreated
 * once, as the GL thread does), gives the window focus, lets the download stand-in report and prints
 * what the activity shows. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cp.app.MainActivity;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.valvizo.pvz_embed_latam.Main;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		BillingServer.start();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		System.out.println("Main shows: " + describe(main, shownView(main)));

		// After focus is given, the renderer's onSurfaceCreated is called once with null for both
		// the GL10 and the EGLConfig, whereas a real GLSurfaceView's GL thread passes its GL10 and
		// the chosen EGLConfig.
		controller.windowFocusChanged(true);
		((GLSurfaceView.Renderer) field(MainActivity.class, "renderer").get(null)).onSurfaceCreated(null, null);

		View gameView = ((View) field(LoaderActivity.class, "m_FrameLayout").get(main));
		for (int i = 0; i < 100 && shownView(main) != gameView.getParent(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Main shows: " + describe(main, shownView(main)));
		BillingServer.stop();
	}

	private static View shownView(Main main)
	{
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String describe(Main main, View view) throws Exception
	{
		View gameView = (View) field(LoaderActivity.class, "m_FrameLayout").get(main);
		if (view == gameView.getParent())
		{
			return "the game's view (the engine's layout holding m_FrameLayout)";
		}
		return view == null ? "nothing" : view.getClass().getSimpleName() + " (the content download view)";
	}

	private static Field field(Class<?> owner, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
