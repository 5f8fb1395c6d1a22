package t5.sdk;

final class Result {
	// the given code hides its strings behind these calls; they hand them back as they are
	static String decodeString(String text) {
		return text;
	}

	static String decode(String text) {
		return text;
	}
}
