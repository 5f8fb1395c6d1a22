/*
 * Adapts the platform Base64: decoding uses the default flags, and encoding produces one line with
 * no line breaks.
 */
package t5.sdk;

final class Base64 {
	static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}

	static String encodeBytes(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
