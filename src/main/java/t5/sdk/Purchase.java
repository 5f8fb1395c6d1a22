/*
 * Holds the running purchase in static fields and delivers results. returnResult ends a purchase
 * flow for the game's callback, and returnResultSDK hands an SDK call's result to the caller's
 * handler.
 */
package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The purchase under way and the return of results to the game. */
final class Purchase {
	static int PurchaseID;
	static String method = "";
	static boolean showResult;
	static boolean goodUser;
	static boolean billOptionsAvailable;
	static ResponseCallback callback;

	// the end of a purchase flow: the SDK's screens close and the game gets the result on the main thread
	static void returnResult(Context context, final int result) {
		ProgressDialogHelper.removeAllDialogs();
		if (context instanceof T5Activity) {
			((Activity) context).finish();
		}
		// Callback and id are read now, so a later change to the statics can't alter what the
		// posted task delivers; with no callback, nothing is sent.
		final ResponseCallback target = callback;
		final int purchaseId = PurchaseID;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (target != null) {
					// Example: 0 or 1 passes true as the last argument, while 2 or -902 pass
					// false.
					target.onPurchaseRequestResult(purchaseId, result, result == 0 || result == 1);
				}
			}
		});
	}

	// the result of an SDK call (authenticate, tier info, bill options) to the handler that T5Buyer made for it
	static void returnResultSDK(Context context, int result, int purchaseId, boolean goodUser, String clientDisplayText, Handler handler, String method) {
		Purchase.goodUser = goodUser;
		// The message carries what 0, arg1 the result, arg2 the purchase id and obj the client
		// text; a null handler throws.
		handler.sendMessage(handler.obtainMessage(0, result, purchaseId, clientDisplayText));
	}
}
