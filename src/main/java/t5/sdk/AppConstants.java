/*
 * Package-wide constants: two bearer names, a shared-preferences name and a user agent key.
 */
package t5.sdk;

final class AppConstants {
	// bearers, as DeviceHelper compares them
	static final String GSM = "GSM";
	static final String WIFI = "WIFI";
	static final String SHARED_PREFERENCES_KEY = "t5.sdk";
	static final String USER_AGENT_KEY = "userAgent";
}
