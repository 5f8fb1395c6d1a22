/*
 * Does the SDK's HTTP GET calls and reports the device's network. callURL returns only the body of
 * a 200 answer and turns every failure into null after logging it, so callers test for null
 * instead of catching. The user agent stored in the SDK's shared preferences is sent when present,
 * and the connection is disconnected in finally, also after the body has been read.
 */
package t5.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

final class HTTPHelper {
	private static final String TAG = "HTTPHelper";
	private static final int TIMEOUT = 30000; // ms

	// GET: the answer's body, or null when there is no answer or it isn't 200
	static String callURL(Context context, String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT);
			// Connect and read each wait up to 30 s, so a silent server can hold the caller for
			// about a minute.
			connection.setReadTimeout(TIMEOUT);
			// the user agent that ActivityDelegate keeps in the SDK's preferences
			String userAgent = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).getString(AppConstants.USER_AGENT_KEY, null);
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogHelper.info(TAG, url + " " + connection.getResponseCode());
				return null;
			}
			return FileManagerT5.read(connection.getInputStream());
		} catch (Exception e) {
			LogHelper.error(TAG, url, e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	static String getUserAgent(Context context) {
		return System.getProperty("http.agent");
	}

	// the type of the active network (e.g. WIFI, MOBILE), or null when there is none
	static String getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info == null ? null : info.getTypeName();
	}
}
