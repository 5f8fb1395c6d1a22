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
			String queryStr = JavaScriptInterface.xorString("") + Deployment.SAK +
				new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(PurchaseRequest.pricePointID) +
				new StringBuilder(JavaScriptInterface.xorString("")).append(PurchaseRequest.productID) +
				(PurchaseRequest.currency != null ? new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(PurchaseRequest.currency).toString() : "") +
				(PurchaseRequest.description != null ? new StringBuilder(JavaScriptInterface.xorString("")).append(PurchaseRequest.description).toString() : "") +
				(PurchaseRequest.userData != null ? new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(PurchaseRequest.userData).toString() : "") +
				(PurchaseRequest.accessKey != null ? new StringBuilder(JavaScriptInterface.xorString("")).append(PurchaseRequest.accessKey).toString() : "") +
				new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(PurchaseRequest.deploymentID) +
				new StringBuilder(JavaScriptInterface.xorString("")).append(PurchaseRequest.campaign != null && PurchaseRequest.campaign.length() > 0 ? PurchaseRequest.campaign : Deployment.campaign) +
				(PurchaseRequest.locale != null ? new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(PurchaseRequest.locale).toString() : "") +
				(PurchaseRequest.dialogType != 0 ? new StringBuilder(JavaScriptInterface.xorString("")).append(PurchaseRequest.dialogType).toString() : "") +
				(PurchaseRequest.applicationID != null ? new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(PurchaseRequest.applicationID).toString() : "") +
				new StringBuilder(JavaScriptInterface.xorString("")).append(Deployment.channelID) +
				new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(Deployment.SDKVersion) +
				new StringBuilder(JavaScriptInterface.xorString("")).append(Deployment.developerID) +
				new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(PurchaseRequest.callByGame);

			String finalString = operation + new StringBuilder(QueuedPurchaseRequestUpdate.decodeString("")).append(Protector.rsaEncrypt(queryStr));
			result = HTTPHelper.callURL(context, finalString);
		} catch (Exception e) {
			LogHelper.error(LOG_TAG, T5Buyer.decodeString(""), e);
		}

		// sets the purchase id of the answer; no answer leaves no Billing (result -1)
		Billing.parseJSON(result);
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

		if (result == null) {
			new DialogNoBillOption(context).show();
		} else if (!Billing.hasBillOptions()) {
			new DialogNoBillOption(context, result).show();
		} else {
			new DialogAcceptPurchase(context).show();
		}
	}
}
