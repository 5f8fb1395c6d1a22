/*
 * The game's entry points into the billing SDK. purchaseRequest copies its arguments into static
 * fields of Purchase and PurchaseRequest and starts the flow, so each call overwrites the previous
 * call's settings. The other calls pass the SDK a Handler on the main looper, made by
 * resultHandler, that turns the SDK's result message into the matching ResponseCallback call.
 * tierInfoRequest does its own network work on a new thread and reports through the same kind of
 * handler.
 */
package t5.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The SDK's entries, called by the game. */
public final class T5Buyer {
	private T5Buyer() {
	}

	public static void purchaseRequest(Context context, ResponseCallback callback, int pricePointID, int productID, String currency, String description, String userData, String accessKey, int deploymentID, String campaign, String locale, int dialogType, String applicationID) {
		// Here the callback is kept statically in Purchase rather than wrapped in a handler; every
		// field is set before startPurchaseRequest runs.
		Purchase.callback = callback;
		Purchase.method = "PurchaseRequest";
		Purchase.showResult = true;
		PurchaseRequest.callByGame = true;
		PurchaseRequest.pricePointID = pricePointID;
		PurchaseRequest.productID = productID;
		PurchaseRequest.currency = currency;
		PurchaseRequest.description = description;
		PurchaseRequest.userData = userData;
		PurchaseRequest.accessKey = accessKey;
		PurchaseRequest.deploymentID = deploymentID;
		PurchaseRequest.campaign = campaign;
		PurchaseRequest.locale = locale;
		PurchaseRequest.dialogType = dialogType;
		PurchaseRequest.applicationID = applicationID;
		PurchaseRequest.startPurchaseRequest(context);
	}

	public static void authenticatePurchase(Context context, ResponseCallback callback, int purchaseId, boolean callByGame) {
		AuthenticatePurchase.initiateAuthenticatePurchase(context, purchaseId, callByGame, resultHandler(callback, "AuthenticatePurchase"));
	}

	/**
	 * Asks the TierInfoRequest web service for the price points on a thread; the answer's text and its code
	 * reach onTierInfoRequestResult, or uBHandler when the caller gives one.
	 */
	public static void tierInfoRequest(final Context context, ResponseCallback callback, final String currency, final String userData, final int deploymentID, Handler uBHandler, final String campaign, final boolean allPricePoints) {
		// Runs on the calling thread, before the worker thread starts.
		ActivityDelegate.loadSDKResources(context);
		// A caller's handler replaces the callback entirely; in that case callback is never used.
		final Handler handler = uBHandler != null ? uBHandler : resultHandler(callback, "TierInfoRequest");
		new Thread() {
			public void run() {
				// A null or empty campaign falls back to DeploymentSDK.campaign. If that is null
				// too, the campaign part is left out, as is userData when it is null.
				String campaignSent = campaign != null && campaign.length() > 0 ? campaign : DeploymentSDK.campaign;
				String query = decodeText("") + DeploymentSDK.SAK + decodeText("") + currency + (userData != null ? decodeText("") + userData : "") + decodeText("") + deploymentID + (campaignSent != null ? decodeText("") + campaignSent : "") + decodeText("") + allPricePoints;
				String url = DeploymentSDK.serverURI + DeploymentSDK.tierInfoRequestWS + decodeText("") + DeploymentSDK.UBAppID + decodeText("") + Protector.rsaEncrypt(query);
				String answer = HTTPHelper.callURL(context, url);
				int resultCode;
				if (answer == null) {
					resultCode = TierInfoRequestResultCodes.CONNECTION_ERROR;
				} else {
					try {
						// Integer.decode accepts a sign and hex: ResultID "1" gives SUCCESSFUL and
						// "-3" gives SERVER_GENERIC_ERROR. Anything it cannot parse, null
						// included, falls to the catch below as SERVER_GENERIC_ERROR.
						resultCode = Integer.decode(FileManagerT5.getAttributeValue(answer, "ResultID")) < 0 ? TierInfoRequestResultCodes.SERVER_GENERIC_ERROR : TierInfoRequestResultCodes.SUCCESSFUL;
					} catch (Exception e) {
						resultCode = TierInfoRequestResultCodes.SERVER_GENERIC_ERROR;
					}
				}
				// The answer text is passed on even when the code is an error; resultHandler reads
				// the code from arg1 and the text from obj.
				Purchase.returnResultSDK(context, resultCode, 0, false, answer, handler, "TierInfoRequest");
			}
		}.start();
	}

	public static void billOptionsAvailable(Context context, ResponseCallback callback, String accessKey, String userData, int dialogType, String userReferenceID, String campaign) {
		BillOptionsAvailable.initiateBillOptionsAvailable(context, accessKey, userData, dialogType, userReferenceID, campaign, resultHandler(callback, "BillOptionsAvailable"));
	}

	// a handler on the main looper that hands the result of one SDK call (Purchase.returnResultSDK) to the callback
	private static Handler resultHandler(final ResponseCallback callback, final String method) {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// The method name fixed by the caller decides the branch. An authenticate result
				// always arrives here with isRefund false and no billSourceId.
				if (method.equals("AuthenticatePurchase")) {
					callback.onAuthenticatePurchaseResult(msg.arg2, msg.arg1, false, null);
				} else if (method.equals("TierInfoRequest")) {
					callback.onTierInfoRequestResult(msg.arg1, (String) msg.obj);
				} else {
					// Any other name lands here, and availability is read from the static
					// Purchase.billOptionsAvailable when the message is delivered, not from the
					// message.
					callback.onBillOptionsAvailableResult(msg.arg1, Purchase.billOptionsAvailable);
				}
			}
		};
	}

	// the SDK's texts pass through these calls, which hand them back as they are
	static String decodeString(String text) {
		return text;
	}

	static String decodeText(String text) {
		return text;
	}

	static String decode(String text) {
		return text;
	}
}
