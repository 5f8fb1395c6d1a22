/*
 * One static text helper, decodeString, that the SDK's texts pass through.
 */
package t5.sdk;

final class T5BillOptionTypes {
	// the SDK's texts pass through this call, which hands them back as they are
	static String decodeString(String text) {
		return text;
	}
}
