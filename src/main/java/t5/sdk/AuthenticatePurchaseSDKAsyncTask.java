/*
 * Runs authenticatePurchaseWSSDK on a background thread. Back on the main thread, it parses the
 * JSON reply and passes the result, with the caller's handler, either to DialogPurchaseSuccessSDK
 * or straight to Purchase.returnResultSDK.
 */
package t5.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * The game's authenticate call (T5Buyer.authenticatePurchase): asks the AuthenticatePurchase web service
 * off the main thread; a paid or failed result is shown first when notifySuccess, then handed to the game.
 */
final class AuthenticatePurchaseSDKAsyncTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final Handler handler;
	private final int purchaseId;
	private final boolean notifySuccess;

	// the last argument: the callers pass 0 and nothing here reads it
	AuthenticatePurchaseSDKAsyncTask(Context context, Handler handler, int purchaseId, boolean notifySuccess, int unused) {
		this.context = context;
		this.handler = handler;
		this.purchaseId = purchaseId;
		this.notifySuccess = notifySuccess;
	}

	@Override
	protected String doInBackground(Void... params) {
		return AuthenticatePurchase.authenticatePurchaseWSSDK(context, purchaseId, notifySuccess);
	}

	@Override
	protected void onPostExecute(String result) {
		// A null or empty reply is returned as result 0, with goodUser false and no display text.
		if (result == null || result.length() < 1) {
			Purchase.returnResultSDK(context, 0, purchaseId, false, null, handler, "AuthenticatePurchase");
			return;
		}
		int resultId = AuthenticatePurchaseJSON.getResultID(result);
		boolean goodUser = AuthenticatePurchaseJSON.getGoodUser(result);
		String clientDisplayText = AuthenticatePurchaseJSON.getClientDisplayText(result);
		// The dialog is used only when notifySuccess is set and the result is 2 or negative; it
		// gets the same values and handler, and Purchase.returnResultSDK is not called here in
		// that case.
		if (notifySuccess && (resultId == 2 || resultId < 0)) {
			new DialogPurchaseSuccessSDK(context, AuthenticatePurchaseJSON.getDisplay(result), resultId, purchaseId, goodUser, clientDisplayText, handler).show();
		} else {
			Purchase.returnResultSDK(context, resultId, purchaseId, goodUser, clientDisplayText, handler, "AuthenticatePurchase");
		}
	}
}
