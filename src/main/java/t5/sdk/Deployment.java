/*
 * Reads the SDK's settings once from an asset properties file into static fields that the rest of
 * the SDK reads directly, so loadDeployment must run before anything builds a request from them.
 * DeploymentSDK extends this class without adding fields, and static fields belong to Deployment,
 * so both names read the same values. The working polling values start as copies of the configured
 * ones.
 */
package t5.sdk;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/** The SDK's settings, read from assets/deployment.properties. */
class Deployment {
	protected static boolean loaded = false;
	protected static String serverURI, UBAppID, SAK, SDKVersion, developerID, campaign;
	protected static String purchaseRequestWS, authenticatePurchaseWS, tierInfoRequestWS, purchaseRequestUpdateWS, billOptionsAvailableWS;
	protected static String UIDialogueText;
	protected static int channelID;
	// in ms; processingTime and processingTimeIntervals are the working values of the current polling
	protected static long processingTime, processingTimeIntervals, originalProcessingTime, originalProcessingTimeInterval, bearerSwitchProcessingTime;

	static void loadDeployment(Context context) {
		try {
			Properties settings = new Properties();
			InputStream in = context.getAssets().open("deployment.properties");
			try {
				settings.load(in);
			} finally {
				in.close();
			}
			serverURI = settings.getProperty("serverURI");
			UBAppID = settings.getProperty("UBAppID");
			SAK = settings.getProperty("SAK");
			SDKVersion = settings.getProperty("SDKVersion");
			developerID = settings.getProperty("developerID");
			// number() turns a missing key into 0 but throws on text that isn't a whole number.
			// The catch then skips the remaining keys, so fields read before it keep their new
			// values and loaded isn't set.
			channelID = (int) number(settings, "channelID");
			campaign = settings.getProperty("campaign");
			purchaseRequestWS = settings.getProperty("purchaseRequestWS");
			authenticatePurchaseWS = settings.getProperty("authenticatePurchaseWS");
			tierInfoRequestWS = settings.getProperty("tierInfoRequestWS");
			purchaseRequestUpdateWS = settings.getProperty("purchaseRequestUpdateWS");
			billOptionsAvailableWS = settings.getProperty("billOptionsAvailableWS");
			originalProcessingTime = number(settings, "processingTime");
			originalProcessingTimeInterval = number(settings, "processingTimeInterval");
			bearerSwitchProcessingTime = number(settings, "bearerSwitchProcessingTime");
			UIDialogueText = settings.getProperty("UIDialogueText");
			// Each load resets the working polling values to the configured ones, so changes made
			// during an earlier poll don't carry over.
			processingTime = originalProcessingTime;
			processingTimeIntervals = originalProcessingTimeInterval;
			loaded = true;
		} catch (Exception e) {
			LogHelper.error(Deployment.class.getSimpleName(), "deployment.properties", e);
		}
	}

	private static long number(Properties settings, String key) {
		return Long.parseLong(settings.getProperty(key, "0").trim());
	}
}
