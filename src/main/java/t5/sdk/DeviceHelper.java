/*
 * Static helpers that report and change the device's network bearer, read the platform version and
 * fetch an account name. bearerSwitch drives the other network helpers: it turns WiFi off to move
 * onto the mobile network, or on to move onto WiFi. It then polls whatIsMyConnection until the
 * active connection matches or its time budget runs out. The methods share no state; the only
 * outside value read is the default time budget.
 */
package t5.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

final class DeviceHelper {
	
	protected static boolean bearerSwitch(Context context, String bearer,
			long processingTime) {
		boolean result = false;
		try {
			long bearerSwitch_timeNow = System.currentTimeMillis();
			long bearerSwitch_timeNext = System.currentTimeMillis();
			// A processingTime of zero means the deployment-wide default budget in milliseconds is
			// used instead.
			if (processingTime == 0) {
				processingTime = Deployment.bearerSwitchProcessingTime;
			}
			LogHelper.info(QueuedPurchaseRequestUpdate.decode(""),
					JavaScriptInterface.decode("") + bearerSwitch_timeNext
							+ QueuedPurchaseRequestUpdate.decode("")
							+ bearerSwitch_timeNow
							+ JavaScriptInterface.decode("") + processingTime);

			// When the requested bearer is already active, the method returns true without
			// touching the WiFi state.
			if (bearer.equalsIgnoreCase(whatIsMyConnection(context))) {
				result = true;
			} else if (bearer.equalsIgnoreCase(AppConstants.GSM)) {
				// A false result here ends the wait loop at once, so the final check alone decides
				// the outcome.
				result = enableWifi(context, false);
				String myConnection = whatIsMyConnection(context);
				// wait until the mobile connection is up or the processing time runs out
				while ((bearerSwitch_timeNext - bearerSwitch_timeNow <= processingTime)
						&& result
						&& (myConnection == null || !myConnection
								.equalsIgnoreCase(AppConstants.GSM))) {
					// The loop polls without pausing. With a budget of 3000, it re-reads the
					// connection until 3000 ms have passed or the mobile bearer appears.
					myConnection = whatIsMyConnection(context);
					bearerSwitch_timeNext = System.currentTimeMillis();
				}
				// After the loop there is a 500 ms pause and a fresh check. The result reflects
				// that check, not the reason the loop ended.
				Thread.sleep(500);
				result = (whatIsMyConnection(context) != null && whatIsMyConnection(
						context).equalsIgnoreCase(AppConstants.GSM));
			} else {
				// Any bearer other than AppConstants.GSM, matched ignoring case, is treated as a
				// request for WiFi.
				result = enableWifi(context, true);
				String myConnection = whatIsMyConnection(context);
				// wait until the WiFi connection is up or the processing time runs out
				while ((bearerSwitch_timeNext - bearerSwitch_timeNow <= processingTime)
						&& result
						&& (myConnection == null || !myConnection
								.equalsIgnoreCase(AppConstants.WIFI))) {
					myConnection = whatIsMyConnection(context);
					bearerSwitch_timeNext = System.currentTimeMillis();
				}
				Thread.sleep(500);
				result = (whatIsMyConnection(context) != null && whatIsMyConnection(
						context).equalsIgnoreCase(AppConstants.WIFI));
			}
		} catch (Exception e) {
			LogHelper.error(QueuedPurchaseRequestUpdate.decode(""),
					JavaScriptInterface.decode(""), e);
		}
		return result;
	}

	/**
	 * Returns one of two labels only when the active network is connected and is WiFi or mobile.
	 * It returns null when there is no active network, for any other type, or after an exception.
	 */
	protected static String whatIsMyConnection(Context context) {
		String bearerType = JavaScriptInterface.decode("");
		String bearerType_WiFi = QueuedPurchaseRequestUpdate.decode("");
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(JavaScriptInterface.decode(""));
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork == null) {
				return null;
			}
			int activeNetworkType = activeNetwork.getType();
			if ((activeNetworkType == ConnectivityManager.TYPE_WIFI)
					&& activeNetwork.isConnected()) {
				return bearerType_WiFi;
			} else if (activeNetworkType == ConnectivityManager.TYPE_MOBILE
					&& activeNetwork.isConnected()) {
				return bearerType;
			}
		} catch (Exception e) {
			LogHelper.error(QueuedPurchaseRequestUpdate.decode(""),
					JavaScriptInterface.decode(""), e);
		}
		return null;
	}

	/**
	 * Sets the WiFi state to {@code enable}.
	 * 
	 * @return false if the state could not be changed
	 */
	private static boolean enableWifi(Context context, boolean enable) {
		// If no WifiManager is available, success falls back to the requested state. Enabling then
		// reports true and disabling reports false.
		boolean success = enable;
		try {
			WifiManager wf = (WifiManager) context
					.getSystemService(QueuedPurchaseRequestUpdate.decode(""));
			if (wf != null) {
				success = wf.setWifiEnabled(enable);
			}
		} catch (Exception e) {
			LogHelper.error(JavaScriptInterface.decode(""),
					QueuedPurchaseRequestUpdate.decode(""), e);
			success = false;
		}
		return success;
	}

	/**
	 * The first three matching release prefixes map to 1, 2 and 3. Any other release uses SDK_INT,
	 * and an exception leaves 0.
	 */
	protected static int getSDKInt() {
		int sdkInt = 0;
		try {
			if (Build.VERSION.RELEASE.startsWith(QueuedPurchaseRequestUpdate.decode(""))) {
				sdkInt = 1;
			} else if (Build.VERSION.RELEASE.startsWith(JavaScriptInterface.decode(""))) {
				sdkInt = 2;
			} else if (Build.VERSION.RELEASE.startsWith(QueuedPurchaseRequestUpdate.decode(""))) {
				sdkInt = 3;
			} else {
				sdkInt = Build.VERSION.SDK_INT;
			}
		} catch (Exception e) {
		}
		return sdkInt;
	}

	/**
	 * Only the first account of the type is used, with its name trimmed. It returns null when
	 * there are no accounts or an exception occurs.
	 */
	protected static String getAccount(Context context) {
		String account = null;
		try {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType(JavaScriptInterface.decode(""));
			if (accounts == null || accounts.length <= 0) {
				return null;
			}
			account = accounts[0].name.trim();
		} catch (Exception e) {
		}
		return account;
	}

}
