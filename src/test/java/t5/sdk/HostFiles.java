/*
 * Sets the static StringHelper.localAPPLocation to the context's files folder plus a trailing
 * slash, so paths built by appending names land inside it; call this before the SDK touches files.
 */
package t5.sdk;

import android.content.Context;

/**
 * On the device the SDK's folder /data/data/<package>/files/ is the app's files folder; under Robolectric
 * the files folder lies elsewhere, so tests point the SDK at it before they drive it.
 */
public final class HostFiles
{
	private HostFiles() {}

	public static void useFilesDir(Context context)
	{
		StringHelper.localAPPLocation = context.getFilesDir().getPath() + "/";
	}
}
