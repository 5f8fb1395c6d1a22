package t5.sdk;

final class T5BillOptionTypes {
	// the given code hides its strings behind this call; it hands them back as they are
	static String decodeString(String text) {
		return text;
	}
}
