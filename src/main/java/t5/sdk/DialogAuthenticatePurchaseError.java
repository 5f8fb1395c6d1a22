/*
 * Shows an error alert with the SDK's own button and text, since it has no server display. It ends
 * the purchase through Purchase.returnResult with AuthenticatePurchase.resultID, whether the user
 * presses the button or the dialog can't be built.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Shown when the answer of an authentication can't be handled; the purchase goes back to the game
 * with its last, still pending, result, so that the game can authenticate it later.
 */
final class DialogAuthenticatePurchaseError extends DialogBase {

	DialogAuthenticatePurchaseError(Context context) {
		super(context);
	}

	@Override
	protected void initializeDialogBuilder() {
		// A null display makes the button show the SDK's back-to-game text.
		setDisplayButton(null,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Purchase.returnResult(getContext(), AuthenticatePurchase.resultID);
					}
				});
	}

	@Override
	protected void initializeAlertDialog() {
		setDisplayTexts(null, UIText.authenticatePurchaseErrorText());
	}

	@Override
	protected void onDialogCreateError() {
		Purchase.returnResult(getContext(), AuthenticatePurchase.resultID);
	}
}
