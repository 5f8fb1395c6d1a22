/*
 * Runs a purchase request as an AsyncTask: a progress dialog on the main thread, the web service
 * call in the background, then one of three dialogs chosen from the answer. The background step
 * builds the query from PurchaseRequest and Deployment, passes it through Protector.rsaEncrypt,
 * calls HTTPHelper.callURL, parses the answer into Billing and saves it under the new purchase id.
 * It clears credentialsReturned when the answer is shown, so the game can get the purchase id once
 * for this request.
 */
package t5.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Calls the purchase request web service and shows its answer: the bill options on the caller's
 * activity, or the no bill option dialog.
 */
final class PurchaseRequestAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String LOG_TAG = "PurchaseRequestAsyncTask";
	private static boolean credentialsReturned = false;
	private final Context context;

	PurchaseRequestAsyncTask(Context context) {
		this.context = context;
	}

	/**
	 * Gives the game the purchase id of the answered request, once per purchase.
	 */
	static void returnPurchaseRequestCredentials() {
		if (!credentialsReturned) {
			credentialsReturned = true;
			// Purchase.callback must be set, or this call throws.
			Purchase.callback.onPurchaseRequestCredentialsReceived(Purchase.PurchaseID);
		}
	}

	@Override
	protected void onPreExecute() {
		ProgressDialogHelper.showInitialPDialog(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		try {
			String operation = Deployment.serverURI + Deployment.purchaseRequestWS + QueuedPurchaseRequestUpdate.decodeString("") + Deployment.UBAppID;
			// Optional fields are added only when set, and dialogType only when it isn't 0. The
			// campaign is the request's when not empty, else the settings'. Any null value
			// appended unconditionally, such as an unloaded setting, appears as the text null.
			String queryStr = JavaScriptInterface.xorString("") + Deployment.SAK +
				QueuedPurchaseRequestUpdate.decodeString("") + PurchaseRequest.pricePointID +
				JavaScriptInterface.xorString("") + PurchaseRequest.productID +
				(PurchaseRequest.currency != null ? QueuedPurchaseRequestUpdate.decodeString("") + PurchaseRequest.currency : "") +
				(PurchaseRequest.description != null ? JavaScriptInterface.xorString("") + PurchaseRequest.description : "") +
				(PurchaseRequest.userData != null ? QueuedPurchaseRequestUpdate.decodeString("") + PurchaseRequest.userData : "") +
				(PurchaseRequest.accessKey != null ? JavaScriptInterface.xorString("") + PurchaseRequest.accessKey : "") +
				QueuedPurchaseRequestUpdate.decodeString("") + PurchaseRequest.deploymentID +
				JavaScriptInterface.xorString("") + (PurchaseRequest.campaign != null && PurchaseRequest.campaign.length() > 0 ? PurchaseRequest.campaign : Deployment.campaign) +
				(PurchaseRequest.locale != null ? QueuedPurchaseRequestUpdate.decodeString("") + PurchaseRequest.locale : "") +
				(PurchaseRequest.dialogType != 0 ? JavaScriptInterface.xorString("") + PurchaseRequest.dialogType : "") +
				(PurchaseRequest.applicationID != null ? QueuedPurchaseRequestUpdate.decodeString("") + PurchaseRequest.applicationID : "") +
				JavaScriptInterface.xorString("") + Deployment.channelID +
				QueuedPurchaseRequestUpdate.decodeString("") + Deployment.SDKVersion +
				JavaScriptInterface.xorString("") + Deployment.developerID +
				QueuedPurchaseRequestUpdate.decodeString("") + PurchaseRequest.callByGame;

			String finalString = operation + QueuedPurchaseRequestUpdate.decodeString("") + Protector.rsaEncrypt(queryStr);
			result = HTTPHelper.callURL(context, finalString);
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, T5Buyer.decodeString(""), e);
		}

		// sets the purchase id of the answer; no answer leaves no Billing (result -1)
		Billing.parseJSON(result);
		// The file is written after parseJSON because its name uses the purchase id that parsing
		// sets.
		if (result != null) {
			try {
				// the authentication reads the bill option back from this file
				FileManagerT5.writeStrToFile(Purchase.PurchaseID + ".xml", result, context);
			} catch (Exception e) {
				LogHelper.error(LOG_TAG, T5Buyer.decodeString(""), e);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		ProgressDialogHelper.dismissInitialPDialog();
		credentialsReturned = false;

		// No answer and an answer without bill options both show the no bill option dialog; only
		// the second gets the answer text.
		if (result == null) {
			new DialogNoBillOption(context).show();
		} else if (!Billing.hasBillOptions()) {
			new DialogNoBillOption(context, result).show();
		} else {
			new DialogAcceptPurchase(context).show();
		}
	}
}
