/*
 * Both methods return the text they are given, unchanged.
 */
package t5.sdk;

final class JavaScriptInterface {
	// the SDK's texts pass through these calls, which hand them back as they are
	static String xorString(String text) {
		return text;
	}

	static String decode(String text) {
		return text;
	}
}
