/*
 * Holds the application icon in a static field that the dialogs read; it is null until setIcon
 * runs, which useAppIcon reports.
 */
package t5.sdk;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

final class IconManager {
	private static Drawable icon;

	// the application's icon, shown on the SDK's dialogs
	static void setIcon(Resources resources, Drawable drawable) {
		icon = drawable;
	}

	static Drawable getIcon() {
		return icon;
	}

	static boolean useAppIcon() {
		return icon != null;
	}

	// the SDK's texts pass through this call, which hands them back as they are
	static String decodeString(String text) {
		return text;
	}
}
