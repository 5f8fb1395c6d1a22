/*
 * Static holder for the package and application names the SDK records, plus string checks that
 * accept null; both names stay null until their setters run.
 */
package t5.sdk;

final class StringHelper {
	// the SDK's folder; "<package>/files/" is appended once the package is known
	static String localAPPLocation = "/data/data/";
	private static String currPackageName;
	private static String applicationName;

	static void setCurrPackageName(String name) {
		currPackageName = name;
	}

	static String getCurrPackageName() {
		return currPackageName;
	}

	static void setApplicationName(String name) {
		applicationName = name;
	}

	static String getApplicationName() {
		return applicationName;
	}

	/**
	 * Whitespace counts as blank: "  " is blank but not empty.
	 */
	static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	static boolean isNullOrEmpty(String text) {
		return isEmpty(text);
	}
}
