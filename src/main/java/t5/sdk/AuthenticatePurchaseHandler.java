/*
 * Holds one static main-looper Handler. Each message either polls the server again through
 * AuthenticatePurchaseAsyncTask or, once Deployment.processingTime milliseconds of uptime have
 * passed, ends the purchase with the last result.
 */
package t5.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Drives the polling of an authentication: each message asks the server again, until the processing
 * time has passed since the polling started.
 */
final class AuthenticatePurchaseHandler {
	private static Handler handler;
	private static long startTime;

	static void setHandler(final Context context) {
		// Each call to setHandler restarts the clock and replaces the handler that getHandler
		// returns.
		startTime = SystemClock.uptimeMillis();
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (SystemClock.uptimeMillis() - startTime >= Deployment.processingTime) {
					// the processing time is over: the purchase returns its last, still pending, result
					ProgressDialogHelper.dismissPendingPaymentPDialog();
					ProgressDialogHelper.dismissPaymentProcessingPDialog();
					Purchase.returnResult(context, AuthenticatePurchase.resultID);
				} else {
					// Starting the task here keeps it on the main thread, where AsyncTask.execute
					// must be called.
					new AuthenticatePurchaseAsyncTask(context).execute();
				}
			}
		};
	}

	static Handler getHandler() {
		return handler;
	}
}
