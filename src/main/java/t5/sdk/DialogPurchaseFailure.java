/*
 * Shows the server's failure display, or the SDK's failure text. It ends the purchase through
 * Purchase.returnResult with AuthenticatePurchase.resultID, both from the button and from a failed
 * dialog creation, so the game gets a result either way.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user that the payment failed; its button ends the purchase with the failure result.
 */
final class DialogPurchaseFailure extends DialogBase {
	private final Display display;

	DialogPurchaseFailure(Context context, Display display) {
		super(context);
		this.display = display;
	}

	@Override
	protected void initializeDialogBuilder() {
		setDisplayButton(display,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Purchase.returnResult(getContext(), AuthenticatePurchase.resultID);
					}
				});
	}

	@Override
	protected void initializeAlertDialog() {
		setDisplayTexts(display, UIText.purchaseFailureText());
	}

	@Override
	protected void onDialogCreateError() {
		Purchase.returnResult(getContext(), AuthenticatePurchase.resultID);
	}
}
