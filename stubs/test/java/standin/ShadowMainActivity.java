/*
 * Stand-in for the game's native library (a host: the engine's game code implements MainActivity's
 * native methods). Robolectric instruments com.cp.app (robolectric.properties) and this shadow takes
 * the native calls: it records each one and prints it. Test-side code.
 */
package standin;

import com.cp.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
	private static final List<String> calls = new ArrayList<String>();

	@Implementation
	public void nativeTierInfoResponse(int responseCode, String pricePointJSON)
	{
		record("nativeTierInfoResponse " + responseCode + " " + pricePointJSON);
	}

	@Implementation
	public void nativePurchaseResponse(int responseCode)
	{
		record("nativePurchaseResponse " + responseCode);
	}

	@Implementation
	public void nativeAuthenticateResponse(int purchaseId, int responseCode)
	{
		record("nativeAuthenticateResponse " + purchaseId + " " + responseCode);
	}

	public static synchronized List<String> calls()
	{
		return new ArrayList<String>(calls);
	}

	public static synchronized void clear()
	{
		calls.clear();
	}

	private static synchronized void record(String call)
	{
		calls.add(call);
		System.out.println("game: " + call);
	}
}
