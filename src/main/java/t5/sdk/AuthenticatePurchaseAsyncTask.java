/*
 * Runs one poll of the purchase-authentication web service and acts on its answer. onPreExecute
 * decides on the UI thread whether to work at all, and nothing happens while a T5Activity is
 * active as the context. doInBackground fetches the response and parses it into the static fields
 * of AuthenticatePurchaseJSON. onPostExecute reads those fields: it saves the raw response,
 * reports a final result, runs auto-execute instruction steps, or schedules the next poll through
 * AuthenticatePurchaseHandler. The polling delay lives in the shared static Deployment fields and
 * grows by doubling between polls.
 */
package t5.sdk;

import android.content.Context;
import android.os.AsyncTask;

final class AuthenticatePurchaseAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String	LOG_TAG	= "AuthenticatePurchaseAsyncTask";
	private Context				context;

	AuthenticatePurchaseAsyncTask(Context context) {
		this.context = context;
	}

	private boolean	notInActivity;

	@Override
	protected void onPreExecute() {
		// Computed before the background work starts, so both later phases see the same value;
		// false when T5Activity is active and the context is that activity.
		notInActivity = !(T5Activity.isActive() && context instanceof T5Activity);
	}

	@Override
	protected String doInBackground(Void... params) {

		LogHelper.info(LOG_TAG, T5Buyer.decodeString(""));
		LogHelper.info(LOG_TAG, T5Buyer.decodeString("") + Deployment.processingTime);
		LogHelper.info(LOG_TAG, T5Buyer.decodeString("") + Deployment.processingTimeIntervals);

		String authenticatePurchase = null;
		try {
			if (notInActivity) {
				LogHelper.info(LOG_TAG, T5Buyer.decodeString(""));
				// If the call throws, the exception is swallowed and null is returned, which sends
				// onPostExecute into its retry branch.
				authenticatePurchase = AuthenticatePurchase.authenticatePurchaseWS(context);
				AuthenticatePurchaseJSON.parseAuthenticatePurchaseJson(authenticatePurchase);
				// Both timings at zero would make every poll immediate, since doubling zero stays
				// zero, so the original values are restored.
				if (Deployment.processingTime == 0 && Deployment.processingTimeIntervals == 0) {
					Deployment.processingTime = Deployment.originalProcessingTime;
					Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
				}
			}
		} catch (Exception e) {
		}
		return authenticatePurchase;
	}

	@Override
	protected void onPostExecute(String result) {
		if (notInActivity) {
			// Empty and one-character responses are treated as no response.
			if (result != null && result.length() > 1) {
				try {
					FileManagerT5.writeStrToFile(T5Buyer.decodeString("") + Purchase.PurchaseID + ".xml", result, context);
				} catch (Exception e) {
					LogHelper.error(LOG_TAG, T5Buyer.decodeString(""), e);
				}
				AuthenticatePurchase.resultID = AuthenticatePurchaseJSON.resultID;
				// handleResult returns true once it has shown UI or returned the result itself; a
				// negative ID without showResult, or 2 outside PurchaseRequest, falls through to
				// returnResult.
				if (handleResult(AuthenticatePurchase.resultID)) {
					// do nothing
				} else if (AuthenticatePurchase.resultID < 0 || AuthenticatePurchase.resultID == 2) {
					Purchase.returnResult(context, AuthenticatePurchase.resultID);
				} else if (AuthenticatePurchase.resultID == 0 || AuthenticatePurchase.resultID == 1) {
					try {
						// Auto-execute steps run at once, with the progress dialogs closed first;
						// any other 0 or 1 answer means the purchase is still pending.
						if (AuthenticatePurchaseJSON.hasInstructionSteps() && AuthenticatePurchaseJSON.display != null && AuthenticatePurchaseJSON.display.autoExecute) {
							ProgressDialogHelper.dismissPendingPaymentPDialog();
							ProgressDialogHelper.dismissPaymentProcessingPDialog();
							Billing.getCurrentBillOption().ISID = AuthenticatePurchaseJSON.ISID;
							new InstructionSetStepHandler(AuthenticatePurchaseJSON.instructionSet.instructionSetSteps).showDisplayAndExecuteInstructionSetStep(context);
						} else {
							// The current interval is used before it grows: with interval 1000 and
							// time 5000, the delays go 1000, 2000, 4000, 4000, because 8000
							// exceeds 5000.
							AuthenticatePurchaseHandler.getHandler().sendEmptyMessageDelayed(0, Deployment.processingTimeIntervals);
							// poll again later, doubling the interval while it stays within the processing time
							if (Deployment.processingTimeIntervals * 2 <= Deployment.processingTime) {
								Deployment.processingTimeIntervals *= 2;
							}
						}
					} catch (Exception e) {
						LogHelper.error(AuthenticatePurchaseSDKAsyncTask.class.getSimpleName(), T5Buyer.decodeString(""), e);
						ProgressDialogHelper.dismissPendingPaymentPDialog();
						ProgressDialogHelper.dismissPaymentProcessingPDialog();
						new DialogAuthenticatePurchaseError(context).show();
					}
				}
			} else {
				// With no usable response, a retry is scheduled only for the PurchaseRequest
				// method.
				if (Purchase.method.equalsIgnoreCase("PurchaseRequest")) {
					AuthenticatePurchaseHandler.getHandler().sendEmptyMessageDelayed(0, Deployment.processingTimeIntervals);
					if (Deployment.processingTimeIntervals * 2 <= Deployment.processingTime) {
						Deployment.processingTimeIntervals *= 2;
					}
				}
			}
		}
	}

	/**
	 * Negative IDs are failures and 2 is success; both close the dialogs, and UI is shown only
	 * when Purchase.showResult is set.
	 */
	private boolean handleResult(int resultID) {
		if (resultID < 0) {
			ProgressDialogHelper.dismissPendingPaymentPDialog();
			ProgressDialogHelper.dismissPaymentProcessingPDialog();
			if (Purchase.showResult) {
				if (AuthenticatePurchaseJSON.isDisplayUrlLoadable()) {
					WebUIManager.handleAuthenticatePurchaseDisplay(context);
				} else {
					new DialogPurchaseFailure(context, AuthenticatePurchaseJSON.display).show();
				}
				return true;
			} else {
				return false;
			}
		} else if (resultID == 2) {
			ProgressDialogHelper.dismissPaymentProcessingPDialog();
			ProgressDialogHelper.dismissPendingPaymentPDialog();
			if (Purchase.method.equalsIgnoreCase("PurchaseRequest")) {
				if (Purchase.showResult) {
					if (AuthenticatePurchaseJSON.isDisplayUrlLoadable()) {
						WebUIManager.handleAuthenticatePurchaseDisplay(context);
					} else {
						new DialogPurchaseSuccess(context, AuthenticatePurchaseJSON.display).show();
					}
				} else {
					// Without a result screen, both saved response files for this purchase are
					// removed before success is returned.
					FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
					FileManagerT5.deleteLocalFile(T5Buyer.decodeString("") + Purchase.PurchaseID + ".xml");
					Purchase.returnResult(context, 2);
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
