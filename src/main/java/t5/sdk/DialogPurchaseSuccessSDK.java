/*
 * Shows an authenticate result for an SDK call rather than for a purchase flow: the text falls
 * back to success for result 2 and to failure for any other result. The button and a failed dialog
 * creation both pass the stored result, purchase id, good-user flag and client text to
 * Purchase.returnResultSDK, which posts them to the caller's handler instead of ending a purchase.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Shows the game's authenticate result (paid, or failed) with the server's display; its button hands the
 * result to the game.
 */
final class DialogPurchaseSuccessSDK extends DialogBase {
	private final Display display;
	private final int resultId;
	private final int purchaseId;
	private final boolean goodUser;
	private final String clientDisplayText;
	private final Handler handler;

	DialogPurchaseSuccessSDK(Context context, Display display, int resultId, int purchaseId, boolean goodUser, String clientDisplayText, Handler handler) {
		super(context);
		this.display = display;
		this.resultId = resultId;
		this.purchaseId = purchaseId;
		this.goodUser = goodUser;
		this.clientDisplayText = clientDisplayText;
		this.handler = handler;
	}

	@Override
	protected void initializeDialogBuilder() {
		setDisplayButton(display,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						returnResult();
					}
				});
	}

	@Override
	protected void initializeAlertDialog() {
		// Example: resultId 2 with no server texts shows the success text, while 0 or -1 shows the
		// failure text.
		setDisplayTexts(display, resultId == 2 ? UIText.purchaseSuccessText() : UIText.purchaseFailureText());
	}

	@Override
	protected void onDialogCreateError() {
		returnResult();
	}

	private void returnResult() {
		Purchase.returnResultSDK(getContext(), resultId, purchaseId, goodUser, clientDisplayText, handler, "AuthenticatePurchase");
	}
}
