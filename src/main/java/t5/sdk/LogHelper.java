/*
 * Wraps android.util.Log with tags prefixed by the host package name once init or setContext has
 * run; before that the bare tag is used. A null message is logged as the text null, and logInfo,
 * logError and logException forward to info and error.
 */
package t5.sdk;

import android.content.Context;
import android.util.Log;

final class LogHelper {
	// the application whose SDK logs, put before each tag once known
	private static String packageName;

	static void init(Context context) {
		setContext(context);
	}

	static void setContext(Context context) {
		packageName = context.getPackageName();
	}

	static void info(String tag, String msg) {
		Log.i(tag(tag), String.valueOf(msg));
	}

	static void error(String tag, String msg, Throwable e) {
		Log.e(tag(tag), String.valueOf(msg), e);
	}

	static void logInfo(String tag, String msg) {
		info(tag, msg);
	}

	static void logError(String tag, String msg, Throwable e) {
		error(tag, msg, e);
	}

	static void logException(String tag, String msg, Throwable e) {
		error(tag, msg, e);
	}

	private static String tag(String tag) {
		return packageName == null ? String.valueOf(tag) : packageName + ":" + tag;
	}
}
