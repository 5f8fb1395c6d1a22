/*
 * Holds the request fields that T5Buyer sets and PurchaseRequestAsyncTask reads on its background
 * thread, so they must be set before startPurchaseRequest. That call loads the settings, resets
 * the bill option index and the earlier authentication, then starts the task.
 */
package t5.sdk;

import android.content.Context;

/**
 * The purchase request that the game (or a retry) starts: the request's fields, set by T5Buyer.
 */
final class PurchaseRequest {
	static boolean callByGame = false; // false when the SDK itself asks again (retry)
	static String locale = null;
	static int pricePointID;
	static int productID;
	static String currency;
	static String description;
	static String userData;
	static String accessKey;
	static int deploymentID;
	static String campaign;
	static int dialogType;
	static String applicationID;

	static void startPurchaseRequest(Context context) {
		// loads the settings and the dialogue texts in the request's locale
		ActivityDelegate.initialize(context);

		// a new request starts from its first bill option, with no answer of an earlier authentication
		Billing.currentBillOption = 0;
		AuthenticatePurchaseJSON.resetAuthenticatePurchaseJson();
		AuthenticatePurchase.resultID = 0;

		new PurchaseRequestAsyncTask(context).execute();
	}
}
