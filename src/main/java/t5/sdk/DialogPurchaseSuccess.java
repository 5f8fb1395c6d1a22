/*
 * Shows the server's success display, or the SDK's success text. Pressing the button and failing
 * to build the dialog both go through finishPurchase, so in either case the request file is
 * removed and the game gets 2.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user that the payment arrived; its button ends the purchase with result 2.
 */
final class DialogPurchaseSuccess extends DialogBase {
	private final Display display;

	DialogPurchaseSuccess(Context context, Display display) {
		super(context);
		this.display = display;
	}

	@Override
	protected void initializeDialogBuilder() {
		setDisplayButton(display,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishPurchase();
					}
				});
	}

	@Override
	protected void initializeAlertDialog() {
		setDisplayTexts(display, UIText.purchaseSuccessText());
	}

	@Override
	protected void onDialogCreateError() {
		finishPurchase();
	}

	private void finishPurchase() {
		// the purchase is over: its local request file is no longer needed
		FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
		// A file that is already gone only makes delete return false, and the result is returned
		// anyway.
		Purchase.returnResult(getContext(), 2);
	}
}
